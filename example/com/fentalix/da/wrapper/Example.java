/*
 * Drives the library end to end in a Robolectric test. It writes a switch config and a 2 MiB file
 * under a temporary root and serves them with ExampleHosts. It then initialises AdController,
 * spends points on one slot and runs one DownService download. Results are printed to standard
 * out, with no assertions. Init and showAd both deliver their work by posting to the main looper,
 * so the test idles that looper by hand; the download reports from a service thread through a
 * blocking queue.
 */
package com.fentalix.da.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanlaria.model.DownItem;
import com.lanlaria.model.DownTask;
import com.lanlaria.service.DownService;
import com.lanlaria.service.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.ExampleHosts;

/**
 * The host app's part, under Robolectric: run with `mvn -B test -Dtest=Example`.
 * The .example servers are the stand-in of stubs/, serving a temporary folder that this example fills.
 * It sits in the wrapper's package only to report points the way the ad network would.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Files are laid out as root/host/path, matching the host names and paths in the URLs used
        // below.
        File root = Files.createTempDirectory("example-hosts").toFile();
        // SwitcherParser.parse reads this config into SwitcherParams with isBlacklist false,
        // binearSwitcher 1, offersSwitcher 1, pushSwitcher 1, spendPointCount 2 and levelLimit 3.
        write(new File(root, "ads.example/demo-app.xml"),
            "<config><hmd>0</hmd><ggt>1</ggt><jfq>1</jfq><ts>1</ts><jfs>2</jfs><gs>3</gs></config>".getBytes("UTF-8"));
        // 2 * 1024 * 1024 = 2,097,152 bytes; seeding Random with 1 gives the same content, and so
        // the same md5, on every run.
        byte[] apk = new byte[2 * 1024 * 1024];
        new Random(1).nextBytes(apk);
        // Every mirror gets identical bytes, so the saved file and its md5 come out the same
        // whichever mirror serves it.
        for (String mirror : new String[]{"mirror1.example", "mirror2.example", "mirror3.example"}) {
            write(new File(root, mirror + "/apps/demo.apk"), apk);
        }
        ExampleHosts hosts = ExampleHosts.start(root);

        // init
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener set a flag that this method can read.
        final boolean[] initOver = {false};
        AdController controller = new AdController(activity);
        controller.init("demo-app", "market-1", new AdListener() {
            @Override
            public void onAdInitOver(String slotName) {
                System.out.println("init over, point platform slot: " + slotName);
                initOver[0] = true;
            }

            @Override
            public void onChanged() {
                System.out.println("points changed");
            }
        }, null);
        // Waits at most 2000 × 10 ms = 20 s; the init-over task is posted to the main looper, so
        // it only runs when idle() drains that looper.
        for (int i = 0; i < 2000 && !initOver[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // the ad network reports the user's points; the user unlocks a slot
        AdPlatform platform = controller.getAd("FIRST_DA_TYPE");
        // With 10 points the slot is paid for if calcCost returns at most 10; launchAd then calls
        // spendPoints with that cost.
        platform.setPoints(10);
        AdSlot slot = new AdSlot();
        slot.name = "skin";
        slot.level = 2;
        slot.pointCount = 3;
        // showAd only posts the check; the idle() below runs it, so displayed and the point count
        // are printed after the decision.
        controller.showAd(activity, slot, new PointHandler() {});
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("slot " + slot.name + " costs " + SwitcherManager.getInstance(activity).calcCost(slot)
            + ", went through: " + slot.displayed + ", points left: " + platform.getPoints());

        // download
        final LinkedBlockingQueue<String> end = new LinkedBlockingQueue<String>();
        Intent intent = new Intent(activity, DownService.class)
            .putExtra(DownService.EXTRA_ID, "demo")
            .putExtra(DownService.EXTRA_APP_ID, "demo-app")
            .putExtra(DownService.EXTRA_URL, "http://mirror1.example/apps/demo.apk")
            .putExtra(DownService.EXTRA_SAVE_DIR, new File(root, "downloads").getPath())
            .putExtra(DownService.EXTRA_FILE_NAME, "demo.apk");
        // create() runs onCreate, which opens DownloadDb; the listener is set before startCommand
        // so the worker started by that command sees it.
        ServiceController<DownService> service = Robolectric.buildService(DownService.class, intent).create();
        ((DownService.DownBinder) service.get().onBind(intent)).setDownloadListener(new DownloadListener() {
            @Override
            public void onTaskResumed(DownTask task) {}

            @Override
            public void onStateChanged(DownTask task, int state) {}

            @Override
            public void onProgress(DownItem item, int speed, int downloadedSize, int fileSize) {}

            @Override
            public void onVerifying(DownItem item) {}

            @Override
            public void onComplete(DownItem item) {
                end.add("download complete: " + item.getFile() + ", " + item.getFile().length() + " bytes, md5 "
                    + item.getFileMd5());
            }

            @Override
            public void onError(DownItem item, int errorType) {
                end.add("download failed, error type " + errorType);
            }
        });
        // Delivers the intent to onStartCommand, which hands a DownloadWorker to the service's
        // executor.
        service.startCommand(0, 1);
        // Null if neither onComplete nor onError arrives within 120 s.
        String result = end.poll(120, TimeUnit.SECONDS);
        System.out.println(result == null ? "download did not end in time" : result);
        hosts.stop();
    }

    /**
     * The result of mkdirs is not checked, so a folder that could not be made only shows up as an
     * exception from Files.write.
     */
    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
