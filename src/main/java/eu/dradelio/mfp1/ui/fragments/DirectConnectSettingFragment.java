/*
 * Shows and changes the printer's direct connection time. onCreateView registers listeners, shows
 * a modal progress dialog and queues command 100. A response with code 24 fills savedSettings, and
 * its fifth field is mapped to a list index and shown. Tapping the time row opens a single-choice
 * list. Tapping the image maps the chosen index to 5, 10, 60 or 0 and, when that differs from the
 * loaded value, queues command 102 under a 20 second timeout. Responses, timers and dialog-state
 * callbacks post message codes to two handlers, which do the dialog and navigation work; onPause
 * and onDestroy dismiss dialogs and cancel timers.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * DirectConnectSettingFragment
 *    Settings > DirectConnectTime
 *
 *    Manage "Direct Connect time".
 *
 */
public class DirectConnectSettingFragment extends BaseFragment {
    /**
     * Log tag; the static handlers also read it through their fragment reference.
     */
    private final String tag = "DirectConnectSettingFragment";
    private MainActivity activity = null;
    private SettingsManager2 stateManager = null;
    private PrintSettings resourceHelper = null;
    private WifiNetwork preferences = null;
    private View currentView = null;
    /**
     * Unscaled button font size in pixels, set in onCreateView; the choice-list adapter reuses it
     * so rows match the button, and falls back to each row's own size while it is still 0.
     */
    private float baseTextSize = 0;
    private int status = 0;

    /**
     * DirectTimer singleton; its timeout listener only posts code 1 to timerHandler.
     */
    private DirectTimer settingsManager = null;


    /**
     * Receives codes 1, 3, 4, 5, 6 and 7 through sendToHandler; once releaseResources nulls it,
     * posted messages are dropped.
     */
    private FragmentHandler fragmentHandler = null;
    private Thread worker=null;

    private boolean busy = false;

    // DirectConnectTime values
    private final int TIME_OFF = 5;
    /**
     * These are the values sent with command 102: list index 0 maps to 5, 1 to 10, 2 to 60, and
     * any other index to TIME_NONE.
     */
    private final int TIME_SHORT = 10;
    private final int TIME_LONG = 60;
    private final int TIME_NONE = 0;                // for UNKNOWN state

    /**
     * DialogController singleton that builds and shows the error dialog; its getState() decides in
     * code 1 whether that dialog is shown or dismissed.
     */
    DialogController connectionManager = null;
    LayoutInflater layoutInflater = null;
    ViewGroup container = null;
    private DirectTimerHandler timerHandler = null;      // Handles direct connection timer messages

    /**
     * Set in onCreateView to 8 percent of getRotation() using integer arithmetic, so 1920 gives
     * 15360 / 100 = 153.
     */
    private int listHeight = 0;

    // Layouts
    private View rootView;
    RelativeLayout titleLayout = null;
    RelativeLayout hintLayout = null;
    RelativeLayout bottomLayout = null;
    TextView backButton = null;
    Spinner timeSpinner = null;

    /**
     * NpaCommand singleton; responseListener is added in onCreateView and removed in
     * releaseResources.
     */
    NpaCommand connectService = null;

    private AlertDialog timeChoiceDialog = null;
    private AlertDialog errorDialog = null;
    private AlertDialog timeoutDialog = null;

    /**
     * Filled from a code 24 response, split on commas into at most six fields, the sixth keeping
     * any remaining commas; field 4 holds the time.
     */
    private String[] savedSettings;        // saved WiFi-settings
    private ProgressDialog getSettingDialog = null;
    private ProgressDialog nowSettingDialog = null;
    private AlertDialog settingResultDialog = null;
    /**
     * timeoutTimer bounds the wait for the save result; completeTimer closes the success dialog.
     * Both are cleared from their own timer threads as well as from the main thread.
     */
    private Timer timeoutTimer = null;
    private Timer completeTimer = null;
    /**
     * 20 * 1000 = 20000 ms to wait for the save reply; 4 * 1000 = 4000 ms before the success
     * dialog closes.
     */
    private final int NOW_TIMEOUT_MS = 20 * 1000;
    private final int COMPLETE_DELAY_MS = 4 * 1000;

    /**
     * Position in timeOptions: 0 to 2 for the known times and 3 for an unrecognised loaded value.
     */
    private int selectedTimeIndex;
    private String[] timeOptions;
    private TextView timeValueView;

