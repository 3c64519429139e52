/*
 * Decodes the image file at a path into a Bitmap using BitmapFactory.
 */
package com.fentalix.controler.tools.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片工具
 */
public final class ImageUtils {

    /**
     * @param path 图片文件路径
     * @return 图片，无法读取时为null
     */
    public static Bitmap decode(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
