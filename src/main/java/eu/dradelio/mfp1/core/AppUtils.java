/*
 * Static Android helpers for cropping bitmaps, mapping between files, paths and content URIs,
 * finding and checking external storage, deleting and copying files, checking runtime permissions,
 * converting between ints, bytes and lists, drawing rounded borders, and picking a bitmap sample
 * size. getPathFromUri, getColor and calculateInSampleSize reach the app through
 * AppState.getMainActivity(), so that activity must be set before they run. getImageSampleSize
 * reads only an image's bounds and passes them to calculateInSampleSize, which shrinks by powers
 * of two against the scan-mode limit, free system memory and the heap limit.
 * applyRoundBorderOnLayout waits for the first layout, while applyRoundBorder needs a view that
 * already has a height.
 */
package eu.dradelio.mfp1.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.util.log.Log;

public class AppUtils {

    /**
     * Tag passed to every Log.debug call in this class.
     */
    final static String TAG = "UtilFunction";

    /* Bitmap 영역을 구하는 함수
      - 파라미터
       bitmap : 원본 비트맵
       srcRect : 자를 Rect
       bColor : 기본 color
    */
    public static Bitmap cropBitmapRegion(Bitmap bitmap, Rect srcRect, int bColor) {
        // Callers get null for a null bitmap or rect, so they must check the result.
        if (bitmap == null || srcRect == null) {
            Log.debug(TAG, "bitmapRegion(): Bad arguments.(null)");
            return null;
        }

        // Empty or inverted rects such as (10,10,10,50) are rejected here rather than producing a
        // zero-sized bitmap.
        if (srcRect.width() <= 0 || srcRect.height() <= 0) {
            Log.debug(TAG, "bitmapRegion(): Rect width() and height() must be > 0");
            return null;
        }

        Bitmap bmpResult = null;
        try {
            // The result always has the requested rect's size in ARGB_8888, however much of the
            // source actually overlaps it.
            bmpResult = Bitmap.createBitmap((int) srcRect.width(), (int) srcRect.height(),
                    Bitmap.Config.ARGB_8888);

            Log.debug(TAG, "width() = " + srcRect.width() + " height = " + srcRect.height());

            // A negative left or top is clamped to 0 on the source side while the width and height
            // are kept, so the source window shifts inward; for srcRect (-10,5,90,105) the source
            // becomes (0,5,100,105).
            Rect srcRectResult = new Rect(srcRect);
            srcRectResult.left = srcRectResult.left < 0 ? 0 : srcRectResult.left;
            srcRectResult.top = srcRectResult.top < 0 ? 0 : srcRectResult.top;
            srcRectResult.right = (int) (srcRect.width() + srcRectResult.left);
            srcRectResult.bottom = (int) (srcRect.height() + srcRectResult.top);
            Log.debug(TAG, "srcRect: " + "(" + srcRectResult.left + "," + srcRectResult.top + ","
                    + srcRectResult.right + "," + srcRectResult.bottom + ")");

            Rect dstRectResult = new Rect(srcRect);
            // The destination is offset by however far the rect went negative, so that strip stays
            // bColor; with left -10 the destination spans 10..110, the canvas clips at 100, and
            // source columns 0..89 land at 10..99.
            dstRectResult.left = dstRectResult.left < 0 ? Math.abs((int) srcRect.left) : 0;
            dstRectResult.top = dstRectResult.top < 0 ? Math.abs((int) srcRect.top) : 0;
            dstRectResult.right = (int) (srcRect.width() + dstRectResult.left);
            dstRectResult.bottom = (int) (srcRect.height() + dstRectResult.top);
            Log.debug(TAG, "dstRect: " + "(" + dstRectResult.left + "," + dstRectResult.top + ","
                    + dstRectResult.right + "," + dstRectResult.bottom + ")");

            Canvas cv = new Canvas(bmpResult);
            // Filling first makes every area the source does not cover show bColor.
            cv.drawColor(bColor);
            cv.drawBitmap(bitmap, srcRectResult, dstRectResult, null);
        } catch (IllegalArgumentException e) {
            Log.debug(TAG, "bitmapRegion(): Triming rect is out of lange.");
            bmpResult = Bitmap.createBitmap((int) srcRect.width(), (int) srcRect.height(),
                    Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmpResult);
            cv.drawColor(bColor);
        }

        return bmpResult;
    }

