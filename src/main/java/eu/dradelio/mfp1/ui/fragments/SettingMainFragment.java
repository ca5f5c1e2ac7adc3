/*
 * Shows the settings menu for the current printer, with entries for print, scan and device
 * settings and the connection mode shown as lowercase text and an icon. The entry heights come
 * from getRotation(), and the device entry is visible only when the printer reports hasColor.
 * DialogController state changes, button clicks and DirectTimer timeouts are posted as Message
 * codes to two Handlers, which manage the error dialog and the direct-timeout alert. onPause
 * dismisses the dialogs. onDestroy then runs releaseViews, which detaches the listeners and nulls
 * the view and helper fields.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

/**
 * Main setting screen with navigation to different setting categories
 * Handles error dialogs and connection mode display
 */
public class SettingMainFragment extends BaseFragment
{
    /**
     * Cached from getMainActivity in onCreateView and refreshed in onResume; it is the Context for
     * the error dialog.
     */
    private MainActivity activity = null;
    private View rootView;

    // Handlers
    private SettingFragmentHandler fragmentHandler = null;
    private SettingDirectTimerHandler directTimerHandler = null;

    // State managers
    private DirectTimer printerStateManager;
    /**
     * The controller from DialogController.getInstance(). The handlers and isPaused test it for
     * null because releaseViews clears it.
     */
    DialogController dialogManager = null;

    // Printer info
    private MainActivity.Printer printerInfo = null;

    // UI components
    private TextView printerNameText = null;
    private float textSizeScaled = 0;
    /**
     * Pixel height applied to all three setting entries, derived from getRotation() in
     * onCreateView.
     */
    private int buttonHeight = 0;
    RelativeLayout printSettingLayout = null;
    RelativeLayout scanSettingLayout = null;
    RelativeLayout deviceSettingLayout = null;
    TextView backButton = null;

    // Dialogs
    private AlertDialog errorDialog = null;
    /**
     * Tracked so isPaused can dismiss them. showErrorFragmentDialog15 builds an error dialog only
     * while errorDialog is null.
     */
    private AlertDialog directTimeoutDialog = null;

    // View references
    LayoutInflater layoutInflater = null;
    ViewGroup container = null;

    public SettingMainFragment()
    {
        tag = "SettingMainFragment";
    }

