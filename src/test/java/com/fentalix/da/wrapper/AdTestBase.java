package com.fentalix.da.wrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.ExampleHosts;

/**
 * A fresh start for each ad test: the stub hosts on their own folder, no switches fetched yet,
 * no local blacklist.
 */
abstract class AdTestBase {

    static final String APP_ID = "app001";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ExampleHosts hosts;
    /** the device's external storage, one for the whole run as on a device (BlacklistChecker keeps its paths) */
    private static final File EXTERNAL = new File(System.getProperty("java.io.tmpdir"),
        "external-" + ProcessHandle.current().pid());
    final File sys = new File(EXTERNAL, ".sys");

    @Before
    public void startHosts() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL.toPath());
        hosts = ExampleHosts.start(folder.getRoot());
        Field instance = SwitcherManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        deleteAll(sys);
        DeviceInfo.appId = APP_ID;
    }

    @After
    public void stopHosts() {
        hosts.stop();
        deleteAll(sys);
    }

    void write(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String switches(int hmd, int ggt, int jfq, int jfs, int gs) {
        return "<hmd>" + hmd + "</hmd><ggt>" + ggt + "</ggt><jfq>" + jfq + "</jfq><ts>1</ts><jfs>" + jfs
            + "</jfs><gs>" + gs + "</gs>";
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