    /* Content Uri 구하는 함수
     - 파라미터
       ctx : 컨텍스트
       path : 파일 Path
    */

    public static Uri getContentUri(Context ctx, String path) {
        if (ctx == null || path == null) {
            Log.debug(TAG, "getContentUrl(): Bad arguments.(null)");
            return null;
        }

        File file = new File(path);
        Uri contentUri;
        // A path that does not exist yields null without asking the FileProvider.
        if (file.exists()) {
            try {
                // 파일 경로를 content:// 형식의 Uri로 만든다.
                contentUri = FileProvider.getUriForFile(ctx, "eu.dradelio.mfp1.fileprovider", file);
            } catch (IllegalArgumentException e) {
                // A file the provider cannot map also yields null.
                contentUri = null;
                e.printStackTrace();
            }

        } else {
            Log.debug(TAG, "getContentUrl(): Not found file.");
            return null;
        }
        return contentUri;
    }

    /* Layout Margin 조정하는 함수
     - 파라미터
       layoutParams : 조정할 layout
       width : 너비
       height : 높이
       croprect : crop rect
       extraSpacing : 여백 크기
    */

    public static FrameLayout.LayoutParams adjustLayoutMargins(FrameLayout.LayoutParams layoutParams,
            int width, int height, Rect croprect, int extraSpacing) {
        // The result is built from a copy, so the caller's params are not changed; margins that
        // are not corrected below keep their copied values.
        FrameLayout.LayoutParams calcParams = new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams(
                layoutParams));

        // Width is measured from the crop rect's left edge and height from its bottom edge; with
        // width 1000 and croprect.left 200, diffWidth is 800.
        float diffWidth = width - croprect.left;
        float diffHeight = height - croprect.bottom;
        // Integer half of the spacing, so an odd value rounds down (21 gives 10).
        int halfspacing = (int) (extraSpacing / (float) 2);
        int absleft = layoutParams.leftMargin;
        int abstop = layoutParams.topMargin;
        // absright is below 2*halfspacing exactly when rightMargin exceeds diffWidth -
        // halfspacing; with diffWidth 800 and halfspacing 10, a rightMargin of 795 is clamped to
        // 790.
        int absright = (int) (diffWidth - layoutParams.rightMargin + halfspacing);
        int absbottom = (int) (diffHeight - layoutParams.bottomMargin + halfspacing);

        // Same 790 limit for the left margin in that example: a leftMargin of 850 becomes 790,
        // while 700 is left alone.
        if (absleft > diffWidth - halfspacing) {
            calcParams.leftMargin = (int) (diffWidth - halfspacing);
        }

        if (abstop > diffHeight - halfspacing) {
            calcParams.topMargin = (int) (diffHeight - halfspacing);
        }

        if (absright < halfspacing * 2) {
            calcParams.rightMargin = (int) (diffWidth - halfspacing);
        }

