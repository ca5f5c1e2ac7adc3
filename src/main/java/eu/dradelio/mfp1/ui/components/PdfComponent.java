/*
 * Bridges Android's PdfRenderer and a native conversion library for printing. It counts the pages
 * of a PDF file, renders one page into a white-backed bitmap sized to fit the printable area, and
 * hands image-to-PDF conversion to native methods. The bitmap path runs from pdfPageToBitmap to
 * getDefaultPaperSize, which derives a target pixel size from the selected printer's paper and
 * quality tables, and then to renderPageScaled, which opens the file, scales the page to fit and
 * closes everything again. Each call opens and closes its own descriptor, so no file state is
 * shared between calls.
 */
package eu.dradelio.mfp1.ui.components;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.fragments.BaseFragment;
import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PdfComponent {
    // Loads the native library that provides the image-to-PDF conversion.
    static {
        // If the library cannot be loaded, class initialisation fails, so even the pure-Java
        // methods here become unusable.
        System.loadLibrary("CreatePDF");
    }

    /**
     * Returns the page count, or a code that tells failures apart: -2 when the file cannot be
     * opened, -1 on a SecurityException, -3 when PdfRenderer rejects the file or another IO error
     * occurs, and 0 only for a null descriptor.
     */
    public static int getPdfPageCount(String pdfFileName) {
        PdfRenderer pr = null;
        ParcelFileDescriptor fd = null;
        int iRet;

        try {
            BaseFragment.Log2.debug("PDF Print", "PDF Pages : file = " + pdfFileName);

            fd = ParcelFileDescriptor.open(new File(pdfFileName), ParcelFileDescriptor.MODE_READ_ONLY);


            if (fd == null) {
                BaseFragment.Log2.debug("PDF Print", "pdfFilePageCount : fd == null");
                iRet = 0;
            } else {
                pr = new PdfRenderer(fd);
                int pageCount = pr.getPageCount();

                iRet = pageCount;

                BaseFragment.Log2.debug("PDF Print", "PDF Pages : " + pageCount);
            }

        } catch (FileNotFoundException e) {
            BaseFragment.Log2.debug("PDF Print", "PDF Pages FileNotFound : " + e.toString());
            e.printStackTrace();
            iRet = -2;
        } catch (SecurityException e) {
            BaseFragment.Log2.debug("PDF Print", "Security Exception");
            e.printStackTrace();
            iRet = -1;
        } catch (IOException e) {
            BaseFragment.Log2.debug("PDF Print", "PDF Pages IOException : " + e.toString());
            e.printStackTrace();
            // FileNotFoundException is a subclass of IOException, so its catch must stay first, or
            // a missing file would report -3 instead of -2.
            iRet = -3;
        } finally {
            // The renderer is closed before its descriptor, and close failures are swallowed so
            // the code already computed is still returned.
            try {
                if (pr != null)
                    pr.close();
                if (fd != null)
                    fd.close();
            } catch (IOException e) {
            }
        }
        return iRet;
    }

    /**
     * The argument order flips here: the native method takes the image first and the PDF path
     * second, and its result is returned unchanged.
     */
    public static int convertImageToPdf(String outputpath, String inputImagefile){
        return createImagetoPDF(inputImagefile,outputpath);
    }

    /**
     * The output path goes first, as the native multi-image method expects, and the native result
     * code is passed straight back.
     */
    public static int convertImagesToPdf(String outputpath, String[] inputList) {
        return createImagestoPDF(outputpath, inputList);
    }

    /**
     * Returns null when the path is null, on API levels below Lollipop, where PdfRenderer is
     * unavailable, or whenever renderPageScaled fails.
     */
    public static Bitmap pdfPageToBitmap(String filePathString, int pageIndex) {
        Bitmap bitmapResult = null;
        Log2.debug("PDFComponent", "pdfToImageDefault() called.");
        if (filePathString != null) {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                Point paperSize = getDefaultPaperSize();
                bitmapResult = renderPageScaled(filePathString, pageIndex, paperSize);
            } else  {
                Log2.debug("PDFComponent","Your Android version < Lollipop !!!");
                Log2.debug("PDFComponent","Not PDFRenderer supported !");
            }
        }

        return bitmapResult;
    }

    /**
     * Computes the printable pixel size for the selected printer model, using the legal paper size
     * and the draft quality. It falls back to model index 1 when no printer is found, and to table
     * index 1 when the legal name or the draft label is absent from the lists.
     */
    private static Point getDefaultPaperSize() {
        Log2.debug("PDFComponent", "getPaperSizeDefault() called.");
        MainActivity.Printer printerStatus = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
        int deviceIndex = 1;

        if (printerStatus != null) {
            deviceIndex = printerStatus.getPrinterIndexInfo();
        } else {
            Log2.warning("PDFComponent", "Could not get the printerList.");
        }
        PrintSettings printSettings = PrintSettings.getInstance();
        // The three paper lists share one index, so a single position gives the name, size and
        // borderless margin of the same paper; the quality labels and DPI values are paired the
        // same way.
        ArrayList<String> aszPaperSizeName      = printSettings.paperSizeNamesForModel(deviceIndex);
        ArrayList<PrintSettings.PaperSize> aPaperSizeSize   = printSettings.paperSizeSizesForModel(deviceIndex);
        ArrayList<PrintSettings.PaperSize> aPaperSizeBorderless = printSettings.paperSizeBorderlessForModel(deviceIndex);
        ArrayList<String> aszQualityLabel       = printSettings.qualityLabelsForModel(deviceIndex);
        ArrayList<Integer> aiQualityDPI         = printSettings.qualityDpiForModel(deviceIndex);

        // Get the default indexes
        int iDefPaperIndex    = 1;

        String szDefaultPapersize = AppState.getMainActivity().getResources().getString(R.string.paper_legal);
        String szDraftQuality     = AppState.getMainActivity().getResources().getString(R.string.draft);

        for (int i = 0; i < aszPaperSizeName.size(); i++) {
            if (aszPaperSizeName.get(i).equals(szDefaultPapersize) == true) {
                iDefPaperIndex = i;
                break;
            }
        }

        int iDefQualityIndex  = 1;
        for ( int i = 0; i < aszQualityLabel.size(); i++) {
            if (aszQualityLabel.get(i).equals(szDraftQuality) == true) {
                iDefQualityIndex = i;
                break;
            }
        }

        int width;
        int height;

        PrintSettings.PaperSize paperSize = aPaperSizeSize.get(iDefPaperIndex);
        PrintSettings.PaperSize borderless = aPaperSizeBorderless.get(iDefPaperIndex);
        int iDpi = aiQualityDPI.get(iDefQualityIndex);
        Log2.debug("PDFComponent", "dpi: " + iDpi);
        // A margin is subtracted on both sides, then the result is multiplied by the DPI. The int
        // cast applies to the difference before the multiplication, so any fraction is dropped
        // first: 8.5 minus 2 × 0.125 gives (int)8.25 = 8, and 8 × 300 gives 2400.
        width = (int)(paperSize.width - 2 * borderless.width) * iDpi;
        height = (int)(paperSize.height - 2 * borderless.height) * iDpi;
        Log2.debug("PDFComponent", "widthpx, heightpx: " + width + ", " + height);

        return new Point(width, height);
    }

    /**
     * Scales the page uniformly by the smaller of the two paper-to-page ratios so that it fits
     * inside printPaperPx, then shrinks the other side to keep the aspect ratio. Returns null when
     * the file cannot be opened, the page index is past the end, or an IOException occurs.
     */
    public static Bitmap renderPageScaled(String pdfFileName, int pagenum, Point printPaperPx) {
        Bitmap bitmap = null;
        PdfRenderer pr = null;
        PdfRenderer.Page page = null;
        ParcelFileDescriptor fd = null;

        try {
            fd = ParcelFileDescriptor.open(new File(pdfFileName), ParcelFileDescriptor.MODE_READ_ONLY);
            if (fd == null) {
                Log2.debug("PDF Print", "fd == null!!");
            } else {
                // Use `fd` to load the page.

                pr = new PdfRenderer(fd);
                if (pagenum < pr.getPageCount()) {
                    page = pr.openPage(pagenum);

                    int iSizeWidth = page.getWidth();
                    int iSizeHeight = page.getHeight();

                    Log2.debug("PDF Print", "getSize : " + iSizeWidth + ", " + iSizeHeight);
                    int iPaperWidth = printPaperPx.x;
                    int iPaperHeight = printPaperPx.y;

                    Log2.debug("PDF Print", "getPaper : " + iPaperWidth + ", " + iPaperHeight);


                    float fZoomRaitioW = (float) iPaperWidth / (float) iSizeWidth;
                    float fZoomRaitioH = (float) iPaperHeight / (float) iSizeHeight;

                    Log2.debug("PDF Print", "raito : " + fZoomRaitioW + ", " + fZoomRaitioH);

                    // For example, a 612×792 page into 2400×3000 px gives ratios of 3.92 and 3.79,
                    // so the height ratio wins. The width becomes ceil(3.7879 × 612) = 2319 and
                    // the height stays 3000.
                    if (fZoomRaitioW <= fZoomRaitioH) {
                        iPaperHeight = (int) Math.ceil(fZoomRaitioW * iSizeHeight);
                    } else {
                        iPaperWidth = (int) Math.ceil(fZoomRaitioH * iSizeWidth);
                    }

                    Log2.debug("PDF Print", "create Size : " + iPaperWidth + ", " + iPaperHeight);

                    bitmap = Bitmap.createBitmap(iPaperWidth, iPaperHeight, Bitmap.Config.ARGB_8888);
                    // A new ARGB bitmap starts transparent, and rendering draws only the page
                    // content, so the white fill gives the page a paper-coloured background.
                    bitmap.eraseColor(Color.WHITE);
                    // The destination rectangle covers the whole bitmap and the transform is null,
                    // so the page is scaled to exactly the computed size.
                    page.render(bitmap, new Rect(0, 0, iPaperWidth, iPaperHeight), null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                } else {
                    Log2.debug("PDFComponent", "page check Error : " + page + " >= " + pagenum);
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            // The resources are closed in reverse order of opening, because the page must be
            // closed before its renderer and the renderer before the descriptor.
            try {
                if (page != null)
                    page.close();
                if (pr != null)
                    pr.close();
                if (fd != null)
                    fd.close();
            } catch (IOException e) {
            }
        }
        return bitmap;
    }


    /**
     * A native method that is implemented by the 'CreatePDF' native library,
     * which is packged with this application.
     */
    public native static int createImagetoPDF(String sImageFile, String sPDFFile);
    /**
     * Takes the PDF path first and the image list second, the reverse order of the single-image
     * variant.
     */
    public native static int createImagestoPDF(String sPDFFile, String[] sImageFileList);
}
