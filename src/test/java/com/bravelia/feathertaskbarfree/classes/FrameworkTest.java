/*
 * Checks the setting parsers and bitmap helpers. Settings are read from preferences with a
 * fallback, and the scaled variants multiply the result, fallback included, by the screen factor;
 * sizes grow by 1.2 on large screens, and sample sizes and square crops follow fixed arithmetic.
 */
package com.bravelia.feathertaskbarfree.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravelia.feathertaskbarfree.Host;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The setting parsers and bitmap rules the screens and the service rest on. */
public class FrameworkTest extends Host {

    @Test
    @Config(qualifiers = "xhdpi")
    public void indexedSettingsFallBackOnMissingKeyBadIndexOrNonNumber() {
        Framework fmk = new Framework(app);
        // Under xhdpi the factor is 2, so index 1 gives 16 raw and 32 scaled, while "x" at index
        // 2, index 5 past the end and a missing key all give the fallback, doubled in the scaled
        // reads.
        setting("app_button_size", "8;16;x");
        assertEquals(32, fmk.getPreferenceValue("app_button_size", 1, 40));
        assertEquals(16, fmk.getPreferenceValueWithoutDP("app_button_size", 1, 40));
        assertEquals(80, fmk.getPreferenceValue("app_button_size", 2, 40));
        assertEquals(40, fmk.getPreferenceValueWithoutDP("app_button_size", 5, 40));
        assertEquals(80, fmk.getPreferenceValue("missing", 0, 40));
        assertEquals(25, fmk.getPreferenceValueWithoutDP("missing", 0, 25));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void singleSettingsAreWholeNumbersOrTheFallback() {
        Framework fmk = new Framework(app);
        setting("speed_show", "300");
        // A value that is not a whole number falls back to the default, 500, just as a missing key
        // does.
        setting("speed_hide", "fast");
        assertEquals(300, fmk.getSinglePreferenceValueWithoutDP("speed_show", 500));
        assertEquals(600, fmk.getSinglePreferenceValue("speed_show", 500));
        assertEquals(500, fmk.getSinglePreferenceValueWithoutDP("speed_hide", 500));
        assertEquals(400, fmk.getSinglePreferenceValue("missing", 200));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletsScaleSizesByOnePointTwo() {
        Framework fmk = new Framework(app);
        // With no density qualifier the factor is 1, so 10 becomes 12 and 14 becomes 16.8, cut to
        // 16.
        assertEquals(12, fmk.dp(10));
        assertEquals(16, fmk.text(14));
    }

    @Test
    public void sampleSizeKeepsBothSidesAtLeastTheRequest() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // Sample 4 leaves 1000 by 750, both at least 500, while 8 would leave a height of 375; an
        // image smaller than the request keeps 1.
        assertEquals(4, Framework.calculateInSampleSize(options, 500, 500));
        options.outWidth = 300;
        options.outHeight = 300;
        assertEquals(1, Framework.calculateInSampleSize(options, 500, 500));
    }

    @Test
    public void cropTakesTheCentredSquareAndNullGivesNull() {
        Framework fmk = new Framework(app);
        Bitmap in = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        in.setPixel(49, 150, 0xFFFF0000);
        in.setPixel(50, 150, 0xFF00FF00);
        // The centred crop of a 400 by 300 image starts at column (400-300)/2 = 50, so the pixel
        // at column 50 lands at column 0 and the one at 49 is dropped.
        Bitmap out = fmk.cropSquareBitmap(in, 300, 300);
        assertEquals(300, out.getWidth());
        assertEquals(0xFF00FF00, out.getPixel(0, 150));
        assertNull(fmk.cropSquareBitmap(null, 50, 50));
    }
}
