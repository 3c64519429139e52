/*
 * Writes DeviceInfo.marketId to a hidden marker file on external storage the first time it finds
 * the file missing, and never overwrites an existing file.
 */
package com.fentalix.da.wrapper;

import android.os.Environment;

import java.io.File;

public final class MarkerFileHelper {

    private static final String markerPath = Environment.getExternalStorageDirectory()
        + "/.sys/.a/.a";

    protected static void ensureMarkerFile() {
        File file = new File(markerPath);
        if (!file.exists()) {
            SwitcherManager.writeFile(markerPath, DeviceInfo.marketId, false);
        }
    }

}
