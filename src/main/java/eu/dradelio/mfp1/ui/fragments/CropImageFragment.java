/*
 * Shows a picture in a crop view, lets the user choose a region whose aspect ratio follows the
 * selected paper size, and saves the cropped result as a JPEG whose Uri is handed on through
 * AppState. onCreateView does nearly all the work: it takes the image Uri from the arguments or
 * from AppState, decodes the picture twice (bounds first, then a subsampled bitmap), labels the
 * current paper size, type and quality, and wires the buttons. Pressing OK decodes the source
 * again at a sample size chosen from free memory, crops it, writes it to a folder under the app's
 * external files and navigates away. Two static handlers move callbacks from DialogController and
 * DirectTimer onto the Handler's looper: one rebuilds or closes the error dialog, the other shows
 * a timeout dialog that finishes the activity. onDestroy detaches the listeners from both
 * singletons.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DetailSettings;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.core.SettingsManager;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.CropImageView;
import eu.dradelio.mfp1.ui.components.ImageFolder;
import eu.dradelio.mfp1.ui.components.ImageItem;
import eu.dradelio.mfp1.ui.components.ImageScanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CropImageFragment extends BaseFragment {

    /**
     * Inflated in onCreateView and cleared in onDestroy, so it is null outside that span.
     */
    View rootView = null;

    /**
     * Set in onCreateView and refreshed in onResume; used as the Context for content resolution,
     * dialogs and the handlers' weak references.
     */
    private MainActivity activity = null;

    //Settings instance
    SettingsManager2 printSettings = null;

    //Crop main view
    CropImageView cropView = null;

    //Trim hint view
    LinearLayout trimHintLayout = null;

    //Text views
    TextView paperSizeTitle = null;
    TextView paperSizeSetting = null;
    TextView paperTypeTitle = null;
    TextView paperTypeSetting = null;
    TextView qualityTitle = null;
    TextView qualitySetting = null;

    //Error handler and dialog
    private FragmentHandler fragmentHandler = null;
    /**
     * Non-null while the error dialog built by showErrorFragmentDialog21 is shown; the handler
     * sets it back to null after dismissing, which lets the next call build a fresh one.
     */
    private AlertDialog 	errorDialog     = null;

    //Error dialog controller
    DialogController dialogManager = null;
    AlertDialog dialog = null;

    //Inflater and container used for the error dialog
    LayoutInflater inflater = null;
    /**
     * Kept from onCreateView so the error dialog can inflate its layout later, outside the
     * view-creation call.
     */
    ViewGroup 	   container = null;

    //Image size of original image
    int imageWidth = 0;
    /**
     * Full-resolution size from the bounds-only decode, in pixels; stays 0 when loading failed,
     * which the OK button treats as nothing to crop.
     */
    int imageHeight = 0;

    /**
     * Reset to false on every onCreateView.
     */
    boolean initialized = false;

    //Direct timer
    private DirectTimer eventManager = null;
    /**
     * Receives the timeout message posted from the DirectTimer listener; created after the
     * listener is registered, hence the null check in onTimeout.
     */
    private DirectTimerHandler  directTimerHandler  = null;
    /**
     * Assigned by DirectTimerHandler when the timeout dialog is shown.
     */
    private AlertDialog 		directTimeoutDialog = null;

    /**
     * Source picture: the "extra_uri" argument if present, otherwise the Uri stored in AppState.
     */
    Uri imageUri = null;

    //Buttons
    TextView backButton = null;
    ImageView previewImage = null;
    View placeholderView = null;
    LinearLayout optionMenu = null;
    LinearLayout okButton = null;
    LinearLayout cancelButton = null;
    LinearLayout optionButton = null;
    LinearLayout rotationButton = null;

    //Scan image paths
    private final String scanDir = AppState.getMainActivity().getExternalFilesDir("sprint").toString() + "/.scanImage";
    /**
     * These paths are derived from scanDir when the fragment object is built, which needs
     * AppState.getMainActivity() to return an activity by then.
     */
    private final String readImagePath  = scanDir + "/readImage.jpg";

    private final String autoCropPath  = scanDir + "/autocrop.jpg";

    /**
     * Largest and smallest aspect ratio allowed for the crop box, taken from the selected paper
     * size in onCreateView.
     */
    float maxRatio, minRatio;
    /**
     * True when the selected paper size's border entry has a non-zero width; passed to the crop
     * view.
     */
    boolean hasBorder = false;

    /**
     * Sets the tag inherited from BaseFragment, which the log lines also use as their tag.
     */
    public CropImageFragment() {
        tag = "CropImageFragment";
    }

    //Computes a power-of-two sample size so that the given region fits in memory
    private int getDecodeSampleSize(Context context, Rect rect) {

        //Garbage collection
        System.gc();

        //Query for remaining memory on the device
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Two limits are checked: the device's free memory reported by ActivityManager, and the VM
        // heap ceiling from Runtime.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Example: a 4000x3000 region needs 4000*3000*3 = 36,000,000 bytes at the assumed 3 bytes
        // per pixel; with 256 MiB free the limit is 33,554,432, so one shift is taken (2000*1500*3
        // = 9,000,000 fits) and the method returns 1 << 1 = 2.
        am.getMemoryInfo(mi);

        //Shift count, starting without reduction
        int inSampleSize = 0;

        //Keep halving the region until it fits into the available device memory
        while (((rect.width()>>inSampleSize)*(rect.height()>>inSampleSize)*3) > mi.availMem/8) {
            // Each step halves both sides again, so the estimated size drops to about a quarter.
            inSampleSize = inSampleSize + 1;
        }

        //Keep halving until it also fits into the VM heap limit
        while (((rect.width()>>inSampleSize)*(rect.height()>>inSampleSize)*3) > maxMemory/8) {
            // This loop starts from the shift the first loop reached, so the result satisfies both
            // limits; an empty rectangle gives size 0 and returns 1.
            inSampleSize = inSampleSize + 1;
        }

        //Convert the shift count to a sample size
        inSampleSize = 1 << inSampleSize;

        Log2.debug("CropImageFragment", "DecodeRegionSize : size = " + inSampleSize);
        // Always a power of two, the kind of value BitmapFactory's inSampleSize accepts without
        // rounding.
        return inSampleSize;
    }

    /**
     * Rescans the image library on every call, then returns the Uri of the first item whose folder
     * name and path both match exactly, or null when none does.
     */
    private Uri findImageUri(String folderName, String filePath) {
        ImageScanner scanner = ImageScanner.getInstance();
        scanner.scanImages();
        ArrayList<ImageFolder> mFolders  = scanner.getFolders();
        ImageFolder folder = null;
        for (int cn = 0; cn < mFolders.size(); cn = cn + 1) {
            folder = mFolders.get(cn);
            if ( !folder.folderName.equals(folderName) )
                continue;
            ImageItem item = null;
            for ( int cni = 0; cni < folder.items.size(); cni ++ ) {
                item = folder.items.get(cni);
                if ( !item.path.equals(filePath) )
                    continue;
                return item.uri;
            }
        }
        return null;
    }

    private boolean sendToHandler(Message msg) {
        //Pass the message to the fragment handler
        if (fragmentHandler != null) {
            // With no handler (before onCreateView or after onDestroy) the message is not sent;
            // the result is false in every case.
            fragmentHandler.sendMessage(msg);
        }
        return false;
    }

    private ArrayList<String> getPaperSizeNames() {
        PrintSettings printSettings = PrintSettings.getInstance();

        //Get model index of the current printer
        int index;
        // The printer's model index selects which name lists PrintSettings returns; index 1 is
        // used when no current printer is found.
        MainActivity.Printer mainPrinter = getPrinter(getCurrentPrinterIndex());
        if(mainPrinter != null) {
            index = mainPrinter.getPrinterIndexInfo();
        }
        else {
            Log2.warning("CropImageFragment", "Could not get the printerList.");
            index = 1;
        }

        // Removing the first entry makes the list line up with the index kept in DetailSettings;
        // onCreateView does the same removal on the size lists so both agree. An empty list would
        // make remove(0) throw IndexOutOfBoundsException.
        ArrayList<String> names = printSettings.paperSizeNamesForModel(index);

        //Drop the first entry
        names.remove(0);

        return names;
    }

    private ArrayList<String> getPaperTypeNames() {
        PrintSettings printSettings = PrintSettings.getInstance();

        //Get model index of the current printer
        int index;
        MainActivity.Printer mainPrinter = getPrinter(getCurrentPrinterIndex());
        if(mainPrinter != null) {
            index = mainPrinter.getPrinterIndexInfo();
        }
        else {
            Log2.warning("CropImageFragment", "Could not get the printerList.");
            index = 1;
        }

        // Unlike the size names, this list and the quality list are used as returned, without
        // removing an entry.
        ArrayList<String> names = printSettings.paperTypeNamesForModel(index);

        return names;
    }

    private ArrayList<String> getQualityNames() {
        PrintSettings printSettings = PrintSettings.getInstance();

        //Get model index of the current printer
        int index;
        MainActivity.Printer mainPrinter = getPrinter(getCurrentPrinterIndex());
        if(mainPrinter != null) {
            index = mainPrinter.getPrinterIndexInfo();
        }
        else {
            Log2.warning("CropImageFragment", "Could not get the printerList.");
            index = 1;
        }

        ArrayList<String> names = printSettings.qualityLabelsForModel(index);

        return names;
    }

    //Show error dialog
    private void showErrorFragmentDialog21() {
        // Needs inflater, container and dialogManager from onCreateView; calling it before then,
        // or after onDestroy cleared them, would fail.
        Log2.debug("CropImageFragment", "showErrorFragmentDialog() called.");

        // Only one error dialog is built at a time; FragmentHandler nulls errorDialog after
        // dismissal to allow the next one.
        if ( errorDialog == null ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View dialogView = inflater.inflate(R.layout.fragment_error, container, false);

            //Let the dialog controller set up the views
            dialogView = dialogManager.bindViews(dialogView);

            builder.setView(dialogView);
            errorDialog = builder.create();

            dialogManager.showDialog(errorDialog);
        }
        else {
            Log2.debug("CropImageFragment", "This dialog is already displayed.");
        }
    }

    //Update UI according to settings
    private void isPaused() {
        // Fills the three setting labels from the current DetailSettings; each index must lie
        // inside its list or get() throws IndexOutOfBoundsException.
        ArrayList<String> paperSizeNames = getPaperSizeNames();
        ArrayList<String> paperTypeNames = getPaperTypeNames();
        ArrayList<String> qualityNames = getQualityNames();

        SettingsManager settingsManager;
        DetailSettings detailSettings;
        settingsManager = SettingsManager.getInstance();
        detailSettings = settingsManager.getCurrentSetting();

        paperSizeSetting.setText(paperSizeNames.get(detailSettings.getPaperSize()));
        // The paper type label is looked up with getQuality() and the quality label with
        // getDensity(), so the stored fields and the displayed names are paired this way.
        paperTypeSetting.setText(paperTypeNames.get(detailSettings.getQuality()));
        qualitySetting.setText(qualityNames.get(detailSettings.getDensity()));
    }

    /**
     * Runs in a fixed order: labels and text sizes, image loading and crop limits, then buttons,
     * handlers and the back key. The handlers are created after the image is loaded, so no message
     * can arrive before then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log2.debug("CropImageFragment", "onCreateView called.");

        // ガベージコレクション実行
        System.gc();

        // Switches on the BaseFragment progress bar.
        setProgressBar(true);

        // Kept for showErrorFragmentDialog21, which inflates its layout long after this call
        // returns.
        this.inflater = inflater;
        this.container = container;

        activity = getMainActivity();

        //For handling error
        dialogManager = DialogController.getInstance();
        // Registers dialogListener with the shared DialogController; onDestroy removes it again so
        // the singleton drops its reference to this fragment.
        dialogManager.setListener(dialogListener);
        printSettings = SettingsManager2.getInstance();

        initialized= false;

        rootView = inflater.inflate(R.layout.fragment_image_crop, container, false);

        //Initialize text views
        paperSizeTitle = (TextView) rootView.findViewById(R.id.tv_paper_size_title);

        // Read before any setTextSize call, so every size below is relative to the layout's
        // original size.
        float baseTextSize = paperSizeTitle.getTextSize();

        TextView trimHintTitle = (TextView) rootView.findViewById(R.id.tv_trim_hint_title);
        // Example: a 30px base and a scale of 1 give a hint title of (30+8)*1*2 = 76px, a hint
        // message of (30-6)*1*2 = 48px and settings labels of 30-4 = 26px.
        trimHintTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize + 8) * getScale() * 2);

        TextView trimHint = (TextView) rootView.findViewById(R.id.tv_trim_hint_message);
        trimHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 6) * getScale() * 2);

        paperSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4) *  getScale());
        paperSizeTitle.setText(paperSizeTitle.getText() + " : ");

        paperSizeSetting = (TextView) rootView.findViewById(R.id.tv_paper_size_setting);
        paperSizeSetting.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4) * getScale());

        paperTypeTitle = (TextView) rootView.findViewById(R.id.tv_paper_type_title);
        paperTypeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4) * getScale());
        paperTypeTitle.setText(paperTypeTitle.getText() + " : ");

        paperTypeSetting = (TextView) rootView.findViewById(R.id.tv_paper_type_setting);
        paperTypeSetting.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4) * getScale());

        qualityTitle = (TextView) rootView.findViewById(R.id.tv_quality_title);
        qualityTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4) * getScale());
        qualityTitle.setText(qualityTitle.getText() + " : ");

        qualitySetting = (TextView) rootView.findViewById(R.id.tv_quality_setting);
        qualitySetting.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4) * getScale());

        //Show the current settings
        isPaused();

        Bundle args = getArguments();
        if (args != null) {
            // The Uri argument takes precedence; AppState is the fallback.
            imageUri = (Uri) args.getParcelable("extra_uri");
        }

        //Fall back to the stored image uri
        if (imageUri == null) {
            imageUri = AppState.getCameraUri();
        }

        //Initialize the view
        cropView = (CropImageView) rootView.findViewById(R.id.iv_preview);
        // Turns off the click sound for the crop view.
        cropView.setSoundEffectsEnabled(false);

        //Load the image into the crop view
        if (imageUri != null) {
            // Stored back into AppState, so a picture passed as an argument also becomes the
            // current camera Uri.
            Log2.debug("CropImageFragment", "uri=" + imageUri);

            // もう一度、URIをセットする
            AppState.setCameraUri(imageUri);

            InputStream inStream = null;
            // These locals shadow the fields; the fields are assigned only once both decodes have
            // succeeded.
            int imageHeight = 0;
            int imageWidth = 0;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only width, height and MIME type without allocating pixels.
                options.inJustDecodeBounds = true;
                inStream = activity.getContentResolver().openInputStream(imageUri);
                BitmapFactory.decodeStream(inStream, null, options);
                imageHeight = options.outHeight;
                imageWidth = options.outWidth;
                String imageType = options.outMimeType;
                Log2.debug("CropImageFragment",
                        "imageHeight=" + imageHeight + " imageWidth=" + imageWidth + " imageType=" + imageType);
                // The stream is closed and reopened because the first decode has already consumed
                // it.
                inStream.close();

                //Garbage collection
                System.gc();

                //Decode input stream to bitmap
                options.inSampleSize = AppUtils.getImageSampleSize(AppUtils.getPathFromUri(imageUri));
                // The sample size comes from AppUtils, based on the file path resolved from the
                // Uri, so the preview bitmap may be smaller than the full image.
                options.inJustDecodeBounds = false;
                inStream = activity.getContentResolver().openInputStream(imageUri);
                final Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, options);
                inStream.close();

                //Record the image width and height
                this.imageWidth = imageWidth;
                // These full-resolution values are what the OK button later passes to
                // computeCropRect.
                this.imageHeight = imageHeight;

                //Get the current printer
                int index;
                // Same printer lookup and fallback to model index 1 as the name getters.
                MainActivity.Printer mainPrinter = getPrinter(getCurrentPrinterIndex());

                //Get printer index
                if(mainPrinter != null) {
                    index = mainPrinter.getPrinterIndexInfo();
                }
                else {
                    Log2.warning("CropImageFragment", "Could not get the printerList.");
                    index = 1;
                }

                //Initialize the PrintSettings singleton
                PrintSettings printSettings = PrintSettings.getInstance();

                //Get paper size names
                ArrayList<String> names = printSettings.paperSizeNamesForModel(index);
                // Same first-entry removal as getPaperSizeNames, so positions match
                // DetailSettings.getPaperSize().
                names.remove(0);

                //Retrieve actual settings
                DetailSettings Settings = SettingsManager.getInstance().getCurrentSetting();

                //Retrieve paper sizes
                ArrayList<PrintSettings.PaperSize> paperSizes = printSettings.paperSizeSizesForModel(index);

                //For knowing if the paper size is borderless
                ArrayList<PrintSettings.PaperSize> hasBorder = printSettings.paperSizeBorderlessForModel(index);

                //Drop the first entry of both lists
                paperSizes.remove(0);
                // Dropping the first entry from both lists keeps paperSizes, hasBorder and the
                // names list aligned on the same index.
                hasBorder.remove(0);

                //Get the active paper size
                PrintSettings.PaperSize paperSize = paperSizes.get(Settings.getPaperSize());

                //Border entry for the active paper size
                PrintSettings.PaperSize size = hasBorder.get(Settings.getPaperSize());

                //A width of 0 means no border
                if (size.width == 0) {
                    // A border width of 0 marks a borderless paper size.
                    this.hasBorder = false;
                }
                else {
                    this.hasBorder = true;
                }

                //Calculate default ratios that are going to be allowed for the current preset
                maxRatio = Math.max(paperSize.width/paperSize.height,paperSize.height/paperSize.width);
                // Taking the max and min of the ratio and its reciprocal lets the crop box take
                // the paper shape in either portrait or landscape.
                minRatio = Math.min(paperSize.width/paperSize.height,paperSize.height/paperSize.width);


                //Set crop settings
                cropView.setRatios(maxRatio, minRatio);
                // Limits and border mode are set before the bitmap so the crop view has them when
                // it first lays out the image.
                cropView.set_Border(this.hasBorder);

                //Show the bitmap
                cropView.setImageBitmap(bitmap);

                // Only made visible when decoding reached this point; on an exception the view
                // keeps its layout visibility.
                cropView.setVisibility(View.VISIBLE);

            } catch (FileNotFoundException e) {
                // On failure the fields keep their earlier values and the screen still builds,
                // without an image.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            // Without a Uri no image is loaded, and the OK button stays inert.
            Log2.debug("CropImageFragment", "uri is null");
        }

        //Buttons
        backButton = (TextView) rootView.findViewById(R.id.tv_backbtn);
        backButton.setText(R.string.title_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves the screen through navigateWithBundle with no bundle, the same exit
                // used by OK and the hardware back key.
                navigateWithBundle(null);
            }
        });

        //Settings button
        ImageView settingsButton = (ImageView) rootView.findViewById(R.id.iv_print_setting_btn);
        // The settings button's click listener does nothing.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The settings panel starts hidden.
        RelativeLayout settings = (RelativeLayout) rootView.findViewById(R.id.setting_view);

        //Hide the settings view
        settings.setVisibility(View.INVISIBLE);

        //Error handler
        fragmentHandler = new FragmentHandler(activity, this);

        //Direct timer
        eventManager = DirectTimer.getInstance();
        // DirectTimer is a shared singleton; onDestroy clears this listener so the timer does not
        // keep the fragment reachable.
        eventManager.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Runs on the timer's thread: only a message is posted here.
                Message msg = Message.obtain();
                // 1 is the only what value DirectTimerHandler acts on.
                msg.what = 1;
                if (directTimerHandler != null) directTimerHandler.sendMessage(msg);
            }
        });
        // Created without an explicit looper, so it binds to the thread running onCreateView and
        // timeout messages are handled there.
        directTimerHandler = new DirectTimerHandler(activity, this);

        //option menu
        optionMenu = (LinearLayout) rootView.findViewById(R.id.ll_option_menu);
        // Any touch on the option menu hides it.
        optionMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                optionMenu.setVisibility(View.INVISIBLE);
                // Returning false leaves the touch unconsumed, so it continues to the views'
                // normal handling.
                return false;
            }
        });
        // The option menu starts hidden.
        optionMenu.setVisibility(View.INVISIBLE);

        //option menu buttons

        rotationButton = (LinearLayout) rootView.findViewById(R.id.ll_rotaion);
        rotationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotation toggles the crop view's mode and closes the menu.
                cropView.toggleMode();
                optionMenu.setVisibility(View.INVISIBLE);
            }
        });

        cancelButton = (LinearLayout) rootView.findViewById(R.id.ll_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel resets the crop view without leaving the screen.
                cropView.reset();
            }
        });

        optionButton = (LinearLayout) rootView.findViewById(R.id.ll_option_btn);
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option button toggles the same mode as the rotation button.
                cropView.toggleMode();
            }
        });

        okButton = (LinearLayout) rootView.findViewById(R.id.ll_ok_btn);
        TextView okText = (TextView) rootView.findViewById(R.id.tv_ok_btn);
        // The OK caption is shown in lower case.
        okText.setText( ((String) okText.getText()).toLowerCase());
        // Steps: map the crop box to full-resolution pixels, choose a sample size for that region,
        // decode the whole image at that size, map the box again at the reduced size, crop, save
        // as JPEG and navigate away.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Nothing to crop when no image was loaded
                if (imageUri == null || imageWidth <= 0 || imageHeight <= 0) {
                    // Also guards against a failed load, where the size fields were never filled.
                    return;
                }

                //Compute current trim
                Rect loadedSize = cropView.computeCropRect(imageWidth, imageHeight);
                // This full-resolution rectangle is only used to size the decode through
                // getDecodeSampleSize.
                Log2.debug("CropImageFragment", "loadedSize : top = " + loadedSize.top);
                Log2.debug("CropImageFragment", "loadedSize : bottom = " + loadedSize.bottom);
                Log2.debug("CropImageFragment", "loadedSize : left = " + loadedSize.left);
                Log2.debug("CropImageFragment", "loadedSize : right = " + loadedSize.right);

                BitmapFactory.Options so = new BitmapFactory.Options();
                so.inSampleSize = 1;
                so.inJustDecodeBounds = false;
                // The sample size set on the line above is replaced here.
                so.inSampleSize = getDecodeSampleSize(activity, loadedSize);

                InputStream inStream;
                try {
                    inStream = activity.getContentResolver().openInputStream(imageUri);

                    // The box is computed again at the reduced dimensions so it matches the
                    // subsampled bitmap; for example with a 4000x3000 source and sample size 2 it
                    // is computed against 2000x1500.
                    Rect trimRect = cropView.computeCropRect(imageWidth/so.inSampleSize, imageHeight/so.inSampleSize);
                    Log2.debug("CropImageFragment", "trimRect: ("
                            +   trimRect.left + ","
                            +   trimRect.top + ","
                            +   trimRect.right + ","
                            +   trimRect.bottom + ")"
                    );
                    // The decode below is not limited to trimRect; it reads the whole image at the
                    // chosen sample size.
                    Log2.debug("CropImageFragment", "inSampleSize: " + so.inSampleSize);

                    //Decode the subsampled image
                    Bitmap beforeCrop = BitmapFactory.decodeStream(inStream, null, so);

                    //Crop accordingly
                    Bitmap afterCrop = AppUtils.cropBitmapRegion(beforeCrop, trimRect, -1);


                    //Clean up and GC
                    if (beforeCrop != null) beforeCrop.recycle();
                    // The uncropped bitmap is recycled right away to free its pixels before the
                    // JPEG is written.
                    if (inStream != null) inStream.close();


                    // When cropping yields nothing, the screen stays open and the stored Uri is
                    // left unchanged.
                    if (afterCrop != null) {

                        //Temporary storage
                        final String scanDir = activity.getExternalFilesDir("sprint").toString() + "/.CROP_TEST";
                        // Saved crops go to a separate ".CROP_TEST" folder, not to the scanDir
                        // field's ".scanImage" folder.
                        File imageDir = new File(scanDir);

                        //When the image directory does not exist
                        if (!imageDir.exists()) {
                            // The folder is created on first use; otherwise any files left from
                            // earlier crops are deleted, so at most the newest crop remains.
                            // Subdirectories are not deleted.
                            Log2.debug("CropImageFragment", "Make Image Dir");
                            imageDir.mkdirs();
                        }
                        else {
                            //Delete old files
                            File[] files = imageDir.listFiles();
                            for (int i = 0; i < files.length; i++) {
                                if (files[i].isFile()) {
                                    files[i].delete();
                                }
                            }
                        }

                        Calendar cal = Calendar.getInstance();
                        // The file name is the current local time to the second.
                        String filename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(cal.getTime());
                        String isPreviewPath = scanDir + "/" + filename + ".jpg";

                        // Opened in append mode, but the folder was just emptied, so the file
                        // starts empty.
                        FileOutputStream fileOutputStream = new FileOutputStream(isPreviewPath, true);
                        // JPEG at quality 100.
                        afterCrop.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.close();

                        // Looks the new file up in the image library under the folder name
                        // "CROP_TEST" to get its library Uri.
                        Uri scanUri = findImageUri("CROP_TEST", isPreviewPath);

                        //Pass uri on
                        if (scanUri != null) {
                            AppState.setCameraUri(scanUri);
                        }
                        else {
                            AppState.setCameraUri(Uri.fromFile(new File(isPreviewPath)));
                        }

                        //Clean up
                        afterCrop.recycle();

                        //Leave this screen
                        navigateWithBundle(null);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        });
        // OK, cancel and option stay hidden until the trim hint is tapped away.
        okButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        optionButton.setVisibility(View.INVISIBLE);

        trimHintLayout = (LinearLayout) rootView.findViewById(R.id.ll_trim_hint);
        // The hint covers the controls at first; tapping it is the only shown way to reveal the
        // crop buttons.
        trimHintLayout.setVisibility(View.VISIBLE);
        trimHintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide the layout and show buttons
                trimHintLayout.setVisibility(View.INVISIBLE);
                okButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                optionButton.setVisibility(View.VISIBLE);
            }
        });

        rootView.setFocusableInTouchMode(true);
        // Focus is requested so key events, the back key among them, reach rootView's key
        // listener.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one back press navigates once and not again on
                // release.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    navigateWithBundle(null);
                    // Returning true consumes the back key, so it goes through navigateWithBundle
                    // instead of the default back handling.
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Refreshes the activity reference when resuming, in case the hosting activity has changed.
     */
    @Override
	public void onResume() {
		super.onResume();

        Log2.debug("CropImageFragment", "onResume called");

        if (getMainActivity() != null) {

            // initialize member values

            activity = getMainActivity();
        }
	}

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug("CropImageFragment", "onPause called");
    }

	/**
	 * Removes the listeners from the DialogController and DirectTimer singletons and clears the
	 * view and manager references so they no longer refer to this fragment.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug("CropImageFragment", "onDestroy called");

        // release Listener set to managers
        if(dialogManager != null) {
            // Null checks cover a fragment destroyed before onCreateView ran.
            dialogManager.setListener(null);
        }
        if(eventManager != null) {
            eventManager.setListener(null);
        }

        // clear listeners to each view
        if(this.backButton != null) {
            this.backButton.setOnClickListener(null);
        }
        if(this.rootView != null) {
            this.rootView.setOnKeyListener(null);
        }

        // release each view
        this.rootView = null;
        // Once cleared, the click handlers that still refer to these views must not run.
        this.cropView = null;
        this.previewImage = null;

        // release member variables
        this.printSettings = null;
        this.paperSizeTitle = null;
        this.paperSizeSetting = null;
        this.paperTypeTitle = null;
        this.paperTypeSetting = null;
        this.qualityTitle = null;
        this.qualitySetting = null;
        this.fragmentHandler = null;
        this.errorDialog = null;
        // With dialogManager and errorDialog null, a message still queued on FragmentHandler skips
        // the dialog work.
        this.dialogManager = null;
        this.inflater = null;
        this.container = null;
        this.eventManager = null;
        this.directTimerHandler = null;
        this.imageUri = null;

    }


	/**
	 * Called by DialogController; each callback only posts a message to FragmentHandler, so dialog
	 * changes run on that handler's looper.
	 */
	DialogController.ErrorListener dialogListener =  new DialogController.ErrorListener() {

		@Override
		public void onStateChanged() {    
            // Let the handler update the error dialog
            Message msg = Message.obtain();
            // The handler closes or rebuilds the error dialog depending on the controller's state.
            msg.what = FragmentHandler.MSG_RESTART_PREVIEW_MODE;
            sendToHandler(msg);
        }

		@Override
		public void onButtonClicked(int buttonIndex, int result) {
            Message msg = Message.obtain();
            // Every button press first posts a message that dismisses the error dialog and resets
            // the selected index in AppState.
            msg.what = FragmentHandler.MSG_EXIT_MUST_CHECK_DIALOG;
            sendToHandler(msg);
            
			Class<? extends BaseFragment> nextFragment = null;
			
			// Only result 1 triggers an action; other results just dismiss the dialog.
			if(result == 1) {
				switch (buttonIndex) {
				case 0:
					// Button 0 calls startScan then stopScan and then moves to BootFragment.
					startScan();
					stopScan();
					nextFragment = BootFragment.class;
					break;
				case 1:
                    // Button 1 sets the activity flag, refreshes status and stays on this screen.
                    setActivityFlag(true);
                    refreshStatus();
					break;
				default:
					break;
				}
			}
			
			// The switch to another fragment happens only after the dismiss message has been
			// queued.
			if(nextFragment != null) {
				startFragment(nextFragment, null);
			}
		}
	};

	
	/**
	 * Holds the activity and fragment through weak references, so a queued timeout message does
	 * not keep them in memory.
	 */
	@SuppressWarnings("unused")
	private static class DirectTimerHandler extends Handler {
		
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<CropImageFragment> fragmentRef = null;
				
		DirectTimerHandler(MainActivity activity, CropImageFragment fragment) {
			super();
			this.activityRef = new WeakReference<MainActivity>(activity);
			this.fragmentRef = new WeakReference<CropImageFragment>(fragment);
		}
		
		@Override
	    public void handleMessage(Message msg) 
	    {
			MainActivity activity = activityRef.get();
			CropImageFragment fragment = fragmentRef.get();
			// If either was collected before the message arrived, the timeout is ignored.
			if(activity == null || fragment == null) {
				return;
			}
			Log2.debug("CropImageFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
			
	        switch(msg.what) {
	        // Shows a timeout dialog whose OK button finishes the activity; the reference is
	        // stored on the fragment.
	        case 1:
	        	// timeover then show dialog
	        	fragment.directTimeoutDialog = new AlertDialog.Builder(activity)
							.setTitle(R.string.alert_direct_timeover_title)
							.setMessage(R.string.alert_direct_timeover_message)
							// finish this Activity when the button press OK
							.setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Reads the weak reference again at click time, since the
									// activity may be gone by then.
									MainActivity activity = activityRef.get();
									if(activity != null) {
										activity.finish();
									}
								}
							}).show();

	        	break;
	        default:
	        	break;
	        }
	    }
	}

	/**
	 * Handles error-dialog updates from dialogListener on the looper of the thread that created
	 * it, reaching the fragment through weak references.
	 */
	private static class FragmentHandler extends Handler {

		/**
		 * Posted by onButtonClicked.
		 */
		public static final int MSG_EXIT_MUST_CHECK_DIALOG = 5;
		
		/**
		 * Posted by onStateChanged.
		 */
		public static final int MSG_RESTART_PREVIEW_MODE = 3;

		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<CropImageFragment> fragmentRef = null;

		/**
		 * Created in onCreateView; both references must still be live for a message to have any
		 * effect.
		 */
		FragmentHandler(MainActivity activity, CropImageFragment fragment) {
			super();
			this.activityRef = new WeakReference<MainActivity>(activity);
			this.fragmentRef = new WeakReference<CropImageFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			CropImageFragment fragment = fragmentRef.get();
			// A message arriving after the activity or fragment has been collected is ignored.
			if(activity == null || fragment == null) {
				return;
			}
			Log2.debug("CropImageFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

			switch (msg.what) {
                
			case MSG_EXIT_MUST_CHECK_DIALOG:                
                // Resets the selected index in AppState to 0, then dismisses the dialog.
                AppState.setSelectedIndex(0);
                // The dialogManager null check covers messages that arrive after onDestroy.
                if(fragment.dialogManager != null) {
                    fragment.dialogManager.dismissDialog();
                    fragment.errorDialog = null;
                }
                break;

            case MSG_RESTART_PREVIEW_MODE:
                // State 0 means normal: the dialog is only closed. Any other state closes an open
                // dialog and builds a new one for the current state.
                if(fragment.dialogManager != null) {
                    // When the state is normal, close the error dialog
                    if (fragment.dialogManager.getState() == 0) {
                        if (fragment.errorDialog != null) {
                            fragment.dialogManager.dismissDialog();
                            fragment.errorDialog = null;
                        }
                    }
                    else {
                        if (fragment.dialogManager != null) {
                            // If the dialog is not dismissed, recreate error dialog
                            if (!(fragment.errorDialog == null)) {
                                fragment.dialogManager.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            // errorDialog is null at this point, so showErrorFragmentDialog21
                            // always builds a new dialog here.
                            fragment.showErrorFragmentDialog21();
                        }
                    }
                }
                break;

			default:
				break;
			}
		}
	}
	
	
}
