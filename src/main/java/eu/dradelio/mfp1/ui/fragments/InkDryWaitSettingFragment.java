/*
 * Lets the user view and change one wait-time number from 0 to 20 seconds, reading it from the
 * printer when the screen opens and writing it back on request. onCreateView seeds the field from
 * the local settings store, queues a query through the shared NpaCommand instance and shows a
 * blocking progress dialog. printerCallback turns each reply into a result code and posts it to
 * FragmentHandler, which runs the state machine held in the state field (idle, fetching, writing)
 * and saves confirmed values under settings key 59. A write shows a progress dialog guarded by a
 * 20-second Timer, then either a success dialog that navigates back after 4 seconds or a failure
 * dialog that returns to idle. onPause closes dialogs and timers, onResume restores the writing
 * dialog, and onDestroy also detaches the printer, error and timeout listeners.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class InkDryWaitSettingFragment extends BaseFragment {
    // Processing states
    private static final int CMD_GET_SETTING = 1;
    /**
     * Together with CMD_GET_SETTING and STATE_IDLE, these are the values of the state field: 1
     * while the initial query is pending and 2 while a write is pending.
     */
    private static final int CMD_START_SETTING = 2;

    // Result codes, also sent as message types
    private static final int RESULT_SUCCESS = 1;
    /**
     * printerCallback posts its resultCode directly as msg.what, so these double as the first two
     * message types FragmentHandler handles; a resultCode of 0 means no reply yet.
     */
    private static final int RESULT_FAILED = 2;

    // Message types
    private static final int CMD_SETTING_OK = 11;
    /**
     * Write outcomes: CMD_SETTING_OK comes only from FragmentHandler after a successful reply,
     * while CMD_SETTING_FAILED also comes from the setting timer.
     */
    private static final int CMD_SETTING_FAILED = 12;
    /**
     * Posted by errorListener; the handler re-reads the DialogController state to decide whether
     * to rebuild or drop the error dialog.
     */
    private static final int MSG_ERROR_CHANGED = 20;
    private static final int MSG_ERROR_FINISHED = 21;
    /**
     * Posted by the completion timer after COMPLETE_DISPLAY_MS to close the success dialog and
     * leave the screen.
     */
    private static final int CMD_GOTO_OTHER_FRAGMENT = 22;

    /**
     * Used when settings key 59 holds nothing or unparseable text, and as the starting value of
     * waitTime and storedWaitTime.
     */
    private final int DEFAULT_WAIT_TIME = 5;
    private final int STATE_IDLE = 0; // State = idle

    /**
     * Inclusive upper bound, enforced by the plus button, the TextWatcher, the send check and the
     * reply parser; the lower bound is 0.
     */
    private final int MAX_WAIT_TIME = 20;

    private MainActivity activity = null;
    private SettingsManager2 settingsStore = null;
    private WifiNetwork printerInfo = null;
    private NpaCommand printerController = null;
    /**
     * DirectTimer singleton whose timeout listener forwards to directTimerHandler.
     */
    private DirectTimer eventBridge = null;
    private DirectTimerHandler directTimerHandler = null;
    /**
     * DialogController singleton; its state decides whether errorDialog is shown or dropped.
     */
    private DialogController errorDialogManager = null;

    private View rootView = null;
    private ImageView settingButton = null;
    private TextView settingButtonLabel = null;
    private EditText waitTimeInput = null;
    /**
     * Title text size times getScale(); the other text sizes in onCreateView are derived from it.
     */
    private float baseTextSize = 0.0f;
    /**
     * Set just before the TextWatcher rewrites the field itself, so the nested onTextChanged fired
     * by that setText skips processing and clears the flag again.
     */
    private boolean suppressTextWatcher = false; // Check if the text watcher should process changes

    /**
     * One of STATE_IDLE, CMD_GET_SETTING or CMD_START_SETTING; the settings button acts only while
     * idle, and FragmentHandler routes replies by this value.
     */
    private int state = STATE_IDLE;
    private int resultCode = 0; // result code of state
    /**
     * Kept within 0..MAX_WAIT_TIME by the buttons and the TextWatcher once the field changes; the
     * value loaded in onCreateView is not clamped.
     */
    private int waitTime = DEFAULT_WAIT_TIME; // Current wait time set by user
    /**
     * A write is sent only when waitTime differs from this value.
     */
    private int storedWaitTime = waitTime; // Stored wait time in settings store

    private FragmentHandler fragmentHandler = null;
    /**
     * Each dialog reference is non-null only while that dialog exists; the show methods check it
     * to avoid a second copy, and cancelAll dismisses and clears all of them.
     */
    private ProgressDialog getSettingDialog = null;
    private ProgressDialog settingDialog = null;
    private AlertDialog resultDialog = null;
    private AlertDialog errorDialog = null;
    private AlertDialog directTimeoutDialog = null;

    /**
     * Guards a pending write; cleared when the outcome is handled or by cancelAll.
     */
    private Timer settingTimer = null;
    /**
     * Delays navigation after the success dialog; cancelling it in cancelAll keeps the screen in
     * place.
     */
    private Timer completeTimer = null;

    /**
     * If no write outcome has been handled within this time, the timer clears the command queue
     * and reports failure.
     */
    private final int SETTING_TIMEOUT_MS = (20 * 1000); // Setting timeout = 20 sec
    private final int COMPLETE_DISPLAY_MS = (4 * 1000); // COMPLETE message display time = 4 sec
    /**
     * Kept from onCreateView to inflate dialog content later; cleared by isPaused.
     */
    private LayoutInflater inflater = null;
    private ViewGroup container = null;

    /**
     * Turns DialogController notifications into FragmentHandler messages, so dialog changes happen
     * in handleMessage.
     */
    DialogController.ErrorListener errorListener =
            new DialogController.ErrorListener() {
                public void onStateChanged ()
                {
                    Message msg = Message.obtain();
                    msg.what = MSG_ERROR_CHANGED;
                    postMessage(msg);
                }

                // Posts MSG_ERROR_FINISHED to close the error dialog before acting; a follow-up
                // runs only when nState is 1.
                public void onButtonClicked (int nResId, int nState)
                {
                    Class<? extends BaseFragment> clazz = null;
                    Message msg = Message.obtain();
                    msg.what = MSG_ERROR_FINISHED;
                    postMessage(msg);

                    if (nState == 1) {
    
                        // nResId 0 replaces this screen with BootFragment, nResId 1 stays and
                        // refreshes status, and any other id only closes the dialog.
                        switch (nResId) {
                        case 0:
                            startScan();
                            stopScan();
                            clazz = BootFragment.class;
                            break;
                        
                        case 1:
                            setActivityFlag(true);
                            // Update status
                            refreshStatus();
                            break;
                        }                    
                    }
                    
                    // clazz is set only in the nResId 0 branch.
                    if (clazz != null) {
                        startFragment(clazz, null);
                    }
                }
            };

    /**
     * Receives command replies from NpaCommand; only types 36 and 67 are handled, each reduced to
     * resultCode and posted as the message type so FragmentHandler can act on it with the current
     * state.
     */
    NpaCommand.NpaCallback printerCallback =
            new NpaCommand.NpaCallback() {
                public void onResponse (int nCmdType, String[] strArgs, int[] intArgs, boolean[]boolArgs)
                {
                    Log2.debug(tag, "call onCallback() from npaCallback.");
                    Log2.debug(tag, "npaCallback type = " + nCmdType);

                    int intRxValue = 0;
                    Message msg = Message.obtain();

                    switch (nCmdType) {

                    case 36: // Response carrying the wait time setting value
                        // Starts as failed so a null array, unparseable text or an out-of-range
                        // number all report failure; for example "7" parses to 7, inside 0..20, so
                        // both wait times become 7 and the result is success, while "25" leaves
                        // them untouched and reports failure.
                        resultCode = 2; // Failed
                        if (strArgs != null) {
                            try {
                                intRxValue = Integer.parseInt(strArgs[0]);
                                Log2.debug(tag, "intRxValue = " + intRxValue);
                                if ((intRxValue >= 0) && (intRxValue <= MAX_WAIT_TIME)) {
                                    storedWaitTime = intRxValue;
                                    waitTime = storedWaitTime;
                                    resultCode = 1; // Success
                                }
                            }
                            catch (NumberFormatException e) {
                            }
                        }
                        // resultCode is also read by FragmentHandler, so it is set before the
                        // message is posted.
                        msg.what = resultCode;
                        postMessage(msg);
                        break;

                    case 67: // Response to the wait time setting command
                        // Success only when the first boolean argument is true; a null array
                        // counts as failed.
                        resultCode = 2; // Failed
                        if (boolArgs != null) {
                            if (boolArgs[0] == true) {
                                resultCode = 1; // Success
                            }
                        }
                        msg.what = resultCode;
                        postMessage(msg);
                        break;

                    default:
                        break;
                    }
                }

                // Events are not used by this screen.
                public void onEvent(String strEventName, String strParam1)
                {
                }
            };

    /**
     * Sets the tag used as the log prefix by every Log2 call in this class.
     */
    public InkDryWaitSettingFragment() {
        tag = "InkDryWaitSettingFragment";
    }

    /**
     * Queues msg on FragmentHandler; returns false and drops the message once isPaused has cleared
     * the handler, so anything posted after onDestroy is discarded. Callers ignore the result.
     */
    private boolean postMessage (Message msg) {
        boolean ret = false;
        if (fragmentHandler != null) {
            fragmentHandler.sendMessage(msg);
            ret = true;
        }
        
        return ret;
    }

    /**
     * Dismisses the dialogs and cancels both timers, nulling each reference so the show methods
     * can create them again; state is left unchanged, which onResume relies on to restore the
     * writing dialog.
     */
    private void cancelAll ()
    {
        if (errorDialogManager != null) {
            errorDialogManager.dismissDialog();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (directTimeoutDialog != null) {
            directTimeoutDialog.dismiss();
            directTimeoutDialog = null;
        }
        if (getSettingDialog != null) {
            getSettingDialog.dismiss();
            getSettingDialog = null;
        }
        if (settingDialog != null) {
            settingDialog.dismiss();
            settingDialog = null;
        }
        // Reads the field into a local first because the timer task nulls settingTimer from its
        // own thread.
        Timer t = settingTimer;
        if (t != null) {
            t.cancel();
            settingTimer = null;
        }
        if (resultDialog != null) {
            resultDialog.dismiss();
            resultDialog = null;
        }
        Timer c = completeTimer;
        if (c != null) {
            c.cancel();
            completeTimer = null;
        }
    }

    /**
     * Shows the non-cancelable progress dialog for the initial query; its Cancel button leaves the
     * screen through navigateWithBundle(null) without changing state.
     */
    private void showGetSettingDialog5 ()
    {
        Log2.debug(tag, "showGetSettingDialog() called.");
        if (getSettingDialog == null) {
            final Resources resources = activity.getResources();

            getSettingDialog = new ProgressDialog(activity);
            getSettingDialog.setIndeterminate(true);
            getSettingDialog.setTitle("");
            getSettingDialog.setMessage(resources.getText(R.string.get_printer_info));
            getSettingDialog.setCancelable(false);
            getSettingDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                       resources.getText(R.string.cancel),
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialod, int which) {
                                               // Cleared here because the button closes the dialog
                                               // itself, so cancelAll does not dismiss it again.
                                               getSettingDialog = null;
                                               navigateWithBundle(null);
                                           }
                                       });
            getSettingDialog.show();
        }
        else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Shows the writing dialog and arms settingTimer; called when a write starts and again from
     * onResume if a write is still pending after a pause, which starts a fresh 20-second window.
     */
    private void showNowSettingDialog5 ()
    {
        Log2.debug(tag, "showNowSettingDialog() called.");
        if (settingDialog == null) {
            final Resources resources = activity.getResources();

            settingDialog = new ProgressDialog(activity);
            settingDialog.setIndeterminate(true);
            settingDialog.setTitle("");
            settingDialog.setMessage(resources.getText(R.string.settings_message));
            settingDialog.setCancelable(false);
            settingDialog.show();
            
            final Timer timer = new Timer();
            settingTimer = timer;
            // run executes on the Timer thread, so it only drops queued printer commands and posts
            // CMD_SETTING_FAILED; the handler then closes this dialog and shows the failure
            // dialog.
            settingTimer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    settingTimer = null;
                    if (printerController != null) {
                        printerController.clearCommandQueue();
                    }

                    Message msg = Message.obtain();
                    msg.what = CMD_SETTING_FAILED;
                    postMessage(msg);
                }
            }, SETTING_TIMEOUT_MS);
        }
        else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Shows a success dialog without buttons and starts completeTimer; after COMPLETE_DISPLAY_MS
     * it posts CMD_GOTO_OTHER_FRAGMENT, whose handler dismisses the dialog and leaves the screen.
     */
    private void showSettingCompleteDialog6 ()
    {
        Log2.debug(tag, "showSettingCompleteDialog() called.");
        if (resultDialog == null) {
            final ViewGroup root = (ViewGroup)rootView.findViewById(R.id.layout_about_root);
            final View view = inflater.inflate(R.layout.custom_alert, root);
            TextView message = (TextView)view.findViewById(R.id.message);
            message.setText(R.string.settings_complete);

            AlertDialog.Builder resultBuilder = new AlertDialog.Builder(activity);
            resultDialog = resultBuilder.setView(view)
                                        .setCancelable(false)
                                        .show();

            final Timer timer = new Timer();
            completeTimer = timer;
            completeTimer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    completeTimer = null;
                    Message msg = Message.obtain();
                    msg.what = CMD_GOTO_OTHER_FRAGMENT;
                    postMessage(msg);
                }
            }, COMPLETE_DISPLAY_MS);
        }
        else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Shows the failure dialog; its OK button clears resultDialog so a later outcome can show a
     * new dialog, and sets state back to idle.
     */
    private void showSettingFailedDialog6 ()
    {
        Log2.debug(tag, "showSettingFailedDialog() called.");
        if (resultDialog == null) {
            final ViewGroup root = (ViewGroup)rootView.findViewById(R.id.layout_about_root);
            final View view = inflater.inflate(R.layout.custom_alert, root);
            TextView message = (TextView)view.findViewById(R.id.message);
            message.setText(R.string.settings_error);

            AlertDialog.Builder resultBuilder = new AlertDialog.Builder(activity);
            resultDialog = resultBuilder.setView(view)
                                        .setCancelable(false)
                                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                resultDialog = null;
                                                state = STATE_IDLE;
                                            }
                                        }).show();
        }
        else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Builds the error dialog from the fragment_error layout and lets DialogController bind its
     * views and show it; it is closed through the controller's dismissDialog in the handler and in
     * cancelAll.
     */
    private void showErrorFragmentDialog6 ()
    {
        Log2.debug(tag, "showErrorFragmentDialog() called.");
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View dialogLayout = (View) inflater.inflate(R.layout.fragment_error, container, false);
            View content = errorDialogManager.bindViews(dialogLayout);
            builder.setView(content);
            errorDialog = builder.create();
            errorDialogManager.showDialog(errorDialog);
        }
        else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Called from onDestroy after cancelAll: unregisters printerCallback and the listeners set on
     * the two singletons, then drops the references. Once fragmentHandler is null, postMessage
     * discards messages, and timeouts no longer reach directTimerHandler.
     */
    private void isPaused () {
        if (printerController != null) {
            printerController.removeCallback(printerCallback);
        }
        if (errorDialogManager != null) {
            errorDialogManager.setListener(null);
        }
        if (eventBridge != null) {
            eventBridge.setListener(null);
        }

        settingsStore = null;
        printerInfo = null;
        fragmentHandler = null;
        inflater = null;
        container = null;
        
        errorDialogManager = null;
        eventBridge = null;
        directTimerHandler = null;

        rootView = null;
    }

    /**
     * Wires the screen and starts the initial query: the settings store value is shown first, then
     * command 98 is queued with the get dialog up, and a successful reply replaces the shown
     * value.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(tag, "call onCreateView()");

        activity = getMainActivity();
        // Dependencies are fetched as singletons here and released by isPaused.
        settingsStore = SettingsManager2.getOrCreateInstance(activity);
        printerInfo = WifiNetwork.getInstance(activity);
        errorDialogManager = DialogController.getInstance();
        errorDialogManager.setListener(errorListener);
        this.inflater = inflater;
        this.container = container;
        
        rootView = inflater.inflate(R.layout.fragment_ink_drywait_time, container, false);

        // Get references to the screen components
        TextView backButton = (TextView) rootView.findViewById(R.id.tv_backbtn);
        TextView screenTitle = (TextView) rootView.findViewById(R.id.tv_drywait_time_title);
        TextView instructionMsg = (TextView) rootView.findViewById(R.id.tv_drywait_time_msg);
        TextView settingItem = (TextView) rootView.findViewById(R.id.tv_drywait_time_item);
        waitTimeInput = (EditText) rootView.findViewById(R.id.et_drywait_time);
        TextView hint = (TextView) rootView.findViewById(R.id.tv_drywait_time_sec);
        settingButtonLabel = (TextView) rootView.findViewById(R.id.tv_setting_btn);
        settingButton = (ImageView) rootView.findViewById(R.id.iv_setting_btn);
        TextView warning = (TextView) rootView.findViewById(R.id.tv_drywait_time_msg_note);
        
        baseTextSize = screenTitle.getTextSize() * getScale();
        // Sizes are derived from the title: with a 28 px title and a scale of 1, MAX is 40, NORMAL
        // 32 and SMALL 24; each is multiplied by getScale() again when applied.
        final float MAX_TEXT_SIZE = baseTextSize + 12;
        final float NORMAL_TEXT_SIZE = 4 * MAX_TEXT_SIZE / 5;
        final float SMALL_TEXT_SIZE = 3 * MAX_TEXT_SIZE / 5;
        
        screenTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, MAX_TEXT_SIZE * getScale());
        instructionMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, SMALL_TEXT_SIZE * getScale());
        settingItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, SMALL_TEXT_SIZE * getScale());
        waitTimeInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, NORMAL_TEXT_SIZE * getScale());
        hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, SMALL_TEXT_SIZE * getScale());
        settingButtonLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, NORMAL_TEXT_SIZE * getScale());
        AppUtils.applyRoundBorderOnLayout(settingButtonLabel, getResources().getColor(R.color.brand_trade));
        warning.setTextSize(TypedValue.COMPLEX_UNIT_PX, SMALL_TEXT_SIZE * getScale());

        // Populate stored wait time from Settings storage (key 59)
        storedWaitTime = DEFAULT_WAIT_TIME;
        // A missing or non-numeric value leaves DEFAULT_WAIT_TIME in place; a numeric value is not
        // range-checked here, so "30" shows as 30 until a printer reply or user input replaces it.
        String jobWaitTime = settingsStore.getString(59);
        if (jobWaitTime != null) {// Stored value exists
            try {
                storedWaitTime = Integer.parseInt(jobWaitTime);
            } catch (NumberFormatException e) {}
        }

        String strInkWaitTime = String.valueOf(storedWaitTime);
        // Update current wait time for this updating
        waitTime = storedWaitTime;
        // Set the wait time to the wait time input field
        waitTimeInput.setText(strInkWaitTime);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateWithBundle(null); // Navigate back
            }
        });

        // BACK Button to handle system Back Button
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts to key-down only, so one Back press navigates once.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    // Back key pressed. Navigate back
                    navigateWithBundle(null);
                    return true;
                }
                return false;
            }
        });

        Button decreaseButton = (Button) rootView.findViewById(R.id.bt_drywait_time_minus);
        decreaseButton.setClickable(true);
        decreaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                // Stops at 0. setText fires the TextWatcher, which parses the same number and
                // rewrites it once with suppressTextWatcher set; setSelection then puts the cursor
                // at the end.
                if (waitTime > 0) {
                    waitTime--;
                    String temp = String.valueOf(waitTime);
                    waitTimeInput.setText(temp);
                    waitTimeInput.setSelection(temp.length());
                }
            }
        });

        Button increaseButton = (Button) rootView.findViewById(R.id.bt_drywait_time_plus);
        increaseButton.setClickable(true);
        increaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                // Stops at MAX_WAIT_TIME, so 20 stays 20; the text update follows the same path as
                // the minus button.
                if (waitTime < MAX_WAIT_TIME) {
                    waitTime++;
                    String temp = String.valueOf(waitTime);
                    waitTimeInput.setText(temp);
                    waitTimeInput.setSelection(temp.length());
                }
            }
        });

        waitTimeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Done only hides the keyboard; waitTime is already current because the
                // TextWatcher updates it on each change.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }

                return false;
            }
        });

        // Repeats the root's Back handling because key events go to the focused view, and while
        // the field has focus the root's listener does not receive them.
        waitTimeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    // Back key pressed. Navigate back
                    navigateWithBundle(null);
                    return true;
                }
                return false;
            }
        });

        waitTimeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Check if the text watcher should process changes
                if (suppressTextWatcher) {
                    // This call came from the watcher's own setText below; clearing the flag lets
                    // the next real edit through.
                    suppressTextWatcher = false;
                    return;
                }                
                String text = waitTimeInput.getText().toString();
                int number;
                // Each edit is parsed and clamped: empty gives 0, "25" gives 20, and text
                // Integer.parseInt rejects, such as "99999999999" which overflows int, keeps the
                // previous waitTime.
                if (text.equals("")) {
                    number = 0;
                } else {
                    try {
                        number = Integer.parseInt(text); // Parse the numeric value from text
                    } catch (NumberFormatException e) {
                        number = waitTime;
                    }
                }
                
                if (number < 0) {
                    number = 0; // Minimum is 0
                } else if (number > MAX_WAIT_TIME) {
                    number = MAX_WAIT_TIME; // Maximum is MAX_WAIT_TIME
                }
                waitTime = number;
                String str = String.valueOf(waitTime);
                // The text is rewritten even when unchanged, so the flag must be set first;
                // otherwise the nested callback would run this method again and keep recursing.
                suppressTextWatcher = true;
                waitTimeInput.setText(str);
                // Keeps the cursor after the last digit.
                waitTimeInput.setSelection(str.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not needed
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not needed
            }
        });

        settingButton = (ImageView) rootView.findViewById(R.id.iv_setting_btn);
        settingButton.setClickable(true);
        settingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log2.debug(tag, "call onClick() of setting btn.");
                // Does nothing while a query or write is pending; printerController is assigned
                // later in onCreateView, so it is set for any click after the view is shown.
                if (printerController != null) {
                    if (state == STATE_IDLE) {
                        // Validate input
                        if ((waitTime > MAX_WAIT_TIME) || (waitTime < 0)) {
                            // Invalid wait time; do nothing
                            Log2.debug(tag, "Out of range value.");
                        }
                        else if (waitTime == storedWaitTime) {
                            // Wait time is same as stored value, no need to write anything
                            Log2.debug(tag, "There is no need to set.");
                        }
                        else {
                            // Good to go
                            state = CMD_START_SETTING;
                            resultCode = 0; // 0: Unknown, 1: Success, 2: Failed

                            // Show setting in progress dialog
                            showNowSettingDialog5();

                            Log2.debug(tag, "Setting: intInkDryWaitTime = " + waitTime);
                            // The outcome reaches FragmentHandler through printerCallback's
                            // resultCode, or through the setting timer if none is handled within
                            // 20 seconds; only success saves waitTime under key 59.
                            printerController.queueNumericCommand
                                    (99, waitTime, getErrorMessage());
                        }
                    }
                }
            }
        });

        // Instantiate other local variables
        eventBridge = DirectTimer.getInstance();
        // The timeout is forwarded as message 1 to directTimerHandler, which shows the time-over
        // dialog; after isPaused clears the handler, timeouts are ignored.
        eventBridge.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // The idle time is over: the handler shows the time-over dialog.
                if (directTimerHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    directTimerHandler.sendMessage(msg);
                }
            }
        });
        // Both handlers are created on the thread running onCreateView and hold only weak
        // references to the activity and fragment.
        directTimerHandler = new DirectTimerHandler(activity, this);
        fragmentHandler = new FragmentHandler(activity, this);

        // Start Get Setting command
        state = CMD_GET_SETTING;
        resultCode = 0; // 0: Unknown, 1: Success, 2: Failed

        // Show Get Setting dialog
        showGetSettingDialog5();

        // Instantiate the Printer Controller
        printerController = NpaCommand.getInstance();
        // The callback is registered before the query is queued; state is already CMD_GET_SETTING,
        // which routes a successful reply to the branch that stores and shows the printer value.
        printerController.addCallback(printerCallback);
        // Send the Query command
        printerController.queueCommand(98, getErrorMessage());

        // Laying out the fragment's views
        return rootView;
    }

    /**
     * Refreshes activity when getMainActivity() returns one, and if a write was still pending when
     * onPause dismissed its dialog, shows the dialog again with a new timeout.
     */
    @Override
    public void onResume () {
        super.onResume();

        Log2.debug(tag, "onResume called");
        if (this.getMainActivity () != null) {
            this.activity = this.getMainActivity ();
        }
        if ((state == CMD_START_SETTING) && (settingDialog == null)) {
            showNowSettingDialog5();
        }
    }

    /**
     * Dialogs and timers are closed when the screen is paused; state is kept for onResume.
     */
    @Override
    public void onPause () {
        super.onPause();

        Log2.debug(tag, "onPause called");
        cancelAll();
    }

    /**
     * cancelAll runs before isPaused because isPaused clears references cancelAll uses, such as
     * errorDialogManager.
     */
    @Override
    public void onDestroy () {
        super.onDestroy();

        Log2.debug(tag, "onDestroy called");
        cancelAll();
        isPaused();
    }

    /**
     * Handles every message this fragment posts, so dialog and view changes happen on the
     * handler's looper; a message that arrives after the activity or fragment has been collected
     * is dropped.
     */
    private static class FragmentHandler extends Handler
    {
        private WeakReference<MainActivity> mainActivity = null;
        private WeakReference<InkDryWaitSettingFragment> fragment = null;

        FragmentHandler (MainActivity activity, InkDryWaitSettingFragment fragment) {
            mainActivity = new WeakReference<MainActivity> (activity);
            this.fragment = new WeakReference<InkDryWaitSettingFragment> (fragment);
        }

        public void handleMessage (Message msg)
        {
            Message message = null;
            MainActivity activity = null;
            InkDryWaitSettingFragment fragment = null;

            activity = mainActivity.get ();
            fragment = this.fragment.get ();

            if ((activity != null) && (fragment != null)) {
                Log2.debug(fragment.tag, "FragmentHandler.handleMessage() msg.what=" + msg.what);

                switch (msg.what) {

                // resultCode is re-checked because it is a shared field; the state decides whether
                // this finishes the query or the write.
                case RESULT_SUCCESS: // Callback notification received
                    if (fragment.state == CMD_GET_SETTING) {
                        if (fragment.resultCode == RESULT_SUCCESS) {
                            fragment.state = fragment.STATE_IDLE;
                            if (fragment.getSettingDialog != null) {
                                fragment.getSettingDialog.dismiss();
                                fragment.getSettingDialog = null;
                            }
                            
                            // Update UI and Settings Manager with new stored wait time
                            String strInkWaitTime = String.valueOf(fragment.storedWaitTime);
                            // The confirmed printer value replaces the local copy under key 59 and
                            // in the field; this setText passes through the TextWatcher, which
                            // leaves an in-range value unchanged.
                            fragment.settingsStore.saveString(59, strInkWaitTime);
                            fragment.waitTimeInput.setText(strInkWaitTime);
                        }
                    }
                    else if (fragment.state == CMD_START_SETTING) {
                        // A write reply is turned into a second message instead of being handled
                        // here, so success and failure share the same handling as the timeout.
                        message = Message.obtain();
                        if (fragment.resultCode == RESULT_SUCCESS) {
                            message.what = CMD_SETTING_OK;
                            // Save wait time to Settings Manager
                            String strInkWaitTime = String.valueOf(fragment.waitTime);
                            fragment.settingsStore.saveString(59, strInkWaitTime);
                        }
                        else {
                            message.what = CMD_SETTING_FAILED;
                        }
                        fragment.postMessage(message);
                    }
                    break;

                case RESULT_FAILED: // Failure notification received
                    // Only a failed write is acted on; in other states this message is ignored.
                    if (fragment.state == CMD_START_SETTING) {
                        message = Message.obtain();
                        message.what = CMD_SETTING_FAILED;
                        fragment.postMessage(message);
                    }
                    break;

                case MSG_ERROR_CHANGED:
                    // When the controller's state is 0, a shown error dialog is closed; for any
                    // other state it is closed and rebuilt, so new content replaces the old.
                    if ((fragment.errorDialogManager != null) && (fragment.errorDialogManager.getState() == 0)) {
                        if (fragment.errorDialog != null) {
                            fragment.errorDialogManager.dismissDialog();
                            fragment.errorDialog = null;
                        }
                    } else {
                        if (fragment.errorDialogManager != null) {
                            if (fragment.errorDialog != null) {
                                fragment.errorDialogManager.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            fragment.showErrorFragmentDialog6();
                        }
                    }
                    break;

                case MSG_ERROR_FINISHED:
                    // Resets the AppState index to 0 and closes the error dialog, whichever button
                    // was pressed.
                    AppState.setSelectedIndex(0);
                    if (fragment.errorDialogManager != null) {
                        fragment.errorDialogManager.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;

                case CMD_SETTING_OK: // Setting Complete
                    // Returns to idle and cancels the timeout before showing success, so the
                    // timeout task no longer runs.
                    fragment.state = fragment.STATE_IDLE;
                    if (fragment.settingDialog != null) {
                        fragment.settingDialog.dismiss();
                        fragment.settingDialog = null;
                    }
                    Timer savedTimer = fragment.settingTimer;
                    if (savedTimer != null) {
                        savedTimer.cancel();
                        fragment.settingTimer = null;
                    }

                    // Show Setting Complete dialog
                    fragment.showSettingCompleteDialog6();
                    break;

                // Reached from a failed reply and from the timeout task; in the second case
                // failedTimer is null because the task already cleared settingTimer.
                case CMD_SETTING_FAILED: // Setting Failed
                    fragment.state = fragment.STATE_IDLE;
                    if (fragment.settingDialog != null) {
                        fragment.settingDialog.dismiss();
                        fragment.settingDialog = null;
                    }
                    Timer failedTimer = fragment.settingTimer;
                    if (failedTimer != null) {
                        failedTimer.cancel();
                        fragment.settingTimer = null;
                    }
                    // Show Setting Failed dialog
                    fragment.showSettingFailedDialog6();
                    break;

                case CMD_GOTO_OTHER_FRAGMENT:
                    if (fragment.resultDialog != null) {
                        fragment.resultDialog.dismiss();
                        fragment.resultDialog = null;
                    }
                    // Leaves the screen by the same call the back buttons use.
                    fragment.navigateWithBundle(null);
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Shows the time-over dialog when DirectTimer reports a timeout; its OK button re-reads the
     * weak reference at click time and finishes the activity only if it still exists.
     */
    private static class DirectTimerHandler extends Handler {
        private WeakReference<MainActivity> mainActivity = null;
        private WeakReference<InkDryWaitSettingFragment> fragment = null;

        DirectTimerHandler (MainActivity activity, InkDryWaitSettingFragment fragment) {
            this.mainActivity = new WeakReference<MainActivity>(activity);
            this.fragment = new WeakReference<InkDryWaitSettingFragment>(fragment);
        }

        public void handleMessage (Message msg) {
            MainActivity activity = null;
            InkDryWaitSettingFragment fragment = null;

            activity = mainActivity.get();
            fragment = this.fragment.get();

            if ((activity != null) && (fragment != null)) {
                Log2.debug(fragment.tag, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

                switch (msg.what) {
                case 1: { // Direct connection timed out
                    // The reference is stored so cancelAll can dismiss this dialog.
                    fragment.directTimeoutDialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.alert_direct_timeover_title)
                            .setMessage(R.string.alert_direct_timeover_message)
                            .setPositiveButton(activity.getResources().getText(R.string.ok),
                                               new DialogInterface.OnClickListener() {
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       MainActivity activity = mainActivity.get();
                                                       if (activity != null) {
                                                           activity.finish();
                                                       }
                                                   }
                                               }).show();
                    break;
                }
                default:
                    break;
                }
            }
        }
    }
}
