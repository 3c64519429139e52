package com.fentalix.da.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdBitmapHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    private Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.metaData;
    }

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void logoIsDrawnInTheBottomRightCorner() throws Exception {
        File logo = folder.newFile("logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            filled(8, 8, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        metaData().putString("AD_LOGO", logo.getPath());

        Bitmap marked = new AdBitmapHelper(app, filled(200, 100, Color.RED)).createWatermarkedBitmap();

        // the logo: a quarter of the width square, 5 pixels from the right and bottom edges
        assertEquals(Color.BLUE, marked.getPixel(145, 45));
        assertEquals(Color.BLUE, marked.getPixel(194, 94));
        assertEquals(Color.RED, marked.getPixel(195, 95));
        assertEquals(Color.RED, marked.getPixel(144, 94));
        assertEquals(Color.RED, marked.getPixel(194, 44));
        assertEquals(Color.RED, marked.getPixel(10, 10));
    }

    @Test
    public void withoutLogoTheSourceComesBack() {
        metaData().remove("AD_LOGO");
        Bitmap source = filled(200, 100, Color.RED);
        assertSame(source, new AdBitmapHelper(app, source).createWatermarkedBitmap());
    }
}
