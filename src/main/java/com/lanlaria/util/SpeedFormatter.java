package com.lanlaria.util;

import java.util.Locale;

/**
 * 下载速度的显示
 */
public final class SpeedFormatter {

    public static String format(int bytesPerSecond) {
        if (bytesPerSecond < 1024) {
            return bytesPerSecond + " B/s";
        }
        if (bytesPerSecond < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024f);
        }
        return String.format(Locale.US, "%.1f MB/s", bytesPerSecond / 1024f / 1024f);
    }
}
