/*
 * Draws synthetic scans as ARGB pixel arrays and checks what AutoCrop.AutoTrimRect returns and
 * writes into a nine-float bounds array. An upright photo must give its exact box with stray
 * pixels ignored, a photo turned 8 degrees its tilt and size, and a blank page -3 with the whole
 * page. One bounds array serves all three cases, so the last check passes only if each call
 * rewrites all nine values.
 */
package eu.dradelio.mfp1.ui.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** libAutoTrim finds a photo on a white scanned page, fed the way ScanPhotoFragment.autoCropImage feeds it. */
@RunWith(RobolectricTestRunner.class)
public class AutoCropTest {

    @Test
    public void findsThePhotoOnAWhitePage() throws Exception {
        int[] pixels = page(400, 300);
        // The photo fills columns 60 to 199 and rows 80 to 259, so the expected box 60, 80, 200,
        // 260 has exclusive right and bottom edges and the inner box is 140 by 180.
        for (int y = 80; y < 260; y++) {
            for (int x = 60; x < 200; x++) {
                pixels[y * 400 + x] = Color.rgb(90, 120, 150);
            }
        }
        pixels[20 * 400 + 350] = Color.BLACK; // dust: shorter runs than 5 pixels are background
        pixels[290 * 400 + 10] = Color.BLACK;
        float[] bounds = new float[9];
        assertEquals(0, trim(pixels, 400, 300, bounds));
        assertArrayEquals(new float[] {60, 80, 200, 260, 0, 0, 0, 140, 180}, bounds, 0f);

        // a photo lying 8 degrees clockwise: the tilt, and the 160 x 100 photo inside the turned cut-out
        pixels = page(400, 400);
        double t = Math.toRadians(8);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // Each pixel is turned into the photo's own axes u and v about the centre (200,
                // 200). It is painted when it lies inside the 160 by 100 rectangle there, which,
                // with y growing downward, draws the photo turned clockwise.
                double u = (x - 200) * Math.cos(t) + (y - 200) * Math.sin(t);
                double v = -(x - 200) * Math.sin(t) + (y - 200) * Math.cos(t);
                if (Math.abs(u) < 80 && Math.abs(v) < 50) {
                    pixels[y * 400 + x] = Color.rgb(30, 60, 90);
                }
            }
        }
        assertEquals(0, trim(pixels, 400, 400, bounds));
        assertEquals(8, bounds[4], 0.5);
        assertEquals(160, bounds[7] - bounds[5], 3);
        assertEquals(100, bounds[8] - bounds[6], 3);

        // a blank page: nothing found, the whole page
        assertEquals(-3, trim(page(50, 40), 50, 40, bounds));
        assertArrayEquals(new float[] {0, 0, 50, 40, 0, 0, 0, 50, 40}, bounds, 0f);
    }

    static int[] page(int width, int height) {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, Color.WHITE);
        return pixels;
    }

    /** As autoCropImage: the bitmap's pixels, each row width * 3 bytes (the three low bytes of each pixel int). */
    static int trim(int[] pixels, int width, int height, float[] bounds) throws Exception {
        Bitmap bm = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        int[] buffer = new int[width * height];
        bm.copyPixelsToBuffer(IntBuffer.wrap(buffer));
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("sprint"), "autoCrop.dat");
        try (FileOutputStream os = new FileOutputStream(file)) {
            for (int y = 0; y < height; y++) {
                byte[] rgb = new byte[width * 3];
                for (int x = 0; x < width; x++) {
                    for (int shift = 0; shift < 3; shift++) {
                        // Shifts 0, 8 and 16 write each int's lowest byte first and drop its top
                        // byte, so each pixel takes three bytes.
                        rgb[x * 3 + shift] = (byte) ((buffer[x + y * width] >> (shift * 8)) & 0xff);
                    }
                }
                os.write(rgb);
            }
        }
        return AutoCrop.AutoTrimRect(file.getAbsolutePath(), bounds, 220, 3, width, height, 5);
    }
}
