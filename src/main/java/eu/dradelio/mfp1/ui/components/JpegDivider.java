/*
 * Splits one print image into horizontal JPEG strips that fit a per-strip byte budget, scaled to
 * the selected printer's printable paper area. A caller sets maxBytes and printerInfo, optionally
 * a cancel callback, then calls divide(); after that the getters read the written paths, strip
 * heights and sizes. divide() first calls computeTrimRect(), which sets the shared fields scale,
 * trimRect and rotated. calcDivideCount() and the two strip loaders then read those fields. The
 * running flag, cleared by cancel(), stops the strip loop between strips.
 */
package eu.dradelio.mfp1.ui.components;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.core.SettingsManager;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.fragments.BaseFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class JpegDivider
{
    private final String tag = "JpegDivide";
    private final boolean verbose = false;
    /**
     * Used only for the rotated back-side copy and its file extension; strips and the single-image
     * output are always written as JPEG.
     */
    private final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;    // JPEG or PNG
    /**
     * When true, divide mode first runs a bounds-only decode to fill the option bounds that the
     * strip loaders check coordinates against.
     */
    private final boolean enabled = true;
    private final boolean fallbackDecode = false;
    private final int jpegQuality = 100;            // quality of the rotated JPEG
    private final int pngQuality = 50;              // quality of the rotated PNG
    /**
     * JPEG quality for every prnJpg_N.jpg file, in both divide and single-image mode.
     */
    private final int divideQuality = 90;           // quality of divided images
    /**
     * Polled once after each strip is written; null means the loop is never cancelled this way.
     */
    private CancelCallback cancelCallback = null;
    /**
     * Output pixels per source pixel, set by computeTrimRect(); the strip loaders multiply it by
     * their sample sizes so output size does not depend on how much the source was downsampled.
     */
    private float scale;
    /**
     * Built as Rect(left, top, width, height): every reader treats right and bottom as width and
     * height, not as edge coordinates.
     */
    private Rect trimRect;                          // printable area of source jpeg.
    /**
     * When true, strips are cut along the source X axis, turned -90 degrees, and prepended to
     * paths and heights.
     */
    private boolean rotated;                        // whether X axis is parallel in printer`s feed direction.
    /**
     * Cleared by cancel(); divide mode sets it back to true before its loop, but the single-image
     * branch does not.
     */
    private boolean running = true;

    /**
     * Despite the name, this holds the output width in pixels of the written image (the side
     * across the strips); getHeight() returns it.
     */
    int height = 0;
    private ArrayList<String> paths = null;         // null means that divide() has not been called.
    /**
     * Kept in the same order as paths, so index i describes the same strip in both lists.
     */
    private ArrayList<Integer> heights = null;      // heights of each divide image.
    private String sourcePath = null;               // returned by getPath(-1).
    /**
     * In divide mode this is first a scaled estimate, then replaced by the sum of the actual strip
     * heights.
     */
    private Integer totalHeight = null;             // sum of dividedImages`s heights.
    /**
     * Byte budget for one strip at 3 bytes per pixel; zero makes divide() return 0 at once.
     */
    int maxBytes;
    /**
     * Supplies paper size index, quality index and duplex mode; it must be set before divide().
     */
    JobOptions printerInfo;
    SettingsManager pageSettings;               // the instance of SettingsManager.

    // return codes of computeTrimRect()
    private final int mode0 = 0;
    /**
     * mode0 to mode3 are the bordered layouts that keep the whole image; mode4 to mode7 are the
     * borderless layouts that crop it. Within each group the choice depends on rotation and on
     * which side limits the fit.
     */
    private final int mode1 = 1;
    private final int mode2 = 2;
    private final int mode3 = 3;
    private final int mode4 = 4;
    private final int mode5 = 5;
    private final int mode6 = 6;
    private final int mode7 = 7;

    /**
     * Leaves maxBytes at 0 and printerInfo unset, so setMaxBytes() and setPrinterInfo() must be
     * called before divide() can produce anything.
     */
    public JpegDivider()
    {
        initSettings();
    }

    /**
     * Reads only the image bounds, then finds the smallest power-of-two sample size whose
     * 3-byte-per-pixel size stays under one eighth of both the free system memory and the app's
     * heap limit. It returns 1 if the stream cannot be opened.
     */
    private int calcInSampleSize(
            Context context,
            Uri uri
    )
    {
        System.gc();
        long hugeMemSize = Runtime.getRuntime().maxMemory();
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memInfo);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        InputStream is = null;
        int inSampleSize = 0;

        try
        {
            is = context.getContentResolver().openInputStream(uri);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return 1;
        }

        // Bounds-only decode fills outWidth and outHeight without allocating pixels.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, opt);

        try {
            is.close();
            is = null;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        /* 3 channels(red, green, blue) */
        int num_channel = 3;
        // Each step halves both sides. Example: for 4000x3000, 3 channels gives 36,000,000; if
        // availMem/8 is 20,000,000, one step gives 2000*1500*3 = 9,000,000 and the loop stops.
        while((opt.outWidth >> inSampleSize) * (opt.outHeight >> inSampleSize) * num_channel > memInfo.availMem / 8)
            inSampleSize++;
        // Continues from the shift already found, so the result meets both limits, not just the
        // heap limit.
        while((opt.outWidth >> inSampleSize) * (opt.outHeight >> inSampleSize) * num_channel > hugeMemSize / 8)
            inSampleSize++;
        return 1<<inSampleSize;
    }

    /**
     * Called after each strip with its 0-based index and the strip count; returning true calls
     * cancel(), which stops before the next strip and makes divide() return 0.
     */
    public interface CancelCallback {
        boolean shouldCancel(int index, int count);
    }

    /**
     * Picks the image orientation and fit for the selected printer's paper and stores them in
     * rotated, scale and trimRect. Model index 1 is used if no printer is found. Bordered paper
     * fits the whole image to its limiting side. Borderless paper fills the page and crops the
     * overflow evenly from both ends. The returned mode code names the case chosen.
     */
    private int computeTrimRect(Uri uri) {

        MainActivity.Printer cPrinter = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
        int cIndexModel;
        if (cPrinter != null)
            cIndexModel = cPrinter.getPrinterIndexInfo();
        else {
            cIndexModel = 1;
            BaseFragment.Log2.warning(tag, "Could not get the printerList.");
        }
        int paperSizes = printerInfo.getPaperSizeIndex() + 1;   // list index is offset by one
        int printQuality = printerInfo.getQuality();
        PrintSettings settings = PrintSettings.getInstance();
        ArrayList<PrintSettings.PaperSize> paperSizeList = settings.paperSizeSizesForModel(cIndexModel);
        ArrayList<PrintSettings.PaperSize> paperBlankList = settings.paperSizeBorderlessForModel(cIndexModel);
        ArrayList<String> qualityList = settings.qualityCodesForModel(cIndexModel);
        // The quality index selects a code string; only "DRAFT" changes the result, halving the
        // dot density to 300.
        String curQuality = qualityList.get(printQuality);
        PrintSettings.PaperSize curPaperSize = paperSizeList.get(paperSizes);
        PrintSettings.PaperSize curPaperBlank = paperBlankList.get(paperSizes);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        InputStream is = null;
        try {
            is = AppState.getMainActivity().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        opt.inSampleSize = 1;
        opt.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(is, null, opt);

        try {
            is.close();
            is = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        int rotID;
        float dpi = 600.0f;
        if (curQuality.equals("DRAFT"))
            dpi = 300.0f;

        // to check whether the original image aspect is same with printer paper aspect.
        float paperHeightNoMargin = curPaperSize.height - curPaperBlank.height * 2;
        float paperWidthNoMargin = curPaperSize.width - curPaperBlank.width * 2;
        // Image extent divided by printable extent, unrotated (trim_) and rotated by 90 degrees
        // (rotate_); in each pair the larger ratio is the side that limits a full fit.
        float trim_x_ratio = (float) opt.outWidth / paperWidthNoMargin;
        float trim_y_ratio = (float) opt.outHeight / paperHeightNoMargin;
        float rotate_x_ratio = (float) opt.outHeight / paperWidthNoMargin;
        float rotate_y_ratio = (float) opt.outWidth / paperHeightNoMargin;

        // Despite the names, these are the printable lengths multiplied by dpi, which is the
        // target length in output pixels.
        float paperHeightInches = (curPaperSize.height - curPaperBlank.height * 2) * dpi;
        float paperWidthInches = (curPaperSize.width - curPaperBlank.width * 2) * dpi;
        int oldWidth = opt.outWidth, oldHeight = opt.outHeight;

        // The smaller ratio of each pair measures how fully the image covers the paper in that
        // orientation; the orientation with the larger value is chosen.
        float compRotate = trim_x_ratio > trim_y_ratio ? trim_y_ratio : trim_x_ratio;
        float compTrim = rotate_x_ratio > rotate_y_ratio ? rotate_y_ratio : rotate_x_ratio;



        // Example: 8x10 printable at 600 dpi is 4800x6000; for a 4000x3000 image, compTrim =
        // min(375, 400) = 375 and compRotate = min(500, 300) = 300, so the image is rotated.
        if (compTrim > compRotate) {
            rotated = true;
            if (rotate_x_ratio > rotate_y_ratio) {

                // Borderless: the image width fills the paper length and the image height is
                // cropped to the paper aspect, centred vertically.
                if (curPaperBlank.width == 0) { // borderless print mode.

                    rotID = mode7;
                    scale = paperHeightInches / oldWidth;
                    float resizedHeight = (paperWidthInches * oldWidth) / paperHeightInches;
                    trimRect = new Rect(0, (int) ((oldHeight - resizedHeight) / 2), (int) oldWidth, (int) resizedHeight);
                    return rotID;
                }

                rotID = mode2;
                // Bordered: the image height, which becomes the printed width after rotation, is
                // the limiting side and is fitted to the paper width; the whole image is kept.
                scale = paperWidthInches / oldHeight;
                trimRect = new Rect(0, 0, (int) oldWidth, (int) oldHeight);

            } else {

                if (curPaperBlank.width == 0) { // borderless print mode.

                    // Example from above: scale = 4800/3000 = 1.6; resizedWidth = 6000*3000/4800 =
                    // 3750, so left = (4000-3750)/2 = 125 and 3750*1.6 = 6000 fills the paper
                    // length.
                    rotID = mode6;
                    scale = paperWidthInches / oldHeight;
                    float resizedWidth = (paperHeightInches * oldHeight) / paperWidthInches;
                    trimRect = new Rect((int) ((oldWidth - resizedWidth) / 2), 0, (int) resizedWidth, (int) oldHeight);
                    return rotID;
                }

                rotID = mode3;
                // Same example, bordered: scale = 6000/4000 = 1.5, and the height 3000*1.5 = 4500
                // fits within 4800.
                scale = paperHeightInches / oldWidth;
                trimRect = new Rect(0, 0, (int) oldWidth, (int) oldHeight);
            }
        } else {

            rotated = false;
            if (trim_x_ratio > trim_y_ratio)
            {
                if (curPaperBlank.width != 0)
                {

                    // Unrotated, width-limited: the width is fitted to the paper width and the
                    // whole image is kept.
                    rotID = mode0;

                    // clarify the printable area of original image.

                    scale = paperWidthInches / oldWidth;
                    trimRect = new Rect(0, 0, (int) oldWidth, (int) oldHeight);

                    return rotID;


                }
                else {

                    rotID = mode5;
                    // Borderless: the height fills the paper height and the width is cropped to
                    // the paper aspect, centred horizontally.
                    scale = paperHeightInches / oldHeight;
                    float resizedWidth = (paperWidthInches * oldHeight) / paperHeightInches;
                    trimRect = new Rect((int) ((oldWidth - resizedWidth) / 2), 0, (int) resizedWidth, (int) oldHeight);

                }


            }
            else {

                if (curPaperBlank.width == 0) { // borderless print mode.

                    // Borderless, height-limited: the width fills the paper width and the height
                    // is cropped, centred vertically.
                    rotID = mode4;
                    scale = paperWidthInches / oldWidth;
                    float resizedHeight = (paperHeightInches * oldWidth) / paperWidthInches;
                    trimRect = new Rect(0, (int) ((oldHeight - resizedHeight) / 2), (int) oldWidth, (int) resizedHeight);
                    return rotID;
                }

                rotID = mode1;
                // Bordered, height-limited: the height is fitted to the paper height and the whole
                // image is kept.
                scale = paperHeightInches / oldHeight;
                trimRect = new Rect(0, 0, (int) oldWidth, (int) oldHeight);

            }
        }

        return rotID;
    }

    /**
     * Cuts a region, given in full-resolution source coordinates, from an already decoded bitmap.
     * It then turns the region -90 degrees if rotated and scales it by scale times the bitmap's
     * sample size. Returns null for a null bitmap or a region outside options.outWidth/outHeight.
     */
    private Bitmap trimBitmap(Bitmap trimming_bitmap, BitmapFactory.Options options, int outX, int outY, int outWidth, int outHeight) {

        if (trimming_bitmap == null) {
            return null;
        }


        // all input coordinate values are based on original image, so translate relative values to inSampleSize.
        int trimX = outX / options.inSampleSize;
        int trimY = outY / options.inSampleSize;
        int trimWidth = outWidth / options.inSampleSize;
        int trimHeight = outHeight / options.inSampleSize;
        float rescale = scale * options.inSampleSize;

        // After division, -1 means start at the origin, and a -1 size means the full decoded
        // extent.
        if (trimX == -1)
            trimX = 0;
        if (trimY == -1)
            trimY = 0;
        if (trimWidth == -1) {
            trimWidth = options.outWidth;
        }
        if (trimHeight == -1) {
            trimHeight = options.outHeight;
        }

        if (trimX >= options.outWidth || trimY >= options.outHeight) {
            return null;
        }

        if (trimX + trimWidth > options.outWidth || trimY + trimHeight > options.outHeight) {
            return null;
        }

        Bitmap compressedBitmap = null;
        Rect bitmapRect = new Rect(trimX, trimY, trimX + trimWidth, trimY + trimHeight);
        Bitmap tmpBitmap = null;

        Matrix matrix = new Matrix();
        if (rotated)
            matrix.postRotate(-90.0f);
        matrix.postScale(rescale, rescale);

        // Bitmaps with alpha are flattened onto white through AppUtils.cropBitmapRegion; opaque
        // ones are cropped directly.
        if (trimming_bitmap.hasAlpha())
        {
            tmpBitmap = AppUtils.cropBitmapRegion(trimming_bitmap, bitmapRect, Color.WHITE);
        }
        else
            tmpBitmap = Bitmap.createBitmap(trimming_bitmap, trimX, trimY, trimWidth, trimHeight);

        if (tmpBitmap != null)
        {
            // Rotation and scaling happen in this one createBitmap call; createBitmap repositions
            // the result, so the rotation about the origin needs no translation.
            compressedBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, trimWidth, trimHeight, matrix, false);
            tmpBitmap.recycle();
        }

        return compressedBitmap;
    }

    /**
     * Decodes one strip straight from the file and returns it rotated and scaled like
     * trimBitmap(). It uses the region decoder for jpeg, jpg and png names, and otherwise, or when
     * that yields nothing, decodes the whole file and crops. A second sample size from
     * calcInSampleSize() bounds memory, and rescale grows by the same factor. Example: scale 1.5
     * with sample size 2 gives rescale 3, so the output size is the same.
     */
    private Bitmap loadTrimmedBitmap(Uri reservedUri, BitmapFactory.Options reservedOpt, BitmapRegionDecoder rd, int outX, int outY, int outWidth, int outHeight) {

        if (reservedUri == null) {
            return null;
        }

        if (reservedOpt == null) {
            return null;
        }

        MainActivity activity = AppState.getMainActivity();
        if (activity == null)
            return null;

        // all input coordinate values are based on original image, so translate relative values to inSampleSize.
        int trimX = outX / reservedOpt.inSampleSize;
        int trimY = outY / reservedOpt.inSampleSize;
        int trimWidth = outWidth / reservedOpt.inSampleSize;
        int trimHeight = outHeight / reservedOpt.inSampleSize;
        float rescale = scale * reservedOpt.inSampleSize;

        if (trimX == -1)
            trimX = 0;
        if (trimY == -1)
            trimY = 0;
        if (trimWidth == -1)
            trimWidth = reservedOpt.outWidth;
        if (trimHeight == -1)
            trimHeight = reservedOpt.outHeight;

        if (trimX >= reservedOpt.outWidth || trimY >= reservedOpt.outHeight)
            return null;

        if (trimX+trimWidth > reservedOpt.outWidth || trimY+trimHeight > reservedOpt.outHeight)
            return null;

        // These options drive both the region decode and the fallback full decode.
        BitmapFactory.Options regionOpt = new BitmapFactory.Options();
        regionOpt.inJustDecodeBounds = false;
        if(Build.VERSION.SDK_INT < 24) {
            regionOpt.inPreferQualityOverSpeed = true;
        }

        // The region rect is taken before the second division, because decodeRegion expects source
        // coordinates and applies regionOpt.inSampleSize itself.
        Rect rect = new Rect(trimX, trimY, trimX+trimWidth, trimY+trimHeight);
        String ext = AppUtils.getFileExtension(reservedUri.toString());
        // The extension test is an exact, case-sensitive string match.
        boolean bDecodeRegion = ext.equals("jpeg") || ext.equals("jpg") || ext.equals("png");
        regionOpt.inSampleSize = calcInSampleSize(activity, reservedUri);

        // translate the values once more to the sample size of regionOpt.
        trimX = trimX / regionOpt.inSampleSize;
        trimY = trimY / regionOpt.inSampleSize;
        trimWidth = trimWidth / regionOpt.inSampleSize;
        trimHeight = trimHeight / regionOpt.inSampleSize;
        rescale = rescale * regionOpt.inSampleSize;

        Matrix matrix = new Matrix();
        if (rotated)
            matrix.postRotate(-90.0f);
        matrix.postScale(rescale, rescale);

        Bitmap bitmapResult = null;
        Bitmap tmp = null;
        if(rd != null && bDecodeRegion)
        {
            try
            {
                // An IllegalArgumentException, for example from a rect the decoder rejects, is
                // logged and leads to the fallback below.
                bitmapResult = rd.decodeRegion(rect, regionOpt);
            }
            catch (IllegalArgumentException iae)
            {
                iae.printStackTrace();
            }
        }

        if (bitmapResult == null)
        {
            if (bDecodeRegion)
                BaseFragment.Log2.debug(tag, "Recover decodeRegion().");

            // need recovery decodeRegion().
            InputStream is = null;
            try
            {
                is = activity.getContentResolver().openInputStream(reservedUri);
                tmp = BitmapFactory.decodeStream(is, null, regionOpt);
            }
            catch(FileNotFoundException fnfe)
            {
                fnfe.printStackTrace();
            }
            catch(IllegalArgumentException iae)
            {
                iae.printStackTrace();
            }
            finally
            {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) { /* ignore */ }
                    is = null;
                }
            }

            if(tmp != null)
            {
                // The full downsampled image is cropped to the strip and the large intermediate is
                // recycled at once.
                bitmapResult = Bitmap.createBitmap(tmp, trimX, trimY, trimWidth, trimHeight);
                tmp.recycle();
            }
        }

        // remove alpha channel from bitmapResult.
        if (bitmapResult != null && bitmapResult.hasAlpha())
        {
            Rect bitmapRect = new Rect(0, 0, bitmapResult.getWidth(), bitmapResult.getHeight());
            // Flattens transparency onto white so the JPEG output has no alpha.
            tmp = AppUtils.cropBitmapRegion(bitmapResult, bitmapRect, Color.WHITE);
            bitmapResult.recycle();
            bitmapResult = null;
        }
        else
            tmp = bitmapResult;

        if (tmp != null)
        {
            // Final -90 degree turn (if rotated) and scaling to the output size.
            bitmapResult = Bitmap.createBitmap(tmp, 0, 0, trimWidth, trimHeight, matrix, false);
            tmp.recycle();
            tmp = null;
        }

        return bitmapResult;
    }

    /**
     * Lets the caller's callback stop the division; only running changes, so the loop ends at its
     * next check.
     */
    private void checkCancelled(int index, int count)
    {
        if (cancelCallback != null) {
            if (cancelCallback.shouldCancel(index, count))
                cancel();
        }
    }

    /**
     * Estimates the strip count from the scaled output size at 3 bytes per pixel, with the output
     * row width rounded up to a multiple of 32. Example: 4800x6000 gives 86,400,000 bytes; with
     * maxBytes 20,000,000 this is 1 + 4 = 5. If maxBytes is zero the result is 1.
     */
    private int calcDivideCount(Uri reservedUri)
    {
        long trimWidth = (long) (trimRect.right * scale);
        long trimHeight = (long) (trimRect.bottom * scale);

        // round up to a multiple of 32
        if (rotated)
        {
            // When rotated, the output width comes from trimRect.bottom, so the height value is
            // the one padded.
            if ((trimHeight % 32) != 0)
                trimHeight = (trimHeight / 32 + 1) * 32;
        }
        else
        {
            if ((trimWidth % 32) != 0)
                trimWidth = (trimWidth / 32 + 1) * 32;
        }

        long byteCount = trimWidth * trimHeight * 3;
        int divider = 1;
        if (byteCount > maxBytes && maxBytes != 0)
            divider += (int)(byteCount / maxBytes);

        return divider;
    }

    /**
     * Fully decodes the file and turns it by the given degrees; 0 returns the decoded bitmap
     * unchanged.
     */
    private Bitmap loadRotatedBitmap(String path, int rotate)
    {
        Bitmap bitmap = BitmapFactory.decodeFile(path);

        if (rotate == 0)
            return bitmap;

        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        bitmap.recycle();
        bitmap = null;

        return rotatedBitmap;
    }

    private void initSettings()
    {
        pageSettings = SettingsManager.getInstance();
        maxBytes = 0;
    }

    /**
     * Takes FileInputStream.available() as the file size and returns 0 on any exception.
     * sourcePath is the input file in divide mode and the written output in single-image mode.
     */
    private int getSourceFileSize()
    {

        File file;
        FileInputStream fis;
        int srcSize = 0;
        try
        {
            file = new File(sourcePath);
            fis = new FileInputStream(file);
            srcSize = fis.available();
            fis.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }

        return srcSize;
    }

    /**
     * 0 before divide() has created the lists.
     */
    public int getPageCount() {
        if (paths == null) {
            return 0;
        }

        return paths.size();
    }

    /**
     * Writes the strips for one image and returns their count, or 0 on any failure or
     * cancellation. For duplex mode 1, an odd rotate value means a back side, so a 180 degree copy
     * is decoded instead of the file at path. Strips are written as prnJpg_N.jpg in
     * printJpg/divide under the app's external files directory.
     */
    public int divide(String path, int rotate) {
        if (maxBytes == 0)
            return 0;

        if (path == null) {
            return 0;
        }

        Bitmap bitmap = null;
        // save rotated file
        String divideDir = AppState.getMainActivity().getExternalFilesDir("printJpg").toString();
        // Strip files here are written by fixed names, so a later call overwrites an earlier
        // call's files with the same index.
        divideDir = divideDir + "/divide";
        File divideDirectory = null;
        String rotatePath = null;
        divideDirectory = new File(divideDir);
        if (divideDirectory.exists())
        {
            divideDirectory.delete();
        }
        divideDirectory.mkdir();

        if (printerInfo.getDuplexMode() == 1)     // duplex printing support
        {
            // Back side of a duplex sheet: the page is turned 180 degrees and saved as rotateImg
            // in the same directory, and that copy is divided instead.
            if (rotate % 2 == 1)    // back side of page.
            {

                // 180 degree rotated bitmap is needed.
                bitmap = loadRotatedBitmap(path, 180);
                int quality;
                if (compressFormat == Bitmap.CompressFormat.PNG) {
                    quality = pngQuality;
                    rotatePath = String.format("%s/rotateImg.png", divideDir);
                } else {
                    quality = jpegQuality;
                    rotatePath = String.format("%s/rotateImg.jpg", divideDir);
                }
                FileOutputStream output = null;
                try {
                    output = new FileOutputStream(rotatePath);
                    bitmap.compress(compressFormat, quality, output );
                    output.close();
                    output = null;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    return 0;
                }
            } else
                rotatePath = new String(path);
        }
        else                        // simplex printing.
            rotatePath = new String(path);

        File rotatedSourceFile = new File(rotatePath);
        if(!rotatedSourceFile.exists()) {
            return 0;
        }

        Uri uri = Uri.fromFile(rotatedSourceFile);
        // From here on scale, trimRect and rotated describe the rotated copy or the original file.
        computeTrimRect(uri);

        // calculate the division count.
        int divideCount = calcDivideCount(uri);

        // The lists are recreated on every call, so getters see only this call's results; they are
        // non-null even if a later step returns 0.
        paths = new ArrayList<String>();
        heights = new ArrayList<Integer>();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        InputStream is = null;
        ContentResolver cr = AppState.getMainActivity().getContentResolver();

        try
        {
            is = cr.openInputStream(uri);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

        BaseFragment.Log2.debug("Canvas", "Scale : " + scale);

        BitmapRegionDecoder rd = null;

        // If the stream could not be opened, divide() returns 0 with empty lists.
        if (uri == null || is == null)
        {
            BaseFragment.Log2.warning(tag, "is/uri is null. --> Exit as canceling");
            return 0;
        }
        if (divideCount > 1) // divideMode
        {
            // getPath(-1) reports the caller's original file here, not the rotated copy.
            sourcePath = path;

            if (enabled) {

                opt.inSampleSize = 1;
                // With inJustDecodeBounds set, BitmapFactory returns no bitmap and only fills
                // opt.outWidth/outHeight at sample size 1; the strip loaders check coordinates
                // against these bounds.
                opt.inJustDecodeBounds = true;
                if(Build.VERSION.SDK_INT < 24)
                    opt.inPreferQualityOverSpeed = true;
                try
                {
                    bitmap = BitmapFactory.decodeStream(is, null, opt);
                }
                catch (IllegalArgumentException iae)
                {
                    iae.printStackTrace();
                }
                catch (OutOfMemoryError oome)
                {
                    oome.printStackTrace();
                    System.gc();
                }
                finally
                {
                    if (is != null)
                    {
                        try {
                            is.close();
                        } catch (IOException e) {}
                    }
                }

            }

            // The region decoder is opened on a fresh stream; if creation fails, rd stays null and
            // each strip falls back to a full decode in loadTrimmedBitmap().
            if (bitmap == null) {
                try
                {
                    is = cr.openInputStream(uri);
                    rd = BitmapRegionDecoder.newInstance(is, true);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (is != null)
                    {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                        is = null;
                    }
                }
            }

            Bitmap toPrint = bitmap;

            int trimNarrow, trimTall;
            // trimTall is the source side along which strips are cut and trimNarrow the side
            // across them; when rotated, cutting runs along X.
            if (rotated) {
                trimNarrow = trimRect.bottom;
                trimTall = trimRect.right;
            } else {
                trimNarrow = trimRect.right;
                trimTall = trimRect.bottom;
            }

            // Example: trimTall 6000 with 5 strips gives slices of 1200 source pixels.
            int tmpSize = trimTall / divideCount;
            totalHeight = (int)(scale * trimTall);
            height = (int)(scale * trimNarrow);

            // correct-count of division except odd numbers.
            divideCount = trimTall / tmpSize;
            // Any break with bError set makes the method return 0, even if some strips were
            // already written.
            boolean bError = false;
            int curHeight = 0;
            // Clears an earlier cancel() so this division can run.
            running = true;
            int index = 0;
            for (int dataTall = 0; dataTall < trimTall; ) {
                if (!running) {
                    bError = true;
                    break;
                }
                // Last slice: a tail of at most 16 source pixels that scales to at most 64 output
                // pixels is dropped. Example: trimTall 6003 and slice 1200 leave 3 pixels; 3*1.5 =
                // 4.5, so no sixth strip is written.
                if (dataTall + tmpSize > trimTall) {    // just take no yielding small image slide.
                    tmpSize = trimTall - dataTall;
                    if (tmpSize <= 16 && tmpSize * scale <= 64)
                    {
                        break;
                    }
                }
                String divideImg = String.format("prnJpg_%d.jpg", index);



                Bitmap tmpBitamp;
                // When rotated, a slice spans X from dataTall and the full trimmed height;
                // otherwise it spans Y. trimRect.left/top add the borderless crop offset.
                if (rotated) {
                    if (toPrint == null)
                        tmpBitamp = loadTrimmedBitmap(uri, opt, rd,
                                dataTall + trimRect.left,
                                trimRect.top,
                                tmpSize,
                                trimRect.bottom);
                    else
                        tmpBitamp = trimBitmap(toPrint, opt,
                                dataTall + trimRect.left,
                                trimRect.top,
                                tmpSize,
                                trimRect.bottom);
                } else {
                    if (toPrint == null)
                        tmpBitamp = loadTrimmedBitmap(uri, opt, rd,
                                trimRect.left,
                                dataTall + trimRect.top,
                                trimRect.right,
                                tmpSize);
                    else
                        tmpBitamp = trimBitmap(toPrint, opt,
                                trimRect.left,
                                dataTall + trimRect.top,
                                trimRect.right,
                                tmpSize);
                }
                if (tmpBitamp == null) {
                    BaseFragment.Log2.warning(tag, "loadBitmapTrim() error. --> Exit as canceling");
                    bError = true;
                    break;
                }
                // Turning -90 degrees puts the left source edge at the bottom of the page, so
                // prepending keeps the lists in top-to-bottom page order.
                if (rotated)
                    heights.add(0, tmpBitamp.getHeight());
                else
                    heights.add(tmpBitamp.getHeight());
                dataTall += tmpSize;
                curHeight += tmpBitamp.getHeight();
                height = tmpBitamp.getWidth(); // the slice's own width, as the stream declares it


                // Checked again so a cancel during decoding skips writing this strip.
                if (!running) {
                    bError = true;
                    break;
                }

                FileOutputStream output = null;
                divideImg = divideDir + "/" + divideImg;
                try {
                    output = new FileOutputStream(divideImg);
                    tmpBitamp.compress(Bitmap.CompressFormat.JPEG, divideQuality, output);
                    output.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    bError = true;
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    bError = true;
                    break;
                } finally {
                    // Recycled in finally, so the strip's pixels are freed on both success and
                    // write failure.
                    tmpBitamp.recycle();
                    tmpBitamp = null;
                }
                if (rotated)
                    paths.add(0, divideImg);
                else
                    paths.add(divideImg);

                // index is 0-based and the count is the recomputed divideCount.
                checkCancelled(index, divideCount);

                index++;
            }
            // Replaces the scaled estimate with the sum of the heights actually written.
            totalHeight = curHeight;

            if (rd != null) {
                rd.recycle();
                rd = null;
            }

            // recycle the decoded source bitmap.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }

            // a cancelled or failed division yields no pages.
            return bError ? 0 : divideCount;

        }
        else // notDivideMode
        {

            // Single-image branch: the whole image is decoded at full size, and its kept area is
            // written as prnJpg_0.jpg.
            if (!running)
                return 0;

            // Full decode at sample size 1, with no memory-based downsampling, unlike the strip
            // path.
            opt.inSampleSize = 1;
            opt.inJustDecodeBounds = false;
            if(Build.VERSION.SDK_INT < 24)
                opt.inPreferQualityOverSpeed = true;
            try
            {
                bitmap = BitmapFactory.decodeStream(is, null, opt);
            }
            finally
            {
                if (is != null)
                {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    is = null;
                }
            }

            // remove alpha channel from bitmap.
            if (bitmap != null && bitmap.hasAlpha())
            {
                // Flattens transparency onto white before the crop and JPEG encode.
                Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Bitmap tmp = AppUtils.cropBitmapRegion(bitmap, bitmapRect, Color.WHITE);
                bitmap.recycle();
                bitmap = null;
                bitmap = tmp;
                tmp = null;
            }

            if (bitmap == null)
                return 0;

            Matrix matrix = new Matrix();
            if (rotated)
                matrix.postRotate(-90.0f);

            // opt.inSampleSize is 1 here, so scale keeps the value computeTrimRect() set.
            scale *= opt.inSampleSize;
            matrix.postScale(scale, scale);
            String divideImg = String.format("prnJpg_%d.jpg", 0);
            divideImg = divideDir + "/" + divideImg;
            // trimRect.right and bottom are passed as width and height; cropping, rotation and
            // scaling happen in one call.
            Bitmap tempImg = Bitmap.createBitmap(bitmap, trimRect.left, trimRect.top, trimRect.right, trimRect.bottom, matrix, false);
            bitmap.recycle();
            bitmap = null;

            if (!running) {
                return 0;
            }

            FileOutputStream output = null;
            try {
                output = new FileOutputStream(divideImg);
                tempImg.compress(Bitmap.CompressFormat.JPEG, divideQuality, output);
                output.close();
                output = null;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return 0;
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }

            // In this branch getPath(-1) and getPageFileSize(-1) refer to the written output file
            // itself.
            sourcePath = divideImg;
            paths.add(divideImg);
            // Width is stored as height, matching the strip branch, because the output's width is
            // the side across the page.
            height = tempImg.getWidth();
            totalHeight = tempImg.getHeight();
            heights.add(tempImg.getHeight());
            tempImg.recycle();
            tempImg = null;

            return divideCount;
        }
    }

    /**
     * Zero disables division: divide() then returns 0 without writing anything.
     */
    public void setMaxBytes(int maxBytes)
    {
        this.maxBytes = maxBytes;
    }

    public void setCancelCallback(CancelCallback callback)
    {
        this.cancelCallback = callback;
    }

    /**
     * Must be called before divide(), which reads the duplex mode, paper size index and quality
     * index from it.
     */
    public void setPrinterInfo(JobOptions dsv) { this.printerInfo = dsv; }

    /**
     * Output width in pixels of the written image(s); 0 before divide().
     */
    public int getHeight() {
        if (paths == null ) {
            return 0;
        }
        return height;
    }

    /**
     * -1 returns sourcePath; an index at or past the count returns null.
     */
    public String getPath(int index)
    {
        if (paths == null) {
            return null;
        }

        if (index == -1)
            return sourcePath;

        if (paths.size() <= index)
            return null;

        return paths.get(index);
    }

    /**
     * -1 returns totalHeight, the summed strip height; an index at or past the count returns 0.
     */
    public int getPageHeight(int index)
    {
        if (paths == null) {
            return 0;
        }

        if (index == -1)
            return totalHeight;

        if (paths.size() <= index)
            return 0;

        return heights.get(index);
    }

    /**
     * Stops divide() at its next check of running; in divide mode that is before decoding or
     * writing the next strip, and the current call then returns 0.
     */
    public void cancel()
    {
        BaseFragment.Log2.debug(tag, "call divideCancel()");
        running = false;
    }

    /**
     * -1 gives the source file size. Any exception in the try is caught and yields 0, including an
     * index equal to the count or paths still null.
     */
    public int getPageFileSize(int index) {

        File file;
        FileInputStream fis;
        int pageSize = 0;

        if (index == -1)
            return getSourceFileSize();
        else if (index > getPageCount())
            return 0;

        try
        {
            String path = paths.get(index);
            file = new File(path);
            fis = new FileInputStream(file);
            pageSize = fis.available();
            fis.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return pageSize;
    }
}
