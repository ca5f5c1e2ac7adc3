/*
 * Runs a cartridge setup print: the setting button selects tray 1, queues command 50 and shows an
 * animated printing view with a 20-second timeout. Printer callbacks (printerListener for command
 * results and subscribed events, statusListener for status dialogs) and timer threads do not
 * change views themselves; they post Message codes to FragmentHandler, which updates views,
 * dialogs and tray selection on the thread that created it. Completion, or a 60-second delay after
 * a start or resume, moves on to EasySetupScanFragment, while cancel, timeout and a double low-ink
 * reading return to the button view. The printing flag, timer, delayHandler and errorDialog are
 * shared by these paths, and onDestroy unregisters everything through releaseResources.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lifecycle order matters: onCreateView registers the listeners and builds the views that every
 * other method reads, onPause dismisses dialogs and pending delays, and onDestroy sends the final
 * commands before releaseResources nulls the fields.
 */
public class CartridgeSetupFragment extends BaseFragment {

    private MainActivity activity = null;
    private SettingsManager2 prefs = null;
    private WifiNetwork networkManager = null;

    /**
     * Printer entry for the current index, read once in onCreateView; when it reports not
     * available, the busy dialog uses its alternate message.
     */
    private MainActivity.Printer printerInfo = null;

    private LinearLayout buttonView;
    private FrameLayout printingView;

    private View rootView;
    private View contentView = null;

    private TextView mainMessage;
    private TextView backButton;
    /**
     * Non-null while the error dialog built by showErrorFragmentDialog is showing; each handler
     * case that dismisses it also sets this to null so the next error can build a new one.
     */
    private AlertDialog errorDialog;
    /**
     * Both dialog fields guard against stacking: a new busy or not-responding dialog is built only
     * when the field is null, and its OK button clears the field.
     */
    private AlertDialog busyDialog;
    private AlertDialog notRespDialog;
    private AlertDialog timeoutDialog;

    private int retryCount = 0;
    /**
     * Shared DirectTimer instance; its listener is replaced in onCreateView and removed in
     * releaseResources.
     */
    private DirectTimer eventHub;
    private float textScale = 0f;

    private FragmentHandler fragmentHandler = null;
    private DirectTimerHandler directHandler = null;
    private Thread workerThread = null;

    private boolean pendingAbort = false;
    /**
     * 20000 ms, so the printing-view timeout fires 20 seconds after showPrintingView(true).
     */
    final private int timeoutMs = 20000;

    /**
     * Holds the pending printing-view timeout; set by showPrintingView and cancelled when the view
     * hides, the print starts or resumes, or resources are released.
     */
    private Timer timer = null;
    private Handler uiHandler = null;
    private boolean dismissed = false;

    /**
     * True from the moment a job begins until it is cancelled, times out, completes, hits a double
     * low-ink reading or the tray-1 reselection path runs; it decides whether button clicks and
     * status callbacks treat the printer as busy.
     */
    boolean printing = false;
    DialogController errorHelper = null;
    NpaCommand commandQueue = null;
    LayoutInflater inflater = null;
    ViewGroup container = null;
    /**
     * Non-null only while a 60-second GO_COPYFIT post is pending; clearing it with
     * removeCallbacksAndMessages cancels that post.
     */
    private Handler delayHandler = null;
    private ImageView animImage = null;
    private AnimationDrawable animation = null;

    public CartridgeSetupFragment() {
        // Tag used in every Log2 call from this fragment.
        tag = "CartridgeSetupFragment";
    }