    /**
     * Dialog listener for state and button click events
     */
    DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {
        // Posts what=1 so the handler decides, from the controller state, whether to show, replace
        // or close the error dialog.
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
            // This screen uses cleanup code 3, which case 3 in SettingFragmentHandler matches. The
            // message is queued, so the index reset and dismissal run after the navigation below.
            fragmentHandlerMsg.what = 3;
            sendToHandler(fragmentHandlerMsg);

            // Only result 1 acts. Id 0 calls startScan and stopScan and returns to BootFragment,
            // and id 1 sets the activity flag and refreshes the status while staying here. Other
            // ids and results do not navigate.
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
     * Handler for setting fragment messages
     */
    private static class SettingFragmentHandler extends Handler
    {
        /**
         * Weak references keep queued messages from holding the activity or fragment in memory;
         * handleMessage returns early if either has been collected.
         */
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<SettingMainFragment> fragmentRef = null;

        SettingFragmentHandler(MainActivity activity, SettingMainFragment fragment)
        {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MainActivity activity = activityRef.get();
            SettingMainFragment fragment = fragmentRef.get();
            if ((activity == null) || (fragment == null)) return;

            Log2.debug("SettingMainFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

            switch(msg.what)
            {
                case 1: // Error Dialog
                {
                    // A controller state of 0 closes the tracked error dialog. Any other state
                    // closes it and shows a new one through showErrorFragmentDialog15. No progress
                    // bar is touched afterwards.
                    if(fragment.dialogManager != null && fragment.dialogManager.getState() == 0)
                    {
                        if (fragment.errorDialog != null) {
                            fragment.dialogManager.dismissDialog();
                            fragment.errorDialog = null;
                        }
                    } else {
                        if (fragment.dialogManager != null)
                        {
                            // Close old dialog
                            if (fragment.errorDialog != null) {
                                fragment.dialogManager.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            // Open new dialog
                            fragment.showErrorFragmentDialog15();
                        }
                    }
                    break;
                }
                // Cleanup sent from onButtonClicked: it resets the AppState selected index to 0
                // and closes the error dialog. The default case ignores all other codes.
                case 3:
                {
                    AppState.setSelectedIndex(0);
                    // Clean up dialogs
                    if (fragment.dialogManager != null) {
                        fragment.dialogManager.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;
                }
                default:{
                    return;
                }
            }
        }
    }

    /**
     * Handler for direct timer timeout messages
     */
    private static class SettingDirectTimerHandler extends Handler
    {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<SettingMainFragment> fragmentRef = null;

        SettingDirectTimerHandler(MainActivity activity, SettingMainFragment fragment)
        {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MainActivity fragmentActivity = activityRef.get();
            SettingMainFragment fragment = fragmentRef.get();
            if ((fragmentActivity == null) || (fragment == null)) return;

            Log2.debug("SettingMainFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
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

    /**
     * Send message to handler
     */
    private boolean sendToHandler(Message msg)
    {
        // Drops the message while fragmentHandler is null, which is the case before onCreateView
        // and after releaseViews. The result is false in every case.
        boolean bRet = false;
        if (fragmentHandler != null)
            fragmentHandler.sendMessage(msg);
        return bRet;
    }

    /**
     * Release all resources and listeners
     */
    private void releaseViews()
    {
        // Runs from onDestroy after isPaused. It dereferences the layouts, the timer, the back
        // button and the root view without null checks, so it depends on onCreateView having run
        // first. Clearing the click, key and timer listeners removes callbacks that capture this
        // fragment.
        if (dialogManager != null) {
            dialogManager.setListener(null);
            dialogManager = null;
        }

        printSettingLayout.setOnClickListener( null );
        scanSettingLayout.setOnClickListener( null );
        deviceSettingLayout.setOnClickListener( null );
        // The timer listener is cleared here, before printerStateManager is nulled further down.
        printerStateManager.setListener(null);
        backButton.setOnClickListener( null );
        rootView.setOnKeyListener( null );
        fragmentHandler = null;
        layoutInflater = null;
        container = null;
        printerStateManager = null;
        directTimerHandler = null;
        printerNameText = null;
        printSettingLayout = null;
        scanSettingLayout = null;
        deviceSettingLayout = null;
        backButton = null;
        rootView = null;
    }

    /**
     * Show error dialog for SettingMainFragment
     */
    private void showErrorFragmentDialog15()
    {
        Log2.debug("SettingMainFragment", "showErrorFragmentDialog() called.");

        // Needs activity, layoutInflater, container and dialogManager, so it works only after
        // onCreateView and before releaseViews. The handler nulls errorDialog first when it wants
        // a fresh dialog.
        if (errorDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View dialog = layoutInflater.inflate(R.layout.fragment_error, container, false);
            builder.setView(dialogManager.bindViews(dialog));
            errorDialog = builder.create();
            dialogManager.showDialog(errorDialog);
        }
        else {
            Log2.debug("SettingMainFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Clean up dialogs when paused
     */
    private void isPaused()
    {
        // Dismiss normal dialogs
        if (dialogManager != null) {
            // The controller closes its dialog, and then the fragment's own dialogs are dismissed
            // and cleared, so the next error can build a new dialog past the null guard.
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
     * Stores the inflater and container for later error dialogs, registers the controller
     * listener, and builds the menu and connection display. The handlers and the timer listener
     * are set up near the end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log2.debug("SettingMainFragment", "onCreateView called.");

        // Store references for error dialog
        layoutInflater = inflater;
        this.container = container;
        activity = getMainActivity();

        // === Setup Dialog Manager ===
        dialogManager = DialogController.getInstance();
        dialogManager.setListener(dialogListener);

        // === Get Printer Info ===
        printerInfo = getPrinter(getCurrentPrinterIndex());

        // === Inflate Layout ===
        rootView = inflater.inflate(R.layout.fragment_settingmain, container, false);

        // === UI Setup ===
        printerNameText = (TextView)rootView.findViewById(R.id.tv_printer_name);

        // Configure font sizing
        float fontSize = printerNameText.getTextSize() + 8;
        // getTextSize is in pixels; 8 px are added before scaling, and the result is set in
        // pixels. For example, 20 px with a getScale() of 2 gives (20 + 8) * 2 = 56 px.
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
        // An icon id of 0, which also results when printerInfo is null, keeps the layout's default
        // image.
        if (imageId != 0) {
            iv.setImageResource(imageId);
        }

        // Configure ready-to-print text
        TextView readytoprint = (TextView)rootView.findViewById(R.id.tv_readytoprint);
        readytoprint.setTextSize(TypedValue.COMPLEX_UNIT_PX, readytoprint.getTextSize() * getScale());

        // === Settings Button Layout ===
        // Calculate button height
        int rotation = getRotation();
        // Integer arithmetic takes 8 percent of getRotation(), truncated. If getRotation() returns
        // 1920, the height is 15360 / 100 = 153 px.
        buttonHeight = ( rotation * 8) / 100;

        // Print setting layout
        printSettingLayout = (RelativeLayout)rootView.findViewById(R.id.rl_print_setting);
        // The same height is written into each entry's existing LayoutParams and reapplied with
        // setLayoutParams so the layout uses it.
        ViewGroup.LayoutParams paramsprint = printSettingLayout.getLayoutParams();
        paramsprint.height = buttonHeight;
        printSettingLayout.setLayoutParams( paramsprint );
        printSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                startFragment(PrintSettingFragment.class, null);
            }
        });

        // Scan setting layout
        scanSettingLayout = (RelativeLayout)rootView.findViewById(R.id.rl_scan_setting);
        ViewGroup.LayoutParams paramsscan = scanSettingLayout.getLayoutParams();
        paramsscan.height = buttonHeight;
        scanSettingLayout.setLayoutParams( paramsscan );
        scanSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                startFragment(ScanSettingMainFragment.class, null);
            }
        });

        // Device setting layout
        deviceSettingLayout = (RelativeLayout)rootView.findViewById(R.id.rl_device_setting);
        ViewGroup.LayoutParams params = deviceSettingLayout.getLayoutParams();
        params.height = buttonHeight;
        deviceSettingLayout.setLayoutParams( params );
        deviceSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                startFragment(DeviceSettingFragment.class, null);
            }
        });

        // Device setting is shown only when the printer supports it
        if(printerInfo != null && printerInfo.hasColor() == true)
        {
            // The entry is visible only when printerInfo exists and hasColor() is true. INVISIBLE,
            // unlike GONE, keeps the entry's space in the layout.
            deviceSettingLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            deviceSettingLayout.setVisibility(View.INVISIBLE);
        }

        // === Setting Labels ===
        TextView printSettingTextView = (TextView)rootView.findViewById(R.id.tv_print_setting);
        TextView scanSettingTextView = (TextView)rootView.findViewById(R.id.tv_scan_setting);
        TextView deviceSettingTextView = (TextView)rootView.findViewById(R.id.tv_device_setting);

        // textSizeScaled is computed from the print label before that label is resized, and
        // baseTextSize keeps the unscaled pixel size for the connection texts. For example, a 30
        // px base with a scale of 1.2 gives 36 px labels, a connection title of (30 - 8) * 1.2 =
        // 26.4 px and a connection state of (30 + 2) * 1.2 = 38.4 px.
        textSizeScaled = printSettingTextView.getTextSize() * getScale();
        float baseTextSize = printSettingTextView.getTextSize();
        printSettingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeScaled);
        scanSettingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeScaled);
        deviceSettingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeScaled);

