/*
 * Shows the scan-settings menu for the current printer. Tapping an entry opens the document or
 * photo scan settings screen, and the back button or back key returns to the previous screen.
 * onCreateView wires the screen together: it registers dialogListener with the DialogController,
 * sets a DirectTimer timeout listener and creates two Handlers. The controller and timer callbacks
 * do not change the UI themselves; they post Message codes to these Handlers, which show, replace
 * or dismiss the error dialog or show the direct-timeout alert. onPause dismisses the dialogs, and
 * onDestroy also detaches the listeners and clears pending timer messages.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

/**
 * Main setting screen for scan operations
 * Provides navigation to document and photo scan settings
 */
public class ScanSettingMainFragment extends BaseFragment
{
    // Handlers
    private ScanSettingFragmentHandler fragmentHandler = null;
    /**
     * Receives the what=1 message posted by the DirectTimer listener and shows the direct-timeout
     * alert; onDestroy removes its pending messages.
     */
    private ScanSettingDirectTimerHandler directTimerHandler = null;

    // State managers
    private DirectTimer printerStateManager;
    /**
     * Taken from DialogController.getInstance() in onCreateView and set to null by
     * releaseDialogManager. Every handler branch and isPaused checks it for null, so dialog work
     * is skipped once it has been released.
     */
    DialogController dialogManager = null;
    private MainActivity.Printer printerInfo = null;
    private MainActivity activity = null;

    // Dialogs
    private AlertDialog errorDialog = null;
    /**
     * Each dialog stays non-null only while this fragment tracks it; isPaused dismisses it and
     * resets it to null. showErrorFragmentDialog14 builds a new error dialog only while
     * errorDialog is null.
     */
    private AlertDialog directTimeoutDialog = null;

    // UI components
    TextView printerNameText;
    TextView scanDocumentSettingText;
    TextView scanPhotoSettingText;
    LinearLayout scanDocumentSettingLayout;
    LinearLayout scanPhotoSettingLayout;

    // UI dimensions
    float textSizeScaled;

    // View references
    LayoutInflater layoutInflater = null;
    /**
     * Kept from onCreateView so showErrorFragmentDialog14 can inflate the error layout later,
     * outside the view-creation call.
     */
    ViewGroup container = null;
    View rootView = null;

    public ScanSettingMainFragment()
    {
        tag = "ScanSettingMainFragment";
    }

    /**
     * Dialog listener for state and button click events
     */
    DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {
        // Called by the DialogController when its state changes. It does not touch the dialog
        // here; it posts what=1 so the fragment handler decides whether to show, replace or close
        // the error dialog.
        @Override
        public void onStateChanged()
        {
            Message msg = Message.obtain();
            msg.what = 1;
            sendToHandler(msg);
        }

        @Override
        public void onButtonClicked(int id, int result)
        {
            Class<? extends BaseFragment> nextFragment = null;

            // Send fragment handler message
            Message fragmentHandlerMsg = Message.obtain();
            // This message is queued before the result is examined, so the handler's index reset
            // and dialog dismissal run later, not ahead of the navigation below.
            fragmentHandlerMsg.what = 2;
            sendToHandler(fragmentHandlerMsg);

            // Only result 1 leads to action; any other result just leaves the cleanup message
            // queued. Within it, id 0 calls startScan then stopScan and returns to BootFragment.
            // Id 1 sets the activity flag and refreshes the status without leaving this screen.
            switch(result)
            {
                case 1:
                {
                    switch(id)
                    {
                        case 0: {
                            startScan();
                            stopScan();
                            nextFragment = BootFragment.class;
                            break;
                        }
                        case 1: {
                            setActivityFlag(true);
                            refreshStatus();
                            nextFragment = null;
                            break;
                        }
                    }
                    break;
                }
            }
            if (nextFragment != null) {
                startFragment(nextFragment, null);
            }
        }
    };

    /**
     * Send message to handler
     */
    private boolean sendToHandler(Message msg)
    {
        // Posts the message to fragmentHandler. Until onCreateView creates that handler, the
        // message is dropped. The return value is false in every case, and no caller here reads
        // it.
        boolean bRet = false;
        if (fragmentHandler != null)
            fragmentHandler.sendMessage(msg);
        return bRet;
    }

    /**
     * Release dialog manager resources
     */
    private void releaseDialogManager()
    {
        // Detaches this fragment's listener from the controller and then drops the reference, so
        // later handler messages skip all dialog work.
        if (dialogManager != null) {
            dialogManager.setListener(null);  // listenerクリア
            dialogManager = null;
        }
    }

