/*
 * Turns a PDF into per-page JPEG images and scaled thumbnails. The caller sets a listener and a
 * path; startLoad then checks file size and page count synchronously and, if both pass, runs a
 * PdfRenderTask on the thread pool. The task writes each page's full image and thumbnail under a
 * temp folder in the app's external files. It collects PdfPage entries that hold the full-image
 * path and the thumbnail bitmap, and reports the outcome through the listener's onError with
 * ERROR_OK or ERROR_LOADING_FAILED. The task and the singleton share the pages list and the
 * loading and result flags.
 */
package eu.dradelio.mfp1.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.AsyncTask;

import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfLoader {

    //
    // [Error code]
    //     0: No error
    //     1: File size is too big (over 10MB)
    //     2: Page count is too many (over 50 pages)
    //     3: Loading failure
    //     4: File access error
    //     5: OutOfMemory error
    //     6: Password protected PDF
    //
    public static final int ERROR_OK = 0;
    /**
     * Returned by validatePdf when the file is larger than maxFileBytes, matching code 1 in the
     * list above.
     */
    public static final int ERROR_BAD_FORMAT = 1;
    public static final int ERROR_BAD_PAGES = 2;
    public static final int ERROR_LOADING_FAILED = 3;
    public static final int ERROR_ACCESS_DENIED = 4;
    public static final int ERROR_OUT_OF_MEMORY = 5;
    public static final int ERROR_PROTECTED = 6;

    /**
     * One rendered page: path is the full-size image file, bitmap is the in-memory thumbnail, and
     * selected starts as true.
     */
    public class PdfPage {
        String path;
        Bitmap bitmap;
        boolean selected;

        public PdfPage(String path, Bitmap bitmap) {
            this.path = path;
            this.bitmap = bitmap;
            selected = true;
        }

        public String getPath() {
            return path;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Frees the thumbnail and resets the entry; clearPages calls this for every page before
         * emptying the list, so a page must not be used afterwards.
         */
        public void recycle() {
            path = null;
            selected = true;
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Renders the PDF off the UI thread and writes the results straight into the loader's fields
     * instead of returning them, which is why onPostExecute is empty.
     */
    private class PdfRenderTask
            extends AsyncTask<String, Integer, Void> {

        private String pdfPath;

        /**
         * Scales the image to fit a thumbSize square while keeping its aspect ratio; the smaller
         * ratio decides. Example: 1240x1754 gives rw 0.258 and rh 0.182, so the height becomes 320
         * and the width ceil(1240*0.182) = 227.
         */
        private Bitmap createThumbnail(Bitmap targetBitmap) {
            Log2.debug(logTag, "createThumbBmpImage() called.");
            if (targetBitmap == null) {
                Log2.error(logTag, "Bad arguments error.");
                return null;
            }
            int srcW = targetBitmap.getWidth();
            int srcH = targetBitmap.getHeight();
            Log2.debug(logTag, "pdf2Bmp: w, h: " + srcW + ", " + srcH);

            int w, h;
            float rw = (float) thumbSize / (float) srcW;
            float rh = (float) thumbSize / (float) srcH;
            if (rw <= rh) {
                w = thumbSize;
                h = (int) Math.ceil(srcH * rw);
            } else {
                w = (int) Math.ceil(srcW * rh);
                h = thumbSize;
            }
            Log2.debug(logTag, "thumbBmp: w, h: " + w + ", " + h);
            return Bitmap.createScaledBitmap(targetBitmap, w, h, false);
        }

        /**
         * Creates only the last folder level; doInBackground creates tempDir first. Example: index
         * 5 with JPEG gives "<folder>/image_005.jpg".
         */
        private String buildImagePath(String outFolder, CompressFormat fmt, int idx) {
            File folder = new File(outFolder);
            if (outFolder == null || idx < 0) {
                Log2.error(logTag, "Bad arguments error.");
                return null;
            }
            if (!folder.exists())
                folder.mkdir();

            if (fmt == CompressFormat.PNG) {
                return String.format("%s/image_%03d.png", outFolder, idx);
            }
            return String.format("%s/image_%03d.jpg", outFolder, idx);
        }

        /**
         * Returns false when an argument is missing or the file cannot be opened; JPEG is written
         * at quality 100.
         */
        private boolean saveBitmap(Bitmap targetBitmap, CompressFormat fmt, String outFile) {
            Log2.debug(logTag, "saveBmpImage() called.");
            if (targetBitmap == null || outFile == null) {
                Log2.error(logTag, "Bad arguments error.");
                return false;
            }
            int quality = (fmt == CompressFormat.PNG ? 50 : 100);
            FileOutputStream outStream = null;
            boolean success = false;
            try {
                outStream = new FileOutputStream(outFile);
                targetBitmap.compress(fmt, quality, outStream);
                success = true;
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException ioe) {
                        // Bad access
                    }
                }
            }
            return success;
        }

        @Override
        protected Void doInBackground(String... params) {
            Void retVal = null;

            // Only the first path is used.
            pdfPath = params[0];

            // prepare working folder
            File folder = new File(tempDir);
            if (folder.exists()) {
                deleteRecursive(tempDir);
            }
            folder.mkdir();
            pages.clear();

            Log2.debug(logTag, "Print PDF : printurl = " + pdfPath);
            // A count of 0 or below skips rendering and leaves loadSucceeded false.
            int pageCount = PdfComponent.getPdfPageCount(pdfPath);
            loadSucceeded = false;
            if (pageCount > 0) {
                String imageFolder = String.format("%s/image", tempDir);
                String thumbnailFolder = String.format("%s/thumbnail", tempDir);
                for (int i = 0; i < pageCount; i++) {
                    Log2.debug(logTag, "Convert PDF to BMP image (page:" + i + ")");

                    // create source bitmap
                    String imageFile = buildImagePath(imageFolder, imageFormat, i);
                    Bitmap srcBitmap = PdfComponent.pdfPageToBitmap(pdfPath, i);
                    // A null render also fails here and ends the loop; pages rendered so far stay
                    // in the list.
                    if (!saveBitmap(srcBitmap, imageFormat, imageFile)) {
                        Log2.debug(logTag, "Prepare print image failed.");
                        if (srcBitmap != null)
                            srcBitmap.recycle();
                        break;
                    }

                    // create thumbnail bitmap
                    String thumbnailFile = buildImagePath(thumbnailFolder, imageFormat, i);
                    Bitmap thumbBitmap = createThumbnail(srcBitmap);
                    // The full-size bitmap is released once it has been saved and scaled; only the
                    // thumbnail stays in memory.
                    srcBitmap.recycle();
                    if (!saveBitmap(thumbBitmap, imageFormat, thumbnailFile)) {
                        Log2.debug(logTag, "Prepare thumbnail image failed.");
                        if (thumbBitmap != null)
                            thumbBitmap.recycle();
                        break;
                    }

                    // add page data to pages
                    Log2.debug(logTag, "add pageData : " + pages.size());
                    pages.add(new PdfPage(imageFile, thumbBitmap));

                    // performance control
                    System.gc();
                }
                // Success requires every page; an early break makes this false.
                loadSucceeded = pages.size() == pageCount;
            }
            // Cleared before notifying, so isLoading is already false when the listener is called.
            loading = false;

            if (listener != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                // Called on the background thread; the outcome is reported through onError even on
                // success.
                listener.onError(loadSucceeded ? ERROR_OK : ERROR_LOADING_FAILED);
            }
            return retVal;
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            float progress = (float) params[0].intValue();
            notifyProgress(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * reset builds tempDir from the context that the constructor took from the main activity.
     */
    public static PdfLoader getInstance() {
        if (instance == null) {
            instance = new PdfLoader();
            instance.reset();
        }
        return instance;
    }

    public interface PdfLoadListener {

        public void onProgress(float percent);

        public void onError(int errorCode);
    }

    public static PdfLoader instance = null;

    private final String logTag = "PDFLoading";
    /**
     * Longest thumbnail side, in pixels.
     */
    private final int thumbSize = 320;
    private final int maxImageSize = 320;
    /**
     * 10 MiB, the size limit for error code 1.
     */
    private final int maxFileBytes = 10 * 1024 * 1024;
    private final int maxPages = 50;
    private final CompressFormat imageFormat = CompressFormat.JPEG;

    private String pdfPath = null;
    private ArrayList<PdfPage> pages = null;
    private int status = ERROR_OK;
    private String tempDir = null;

    private Context context = null;
    private PdfRenderTask renderTask = null;
    private boolean loading = false;
    private boolean loadSucceeded = false;

    public PdfLoadListener listener = null;

    public PdfLoader() {
        context = AppState.getMainActivity();
    }

    /**
     * The size comes from the stream's available() count; a missing or unreadable file yields 0,
     * which passes the size check and leaves the decision to the page count.
     */
    private int fileSize(String path) {
        int fileSize = 0;
        try {
            File f = new File(path);
            FileInputStream fin = new FileInputStream(f);
            fileSize = fin.available();
            fin.close();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            fileSize = 0;
        }
        return fileSize;
    }

    /**
     * Walks the tree and deletes each file; directories themselves are left in place, so later
     * mkdir calls find them already present.
     */
    private void deleteRecursive(String path) {
        File file = new File(path);
        if (file.exists()) {
            if (file.isDirectory()) {
                String children[] = file.list();
                for (int i = 0; i < children.length; i++) {
                    deleteRecursive(new File(file, children[i]).getPath());
                }
            } else {
                file.delete();
            }
        }
    }

    private void reset() {
        pdfPath = null;
        pages = new ArrayList<PdfPage>();
        // The work folder ".pdfData" sits under the app's external files directory "sprint".
        tempDir = String.format("%s/.pdfData", context.getExternalFilesDir("sprint").toString());
        status = ERROR_OK;
    }

    public void notifyProgress(float percent) {
        if (listener != null) {
            listener.onProgress(percent);
        }
    }

    public void setStatus(int stat) {
        status = stat;
    }

    /**
     * Indexes at or past the end of the list are ignored.
     */
    public void setPageSelected(int pageNum, boolean selected) {
        if (pageNum < pages.size()) {
            pages.get(pageNum).setSelected(selected);
        }
    }

    public void setListener(PdfLoadListener listener) {
        this.listener = listener;
    }
    /**
     * Setting a path drops the previous pages and results. It must be called before startLoad,
     * which fails with ERROR_LOADING_FAILED while no path is set.
     */
    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
        if (pages.size() != 0) {
            clearPages();
        }
        loading = false;
        loadSucceeded = false;
        status = ERROR_OK;
    }

    /**
     * Checks in order: size, then the page-count codes -1, -2 and -3 from PdfComponent, then the
     * 50-page limit; for example, 51 pages gives ERROR_BAD_PAGES. A count of 0 passes here and
     * fails later in the task.
     */
    public int validatePdf(String pdfPath) {
        // check file size
        int fsize = fileSize(pdfPath);
        if (fsize > maxFileBytes) {
            return ERROR_BAD_FORMAT;
        }

        // check page count
        int pageCount = PdfComponent.getPdfPageCount(pdfPath);

        // check file access error
        if (pageCount == -1) {
            return ERROR_ACCESS_DENIED;
        }

        // check OutOfMemory error
        if (pageCount == -2) {
            return ERROR_OUT_OF_MEMORY;
        }

        // check if the pdf file is password protected
        if (pageCount == -3) {
            return ERROR_PROTECTED;
        }

        // check if the page count is too big
        if (pageCount > maxPages) {
            return ERROR_BAD_PAGES;
        }
        return ERROR_OK;
    }

    public void clearPages() {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).recycle();
        }
        pages.clear();
        loadSucceeded = false;
        status = ERROR_OK;
    }

    public List<PdfPage> getPages() {
        return pages;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Validation errors go to the listener and are also returned synchronously. If a load is
     * already running, nothing starts and ERROR_OK is returned. Otherwise ERROR_OK means the task
     * was launched, and the final result arrives through the listener.
     */
    public int startLoad() {
        int errorCode = ERROR_OK;
        if (pdfPath == null) {
            errorCode = ERROR_LOADING_FAILED;
        } else {
            if (!loading) {
                errorCode = validatePdf(pdfPath);
                if (errorCode != ERROR_OK) {
                    if (listener != null) {
                        listener.onError(errorCode);
                    }
                } else {
                    loading = true;
                    String[] pdfLocation = new String[]{pdfPath};
                    renderTask = new PdfRenderTask();
                    renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pdfLocation);
                }
            }
        }
        return errorCode;
    }

    public boolean isLoading() {
        return loading;
    }
}
