package com.lanlaria.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanlaria.model.DownItem;
import com.lanlaria.model.DownTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import stubs.ExampleHosts;

@RunWith(RobolectricTestRunner.class)
public class DownServiceTest {

    private static final String URL = "http://mirror1.example/files/game.apk";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ExampleHosts hosts;
    private File saveDir;
    private byte[] content;
    private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
    private final DownloadListener listener = new DownloadListener() {
        @Override
        public void onTaskResumed(DownTask task) {
            heard.add("resumed");
        }

        @Override
        public void onStateChanged(DownTask task, int state) {
            heard.add("state " + state);
        }

        @Override
        public void onProgress(DownItem item, int speed, int downloadedSize, int fileSize) {}

        @Override
        public void onVerifying(DownItem item) {}

        @Override
        public void onComplete(DownItem item) {
            heard.add("complete " + item.getFile().getPath() + " " + item.getFileMd5());
        }

        @Override
        public void onError(DownItem item, int errorType) {
            heard.add("error " + errorType);
        }
    };

    @Before
    public void startHosts() throws Exception {
        content = new byte[2 * 1024 * 1024 + 123];
        new Random(7).nextBytes(content);
        for (int i = 1; i <= 3; i++) {
            put("mirror" + i + ".example/files/game.apk", content);
        }
        saveDir = folder.newFolder("save");
        hosts = ExampleHosts.start(folder.getRoot());
    }

    @After
    public void stopHosts() {
        hosts.stop();
    }

    private void put(String path, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /** the app's part: the service with its listener bound, started with the item */
    private DownService start() {
        return start(URL);
    }

    private DownService start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownService.class)
            .putExtra(DownService.EXTRA_ID, "game")
            .putExtra(DownService.EXTRA_APP_ID, "app001")
            .putExtra(DownService.EXTRA_URL, url)
            .putExtra(DownService.EXTRA_SAVE_DIR, saveDir.getPath())
            .putExtra(DownService.EXTRA_FILE_NAME, "game.apk");
        ServiceController<DownService> controller = Robolectric.buildService(DownService.class, intent).create();
        ((DownService.DownBinder) controller.get().onBind(intent)).setDownloadListener(listener);
        controller.startCommand(0, 1);
        return controller.get();
    }

    private String last() throws InterruptedException {
        String event = heard.poll(60, TimeUnit.SECONDS);
        return event == null ? "nothing heard" : event;
    }

    @Test
    public void downloadsInThreeSegmentsOverTheMirrors() throws Exception {
        start();

        File file = new File(saveDir, "game.apk");
        assertEquals("complete " + file.getPath() + " " + md5(content), last());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        for (int i = 1; i <= 3; i++) {
            String mirror = "GET http://mirror" + i + ".example/files/game.apk bytes=";
            assertEquals(1, hosts.requests.stream().filter(r -> r.startsWith(mirror)).count());
        }
    }

    @Test
    public void bytesThatDoNotMatchTheServerMd5EndInError() throws Exception {
        byte[] other = content.clone();
        other[content.length - 10] ^= 1;
        put("mirror3.example/files/game.apk", other);

        start();

        assertEquals("error 2", last());
    }

    @Test
    public void fileAlreadyWholeOnDiskIsVerifiedWithoutDownloading() throws Exception {
        File file = new File(saveDir, "game.apk");
        Files.write(file.toPath(), content);

        start();

        assertEquals("complete " + file.getPath() + " " + md5(content), last());
        assertFalse(hosts.requests.toString(), hosts.requests.toString().contains("bytes="));
    }

    @Test
    public void corruptFileOnDiskIsFetchedAgain() throws Exception {
        File file = new File(saveDir, "game.apk");
        Files.write(file.toPath(), new byte[content.length]);

        start();

        assertEquals("complete " + file.getPath() + " " + md5(content), last());
        assertTrue(hosts.requests.toString().contains("bytes="));
    }

    @Test
    public void resumedItemContinuesFromSavedPositions() throws Exception {
        File file = new File(saveDir, "game.apk");
        Files.write(file.toPath(), Arrays.copyOf(content, 300000));
        new DownloadDb(RuntimeEnvironment.getApplication()).savePosition("game", 0, 300000);

        start();

        assertEquals("resumed", last());
        assertEquals("complete " + file.getPath() + " " + md5(content), last());
        assertTrue(hosts.requests.toString(), hosts.requests.contains(
            "GET http://mirror1.example/files/game.apk bytes=300000-" + (content.length / 3 + 1)));
    }

    @Test
    public void roundGivenUpAfterTenErrorsCancelsItsSegments() throws Exception {
        // on a slow network the third segment starts past the end of every mirror's copy: it errs until the
        // round is given up while the first two still download
        put("source.example/files/game.apk", content);
        byte[] firstTwoSegments = Arrays.copyOf(content, 2 * (content.length / 3 + 1) + 1);
        put("mirror1.example/files/game.apk", firstTwoSegments);
        put("mirror2.example/files/game.apk", firstTwoSegments);
        new File(folder.getRoot(), "mirror3.example/files/game.apk").delete();
        hosts.chunkDelayMillis = 400;
        String probe = "GET http://source.example/files/game.apk";

        DownService service = start("http://source.example/files/game.apk");
        for (int i = 0; i < 400 && hosts.requests.stream().filter(probe::equals).count() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("round given up and started again", 2, hosts.requests.stream().filter(probe::equals).count());
        service.onStartCommand(new Intent(DownService.ACTION_STOP).putExtra(DownService.EXTRA_ID, "game"), 0, 2);
        assertEquals("state 7", last());

        ThreadPoolExecutor executor = (ThreadPoolExecutor) service.executor;
        for (int i = 0; i < 50 && executor.getActiveCount() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("downloaders still running", 0, executor.getActiveCount());
    }

    @Test
    public void stoppedTaskEndsInStateSeven() throws Exception {
        DownService service = start();
        service.onStartCommand(new Intent(DownService.ACTION_STOP).putExtra(DownService.EXTRA_ID, "game"), 0, 2);

        assertEquals("state 7", last());
    }
}