    /**
     * Show error dialog for ScanSettingMainFragment
     */
    private void showErrorFragmentDialog14()
    {
        Log2.debug("ScanSettingMainFragment", "showErrorFragmentDialog() called.");

        // Guards against stacking a second error dialog; the handler nulls errorDialog before
        // calling here when it wants a fresh one. This needs activity, layoutInflater, container
        // and dialogManager, all of which are set in onCreateView.
        if (errorDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View dialog = layoutInflater.inflate(R.layout.fragment_error, container, false);
            builder.setView(dialogManager.bindViews(dialog));
            errorDialog = builder.create();
            dialogManager.showDialog(errorDialog);
        }
        else {
            Log2.debug("ScanSettingMainFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Clean up dialogs when paused
     */
    private void isPaused()
    {
        // Dismiss normal dialogs
        if (dialogManager != null) {
            // The controller first closes the dialog it shows. Then the fragment's own dialogs are
            // dismissed and cleared, so the next error builds a new dialog instead of being
            // blocked by the guard in showErrorFragmentDialog14.
            dialogManager.dismissDialog();
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (directTimeoutDialog != null) {
            directTimeoutDialog.dismiss();
            directTimeoutDialog = null;
        }
    }

    /**
     * Builds the screen and registers the controller listener, the timer listener and both
     * handlers, which the dialog and timer callbacks depend on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Store references for error dialog
        layoutInflater = inflater;
        this.container = container;

        // Inflate layout
        rootView = inflater.inflate(R.layout.fragment_scansettingmain, container, false);
        activity = getMainActivity();

        // === Setup Dialog Manager ===
        dialogManager = DialogController.getInstance();
        dialogManager.setListener(dialogListener);

        // === Get Printer Info ===
        printerInfo = getPrinter(getCurrentPrinterIndex());

        // === UI Setup ===
        // Initialize views
        printerNameText = (TextView)rootView.findViewById(R.id.tv_printer_name);
        scanDocumentSettingLayout = (LinearLayout)rootView.findViewById(R.id.ll_scan_document_setting);
        scanDocumentSettingText = (TextView)rootView.findViewById(R.id.tv_scan_ducument_setting);
        scanPhotoSettingLayout = (LinearLayout)rootView.findViewById(R.id.ll_scan_photo_setting);
        scanPhotoSettingText = (TextView)rootView.findViewById(R.id.tv_scan_photo_setting);

        // Configure font sizing
        float fontSize = printerNameText.getTextSize() + 8;
        // getTextSize returns pixels, and the sizes are written back with COMPLEX_UNIT_PX, so no
        // second density conversion is applied. The printer name gets 8 px added before scaling: a
        // 24 px name with a getScale() of 1.5 becomes (24 + 8) * 1.5 = 48 px. textSizeScaled is
        // read from the document label before that label is resized.
        textSizeScaled = scanDocumentSettingText.getTextSize() * getScale();
        printerNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * getScale());

        // Set printer name
        String SmartSelectedName = getPrinterName();
        if(SmartSelectedName == null) {
            // A single space keeps the name TextView non-empty when getPrinterName returns null.
            printerNameText.setText(" ");
        }
        else {
            printerNameText.setText(SmartSelectedName);
        }

        // Set printer image
        int imageId = 0;

        if (printerInfo != null) {
            imageId = printerInfo.getIconRes();
        }

        // Load printer image
        ImageView iv = (ImageView)rootView.findViewById(R.id.iv_printer_img);
        // An icon id of 0, which also results when printerInfo is null, leaves the layout's
        // default image in place.
        if (imageId != 0) {
            iv.setImageResource(imageId);
        }

        // Configure ready-to-print text
        TextView readytoprint = (TextView)rootView.findViewById(R.id.tv_readytoprint);
        readytoprint.setTextSize(TypedValue.COMPLEX_UNIT_PX, readytoprint.getTextSize() * getScale());

        // Configure setting option labels
        scanDocumentSettingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeScaled);
        scanPhotoSettingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeScaled);

        // === UI Event Listeners ===
        // Document condition setting click listener
        scanDocumentSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                startFragment(ScanDocumentSettingFragment.class, null);
            }
        });

        // Photo condition setting click listener
        scanPhotoSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                startFragment(ScanPhotoSettingFragment.class, null);
            }
        });

        // Back button
        TextView backBtn = (TextView)rootView.findViewById(R.id.tv_backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Setting back to last screen
                navigateWithBundle(null);
            }
        });

        // Hard back key
        rootView.setFocusableInTouchMode(true);
        // The root view must be focusable in touch mode and hold focus to receive hardware key
        // events through its OnKeyListener.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
            {
                // Only the key-down event navigates, so one back press calls navigateWithBundle
                // once. Other keys and events return false and pass on.
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    Log2.debug("ScanSettingMainFragment","BackKey Event 2");
                    // Setting back to last screen
                    navigateWithBundle(null);
                    return true;
                }
                return false;
            }
        });

        // === Setup Handlers ===
        fragmentHandler = new ScanSettingFragmentHandler(activity, this);

        // === Setup Timers ===
        printerStateManager = DirectTimer.getInstance();
        // The timeout callback only posts what=1. The alert is built by directTimerHandler on the
        // thread whose Looper it was created on, which for onCreateView is the main thread.
        printerStateManager.setListener(new DirectTimer.TimeoutListener()
        {
            @Override
            public void onTimeout()
            {
                Message msg = Message.obtain();
                msg.what = 1;
                directTimerHandler.sendMessage(msg);
            }
        });
        directTimerHandler = new ScanSettingDirectTimerHandler(activity, this);

        return rootView;
    }

    /**
     * Reset MainActivity when returning to this screen
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log2.debug("ScanSettingMainFragment", "onResume called");
        // Refreshes the cached activity used as the dialog Context when the fragment returns to
        // the foreground; a null result keeps the previous reference.
        if (getMainActivity() != null) {
            activity = getMainActivity();
        }
    }

    /**
     * Dismiss dialogs when Fragment leaves foreground
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Log2.debug("ScanSettingMainFragment", "onPause called");

        // Handle dialogs when leaving screen
        isPaused();
    }

    /**
     * Release resources on Fragment destruction
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log2.debug("ScanSettingMainFragment", "onDestroy called");

        // Dismiss dialogs
        isPaused();

        // Release resources
        releaseDialogManager();

        // Detaches the timer listener and removes all queued messages, so a pending timeout does
        // not reach the handler after destruction.
        if (printerStateManager != null) {
            printerStateManager.setListener(null);
        }
        if (directTimerHandler != null) {
            directTimerHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Fragment message handler
     */
    private static class ScanSettingFragmentHandler extends Handler
    {
        /**
         * Weak references let a queued message outlive the fragment or activity without keeping
         * them in memory. handleMessage returns early once either one has been collected.
         */
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<ScanSettingMainFragment> fragmentRef = null;

        ScanSettingFragmentHandler(MainActivity activity, ScanSettingMainFragment fragment)
        {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MainActivity activity = activityRef.get();
            ScanSettingMainFragment fragment = fragmentRef.get();
            if ((activity == null) || (fragment == null)) return;

            Log2.debug("ScanSettingMainFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

            switch(msg.what)
            {
                case 1: //Error State
                {
                    // A controller state of 0 closes the tracked error dialog. Any other state
                    // closes the current dialog and opens a fresh one, so two non-zero state
                    // changes in a row give dismiss-then-show twice.
                    if(fragment.dialogManager != null && fragment.dialogManager.getState() == 0)
                    {
                        if (fragment.errorDialog != null) {
                            fragment.dialogManager.dismissDialog();
                            fragment.errorDialog = null;
                        }
                    } else {
                        if (fragment.dialogManager != null) {
                            // Close old dialog
                            if (fragment.errorDialog != null) {
                                fragment.dialogManager.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            // Open new dialog
                            fragment.showErrorFragmentDialog14();
                        }
                    }
                    break;
                }
                case 2: //Selected index Reset
                {
                    // Cleanup sent from onButtonClicked: it resets the AppState selected index to
                    // 0 and closes the error dialog.
                    AppState.setSelectedIndex(0);
                    // Clean up dialogs
                    if (fragment.dialogManager != null) {
                        fragment.dialogManager.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;
                }
                // Unknown codes return before the progress bar is hidden; only codes 1 and 2 reach
                // setProgressBar(false) below.
                default:{
                    return;
                }
            }

            // Remove progress display
            fragment.setProgressBar(false);
        }
    }

    /**
     * Handler for direct timer timeout messages
     */
    private static class ScanSettingDirectTimerHandler extends Handler
    {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<ScanSettingMainFragment> fragmentRef = null;

        ScanSettingDirectTimerHandler(MainActivity activity, ScanSettingMainFragment fragment)
        {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MainActivity fragmentActivity = activityRef.get();
            ScanSettingMainFragment fragment = fragmentRef.get();
            if ((fragmentActivity == null) || (fragment == null)) return;

            Log2.debug("ScanSettingMainFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
            if (msg.what == 1) // Direct connection time-over
            {
                // The alert is stored so isPaused can dismiss it. Its OK button finishes the
                // activity through the weak reference and does nothing if that activity has been
                // collected.
                fragment.directTimeoutDialog = new AlertDialog.Builder(fragmentActivity)
                        .setTitle(R.string.alert_direct_timeover_title)
                        .setMessage(R.string.alert_direct_timeover_message)
                        .setPositiveButton(fragmentActivity.getResources().getText(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MainActivity meinActivity = activityRef.get();
                                        if (meinActivity != null) meinActivity.finish();
                                    }
                                })
                        .show();
            }
        }
    }
}
