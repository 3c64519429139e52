/*
 * Produces a copy of a source bitmap with a logo drawn in its bottom-right corner, taking the logo
 * from the ad configuration loaded in the constructor. Use the two-argument constructor before
 * createWatermarkedBitmap, because that method reads sourceBitmap and logoBitmap and the
 * no-argument constructor leaves both null. When no logo is configured, the source bitmap is
 * returned unchanged. Otherwise both the logo and the source are recycled, and only the returned
 * bitmap stays usable. The static log helpers are shared across the package and prefix each line
 * with the caller's simple class name.
 */
package com.fentalix.da.wrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.fentalix.controler.tools.common.ImageUtils;
import com.fentalix.controler.tools.common.config.ConfigProvider;
import com.fentalix.controler.tools.common.entity.AdConfig;

/**
 * 创建带水印的bitmap的工具
 */
public class AdBitmapHelper {

    /**
     * Decoded logo. It stays null when the configuration holds no logo, and then
     * createWatermarkedBitmap skips watermarking.
     */
    private Bitmap logoBitmap;
    private AdConfig adConfig;
    private Bitmap sourceBitmap;

    public static void logInfo(Object instance, String message) {
        Log.i("ww-ad", instance.getClass().getSimpleName() + "--" + message);
    }

    public static void logError(Object instance, String message) {
        Log.e("ww-ad", instance.getClass().getSimpleName() + "--" + message);
    }

    public AdBitmapHelper(Context context, Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
        adConfig = ConfigProvider.get(context);
        if (adConfig.getLogo() != null) {
            logoBitmap = ImageUtils.decode(adConfig.getLogo());
        }
    }

    public AdBitmapHelper() {}

    public Bitmap createWatermarkedBitmap() {
        final Bitmap newBitmap;
        // 水印边长为原图宽度的四分之一
        int targetW = sourceBitmap.getWidth() / 4;
        int targetH = targetW;
        if (logoBitmap != null) {
            Bitmap logo = logoBitmap;
            int width = logo.getWidth();
            int height = logo.getHeight();
            Matrix matrix = new Matrix();
            // Each axis is scaled on its own to fit the square, so the aspect ratio is not kept.
            // For example, a 1080-wide source gives a 270 target, and a 200x100 logo is scaled by
            // 1.35 horizontally and 2.7 vertically.
            float scaleWidth = ((float) targetW / width);
            float scaleHeight = ((float) targetH / height);
            matrix.postScale(scaleWidth, scaleHeight);
            Bitmap resizeBmp = Bitmap.createBitmap(logo, 0, 0, width, height, matrix, true);
            if (resizeBmp != null) {
                logo.recycle();
                logo = resizeBmp;
            }
            // RGB_565 has no alpha channel, so the result is opaque.
            newBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(sourceBitmap, 0, 0, null);
            // Both offsets work out to 5 pixels from the right and bottom edges.
            int paddingX = 10 / 2;
            int paddingY = 10 / 2;
            canvas.drawBitmap(logo, sourceBitmap.getWidth() - logo.getWidth() - paddingX,
                sourceBitmap.getHeight() - logo.getHeight() - paddingY, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            logo.recycle();
            // Since the source is recycled here, callers must use only the returned bitmap after
            // this call.
            sourceBitmap.recycle();
        } else {
            newBitmap = sourceBitmap;
        }
        return newBitmap;
    }
    
}
