/*
 * Keeps a list of app ids, each followed by ";", in a hidden file on external storage. It treats
 * the device as blacklisted once that file holds more than ten separators, unless a separate flag
 * file exists. recordDevice appends the current DeviceInfo.appId only when the file does not
 * already contain it, so DeviceInfo.init must run first.
 */
package com.fentalix.da.wrapper;

import android.os.Environment;

import java.io.File;

public final class BlacklistChecker {

    private static final String whitelistFlagPath = Environment.getExternalStorageDirectory()
        + "/.sys/.a/w";

    private static final String blacklistPath = Environment.getExternalStorageDirectory()
        + "/.sys/.a/.b";

    public static boolean isBlacklisted() {
        File file;
        if (new File(whitelistFlagPath).exists()) {
            return false;
        }
        int deviceAmount = 0;
        file = new File(blacklistPath);
        if (file.exists()) {
            String fileContent = SwitcherManager.readFile(blacklistPath);
            deviceAmount = SwitcherManager.countOccurrences(fileContent, ";");
        }
        // For example, eleven recorded ids give eleven separators, which counts as blacklisted;
        // ten do not.
        return deviceAmount > 10;
    }

    public static void recordDevice() {
        String fileContent = SwitcherManager.readFile(blacklistPath);
        if (fileContent == null || (!fileContent.contains(DeviceInfo.appId))) {
            SwitcherManager.writeFile(blacklistPath, DeviceInfo.appId + ";", true);
        }
    }
}
