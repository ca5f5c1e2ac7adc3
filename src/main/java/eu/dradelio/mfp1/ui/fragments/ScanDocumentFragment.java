/*
 * Runs a document-scanning screen. It starts a scan on a network printer, receives the image data
 * through ScanClient callbacks, and stores each page as a JPEG in an app-private working folder.
 * The user can then page through the scans, crop them, save them to the Download folder, mail them
 * or upload them. Starting a scan is a small step machine: startScan2 sets scanStep, each OK reply
 * to a queued NpaCommand comes back as MSG_CMDOK, and handleScanStepDone advances one step until
 * ScanClient.startScan runs. Scanner, command, cloud and timer callbacks post Message codes to
 * FragmentHandler, which applies the resulting screen changes. Pages live in two parallel lists,
 * pageFileNames and pageCropRects, indexed by currentPageIndex; before the screen is left for
 * mail, upload or settings they are parked in AppState, and onCreateView restores them.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.DriveUploader;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.OneDriveUploader;
import eu.dradelio.mfp1.npa.ScanClient;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.PdfComponent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ScanDocumentFragment extends BaseFragment {
    /**
     * What-codes for messages handled in FragmentHandler.handleMessage. Each code is posted from a
     * callback, a click or a timer and is acted on in the handler's thread.
     */
    private static final int MSG_DISPIMG = 1;
    private static final int MSG_DISPIMG_PREV = 2;
    private static final int MSG_DISPIMG_NEXT = 3;
    private static final int MSG_CANCEL = 4;
    private static final int MSG_BUSY = 5;
    private static final int SHOW_ERROR = 6;
    private static final int DISMISS_ERROR = 8;
    private static final int MSG_IMGDATA_ERROR = 9;
    private static final int MSG_CLOUDUPDATE_START = 10;
    private static final int MSG_CLOUDUPDATE_START_TIMEOUT = 11;
    private static final int MSG_CLOUDUPDATE_END = 13;
    private static final int MSG_CLOUDLOGIN_FAILED = 14;
    private static final int MSG_BUTTONPRESS = 15;
    private static final int MSG_BUTTONPRESS_PNPA = 16;
    private static final int MSG_STARTSCAN = 17;
    private static final int MSG_CMDOK = 18;
    private static final int MSG_SHOWCANCEL = 20;
    private static final int MSG_SHOWCANCEL_TIMEOUT = 21;
    private static final int MSG_SAVEDSHOW = 22;
    private static final int MSG_SAVEDSHOW_TIMEOUT = 23;
    /**
     * Values of scanStep. handleScanStepDone acts on LOCKING (queues the lock commands) and
     * WAITING (starts the scan), then increments, so a normal start on an available printer ends
     * with the step at 3. FragmentHandler resets it to IDLE when a page is shown, when the printer
     * is busy and when an error appears.
     */
    private static final int SCAN_STEP_IDLE = 0;
    private static final int SCAN_STEP_LOCKING = 1;
    private static final int SCAN_STEP_WAITING = 2;
    private static final int SCAN_STEP_FAILED = 3;
    /**
     * Values of nextAction. A pending ACTION_BACK makes the next OK command reply run
     * onSaveRequested through handleJobDone; handleJobDone accepts ACTION_SAVE but does nothing
     * for it.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_BACK = 1;
    private static final int ACTION_SAVE = 2;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the two
     * Drive codes are handed to googleDriveClient.handleActivityResult unchanged.
     */
    private static final int REQUEST_MAIL = 2;
    private static final int REQUEST_GOOGLEDRIVE1 = 300;
    private static final int REQUEST_GOOGLEDRIVE2 = 301;

    private TextView prevButton;
    private TextView nextButton;
    private TextView pageNumText;
    private DirectTimer directTimer;
    private NpaCommand npaCommand;
    /**
     * Current stage of the scan start sequence; one of the SCAN_STEP_ values, or 3 after the scan
     * has started.
     */
    private int scanStep;
    /**
     * Action to run once the printer answers OK; reset to ACTION_NONE by handleJobDone after it
     * runs.
     */
    private int nextAction;
    /**
     * File names, not paths, of the scanned pages in scan order. Each name exists in
     * savedImageFolderPath (the page as currently cropped) and in originalFolderPath (the
     * uncropped scan). The list is kept parallel to pageCropRects, so the same index refers to the
     * same page in both.
     */
    private ArrayList<String> pageFileNames;
    private String currentImagePath;
    /**
     * Index into pageFileNames and pageCropRects of the page on screen; the previous and next
     * buttons move it by one, and onScanFinished points it at each new page.
     */
    private int currentPageIndex;
    /**
     * Crop rectangle of each page in pixels of that page's original image. It starts as the full
     * image (0, 0, w, h) and each trim narrows it.
     */
    private ArrayList<Rect> pageCropRects;
    private MainActivity mainActivity = null;
    // Main layout
    private View rootView = null;
    private LinearLayout contentLayout = null;
    // Footer
    private TextView backButton = null;
    private FrameLayout scanButtonLayout = null;
    private FrameLayout saveButtonLayout = null;
    private FrameLayout mailButtonLayout = null;
    private FrameLayout sendButtonLayout = null;
    private FrameLayout trimButtonLayout = null;
    private FrameLayout trimingButtonLayout = null;
    private FrameLayout trimingCancelLayout = null;
    private FrameLayout googleDriveButton = null;
    private FrameLayout oneDriveButton = null;
    private FrameLayout spareLayout1 = null;
    private FrameLayout spareLayout2 = null;
    private TextView rescanText = null;
    private TextView saveText = null;
    private TextView sendText = null;
    private TextView trimText = null;
    private TextView trimingText = null;
    private TextView trimingCancelText = null;
    private ImageView scanIcon = null;
    private ImageView sendIconView = null;
    private ImageView sendIconView2 = null;
    private ImageView trimIconView = null;
    // Setting
    private ImageView scanImageView = null;
    private ImageView scanSettingIcon = null;
    private FrameLayout spareLayout3 = null;
    private LinearLayout spareLayout4 = null;
    private LinearLayout spareLayout5 = null;
    private LinearLayout spareLayout6 = null;
    private FrameLayout shareSubmenuFrame = null;
    private LinearLayout shareMenuLayout = null;
    /**
     * True only after the open animation of the share submenu has finished; the save, mail and
     * upload buttons ignore clicks while it is false.
     */
    private boolean shareMenuOpen = false;
    /**
     * Cleared on creation and after each finished scan.
     */
    private boolean scanPending = false;
    private int spareCounter = 0;
    private TextView resolutionSettingText = null;
    private TextView depthSettingText = null;
    private TextView sourceSettingText = null;
    private TextView saveAsSettingText = null;
    /**
     * True once a page has been received or decoded. Save, mail, upload and trim require it, and a
     * tap on the preview starts a scan only while it is false.
     */
    private boolean hasImage = false;
    /**
     * Whether the current pages have been saved since the last scan or trim; onSaveRequested skips
     * the save-or-discard question when it is true.
     */
    private boolean saveDone = false;
    private boolean imageUpdated = false;
    /**
     * Set when the user or an error cancels a scan. onPageReceived checks it to send the cancel
     * command and drop data, and onScanFinished checks it to discard the result.
     */
    private boolean scanCancelled = false;
    private boolean trimming = false;
    /**
     * When true, a BUTTONPRESSED event from the printer subscription starts a new scan through
     * MSG_BUTTONPRESS.
     */
    private boolean buttonPressArmed = false;
    private boolean imageTrimmed = false;
    /**
     * Whether the screen should be left once the save flow ends; it is read when the saved dialog
     * is confirmed or times out, and by the PDF name dialog.
     */
    private boolean exitAfterSave = false;
    private boolean initFlag = false;
    private View placeholderView = null;
    private ListView optionList1 = null;
    private ListView optionList2 = null;
    private ListView optionList3 = null;
    private TextView touchTitleText = null;
    private RelativeLayout scaleLayout = null;
    private Rect spareRect = null;
    private RelativeLayout settingsLayout = null;
    private FragmentHandler fragmentHandler = null;
    private final int REQUEST_DELAY = 3000;
    private ScanClient scanClient = null;
    private ProgressDialog scanDialog = null;
    private ProgressDialog cancelingDialog = null;
    private AlertDialog canceledDialog = null;
    private AlertDialog scanFailedDialog = null;
    private AlertDialog storageErrorDialog = null;
    private AlertDialog errorDialog = null;
    private AlertDialog saveConfirmDialog = null;
    private AlertDialog printerBusyDialog = null;
    private AlertDialog savedDialog = null;
    private AlertDialog directTimeoutDialog = null;
    /**
     * One-shot timer that closes the saved dialog after 3 seconds; cancelled when the user presses
     * OK first.
     */
    private Timer savedDialogTimer = null;
    private Thread workerThread = null;
    private boolean stopFlag = false;
    DialogController dialogController = null;
    LayoutInflater layoutInflater = null;
    ViewGroup container = null;
    private DirectTimerHandler directTimerHandler = null;
    private String pendingKey = null;
    private SettingsManager2 settingsManager = null;
    private MainActivity.Printer printerInfo = null;
    private float baseTextSize = 0.0f;
    private boolean saveEnabled = true;
    /**
     * Blocks footer clicks while the share menu slides, and for 1 second after a mail or upload
     * starts, so a repeated tap cannot start a second action.
     */
    private boolean buttonsClickable = true;
    private AlertDialog.Builder dialogBuilder = null;
    private AlertDialog unusedDialog = null;
    private ListView resultList = null;
    private int marginOffset = 0;
    /**
     * Margins of the trimming frame inside the image view that make the frame cover exactly the
     * image shown, which sits centred with bars on one axis. null means displayCurrentImage must
     * compute it again for the next bitmap.
     */
    private Rect marginRect = null;
    private boolean backupMade = false;
    /**
     * Only ever set to false in this class, so startScan2 never returns early because of it.
     */
    private boolean scanBusy = false;
    /**
     * True from the first received data block until the scan ends or is cancelled; a cancel
     * requested while it is true sends the cancel command at once.
     */
    private boolean dataReceiving = false;
    /**
     * Crop of the current page in pixels of its original image. The trim save maps the frame onto
     * the original image by adding its offsets to this rectangle.
     */
    private Rect currentCropRect = null;
    /**
     * Bounds of readImagePath, read without decoding pixels during a trim save.
     */
    private Point imageSize = null;
    private DriveUploader googleDriveClient = null;
    private OneDriveUploader oneDriveClient = null;
    private AlertDialog cloudAlertDialog = null;
    private ProgressDialog cloudUploadDialog = null;
    /**
     * Set to MODE_A by the Drive path and to MODE_B by the OneDrive path before each posts its
     * start or end message.
     */
    private int cloudService = 0;
    private final int MODE_A = 1;
    private final int MODE_B = 2;
    private final int MODE_C = 3;
    private int spareIndex = 0;
    /**
     * Result of the last cloud upload; MSG_CLOUDUPDATE_END shows the failure dialog when it is
     * false.
     */
    private boolean cloudSuccess = true;
    /**
     * Snapshot of AppState.isPrinterReady taken in onCreateView; its negation is passed to every
     * ScanClient this class creates.
     */
    private boolean printerReady = true;
    /**
     * Working folder for all scan files, built when the fragment object is constructed, so
     * AppState.getMainActivity must already return the activity at that point. deleteScanImages
     * deletes this path.
     */
    private final String scanFolderPath = AppState.getMainActivity().getExternalFilesDir("sprint").toString() + "/.scanImage";
    /**
     * Page shown in the preview and cut by trimming; displayCurrentImage refills it from
     * savedImageFolderPath.
     */
    private final String displayImagePath = scanFolderPath + "/dispImage.jpg";
    /**
     * Full received image of the current page. Trimming decodes its regions, so it must hold the
     * uncropped original that currentCropRect refers to.
     */
    private final String readImagePath = scanFolderPath + "/readImage.jpg";
    /**
     * Copy of the display image taken when trimming starts; cancelTrimming and a failed crop copy
     * it back.
     */
    private final String autoCropImagePath = scanFolderPath + "/autocrop.jpg";
    /**
     * Backups of the previous display and read images, written on the first block of a new scan
     * and copied back if that scan is cancelled.
     */
    private final String displayBackupPath = scanFolderPath + "/scanDispBup.jpg";
    private final String dataBackupPath = scanFolderPath + "/scanDataBup.jpg";
    /**
     * Holds one file per page as currently cropped, named from pageFileNames; saving, mailing and
     * uploading read from here.
     */
    private final String savedImageFolderPath = scanFolderPath + "/saveImgPath";
    /**
     * Holds the uncropped copy of each page under the same name; displayCurrentImage copies it to
     * readImagePath so every trim starts from the full scan.
     */
    private final String originalFolderPath = scanFolderPath + "/saveOriginal";
    /**
     * Registered with the shared NpaCommand in onCreateView; it receives command replies and
     * subscription events.
     */
    NpaCommand.NpaCallback npaCallback = new HandleScanNpaListener();
    private Bitmap previewBitmap = null;
    ScanClient.ScanListener scanCallback = new HandleScanCallback();
    DialogController.ErrorListener dialogListener = new HandleDialogListener();

    /**
     * Turns printer command replies and subscription events into handler messages or calls on this
     * fragment.
     */
    private class HandleScanNpaListener implements NpaCommand.NpaCallback {
        @Override
        public void onResponse(int command, String[] response, int[] intData, boolean[] boolData) {
            // Only replies to command code 28 are handled; replies to any other command are
            // ignored. The first response string is the status header.
            if (command == 28) {
                String hdr = response[0];
                Log2.debug("ScanDocumentFragment", "npa scan callback : " + response[0]);
                if (hdr.equals("200 OK")) {
                    Log2.debug("ScanDocumentFragment", "");
                    // An OK reply that arrives while scanStep is WAITING arms the printer's own
                    // scan button, so a later BUTTONPRESSED event can start a scan. An OK that
                    // answers a pending action disarms it.
                    if (scanStep == SCAN_STEP_WAITING) {
                        buttonPressArmed = true;
                    } else if (nextAction != ACTION_NONE) {
                        buttonPressArmed = false;
                    }
                    // MSG_CMDOK runs the pending nextAction, or the next scan step, in the
                    // handler's thread.
                    Message msg = Message.obtain();
                    msg.what = MSG_CMDOK;
                    postMessage(msg);
                } else {
                    // Any header other than "200 OK" counts as busy: MSG_BUSY shows the busy
                    // dialog if a scan step was under way, and the printer button is disarmed.
                    Message msg = Message.obtain();
                    msg.what = MSG_BUSY;
                    postMessage(msg);
                    buttonPressArmed = false;
                }
            }
        }

        @Override
        public void onEvent(String correlationId, String response) {
            // Only events whose correlation id maps to path 1 are passed on; sendScanCommand
            // subscribes with that same value 1.
            if (ControlPath.pathToId(correlationId) == 1) {
                onSubscribeReceived(response);
            }
        }
    }

    /**
     * Receives the scan from ScanClient. Page data comes in numbered blocks through
     * onPageReceived, starting at pos 0, and onScanFinished or onScanCancelled ends the scan.
     */
    private class HandleScanCallback implements ScanClient.ScanListener {
        /**
         * Undoes a cancelled scan. If data had started, the partly written read image is removed,
         * and the backups made on the first block are copied back over the display and read
         * images. MSG_CANCEL then refreshes the view and shows the canceled dialog.
         */
        @Override
        public void onScanCancelled() {
            Log2.debug("ScanDocumentFragment", "Scan cancel callback");
            scanBusy = false;
            if (dataReceiving) {
                deleteFolder(readImagePath);
            }
            // restore the previous image from the backup
            if (new File(displayBackupPath).exists()) {
                Log2.debug("ScanDocumentFragment", "backup image Restore");
                copyFile(displayBackupPath, displayImagePath);
            }
            if (new File(dataBackupPath).exists()) {
                Log2.debug("ScanDocumentFragment", "backup image Restore");
                copyFile(dataBackupPath, readImagePath);
            }
            // Clearing these flags makes the next scan start with a fresh backup and treat its
            // first block as new data.
            backupMade = false;
            dataReceiving = false;
            setButtonsEnabled(hasImage);
            scanCancelled = false;
            Message msg = Message.obtain();
            msg.what = MSG_CANCEL;
            if (fragmentHandler != null) {
                fragmentHandler.sendMessage(msg);
            }
        }

        /**
         * Turns the completed image into a new page. It unpacks 1-bit data when needed, copies the
         * image into the display file and into both page folders under a new name, and appends the
         * page with a full-size crop rectangle. It then posts MSG_DISPIMG.
         */
        @Override
        public void onScanFinished(ArrayList<Byte> data, int w, int h, int d) {
            Log2.debug("ScanDocumentFragment", "Scan oncallback");
            scanBusy = false;
            // Same folder as scanFolderPath, rebuilt from the activity.
            String path = AppState.getMainActivity().getExternalFilesDir("sprint").toString() + "/.scanImage";
            backupMade = false;
            dataReceiving = false;
            saveDone = false;

            // A cancelled scan adds no page; onScanCancelled has already restored the previous
            // images.
            if (scanCancelled) {
                return;
            }

            if (d == 1) { // black and white image
                Log2.debug("ScanDocumentFragment", "save Folder Create");
                // For depth 1, onPageReceived wrote packed 1-bit data to scanData.dat. It is
                // unpacked here into a bitmap and saved as readImagePath. For other depths,
                // onPageReceived already wrote readImagePath itself, and this block is skipped.
                String dataPath = path + "/scanData.dat";
                // One pixel per bit. RGB_565 has no alpha, so the colour 0x00 is drawn as black.
                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                int rawW = w / 8;
                int rawR = w % 8;
                FileInputStream in = null;
                // read the 1-bit data, one bit per pixel, rows packed into bytes
                try {
                    boolean read = true;
                    int cH = 0;
                    int cW = 0;
                    in = new FileInputStream(new File(dataPath));
                    // Reads the whole file in buffers sized by available() until it reports no
                    // bytes left.
                    while (read) {
                        int size = in.available();
                        if (size == 0) {
                            read = false;
                            continue;
                        }
                        byte[] bW = new byte[size];
                        Log2.debug("ScanFragment", "read BW Data : " + size);
                        in.read(bW);
                        // Each byte holds eight pixels, most significant bit first, and every row
                        // starts on a new byte. Example with w = 10: the first byte fills x 0 to
                        // 7, the second fills x 8 and 9 and its other six bits are skipped; cW
                        // then reaches 16, which is not below 10, so the next byte starts row 1.
                        for (Byte bws : bW) {
                            for (int r = 0; r < 8; r++) {
                                if (cW < w) {
                                    // A set bit becomes a black pixel and a clear bit a white one.
                                    if ((bws & 1 << (7 - r)) != 0) {
                                        // black dot
                                        bmp.setPixel(cW, cH, 0x00);
                                    } else {
                                        // white dot
                                        bmp.setPixel(cW, cH, 0xFFFFFFFF);
                                    }
                                }
                                cW++;
                            }
                            if (!(cW < w)) {
                                cH++;
                                cW = 0;
                            }
                        }
                    }
                    in.close();
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Stored as a JPEG at quality 100 so the page files below can be copied from it;
                // the bitmap is recycled even if writing fails.
                Log2.debug("ScanFragment", "Save BW Image");
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(readImagePath);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    bmp.recycle();
                }
            }

            // For depth 1 readImagePath was just written above; for other depths onPageReceived
            // wrote it directly.
            copyFile(readImagePath, displayImagePath);
            // The old list size is the index the page appended below will have, so the new page
            // becomes the current one.
            currentPageIndex = pageFileNames.size();
            Date now = new Date();
            // The name is the timestamp (hours 01 to 24 from the "kk" pattern), an underscore, the
            // page index and ".jpg". Two pages scanned in the same second still get different
            // names because their indexes differ.
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd'_'kkmmss");
            String saveName = String.format("%s_%d.jpg", sdf2.format(now), currentPageIndex);
            String saveImgPath = String.format("%s/%s", savedImageFolderPath, saveName);
            String saveOriginalPath = String.format("%s/%s", originalFolderPath, saveName);
            // Both folders start with the same image; trimming later overwrites only the copy in
            // savedImageFolderPath.
            copyFile(displayImagePath, saveImgPath);
            copyFile(displayImagePath, saveOriginalPath);
            pageFileNames.add(saveName);
            // A new page starts uncropped, with its crop covering the whole scanned image.
            currentCropRect = new Rect(0, 0, w, h);
            pageCropRects.add(new Rect(0, 0, w, h));
            // Forces displayCurrentImage to fit the trimming frame to the new image's proportions.
            marginRect = null;

            // For a printer that reports not available, the branch of sendScanCommand logged as
            // the close command is queued after each finished scan.
            if (printerInfo != null && !printerInfo.isAvailable()) {
                sendScanCommand(false, true);
            }
            hasImage = true;
            scanPending = false;
            imageTrimmed = false;
            Message msg = Message.obtain();
            msg.what = MSG_DISPIMG;
            imageUpdated = true;
            if (fragmentHandler != null) {
                Log2.debug("ScanDocumentFragment", "send Update");
                fragmentHandler.sendMessage(msg);
            } else {
                Log2.debug("ScanDocumentFragment", "mHandler null");
            }
        }

        /**
         * Writes one block of image data to a working file. pos 0 marks the first block: it
         * truncates the file and backs up the page currently shown; later blocks are appended.
         * Depth-1 blocks go to scanData.dat for onScanFinished to unpack, and other depths are
         * written straight to readImagePath.
         */
        @Override
        public void onPageReceived(ArrayList<Byte> data, int w, int h, int d, int pos) {
            Log2.debug("ScanDocumentFragment", "Scan data callback : " + pos);
            if (mainActivity == null) {
                Log2.debug("ScanDocumentFragment", "parent() null");
                return;
            }
            String fileName = null;
            // Set before checkCancelPending so that a cancel requested before any data arrived is
            // sent now.
            dataReceiving = true;
            // When a cancel is pending, checkCancelPending sends it and this block is dropped
            // without being written.
            if (checkCancelPending()) {
                return;
            }
            closeDevice();

            Log2.debug("ScanDocumentFragment", "save Folder Create");
            String path = mainActivity.getExternalFilesDir("sprint").toString() + "/.scanImage";
            File dir = new File(path);
            if (!dir.exists()) {
                Log2.debug("ScanDocumentFragment", "Make Image Dir");
                dir.mkdirs();
            }
            dir = new File(savedImageFolderPath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            dir = new File(originalFolderPath);
            if (!dir.exists()) {
                dir.mkdir();
            }

            // back up the previous image
            backupMade = false;
            // The backup is made only on the first block, so later blocks of the same scan cannot
            // overwrite it with partial data.
            if (pos == 0) {
                File f = new File(displayImagePath);
                if (f.exists()) {
                    Log2.debug("ScanDocumentFragment", "old image backup");
                    copyFile(displayImagePath, displayBackupPath);
                    copyFile(readImagePath, dataBackupPath);
                    backupMade = true;
                    f = new File(dataBackupPath);
                    if (f.exists()) {
                        Log2.debug("ScanDocumentFragment", "old image backup OK");
                    } else {
                        Log2.debug("ScanDocumentFragment", "old image backup NG");
                    }
                } else {
                    Log2.debug("ScanDocumentFragment", "old image nothing");
                }
            }

            Log2.debug("ScanDocumentFragment", "Scan depth : " + d);
            Log2.debug("ScanDocumentFragment", "Scan width/height : " + w + "/" + h);
            if (d == 1) {
                fileName = path + "/scanData.dat";
            } else {
                fileName = readImagePath;
            }
            // save the received image data (colour or BW)
            OutputStream out = null;
            InputStream in = null;
            try {
                // The second FileOutputStream argument selects truncate (false) for the first
                // block and append (true) for later ones.
                if (pos == 0) { // first block creates the file
                    out = new FileOutputStream(new File(fileName), false);
                } else { // later blocks are appended
                    out = new FileOutputStream(new File(fileName), true);
                }
                in = new ByteArrayInputStream(AppUtils.listToByteArray(data));
                // Copies the block through a 1024-byte buffer until the in-memory stream is used
                // up.
                int bl = 1024;
                byte[] bs = new byte[bl];
                int size;
                while ((size = in.read(bs, 0, bs.length)) > 0) {
                    out.write(bs, 0, size);
                }
                in.close();
                out.close();
                Log2.debug("ScanDocumentFragment", "File Saved");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            System.gc();
        }

        /**
         * Stores a file delivered in one piece: writes it to scanImage.jpg, converts it to a PDF
         * numbered by pos, and copies the JPEG to a numbered file under scanADFImage. It does not
         * add an entry to pageFileNames. When notifyDisplay is true it posts MSG_DISPIMG, which
         * redisplays the current page.
         */
        @Override
        public void onFileReceived(ArrayList<Byte> data, int pos, boolean notifyDisplay) {
            if (mainActivity == null) {
                return;
            }
            closeDevice();
            Log2.debug("ScanDocumentFragment", "Scan callback");
            String path = mainActivity.getExternalFilesDir("sprint").toString() + "/.scanImage";
            String pathpdf = mainActivity.getExternalFilesDir("sprint").toString() + "/scanADFImage";
            // pos is zero-padded to three digits, so pos 7 gives adfscan007.jpg and
            // adfscan007.pdf.
            String pagenum = String.format("%1$03d", pos);
            String imgspath = path + "/scanImage.jpg";
            String pathImage = pathpdf + "/adfscan" + pagenum + ".jpg";
            String pathpdf1 = pathpdf + "/adfscan" + pagenum + ".pdf";
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(pathpdf);
            if (!f.exists()) {
                f.mkdirs();
            }

            File fi = new File(imgspath);
            File imageFile = new File(pathImage);
            try {
                OutputStream out = new FileOutputStream(fi);
                InputStream in = new ByteArrayInputStream(AppUtils.listToByteArray(data));
                int bl = 1024;
                byte[] bs = new byte[bl];
                int size;
                while ((size = in.read(bs, 0, bs.length)) > 0) {
                    out.write(bs, 0, size);
                }
                out.close();
                Log2.debug("ScanDocumentFragment", "File Saved");
                Message msg = Message.obtain();
                msg.what = MSG_DISPIMG;
                if (fragmentHandler != null && notifyDisplay) {
                    fragmentHandler.sendMessage(msg);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileChannel inChannel = null;
            FileChannel outChannel = null;
            try {
                // The PDF is built from scanImage.jpg, and that same file is then copied to the
                // numbered JPEG through a file-channel transfer.
                PdfComponent.convertImageToPdf(pathpdf1, imgspath);
                inChannel = new FileInputStream(fi).getChannel();
                outChannel = new FileOutputStream(imageFile).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inChannel != null) {
                        inChannel.close();
                    }
                    if (outChannel != null) {
                        outChannel.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The printer refused the scan: closes the scanning spinner and posts MSG_BUSY, which
         * shows the busy dialog if a scan step was under way.
         */
        @Override
        public void onScanRejected() {
            Log2.debug("ScanDocumentFragment", "call onBusyback()");
            scanBusy = false;
            if (scanDialog != null) {
                scanDialog.dismiss();
                scanDialog = null;
            }
            Message msg = Message.obtain();
            msg.what = MSG_BUSY;
            if (fragmentHandler != null) {
                fragmentHandler.sendMessage(msg);
            }
        }

        /**
         * Puts the shared DialogController into state 3. In HandleDialogListener.onButtonClicked,
         * button 0 in that state deletes the scan images and returns home.
         */
        @Override
        public void onConnectionError() {
            DialogController dialogController = DialogController.getInstance();
            Log2.debug("ERRDBG", "ScanCallback onErrorBack");
            dialogController.setState(3);
        }
    }

    /**
     * Connects the shared DialogController to this fragment; all dialog work is passed to
     * FragmentHandler as messages.
     */
    private class HandleDialogListener implements DialogController.ErrorListener {
        @Override
        public void onStateChanged() {
            Message msg = Message.obtain();
            msg.what = SHOW_ERROR;
            postMessage(msg);
        }

        @Override
        public void onButtonClicked(int btnID, int state) {
            // Any button first dismisses the error dialog; the state and button then choose what
            // follows.
            Message msg = Message.obtain();
            msg.what = DISMISS_ERROR;
            postMessage(msg);
            Class<? extends BaseFragment> fragment = null;

            // In state 1, button 0 marks the app connected and opens home, and button 1 shows
            // progress and refreshes the status. In state 3, button 0 deletes the scan files and
            // opens home. Other combinations only dismiss.
            switch (state) {
                case 1:
                    switch (btnID) {
                        case 0:
                            AppState.setConnected(true);
                            startFragment(HomeFragment.class, null);
                            break;
                        case 1:
                            setProgressBar(true);
                            refreshStatus();
                            break;
                    }
                    break;
                case 3:
                    if (btnID == 0) {
                        deleteScanImages();
                        System.gc();
                        fragment = HomeFragment.class;
                    }
                    break;
            }
            if (fragment != null) {
                startFragment(fragment, null);
            }
        }
    }

    public ScanDocumentFragment() {
        super();
        tag = "ScanDocumentFragment";
    }

    /**
     * Shows bmp, or the touch-to-scan prompt when bmp is null, and recycles the bitmap shown
     * before. The view switches to the new bitmap before the old one is recycled, so it never
     * draws a recycled bitmap. The caller hands ownership of bmp to this method.
     */
    private void setPreviewBitmap(Bitmap bmp) {
        if (bmp == null) {
            scanImageView.setImageDrawable(null);
            touchTitleText.setVisibility(View.VISIBLE);
        } else {
            scanImageView.setImageBitmap(bmp);
            touchTitleText.setVisibility(View.INVISIBLE);
        }
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
            System.gc();
        }
        previewBitmap = bmp;
    }

    /**
     * status true queues the two commands logged as the lock command. status false queues the one
     * logged as the close command plus a subscription on path 1, whose events reach
     * HandleScanNpaListener.onEvent. Replies arrive asynchronously through npaCallback.
     */
    private void sendScanCommand(boolean status, boolean isUnlock) {
        if (status) {
            Log2.debug("ScanDocumentFragment", "Send Scan Lock Command");
            npaCommand.queueCommand(152, getErrorMessage());
            npaCommand.queueCommand(150, getErrorMessage());
        } else {
            Log2.debug("ScanDocumentFragment", "Send Scan Close Command");
            npaCommand.queueCommand(151, getErrorMessage());
            npaCommand.queueSubscriptionCommand(153, 1, getErrorMessage());
        }
    }

    /**
     * Returns false and drops the message when fragmentHandler is null: before onCreateView
     * creates it, after clearData2, or when no valid printer address was found.
     */
    private boolean postMessage(Message message) {
        boolean result = false;
        if (fragmentHandler != null) {
            fragmentHandler.sendMessage(message);
            result = true;
        }
        return result;
    }

    private boolean postMessageDelayed(Message message, long delay) {
        boolean result = false;
        if (fragmentHandler != null) {
            fragmentHandler.sendMessageDelayed(message, delay);
            result = true;
        }
        return result;
    }

    private boolean copyFile(String from, String to) {
        return AppUtils.copyFile(from, to);
    }

    /**
     * Slides the share submenu up from below by its own height, or back down, over 500 ms.
     * shareMenuOpen changes only when the animation ends, and buttonsClickable is false while it
     * runs, so clicks during the slide are ignored. The icon shows send while opening and close
     * while closing.
     */
    private void toggleShareMenu() {
        // The height is read now; if the frame has not been laid out yet it is 0 and the slide
        // covers no distance.
        float height = shareSubmenuFrame.getHeight();
        shareSubmenuFrame.setVisibility(View.VISIBLE);
        TranslateAnimation animation;
        Animation.AnimationListener listener;
        if (!shareMenuOpen) {
            sendIconView.setImageResource(R.drawable.send_icon);
            animation = new TranslateAnimation(0.0f, 0.0f, height, 0.0f);
            animation.setDuration(500);
            // fillAfter keeps the menu at its end position after the animation instead of snapping
            // back.
            animation.setFillAfter(true);
            animation.setFillBefore(true);
            listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    shareMenuOpen = true;
                    shareSubmenuFrame.setVisibility(View.VISIBLE);
                    buttonsClickable = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    buttonsClickable = false;
                }
            };
        } else {
            sendIconView.setImageResource(R.drawable.close_icon);
            animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, height);
            animation.setDuration(500);
            animation.setFillAfter(true);
            animation.setFillBefore(true);
            listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    shareMenuOpen = false;
                    shareSubmenuFrame.setVisibility(View.INVISIBLE);
                    buttonsClickable = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    buttonsClickable = false;
                }
            };
        }
        animation.setAnimationListener(listener);
        shareMenuLayout.startAnimation(animation);
    }

    /**
     * Leaves trim mode without cropping. It restores the frame margins from marginRect, copies the
     * snapshot taken at trim start back to the display file and redisplays; displayCurrentImage
     * reloads the page from savedImageFolderPath when the index is valid. marginRect must be
     * non-null here.
     */
    private void cancelTrimming() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scaleLayout.getLayoutParams();
        lp.setMargins(marginRect.left, marginRect.top, marginRect.right, marginRect.bottom);
        scaleLayout.setLayoutParams(lp);
        copyFile(autoCropImagePath, displayImagePath);
        displayCurrentImage();
        scanButtonLayout.setVisibility(View.VISIBLE);
        sendButtonLayout.setVisibility(View.VISIBLE);
        trimButtonLayout.setVisibility(View.VISIBLE);
        trimingButtonLayout.setVisibility(View.INVISIBLE);
        trimingCancelLayout.setVisibility(View.INVISIBLE);
        prevButton.setVisibility(View.VISIBLE);
        pageNumText.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        scaleLayout.setVisibility(View.INVISIBLE);
        settingsLayout.setVisibility(View.VISIBLE);
        shareMenuLayout.setVisibility(View.INVISIBLE);
        trimming = false;
    }

    /**
     * Runs when leaving the screen. With an unsaved image it asks to save or discard. Save checks
     * that every page file exists, then opens the PDF name dialog, or copies the pages as JPEGs to
     * Download and shows the saved dialog. Discard, or a missing file, deletes the working folder
     * and navigates away. With nothing to save it deletes and goes home.
     */
    private void onSaveRequested() {
        // Set first, so the saved dialog or the PDF name dialog leaves the screen once the save
        // finishes.
        exitAfterSave = true;
        if (hasImage && !saveDone) {
            int imgSaveConfirmMessageId = (settingsManager.getInt(52) == 1) ?
                    R.string.scandoc_pdf_save_cfm_msg :     // save as PDF
                    R.string.scandoc_img_save_cfm_msg;      // save as image

            saveConfirmDialog = new AlertDialog.Builder(mainActivity)
                    .setMessage(imgSaveConfirmMessageId)
                    .setPositiveButton(mainActivity.getResources().getText(R.string.save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (hasImage) {
                                // With no pages the handler returns without navigating; the dialog
                                // closes and the screen stays.
                                if (pageFileNames.size() == 0) {
                                    return;
                                }
                                String errorMessage = null;
                                int i;
                                for (i = 0; i < pageFileNames.size(); i++) {
                                    String entryPath = String.format("%s/%s", savedImageFolderPath, pageFileNames.get(i));
                                    File ff = new File(entryPath);
                                    if (!ff.exists()) {
                                        errorMessage = "Scanning File not found";
                                        break;
                                    }
                                }
                                // On this path the screen is left later: the saved dialog's OK or
                                // its 3-second timeout navigates, because exitAfterSave is true.
                                if (errorMessage == null) {
                                    if (settingsManager.getInt(52) == 1) {
                                        // save as PDF
                                        showSaveAsDialog(true);
                                        return;
                                    }
                                    // save as image
                                    if (savedDialog != null) {
                                        savedDialog.dismiss();
                                        savedDialog = null;
                                    }
                                    // The Download folder under the external storage root; it is
                                    // created when missing.
                                    String copydir = getDownloadBase() + "/Download";
                                    File ff = new File(copydir);
                                    if (!ff.exists()) {
                                        ff.mkdirs();
                                    }
                                    String copyFrompath[] = new String[pageFileNames.size()];
                                    String copyTopath[] = new String[pageFileNames.size()];
                                    for (i = 0; i < pageFileNames.size(); i++) {
                                        String entryPath = String.format("%s/%s", savedImageFolderPath, pageFileNames.get(i));
                                        String destPath = String.format("%s/%s", copydir, pageFileNames.get(i));
                                        copyFile(entryPath, destPath);
                                        ff = new File(destPath);
                                        if (!ff.exists()) {
                                            errorMessage = "Upload File not found";
                                            break;
                                        }
                                        copyFrompath[i] = destPath;
                                        // MIME type for each path, kept in an array parallel to
                                        // copyFrompath as MediaScannerConnection.scanFile expects.
                                        copyTopath[i] = "image/jpeg";
                                    }
                                    if (errorMessage == null) {
                                        showSavedDialog();
                                        MediaScannerConnection.scanFile(mainActivity,
                                                copyFrompath, copyTopath,
                                                new MediaScannerConnection.OnScanCompletedListener() {
                                                    public void onScanCompleted(String path, Uri uri) {
                                                        Log2.debug("ScanDocumentFragment", "Save Complete");
                                                        // The working folder is deleted only after the media
                                                        // scan reports back, when the copies in Download are
                                                        // already written.
                                                        saveDone = true;
                                                        deleteScanImages();
                                                        System.gc();
                                                    }
                                                });
                                        saveEnabled = false;
                                        return;
                                    }
                                }
                                // Reached when a page file is missing; the code below then deletes
                                // the working folder and leaves as on discard.
                                Log2.debug("ScanDocumentFragment", errorMessage);
                            }
                            deleteScanImages();
                            System.gc();
                            navigateWithBundle((Bundle) null);
                        }
                    })
                    .setNegativeButton(mainActivity.getResources().getText(R.string.discard), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deleteScanImages();
                            System.gc();
                            navigateWithBundle((Bundle) null);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            deleteScanImages();
            System.gc();
            startFragment(HomeFragment.class, null);
        }
    }

    /**
     * Shows "current/total", where current is 1-based and 0 when there are no pages. Example:
     * index 1 of 3 pages shows "2/3" and enables both arrows. Previous is enabled for an index
     * above 0, next while the 1-based number is below the total.
     */
    private void updatePageIndicator() {
        int nowNum = pageFileNames.size() == 0 ? 0 : currentPageIndex + 1;
        String strPage = String.format("%d/%d", nowNum, pageFileNames.size());
        pageNumText.setText(strPage);
        if (currentPageIndex > 0) {
            prevButton.setEnabled(true);
        } else {
            prevButton.setEnabled(false);
        }
        if (nowNum < pageFileNames.size()) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    /**
     * Common entry for every scan request: a tap on an empty preview, the scan button, the
     * printer's button and the retry button. It closes open dialogs, and if external storage is
     * writable it shows the scanning spinner and runs the first step of handleScanStepDone.
     * Otherwise it shows the storage error dialog, whose OK leaves the screen.
     */
    private void startScan2() {
        if (scanBusy) {
            return;
        }
        settingsLayout.setVisibility(View.VISIBLE);
        shareMenuLayout.setVisibility(View.INVISIBLE);
        dismissAllDialogs();
        closeDevice();
        // Clearing the flag means that, if the user leaves during the scan, onPause deletes the
        // working files, unless a share has marked the app busy.
        AppState.setShowThumbnails(false);
        if (isStorageReady()) {
            Log2.debug("ScanDocumentFragment", "scan Write true");
            showScanDialog2();
            // LOCKING makes handleScanStepDone queue the lock commands; their OK reply then
            // advances to the actual start.
            scanStep = SCAN_STEP_LOCKING;
            handleScanStepDone();
        } else {
            Log2.debug("ScanDocumentFragment", "scan Write false");
            if (cancelingDialog != null) {
                cancelingDialog.dismiss();
                cancelingDialog = null;
            }
            if (storageErrorDialog != null) {
                storageErrorDialog.dismiss();
                storageErrorDialog = null;
            }
            showStorageErrorDialog2();
            closeDevice();
        }
    }

    /**
     * For an available printer, each call carries out the current step and moves one step on.
     * Trace: startScan2 sets 1, the lock commands are queued and the step becomes 2; the OK reply
     * comes back as MSG_CMDOK, the scan starts and the step becomes 3, where further calls do
     * nothing. A printer that is not available skips locking and starts at once. Returns early if
     * printerInfo is null.
     */
    private void handleScanStepDone() {
        if (printerInfo == null) {
            return;
        }
        if (printerInfo.isAvailable()) {
            switch (scanStep) {
                case SCAN_STEP_LOCKING:
                    scanCancelled = false;
                    dataReceiving = false;
                    sendScanCommand(true, false);
                    break;
                case SCAN_STEP_WAITING:
                    startScanOnPrinter();
                    break;
                default:
                    return;
            }
            scanStep++;
        } else {
            scanCancelled = false;
            dataReceiving = false;
            startScanOnPrinter();
            scanStep = SCAN_STEP_FAILED;
        }
    }

    /**
     * Runs the pending nextAction after an OK reply; the back button and key also call it
     * directly. BACK runs onSaveRequested and SAVE does nothing. For a printer that is not
     * available, any call runs onSaveRequested. Returns early, leaving nextAction as it is, when
     * printerInfo is null or nothing is pending.
     */
    private void handleJobDone() {
        if (printerInfo == null) {
            return;
        }
        if (printerInfo.isAvailable()) {
            switch (nextAction) {
                case ACTION_BACK:
                    onSaveRequested();
                    break;
                case ACTION_SAVE:
                    break;
                default:
                    return;
            }
        } else {
            onSaveRequested();
        }
        nextAction = ACTION_NONE;
    }

    /**
     * If ScanClient.startScan returns false, the scanning spinner is closed, since no scan
     * callback will come to close it.
     */
    private void startScanOnPrinter() {
        if (!scanClient.startScan() && scanDialog != null) {
            scanDialog.dismiss();
            scanDialog = null;
        }
    }

    /**
     * Only flags the cancel. The command is sent now only if data is already arriving; otherwise
     * checkCancelPending in onPageReceived sends it.
     */
    private void onScanCancel() {
        Log2.debug("ScanDocumentFragment", "ScanCancel");
        scanCancelled = true;
        checkCancelPending();
    }

    /**
     * Returns true only when a cancel is pending and data is already arriving; cancelJob is then
     * sent, and onPageReceived drops the block it holds. Whenever a cancel is pending and the
     * canceling dialog is not already showing, it posts MSG_SHOWCANCEL, which also schedules a
     * 60-second timeout for that dialog.
     */
    private boolean checkCancelPending() {
        boolean needCancel = false;
        if (scanCancelled && dataReceiving) {
            needCancel = true;
            cancelJob();
        }
        if (!scanCancelled) {
            return needCancel;
        }
        if (cancelingDialog != null && cancelingDialog.isShowing()) {
            return needCancel;
        }
        Message msg = Message.obtain();
        msg.what = MSG_SHOWCANCEL;
        postMessage(msg);
        return needCancel;
    }

    /**
     * A printer that reports not available is cancelled through ScanClient. Otherwise, including
     * when printerInfo is null, the close command is queued on the command channel.
     */
    private void cancelJob() {
        if (printerInfo != null && !printerInfo.isAvailable()) {
            scanClient.cancelScan();
        } else {
            sendScanCommand(false, false);
        }
    }

    /**
     * Shows the page at currentPageIndex. Its cropped image is copied to the display file and its
     * original to readImagePath, and its crop rectangle becomes current. The display image is
     * decoded, subsampled, for the preview. The footer and dialogs are reset and the trimming
     * frame is fitted. When the index is past the list, the display file is decoded as it is.
     */
    private void displayCurrentImage() {
        Log2.debug("ScanDocumentFragment", "display update");
        System.gc();

        if (pageFileNames.size() > currentPageIndex) {
            currentImagePath = String.format("%s/%s", savedImageFolderPath, pageFileNames.get(currentPageIndex));
            // copy the page into the display files
            copyFile(currentImagePath, displayImagePath);
            copyFile(String.format("%s/%s", originalFolderPath, pageFileNames.get(currentPageIndex)), readImagePath);
            currentCropRect = pageCropRects.get(currentPageIndex);
        } else {
            currentImagePath = null;
        }

        Log2.debug("ScanDocumentFragment", "setDisplayImage : " + displayImagePath);
        File f = new File(displayImagePath);
        BitmapFactory.Options op = new BitmapFactory.Options();
        // The sample size comes from AppUtils, so a large scan is decoded at reduced size; a trim
        // save measures the frame against this bitmap and the full-size display file.
        op.inSampleSize = AppUtils.getImageSampleSize(displayImagePath);
        op.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), op);
        // A failed decode leaves hasImage unchanged; this method never sets it back to false.
        if (bmp == null) {
            Log2.debug("ScanDocumentFragment", "scan bmp null");
        } else {
            setPreviewBitmap(bmp);
            hasImage = true;
        }
        if (hasImage) {
            touchTitleText.setVisibility(View.INVISIBLE);
        } else {
            touchTitleText.setVisibility(View.VISIBLE);
        }

        Log2.debug("ScanDocumentFragment", "loadBmp");
        setButtonsEnabled(hasImage);

        scanButtonLayout.setVisibility(View.VISIBLE);
        sendButtonLayout.setVisibility(View.VISIBLE);
        trimButtonLayout.setVisibility(View.VISIBLE);
        trimingButtonLayout.setVisibility(View.INVISIBLE);
        trimingCancelLayout.setVisibility(View.INVISIBLE);
        scaleLayout.setVisibility(View.INVISIBLE);
        Log2.debug("ScanDocumentFragment", "set button");

        if (scanDialog != null) {
            scanDialog.dismiss();
            scanDialog = null;
        } else {
            Log2.debug("ScanDocumentFragment", "scanDialog null");
        }
        if (cancelingDialog != null) {
            cancelingDialog.dismiss();
            cancelingDialog = null;
        } else {
            Log2.debug("ScanDocumentFragment", "cancelDialog null");
        }
        Log2.debug("ScanDocumentFragment", "dialog dissmiss");
        closeDevice();

        if (bmp != null) {
            // fit the trimming frame to the displayed image
            FrameLayout.LayoutParams fo = (FrameLayout.LayoutParams) scaleLayout.getLayoutParams();
            // The margins assume the image sits centred in the view at the largest size that fits,
            // with bars on one axis only. Example: bitmap 800x1000 in a 1080x1200 view gives
            // scaleX 1.35 and scaleY 1.2, so the bars are at the sides: the image is 800*1200/1000
            // = 960 wide and the margins are (1080-960)/2 = 60 left and right.
            if (marginRect == null) {
                int w = bmp.getWidth();
                int h = bmp.getHeight();
                // Before the view is laid out both measured sizes are 0, and the margins come out
                // as 0.
                int ww = scanImageView.getMeasuredWidth();
                int wh = scanImageView.getMeasuredHeight();
                Log2.debug("ScanDocumentFragment", "marginSize : " + w + ", " + h + " : " + ww + ", " + wh);
                float scaleX = ((float) ww / (float) w);
                float scaleY = ((float) wh / (float) h);
                Log2.debug("ScanDocumentFragment", "scale : " + scaleX + ", " + scaleY);
                if (scaleX > scaleY) {
                    // Integer arithmetic: the product is taken before the division, and an odd
                    // leftover pixel is dropped by the halving.
                    marginOffset = (ww - (w * wh / h)) / 2;
                    fo.setMargins(marginOffset, 0, marginOffset, 0);
                    marginRect = new Rect(marginOffset, 0, marginOffset, 0);
                } else {
                    marginOffset = (wh - (h * ww / w)) / 2;
                    fo.setMargins(0, marginOffset, 0, marginOffset);
                    marginRect = new Rect(0, marginOffset, 0, marginOffset);
                }
                Log2.debug("ScanDocumentFragment", "marginRect : " + marginRect.left + ", " + marginRect.top + ", " + marginRect.right + ", " + marginRect.bottom);
            } else {
                Log2.debug("ScanDocumentFragment", "marginRect +: " + marginRect.left + ", " + marginRect.top + ", " + marginRect.right + ", " + marginRect.bottom);
                fo.setMargins(marginRect.left, marginRect.top, marginRect.right, marginRect.bottom);
            }
            scaleLayout.setLayoutParams(fo);
            Log2.debug("ScanDocumentFragment", "triming scale setting");
        }
        System.gc();
        updatePageIndicator();
    }

    /**
     * Sets the four setting labels from string arrays indexed by settings 49 to 52, with title and
     * value text 2 units below the base size, scaled. Each stored value must be a valid index into
     * its array, or the get call throws.
     */
    private void applySettingLabels() {
        SettingsManager2 settingsManager = SettingsManager2.getInstance();

        ArrayList<String> resolutionSettingString = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.scan_speed)));
        ArrayList<String> depthSettingString = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.scan_depth)));
        ArrayList<String> readSettingString = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.scan_source_photo)));
        ArrayList<String> sourceSettingString = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.scan_source_document)));
        ArrayList<String> saveASSettingString = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.scan_saveastype)));

        TextView resolutionTitleText = (TextView) rootView.findViewById(R.id.tv_scan_resolution_title);
        TextView depthTitleText = (TextView) rootView.findViewById(R.id.tv_scan_depth_title);
        TextView readTitleText = (TextView) rootView.findViewById(R.id.tv_scan_source_title);
        TextView sourceTitleText = (TextView) rootView.findViewById(R.id.tv_scan_saveastype_title);

        resolutionTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 2.0f) * getScale());
        depthTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 2.0f) * getScale());
        readTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 2.0f) * getScale());
        sourceTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 2.0f) * getScale());

        resolutionSettingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 2.0f) * getScale());
        depthSettingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 2.0f) * getScale());
        sourceSettingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 2.0f) * getScale());
        saveAsSettingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 2.0f) * getScale());

        // Setting 11 is forced to 0 each time this screen builds its labels.
        if (settingsManager.getInt(11) != 0) {
            settingsManager.saveInt(11, 0);
        }

        // The source label reads the two-entry document array below, so a stored value above 1 is
        // reset to 0 first.
        if (settingsManager.getInt(51) > 1) {
            settingsManager.saveInt(51, 0);
        }

        resolutionSettingText.setText(resolutionSettingString.get(settingsManager.getInt(49)));
        depthSettingText.setText(depthSettingString.get(settingsManager.getInt(50)));
        sourceSettingText.setText(sourceSettingString.get(settingsManager.getInt(51)));
        saveAsSettingText.setText(saveASSettingString.get(settingsManager.getInt(52)));
    }

    /**
     * Closes the scan, error, save, busy, timeout and cloud dialogs and nulls their fields. The
     * show methods build a new dialog only when the field is null, so they can show each one
     * again. The saved-dialog timer is cancelled together with the saved dialog.
     */
    private void dismissAllDialogs() {
        if (dialogController != null) {
            dialogController.dismissDialog();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (directTimeoutDialog != null) {
            directTimeoutDialog.dismiss();
            directTimeoutDialog = null;
        }
        if (saveConfirmDialog != null) {
            saveConfirmDialog.dismiss();
            saveConfirmDialog = null;
        }
        if (cancelingDialog != null) {
            cancelingDialog.dismiss();
            cancelingDialog = null;
        }
        if (canceledDialog != null) {
            canceledDialog.dismiss();
            canceledDialog = null;
        }
        if (printerBusyDialog != null) {
            printerBusyDialog.dismiss();
            printerBusyDialog = null;
        }
        if (scanDialog != null) {
            scanDialog.dismiss();
            scanDialog = null;
        }
        if (scanFailedDialog != null) {
            scanFailedDialog.dismiss();
            scanFailedDialog = null;
        }
        if (savedDialog != null) {
            savedDialog.dismiss();
            savedDialog = null;
            if (savedDialogTimer != null) {
                savedDialogTimer.cancel();
                savedDialogTimer = null;
            }
        }
        if (cloudUploadDialog != null) {
            cloudUploadDialog.dismiss();
            cloudUploadDialog = null;
        }
        if (cloudAlertDialog != null) {
            cloudAlertDialog.dismiss();
            cloudAlertDialog = null;
        }
    }

    /**
     * Tears down the fragment on pause. It detaches listeners from the dialog controller, scanner,
     * timer and views, recycles the preview bitmap and drops view and helper references.
     * Afterwards fragmentHandler is null, so postMessage drops any late messages.
     */
    private void clearData2() {
        Log2.debug("ScanDocumentFragment", "call clearData()");
        if (dialogController != null) {
            dialogController.setListener(null);
        }
        if (scanClient != null) {
            scanClient.setListener(null);
        }
        if (directTimer != null) {
            directTimer.setListener(null);
        }
        if (scanImageView != null) {
            scanImageView.setOnClickListener(null);
        }
        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
        if (scanButtonLayout != null) {
            scanButtonLayout.setOnClickListener(null);
        }
        if (saveButtonLayout != null) {
            saveButtonLayout.setOnClickListener(null);
        }
        if (mailButtonLayout != null) {
            mailButtonLayout.setOnClickListener(null);
        }
        if (trimButtonLayout != null) {
            trimButtonLayout.setOnClickListener(null);
        }
        if (trimingButtonLayout != null) {
            trimingButtonLayout.setOnClickListener(null);
        }
        if (trimingCancelLayout != null) {
            trimingCancelLayout.setOnClickListener(null);
        }
        if (scaleLayout != null) {
            scaleLayout.setOnTouchListener(null);
        }
        if (rootView != null) {
            rootView.setOnKeyListener(null);
        }
        if (scanIcon != null) {
            scanIcon.setImageDrawable(null);
        }
        if (sendIconView2 != null) {
            sendIconView2.setImageDrawable(null);
        }
        if (trimIconView != null) {
            trimIconView.setImageDrawable(null);
        }
        if (scanImageView != null) {
            // setPreviewBitmap(null) recycles the bitmap shown before, so the view must still be
            // set at this point.
            setPreviewBitmap(null);
        }
        scanIcon = null;
        sendIconView = null;
        sendIconView2 = null;
        trimIconView = null;
        scanImageView = null;
        rootView = null;
        contentLayout = null;
        backButton = null;
        scanButtonLayout = null;
        saveButtonLayout = null;
        mailButtonLayout = null;
        trimButtonLayout = null;
        sendButtonLayout = null;
        trimingButtonLayout = null;
        trimingCancelLayout = null;
        rescanText = null;
        saveText = null;
        sendText = null;
        trimText = null;
        trimingText = null;
        trimingCancelText = null;
        spareLayout3 = null;
        spareLayout4 = null;
        spareLayout5 = null;
        spareLayout6 = null;
        resolutionSettingText = null;
        depthSettingText = null;
        sourceSettingText = null;
        saveAsSettingText = null;
        placeholderView = null;
        optionList1 = null;
        optionList2 = null;
        optionList3 = null;
        touchTitleText = null;
        scaleLayout = null;
        settingsLayout = null;
        fragmentHandler = null;
        scanClient = null;
        workerThread = null;
        dialogController = null;
        layoutInflater = null;
        container = null;
        directTimer = null;
        directTimerHandler = null;
        settingsManager = null;
        dialogBuilder = null;
        unusedDialog = null;
        resultList = null;
    }

    /**
     * Spinner shown while a scan runs. Its cancel button and a back-cancel both null the field
     * first, so a later show builds a new dialog, then call onScanCancel, which only flags the
     * cancel until data arrives.
     */
    private void showScanDialog2() {
        Log2.debug("ScanDocumentFragment", "showScanDialog() called.");
        if (scanDialog == null) {
            Resources res = mainActivity.getResources();
            scanDialog = new ProgressDialog(mainActivity);
            scanDialog.setTitle(res.getText(R.string.scan_document_title));
            scanDialog.setMessage(res.getText(R.string.scanning_message));
            scanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            scanDialog.setCanceledOnTouchOutside(false);
            scanDialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    scanDialog = null;
                    onScanCancel();
                }
            });
            scanDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    scanDialog = null;
                    onScanCancel();
                }
            });
            scanDialog.show();
        } else {
            Log2.debug("ScanDocumentFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Spinner that cannot be cancelled by the user. It is closed by MSG_CANCEL, MSG_BUSY,
     * displayCurrentImage, dismissAllDialogs, or the 60-second timeout posted with MSG_SHOWCANCEL.
     */
    private void showCancelingDialog() {
        Log2.debug("ScanDocumentFragment", "showScanCancelingDialog() called.");
        if (cancelingDialog == null) {
            Resources res = mainActivity.getResources();
            cancelingDialog = new ProgressDialog(mainActivity);
            cancelingDialog.setMessage(res.getText(R.string.canceling_message));
            cancelingDialog.setCanceledOnTouchOutside(false);
            cancelingDialog.setCancelable(false);
            cancelingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            cancelingDialog.show();
        } else {
            Log2.debug("ScanDocumentFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Confirms a cancelled scan; OK returns the step machine to IDLE.
     */
    private void showCanceledDialog() {
        Log2.debug("ScanDocumentFragment", "showScanCanceledDialog() called.");
        if (canceledDialog == null) {
            Resources res = mainActivity.getResources();
            canceledDialog = new AlertDialog.Builder(mainActivity)
                    .setMessage(res.getText(R.string.scan_canceled_message))
                    .setPositiveButton(res.getText(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            canceledDialog = null;
                            scanStep = SCAN_STEP_IDLE;
                        }
                    })
                    .show();
        } else {
            Log2.debug("ScanDocumentFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Reports a failed scan; Retry goes through startScan2 again, and Cancel only closes the
     * dialog.
     */
    private void showScanFailedDialog2() {
        Log2.debug("ScanDocumentFragment", "showScanFailedDialog() called.");
        if (scanFailedDialog == null) {
            scanFailedDialog = new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.scan_error_title)
                    .setMessage(R.string.scan_error_message)
                    .setPositiveButton(R.string.scan_error_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            scanFailedDialog = null;
                            startScan2();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            scanFailedDialog = null;
                        }
                    })
                    .show();
        } else {
            Log2.debug("ScanDocumentFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Reports a finished save, with the message chosen by the save-as setting. A 3-second timer
     * posts MSG_SAVEDSHOW_TIMEOUT. Either OK or the timeout re-enables save, marks the pages
     * saved, and leaves the screen if exitAfterSave is set. The TimerTask runs on the Timer's own
     * thread, which is why it only posts a message.
     */
    private void showSavedDialog() {
        Log2.debug("ScanDocumentFragment", "showScanFileSavedDialog() called.");
        int fileSavedCaptionId = (settingsManager.getInt(52) == 1) ?
                R.string.scandoc_pdf_saved_msg :        // saved as PDF
                R.string.scandoc_img_saved_msg;         // saved as image

        if (savedDialog == null) {
            savedDialog = new AlertDialog.Builder(mainActivity)
                    .setMessage(fileSavedCaptionId)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            savedDialog = null;
                            saveEnabled = true;
                            saveDone = true;
                            if (savedDialogTimer != null) {
                                savedDialogTimer.cancel();
                                savedDialogTimer = null;
                            }
                            if (exitAfterSave) {
                                exitAfterSave = false;
                                navigateWithBundle((Bundle) null);
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();
            final Timer timer = new Timer();
            savedDialogTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task runs once; cancelling the timer also ends its thread.
                    timer.cancel();
                    savedDialogTimer = null;
                    Message msg = Message.obtain();
                    msg.what = MSG_SAVEDSHOW_TIMEOUT;
                    postMessage(msg);
                }
            }, 3000);
        } else {
            Log2.debug("ScanDocumentFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Spinner for a cloud upload; MSG_CLOUDUPDATE_END or the 30-second
     * MSG_CLOUDUPDATE_START_TIMEOUT closes it.
     */
    private void showCloudUploadingDialog2() {
        Log2.debug("ScanDocumentFragment", "showCloudUploadingDialog() called.");
        if (cloudUploadDialog == null) {
            Resources res = mainActivity.getResources();
            cloudUploadDialog = new ProgressDialog(mainActivity);
            cloudUploadDialog.setMessage(res.getText(R.string.scan_upload_title));
            cloudUploadDialog.setCanceledOnTouchOutside(false);
            cloudUploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            cloudUploadDialog.show();
        } else {
            Log2.debug("ScanDocumentFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Cloud login failure notice; OK only clears the field. It shares cloudAlertDialog with the
     * upload failure notice, so at most one of the two is shown at a time.
     */
    private void showCloudLoginFailedDialog2() {
        Log2.debug("ScanDocumentFragment", "showCloudLoginFailedDialog() called.");
        if (cloudAlertDialog == null) {
            cloudAlertDialog = new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.scantocloud_login_error_title)
                    .setMessage(R.string.scantocloud_login_error_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            cloudAlertDialog = null;
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            Log2.debug("ScanDocumentFragment", "This dialog is already displayed.");
        }
    }

    private void showCloudUploadFailedDialog2() {
        Log2.debug("ScanDocumentFragment", "showCloudUploadFailedDialog() called.");
        if (cloudAlertDialog == null) {
            cloudAlertDialog = new AlertDialog.Builder(mainActivity)
                    .setMessage(R.string.scan_upload_failed)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            cloudAlertDialog = null;
                        }
                    })
                    .show();
        } else {
            Log2.debug("ScanDocumentFragment", "This dialog is already displayed.");
        }
    }

    /**
     * External storage is not writable; OK leaves the screen, since no scan can be stored.
     */
    private void showStorageErrorDialog2() {
        Log2.debug("ScanDocumentFragment", "showStorageErrorDialog() called.");
        if (storageErrorDialog == null) {
            storageErrorDialog = new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.strage_error_title)
                    .setMessage(R.string.strage_error_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            storageErrorDialog = null;
                            navigateWithBundle((Bundle) null);
                        }
                    })
                    .show();
        } else {
            Log2.debug("ScanDocumentFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Printer busy notice; a printer that reports not available gets the no-display text.
     */
    private void showPrinterBusyDialog3() {
        Log2.debug("ScanDocumentFragment", "showPrinterBusyDialog() called.");
        if (printerBusyDialog == null) {
            int messageId = (printerInfo != null && !printerInfo.isAvailable()) ?
                    R.string.printer_busy_message_no_lcd :
                    R.string.printer_busy_message;

            printerBusyDialog = new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.printer_busy_title)
                    .setCancelable(false)
                    .setMessage(messageId)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            printerBusyDialog = null;
                        }
                    })
                    .show();
        } else {
            Log2.debug("ScanDocumentFragment", "This dialog is already displayed.");
        }
    }

    /**
     * The error dialog's content is inflated here, and DialogController binds its views and shows
     * it, so the controller's listener handles its buttons.
     */
    private void showErrorDialog() {
        Log2.debug("ScanDocumentFragment", "showErrorFragmentDialog() called.");
        if (errorDialog == null) {
            AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(mainActivity);
            View content = layoutInflater.inflate(R.layout.fragment_error, container, false);
            errorDialogBuilder.setView(dialogController.bindViews(content));
            errorDialog = errorDialogBuilder.create();
            dialogController.showDialog(errorDialog);
        } else {
            Log2.debug("ScanDocumentFragment", "This dialog is already displayed.");
        }
    }

    private boolean isStorageReady() {
        return AppUtils.isExternalStorageWritable();
    }

    private boolean isExternalReady() {
        return AppUtils.isExternalStorageReadable();
    }

    private boolean deleteFolder(String delFolder) {
        return AppUtils.deletePath(delFolder);
    }

    /**
     * Rescan stays enabled in both cases. The trim, save and send labels follow enabled, greyed
     * and with their icons hidden when false. The three main footer buttons are always made
     * visible.
     */
    private void setButtonsEnabled(boolean enabled) {
        rescanText.setEnabled(true);
        Log2.debug("ScanDocumentFragment", "btn enable : " + enabled);
        trimText.setEnabled(enabled);
        saveText.setEnabled(enabled);
        sendText.setEnabled(enabled);
        scanButtonLayout.setVisibility(View.VISIBLE);
        sendButtonLayout.setVisibility(View.VISIBLE);
        trimButtonLayout.setVisibility(View.VISIBLE);
        rescanText.setTextColor(mainActivity.getResources().getColor(R.color.brand_70_white));
        scanIcon.setVisibility(View.VISIBLE);
        if (enabled) {
            trimText.setTextColor(mainActivity.getResources().getColor(R.color.brand_70_white));
            saveText.setTextColor(mainActivity.getResources().getColor(R.color.brand_70_white));
            sendText.setTextColor(mainActivity.getResources().getColor(R.color.brand_70_white));
            trimIconView.setVisibility(View.VISIBLE);
            sendIconView.setVisibility(View.VISIBLE);
            sendIconView2.setVisibility(View.VISIBLE);
        } else {
            trimText.setTextColor(mainActivity.getResources().getColor(R.color.brand_70_black));
            saveText.setTextColor(mainActivity.getResources().getColor(R.color.brand_70_black));
            sendText.setTextColor(mainActivity.getResources().getColor(R.color.brand_70_black));
            trimIconView.setVisibility(View.INVISIBLE);
            sendIconView.setVisibility(View.INVISIBLE);
            sendIconView2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the screen and its collaborators. It restores parked pages from AppState, registers
     * the command, dialog, cloud and timer listeners, and inflates and wires every button. It then
     * resolves the printer address and starts ScanClient, and either starts a scan at once or
     * shows the restored page. If the address is invalid it navigates away and returns before the
     * scanner, handler and timer are set up.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log2.debug("ScanDocumentFragment", "onCreateView called.");
        mainActivity = getMainActivity();
        settingsManager = SettingsManager2.getInstance();
        // Printer chosen in the activity; isAvailable on it decides between the command-channel
        // path and the ScanClient-only path throughout this class.
        printerInfo = getPrinter(getCurrentPrinterIndex());
        setProgressBar(true);
        hasImage = false;
        scanPending = false;
        initFlag = false;
        npaCommand = NpaCommand.getInstance();
        // The command channel is a shared instance, so replies for this fragment arrive through
        // npaCallback.
        npaCommand.addCallback(npaCallback);
        AppState.setBusy(false);
        printerReady = AppState.isPrinterReady();
        imageUpdated = false;
        nextAction = ACTION_NONE;
        scanStep = SCAN_STEP_IDLE;
        pageFileNames = new ArrayList<String>();
        pageCropRects = new ArrayList<Rect>();
        // Pages parked before leaving for mail, upload or settings come back here, and the last
        // page becomes current.
        if (AppState.getPendingNames() != null) {
            pageFileNames.addAll(AppState.getPendingNames());
            pageCropRects.addAll(AppState.getPendingRects());
            currentPageIndex = pageFileNames.size() - 1;
        } else {
            currentPageIndex = 0;
        }
        // Cleared at once, so a later creation of this screen starts empty unless pages are parked
        // again.
        AppState.clearPendingNames();
        AppState.clearPendingRects();
        layoutInflater = inflater;
        this.container = container;
        dialogController = DialogController.getInstance();
        dialogController.setListener(dialogListener);
        googleDriveClient = new DriveUploader(mainActivity);
        // Upload results arrive as MSG_CLOUDUPDATE_END with cloudSuccess set; the Drive click
        // posts the start message itself.
        googleDriveClient.setListener(new DriveUploader.DriveListener() {
            @Override
            public void onUploadResult(boolean result) {
                cloudService = MODE_A;
                cloudSuccess = result;
                Message msg = Message.obtain();
                msg.what = MSG_CLOUDUPDATE_END;
                fragmentHandler.sendMessage(msg);
            }
        });
        oneDriveClient = new OneDriveUploader(mainActivity);
        oneDriveClient.initAuthClient();
        // OneDrive posts MSG_CLOUDUPDATE_START only after login succeeds. A failed login posts
        // MSG_CLOUDLOGIN_FAILED, and a successful login result posts nothing here.
        oneDriveClient.setListener(new OneDriveUploader.UploadListener() {
            @Override
            public void onLoggedIn() {
                cloudService = MODE_B;
                Message msg = Message.obtain();
                msg.what = MSG_CLOUDUPDATE_START;
                fragmentHandler.sendMessage(msg);
            }

            @Override
            public void onLoginResult(boolean flag) {
                if (!flag) {
                    Message msg = Message.obtain();
                    msg.what = MSG_CLOUDLOGIN_FAILED;
                    fragmentHandler.sendMessage(msg);
                }
            }

            @Override
            public void onUploadResult(boolean result) {
                cloudService = MODE_B;
                cloudSuccess = result;
                Message msg = Message.obtain();
                msg.what = MSG_CLOUDUPDATE_END;
                fragmentHandler.sendMessage(msg);
            }
        });
        // Main layout
        rootView = inflater.inflate(R.layout.fragment_scandocument, container, false);

        optionList1 = (ListView) inflater.inflate(R.layout.listviewbase, container, false);
        optionList1.setPadding(20, 0, 0, 0);
        optionList2 = (ListView) inflater.inflate(R.layout.listviewbase, container, false);
        optionList2.setPadding(20, 0, 0, 0);
        optionList3 = (ListView) inflater.inflate(R.layout.listviewbase, container, false);
        optionList3.setPadding(20, 0, 0, 0);
        touchTitleText = (TextView) rootView.findViewById(R.id.tv_scan_touch_title);
        // Base text size in pixels; the other labels are sized from it, and the touch prompt is
        // three times it, scaled.
        baseTextSize = touchTitleText.getTextSize();
        touchTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale() * 3);
        touchTitleText.setVisibility(View.INVISIBLE);
        // Setup continues even when storage is not writable; the dialog's OK leaves the screen.
        if (!isStorageReady()) {
            // storage not available: show an error
            if (storageErrorDialog != null) {
                storageErrorDialog.dismiss();
                storageErrorDialog = null;
            }
            showStorageErrorDialog2();
            closeDevice();
        }
        saveDone = false;
        scanImageView = (ImageView) rootView.findViewById(R.id.scandoc_image);
        setPreviewBitmap(null);
        scanImageView.setOnClickListener(new View.OnClickListener() {
            // A tap on the preview first closes the share menu if it is open; buttonsClickable is
            // cleared only while that animation runs. With no image yet the tap also starts a
            // scan.
            public void onClick(final View v) {
                if (buttonsClickable) {
                    buttonsClickable = false;
                    if (shareMenuOpen) {
                        toggleShareMenu();
                    } else {
                        buttonsClickable = true;
                    }
                }
                if (!hasImage) {
                    // a touch without a preview starts a scan
                    startScan2();
                }
            }

        });
        backButton = (TextView) rootView.findViewById(R.id.tv_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // In trim mode back cancels the trim. Otherwise the back action runs at once
                // through handleJobDone, which asks to save or discard.
                if (trimming) {
                    cancelTrimming();
                } else {
                    nextAction = ACTION_BACK;
                    handleJobDone();
                }
            }
        });
        settingsLayout = (RelativeLayout) rootView.findViewById(R.id.rl_scan_settings);
        resolutionSettingText = (TextView) rootView.findViewById(R.id.tv_scan_resolution_setting);
        depthSettingText = (TextView) rootView.findViewById(R.id.tv_scan_depth_setting);
        sourceSettingText = (TextView) rootView.findViewById(R.id.tv_scan_source_setting);
        saveAsSettingText = (TextView) rootView.findViewById(R.id.tv_scan_saveastype_setting);
        shareSubmenuFrame = (FrameLayout) rootView.findViewById(R.id.fl_submenu_share);
        shareMenuLayout = (LinearLayout) rootView.findViewById(R.id.ll_submenu_share);
        shareMenuLayout.setVisibility(View.INVISIBLE);
        applySettingLabels();
        scanButtonLayout = (FrameLayout) rootView.findViewById(R.id.fl_scanBtn);
        rescanText = (TextView) rootView.findViewById(R.id.scan_reScanBtn);
        String btnr_string = (String) rescanText.getText();
        rescanText.setText(btnr_string.toLowerCase());
        rescanText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4.0f) * getScale());
        // Closes the share menu if open, then starts a new scan; the new page is added after the
        // existing ones.
        scanButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!buttonsClickable) {
                    return;
                }
                if (shareMenuOpen) {
                    toggleShareMenu();
                }
                startScan2();
            }
        });
        scanIcon = (ImageView) rootView.findViewById(R.id.iv_scanicon);
        scanIcon.setVisibility(View.VISIBLE);
        saveEnabled = true;
        saveButtonLayout = (FrameLayout) rootView.findViewById(R.id.fl_saveBtn);
        saveText = (TextView) rootView.findViewById(R.id.scan_sendBtn);
        String btns_string = (String) saveText.getText();
        saveText.setText(btns_string.toLowerCase());
        saveText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4.0f) * getScale());
        // Saves from the share menu without leaving the screen. It requires an image, an open menu
        // and free buttons, and every page file must exist. In PDF mode it opens the name dialog.
        // Otherwise it copies the pages as JPEGs to Download as onSaveRequested does, but shows
        // the saved dialog before copying and keeps the working files.
        saveButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!hasImage) {
                    return;
                }
                if (!shareMenuOpen) {
                    return;
                }
                if (!buttonsClickable) {
                    return;
                }
                settingsLayout.setVisibility(View.VISIBLE);
                shareMenuLayout.setVisibility(View.INVISIBLE);
                if (pageFileNames.size() == 0) {
                    return;
                }
                // copy the pages into the Download folder
                int i;
                for (i = 0; i < pageFileNames.size(); i++) {
                    String entryPath = String.format("%s/%s", savedImageFolderPath, pageFileNames.get(i));
                    File ff = new File(entryPath);
                    if (!ff.exists()) {
                        Log2.debug("ScanDocumentFragment", "Scanning File not found");
                        return;
                    }
                }
                if (settingsManager.getInt(52) == 1) {
                    // save as PDF
                    showSaveAsDialog(false);
                } else {
                    // save as image
                    if (savedDialog != null) {
                        savedDialog.dismiss();
                        savedDialog = null;
                    }
                    // exitAfterSave is left as it was, so the dialog's OK or timeout leaves the
                    // screen only if an earlier back request set it.
                    showSavedDialog();
                    String copydir = getDownloadBase() + "/Download";
                    File ff = new File(copydir);
                    if (!ff.exists()) {
                        ff.mkdirs();
                    }
                    String copyFrompath[] = new String[pageFileNames.size()];
                    String copyTopath[] = new String[pageFileNames.size()];
                    for (i = 0; i < pageFileNames.size(); i++) {
                        String entryPath = String.format("%s/%s", savedImageFolderPath, pageFileNames.get(i));
                        String destPath = String.format("%s/%s", copydir, pageFileNames.get(i));
                        copyFile(entryPath, destPath);
                        ff = new File(destPath);
                        if (!ff.exists()) {
                            Log2.debug("ScanDocumentFragment", "Upload File not found");
                            return;
                        }
                        copyFrompath[i] = destPath;
                        copyTopath[i] = "image/jpeg";
                    }
                    MediaScannerConnection.scanFile(mainActivity,
                            copyFrompath, copyTopath,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Log2.debug("ScanDocumentFragment", "Save Complete");
                                    saveDone = true;
                                }
                            });
                    saveEnabled = false;
                }
            }
        });
        sendIconView = (ImageView) rootView.findViewById(R.id.iv_sendIcon);
        sendIconView.setImageResource(R.drawable.close_icon);
        mailButtonLayout = (FrameLayout) rootView.findViewById(R.id.fl_mail_btn);
        // Shares the pages through a send intent. The pages are parked in AppState and the app is
        // marked busy, so onPause keeps the working files while the chooser is in front. Image
        // mode sends a content URI for each saved page. PDF mode first combines every page into a
        // time-stamped PDF in the working folder and sends that.
        mailButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                System.gc();
                if (!hasImage) {
                    return;
                }
                if (!shareMenuOpen) {
                    return;
                }
                if (!buttonsClickable) {
                    return;
                }

                Log2.debug("ScanDocumentFragment", "send To Mail Apps");
                buttonsClickable = false;
                // The close command goes out before the activity is left.
                sendScanCommand(false, true);
                AppState.setBusy(true);
                AppState.setCancelled(true);
                AppState.setPendingNames(pageFileNames);
                AppState.setPendingRects(pageCropRects);
                Intent intent = null;
                if (settingsManager.getInt(52) == 0) {
                    // image format
                    intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setData(Uri.parse("mailto:"));
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    for (int i = 0; i < pageFileNames.size(); i++) {
                        String destPath = String.format("%s/%s", savedImageFolderPath, pageFileNames.get(i));
                        Uri destUri = AppUtils.getContentUri(mainActivity, destPath);
                        if (destUri == null) {
                            Log2.debug("ScanDocumentFragment", "Upload File not found");
                            buttonsClickable = true;
                            return;
                        }
                        Log2.debug("ScanDocumentFragment", "FileShared[" + String.valueOf(i) + "]: " + destUri.toString());
                        uris.add(destUri);
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The subject is the first page's file name; the text is empty.
                    intent.putExtra("android.intent.extra.SUBJECT", pageFileNames.get(0));
                    intent.putExtra("android.intent.extra.TEXT", "");
                    intent.setType("image/*");
                    intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                } else {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setData(Uri.parse("mailto:"));
                    String[] entryPaths = new String[pageFileNames.size()];
                    for (int i = 0; i < pageFileNames.size(); i++) {
                        entryPaths[i] = String.format("%s/%s", savedImageFolderPath, pageFileNames.get(i));
                        File ff = new File(entryPaths[i]);
                        if (!ff.exists()) {
                            Log2.debug("ScanDocumentFragment", "Scanning File not found");
                            buttonsClickable = true;
                            return;
                        }
                    }
                    Date now = new Date();
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd'_'kkmmss");
                    String saveName = String.format("%s.pdf", sdf2.format(now));
                    String destPath = String.format("%s/%s", scanFolderPath, saveName);
                    PdfComponent.convertImagesToPdf(destPath, entryPaths);
                    Uri destUri = AppUtils.getContentUri(mainActivity, destPath);
                    if (destUri == null) {
                        Log2.debug("ScanDocumentFragment", "Upload File not found");
                        buttonsClickable = true;
                        return;
                    }
                    Log2.debug("ScanDocumentFragment", "FileShared: " + destUri.toString());
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.intent.extra.SUBJECT", saveName);
                    intent.putExtra("android.intent.extra.TEXT", "");
                    intent.setType("application/pdf");
                    intent.putExtra(Intent.EXTRA_STREAM, destUri);
                }
                // onActivityResult with REQUEST_MAIL rebuilds the scanner connection and clears
                // the AppState flags set above.
                setProgressBar(false);
                AppState.setShowThumbnails(true);
                startActivityForResult(intent, REQUEST_MAIL);
                // buttonsClickable comes back after 1 second through the handler, which blocks
                // repeated taps while the chooser opens.
                fragmentHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonsClickable = true;
                    }
                }, 1000);
            }
        });
        googleDriveButton = (FrameLayout) rootView.findViewById(R.id.fl_googledrive_btn);
        // Uploads to Drive. Unlike the OneDrive path, it posts MSG_CLOUDUPDATE_START itself before
        // the upload. Image mode passes the page paths without checking that they exist; PDF mode
        // checks each page, then builds one time-stamped PDF in the working folder.
        googleDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                System.gc();
                if (!hasImage) {
                    return;
                }
                if (!shareMenuOpen) {
                    return;
                }
                if (!buttonsClickable) {
                    return;
                }

                Log2.debug("ScanDocumentFragment", "send To GoogleDrive Apps");
                buttonsClickable = false;
                AppState.setBusy(true);
                AppState.setCancelled(true);
                AppState.setShowThumbnails(true);
                AppState.setPendingNames(pageFileNames);
                AppState.setPendingRects(pageCropRects);
                setProgressBar(false);
                cloudService = MODE_A;
                Message msg = Message.obtain();
                msg.what = MSG_CLOUDUPDATE_START;
                fragmentHandler.sendMessage(msg);
                if (settingsManager.getInt(52) == 0) {
                    // image format
                    String[] entryPaths;
                    entryPaths = new String[pageFileNames.size()];
                    for (int i = 0; i < pageFileNames.size(); i++) {
                        entryPaths[i] = String.format("%s/%s", savedImageFolderPath, pageFileNames.get(i));
                    }
                    googleDriveClient.setImagePaths(entryPaths);
                } else {
                    String[] entryPaths;
                    entryPaths = new String[pageFileNames.size()];
                    for (int i = 0; i < pageFileNames.size(); i++) {
                        entryPaths[i] = String.format("%s/%s", savedImageFolderPath, pageFileNames.get(i));
                        File ff = new File(entryPaths[i]);
                        if (!ff.exists()) {
                            Log2.debug("ScanDocumentFragment", "Scanning File not found");
                            buttonsClickable = true;
                            return;
                        }
                    }
                    Date now = new Date();
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd'_'kkmmss");
                    String destPath = String.format("%s/%s.pdf", scanFolderPath, sdf2.format(now));
                    PdfComponent.convertImagesToPdf(destPath, entryPaths);
                    googleDriveClient.setPdfPath(destPath);
                }
                // The result comes back through the DriveListener set in onCreateView as
                // MSG_CLOUDUPDATE_END.
                googleDriveClient.startUpload();
                fragmentHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonsClickable = true;
                    }
                }, 1000);
            }
        });
        oneDriveButton = (FrameLayout) rootView.findViewById(R.id.fl_onedrive_btn);
        // Unlike Google Drive, no start message is posted here. OneDriveUploader's onLoggedIn
        // posts it, and a failed login posts MSG_CLOUDLOGIN_FAILED instead.
        oneDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                System.gc();
                if (!hasImage) {
                    return;
                }
                if (!shareMenuOpen) {
                    return;
                }
                if (!buttonsClickable) {
                    return;
                }

                Log2.debug("ScanDocumentFragment", "send To oneDrive Apps");
                buttonsClickable = false;
                AppState.setBusy(true);
                AppState.setCancelled(true);
                AppState.setShowThumbnails(true);
                AppState.setPendingNames(pageFileNames);
                AppState.setPendingRects(pageCropRects);
                setProgressBar(false);
                // setting 52 value 0 selects per-page images here; any other value builds one PDF.
                if (settingsManager.getInt(52) == 0) {
                    // image format
                    String[] entryPaths;
                    int max = pageFileNames.size();
                    entryPaths = new String[max];
                    for (int i = 0; i < max; i++) {
                        entryPaths[i] = String.format("%s/%s", savedImageFolderPath, pageFileNames.get(i));
                    }
                    oneDriveClient.uploadFiles(entryPaths);
                } else {
                    // PDF format
                    String[] entryPaths;
                    entryPaths = new String[pageFileNames.size()];
                    for (int i = 0; i < pageFileNames.size(); i++) {
                        entryPaths[i] = String.format("%s/%s", savedImageFolderPath, pageFileNames.get(i));
                        File ff = new File(entryPaths[i]);
                        if (!ff.exists()) {
                            Log2.debug("ScanDocumentFragment", "Scanning File not found");
                            buttonsClickable = true;
                            return;
                        }
                    }
                    Date now = new Date();
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd'_'kkmmss");
                    String destPath = String.format("%s/%s.pdf", scanFolderPath, sdf2.format(now));
                    PdfComponent.convertImagesToPdf(destPath, entryPaths);
                    oneDriveClient.uploadFile(destPath);
                }
                fragmentHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonsClickable = true;
                    }
                }, 1000);
            }
        });
        sendButtonLayout = (FrameLayout) rootView.findViewById(R.id.fl_sendBtn);
        sendText = (TextView) rootView.findViewById(R.id.scan_sendBtn);
        String btnsend_string = (String) sendText.getText();
        sendText.setText(btnsend_string.toLowerCase());
        sendText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4.0f) * getScale());
        // Toggles the share menu when there is an image; without one it only closes an open menu.
        // buttonsClickable is cleared first and comes back when the animation ends, or directly
        // here when nothing animates.
        sendButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!buttonsClickable) {
                    return;
                }
                buttonsClickable = false;
                if (!hasImage) {
                    if (shareMenuOpen) {
                        toggleShareMenu();
                    } else {
                        buttonsClickable = true;
                    }
                    return;
                }
                toggleShareMenu();
            }
        });
        sendIconView2 = (ImageView) rootView.findViewById(R.id.iv_sendIcon);
        trimButtonLayout = (FrameLayout) rootView.findViewById(R.id.fl_trimBtn);
        trimText = (TextView) rootView.findViewById(R.id.scan_trimBtn);
        String btntrim_string = (String) trimText.getText();
        trimText.setText(btntrim_string.toLowerCase());
        trimText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4.0f) * getScale());
        // Enters trim mode. The display image is copied to autoCropImagePath so a cancel can
        // restore it, and marginRect is nulled and the page redisplayed so the frame fits the
        // image. The footer then switches to the trim save and cancel buttons, and the frame is
        // shown.
        trimButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!hasImage) {
                    return;
                }
                if (!buttonsClickable) {
                    return;
                }
                if (shareMenuOpen) {
                    toggleShareMenu();
                }
                copyFile(displayImagePath, autoCropImagePath);
                marginRect = null;
                displayCurrentImage();
                scanButtonLayout.setVisibility(View.INVISIBLE);
                sendButtonLayout.setVisibility(View.INVISIBLE);
                trimButtonLayout.setVisibility(View.INVISIBLE);
                trimingButtonLayout.setVisibility(View.VISIBLE);
                trimingCancelLayout.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.INVISIBLE);
                pageNumText.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
                scaleLayout.setVisibility(View.VISIBLE);
                settingsLayout.setVisibility(View.INVISIBLE);
                shareMenuLayout.setVisibility(View.INVISIBLE);
                trimming = true;
            }
        });

        trimIconView = (ImageView) rootView.findViewById(R.id.iv_trimIcon);
        trimingButtonLayout = (FrameLayout) rootView.findViewById(R.id.fl_trimingBtn);
        trimingText = (TextView) rootView.findViewById(R.id.scan_trimingBtn);
        trimingButtonLayout.setVisibility(View.INVISIBLE);
        String btntrimingsave_string = (String) trimingText.getText();
        trimingText.setText(btntrimingsave_string.toLowerCase());
        trimingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4.0f) * getScale());
        // Crops the current page to the frame. If the frame margins still equal marginRect, the
        // user did not move the frame and only the normal footer comes back. Otherwise the frame
        // is converted into a rectangle of the original image, cut out at full resolution, and
        // written as the page's new display and saved image.
        trimingButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FrameLayout.LayoutParams fo = (FrameLayout.LayoutParams) scaleLayout.getLayoutParams();
                // Path of the page's file in savedImageFolderPath, which receives the cropped
                // result.
                String savedPathForTrim = String.format("%s/%s", savedImageFolderPath, pageFileNames.get(currentPageIndex));
                // compute the rectangle selected by the trimming frame
                if (fo.leftMargin != marginRect.left ||
                        fo.topMargin != marginRect.top ||
                        fo.rightMargin != marginRect.right ||
                        fo.bottomMargin != marginRect.bottom) {
                    // The rest margins are recomputed from the preview bitmap, the same way
                    // displayCurrentImage computes them, so the frame offsets below are measured
                    // from the image edges.
                    int w = previewBitmap.getWidth();
                    int h = previewBitmap.getHeight();
                    int l = scanImageView.getMeasuredWidth();
                    int t = scanImageView.getMeasuredHeight();
                    if ((float) l / w > (float) t / h) {
                        marginOffset = (l - (t * w / h)) / 2;
                        marginRect = new Rect(marginOffset, 0, marginOffset, 0);
                    } else {
                        marginOffset = (t - (l * h / w)) / 2;
                        marginRect = new Rect(0, marginOffset, 0, marginOffset);
                    }
                    // How far each frame edge has moved inward from the image edge, in view
                    // pixels; negative if it moved outward. frameW and frameH add these back to
                    // the frame size to get the image's size on screen.
                    int nl = fo.leftMargin - marginRect.left;
                    int nt = fo.topMargin - marginRect.top;
                    int nr = fo.rightMargin - marginRect.right;
                    int nb = fo.bottomMargin - marginRect.bottom;
                    int frameW = scaleLayout.getMeasuredWidth() + nl + nr;
                    int frameH = scaleLayout.getMeasuredHeight() + nt + nb;
                    File f = new File(readImagePath);
                    BitmapFactory.Options dop = new BitmapFactory.Options();
                    dop.inSampleSize = 1;
                    dop.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(f.getAbsolutePath(), dop);
                    imageSize = new Point(dop.outWidth, dop.outHeight);
                    f = new File(displayImagePath);
                    BitmapFactory.Options dop2 = new BitmapFactory.Options();
                    dop2.inSampleSize = 1;
                    dop2.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(f.getAbsolutePath(), dop2);
                    int dispImgWidth = dop2.outWidth;
                    int dispImgHeight = dop2.outHeight;
                    // Display-file pixels per view pixel, taking the smaller axis. Example: a
                    // 1600x2000 display file shown as 960x1200 gives min(1.67, 1.67) = 1.67, so a
                    // left edge moved in by 96 view pixels gives cutL = 160.
                    float fraction = Math.min((float) dispImgWidth / frameW, (float) dispImgHeight / frameH);
                    int cutL = (int) (nl * fraction);
                    int cutT = (int) (nt * fraction);
                    int cutW = (int) (scaleLayout.getMeasuredWidth() * fraction);
                    int cutH = (int) (scaleLayout.getMeasuredHeight() * fraction);
                    // Clamps the cut to the display image: a negative start shortens the width or
                    // height by the overhang, and a cut running past the far edge is shortened to
                    // end there.
                    if (cutL < 0) {
                        cutW += cutL;
                        cutL = 0;
                    }
                    if (cutT < 0) {
                        cutH += cutT;
                        cutT = 0;
                    }
                    if (cutL + cutW > dispImgWidth) {
                        cutW = dispImgWidth - cutL;
                    }
                    if (cutT + cutH > dispImgHeight) {
                        cutH = dispImgHeight - cutT;
                    }
                    int cutR = cutL + cutW;
                    int cutB = cutT + cutH;
                    Log2.debug("ScanDocumentFragment", "CutRect : " + cutL + ", " + cutT + ", " + cutR + ", " + cutB);
                    Log2.debug("ScanDocumentFragment", "old Crop area : " + currentCropRect.left + ", " + currentCropRect.top + ", " + currentCropRect.right + ", " + currentCropRect.bottom);
                    Log2.debug("ScanDocumentFragment", "scale " + fraction);
                    // map onto the original image
                    int cropL = currentCropRect.left + cutL;
                    // The display image is the currentCropRect region of the original at full
                    // resolution, so adding the cut offsets to the old crop origin gives the new
                    // crop in original-image pixels.
                    int cropT = currentCropRect.top + cutT;
                    int cropR = cropL + cutW;
                    // The new crop may not pass the old crop's right or bottom edge. cutW and cutH
                    // then hold the old crop size, which is only tested for being above zero.
                    if (cropR > currentCropRect.right) {
                        cropR = currentCropRect.right;
                        cutW = currentCropRect.right - currentCropRect.left;
                    }
                    int cropB = cropT + cutH;
                    if (cropB > currentCropRect.bottom) {
                        cropB = currentCropRect.bottom;
                        cutH = currentCropRect.bottom - currentCropRect.top;
                    }
                    // An empty cut decodes nothing, but the page is still marked trimmed and
                    // unsaved below.
                    if (cutW > 0 && cutH > 0) {
                        Rect oldCropRect = currentCropRect;
                        currentCropRect = new Rect(cropL, cropT, cropR, cropB);
                        // The page's crop rectangle is updated before decoding and put back if the
                        // decode fails.
                        pageCropRects.set(currentPageIndex, new Rect(cropL, cropT, cropR, cropB));
                        Bitmap b = null;
                        BitmapRegionDecoder decoder = null;
                        BitmapFactory.Options dopt = new BitmapFactory.Options();
                        dopt.inSampleSize = 1;
                        dopt.inJustDecodeBounds = false;
                        try {
                            Log2.debug("ScanDocumentFragment", "Crop area : " + currentCropRect.left + ", " + currentCropRect.top + ", " + currentCropRect.right + ", " + currentCropRect.bottom);
                            Log2.debug("ScanDocumentFragment", "base Image size : " + dispImgWidth + ", " + dispImgHeight);
                            // Decodes only the crop region of the original at full resolution,
                            // without loading the whole image.
                            decoder = BitmapRegionDecoder.newInstance(readImagePath, false);
                            b = decoder.decodeRegion(currentCropRect, dopt);
                            // A failed decode puts back the old crop, margins, footer and display
                            // snapshot, and leaves trim mode without marking the page trimmed.
                            if (b == null) {
                                Log2.debug("ScanDocumentFragment", "Crop Error !!");
                                currentCropRect = oldCropRect;
                                pageCropRects.set(currentPageIndex, oldCropRect);
                                fo.setMargins(marginRect.left, marginRect.top, marginRect.right, marginRect.bottom);
                                scaleLayout.setLayoutParams(fo);
                                scanButtonLayout.setVisibility(View.VISIBLE);
                                sendButtonLayout.setVisibility(View.VISIBLE);
                                trimButtonLayout.setVisibility(View.VISIBLE);
                                trimingButtonLayout.setVisibility(View.INVISIBLE);
                                trimingCancelLayout.setVisibility(View.INVISIBLE);
                                prevButton.setVisibility(View.VISIBLE);
                                pageNumText.setVisibility(View.VISIBLE);
                                nextButton.setVisibility(View.VISIBLE);
                                scaleLayout.setVisibility(View.INVISIBLE);
                                settingsLayout.setVisibility(View.VISIBLE);
                                shareMenuLayout.setVisibility(View.INVISIBLE);
                                copyFile(autoCropImagePath, displayImagePath);
                                trimming = false;
                                return;
                            }
                            w = b.getWidth();
                            h = b.getHeight();
                            // The cut region becomes the new display image. The preview is decoded
                            // again, subsampled, from that file, and the file is copied over the
                            // page's saved image. The original is left untouched, so every later
                            // trim still crops from the full scan.
                            FileOutputStream o = new FileOutputStream(displayImagePath);
                            b.compress(Bitmap.CompressFormat.JPEG, 100, o);
                            o.close();
                            dopt.inSampleSize = AppUtils.getImageSampleSize(displayImagePath);
                            Bitmap filteredBitmap = BitmapFactory.decodeFile(displayImagePath, dopt);
                            setPreviewBitmap(filteredBitmap);
                            copyFile(displayImagePath, savedPathForTrim);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Recycled after its pixels were written; the preview uses the bitmap
                            // decoded separately from the file.
                            if (b != null) b.recycle();
                            if (decoder != null) decoder.recycle();
                        }
                        // fit the frame to the trimmed image
                        l = scanImageView.getMeasuredWidth();
                        // The rest margins are refitted to the cropped image's full-resolution
                        // size w x h, so the frame again covers the whole image shown.
                        t = scanImageView.getMeasuredHeight();
                        if ((float) l / w > (float) t / h) {
                            marginOffset = (l - (w * t / h)) / 2;
                            marginRect = new Rect(marginOffset, 0, marginOffset, 0);
                        } else {
                            marginOffset = (t - (h * l / w)) / 2;
                            marginRect = new Rect(0, marginOffset, 0, marginOffset);
                        }
                    }
                    imageTrimmed = true;
                    saveDone = false;
                }
                // On every path that gets here the frame returns to the rest margins and the
                // normal footer comes back.
                fo.setMargins(marginRect.left, marginRect.top, marginRect.right, marginRect.bottom);
                scaleLayout.setLayoutParams(fo);
                scanButtonLayout.setVisibility(View.VISIBLE);
                sendButtonLayout.setVisibility(View.VISIBLE);
                trimButtonLayout.setVisibility(View.VISIBLE);
                trimingButtonLayout.setVisibility(View.INVISIBLE);
                trimingCancelLayout.setVisibility(View.INVISIBLE);
                prevButton.setVisibility(View.VISIBLE);
                pageNumText.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                scaleLayout.setVisibility(View.INVISIBLE);
                settingsLayout.setVisibility(View.VISIBLE);
                shareMenuLayout.setVisibility(View.INVISIBLE);
                trimming = false;
            }
        });
        // trimCancel
        trimingCancelLayout = (FrameLayout) rootView.findViewById(R.id.fl_trimingCancelBtn);
        // The cancel label is set from the cancel string resource and then lowercased, like the
        // other footer labels.
        trimingCancelText = (TextView) rootView.findViewById(R.id.scan_trimingCancelBtn);
        trimingCancelLayout.setVisibility(View.INVISIBLE);
        trimingCancelText.setText(R.string.cancel);
        String btntrimingcancel_string = (String) trimingCancelText.getText();
        trimingCancelText.setText(btntrimingcancel_string.toLowerCase());
        trimingCancelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4.0f) * getScale());
        trimingCancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                cancelTrimming();
            }

        });

        // The frame's touch handler lets the user drag its corners or move it while trimming.
        final ScaleTouchListener scaleListener = new ScaleTouchListener();
        scaleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_scandoc_scale_layout);
        scaleLayout.setOnTouchListener(scaleListener);
        scaleLayout.setVisibility(View.INVISIBLE);
        setButtonsEnabled(hasImage);
        prevButton = (TextView) rootView.findViewById(R.id.tv_previous);
        prevButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4.0f) * getScale());
        // The button disables itself until the handler redisplays the page, where
        // updatePageIndicator enables it again, so a double tap cannot move two pages.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!buttonsClickable) {
                    return;
                }
                if (prevButton.isEnabled()) {
                    prevButton.setEnabled(false);
                    Message msg = Message.obtain();
                    msg.what = MSG_DISPIMG_PREV;
                    fragmentHandler.sendMessage(msg);
                }
            }
        });
        nextButton = (TextView) rootView.findViewById(R.id.tv_next);
        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4.0f) * getScale());
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!buttonsClickable) {
                    return;
                }
                if (nextButton.isEnabled()) {
                    nextButton.setEnabled(false);
                    Message msg = Message.obtain();
                    msg.what = MSG_DISPIMG_NEXT;
                    fragmentHandler.sendMessage(msg);
                }
            }
        });
        pageNumText = (TextView) rootView.findViewById(R.id.tv_scan_num);
        pageNumText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4.0f) * getScale());
        updatePageIndicator();
        // The root view takes focus so that its key listener receives the back and home keys.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // handle the back and home keys
        rootView.setOnKeyListener(new View.OnKeyListener() {
            // Back is swallowed while the canceling dialog is showing; otherwise it acts like the
            // back button. Home clears queued commands, runs the back action, waits 10 ms, deletes
            // the working files and finishes the activity. For home the method still returns
            // false, so the event goes on being handled.
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Log2.debug("ScanDocumentFragment", "BackKey Event");
                        if (cancelingDialog != null && cancelingDialog.isShowing()) {
                            return true;
                        }
                        if (trimming) {
                            cancelTrimming();
                        } else {
                            nextAction = ACTION_BACK;
                            handleJobDone();
                        }
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_HOME) {
                        npaCommand.clearCommandQueue();
                        nextAction = ACTION_BACK;
                        handleJobDone();
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        deleteScanImages();
                        System.gc();
                        mainActivity.finish();
                    }
                }
                return false;
            }
        });
        // Printer address from the current printer, or else from stored setting 24. An invalid
        // address leaves the screen before the scanner client and handler exist, so postMessage
        // drops later messages.
        String ip = null;
        MainActivity.Printer p = getPrinter(getCurrentPrinterIndex());
        if (p != null) {
            ip = p.getIp();
        } else if (settingsManager != null) {
            Log2.warning("ScanDocumentFragment", "Recover from previous printer data.");
            ip = settingsManager.getString(24);
        }
        if (!AppUtils.isValidIpAddress(ip)) {
            Log2.warning("ScanDocumentFragment", "Could not recover printer data.--> exit");
            navigateWithBundle((Bundle) null);
            return rootView;
        }

        WifiNetwork wifiInfo = WifiNetwork.getInstance(mainActivity);
        // The client gets the printer address, this device's Wi-Fi address and the negated ready
        // flag; start2 begins its work, and results arrive through scanCallback.
        scanClient = new ScanClient(ip, wifiInfo.getIpString(), !printerReady);
        scanClient.setListener(scanCallback);
        scanClient.start2();

        Log2.debug("ScanDocumentFragment", "start handler");
        // Created here with the main thread's looper; messages posted before this line are dropped
        // by postMessage.
        fragmentHandler = new FragmentHandler(mainActivity, this);

        scanSettingIcon = (ImageView) rootView.findViewById(R.id.iv_scan_setting);
        scanSettingIcon.setEnabled(true);
        // Opens scan settings. It parks the crop, frame margins and page lists in AppState and
        // sets the show flag, so onPause keeps the working files. It is ignored while the share
        // menu is open.
        scanSettingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!buttonsClickable) {
                    return;
                }
                if (shareMenuOpen) {
                    return;
                }
                AppState.setShowThumbnails(true);
                AppState.setCropRect(currentCropRect);
                AppState.setPreviewRect(marginRect);
                AppState.setPendingNames(pageFileNames);
                AppState.setPendingRects(pageCropRects);
                startFragment(ScanSettingMainFragment.class, null);
                System.gc();
            }
        });

        directTimer = DirectTimer.getInstance();
        directTimer.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Runs on the timer thread; DirectTimerHandler shows the time-over dialog.
                if (directTimerHandler != null) {
                    // onTimeout runs on the timer thread, so the dialog is shown through the
                    // handler; before the handler exists the timeout is dropped.
                    directTimerHandler.sendEmptyMessage(1);
                }
            }
        });
        directTimerHandler = new DirectTimerHandler(mainActivity, this);
        Log2.debug("ScanDocumentFragment", "In->Scan : " + AppState.isShowThumbnails());
        // hasImage was reset to false above, so a scan starts at once whenever AppState's show
        // flag is set and no error dialog was built. Otherwise the crop and frame margins saved in
        // AppState are restored and the current page is shown.
        if (errorDialog == null && !hasImage && AppState.isShowThumbnails()) {
            scanStep = SCAN_STEP_IDLE;
            startScan2();
        } else {
            currentCropRect = AppState.getCropRect();
            marginRect = AppState.getPreviewRect();
            displayCurrentImage();
        }
        return rootView;
    }

    /**
     * Handles the return from activities started by this screen. After the mail chooser, whatever
     * resultCode, the scanner client is rebuilt with the same printer lookup as onCreateView, the
     * old client's listener is detached, the page is redisplayed and the share flags are cleared.
     * Drive requests go to the Drive client.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log2.debug("ScanDocumentFragment", "onActivityResult() called.");
        switch (requestCode) {
            case REQUEST_MAIL:
                Log2.debug("ScanDocumentFragment", "mail end");
                String ip = null;
                MainActivity.Printer p = getPrinter(getCurrentPrinterIndex());
                if (p != null) {
                    ip = p.getIp();
                } else if (settingsManager != null) {
                    Log2.warning("ScanDocumentFragment", "Recover from previous printer data.");
                    ip = settingsManager.getString(24);
                }
                if (!AppUtils.isValidIpAddress(ip)) {
                    Log2.warning("ScanDocumentFragment", "Could not recover printer data.--> exit");
                    navigateWithBundle((Bundle) null);
                } else {
                    WifiNetwork wifiInfo = WifiNetwork.getInstance(mainActivity);
                    if (scanClient != null) {
                        scanClient.setListener(null);
                    }
                    scanClient = new ScanClient(ip, wifiInfo.getIpString(), !printerReady);
                    scanClient.setListener(scanCallback);
                    scanClient.start2();
                    Message msg = Message.obtain();
                    msg.what = MSG_DISPIMG;
                    fragmentHandler.sendMessage(msg);
                    AppState.setBusy(false);
                    AppState.setCancelled(false);
                    AppState.setShowThumbnails(false);
                    nextAction = ACTION_NONE;
                }
                break;
            case REQUEST_GOOGLEDRIVE1:
            case REQUEST_GOOGLEDRIVE2:
                googleDriveClient.handleActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }

    public String getDownloadBase() {
        return AppUtils.getExternalStoragePath();
    }

    /**
     * Deletes the whole working folder, but only when external storage is readable and writable
     * and no share is pending, so files a mail or upload still needs are kept.
     */
    public void deleteScanImages() {
        if (isStorageReady() && isExternalReady() && !AppState.isBusy()) {
            deleteFolder(mainActivity.getExternalFilesDir("sprint").toString() + "/.scanImage");
        }
    }

    /**
     * Matches substrings of the event text. BUTTONPRESSED starts a scan through MSG_BUTTONPRESS,
     * but only when the printer button is armed; UNLOCKED disarms it. Any other text is ignored.
     */
    public void onSubscribeReceived(String eventMessage) {
        Log2.debug("ScanDocumentFragment", "SubScribe Receive : " + eventMessage);
        Message msg = Message.obtain();
        if (eventMessage.indexOf("BUTTONPRESSED") != -1) {
            if (buttonPressArmed) {
                msg.what = MSG_BUTTONPRESS;
                if (fragmentHandler != null) {
                    fragmentHandler.sendMessage(msg);
                }
            }
        } else if (eventMessage.indexOf("UNLOCKED") != -1) {
            buttonPressArmed = false;
        }
    }

    /**
     * Removes the characters / < > : ; , * ? | and backslash; the regex metacharacters are
     * escaped. Example: "a/b:c?" becomes "abc".
     */
    String stripIllegalChars(String sFileName) {
        sFileName = sFileName.replaceAll("/", "");
        sFileName = sFileName.replaceAll("<", "");
        sFileName = sFileName.replaceAll(">", "");
        sFileName = sFileName.replaceAll(":", "");
        sFileName = sFileName.replaceAll(";", "");
        sFileName = sFileName.replaceAll(",", "");
        sFileName = sFileName.replaceAll("\\*", "");
        sFileName = sFileName.replaceAll("\\?", "");
        sFileName = sFileName.replaceAll("\\|", "");
        sFileName = sFileName.replaceAll("\\\\", "");

        return sFileName;
    }

    /**
     * Repeats until the length stops changing: strip whitespace with String.trim, then one
     * full-width space and one dot from each end. The result is cut to 64 characters. Example: "
     * ..name. " gives "..name.", then ".name", then "name", and a third pass changes nothing. A
     * name made only of these characters becomes "".
     */
    String trimFileName(String sOriginName) {

        String sFileName = sOriginName;

        int iLen_prev;
        int iLen_now;
        do {
            iLen_prev = sFileName.length();
            sFileName = sFileName.trim();

            // leading full-width space
            if (sFileName.length() != 0 && sFileName.startsWith("\u3000")) {
                sFileName = sFileName.substring(1);
            }

            // trailing full-width space
            if (sFileName.length() != 0 && sFileName.endsWith("\u3000")) {
                sFileName = sFileName.substring(0, sFileName.length() - 1);
            }

            // leading "."
            if (sFileName.length() != 0 && sFileName.startsWith(".")) {
                sFileName = sFileName.substring(1);
            }

            // trailing "."
            if (sFileName.length() != 0 && sFileName.endsWith(".")) {
                sFileName = sFileName.substring(0, sFileName.length() - 1);
            }

            iLen_now = sFileName.length();
        } while (iLen_prev != iLen_now);

        // length limit
        if (sFileName.length() > 64) {
            sFileName = sFileName.substring(0, 64);
        }

        return sFileName;
    }

    /**
     * Asks for a PDF file name, with the current timestamp as the default. OK combines every saved
     * page into that PDF in the Download folder. Cancel leaves the screen only when exitAfter is
     * true. The dialog is stored in savedDialog, so dismissAllDialogs and MSG_SAVEDSHOW close it
     * as the saved dialog.
     */
    void showSaveAsDialog(boolean exitAfter) {
        LayoutInflater inflater = (LayoutInflater) AppState.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.saveas_dialog, null);
        final EditText nameEdit = (EditText) layout.findViewById(R.id.et_saveas_name);
        exitAfterSave = exitAfter;
        nameEdit.setBackgroundResource(R.drawable.inputtext_color);
        nameEdit.setLongClickable(false);
        Date now = new Date();
        nameEdit.setText(new SimpleDateFormat("yyyyMMdd'_'kkmmss").format(now));

        // reject emoji input
        nameEdit.setFilters(new InputFilter[]{new InputFilter() {
            // Checks only the first code point of the inserted text; if it falls in one of the
            // listed ranges, the whole insertion is rejected. A single character with code point
            // 0xA5 is also dropped. Returning source means the insertion is accepted as typed.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.length() != 0) {
                    int iChar = Character.codePointAt(source, 0);
                    if ((iChar >= 0x1F300 && iChar <= 0x1F5FF) ||
                            (iChar >= 0x1F900 && iChar <= 0x1F9FF) ||
                            (iChar >= 0x1F600 && iChar <= 0x1F64F) ||
                            (iChar >= 0x1F680 && iChar <= 0x1F6FF) ||
                            (iChar >= 0x2600 && iChar <= 0x26FF) ||
                            (iChar >= 0x2700 && iChar <= 0x27BF)) {
                        return "";
                    } else {
                        if (source.length() == 1 && iChar == 0xA5) {
                            source = "";
                        }
                        return source;
                    }
                } else {
                    return source;
                }
            }
        }});

        // remove characters not allowed in file names once composing ends
        nameEdit.addTextChangedListener(new TextWatcher() {
            // Length of the text before each change, so afterTextChanged can tell an insertion
            // from a deletion.
            int iStart = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                iStart = s.toString().length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String targetStr = s.toString();

                // ignore changes that do not add characters
                if (s.toString().length() < iStart) {
                    // Deletions, including the shorter text written by setText below, return here
                    // at once, which also ends the re-entry caused by that setText.
                    return;
                }

                // While an input method is still composing, a span carries SPAN_COMPOSING;
                // stripping waits until composition ends, so the input method's text is not
                // rewritten mid-word.
                boolean isComposing = false;
                int length = s.length();

                Object[] spans = s.getSpans(0, length, Object.class);

                if (spans != null) {
                    for (Object span : spans) {
                        int flags = s.getSpanFlags(span);
                        if ((flags & Spanned.SPAN_COMPOSING) == Spanned.SPAN_COMPOSING) {
                            isComposing = true;
                        }
                    }
                }

                if (!isComposing) {
                    Log2.debug("ScanDocumentFragment", "input end");

                    String newString = stripIllegalChars(targetStr);
                    int cursorPos = nameEdit.getSelectionStart();

                    // move the cursor back by the number of removed characters
                    if (!newString.equals(targetStr)) {
                        // Moves the cursor back by the number of characters removed. Example: "ab"
                        // plus a typed "/" gives "ab/" with the cursor at 3, which becomes "ab"
                        // with the cursor at 2.
                        cursorPos -= (targetStr.length() - newString.length());
                        nameEdit.setText(newString);
                        nameEdit.setSelection(cursorPos);
                    }
                }
            }
        });
        if (savedDialog != null) {
            savedDialog.dismiss();
            savedDialog = null;
        }
        savedDialog = new AlertDialog.Builder(AppState.getMainActivity())
                .setTitle(getResources().getText(R.string.save_pdf))
                .setView(layout)
                .setNegativeButton(getResources().getText(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (exitAfterSave) {
                                    deleteScanImages();
                                    System.gc();
                                    navigateWithBundle((Bundle) null);
                                }
                            }
                        })
                .setPositiveButton(getResources().getText(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Skipped while saveEnabled is false; in every case the dialog
                                // reference is cleared at the end.
                                if (saveEnabled) {
                                    int i;
                                    String[] entryPaths = new String[pageFileNames.size()];
                                    for (i = 0; i < pageFileNames.size(); i++) {
                                        String entryPath = String.format("%s/%s", savedImageFolderPath, pageFileNames.get(i));
                                        File ff = new File(entryPath);
                                        // A missing page file aborts the save, and when exiting it
                                        // also deletes the working folder and leaves.
                                        if (!ff.exists()) {
                                            Log2.debug("ScanDocumentFragment", "Scanning File not found");
                                            if (exitAfterSave) {
                                                deleteScanImages();
                                                System.gc();
                                                navigateWithBundle((Bundle) null);
                                            }
                                            return;
                                        }
                                        entryPaths[i] = entryPath;
                                    }

                                    String path = getDownloadBase() + "/Download";
                                    final File parentPath = new File(path);
                                    if (!parentPath.exists()) {
                                        if (!parentPath.mkdirs()) {
                                            Log2.debug("ScanDocumentFragment", "Download folder is exists");
                                        }
                                    }
                                    String fileName = stripIllegalChars(nameEdit.getText().toString());
                                    fileName = trimFileName(fileName);
                                    // A name that is empty after cleaning saves nothing and stays
                                    // on the screen.
                                    if (fileName.equals("")) {
                                        Log2.debug("ScanDocumentFragment", "No input Filename");
                                        return;
                                    }
                                    String destPath = String.format("%s/%s.pdf", path, fileName);
                                    File ff = new File(destPath);
                                    // An existing file gets a numbered name: name.pdf, then
                                    // name(1).pdf, name(2).pdf and so on, up to counter 65634;
                                    // after that the last name tried is used even if it exists.
                                    int counter = 1;
                                    while (ff.exists() && counter < 65635) {
                                        destPath = String.format("%s/%s(%d).pdf", path, fileName, counter);
                                        ff = new File(destPath);
                                        counter++;
                                    }
                                    PdfComponent.convertImagesToPdf(destPath, entryPaths);
                                    saveEnabled = true;
                                    // The working files are deleted before the saved dialog
                                    // appears; leaving the screen happens when that dialog closes,
                                    // because exitAfterSave is still true.
                                    if (exitAfterSave) {
                                        deleteScanImages();
                                        System.gc();
                                    }
                                    Message msg = Message.obtain();
                                    msg.what = MSG_SAVEDSHOW;
                                    // MSG_SAVEDSHOW first closes savedDialog, which is this name
                                    // dialog, then shows the saved message.
                                    fragmentHandler.sendMessage(msg);
                                }
                                if (savedDialog != null) {
                                    savedDialog.dismiss();
                                    savedDialog = null;
                                }
                            }
                        })
                .show();
    }

    /**
     * The activity reference is refreshed on resume, because clicks and dialogs use it as their
     * context.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log2.debug("ScanDocumentFragment", "onResume called");
        if (getMainActivity() != null) {
            mainActivity = getMainActivity();
        }
    }

    /**
     * Always closes dialogs and disarms the printer button. When no share is pending it also tears
     * down: deletes the working files unless pages are parked for a return, detaches everything,
     * disconnects both cloud clients, and queues the close command after clearing the command
     * queue. With a known printer the close is sent only if it reports available.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log2.debug("ScanDocumentFragment", "call onPause()");
        dismissAllDialogs();
        if (!AppState.isBusy()) {
            if (!AppState.isShowThumbnails()) {
                deleteScanImages();
                AppState.clearPendingNames();
                AppState.clearPendingRects();
            }
            clearData2();
            if (googleDriveClient != null) {
                googleDriveClient.disconnect();
            }
            if (oneDriveClient != null) {
                oneDriveClient.logout();
            }
            if (printerInfo != null && npaCommand != null) {
                if (printerInfo.isAvailable()) {
                    npaCommand.clearCommandQueue();
                    sendScanCommand(false, true);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else if (npaCommand != null) {
                npaCommand.clearCommandQueue();
                sendScanCommand(false, true);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        System.gc();
        buttonPressArmed = false;
    }

    /**
     * Drags the trimming frame by changing scaleLayout's margins. A press within touchIconSize of
     * a frame corner picks a resize mode (1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right);
     * any other press moves the whole frame (mode 5). Moves are measured from the bounds and
     * margins saved at the press, and a release resets the mode.
     */
    class ScaleTouchListener implements View.OnTouchListener {
        int touchIconSize;
        Rect startBounds = null;
        /**
         * 0 means no gesture in progress; it must be 0 at each press so that a press away from the
         * corners chooses mode 5.
         */
        int touchMode = 0;
        PointF touchStartPoint = null;
        Rect startMargins = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log2.debug("TouchEvent", "getAction : " + event.getAction());
            if (event.getPointerCount() != 1) {
                // more than one pointer: only the release is handled
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    // With more than one pointer every event except the release is ignored; the
                    // release resets the mode below.
                    return false;
                }
            } else {
                // The listener is set on the frame itself, so v and this lookup are the frame
                // view.
                RelativeLayout scaleLayout = (RelativeLayout) v.findViewById(R.id.rl_scandoc_scale_layout);
                float x = event.getRawX();
                float y = event.getRawY();
                // Hit area and minimum frame size both come from the width of the top-left handle.
                touchIconSize = ((ImageView) v.findViewById(R.id.scan_scale_topleft)).getWidth();
                if (!hasImage) {
                    return false;
                }
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scaleLayout.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        int loc[] = {0, 0};
                        scaleLayout.getLocationOnScreen(loc);
                        // Screen bounds of the frame at the press, compared with the raw screen
                        // coordinates of the event.
                        startBounds = new Rect(loc[0], loc[1],
                                loc[0] + scaleLayout.getWidth(), loc[1] + scaleLayout.getHeight());
                        startMargins = new Rect(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
                        boolean onIcon = false;
                        // A corner counts as hit when the press is within touchIconSize of both of
                        // its edges. Example: frame left at x = 100 with a 40-pixel handle accepts
                        // x from 60 to 140.
                        if (x >= (startBounds.left - touchIconSize) && x <= (startBounds.left + touchIconSize)) { // left
                            if (y >= (startBounds.top - touchIconSize) && y <= (startBounds.top + touchIconSize)) { // top
                                Log2.debug("TouchEvent", "Left Top Icon");
                                touchMode = 1;
                                touchStartPoint = new PointF(x, y);
                                onIcon = true;
                            } else if (y >= (startBounds.bottom - touchIconSize) && y <= (startBounds.bottom + touchIconSize)) { // bottom
                                Log2.debug("TouchEvent", "Left Bottom Icon");
                                touchMode = 3;
                                touchStartPoint = new PointF(x, y);
                                onIcon = true;
                            }
                        } else if (x >= startBounds.right - touchIconSize && x <= startBounds.right + touchIconSize) {    // right
                            if (y >= (startBounds.top - touchIconSize) && y <= (startBounds.top + touchIconSize)) {    // top
                                Log2.debug("TouchEvent", "Right Top Icon");
                                touchMode = 2;
                                touchStartPoint = new PointF(x, y);
                                onIcon = true;
                            } else if (y >= startBounds.bottom - touchIconSize && y <= startBounds.bottom + touchIconSize) { // bottom
                                Log2.debug("TouchEvent", "Right Bottom Icon");
                                touchMode = 4;
                                touchStartPoint = new PointF(x, y);
                                onIcon = true;
                            }
                        }
                        if (onIcon) {
                            scanButtonLayout.setVisibility(View.INVISIBLE);
                            sendButtonLayout.setVisibility(View.INVISIBLE);
                            trimButtonLayout.setVisibility(View.INVISIBLE);
                            trimingButtonLayout.setVisibility(View.VISIBLE);
                            trimingCancelLayout.setVisibility(View.VISIBLE);
                            settingsLayout.setVisibility(View.INVISIBLE);
                            shareMenuLayout.setVisibility(View.INVISIBLE);
                        }
                        // No corner was hit, so the gesture moves the whole frame from this start
                        // point.
                        if (touchMode == 0) {
                            touchMode = 5;
                            touchStartPoint = new PointF(x, y);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        Log2.debug("TouchEvent", "Scale Move : " + touchMode);
                        // Frame size at the press; a corner drag cannot shrink the frame below one
                        // handle's size on either axis.
                        int sW = startBounds.right - startBounds.left;
                        int sH = startBounds.bottom - startBounds.top;
                        float moveX;
                        float moveY;
                        float moveW;
                        float moveH;
                        switch (touchMode) {
                            case 1: // left-top
                                // A left or top edge moves by the finger's offset from the
                                // starting edge. Example: a 500-wide frame with a 40-pixel handle,
                                // dragged 600 pixels right, is clamped to 460.
                                moveX = x - startBounds.left;
                                moveY = y - startBounds.top;
                                if ((sW - touchIconSize) < moveX) {
                                    moveX = sW - touchIconSize;
                                }
                                if ((sH - touchIconSize) < moveY) {
                                    moveY = sH - touchIconSize;
                                }
                                lp.setMargins((int) (startMargins.left + moveX), (int) (startMargins.top + moveY),
                                        startMargins.right, startMargins.bottom);
                                break;
                            case 2: // right-top
                                // Right and bottom edges measure inward from the starting right or
                                // bottom edge, so dragging left or up grows that margin.
                                moveW = startBounds.right - x;
                                moveY = y - startBounds.top;
                                if ((sW - touchIconSize) < moveW) {
                                    moveW = sW - touchIconSize;
                                }
                                if ((sH - touchIconSize) < moveY) {
                                    moveY = sH - touchIconSize;
                                }
                                lp.setMargins(startMargins.left, (int) (startMargins.top + moveY),
                                        (int) (startMargins.right + moveW), startMargins.bottom);
                                break;
                            case 3: // left-bottom
                                moveX = x - startBounds.left;
                                moveH = startBounds.bottom - y;
                                if ((sW - touchIconSize) < moveX) {
                                    moveX = sW - touchIconSize;
                                }
                                if ((sH - touchIconSize) < moveH) {
                                    moveH = sH - touchIconSize;
                                }
                                lp.setMargins((int) (startMargins.left + moveX), startMargins.top,
                                        startMargins.right, (int) (startMargins.bottom + moveH));
                                break;
                            case 4: // right-bottom
                                moveW = startBounds.right - x;
                                moveH = startBounds.bottom - y;
                                if ((sW - touchIconSize) < moveW) {
                                    moveW = sW - touchIconSize;
                                }
                                if ((sH - touchIconSize) < moveH) {
                                    moveH = sH - touchIconSize;
                                }
                                lp.setMargins(startMargins.left, startMargins.top,
                                        (int) (startMargins.right + moveW), (int) (startMargins.bottom + moveH));
                                break;
                            case 5: // move the whole frame
                                // Opposite margins shift by the same gap in opposite directions,
                                // so the frame's size stays the same.
                                float gapX = x - touchStartPoint.x;
                                float gapY = y - touchStartPoint.y;
                                lp.setMargins((int) (startMargins.left + gapX), (int) (startMargins.top + gapY),
                                        (int) (startMargins.right - gapX), (int) (startMargins.bottom - gapY));
                                break;
                            default:
                                return true;
                        }
                        // Margins pass through AppUtils.adjustLayoutMargins with the view size,
                        // marginRect and handle size before they are applied.
                        scaleLayout.setLayoutParams(AppUtils.adjustLayoutMargins(lp, scanImageView.getMeasuredWidth(), scanImageView.getMeasuredHeight(), marginRect, touchIconSize));
                        return true;
                    }
                    // Other actions are not consumed; a release with one pointer falls through to
                    // the reset below.
                    default:
                        Log2.debug("TouchEvent", "Action :" + event.getAction());
                        return false;
                }
            }
            Log2.debug("TouchEvent", "Action Up");
            touchMode = 0;
            return true;
        }

    }

    /**
     * Runs the fragment's posted messages on the main thread, since it is created in onCreateView.
     * It holds the activity and fragment through weak references, so a message that arrives after
     * either is gone is dropped and does not keep it alive.
     */
    private static class FragmentHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<ScanDocumentFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, ScanDocumentFragment fragment) {
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<ScanDocumentFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity target = activityRef.get();
            ScanDocumentFragment fragment = fragmentRef.get();
            if (target == null || fragment == null) {
                return;
            }
            // Spare message used for follow-up posts such as timeouts.
            Message m = Message.obtain();
            Log2.debug("ScanDocumentFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);
            switch (msg.what) {
                // A finished scan, a return from the mail chooser, or a whole received file
                // redisplays the current page and ends the scan step sequence.
                case ScanDocumentFragment.MSG_DISPIMG:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_DISPIMG");
                    fragment.displayCurrentImage();
                    fragment.scanStep = ScanDocumentFragment.SCAN_STEP_IDLE;
                    break;
                case ScanDocumentFragment.MSG_DISPIMG_PREV:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_DISPIMG_PREV");
                    // Previous and next change the index, and marginRect is nulled because the
                    // next page may have different proportions.
                    fragment.currentPageIndex--;
                    fragment.marginRect = null;
                    fragment.displayCurrentImage();
                    fragment.scanStep = ScanDocumentFragment.SCAN_STEP_IDLE;
                    break;
                case ScanDocumentFragment.MSG_DISPIMG_NEXT:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_DISPIMG_NEXT");
                    fragment.currentPageIndex++;
                    fragment.marginRect = null;
                    fragment.displayCurrentImage();
                    fragment.scanStep = ScanDocumentFragment.SCAN_STEP_IDLE;
                    break;
                // Finishes a cancel: closes the canceling spinner, clears the cancel flags,
                // redisplays the restored page, confirms the cancel and restores the normal
                // footer.
                case ScanDocumentFragment.MSG_CANCEL:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_CANCEL");
                    if (fragment.cancelingDialog != null) {
                        fragment.cancelingDialog.dismiss();
                        fragment.cancelingDialog = null;
                    }
                    fragment.dataReceiving = false;
                    fragment.scanCancelled = false;
                    fragment.displayCurrentImage();
                    fragment.showCanceledDialog();
                    fragment.scanButtonLayout.setVisibility(View.VISIBLE);
                    fragment.sendButtonLayout.setVisibility(View.VISIBLE);
                    fragment.trimButtonLayout.setVisibility(View.VISIBLE);
                    fragment.trimingButtonLayout.setVisibility(View.INVISIBLE);
                    fragment.trimingCancelLayout.setVisibility(View.INVISIBLE);
                    fragment.scaleLayout.setVisibility(View.INVISIBLE);
                    fragment.shareMenuLayout.setVisibility(View.INVISIBLE);
                    if (fragment.hasImage) {
                        fragment.touchTitleText.setVisibility(View.INVISIBLE);
                    } else {
                        fragment.touchTitleText.setVisibility(View.VISIBLE);
                    }
                    fragment.closeDevice();
                    break;
                // Busy or refused: the busy dialog appears only if a scan step was under way, then
                // the view is reset and the step machine returns to IDLE.
                case ScanDocumentFragment.MSG_BUSY:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_BUSY");
                    if (fragment.cancelingDialog != null) {
                        fragment.cancelingDialog.dismiss();
                        fragment.cancelingDialog = null;
                    }
                    if (fragment.scanStep != ScanDocumentFragment.SCAN_STEP_IDLE) {
                        fragment.showPrinterBusyDialog3();
                    }
                    fragment.displayCurrentImage();
                    fragment.scanButtonLayout.setVisibility(View.VISIBLE);
                    fragment.sendButtonLayout.setVisibility(View.VISIBLE);
                    fragment.trimButtonLayout.setVisibility(View.VISIBLE);
                    fragment.trimingButtonLayout.setVisibility(View.INVISIBLE);
                    fragment.trimingCancelLayout.setVisibility(View.INVISIBLE);
                    fragment.scaleLayout.setVisibility(View.INVISIBLE);
                    fragment.shareMenuLayout.setVisibility(View.INVISIBLE);
                    fragment.closeDevice();
                    fragment.scanStep = ScanDocumentFragment.SCAN_STEP_IDLE;
                    break;
                case ScanDocumentFragment.SHOW_ERROR:
                    Log2.debug("ScanDocumentFragment", "handler: SHOW_ERROR");
                    if (fragment.dialogController == null) {
                        fragment.dialogController = DialogController.getInstance();
                    }
                    // State 0 means no error is pending, so any error dialog still open is
                    // dismissed.
                    if (fragment.dialogController.getState() == 0) {
                        if (fragment.errorDialog != null) {
                            m.what = ScanDocumentFragment.DISMISS_ERROR;
                            fragment.postMessage(m);
                        }
                        return;
                    }

                    // An error during a scan counts as a cancel; the flag makes sure the cancel
                    // command is sent only once.
                    if (!fragment.scanCancelled) {
                        Log2.debug("ScanDocumentFragment", "Cancel scan by Alert.");
                        fragment.scanCancelled = true;
                        fragment.scanStep = ScanDocumentFragment.SCAN_STEP_IDLE;
                        fragment.cancelJob();
                    }
                    fragment.dismissAllDialogs();
                    fragment.showErrorDialog();
                    break;
                case ScanDocumentFragment.DISMISS_ERROR:
                    Log2.debug("ScanDocumentFragment", "handler: DISMISS_ERROR");
                    if (fragment.dialogController != null) {
                        fragment.dialogController.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    // Dismissing the error also resets the selected index in AppState to 0.
                    AppState.setSelectedIndex(0);
                    break;
                case ScanDocumentFragment.MSG_IMGDATA_ERROR:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_IMGDATA_ERROR");
                    if (fragment.scanDialog != null) {
                        fragment.scanDialog.dismiss();
                        fragment.scanDialog = null;
                    }
                    if (fragment.cancelingDialog != null) {
                        fragment.cancelingDialog.dismiss();
                        fragment.cancelingDialog = null;
                    }
                    fragment.showScanFailedDialog2();
                    break;
                // Shows the upload spinner and schedules a 30-second timeout that closes it even
                // if no result arrives.
                case ScanDocumentFragment.MSG_CLOUDUPDATE_START:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_CLOUDUPDATE_START");
                    fragment.showCloudUploadingDialog2();
                    m.what = MSG_CLOUDUPDATE_START_TIMEOUT;
                    fragment.postMessageDelayed(m, 30000);
                    break;
                case ScanDocumentFragment.MSG_CLOUDUPDATE_START_TIMEOUT:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_CLOUDUPDATE_START_TIMEOUT");
                    if (fragment.cloudUploadDialog != null) {
                        fragment.cloudUploadDialog.dismiss();
                        fragment.cloudUploadDialog = null;
                    }
                    break;
                // Closes the spinner, reports a failed upload, and clears the AppState flags set
                // when the upload began, so onPause may clean up again.
                case ScanDocumentFragment.MSG_CLOUDUPDATE_END:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_CLOUDUPDATE_END");
                    if (fragment.cloudUploadDialog != null) {
                        fragment.cloudUploadDialog.dismiss();
                        fragment.cloudUploadDialog = null;
                    }
                    if (!fragment.cloudSuccess) {
                        if (fragment.cloudAlertDialog != null) {
                            fragment.cloudAlertDialog.dismiss();
                            fragment.cloudAlertDialog = null;
                        }
                        fragment.showCloudUploadFailedDialog2();
                    }
                    AppState.setBusy(false);
                    AppState.setCancelled(false);
                    AppState.setShowThumbnails(false);
                    break;
                case ScanDocumentFragment.MSG_CLOUDLOGIN_FAILED:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_CLOUDLOGIN_FAILED");
                    if (fragment.cloudAlertDialog != null) {
                        fragment.cloudAlertDialog.dismiss();
                        fragment.cloudAlertDialog = null;
                    }
                    fragment.showCloudLoginFailedDialog2();
                    break;
                case ScanDocumentFragment.MSG_BUTTONPRESS:
                // The printer's button press starts a scan the same way the scan button does.
                case ScanDocumentFragment.MSG_BUTTONPRESS_PNPA:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_SCANSTART_SAVEEND");
                    fragment.startScan2();
                    break;
                case ScanDocumentFragment.MSG_STARTSCAN:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_STARTSCAN");
                    fragment.startScanOnPrinter();
                    break;
                // A pending nextAction takes priority over the scan steps when an OK reply
                // arrives.
                case ScanDocumentFragment.MSG_CMDOK:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_CMDOK");
                    if (fragment.nextAction != ScanDocumentFragment.ACTION_NONE) {
                        fragment.handleJobDone();
                    } else {
                        fragment.handleScanStepDone();
                    }
                    break;
                case ScanDocumentFragment.MSG_SHOWCANCEL:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_SHOWCANCEL");
                    fragment.showCancelingDialog();
                    m.what = ScanDocumentFragment.MSG_SHOWCANCEL_TIMEOUT;
                    fragment.postMessageDelayed(m, 60000);
                    break;
                // If the canceling dialog is still open after 60 seconds it is closed and the
                // cancel flag cleared, so the next scan is not treated as cancelled.
                case ScanDocumentFragment.MSG_SHOWCANCEL_TIMEOUT:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_SHOWCANCEL_TIMEOUT");
                    if (fragment.cancelingDialog != null) {
                        fragment.cancelingDialog.dismiss();
                        fragment.cancelingDialog = null;
                        fragment.scanCancelled = false;
                    }
                    break;
                case ScanDocumentFragment.MSG_SAVEDSHOW:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_SAVEDSHOW");
                    if (fragment.savedDialog != null) {
                        fragment.savedDialog.dismiss();
                        fragment.savedDialog = null;
                    }
                    fragment.showSavedDialog();
                    break;
                // Same effect as pressing OK on the saved dialog, but the saved flags change only
                // if the dialog was still open.
                case ScanDocumentFragment.MSG_SAVEDSHOW_TIMEOUT:
                    Log2.debug("ScanDocumentFragment", "handler: MSG_SAVEDSHOW_TIMEOUT");
                    if (fragment.savedDialog != null) {
                        fragment.savedDialog.dismiss();
                        fragment.savedDialog = null;
                        fragment.saveEnabled = true;
                        fragment.saveDone = true;
                    }
                    if (fragment.exitAfterSave) {
                        fragment.exitAfterSave = false;
                        fragment.navigateWithBundle((Bundle) null);
                    }
                    break;
            }
        }

    }

    /**
     * Shows the time-over dialog when DirectTimer reports a timeout (message 1); its OK finishes
     * the activity, if it still exists. The activity is held weakly, as in FragmentHandler.
     */
    private static class DirectTimerHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<ScanDocumentFragment> fragmentRef = null;

        DirectTimerHandler(MainActivity activity, ScanDocumentFragment fragment) {
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<ScanDocumentFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity target = activityRef.get();
            ScanDocumentFragment fragment = fragmentRef.get();
            if (target == null || fragment == null) {
                // nothing to do once the activity or the fragment is gone
                return;
            }
            Log2.debug("ScanDocumentFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
            if (msg.what == 1) {
                fragment.directTimeoutDialog = new AlertDialog.Builder(target)
                        .setTitle(R.string.alert_direct_timeover_title)
                        .setMessage(R.string.alert_direct_timeover_message)
                        .setPositiveButton(target.getResources().getText(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        MainActivity target = activityRef.get();
                                        if (target != null) {
                                            target.finish();
                                        }
                                    }
                                }
                        )
                        .show();
            }
        }

    }

}