        if (absbottom < halfspacing * 2) {
            calcParams.bottomMargin = (int) (diffHeight - halfspacing);
        }
        return calcParams;
    }

    /**
     * 환경 변수에서 외부 저장소 경로를 구한다.
     */
    public static String getExternalStoragePath() {
        // Lookup order: EXTERNAL_ALT_STORAGE or EXTERNAL_STORAGE2 is returned as is; otherwise
        // EXTERNAL_STORAGE, or the Environment directory if that is unset, is used, with an ext_sd
        // subfolder preferred when it exists.
        String sdcardPath = System.getenv("EXTERNAL_ALT_STORAGE");
        String str = "EXTERNAL_ALT_STORAGE";
        if (sdcardPath != null) {
            str = "EXTERNAL_ALT_STORAGE";
            Log.debug(TAG, str);
            return sdcardPath;
        } else {
            sdcardPath = System.getenv("EXTERNAL_STORAGE2");
            if (sdcardPath != null) {
                str = "EXTERNAL_STORAGE2";
                Log.debug(TAG, str);
            } else {
                sdcardPath = System.getenv("EXTERNAL_STORAGE");
                // The Environment fallback is used only when the EXTERNAL_STORAGE variable is
                // unset.
                if (sdcardPath == null) {
                    str = "EXTERNAL_STORAGE";
                    Log.debug(TAG, str);

                    sdcardPath = Environment.getExternalStorageDirectory().getPath();
                }
                // The ext_sd check runs only on this third branch, never for the first two
                // variables.
                File extSDPath = new File(sdcardPath + "/ext_sd");

                if (extSDPath != null && extSDPath.exists()) {
                    str = "ext_sd";
                    Log.debug(TAG, str);
                    sdcardPath = extSDPath.getPath();
                }
            }
        }
        return sdcardPath;
    }

    public static String getPathFromUri(Uri uri) {
        if (uri == null) {
            Log.debug(TAG, "Bad argument. (uri is null)");
            return null;
        }

        String filePath = null;
        String scheme = uri.getScheme();
        if(ContentResolver.SCHEME_FILE.equals(scheme)) {
            filePath = uri.getPath();
        } else {
            String[] projection = { "_data" };
            Cursor cursor = null;
            cursor = AppState.getMainActivity().getContentResolver().query(uri, projection, null, null, null);
            // The result stays null when there is no cursor, no "_data" column or no rows.
            if(cursor != null) {
                try {
                    int columnIndex = cursor.getColumnIndex("_data");
                    if (columnIndex >= 0 && cursor.moveToFirst()) {
                        filePath = cursor.getString(columnIndex);
                    }
                } finally {
                    // The cursor is closed in finally even if reading the column throws.
                    cursor.close();
                }
            }
        }

        return filePath;
    }

    public static String getFileExtension(String fileName) {
        String fileExtention = null;
        if (fileName != null) {
            int pos = fileName.lastIndexOf(".");
            // Text after the last dot: "a.tar.gz" gives "gz" and "a." gives "", but a name with no
            // dot, such as "readme", is returned whole; null input gives null.
            fileExtention = pos == -1 ? fileName : fileName.substring(pos + 1);
        }
        return fileExtention;
    }


    /* byte array -> ArrayList<Byte>
       byte[] -> ArrayList<Byte>
    */
    public static ArrayList<Byte> byteArrayToList(byte[] bArray) {
        // Expects a non-null array; each byte is boxed in order.
        ArrayList<Byte> sList = new ArrayList<Byte>();
        for(int i = 0; i < bArray.length; i++) {
            sList.add(bArray[i]);
        }
        return sList;
    }

    /* string array -> ArrayList<String>
       String[] -> ArrayList<String>
    */
    public static ArrayList<String> stringArrayToList(String[] sArray) {
        // Expects a non-null array; elements are added in order, nulls included.
        ArrayList<String> sList = new ArrayList<String>();
        for(int i = 0; i < sArray.length; i++) {
            sList.add(sArray[i]);
        }
        return sList;
    }

    public static void applyRoundBorderOnLayout(final View view, final int color) {

        // Waits for layout so the view's height is known for the corner radius; the listener
        // removes itself, so the border is applied once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                GradientDrawable border = new GradientDrawable();
                border.setStroke(2, color);
                // Half the height gives pill-shaped ends; a height of 48 gives a radius of 24, and
                // an odd height is rounded down by integer division.
                border.setCornerRadius(view.getHeight() / 2); // Corner
                                                              // radius
                // Provide compatibility to SDK's lower than 16.
                if (Build.VERSION.SDK_INT < 16) {
                    view.setBackgroundDrawable(border);
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(
                            this);
                } else {
                    view.setBackground(border);
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(
                            this);
                }
            }
        });

    }



    /** API 23 **/
    public static boolean hasSelfPermissions2(Context ctx, String[] perms) {
        if (ctx == null || perms == null) {
            Log.debug(TAG, "hasSelfPermissions(): Bad arguments.(null)");
            return false;
        }

        // Before Android M permissions are granted at install time, so the method returns true
        // there for any non-null array.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // bChk becomes true only after one granted permission, so an empty array returns false
            // on M and later.
            boolean bChk = false;
            for (String perm : perms) {
                // The first permission that is not granted stops the loop with false.
                if (ctx.checkSelfPermission(perm) !=PackageManager.PERMISSION_GRANTED) {
                    Log.debug(TAG, "hasSelfPermissions(): App does not have " + perm);
                    return false;
                }
                bChk = true;
            }
            return bChk;
        }
        return true;
    }

    /* 파일, 디렉토리 삭제하는 함수
       파라미터 : 지울 파일,디렉토리
     */
    public static boolean deleteFile(File fPath) {

        boolean result = false;

        if (fPath != null && fPath.exists() ) {

            if (fPath.isDirectory()) {
                // Children are removed first, because File.delete fails on a directory that is not
                // empty.
                for (File child : fPath.listFiles()) {
                    deleteFile(child);
                }

            }

            fPath.delete();
            // The result reports only that the path existed; the return value of delete is not
            // checked.
            result = true;
        }
        return result;
    }

    /* 파일 complete 복사하는 함수
       파라미터 : 소스 경로, 타겟 경로
     */
    public static boolean copyFile(String sFile, String tFile) {
        Log.debug(TAG, "FileCopy : " + sFile + "->" + tFile);
        File fSource = new File(sFile);
        File fTarget = new File(tFile);
        FileChannel inChannel = null, outChannel = null;

        try {

            // FileOutputStream creates or truncates the target, and transferTo is called once for
            // the source's whole size.
            inChannel = new FileInputStream(fSource).getChannel();
            outChannel = new FileOutputStream(fTarget).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both channels are closed even after a copy error; a failure while closing returns
            // false, which replaces the result of the try block.
            try {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        System.gc();
        return true;
    }

    /* RequestPermissionResult 함수
       파라미터 : grand result
     */
    public static boolean checkGrantResults2(int[] grantResults) {

        if (grantResults == null) {
            Log.debug(TAG, "checkGrantResults(): Bad arguments.(null)");
            return false;
        }

        // bChk becomes true only after one granted result, so an empty array returns false.
        boolean bChk = false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Log.debug(TAG, "checkGrantResults(): App does not permission granted.");
                return false;
            }
            bChk = true;
        }
        return bChk;
    }

    /* Intager to Byte
     */
    public static byte[] intToBytes(int i) {
        byte[] result = new byte[4];

        // Big-endian order: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
        result[3] = (byte) (i & 0xFF);
        result[2] = (byte) ((i >>> 8) & 0xFF);
        result[1] = (byte) ((i >>> 16) & 0xFF);
        result[0] = (byte) ((i >>> 24) & 0xFF);

        return result;
    }

    public static byte[] intToBytesPadded(int value, int byteCount) {
        byte[] intbytes = intToBytes(value);
        int srclen = intbytes.length;
        byte[] result = new byte[byteCount];
        int i = 0;
        // Copies the big-endian bytes in reverse, giving little-endian order; 0x12345678 with
        // byteCount 2 gives {0x78, 0x56}, and the high bytes are dropped.
        for(i = 0; i < byteCount && i < srclen; i++) {
            result[i] = intbytes[srclen - i - 1];
        }

        // When more than four bytes are asked for, the tail is zero: 0x0102 with byteCount 6 gives
        // {0x02, 0x01, 0, 0, 0, 0}.
        if (byteCount > srclen) {
            for(; i < byteCount; i++) {
                result[i] = 0;
            }
        }
        return result;
    }

    // ArrayList<Byte> -> byte[]
    public static byte[] listToByteArray(ArrayList<Byte> dataStream) {
        // Each Byte is unboxed in list order.
        byte[] byteArray = new byte[dataStream.size()];
        for(int index = 0; index < dataStream.size(); index++) {
            byteArray[index] = dataStream.get(index);
        }
        return byteArray;
    }

    public static int getColor(int id) {
        // Resolves the colour through the main activity's application context, so AppState must
        // already hold that activity.
        return ContextCompat.getColor(AppState.getMainActivity().getApplicationContext(), id);
    }


    /*
      Byte Array를 Hex String으로 변환
      파라미터 : Byte Array
    */
    public static String bytesToHexString(byte[] bArray) {
        StringBuilder sb = new StringBuilder();
        // Null input gives null, and an empty array gives "".
        if (bArray == null)
            return null;
        for (int i = 0; i < bArray.length; i++) {

            String hex = Integer.toHexString((bArray[i]) & 0xFF).toUpperCase();
            // Each byte becomes "0x" and two uppercase hex digits, separated by ", "; {0x0A,
            // (byte)0xFF} gives "0x0A, 0xFF".
            sb.append(((bArray[i] & 0xFF) < 0x10) ? "0x0" + hex : "0x" + hex);
            if (i + 1 != bArray.length)
                sb.append(", ");
        }

        return sb.toString();
    }

    public static ArrayList<Byte> intToByteList(int n, int byteCount) {
        ArrayList<Byte> byteArray = new ArrayList<Byte>();
        for(int i = 0; i < (int)byteCount; i++) {
            // Takes the low byteCount bytes in big-endian order; n = 0x0102 with byteCount 3 gives
            // [0x00, 0x01, 0x02], for byteCount up to 4.
            byteArray.add((byte)(n >> (((int)byteCount-i-1)*8) & 0xFF));
        }
        return byteArray;
    }


    public static void applyRoundBorder(final View view, final int color) {
        // Works only on a view that is already laid out; with height 0 it logs and returns without
        // a border, and applyRoundBorderOnLayout covers that case.
        if (view == null || view.getHeight() == 0) {
            Log.debug(TAG, "We need to call setRoundButtonCreate() before!");
            return;
        }

        GradientDrawable border = new GradientDrawable();
        border.setStroke(2, color);
        border.setCornerRadius(view.getHeight() / 2);
        // Provide compatibility to SDK's lower than 16.
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(border);
        } else {
            view.setBackground(border);
        }
    }

    public static void deleteFileTree(String strPath) {
        File deleteFile = new File(strPath);
        if (deleteFile.exists()) {
            if (deleteFile.isDirectory()) {
                File[] listFiles = deleteFile.listFiles();
                // Both branches delete the directory itself; a non-empty one is deleted only after
                // its entries are removed recursively.
                if (listFiles.length == 0) {
                    // 폴더 내부가 비어있으므로 삭제할 하위 벨류가 없다.
                    // 현재 폴더를 삭제해준다.
                    deleteFile.delete();
                } else {
                    for (int i = 0; i < listFiles.length; i++) {
                        deleteFileTree(listFiles[i].toString());
                    }
                    deleteFile.delete();
                }
            } else {
                deleteFile.delete();
            }
        }
    }

    /* Check if external storage is Readable
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount is also reported as not readable.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        
        File targetFile = Environment.getExternalStorageDirectory();
        if (targetFile == null) {
            return false;
        }

        if (targetFile.canRead()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Android 6.0 & over -> Activity.shouldShowRequestPermissionRationale() for every permission
     * Under 6.0 -> false
     */
    public static boolean shouldShowRationale(Context ctx, String[] permList) {

        if (ctx == null || permList == null) {
            Log.debug(TAG, "shouldShowRequestPermissionRationale(): Bad arguments.(null)");
            return false;
        }

        // On API 23 and later ctx must be an Activity because of the cast; true is returned only
        // if every permission asks for a rationale.
        if (Build.VERSION.SDK_INT >= 23) {
            // An empty list leaves bChk false, so it returns false, and the first permission
            // without a rationale ends the loop.
            boolean bChk = false;
            for (String perm : permList) {
                bChk = ((Activity)ctx).shouldShowRequestPermissionRationale(perm);
                if (bChk == false) {
                    Log.debug(TAG, "shouldShowRequestPermissionRationale(): Don't ask again " + perm);
                    return bChk;
                }
            }
            return bChk;
        }
        else {

            return false;
        }

    }

    public static int calculateInSampleSize(int width, int height) {


        // The scan mode sets the longest allowed side, with 1024 used when it is 0.
        int maxPixel = AppState.getScanMode();
        if (maxPixel == 0) maxPixel = 1024;

        System.gc();

        int powerOf2 = 0;

        long maxHeap= Runtime.getRuntime().maxMemory();


        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        android.app.ActivityManager activityManager = (android.app.ActivityManager) AppState.getMainActivity().getApplicationContext().getSystemService(AppState.getMainActivity().getApplicationContext().ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);


        /* Max Pixel 에 맞춤 */
        while ((width >> powerOf2) > maxPixel || (height >> powerOf2) > maxPixel) {
            powerOf2++;
        }

        // Keeps halving while about 3 bytes per pixel exceeds an eighth of free system memory; in
        // the example that is 1000*750*3 = 2,250,000 bytes compared with availMem/8.
        while ((width >> powerOf2) * (height >> powerOf2) * 3  > (mi.availMem) / 8) {
            powerOf2++;
        }

        // The same test against an eighth of the heap limit, so the stricter of the two limits
        // wins.
        while ((width >> powerOf2) * (height >> powerOf2) * 3 > (maxHeap) / 8) {
            powerOf2++;
        }

        // Turns the shift count into a power of two, as BitmapFactory's inSampleSize uses; a shift
        // of 2 gives 4.
        int inSampleSize =  (1 << powerOf2);

        Log.debug(TAG, "Result: inSampleSize = " + inSampleSize);

        return inSampleSize;
    }

    /* Check if external storage is Writable
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts as writable before the directory's own canWrite is checked.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        
        File targetFile = Environment.getExternalStorageDirectory();
        if (targetFile == null) {
            return false;
        }

        if (targetFile.canWrite()) {
            return true;
        } else {
            return false;
        }
    }

    /* path 경로(폴더 혹은 파일) 삭제 */
    public static boolean deletePath(String targetPath) {
        File targetFile = new File(targetPath);
        File[] targetList = null;

        if (targetFile.exists()) {
            /* Directory */
            if (targetFile.isDirectory()) {
                targetList = targetFile.listFiles();
                // Each child's path is rebuilt from the parent string and the child's name, then
                // deleted recursively before the parent.
                for (int i = 0; i < targetList.length; i++) {
                    deletePath(targetPath + "/" + targetList[i].getName());
                }
            }
            targetFile.delete();
            // true only means the path existed; the outcome of delete is not checked.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Texture Size(MAX) 구함..
     */
    public static int getMaxTextureSize() {

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The default display must be initialized before configs can be queried; the first
        // eglGetConfigs call with a null array only fills in the count.
        egl.eglInitialize(display, version);

        int[] numConfigs = new int[1];

        egl.eglGetConfigs(display, null, 0, numConfigs);

        EGLConfig[] configs = new EGLConfig[numConfigs[0]];

        egl.eglGetConfigs(display, configs, numConfigs[0], numConfigs);

        int currentMax = 0;
        int[] value = new int[1];
        for(int i = 0; i < numConfigs[0]; i++) {
            // Reads each config's EGL_MAX_PBUFFER_WIDTH and keeps the largest.
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
            if (currentMax < value[0])
                currentMax = value[0];
        }
        // The display is terminated again once all configs have been read.
        egl.eglTerminate(display);

        // Never below 2048, even when no config reports a larger value.
        return Math.max(currentMax, 2048);
    }

    public static int getImageSampleSize(String srcPath) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // If the file cannot be opened, this default of 1 is returned.
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;

        FileInputStream is = null;
        File originFile = new File(srcPath);
        try {
            is = new FileInputStream(originFile);
        } catch (FileNotFoundException fe) {
            Log.debug(TAG, "File not found.");
            return options.inSampleSize;
        }

        // 이미지 크기만 읽는다.
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeStream(is, null, options);

        try {
            is.close();
        } catch (IOException e) {
            // 닫기 실패는 무시한다.
        }

        return calculateInSampleSize(options.outWidth, options.outHeight);
    }

    public static boolean isValidIpAddress(String ip) {
        // Rejects only null, the empty string and the two literals shown; any other string passes,
        // without a format check.
        if (ip == null || ip.equals("") || ip.equals("0.0.0.0") || ip.equals("0.0.0.1"))
            return false;
        return true;
    }

}
