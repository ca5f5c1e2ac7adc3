/*
 * Writes solid-colour JPEGs, turns them into PDFs with PdfComponent, and reads the results back.
 * convertImagesToPdf must make one page per image in array order and convertImageToPdf one page.
 * PdfRenderer must find each page sized as its image and painted its colour at the centre. A list
 * holding a file that is not a JPEG must give -2 and leave no output file.
 */
package eu.dradelio.mfp1.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** libCreatePDF through PdfComponent, called as the scan screens call it, read back with PdfRenderer. */
@RunWith(RobolectricTestRunner.class)
public class PdfComponentTest {

    @Test
    public void scannedPagesBecomePdfPages() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("sprint");
        String red = jpeg(dir, "red.jpg", 200, 100, java.awt.Color.RED);
        String blue = jpeg(dir, "blue.jpg", 100, 300, java.awt.Color.BLUE);
        String pages = new File(dir, "pages.pdf").getPath();
        String single = new File(dir, "single.pdf").getPath();

        assertEquals(0, PdfComponent.convertImagesToPdf(pages, new String[] {red, blue}));
        assertEquals(0, PdfComponent.convertImageToPdf(single, blue));
        assertEquals(2, PdfComponent.getPdfPageCount(pages));
        assertEquals(1, PdfComponent.getPdfPageCount(single));
        // Pages are opened and closed one at a time, since PdfRenderer allows only one open page,
        // and the descriptor stays open until the renderer closes.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(pages), ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer renderer = new PdfRenderer(fd)) {
            int[][] sizes = {{200, 100}, {100, 300}};
            int[] colors = {Color.RED, Color.BLUE};
            for (int i = 0; i < 2; i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // no density in the JPEG: one pixel a point
                    assertEquals(sizes[i][0], page.getWidth());
                    assertEquals(sizes[i][1], page.getHeight());
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    int pixel = bitmap.getPixel(page.getWidth() / 2, page.getHeight() / 2);
                    // Only the red and blue channels are compared, each within 24 levels, which
                    // leaves room for JPEG's lossy coding.
                    assertEquals(Color.red(colors[i]), Color.red(pixel), 24);
                    assertEquals(Color.blue(colors[i]), Color.blue(pixel), 24);
                }
            }
        }

        // a file that is no JPEG: an error and no PDF left behind
        String bad = new File(dir, "bad.pdf").getPath();
        // The second entry is the PDF made above, so the first image is valid and the failure
        // comes from reading a PDF as a JPEG.
        assertEquals(-2, PdfComponent.convertImagesToPdf(bad, new String[] {red, pages}));
        assertFalse(new File(bad).exists());
    }

    static String jpeg(File dir, String name, int width, int height, java.awt.Color color) throws Exception {
        // TYPE_INT_RGB has no alpha, which JPEG cannot store; the image is filled whole, so its
        // centre pixel has the chosen colour.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        File file = new File(dir, name);
        ImageIO.write(image, "jpg", file);
        return file.getPath();
    }
}
