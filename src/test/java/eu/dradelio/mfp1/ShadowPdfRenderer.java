/*
 * Lets PdfRenderer work under Robolectric by rendering with Apache PDFBox. The constructor loads
 * every byte of the descriptor into one PDDocument, and openPage builds a real Page through
 * reflection. That page's shadow finds this shadow through the real renderer and shares its
 * document. Page sizes come from the crop box rounded to whole points, and render draws the page
 * scaled to the destination's width. Pages hold nothing of their own, so the document stays open
 * until the renderer's close(), and pages can read it only until then.
 */
package eu.dradelio.mfp1;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the phone's PDF renderer (Robolectric, the app's host, has none): android's
 * PdfRenderer and its Page, handing the real work to Apache PDFBox. Registered for the start and
 * the tests in robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    /**
     * The loaded PDF, shared with every page opened from this renderer; null until the constructor
     * has run.
     */
    PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try {
            // The whole file is read into memory before parsing; other IOExceptions, such as from
            // bytes that are not a PDF, pass up unchanged.
            document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
        } catch (InvalidPasswordException e) {
            // the phone's renderer refuses a file that needs a password with a SecurityException
            throw new SecurityException("password required or incorrect password");
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The same bounds by which pages are counted: with three pages, 0 to 2 open and 3 throws.
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        // The page is built with the real renderer rather than this shadow, because ShadowPage's
        // constructor receives the PdfRenderer and extracts this shadow from it.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    /**
     * The PdfRenderer instance this shadow is attached to, filled in by Robolectric.
     */
    @RealObject
    PdfRenderer real;

    /** A page: its size in points, drawn into the bitmap's destination rectangle. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        PDDocument document;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            ShadowPdfRenderer owner = Shadow.extract(renderer);
            this.document = owner.document;
            this.index = index;
        }

        private PDRectangle box() {
            // The crop box of the page at this index, read afresh from the shared document on each
            // call.
            return document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            // Whole points, rounded: an A4 crop box 595.28 wide gives 595, and 841.89 high gives
            // 842.
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        @Implementation
        protected void render(Bitmap bitmap, Rect dest, Matrix transform, int mode) throws IOException {
            // A null destination means the whole bitmap.
            Rect r = dest != null ? dest : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Clips to the bitmap's space right of and below the destination's origin, so an
            // oversized rectangle writes no pixels outside the bitmap.
            int w = Math.min(r.width(), bitmap.getWidth() - r.left);
            int h = Math.min(r.height(), bitmap.getHeight() - r.top);
            // The scale is pixels per point, taken from the width alone: a 1190-pixel-wide
            // destination on an A4 page (595.28 pt) gives about 2.0, an image near 1190 by 1684.
            BufferedImage image = new PDFRenderer(document).renderImage(index, r.width() / box().getWidth());
            // After rounding, the rendered image can come out a pixel smaller than the rectangle,
            // so the copy is bounded by the image too.
            w = Math.min(w, image.getWidth());
            h = Math.min(h, image.getHeight());
            // ARGB ints in rows of w, the same layout that setPixels reads with stride w.
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            bitmap.setPixels(pixels, 0, w, r.left, r.top, w, h);
        }

        @Implementation
        protected void close() {
        }
    }
}