    // Translates printer status reports into handler messages.
    DialogController.ErrorListener statusListener = new DialogController.ErrorListener() {
        @Override
        public void onStateChanged() {
            // Any status change is routed as NPA_PRINT_ERROR; the handler then looks at
            // errorHelper.getState() to decide whether to show or clear the error dialog.
            Message msg = Message.obtain();
            msg.what = FragmentHandler.NPA_PRINT_ERROR;
            sendToHandler(msg);
        }

        @Override
        public void onButtonClicked(int status, int code) {
            Message msg = Message.obtain();
            // While printing, status 0 or 1 with code 11, or status 0 with code 0, restarts the
            // printing view (NPA_STATUS_NML); other codes for those statuses call setSpeed(42) and
            // end the job, and any other status is ignored. For example, status 1 with code 11
            // goes to NPA_STATUS_NML, and status 1 with code 5 ends the job.
            if (printing) {
                switch (status) {
                    case 0:
                    case 1:
                        if (code == 11 || (status == 0 && code == 0)) {
                            msg.what = FragmentHandler.NPA_STATUS_NML;
                            break;
                        }
                        setSpeed(42);
                        // NPA_PRINT_END has the same value 11 as PRINT_CANCELED, so
                        // FragmentHandler runs its PRINT_CANCELED case for this message.
                        msg.what = FragmentHandler.NPA_PRINT_END;
                        sendToHandler(msg);
                        return;
                    default:
                        return;
                }
            }
            else {
                // When no job is running, the button press is treated as a permission
                // confirmation.
                msg.what = FragmentHandler.PERMISSION_OK;
            }
            sendToHandler(msg);
        }
    };

    /**
     * Drops the message when fragmentHandler is null, which is the case after releaseResources, so
     * late callbacks and timer tasks post nothing.
     */
    private boolean sendToHandler(Message msg){
        if(fragmentHandler != null) fragmentHandler.sendMessage(msg);
        return false;
    }

    // Receives command results and subscribed values from the printer.
    NpaCommand.NpaCallback printerListener = new NpaCommand.NpaCallback() {
        @Override
        public void onResponse(int i, String[] names, int[] values, boolean[] flags) {
            Message msg = null;
            if (20 == i) {
                // Permissions are applied before PRINT_READY is posted, so the handler sees the
                // updated values.
                handlePermissions(values);
                msg = Message.obtain();
                msg.what = FragmentHandler.PRINT_READY;
                sendToHandler(msg);
                return;
            }
            if (13 != i) return;
            if (!flags[0]) {
                if (getPaperSize2() != 2) {
                    return;
                }
                selectTray(1);
                msg = Message.obtain();
                msg.what = FragmentHandler.SELECT_TRAY1;
                sendToHandler(msg);
                return;
            }
            if (getPaperSize2() != 2) {
                return;
            }
            msg = Message.obtain();
            msg.what = FragmentHandler.PRINT_START;
            sendToHandler(msg);
        }

        @Override
        public void onEvent(String path, String data) {
            // Subscribed events arrive by path; only the path mapped to id 5 carries print
            // progress text.
            int id = ControlPath.pathToId(path);
            if(id == 5) {
                handleSubscribeMessage(data);
            }

        }
    };