        // === Connection State ===
        TextView setting_connectiontitle = (TextView)rootView.findViewById(R.id.connection_title);
        float fontSize_connectiontitle = baseTextSize - 8;
        setting_connectiontitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize_connectiontitle * getScale());

        TextView setting_connectionstate = (TextView)rootView.findViewById(R.id.connection_state);
        float fontSize_connectionstate = baseTextSize + 2;
        setting_connectionstate.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize_connectionstate * getScale());

        // Determine connection mode text
        String setting_connectionText = null;
        // With no printer name, the first entry of the connectionmode array is used. Otherwise
        // getPageCount() indexes the array directly, so it must be within the array's bounds.
        // Either text is lowercased using the default locale.
        String[] connectionList = getResources().getStringArray(R.array.connectionmode);
        if(SmartSelectedName == null) {
            setting_connectionText = connectionList[0];
            setting_connectionText = setting_connectionText.toLowerCase(); // 小文字に変える
        }
        else {
            setting_connectionText = connectionList[getPageCount()];
            setting_connectionText = setting_connectionText.toLowerCase(); // 小文字に変える
        }
        setting_connectionstate.setText(setting_connectionText);

        // Set connection mode icon
        ImageView connectionImageView = (ImageView) rootView.findViewById(R.id.iv_connectionImage);
        // A getPageCount() of 1 shows connection_icon, 2 shows direct_icon, and any other value
        // clears the image.
        switch(getPageCount())
        {
            case 1:
            {
                connectionImageView.setImageResource(R.drawable.connection_icon);
                break;
            }
            case 2:
            {
                connectionImageView.setImageResource(R.drawable.direct_icon);
                break;
            }
            default:
            {
                connectionImageView.setImageDrawable(null);
                break;
            }
        }

        // === Setup Handlers ===
        fragmentHandler = new SettingFragmentHandler(activity, this);

        // === Setup Timers ===
        printerStateManager = DirectTimer.getInstance();
        // The timeout callback only posts what=1. SettingDirectTimerHandler, created next, builds
        // the alert on the thread whose Looper it was created on.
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
        directTimerHandler = new SettingDirectTimerHandler(activity, this);

        // === Back Button ===
        backButton = (TextView)rootView.findViewById(R.id.tv_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Setting back to last screen
                navigateWithBundle(null);
            }
        });

        // Back key handling with keyboard focus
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
                    Log2.debug("SettingMainFragment","BackKey Event 2");
                    // Setting back to last screen
                    navigateWithBundle(null);
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Reset MainActivity when returning to this screen
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log2.debug("SettingMainFragment", "onResume called");
        // Refreshes the cached dialog Context when the fragment returns to the foreground; a null
        // result keeps the previous reference.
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
        Log2.debug("SettingMainFragment", "onPause called");

        // Handle dialogs when leaving screen
        isPaused();
    }

    /**
     * Release resources on Fragment destruction
     */
    @Override
    public void onDestroy()
    {
        // isPaused must run before releaseViews, because releaseViews nulls dialogManager and
        // isPaused uses it to dismiss the controller's dialog.
        super.onDestroy();
        Log2.debug("SettingMainFragment", "onDestroy called");

        // Dismiss dialogs
        isPaused();

        // Release resources
        releaseViews();
    }
}