    /**
     * savedTime is the value loaded from the printer and selectedTime the value about to be sent;
     * equal values skip the command.
     */
    private int savedTime = 0;                  // Save parameters for comparison.
    private int selectedTime = 0;


    /**
     * Sets the tag field inherited from BaseFragment, which is separate from this class's own tag
     * field.
     */
    public DirectConnectSettingFragment() {
        super.tag = "DirectConnectSettingFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(tag, "onCreateView called.");
        System.gc();
        activity = getMainActivity();
        stateManager = SettingsManager2.getInstance();
        resourceHelper = PrintSettings.getInstance();
        preferences = WifiNetwork.getInstance(activity);
        layoutInflater = inflater;
        this.container = container;

        // Initialization of connection manager
        connectionManager = DialogController.getInstance();
        // Registered before any command is queued, so dialog-state changes during loading already
        // reach fragmentHandler through connectionListener.
        connectionManager.setListener(connectionListener);

        // Inflate layout from xml.
        rootView = inflater.inflate(R.layout.fragment_directconnecttimesetting, container, false);
        currentView = rootView;

        // Service manager setting
        connectService = NpaCommand.getInstance();
        // The callback is added before command 100 is queued at the end of this method, so the
        // code 24 reply cannot arrive unobserved.
        connectService.addCallback(responseListener);
        getPrinter(getCurrentPrinterIndex());

        //Load options from strings.xml
        ArrayList<String> list = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.direct_connect_time)));
        // Options come from the direct_connect_time array; isPaused can select index 3, so the
        // array needs at least four entries.
        timeOptions = list.toArray(new String[list.size()]);

        // Initialize font size
        TextView settingTitle = (TextView)rootView.findViewById(R.id.tv_setting_title);
        TextView settingLabel = (TextView)rootView.findViewById(R.id.tv_setting_hint);
        TextView passwordLabel = (TextView)rootView.findViewById(R.id.tv_time);
        timeValueView = (TextView)rootView.findViewById(R.id.tv_time_value);
        TextView settingButton = (TextView)rootView.findViewById(R.id.tv_setting_btn);
        // Sizes are in pixels and derived from the title; a 38 px title gives 50 for the title, 40
        // for the button and 30 for hints, each multiplied by getScale() when applied.
        float settingTitleFontSize = settingTitle.getTextSize()+12;
        float settingButtonFontSize = 4*settingTitleFontSize/5;
        float settingHintFontSize = 3*settingTitleFontSize/5;
        // Stores the size before scaling, because the adapter applies getScale() itself.
        baseTextSize = settingButtonFontSize;
        settingTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, settingTitleFontSize * getScale());
        settingLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, settingHintFontSize * getScale());
        passwordLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, settingHintFontSize * getScale());
        timeValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, settingHintFontSize * getScale());
        // Left empty until the code 24 reply is applied by isPaused.
        timeValueView.setText("");
        settingButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, settingButtonFontSize * getScale());

        // Colored label
        AppUtils.applyRoundBorderOnLayout(settingButton, getResources().getColor(R.color.brand_trade));

        listHeight = getRotation() * 8/100;
        // Index 0 is only a placeholder; isPaused replaces it with the index matching the loaded
        // value.
        selectedTimeIndex = 0;                  //default indicates TIME_OFF option

        LinearLayout timeLayout = (LinearLayout)rootView.findViewById(R.id.ll_time);
        timeLayout.setClickable(true);
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh adapter is built on every tap, so the check marks reflect the current
                // selectedTimeIndex.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(AppState.getMainActivity(), R.layout.check_mark_list_dialog, timeOptions){
                    @Override
                    public android.view.View getView(int position, View convertView, ViewGroup parent) {
                        CheckedTextView view = (CheckedTextView)super.getView(position, convertView, parent);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize!=0 ? baseTextSize : view.getTextSize())*getScale());
                        // Each row draws its own check mark image: the filled mark for the
                        // selected position and the empty one for all others.
                        view.setCheckMarkDrawable(position == selectedTimeIndex ? R.drawable.checkmark_list : R.drawable.checkmark_list_none);
                        return view;
                    };
                };

                timeChoiceDialog = new AlertDialog.Builder(AppState.getMainActivity())
                        .setSingleChoiceItems(adapter, selectedTimeIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing only updates the index and label; nothing is sent until
                                // the image is tapped.
                                selectedTimeIndex = which;
                                timeValueView.setText(timeOptions[selectedTimeIndex]);
                                if(timeChoiceDialog != null){
                                    timeChoiceDialog.dismiss();
                                }
                            }
                        })
                        .show();
            }
        });

        ImageView imageView = (ImageView)rootView.findViewById(R.id.iv_setting);
        imageView.setClickable(true);
        imageView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The null check covers taps after releaseResources has cleared connectService.
                if(connectService != null){

                    // Example: index 2 sets selectedTime to 60; index 3 or any other value sets 0.
                    switch (selectedTimeIndex){
                        case 0:
                            selectedTime = TIME_OFF;
                            break;
                        case 1:
                            selectedTime = TIME_SHORT;
                            break;
                        case 2:
                            selectedTime = TIME_LONG;
                            break;
                        default:
                            selectedTime = TIME_NONE;
                            break;
                    }

                    // If the printer reported 10 and index 1 is still chosen, both are 10, so no
                    // dialog is shown and no command is sent.
                    if (savedTime == selectedTime) {
                        Log2.debug(tag, "No need to save set values = " + selectedTime);
                        return;
                    }

                    // The progress dialog and its 20 second timer are started before the command
                    // is queued, so the code 5 or 6 handler finds a timer to cancel.
                    showNowSettingDialog11();

                    Log2.debug(tag, "Send setDirConnTime values = " + selectedTime);
                    // Command 102 carries the new time; the printer's reply arrives as code 54,
                    // where switches[0] reports success.
                    connectService.queueNumericCommand(102, selectedTime, getErrorMessage());
                }
            }
        });

        // Handler initialization to handle main-messages for this fragment
        fragmentHandler = new FragmentHandler(activity, this);

        // Initialize the DirectTimer instance and register callback listener
        settingsManager = DirectTimer.getInstance();
        // Only a message is posted here, so the timeout dialog is built on the main thread by
        // timerHandler.
        settingsManager.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Runs on the timer's thread: only a message is posted here.
                Message msg = Message.obtain();
                msg.what = 1;
                // timerHandler is assigned after this listener is registered and is nulled in
                // releaseResources, so an early or late timeout is dropped.
                if (timerHandler != null) timerHandler.sendMessage(msg);
            }
        });

        // Handler initialization to handle time-over messages for this fragment
        timerHandler = new DirectTimerHandler(activity, this);

        // Back button handler
        backButton = (TextView)rootView.findViewById(R.id.tv_backbtn);
        // Back navigation passes no bundle.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateWithBundle(null);
            }
        });

        // Set up Hard-Key control
        rootView.setFocusableInTouchMode(true);
        // The root view must be focusable and focused for hardware key events to reach onKey.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one press navigates once; returning true
                // consumes the key, while other keys fall through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    Log2.debug(tag, "BackKey Event 2");
                    navigateWithBundle(null);
                    return true;
                }
                return false;
            }
        });

        // Connecting to printer --> Load direct settings.
        showGetSettingDialog11();            // Dialog of "now connecting" (Modal)
        // Command 100 asks for the settings; the reply arrives as code 24 and ends in isPaused
        // through message 4.
        connectService.queueCommand(100, getErrorMessage());

        return rootView;
    }

    // Applies the loaded direct connection time to the view
    void isPaused() {
        // Runs on the main thread from message code 4 and expects savedSettings to hold at least
        // five fields. A missing or non-numeric field 4 defaults to 10, which selects index 1.
        savedTime = parseIntOrDefault(savedSettings[4], 10);   // Saved Direct connection time
        // Maps 5, 10 and 60 to indexes 0, 1 and 2; any other value, such as 30, selects index 3.
        switch (savedTime) {
            case 5:
                selectedTimeIndex = 0;
                break;
            case 10:
                selectedTimeIndex = 1;
                break;
            case 60:
                selectedTimeIndex = 2;
                break;
            default:
                selectedTimeIndex = 3;
        }

        timeValueView.setText(timeOptions[selectedTimeIndex]);
    }

    /**
     * Every exception from parsing is caught, so null, "abc" or " 10" (parseInt does not trim
     * spaces) all return defVal.
     */
    private int parseIntOrDefault(String strVal, int defVal) {
        int val = defVal;
        try {
            val = Integer.parseInt(strVal);
        } catch (Exception e) {
            // Keep the default value.
        }
        return val;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug(tag, "onResume called");
        // Refreshes the cached activity only when one is available, keeping the old reference
        // otherwise.
        if (getMainActivity() != null) {
            activity = getMainActivity();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(tag, "onPause called");
        // Dismisses every dialog and cancels both timers; a save reply that arrives later can
        // still post codes 5 or 6.
        dismissDialogs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(tag, "onDestroy called");
        dismissDialogs();
        // Runs after dismissDialogs so listeners are removed and references cleared only once no
        // dialog still needs them.
        releaseResources();
        System.gc();
    }

    /**
     * Always returns false, even when the message was posted; with no handler the message is
     * dropped.
     */
    private boolean sendToHandler(Message msg) {
        if (fragmentHandler != null) {
            fragmentHandler.sendMessage(msg);
        }
        return false;
    }

    // Handler clazz
    private static class FragmentHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<DirectConnectSettingFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, DirectConnectSettingFragment fragment) {
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<DirectConnectSettingFragment>(fragment);
        }

        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            DirectConnectSettingFragment fragment = fragmentRef.get();
            if (activity != null && fragment != null) {
                Log2.debug(fragment.tag, "FragmentHandler.handleMessage() msg.what=" + msg.what);
                switch (msg.what) {
                    case 1:
                        // Code 1 comes from connectionListener.onStateChanged. A non-zero state
                        // replaces any open error dialog with a new one; state 0 only dismisses
                        // it. With no connectionManager nothing is shown.
                        if ((fragment.connectionManager == null) || (fragment.connectionManager.getState() != 0)) {
                            if (fragment.connectionManager != null) {
                                if (fragment.errorDialog != null) {
                                    fragment.connectionManager.dismissDialog();
                                    fragment.errorDialog = null;
                                }
                                fragment.showErrorFragmentDialog24();
                            }
                            break;
                        }
                        if (fragment.errorDialog != null) {
                            fragment.connectionManager.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        break;
                    // Code 4 follows a code 24 reply: the loading dialog closes and the loaded
                    // time is applied to the view.
                    case 4:
                        // Dismiss Now connecting dialog
                        if (fragment.getSettingDialog != null) {
                            fragment.getSettingDialog.dismiss();
                            fragment.getSettingDialog = null;
                        }
                        // Load settings once acquiring device settings has finished
                        fragment.isPaused();
                        break;
                    // Code 5 is a successful save: the progress dialog and timeout are cleared,
                    // then the success dialog starts its own 4 second close timer.
                    case 5:
                        //Dismiss Now setting dialog
                        if (fragment.nowSettingDialog != null) {
                            fragment.nowSettingDialog.dismiss();
                            fragment.nowSettingDialog = null;
                        }
                        // Stop timeout timer
                        Timer savedTimer = fragment.timeoutTimer;
                        if (savedTimer != null) {
                            savedTimer.cancel();
                            fragment.timeoutTimer = null;
                        }
                        fragment.showSettingCompleteDialog11();
                        break;
                    // Code 6 comes from a failed reply or from the 20 second timeout; the failure
                    // dialog is shown whether or not the progress dialog was still open.
                    case 6:
                        if (fragment.nowSettingDialog != null) {
                            //Dismiss Now setting dialog
                            fragment.nowSettingDialog.dismiss();
                            fragment.nowSettingDialog = null;
                            // Continue below.
                        }
                        // Stop timeout timer
                        Timer failedTimer = fragment.timeoutTimer;
                        if (failedTimer != null) {
                            failedTimer.cancel();
                            fragment.timeoutTimer = null;
                        }
                        fragment.showSettingFailedDialog12();
                        break;
                    // Code 7 is posted by completeTimer: the success dialog closes and the
                    // fragment navigates back.
                    case 7:
                        if (fragment.settingResultDialog != null) {
                            fragment.settingResultDialog.dismiss();
                            fragment.settingResultDialog = null;
                        }
                        fragment.navigateWithBundle(null);
                        break;
                    // Code 3 follows any error-dialog button: the selected index in AppState is
                    // reset to 0 and the error dialog is closed.
                    case 3:
                        AppState.setSelectedIndex(0);
                        if (fragment.connectionManager != null) {
                            fragment.connectionManager.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
    /**
     * Shows the direct-connection timeout dialog for code 1; pressing OK finishes the whole
     * activity.
     */
    private static class DirectTimerHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<DirectConnectSettingFragment> fragmentRef = null;


        DirectTimerHandler(MainActivity activity, DirectConnectSettingFragment fragment) {
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<DirectConnectSettingFragment>(fragment);
        }
        public void handleMessage(Message msg){     //show time out message
            MainActivity activity = activityRef.get();
            DirectConnectSettingFragment fragment = fragmentRef.get();
            if(activity != null && fragment != null){
                Log2.debug(fragment.tag, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
                switch(msg.what){
                    case 1:
                        // A new dialog is built for each code 1 message, replacing the reference
                        // held in timeoutDialog.
                        fragment.timeoutDialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.alert_direct_timeover_title)
                                .setMessage(R.string.alert_direct_timeover_message)
                                .setPositiveButton(activity.getResources().getText(R.string.ok), new AlertDialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MainActivity activity = (MainActivity)activityRef.get();
                                        if(activity != null) {
                                            activity.finish();
                                        }
                                    }

                                })
                                .show();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each field is nulled after dismiss or cancel, so running this in onPause and again in
     * onDestroy does nothing the second time.
     */
    private void dismissDialogs() {
        if (connectionManager != null) {
            connectionManager.dismissDialog();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
            timeoutDialog = null;
        }
        if (getSettingDialog != null) {
            getSettingDialog.dismiss();
            getSettingDialog = null;
        }
        if (nowSettingDialog != null) {
            nowSettingDialog.dismiss();
            nowSettingDialog = null;
        }
        // Copied locally because the timer thread also clears timeoutTimer.
        Timer t = timeoutTimer;
        if (t != null) {
            t.cancel();
            timeoutTimer = null;
        }
        if (settingResultDialog != null) {
            settingResultDialog.dismiss();
            settingResultDialog = null;
        }
        Timer c = completeTimer;
        if (c != null) {
            c.cancel();
            completeTimer = null;
        }
        if (timeChoiceDialog != null) {
            timeChoiceDialog.dismiss();
            timeChoiceDialog = null;
        }
    }

    /**
     * Unregisters the response, error and timeout listeners so callbacks no longer reach this
     * fragment, then drops view and helper references.
     */
    private void releaseResources() {
        if (connectService != null) {
            connectService.removeCallback(responseListener);
            connectService = null;
        }
        if (connectionManager != null) {
            // The cast picks the setListener overload taking an ErrorListener.
            connectionManager.setListener((DialogController.ErrorListener)null);
            connectionManager = null;
        }
        if (settingsManager != null) {
            settingsManager.setListener(null);
            settingsManager = null;
        }
        stateManager = null;
        resourceHelper = null;
        preferences = null;
        currentView = null;
        fragmentHandler = null;
        worker = null;
        layoutInflater = null;
        container = null;
        timerHandler = null;
        titleLayout = null;
        hintLayout = null;
        bottomLayout = null;
        backButton = null;
        rootView = null;
    }
    @SuppressWarnings("deprecation")
    private void showGetSettingDialog11() {
        Log2.debug(tag, "showGetSettingDialog() called.");
        if (getSettingDialog == null) {
            Resources res = activity.getResources();
            getSettingDialog = new ProgressDialog(activity);
            getSettingDialog.setIndeterminate(true);
            getSettingDialog.setTitle("");
            getSettingDialog.setMessage(res.getText(R.string.get_wifi_info));
            getSettingDialog.setCancelable(false);
            getSettingDialog.setButton(
                    DialogInterface.BUTTON2,
                    res.getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getSettingDialog = null;
                            navigateWithBundle(null);                    // Return to settings menu
                        }
                    });
            getSettingDialog.show();
        } else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    @SuppressWarnings("deprecation")
    private void showNowSettingDialog11() {
        Log2.debug(tag, "showNowSettingDialog() called.");
        if (nowSettingDialog == null) {
            // Now setting dialog
            nowSettingDialog = new ProgressDialog(activity);
            nowSettingDialog.setIndeterminate(true);
            nowSettingDialog.setTitle("");
            nowSettingDialog.setMessage(activity.getResources().getText(R.string.settings_message));
            nowSettingDialog.setCancelable(false);
            nowSettingDialog.show();
            final Timer timer = new Timer();
            timeoutTimer = timer;
            timeoutTimer.schedule(new TimerTask() {
                public void run() {
                    // Give up waiting for the response after the timeout.
                    timer.cancel();
                    timeoutTimer = null;

                    // Clear queued commands.
                    if (connectService != null) {
                        connectService.clearCommandQueue();
                    }
                    // Send a failure message
                    Message msg = Message.obtain();
                    msg.what = 6;
                    sendToHandler(msg);
                }
            }, NOW_TIMEOUT_MS);
        } else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    @SuppressWarnings("deprecation")
    private void showSettingCompleteDialog11() {
        Log2.debug(tag, "showSettingCompleteDialog() called.");

        if (settingResultDialog == null) {
            // rootView is null only after releaseResources, so the layout is inflated again to
            // supply a parent for the dialog view.
            if (rootView == null) {
                // Inflate layout from xml.
                rootView = layoutInflater.inflate(R.layout.fragment_directconnecttimesetting, container, false);
            }
            // Build Custom-View
            ViewGroup viewGroup = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            View dialogView = layoutInflater.inflate(R.layout.custom_alert, viewGroup);
            TextView tvMessage = (TextView) dialogView.findViewById(R.id.message);
            tvMessage.setText(R.string.settings_complete);

            // Build AlertDialog
            settingResultDialog = new AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .setCancelable(false)
                    .show();
            final Timer timer = new Timer();
            completeTimer = timer;
            completeTimer.schedule(new TimerTask() {
                public void run() {
                    // Dismiss the complete message dialog after 4 seconds.
                    timer.cancel();
                    completeTimer = null;
                    Message msg = Message.obtain();
                    msg.what = 7;
                    sendToHandler(msg);
                }
            }, COMPLETE_DELAY_MS);
        } else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    @SuppressWarnings("deprecation")
    private void showSettingFailedDialog12() {
        Log2.debug(tag, "showSettingFailedDialog() called.");

        if (settingResultDialog == null) {
            if (rootView == null) {
                // Inflate layout from xml.
                rootView = layoutInflater.inflate(R.layout.fragment_directconnecttimesetting, container, false);
            }
            // Build Custom-View
            ViewGroup viewGroup = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            View dialogView = layoutInflater.inflate(R.layout.custom_alert, viewGroup);
            TextView tvMessage = (TextView) dialogView.findViewById(R.id.message);
            tvMessage.setText(R.string.settings_error);

            // Build AlertDialog
            settingResultDialog = new AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            settingResultDialog = null;
                        }
                    })
                    .show();
        } else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    @SuppressWarnings("deprecation")
    private void showErrorFragmentDialog24() {
        Log2.debug(tag, "showErrorFragmentDialog() called.");

        // Use Alert dialog class.
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View errorView = layoutInflater.inflate(R.layout.fragment_error, container, false);
            View dialogView = connectionManager.bindViews(errorView);
            builder.setView(dialogView);
            // Show dialog with controller.
            errorDialog = builder.create();
            connectionManager.showDialog(errorDialog);
        } else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Forwards DialogController events to fragmentHandler: state changes as code 1 and button
     * clicks as code 3.
     */
    DialogController.ErrorListener connectionListener
            = new DialogController.ErrorListener(){
        @Override
        public void onStateChanged() {
            // Callback from DialogController.
            Message msg = Message.obtain();
            msg.what = 1;
            sendToHandler(msg);
        }
        @Override
        public void onButtonClicked(int name, int state) {
            // Callback from DialogController.
            Message msg = Message.obtain();
            msg.what = 3;
            sendToHandler(msg);
            Class<? extends BaseFragment> nextFragment = null;
            if (state == 1) {
                switch (name) {
                    case 0:
                        startScan();
                        stopScan();
                        nextFragment = BootFragment.class;
                        break;
                    case 1:
                        setActivityFlag(true);
                        refreshStatus();
                        break;
                    default :
                        break;
                }
            }
            if (nextFragment != null){
                startFragment(nextFragment, null);
            }
        }
    };

    /**
     * Handles the printer's replies: code 24 answers command 100 and code 54 answers command 102.
     * UI work is done only through posted messages.
     */
    NpaCommand.NpaCallback responseListener = new NpaCommand.NpaCallback() {
        @Override
        public void onResponse(int code, String[] params, int[] values, boolean[] switches) {
            Message msg;
            switch (code) {
                case 24: {
                    // A limit of 6 keeps at most six fields; for "a,b,c,d,30,e,f" field 4 is "30"
                    // and field 5 is "e,f".
                    savedSettings = params[0].split(",", 6);    // Return the related settings.
                    msg = Message.obtain();
                    msg.what = 4;
                    sendToHandler(msg);
                    break;
                }
                case 54: {
                    msg = Message.obtain();
                    // switches[0] true posts code 5 for success; false posts code 6, the same path
                    // as the timeout.
                    if(switches[0]){
                        msg.what = 5;
                    } else {
                        msg.what = 6;
                    }
                    sendToHandler(msg);
                    break;
                }
                default:
                    break;
            }
        }
        @Override
        public void onEvent(String event, String value) {
            // Ignore
        }
    };
}