    /*
        Releases listeners, the timer and held references.
     */
    private void releaseResources() {
        if ( commandQueue != null ) {
            commandQueue.removeCallback(printerListener);
            commandQueue = null;
        }
        if ( errorHelper != null ) {
            errorHelper.setListener(null);
            errorHelper = null;
        }
        if ( timer != null ) {
            timer.cancel();
            timer = null;
        }
        prefs = null;
        networkManager = null;
        contentView = null;
        if ( fragmentHandler != null ) fragmentHandler.removeCallbacksAndMessages(null);
        fragmentHandler = null;
        workerThread = null;

        inflater = null;
        container = null;
        if ( eventHub != null ) eventHub.setListener(null);
        eventHub = null;
        directHandler = null;

        rootView = null;
    }
    /*
        msg – routine
        Hide printing view.
     */
    private void dismissPrintingView(){
        Log2.debug(tag, "dismissNowAlignSheetPrintingView() called.");
        if( printingView.getVisibility() == View.VISIBLE ) {
            mainMessage.setText(R.string.cartridge_setup_msg);
            buttonView.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            printingView.setVisibility(View.INVISIBLE);
            if ( animation != null ) {
                animation.stop();
                animImage.setBackground(null);
            }
            if ( timer != null ) {
                timer.cancel();
                timer = null;
            }
        } else {
            Log2.debug(tag, "This view is already hidden.");
        }
    }
    /*
        msg – printer busy alert
        Display an alert dialog telling the user that the printer is busy.
     */
    private void showPrinterBusyDialog(){
        // The busy dialog cannot be cancelled with back; only its OK button clears busyDialog, and
        // isPaused also dismisses it.
        Log2.debug(tag, "showPrinterBusyDialog() called.");
        if( busyDialog == null ) {
            int resId = R.string.printer_busy_message;
            if( printerInfo != null && !printerInfo.isAvailable() ){
                resId = R.string.printer_busy_message_no_lcd;
            }
            busyDialog = new AlertDialog.Builder(activity).setTitle(R.string.printer_busy_title)
                    .setCancelable(false)
                    .setMessage(resId)
                    .setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            busyDialog = null;
                        }
                    }).show();
        } else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }
    /*
        msg – printer not response alert
        Display an alert dialog telling the user that the printer does not respond.
     */
    private void showPrinterNotRespondDialog(){
        // rootView is null after releaseResources, so it is inflated again here before the alert
        // layout is built. The OK button also hides the printing view, which returns the screen to
        // its buttons after a timeout.
        Log2.debug(tag, "showPrinterNotResponseDialog() called.");
        if( notRespDialog == null ) {
            if( rootView == null ) {
                rootView = inflater.inflate(R.layout.fragment_cartridge_setup, container, false);
            }
            ViewGroup viewGroup = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            View layout = inflater.inflate(R.layout.custom_alert, viewGroup);
            TextView tvMessage = (TextView) layout.findViewById(R.id.message);
            tvMessage.setText(R.string.printer_not_resp);

            notRespDialog = new AlertDialog.Builder(activity).setView(layout)
                                .setCancelable(false)
                                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        notRespDialog = null;
                                        dismissPrintingView();
                                    }
                                }).show();
        } else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }
    /*
        msg – error fragment alert
        Show an error alert fragment
     */
    private void showErrorFragmentDialog() {
        // Requires errorHelper to be non-null; each caller checks it first. errorHelper binds the
        // inflated error layout and shows the dialog, and errorDialog records that it is up.
        Log2.debug(tag, "showErrorFragmentDialog() called.");
        if (errorDialog == null) {
            AlertDialog.Builder ab = new AlertDialog.Builder(activity);
            View custom = inflater.inflate(R.layout.fragment_error, container, false);
            custom = errorHelper.bindViews(custom);
            ab.setView(custom);
            errorDialog = ab.create();
            errorHelper.showDialog(errorDialog);
        } else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Dismisses and forgets the error, timeout and busy dialogs; used from onPause and onDestroy
     * so no dialog outlives the visible fragment.
     */
    private void isPaused(){
        if ( errorHelper != null ) {
            errorHelper.dismissDialog();
        }
        if( errorDialog != null ) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if( timeoutDialog != null ) {
            timeoutDialog.dismiss();
            timeoutDialog = null;
        }

        if( busyDialog != null ) {
            busyDialog.dismiss();
            busyDialog = null;
        }
    }
    /*
        msg – printing view
        Display printing view
     */
    private void showPrintingView(boolean needTimeout){
        // Acts only while the printing view is invisible, so a second call does not restart the
        // animation or add a second timer. Call dismissPrintingView first to restart both, as the
        // NPA_STATUS_NML case does.
        Log2.debug(tag, "showNowAlignSheetPrintingView() called.");
        if( printingView.getVisibility() == View.INVISIBLE ) {
            mainMessage.setText(R.string.printing_message);
            buttonView.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.INVISIBLE);
            printingView.setVisibility(View.VISIBLE);
            animImage.setImageDrawable(null);
            // The animation drawable is set as the background and started again each time, because
            // dismissPrintingView clears the background.
            animImage.setBackgroundResource(R.drawable.es_alignmentprint_animation);
            animation = (AnimationDrawable) animImage.getBackground();
            animation.start();
            if ( needTimeout ) {
                // Kept in a final local so the task can hand its own Timer to the handler; the
                // handler compares it with the timer field before clearing it, so a stale timeout
                // does not null a newer timer.
                final Timer firingTimer = new Timer();
                timer = firingTimer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's thread 20 seconds later: pending printer commands
                        // are dropped before the timeout is reported.
                        NpaCommand.getInstance().clearCommandQueue();
                        Message msg = Message.obtain();
                        msg.what = FragmentHandler.PRINT_TIMEOUT;
                        // The handler clears timer on the UI thread if it still refers to this one.
                        msg.obj = firingTimer;
                        sendToHandler(msg);
                    }
                }, timeoutMs);
            }
        } else {
            Log2.debug(tag, "This view is already displayed.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log2.debug(tag, "onCreateView called.");
        // Builds the views, registers the printer, status and DirectTimer listeners and creates
        // both handlers; the handlers are created here on the calling thread, so their messages
        // run on it.
        System.gc();

        activity = getMainActivity();
        prefs = SettingsManager2.getInstance();
        networkManager = WifiNetwork.getInstance(activity);
        printerInfo = getPrinter(getCurrentPrinterIndex());

        this.inflater = inflater;
        this.container = container;

        errorHelper = DialogController.getInstance();
        errorHelper.setListener(statusListener);

        commandQueue = NpaCommand.getInstance();
        commandQueue.addCallback(printerListener);

        rootView = inflater.inflate(R.layout.fragment_cartridge_setup, container, false);

        contentView = rootView;

        buttonView = (LinearLayout) rootView.findViewById(R.id.ll_btn_view);
        printingView = (FrameLayout) rootView.findViewById(R.id.fr_printing_view);
        TextView mainTitle = (TextView) rootView.findViewById(R.id.tv_main_title);
        mainMessage = (TextView) rootView.findViewById(R.id.tv_main_msg);
        printingView.setVisibility(View.INVISIBLE);

        textScale = mainTitle.getTextSize() * getScale();
        // Sizes derive from the title's pixel size plus 12: with a 40 px title and getScale() of
        // 1, the title becomes 52 px, the message 31.2 px (3/5) and the setting button 41.6 px
        // (4/5).
        float fontSize = mainTitle.getTextSize() + 12;
        mainTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * getScale());
        mainMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, 3 * fontSize / 5 * getScale());

        animImage = (ImageView) rootView.findViewById(R.id.easysetup_image);
        TextView settingButton = (TextView)rootView.findViewById(R.id.tv_setting_btn);
        settingButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 4 * fontSize / 5 * getScale());
        AppUtils.applyRoundBorderOnLayout( settingButton, getResources().getColor(R.color.brand_trade) );
        ImageView iv_settng = (ImageView)rootView.findViewById(R.id.iv_setting_btn);
        iv_settng.setClickable(true);
        iv_settng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A second press during a job shows the busy dialog once instead of starting
                // another print.
                if( printing ) {
                    if ( (busyDialog != null) && busyDialog.isShowing() ) return;
                    showPrinterBusyDialog();
                } else if ( commandQueue != null ) {
                    // Tray 1 is selected and printing set before command 50 is queued, so
                    // responses arriving right away see the job as running.
                    selectTray(1);

                    printing = true;
                    AppState.setGrayscale(printing);

                    showPrintingView(true);
                    commandQueue.queueCommand(50, getErrorMessage());
                }
            }
        });


        fragmentHandler = new FragmentHandler(activity, this);

        eventHub = DirectTimer.getInstance();
        // Runs on DirectTimer's thread, so only message 1 is posted; a timeout that fires before
        // directHandler exists is dropped by the null check.
        eventHub.setListener( new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Runs on the timer's thread: only a message is posted here.
                Message msg = Message.obtain();
                msg.what = 1;
                if (directHandler != null) directHandler.sendMessage(msg);
            }
        });
        directHandler = new DirectTimerHandler(activity, this);

        backButton = (TextView) rootView.findViewById(R.id.tv_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling a running job queues command 42 and posts PRINT_CANCELED before
                // leaving the screen.
                if ( printing ) {
                    if ( commandQueue != null ) {
                        commandQueue.queueCommand( 42, getErrorMessage() );
                    }
                    Message msg = Message.obtain();
                    msg.what = FragmentHandler.PRINT_CANCELED;
                    sendToHandler(msg);
                }
                navigateWithBundle(null);
            }
        });

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every back key press is consumed; it cancels and navigates only while the back
                // button is visible, so back does nothing while the printing view is up. Key-up
                // events return false.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if( backButton.getVisibility() == View.VISIBLE ) {
                        if (printing) {
                            if (commandQueue != null) {
                                commandQueue.queueCommand(42, getErrorMessage());
                            }
                            Message msg = Message.obtain();
                            msg.what = FragmentHandler.PRINT_CANCELED;
                            sendToHandler(msg);
                        }
                        navigateWithBundle(null);
                    }
                    return true;
                }
                return false;
            }
        });

        // Paper size 2 means the screen opens with a job already in progress: printing view,
        // timeout and grayscale are started without a button press.
        if( getPaperSize2() == 2 ) {
            printing = true;
            showPrintingView(true);
            setSpeed(40);

            AppState.setGrayscale(printing);
        }

        return rootView;
    }


    /**
     * Checks the event text in a fixed order, so text containing both COMPLETED1 and CANCELED is
     * reported as PRINT_COMPLETED; text with none of the three words posts nothing, and a null msg
     * throws NullPointerException at the first indexOf.
     */
    public void handleSubscribeMessage(String msg) {
        Log2.debug(tag, "SubScribe Receive : " + msg);
        Message completeMsg = null;

        if (msg.indexOf("COMPLETED1") != -1) {    //printing completion
            completeMsg = Message.obtain();
            completeMsg.what = FragmentHandler.PRINT_COMPLETED;
            sendToHandler(completeMsg);

        } else if (msg.indexOf("RESUMED") != -1) {  //printing resume
            completeMsg = Message.obtain();
            completeMsg.what = FragmentHandler.PRINT_RESUMED;
            sendToHandler(completeMsg);

        } else if (msg.indexOf("CANCELED") != -1) {    //printing cancel
            completeMsg = Message.obtain();
            completeMsg.what = FragmentHandler.PRINT_CANCELED;
            sendToHandler(completeMsg);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug(tag, "onResume called");

        // Refreshes the cached activity, keeping the previous reference if none is attached.
        if (getMainActivity() != null) {
            activity = getMainActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(tag, "onPause called");

        // Any nonzero paper size saves the printer extra under key 54 and sets flag 55, provided
        // getPrinter returns a printer.
        MainActivity.Printer currentPrinter = getPrinter(getCurrentPrinterIndex());
        if ((getPaperSize2() != 0) && (currentPrinter != null)) {
            SettingsManager2 prefs = SettingsManager2.getInstance();
            prefs.saveString(54, currentPrinter.getExtra());
            prefs.saveBoolean(55, true);
        }

        // Cancels a pending 60-second GO_COPYFIT so the fragment does not jump to the scan screen
        // while paused.
        if ( delayHandler != null ) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }

        isPaused();

        // Hides the soft keyboard using rootView's window token; rootView is still set here
        // because releaseResources runs only in onDestroy.
        InputMethodManager imm =
                (InputMethodManager) AppState.getMainActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(tag, "onDestroy called");

        // For paper sizes other than 0 and 3, the queue is cleared and printerListener removed
        // before command 42 and the subscription change are queued, so their responses do not
        // reach this fragment.
        if (getPaperSize2() != 0) {
            if (getPaperSize2() != 3) {
                Log2.debug(tag, "ALIGNMENT_CANCEL/CALLBACK_CLEAR was posted to the send queue.");
                commandQueue.clearCommandQueue();
                commandQueue.removeCallback(printerListener);
                commandQueue.queueCommand(42, getErrorMessage());
                commandQueue.queueSubscriptionCommand(45, 5, getErrorMessage());

                selectTray(0);
                try {
                    // Blocks the calling thread for 200 ms after the tray change; an interrupt
                    // ends the wait early and is ignored.
                    Thread.sleep(200);
                } catch (InterruptedException e) { }
            }
        }

        // printing is reset and dialogs dismissed before releaseResources, which nulls the fields
        // those steps use.
        printing = false;
        AppState.setGrayscale(printing);

        isPaused();

        releaseResources();

        System.gc();
    }

    /**
     * Static with weak references, so queued messages do not keep the fragment or activity alive;
     * a message is ignored once either has been collected. Every fragment field it touches is read
     * and written on this handler's thread.
     */
    private static class FragmentHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<CartridgeSetupFragment> fragmentRef = null;

        final static public int NPA_PRINT_ERROR = 1;
        final static public int PERMISSION_OK = 3;
        final static public int PRINT_READY = 6;
        final static public int NPA_STATUS_NML = 8;

        final static public int PRINT_COMPLETED = 9;
        final static public int PRINT_RESUMED = 10;
        final static public int PRINT_CANCELED = 11;
        final static public int NPA_PRINT_END = 11;

        final static public int SELECT_TRAY1 = 12;

        final static public int PRINT_START = 13;

        final static public int GO_COPYFIT = 14;

        final static public int PRINT_TIMEOUT = 15;

        FragmentHandler(MainActivity activity, CartridgeSetupFragment fragment) {
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<CartridgeSetupFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            CartridgeSetupFragment fragment = fragmentRef.get();

            if (activity != null && fragment != null) {

                Log2.debug("CartridgeSetupFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

                switch (msg.what) {
                    // An unknown helper or a nonzero helper state replaces any current error
                    // dialog with a fresh one after cancelling the pending delay; state 0 only
                    // dismisses a dialog that is still up.
                    case NPA_PRINT_ERROR: {
                        if (fragment.errorHelper == null || fragment.errorHelper.getState() != 0) {

                            if (fragment.delayHandler != null) {
                                fragment.delayHandler.removeCallbacksAndMessages(null);
                                fragment.delayHandler = null;
                            }

                            if (fragment.errorDialog != null) {
                                if (fragment.errorHelper != null) {
                                    fragment.errorHelper.dismissDialog();
                                }
                                fragment.errorDialog = null;
                            }

                            if (fragment.errorHelper == null) {
                                break;
                            }

                            fragment.showErrorFragmentDialog();

                        } else {
                            if (fragment.errorDialog == null) {
                                break;
                            }

                            fragment.errorHelper.dismissDialog();
                            fragment.errorDialog = null;
                        }

                    }
                    break;
                    // dismissPrintingView followed by showPrintingView(true) restarts the
                    // animation and a fresh 20-second timeout, because each call acts only in the
                    // opposite visibility state.
                    case NPA_STATUS_NML: {

                        if (fragment.errorDialog != null) {
                            if (fragment.errorHelper != null) {
                                fragment.errorHelper.dismissDialog();
                            }
                            fragment.errorDialog = null;
                        }

                        if (fragment.delayHandler != null) {
                            fragment.delayHandler.removeCallbacksAndMessages(null);
                            fragment.delayHandler = null;
                        }

                        fragment.dismissPrintingView();
                        fragment.showPrintingView(true);
                        fragment.setSpeed(43);

                    }
                    break;
                    // Ends the job locally and returns to the button view, then queues the
                    // subscription command and command 17 so the printer can be asked again.
                    case SELECT_TRAY1: {
                        if (fragment.errorDialog != null) {
                            if (fragment.errorHelper != null) {
                                fragment.errorHelper.dismissDialog();
                            }
                            fragment.errorDialog = null;
                        }

                        fragment.selectTray(1);

                        fragment.printing = false;
                        AppState.setGrayscale(fragment.printing);

                        fragment.dismissPrintingView();

                        if (fragment.commandQueue != null) {
                            fragment.commandQueue.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
                            fragment.commandQueue.queueCommand(17, fragment.getErrorMessage());
                        }

                    }
                    break;
                    // The 20-second timeout is replaced by a single 60-second wait; if one is
                    // already pending it is not restarted.
                    case PRINT_START: {
                        if (fragment.timer != null) {
                            fragment.timer.cancel();
                            fragment.timer = null;
                        }

                        if (fragment.delayHandler == null) {
                            fragment.delayHandler = new Handler();
                            fragment.delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment is fetched again through the weak reference,
                                    // because it may be gone when the post runs.
                                    CartridgeSetupFragment fragment = fragmentRef.get();
                                    if (fragment != null) {
                                        Message msg = Message.obtain();
                                        msg.what = GO_COPYFIT;
                                        fragment.sendToHandler(msg);
                                    }

                                }
                            }, 60000);

                        }
                    }
                    break;
                    case PRINT_TIMEOUT: {
                        // Clears timer only if it still holds the Timer that fired; a newer timer
                        // created after this message was posted stays in place.
                        if (fragment.timer == msg.obj) {
                            fragment.timer = null;
                        }
                        fragment.selectTray(1);

                        fragment.printing = false;
                        AppState.setGrayscale(fragment.printing);

                        fragment.showPrinterNotRespondDialog();
                    }
                    break;
                    // The pending wait is cancelled and a new one posted, so the 60 seconds count
                    // from the resume.
                    case PRINT_RESUMED: {

                        if (fragment.timer != null) {
                            fragment.timer.cancel();
                            fragment.timer = null;
                        }

                        if (fragment.delayHandler != null) {
                            fragment.delayHandler.removeCallbacksAndMessages(null);
                            fragment.delayHandler = null;
                        }

                        if (fragment.errorDialog != null) {
                            if (fragment.errorHelper != null) {
                                fragment.errorHelper.dismissDialog();
                            }
                            fragment.errorDialog = null;
                        }

                        fragment.delayHandler = new Handler();
                        fragment.delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                CartridgeSetupFragment fragment = fragmentRef.get();
                                if (fragment != null) {
                                    Message msg = Message.obtain();
                                    msg.what = GO_COPYFIT;
                                    fragment.sendToHandler(msg);
                                }

                            }
                        }, 60000);

                    }
                    break;
                    // On completion, tray 3 is selected, login state set and the scan fragment
                    // started.
                    case PRINT_COMPLETED: {

                        if (fragment.delayHandler != null) {
                            fragment.delayHandler.removeCallbacksAndMessages(null);
                            fragment.delayHandler = null;
                        }

                        if (fragment.errorDialog != null) {
                            if (fragment.errorHelper != null) {
                                fragment.errorHelper.dismissDialog();
                            }
                            fragment.errorDialog = null;
                        }

                        fragment.selectTray(3);

                        fragment.printing = false;
                        AppState.setGrayscale(fragment.printing);

                        AppState.setLoggedIn(true);
                        fragment.startFragment( EasySetupScanFragment.class, null);

                    }
                    break;
                    // Also handles NPA_PRINT_END, which shares value 11. It cancels the pending
                    // wait, resubscribes, reselects tray 1 and returns to the button view.
                    case PRINT_CANCELED: {

                        if (fragment.delayHandler != null) {
                            fragment.delayHandler.removeCallbacksAndMessages(null);
                            fragment.delayHandler = null;
                        }

                        if (fragment.errorDialog != null) {
                            if (fragment.errorHelper != null) {
                                fragment.errorHelper.dismissDialog();
                            }
                            fragment.errorDialog = null;
                        }

                        if (fragment.commandQueue != null) {
                            fragment.commandQueue.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
                        }
                        fragment.selectTray(1);

                        fragment.printing = false;
                        AppState.setGrayscale(fragment.printing);

                        fragment.dismissPrintingView();

                    }
                    break;
                    // Reached 60 seconds after a start or resume with no completion or cancel; it
                    // finishes the job the same way as PRINT_COMPLETED, but without changing the
                    // printing flag.
                    case GO_COPYFIT: {
                        fragment.setSpeed(44);

                        if (fragment.errorDialog != null) {
                            if (fragment.errorHelper != null) {
                                fragment.errorHelper.dismissDialog();
                            }
                            fragment.errorDialog = null;
                        }

                        fragment.selectTray(3);
                        AppState.setLoggedIn(true);
                        fragment.startFragment( EasySetupScanFragment.class, null);

                    }
                    break;
                    case PRINT_READY: {
                        // Each cartridge counts as low when its value is from 2 to 4 inclusive.
                        // For example, 3 and 4 are both low and give status 3; 3 and 50, or 1 and
                        // 3, are not both low, so printing goes on with tray 2 and speeds 44 then
                        // 40.
                        int firstCartridgeRemain = fragment.getInkPercent(0);
                        int secondCartridgeRemain = fragment.getInkPercent(1);

                        int n = 0;
                        if (secondCartridgeRemain >= 2 && secondCartridgeRemain <= 4) {
                            n = 1;
                        }
                        boolean secondCartridgeLowInk = n != 0;

                        n = 0;
                        if (firstCartridgeRemain >= 2 && firstCartridgeRemain <= 4) {
                            n = 1;
                        }
                        boolean firstCartridgeInkLow = n != 0;

                        int selectedStatus = 0;
                        if (secondCartridgeLowInk && firstCartridgeInkLow) {
                            selectedStatus = 3;
                        }


                        if (selectedStatus != 3) {
                            if (fragment.commandQueue == null) {
                                break;
                            }

                            fragment.selectTray(2);
                            fragment.setSpeed(44);
                            fragment.setSpeed(40);
                            break;
                        }

                        // With both cartridges low the job is stopped and the ink error is shown
                        // with status 3 under the cartridge setup title.
                        fragment.printing = false;
                        AppState.setGrayscale(fragment.printing);

                        fragment.dismissPrintingView();
                        if (fragment.errorHelper == null) {
                            break;
                        }

                        fragment.errorHelper.showInkError(R.string.cartridge_setup_title, selectedStatus);
                        fragment.showErrorFragmentDialog();
                    }
                    break;
                    case PERMISSION_OK:
                        // Resets the selected index and closes any error dialog once the
                        // permission is confirmed.
                        AppState.setSelectedIndex(0);
                        if (fragment.errorHelper == null) {
                            break;
                        }
                        fragment.errorHelper.dismissDialog();
                        fragment.errorDialog = null;

                        break;
                    default:
                        break;
                }



            }
        }
    }// FragmentHandler

    /**
     * Shows the DirectTimer timeout dialog; like FragmentHandler, it holds weak references and
     * ignores messages once the fragment or activity is gone.
     */
    private static class DirectTimerHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<CartridgeSetupFragment> fragmentRef = null;

        DirectTimerHandler( MainActivity activity, CartridgeSetupFragment fragment ){
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<CartridgeSetupFragment>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {

            MainActivity activity = activityRef.get();
            CartridgeSetupFragment fragment = fragmentRef.get();
            if ( activity != null && fragment != null ) {
                Log2.debug("CartridgeSetupFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
                switch (msg.what) {
                    case 1: // Timeover dialog
                        // Each message builds a new dialog and stores it in timeoutDialog so
                        // isPaused can dismiss it. OK finishes the activity; since the builder is
                        // not made non-cancelable, back closes the dialog without finishing.
                        fragment.timeoutDialog = new AlertDialog.Builder(activity).setTitle(R.string.alert_direct_timeover_title)
                                .setMessage(R.string.alert_direct_timeover_message)
                                .setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        MainActivity activity = activityRef.get();
                                        if (activity != null) activity.finish();
                                    }
                                }).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
