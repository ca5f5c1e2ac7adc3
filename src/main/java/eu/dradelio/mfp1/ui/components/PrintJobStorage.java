/*
 * Creates, reloads and deletes print jobs, each kept as a folder under ".printJob" in the app's
 * external "sprint" files directory. createPrintJob picks an unused timestamp folder name and
 * writes the title file. It then copies each source image into images/, builds JPEG thumbnails in
 * thumbnails/, and writes each print option as a one-line text file in settings/. loadPrintJobs
 * reads that same layout back into PrintJob2 objects, so the folder and file names used by the two
 * methods must stay in step. The file helpers drop IO errors, so a missing value reads back as 0
 * or null.
 */
package eu.dradelio.mfp1.ui.components;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class PrintJobStorage {
    /**
     * Set by loadPrintJobs and deletePrintJobFiles; createPrintJob and createThumbnail take their
     * context from AppState's main activity instead.
     */
    private static Context appContext;

    /**
     * 印刷ジョブを作成する．
     */
    static PrintJob2 createPrintJob(ArrayList<String> uris, JobOptions options){
        // The job folder must exist before the title, images, thumbnails and settings are written
        // into it, so the steps run in this order. Each entry of uris is used as a plain file
        // path, both for AppUtils.copyFile and for Uri.fromFile.
        PrintJob2 job = new PrintJob2();

        // Same root path as loadPrintJobs and deletePrintJobFiles; mkdir creates only this last
        // level, not missing parents.
        String rootFolderPath = AppState.getMainActivity().getExternalFilesDir("sprint").toString() + "/.printJob";
        File rootFolder = new File(rootFolderPath);
        if (rootFolder.exists() == false) {
            rootFolder.mkdir();
        }

        //
        // ジョブフォルダの作成
        //
        Date cdate = new Date();
        // The folder name is date plus time to the second, so two jobs in the same second get the
        // same base name. HH is hour 0-23, so the midnight hour is written as 00.
        SimpleDateFormat sdfDir = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
        // The title records the same instant as the folder name, but with kk, which writes the
        // midnight hour as 24 where the folder name writes 00.
        SimpleDateFormat sdfTitle = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");

        String jobFolderName = sdfDir.format(cdate);
        String jobFolderPath = String.format("%s/%s", rootFolderPath, jobFolderName);

        boolean isFileExist = true;
        int cnt = 0;
        Log2.debug("PrintJob", "job Folder check : start");
        // The plain timestamp name is tried first, then _0, _1 and so on are appended. For
        // example, if NAME and NAME_0 already exist, cnt is used as 0 and then 1, and the loop
        // ends on NAME_1. Formatting cdate again yields the same base name each time.
        while(isFileExist){
            File jobFolderObj = new File(jobFolderPath);
            if (jobFolderObj.exists() == true) {
                jobFolderName = sdfDir.format(cdate);
                jobFolderPath = String.format("%s/%s_%d", rootFolderPath, jobFolderName, cnt);
                cnt++;
                isFileExist = true;
            }
            else{
                isFileExist = false;
            }
        }
        Log2.debug("PrintJob","job Folder check : end");

        File jobFolder = new File(jobFolderPath);
        // The loop has already found a free path, so this delete only acts if something appeared
        // there in between; File.delete removes only a file or an empty folder.
        if (jobFolder.exists()) {
            jobFolder.delete();
        }
        jobFolder.mkdir();
        job.setJobFolder(jobFolderPath);
        Log2.debug("PrintJob","create job folder : " + jobFolderPath);

        // データマップ作成
        String dataMapFilePath = String.format("%s/printJob.dat", jobFolderPath);
        // Only the path is recorded; nothing in this method writes printJob.dat.
        job.setDataFilePath(dataMapFilePath);
        Log2.debug("PrintJob","create job data file path");

        // The title is also what PrintJobRegistry uses to tell jobs apart. It is written to
        // titleName.dat, whose first line loadPrintJobs reads back.
        job.setTitle(sdfTitle.format(cdate));
        writeText(String.format("%s/%s", jobFolderPath, "titleName.dat"), job.getTitle());
        Log2.debug("PrintJob", "create job title name : " + job.getTitle());

        //
        // 印刷アイテム（画像）のコピー
        //
        String imageFolderPath = String.format("%s/%s", jobFolderPath, "images");
        File imageFolder = new File(imageFolderPath);
        if (imageFolder.exists() == false) {
            imageFolder.mkdir();
        }
        Log2.debug("PrintJob", "image folder create");

        ArrayList<String> imagePaths = new ArrayList<String>();
        for (int i = 0; i < uris.size(); i++) {
            String fileExt = AppUtils.getFileExtension(new String(uris.get(i)));
            // The index is zero-padded to three digits so that name order matches copy order up to
            // 999 images. For example, i = 7 with extension jpg gives image_007.jpg. The extension
            // is taken from the source path.
            String targetPath = String.format("%s/image_%03d.%s", imageFolderPath, i, fileExt);

            Log2.debug("PrintJob", "copy " + uris.get(i) + " -> " + targetPath);
            AppUtils.copyFile(uris.get(i),targetPath);

            // The target path is added whatever the copy did, so imagePaths keeps the same order
            // and length as uris.
            imagePaths.add(targetPath);
        }
        job.setImages(imagePaths);
        Log2.debug("PrintJob", "copy print images end");

        //
        // サムネイル画像の作成
        //
        String thumbnailsFolerPath = String.format("%s/%s", jobFolderPath, "thumbnails");
        ArrayList<String> thumbnailList = new ArrayList<String>();
        // Thumbnails are built from the source paths, not the copies, and createThumbnail creates
        // the folder on its first call. With an empty uris list the thumbnails folder is never
        // made, and a later loadPrintJobs leaves that job's thumbnails null.
        for (int i = 0; i < uris.size(); i++) {
            Log2.debug("PrintJob", "create thumbnail Image(" + i + ") : " + uris.get(i) );
            thumbnailList.add( createThumbnail(thumbnailsFolerPath, uris.get(i), i) ) ;
        }
        job.setThumbnails(thumbnailList);
        Log2.debug("PrintJob", "create thumbnail image end");

        //
        // 印刷設定の保存
        //
        String jobSettingFolderPath = String.format("%s/%s", jobFolderPath, "settings");
        // options must be non-null because saveSettings calls its getters. These are the same
        // settings files that loadSettings reads back.
        saveSettings(options, jobSettingFolderPath);
        Log2.debug("PrintJob", "save setting parameter");

        // 印刷設定をジョブに設定
        job.setSettings(options);

        Log2.debug("PrintJob", "create job end");

        return job;
    }

    public static JobOptions loadSettings(String folderPath) {
        // Returns null when the path is null, missing or not a folder. Otherwise each of the seven
        // values is read from the file that saveSettings writes, and a missing file gives 0.
        if( folderPath == null ) return null;

        File settingsFolder = new File(folderPath);
        if( settingsFolder.exists() == false ) return null;
        if( settingsFolder.isDirectory() == false ) return null;

        int copies = readInt(String.format("%s/%s", folderPath, "copies.dat"));
        int paperSize = readInt(String.format("%s/%s", folderPath, "paperSize.dat"));
        int paperType = readInt(String.format("%s/%s", folderPath, "paperType.dat"));
        int quality = readInt(String.format("%s/%s", folderPath, "quality.dat"));
        int color = readInt(String.format("%s/%s", folderPath, "color.dat"));
        int duplex = readInt(String.format("%s/%s", folderPath, "duplex.dat"));
        int reverse = readInt(String.format("%s/%s", folderPath, "reverse.dat"));

        return new JobOptions(copies, paperSize, paperType, quality, color, duplex, reverse);
    }

    //
    // 非公開メソッド
    //

    /**
     * イメージから印刷用のサムネイル画像を作成する．
     * @return 出力した画像ファイルのフルパス
     */
    private static String createThumbnail( String targetFolderPath, String srcImagePath, int imageNumber ) {
        // The source is decoded twice: once only to learn its size, then at a reduced sample rate.
        // The result is written as JPEG at quality 100. The returned path is built before any
        // decoding, so it is returned even when nothing gets written.
        File targetFolderObj = new File(targetFolderPath);
        if (targetFolderObj.exists() == false) {
            targetFolderObj.mkdir();
        }

        String thumbnailPath = String.format("%s/thumbnail_%03d.jpg", targetFolderPath, imageNumber);
        File targetFileObj = new File(srcImagePath);

        BitmapFactory.Options options = new BitmapFactory.Options();
        ContentResolver contentResolver = AppState.getMainActivity().getContentResolver();
        InputStream inputStream;

        // ビットマップのサイズだけ取得
        try {
            inputStream = contentResolver.openInputStream(Uri.fromFile(targetFileObj));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            inputStream = null;
        }

        int inSampleSize = 1;
        options.inSampleSize = inSampleSize;
        // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and builds
        // no pixels.
        options.inJustDecodeBounds = true;       // false:ビットマップ作成する

        BitmapFactory.decodeStream(inputStream, null, options);
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 取得したサイズから必要なサイズを作成
        int imageWidth = options.outWidth;      // 取得したビットマップの横幅
        int imageHeight = options.outHeight;    // 取得したビットマップの縦幅
        int maxSize = 200;                      // 最大サイズ


        // Both sides are halved and inSampleSize doubled until neither side exceeds 200. For
        // example, 1600x1200 becomes 800x600, then 400x300, then 200x150, ending with inSampleSize
        // 8; the loop stops at 200 because the test is strictly greater.
        while (imageWidth > maxSize || imageHeight > maxSize) {
            inSampleSize = inSampleSize * 2;
            imageWidth = imageWidth / 2;
            imageHeight = imageHeight / 2;
        }

        // ビットマップ作成
        try {
            // The first stream has been read and closed, so a new one is opened for the full
            // decode.
            inputStream = contentResolver.openInputStream(Uri.fromFile(targetFileObj));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;       // false:ビットマップ作成する

        Bitmap loadBitmap = BitmapFactory.decodeStream(inputStream, null, options);

        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // アルファ付きの画像は cropBitmapRegion() で作り直す
        int COLOR_NULL = -1;
        if (loadBitmap != null) {
            if ( loadBitmap.hasAlpha() ) {
                Bitmap croppedBitmap = AppUtils.cropBitmapRegion( loadBitmap,
                        new Rect(0, 0, loadBitmap.getWidth(), loadBitmap.getHeight()),
                        COLOR_NULL);
                // The source bitmap is recycled only after the crop has returned its copy; from
                // here on only the copy is kept, and it is recycled in the finally block below.
                loadBitmap.recycle();
                loadBitmap = croppedBitmap;
            }
        }

        // ビットマップを出力
        try {
            OutputStream fileOutputStream = new FileOutputStream(thumbnailPath);
            // The inner finally closes the stream even if compress throws, and the outer finally
            // recycles the bitmap on every path, so no thumbnail bitmap outlives this call.
            try {
                if (loadBitmap != null) {
                    loadBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                }
            } finally {
                fileOutputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (loadBitmap != null) {
                loadBitmap.recycle();
                loadBitmap = null;
            }
        }

        return thumbnailPath;
    }


    /**
     *
     * @param context メインアクティビティを想定
     */
    public static ArrayList<PrintJob2> loadPrintJobs(Context context) {
        // The context is stored before the null check, so a null context also clears appContext.
        appContext = context;
        ArrayList<PrintJob2> jobs = new ArrayList<PrintJob2>();

        if( appContext == null ){
            Log2.debug("PrintJobUtil", "Fixed: Acme Redmine #5581: force exit.");
            return jobs;
        }

        String rootFolderPath = appContext.getExternalFilesDir("sprint").toString() + "/.printJob";
        File rootFolder = new File(rootFolderPath);

        if (rootFolder.exists() == false) return jobs;
        // Every entry under the root is treated as a job folder. A job whose title, images,
        // thumbnails or settings are missing still gets an entry, with null in those fields.
        File[] fileList = rootFolder.listFiles();
        // Folder names start with the creation time, so name order is the order the jobs came in.
        Arrays.sort(fileList);

        for (int i = 0; i < fileList.length; i++) {
            PrintJob2 job = new PrintJob2();
            // All the per-job paths below are built from this absolute folder path.
            String folderPath = fileList[i].getAbsolutePath();
            job.setJobFolder(folderPath);

            // The data file path is set as createPrintJob sets it, even before the file is built.
            // A missing title file leaves the title null. The title is the first line of
            // titleName.dat.
            String printJobFilePath = String.format("%s/%s", folderPath, "printJob.dat");
            String imageFolderPath = String.format("%s/%s", folderPath, "images");
            String thumbnailsFolerPath = String.format("%s/%s", folderPath, "thumbnails");
            String titlePath = String.format("%s/%s", folderPath, "titleName.dat");
            String jobSettingFolderPath = String.format("%s/%s", folderPath, "settings");

            //
            // データマップのロード
            //
            job.setDataFilePath(printJobFilePath);

            //
            // タイトルのロード
            //
            if (new File(titlePath).exists()) {
                job.setTitle(readFirstLine(titlePath));
            }

            //
            // イメージリストの取得
            //
            File imageFolder = new File(imageFolderPath);
            if (imageFolder.exists()) {
                // Full paths, sorted by name, which is the order createPrintJob numbered them in.
                String[] imageList = imageFolder.list();
                Arrays.sort(imageList);
                ArrayList<String> images = new ArrayList<String>();
                for (int inf = 0; inf < imageList.length; inf++) {
                    images.add(String.format("%s/%s", imageFolderPath, imageList[inf]));
                }
                job.setImages(images);
            }

            //
            //　サムネイルのロード
            //
            File thumbnailsFolder = new File(thumbnailsFolerPath);
            // Works the same way as the image list: every file, sorted by name, so
            // thumbnail_000.jpg comes first.
            if (thumbnailsFolder.exists()) {
                String[] fileThumnails = thumbnailsFolder.list();
                Arrays.sort(fileThumnails);
                ArrayList<String> thumnails = new ArrayList<String>();
                for (int thumnailCnt = 0; thumnailCnt < fileThumnails.length; thumnailCnt++) {
                    thumnails.add(String.format("%s/%s", thumbnailsFolerPath, fileThumnails[thumnailCnt]));
                }
                job.setThumbnails(thumnails);
            }

            //
            // 設定のロード
            //
            JobOptions settings = loadSettings(jobSettingFolderPath);
            job.setSettings(settings);

            // Jobs are appended in sorted folder order, which becomes their index order in
            // PrintJobRegistry.
            jobs.add(job);
        }
        return jobs;
    }

    /**
     *
     * @param folderPath 設定を保存するフォルダ
     */
    public static void saveSettings(JobOptions settings, String folderPath) {
        // 必要に応じてフォルダを作成する．
        File settingsFolder = new File(folderPath);
        // mkdir creates only this last level, so the job folder must already exist.
        if( settingsFolder.exists() == false ) settingsFolder.mkdir();

        String copiesPath    = String.format("%s/%s", folderPath, "copies.dat");
        String paperSizePath = String.format("%s/%s", folderPath, "paperSize.dat");
        String paperTypePath = String.format("%s/%s", folderPath, "paperType.dat");
        String qualityPath   = String.format("%s/%s", folderPath, "quality.dat");
        String colorPath     = String.format("%s/%s", folderPath, "color.dat");
        String duplexPath    = String.format("%s/%s", folderPath, "duplex.dat");
        String reversePath   = String.format("%s/%s", folderPath, "reverse.dat");

        // Each value goes to its own file as decimal text with no line ending, for example copies
        // 3 writes "3"; readInt parses it back. The page order is stored in reverse.dat.
        writeInt(copiesPath,    settings.getCopies());
        writeInt(paperSizePath, settings.getPaperSizeIndex());
        writeInt(paperTypePath, settings.getPaperTypeIndex());
        writeInt(qualityPath,   settings.getQuality());
        writeInt(colorPath,     settings.getColor());
        writeInt(duplexPath,    settings.getDuplexMode());
        writeInt(reversePath,   settings.getPageOrder());
    }


    /**
     * プリンジョブフォルダに保存されている情報を削除する．
     * @return 削除した場合はtrue．
     */
    public static boolean deletePrintJobFiles(Context context){
        // Each top-level entry under the root is deleted through AppUtils.deleteFile, and the loop
        // goes on past an entry that throws. Returns true once the listing succeeds, even if
        // single deletes failed. Returns false for a null context, a missing root or a null
        // listing. The PrintJobRegistry list is not touched here.
        Log2.debug("PrintJobUtil", "deletePrintJobFiles() called.");
        boolean retValue = false;

        if( context == null ){
            return retValue;
        }
        appContext = context;

        String rootFolderPath = appContext.getExternalFilesDir("sprint").toString() + "/.printJob";
        File rootFolder = new File(rootFolderPath);

        if (rootFolder.exists() == false) {
            return retValue;
        }

        File[] fileList = rootFolder.listFiles();
        if( fileList != null ){
            for( int i=0;i<fileList.length;i++){
                try {
                    AppUtils.deleteFile(fileList[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log2.debug("PrintJobUtil", String.format("Deleted all file of print jobs(%d).", fileList.length) );
            retValue = true;
        }
        return retValue; // 削除したことを返す．
    }
    //
    // 非公開メソッド
    //

    // 各ファイルとの入出力メソッド>

    private static int readInt(String filePath) {
        // Returns 0 for a missing file, an empty file or an IO error. Only the first line is
        // parsed, and text that is not a whole number makes Integer.parseInt throw
        // NumberFormatException, which this catch does not handle.
        int result = 0;
        try {
            File readFile = new File(filePath);
            if (readFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(readFile));
                try {
                    String buffer;
                    if ((buffer = reader.readLine()) != null) {
                        result = Integer.parseInt(buffer);
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            //エラー処理無し
        }

        return result;
    }

    private static void writeInt(String filePath, int value) {
        writeText(filePath, String.valueOf(value));
    }

    /**
     * Creates or truncates the file and writes the string as UTF-8 with no line ending. An IO
     * error is dropped, which can leave the file missing or partly written.
     */
    private static void writeText(String filePath, String value) {
        try {
            FileOutputStream outputFileStrean = new FileOutputStream(new File(filePath));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputFileStrean, "UTF-8"));
            writer.write(value);
            writer.flush();
            writer.close();
            outputFileStrean.close();
        } catch (IOException e) {
            //エラー処理無し
        }
    }

    private static String readFirstLine(String filePath) {
        // Returns null for a missing or empty file or on an IO error, so a title loaded this way
        // can be null.
        String result = null;
        try {
            File readFile = new File(filePath);
            if (readFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(readFile));
                try {
                    String buffer;
                    if ((buffer = reader.readLine()) != null) {
                        result = buffer;
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            //エラー処理無し
        }

        return result;
    }

    // 各ファイルとの入出力メソッド<

}
