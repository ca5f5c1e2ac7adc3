/*
 * Lets the user view and change two on/off printer settings on a single screen. onCreateView
 * builds the UI, queues queries 94 and 96 on the shared NpaCommand singleton, and shows a blocking
 * progress dialog. printerListener turns responses 34/35 (read values) and 65/66 (write results)
 * into messages for FragmentHandler. That handler advances setupState from SETUP_GET_SETTING to
 * SETUP_IDLE, and from SETUP_NOW_SETTING to a complete or failed dialog. The setting button queues
 * numeric commands 95/97 only for switches that differ from the values read. Shared state flows
 * between listener threads and the UI thread through the detectResult/mismatchResult fields.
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

/**
 * A screen that reads two printer flags, lets the user flip them, and writes back only the changed
 * ones. It also reacts to the shared error dialog controller and to the direct operation timer.
 */
public class PaperWarningSetupFragment extends BaseFragment {

    private static final String TAG = "PaperWarningSetupFragment";
    private MainActivity activity = null;
    private SettingsManager2 printerSettings = null;
    private WifiNetwork config = null;
    /**
     * Stays null until the end of onCreateView and again after release. The setting button uses
     * that as its "ready" check.
     */
    private NpaCommand printerConnection = null;
    /**
     * Shared DirectTimer instance; this fragment installs its timeout listener on it and clears
     * that listener in release.
     */
    private DirectTimer registry = null;
    private DirectTimerHandler directTimerHandler = null;
    private DialogController errorDialogController = null;

    private View rootView = null;
    private ImageView detectSwitch = null;
    private TextView detectEnableText = null;
    private ImageView mismatchSwitch = null;
    private TextView mismatchEnableText = null;
    private ImageView settingButton = null;
    private TextView settingText = null;

    private float baseTextSize = 0;

    public static final int SETUP_IDLE = 0;
    public static final int SETUP_GET_SETTING = 1;
    public static final int SETUP_NOW_SETTING = 2;
    /**
     * SETUP_GET_SETTING while the initial read is pending, SETUP_NOW_SETTING while a write is
     * pending, SETUP_IDLE otherwise. The button only starts a write from SETUP_IDLE.
     */
    private int setupState = SETUP_IDLE;

    private static final int RESULT_NONE = 0;
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_ERROR = 2;
    /**
     * Per-setting outcome of the current read or write. FragmentHandler waits until both are
     * non-NONE before deciding the overall result.
     */
    private int detectResult = RESULT_NONE;
    private int mismatchResult = RESULT_NONE;
    private boolean detectEnabled = false;
    private boolean mismatchEnabled = false;
    /**
     * Values last read from the printer. The setting button compares the switches against these to
     * decide which commands to send. MSG_SETTING_FAILED writes them back to the stored settings.
     */
    private boolean initialDetectEnabled = detectEnabled;
    private boolean initialMismatchEnabled = mismatchEnabled;
    /**
     * Created in onCreateView and nulled in release. While it is null, sendToHandler silently
     * drops every message.
     */
    private FragmentHandler fragmentHandler = null;

    /**
     * These what-codes share a number space with RESULT_SUCCESS (1) and RESULT_ERROR (2), because
     * printerListener posts result values directly as msg.what. A successful write response
     * therefore lands in the MSG_PRINTER_INFO_COMPLETE case.
     */
    public static final int MSG_PRINTER_INFO_COMPLETE = 1;
    public static final int MSG_SETTING_COMPLETE = 11;
    public static final int MSG_SETTING_FAILED = 12;
    private static final int MSG_SHOW_ERR_DIALOG = 20;
    private static final int MSG_DISMISS_ERR_DIALOG = 21;
    private static final int MSG_DISMISS_COMPLETE_DIALOG = 22;

    private ProgressDialog getSettingDialog = null;
    private ProgressDialog nowSettingDialog = null;
    private AlertDialog settingResultDialog = null;
    private AlertDialog errorDialog = null;
    private AlertDialog directTimeoverDialog = null;

    private Timer nowSettingTimer = null;
    private Timer resultTimer = null;
    /**
     * 20 000 ms after the write dialog appears, the write is abandoned as failed.
     */
    private final int timeoutMs = 20 * 1000;
    /**
     * 4 000 ms the completion dialog stays up before the screen navigates back.
     */
    private final int resultDelayMs = 4 * 1000;

    private LayoutInflater inflater = null;
    private ViewGroup container = null;

    public PaperWarningSetupFragment() {
        tag = TAG;
    }

    /**
     * Send the message to the handler.
     * @param msg The message object.
     * @return True means the message had been sent.
     */
    private boolean sendToHandler(Message msg){
        // Returns false and discards msg when fragmentHandler is null, which is before
        // onCreateView assigns it or after release. Timer tasks and printer callbacks running
        // after teardown therefore have no effect.
        boolean result = false;
        if (fragmentHandler != null){
            result = true;
            fragmentHandler.sendMessage(msg);
        }
        return result;
    }

    /**
     * 解放
     */
    private void release(){
        // Detaches this fragment's listeners from the shared NpaCommand, DialogController and
        // DirectTimer instances so they stop calling into it, then drops every reference. It is
        // called from onDestroy after isPaused.
        if ( printerConnection != null ) {
            printerConnection.removeCallback(printerListener);
            printerConnection = null;
        }
        if ( errorDialogController != null ) {
            errorDialogController.setListener((DialogController.ErrorListener)null);
            errorDialogController = null;
        }
        printerSettings = null;
        config = null;
        fragmentHandler = null;
        inflater = null;
        container = null;
        if ( registry != null ) registry.setListener((DirectTimer.TimeoutListener)null);
        registry = null;
        directTimerHandler = null;
        rootView = null;
    }

    /**
     * Show the dialog while getting printer settings.
     * <pre>
     * The user can cancel the dialog.
     * </pre>
     */
    private void showGetSettingDialog() {
        Log2.debug(TAG, "showGetSettingDialog() called.");
        // The field doubles as an "already showing" flag. isPaused and FragmentHandler reset it to
        // null after dismissing, so a later call can build a new dialog.
        if ( getSettingDialog == null ){
            final Resources resources = activity.getResources();
            getSettingDialog = new ProgressDialog(activity);
            getSettingDialog.setIndeterminate(true);
            getSettingDialog.setTitle("");
            getSettingDialog.setMessage(resources.getText(R.string.get_printer_info));
            // Back/outside taps cannot close it; the only way out besides a completed read is the
            // Cancel button, which leaves the screen.
            getSettingDialog.setCancelable(false);
            getSettingDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Cleared before navigating so isPaused, run when the fragment pauses,
                            // does not dismiss the already-closing dialog again.
                            getSettingDialog = null;
                            navigateWithBundle(null);
                        }

                    }
            );
            getSettingDialog.show();
        }else{
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }


    /**
     * Show the message while setting the printer settings.
     * <pre>
     * If the setting does not finish in about 20 seconds, it is treated as failed.
     * </pre>
     */
    private void showNowSettingDialog() {
        Log2.debug(TAG, "showNowSettingDialog() called.");
        // Only one write dialog and one timeout timer exist at a time. A second call while the
        // first is showing only logs.
        if ( nowSettingDialog == null ){
            final Resources resources = activity.getResources();
            nowSettingDialog = new ProgressDialog(activity);
            nowSettingDialog.setIndeterminate(true);
            nowSettingDialog.setTitle("");
            nowSettingDialog.setMessage(resources.getText(R.string.settings_message));
            nowSettingDialog.setCancelable(false);

            nowSettingDialog.show();

            // The TimerTask runs on the Timer's own thread, not the UI thread, so it only touches
            // fields and posts a message; the dialog is dismissed later in FragmentHandler.
            nowSettingTimer = new Timer();
            nowSettingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Reads the field into a local before cancelling, because FragmentHandler may
                    // null nowSettingTimer on the UI thread at the same moment.
                    Timer timer = nowSettingTimer;
                    if ( timer != null ) {
                        timer.cancel();
                    }
                    nowSettingTimer = null;
                    // Drops any commands still queued for the printer so no late 95/97 write goes
                    // out after the attempt has been reported as failed.
                    if ( printerConnection != null ) {
                        printerConnection.clearCommandQueue();
                    }
                    // Routed through FragmentHandler's MSG_SETTING_FAILED branch, which dismisses
                    // the progress dialog, rolls back errored settings and shows the failure
                    // dialog.
                    Message msg2 = Message.obtain();
                    msg2.what = MSG_SETTING_FAILED;
                    sendToHandler(msg2);
                }
            }, timeoutMs);

        }else{
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }


    /**
     * Show the message after a setting complete.
     * <pre>
     * The user cannot dismiss the dialog after displayed.
     * It is automatically dismissed in about 4 seconds and do the return transition.
     * </pre>
     */
    private void showSettingCompleteDialog() {
        Log2.debug(TAG, "showSettingCompleteDialog() called.");
        // settingResultDialog is shared with showSettingFailedDialog, so only one result dialog,
        // success or failure, can be up at once.
        if ( settingResultDialog == null ){
            // The custom_alert layout is inflated into layout_about_root looked up in this
            // screen's view tree, and the message text is then set on the returned view.
            ViewGroup dvParent = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            View dv = inflater.inflate(R.layout.custom_alert, dvParent);

            TextView tv = (TextView)dv.findViewById(R.id.message);
            tv.setText(R.string.settings_complete);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            settingResultDialog = builder.setView(dv)
                    .setCancelable(false)
                    .show();

            // Like the write timeout, this task runs off the UI thread and only posts
            // MSG_DISMISS_COMPLETE_DIALOG. The handler then dismisses the dialog and navigates
            // back.
            resultTimer = new Timer();
            resultTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Timer timer = resultTimer;
                    if ( timer != null ) {
                        timer.cancel();
                    }
                    resultTimer = null;
                    Message msg2 = Message.obtain();
                    msg2.what = MSG_DISMISS_COMPLETE_DIALOG;
                    sendToHandler(msg2);
                }
            }, resultDelayMs);
        }else{
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }


    /**
     * Show the error message after a setting failed.
     * <pre>
     * The setup state returns to idle when the OK button is pressed.
     * </pre>
     */
    private void showSettingFailedDialog() {
        Log2.debug(TAG, "showSettingFailedDialog() called.");
        // Unlike the completion dialog, this one has no timer; it stays until OK is pressed, and
        // the screen stays on this fragment.
        if ( settingResultDialog == null ){
            ViewGroup dvParent = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            View dv = inflater.inflate(R.layout.custom_alert, dvParent);

            TextView tv = (TextView)dv.findViewById(R.id.message);
            tv.setText(R.string.settings_error);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            settingResultDialog = builder.setView(dv)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The only place a failed write returns setupState to SETUP_IDLE.
                            // Until OK is pressed the setting button ignores taps.
                            settingResultDialog = null;
                            setupState = SETUP_IDLE;
                        }
                    })
                    .show();
        }else{
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }


    private void showErrorFragmentDialog() {
        Log2.debug(TAG, "showErrorFragmentDialog() called.");
        // The dialog's content comes from DialogController.bindViews on a fresh fragment_error
        // layout, and DialogController itself shows it.
        if ( errorDialog == null ){
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // attachToRoot is false, so container only supplies layout parameters and the view is
            // handed to the dialog rather than added to the fragment's container.
            final View layoutView = inflater.inflate(R.layout.fragment_error, container, false);
            builder.setView(errorDialogController.bindViews(layoutView));
            errorDialog = builder.create();

            errorDialogController.showDialog(errorDialog);
        }else{
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }


    /**
     * Update switches.
     */
    private void updateSwitches(){
        // Pure view refresh from detectEnabled/mismatchEnabled. Callers change those flags first:
        // the switch click listeners, or FragmentHandler after each read response.
        if ( detectEnabled ) {
            detectEnableText.setText(R.string.enable);
            detectSwitch.setImageResource(R.drawable.switch_on);
        } else {
            detectEnableText.setText(R.string.disable);
            detectSwitch.setImageResource(R.drawable.switch_off);
        }

        if ( mismatchEnabled ) {
            mismatchEnableText.setText(R.string.enable);
            mismatchSwitch.setImageResource(R.drawable.switch_on);
        } else {
            mismatchEnableText.setText(R.string.disable);
            mismatchSwitch.setImageResource(R.drawable.switch_off);
        }
    }


    /**
     * Called from onPause and onDestroy. It dismisses every dialog this fragment may show and
     * cancels both timers, nulling each field so later show calls can rebuild them. setupState and
     * the result fields are left as they are.
     */
    private void isPaused() {
        if (errorDialogController != null) {
            errorDialogController.dismissDialog();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (directTimeoverDialog != null) {
            directTimeoverDialog.dismiss();
            directTimeoverDialog = null;
        }
        if (getSettingDialog != null){
            getSettingDialog.dismiss();
            getSettingDialog = null;
        }
        if (nowSettingDialog != null){
            nowSettingDialog.dismiss();
            nowSettingDialog = null;
        }
        // Cancelling here stops a pending write timeout from posting MSG_SETTING_FAILED after the
        // screen has gone to the background.
        if (nowSettingTimer != null){
            nowSettingTimer.cancel();
            nowSettingTimer = null;
        }
        if ( settingResultDialog != null ){
            settingResultDialog.dismiss();
            settingResultDialog = null;
        }
        if ( resultTimer != null ){
            resultTimer.cancel();
            resultTimer = null;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log2.debug(TAG, "call onCreateView()");
        // The singletons fetched here are shared application-wide. The listeners registered on
        // them are removed again in release.
        activity = getMainActivity();
        printerSettings = SettingsManager2.getInstance();
        config = WifiNetwork.getInstance(activity);
        errorDialogController = DialogController.getInstance();
        errorDialogController.setListener(errorListener);

        this.inflater = inflater;
        this.container = container;

        rootView = inflater.inflate(R.layout.fragment_paperwarning, container, false);

        TextView backButtonView = (TextView) rootView.findViewById(R.id.tv_backbtn);
        TextView paperWarningTitleView = (TextView) rootView.findViewById(R.id.tv_paper_warning_title);
        TextView paperDetectMsgView = (TextView) rootView.findViewById(R.id.tv_paper_detect_msg);
        TextView paperDetectTitleView = (TextView) rootView.findViewById(R.id.tv_paper_detect_title);
        TextView paperMismatchMsgView = (TextView) rootView.findViewById(R.id.tv_paper_mismatch_msg);
        TextView paperMismatchTitleView = (TextView) rootView.findViewById(R.id.tv_paper_mismatch_title);

        detectSwitch = (ImageView) rootView.findViewById(R.id.iv_paper_detect_sw);
        detectEnableText = (TextView) rootView.findViewById(R.id.tv_paper_detect_enable);
        mismatchSwitch = (ImageView) rootView.findViewById(R.id.iv_paper_mismatch_sw);
        mismatchEnableText = (TextView) rootView.findViewById(R.id.tv_paper_mismatch_enable);
        settingButton = (ImageView) rootView.findViewById(R.id.iv_setting_btn);
        settingText = (TextView) rootView.findViewById(R.id.tv_setting);

        // Sizes are derived from the title's laid-out pixel size. Example: title 20 px and scale 1
        // gives textSizeAdj3 = 32, textSizeAdj2 = 25.6, textSizeAdj1 = 19.2. getScale() enters
        // once here and again in each setTextSize below, so with scale 1.5 the title becomes (30 +
        // 12) × 1.5 = 63 px.
        baseTextSize = paperWarningTitleView.getTextSize() * getScale();
        float textSizeAdj3 = baseTextSize + 12;
        float textSizeAdj2 = 4 * textSizeAdj3 / 5;
        float textSizeAdj1 = 3 * textSizeAdj3 / 5;

        // COMPLEX_UNIT_PX makes the numbers raw pixels, so no further density conversion is
        // applied.
        paperWarningTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                textSizeAdj3 * getScale());

        paperDetectMsgView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                textSizeAdj1 * getScale());
        paperDetectTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                textSizeAdj2 * getScale());
        detectEnableText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                textSizeAdj2 * getScale());
        paperMismatchMsgView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                textSizeAdj1 * getScale());
        paperMismatchTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                textSizeAdj2 * getScale());
        mismatchEnableText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                textSizeAdj2 * getScale());
        settingText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                textSizeAdj2 * getScale());

        AppUtils.applyRoundBorderOnLayout(
                settingText, (getResources().getColor(R.color.brand_trade)));

        //前画面に戻る
        backButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navigateWithBundle(null);
            }
        });

        //バックキーで前画面に戻る
        rootView.setFocusableInTouchMode(true);
        // The root view must hold focus for its key listener to receive the Back key press.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Only ACTION_DOWN is acted on, so one Back press navigates once; returning true
                // consumes it.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    navigateWithBundle(null);
                    return true;
                }
                return false;
            }
        });

        detectSwitch.setClickable(true);
        detectSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only the local flag and its image change here. Nothing reaches the printer until
                // the setting button is pressed.
                detectEnabled = ! detectEnabled;
                updateSwitches();
            }
        });

        mismatchSwitch.setClickable(true);
        mismatchSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mismatchEnabled = ! mismatchEnabled;
                updateSwitches();
            }
        });

        //設定をする
        settingButton = (ImageView) rootView.findViewById(R.id.iv_setting_btn);
        // settingButton was already found above. It is looked up again here before its click
        // listener is attached.
        settingButton.setClickable(true);
        settingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // printerConnection stays null until the end of onCreateView and again after
                // release, so taps outside that window are ignored.
                if (printerConnection != null && setupState == SETUP_IDLE) {
                    // Compares against the values last read from the printer. Toggling a switch
                    // twice therefore counts as no change and sends nothing.
                    if ( (detectEnabled == initialDetectEnabled)
                            && (mismatchEnabled == initialMismatchEnabled) ) {
                        // Changed Nothing.
                        Log2.debug(TAG, "There is no need to set.");
                    }else{
                        // State and results are reset before any command is queued, so responses
                        // from this write are judged against a clean NONE/NONE pair.
                        setupState = SETUP_NOW_SETTING;
                        detectResult = RESULT_NONE;
                        mismatchResult = RESULT_NONE;
                        showNowSettingDialog();

                        // Only a changed setting is written. An unchanged one is marked
                        // RESULT_SUCCESS at once so that the single response of the other side
                        // completes the pair.
                        if (detectEnabled != initialDetectEnabled){
                            int value = 0;
                            if (!detectEnabled) {
                                // The stored value is updated before the printer confirms.
                                // MSG_SETTING_FAILED restores it from initialDetectEnabled if the
                                // write response reports an error.
                                printerSettings.saveString(57, "DISABLED");
                                value = 0;
                            } else {
                                printerSettings.saveString(57, "ENABLED");
                                value = 1;
                            }
                            // 0 means disabled and 1 enabled. The outcome comes back through
                            // printerListener as response 65.
                            printerConnection.queueNumericCommand(95, value, getErrorMessage());
                        }else{
                            detectResult = RESULT_SUCCESS;
                        }

                        if (mismatchEnabled != initialMismatchEnabled){
                            int value = 0;
                            if (!mismatchEnabled) {
                                printerSettings.saveString(58, "DISABLED");
                                value = 0;
                            } else {
                                printerSettings.saveString(58, "ENABLED");
                                value = 1;
                            }
                            // Same pattern for the second setting; its outcome arrives as response
                            // 66 and sets mismatchResult.
                            printerConnection.queueNumericCommand(97, value, getErrorMessage());
                        }else{
                            mismatchResult = RESULT_SUCCESS;
                        }
                    }
                }
            }
        });

        // Direct operation timer
        registry = DirectTimer.getInstance();
        // The timeout may fire off the UI thread, so it only posts MSG_DIRECT_TIMEOVER to
        // directTimerHandler. That field is read when the timeout fires, not here.
        registry.setListener(new DirectTimer.TimeoutListener() {

            public void onTimeout() {
                Message msg = Message.obtain();
                msg.setTarget(directTimerHandler);
                msg.what = DirectTimerHandler.MSG_DIRECT_TIMEOVER;
                msg.sendToTarget();
            }

        });
        // Holds the activity and fragment weakly, so a pending timeover message does not keep
        // either alive.
        directTimerHandler = new DirectTimerHandler(activity, this);

        // Created before the commands below are queued, so the read responses can already be
        // delivered through sendToHandler.
        fragmentHandler = new FragmentHandler(activity, PaperWarningSetupFragment.this);

        // Entering SETUP_GET_SETTING with both results NONE means the progress dialog closes only
        // after both read responses (34 and 35) arrive.
        setupState = SETUP_GET_SETTING;
        detectResult = RESULT_NONE;
        mismatchResult = RESULT_NONE;
        showGetSettingDialog();

        // プリンタクエリ
        printerConnection = NpaCommand.getInstance();
        // The callback is registered before the queries are queued so their responses are not
        // missed; release removes it.
        printerConnection.addCallback(printerListener);

        // Two independent queries. Their responses set detectEnabled and mismatchEnabled, plus the
        // initial copies the setting button compares against.
        printerConnection.queueCommand(94, getErrorMessage());
        printerConnection.queueCommand(96, getErrorMessage());

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        Log2.debug(TAG, "onResume called");
        // Refreshes the activity reference only when one is available, so a null from
        // getMainActivity never overwrites the previous value.
        if ( getMainActivity() != null ){
            activity = getMainActivity();
        }
    }

    @Override
    public void onPause(){
        Log2.debug(TAG, "onPause called");
        super.onPause();
        // super.onPause runs first, then all dialogs and timers are torn down so none outlive the
        // visible screen.
        isPaused();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log2.debug(TAG, "onDestroy called");
        // isPaused runs before release because it still needs errorDialogController, which release
        // nulls.
        isPaused();
        release();
    }

    /**
     * Callbacks may come from outside the UI thread, so both methods only post messages; the
     * dialog work happens in FragmentHandler.
     */
    DialogController.ErrorListener errorListener = new DialogController.ErrorListener() {

        @Override
        public void onStateChanged() {
            // FragmentHandler reads the controller's state and either closes the current error
            // dialog (state 0) or replaces it with a fresh one.
            Message msg = Message.obtain();
            msg.what = MSG_SHOW_ERR_DIALOG;
            sendToHandler(msg);
        }

        @Override
        public void onButtonClicked(int id, int event) {

            // The error dialog is always dismissed first. Only event 1 then takes further action,
            // chosen by the button id.
            Message msg = Message.obtain();
            msg.what = MSG_DISMISS_ERR_DIALOG;
            sendToHandler(msg);

            Class<? extends BaseFragment> fragClass = null;
            // For id 0 the screen switches to BootFragment. For id 1 the activity flag is set and
            // the status refreshed while staying on this screen. Any other id or event only closes
            // the dialog.
            if (event == 1) {
                switch (id) {
                    case 0:
                        startScan();
                        stopScan();
                        fragClass = BootFragment.class;
                        break;
                    case 1:
                        setActivityFlag(true);
                        refreshStatus();
                        fragClass = null;
                        break;
                    default:
                        ;
                        break;
                }
            }

            if (fragClass != null) {
                startFragment(fragClass, null);
            }
        }
    };

    NpaCommand.NpaCallback printerListener = new NpaCommand.NpaCallback(){

        @Override
        public void onResponse(int command, String[] parms, int[] numParms, boolean[] success) {
            // One message per handled response. Unknown commands return early, so the obtained
            // message is never sent.
            Message msg = Message.obtain();
            switch (command){
                // Write result for the first setting. msg.what becomes RESULT_SUCCESS (1) or
                // RESULT_ERROR (2), which FragmentHandler reads as MSG_PRINTER_INFO_COMPLETE or
                // the RESULT_ERROR case respectively.
                case 65:
                    if ( success[0] ){
                        detectResult = RESULT_SUCCESS;
                    }else{
                        detectResult = RESULT_ERROR;
                    }
                    // Example: success gives what = 1, so FragmentHandler checks whether both
                    // results are now set; failure gives what = 2.
                    msg.what = detectResult;
                    break;

                case 66:
                    if ( success[0] ){
                        mismatchResult = RESULT_SUCCESS;
                    }else{
                        mismatchResult = RESULT_ERROR;
                    }
                    msg.what = mismatchResult;
                    break;
                // Read result for the first setting. It is always marked a success, whatever the
                // text value.
                case 34:
                    detectResult = RESULT_SUCCESS;
                    // Any value other than exactly "ENABLED", in any other case or wording, is
                    // shown as disabled. parms must hold at least one element.
                    if ( parms[0].equals("ENABLED") ) {
                        detectEnabled = true;
                    } else {
                        detectEnabled = false;
                    }
                    // The printer's value becomes the baseline. Writes are sent only for switches
                    // that differ from it.
                    initialDetectEnabled = detectEnabled;
                    msg.what = MSG_PRINTER_INFO_COMPLETE;
                    break;

                case 35:
                    mismatchResult = RESULT_SUCCESS;
                    if ( parms[0].equals("ENABLED") ) {
                        mismatchEnabled = true;
                    } else {
                        mismatchEnabled = false;
                    }
                    initialMismatchEnabled = mismatchEnabled;
                    msg.what = MSG_PRINTER_INFO_COMPLETE;
                    break;

                default:
                    // 何にも対応しない
                    return;
            }
            // Posting to the UI-thread handler keeps all dialog and view work off the callback's
            // thread.
            sendToHandler(msg);
        }

        @Override
        public void onEvent(String eventId, String eventValue) {
            // 何にも対応しない
        }

    };



    /**
     * このフラグメントのUIスレッド用ハンドラクラス。
     */
    private static class FragmentHandler extends Handler {
        /**
         * Weak references let a queued message outlive the fragment or activity without keeping
         * them in memory. handleMessage drops messages once either has been collected.
         */
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<PaperWarningSetupFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, PaperWarningSetupFragment fragment){
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<PaperWarningSetupFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg){
            MainActivity activity = activityRef.get();
            PaperWarningSetupFragment fragment = fragmentRef.get();
            // When either reference is gone the message is ignored entirely, including any
            // follow-up it would have posted.
            if ( activity != null && fragment != null ){
                Log2.debug(TAG, "FragmentHandler.handleMessage() msg.what="+msg.what);
                // A follow-up message computed in the switch. It is posted after the switch
                // through sendToHandler rather than handled inline.
                Message msg2 = null;
                switch (msg.what) {

                    case MSG_PRINTER_INFO_COMPLETE:
                        // Reading phase: the dialog closes only when both reads have succeeded.
                        // The switches are refreshed on every response, so the first value shows
                        // as soon as it arrives.
                        if ( fragment.setupState == SETUP_GET_SETTING ){
                            if ( (fragment.detectResult == RESULT_SUCCESS)
                              && (fragment.mismatchResult == RESULT_SUCCESS) ){
                                // 設定初期化完了
                                fragment.setupState = SETUP_IDLE;
                                if( fragment.getSettingDialog != null){
                                    fragment.getSettingDialog.dismiss();
                                    fragment.getSettingDialog = null;
                                }
                            }
                            fragment.updateSwitches();

                        }else if( fragment.setupState == SETUP_NOW_SETTING ) {
                            // Writing phase: nothing is decided until both sides are set. Example:
                            // first setting changed and succeeded (1), second unchanged and preset
                            // to 1, giving MSG_SETTING_COMPLETE. If the first had returned 2, the
                            // result is MSG_SETTING_FAILED.
                            if ((fragment.detectResult != RESULT_NONE)
                                    && (fragment.mismatchResult != RESULT_NONE)) {
                                // プリンタ設定完了
                                msg2 = Message.obtain();
                                if ((fragment.detectResult == RESULT_SUCCESS)
                                        && (fragment.mismatchResult == RESULT_SUCCESS)) {
                                    msg2.what = MSG_SETTING_COMPLETE;
                                } else {
                                    msg2.what = MSG_SETTING_FAILED;
                                }
                            }
                        }
                        break;

                    // An error response leads to MSG_SETTING_FAILED only if the other side is
                    // already set. Otherwise the other side's later response, arriving as what =
                    // 1, finds one RESULT_ERROR in the pair and fails there.
                    case RESULT_ERROR:
                        // A query response reported an error.
                        if ( fragment.setupState == SETUP_NOW_SETTING
                                && (fragment.detectResult != RESULT_NONE)
                                && (fragment.mismatchResult != RESULT_NONE) ) {
                            msg2 = Message.obtain();
                            msg2.what = MSG_SETTING_FAILED;
                        }
                        break;

                    // The timeout timer is cancelled here so it cannot also post
                    // MSG_SETTING_FAILED after a success.
                    case MSG_SETTING_COMPLETE:
                        fragment.setupState = SETUP_IDLE;
                        if ( fragment.nowSettingDialog != null ){
                            fragment.nowSettingDialog.dismiss();
                            fragment.nowSettingDialog = null;
                        }
                        if ( fragment.nowSettingTimer != null ) {
                            fragment.nowSettingTimer.cancel();
                            fragment.nowSettingTimer = null;
                        }
                        fragment.showSettingCompleteDialog();
                        break;

                    // Reached from an error response or from the 20-second timeout. setupState
                    // stays SETUP_NOW_SETTING until the failure dialog's OK sets it back to idle.
                    case MSG_SETTING_FAILED:
                        if ( fragment.nowSettingDialog != null ){
                            fragment.nowSettingDialog.dismiss();
                            fragment.nowSettingDialog = null;
                        }
                        if ( fragment.nowSettingTimer != null ) {
                            fragment.nowSettingTimer.cancel();
                            fragment.nowSettingTimer = null;
                        }
                        // Only a side whose result is RESULT_ERROR has its stored string put back
                        // to the value read at start-up. Sides with NONE or SUCCESS keep what the
                        // button saved.
                        if ( fragment.detectResult == RESULT_ERROR ){
                            if ( fragment.initialDetectEnabled ){
                                fragment.printerSettings.saveString(57, "ENABLED");
                            }else {
                                fragment.printerSettings.saveString(57, "DISABLED");
                            }
                        }
                        if ( fragment.mismatchResult == RESULT_ERROR ){
                            if ( fragment.initialMismatchEnabled ){
                                fragment.printerSettings.saveString(58, "ENABLED");
                            }else {
                                fragment.printerSettings.saveString(58, "DISABLED");
                            }
                        }
                        fragment.showSettingFailedDialog();
                        break;

                    // State 0 means there is no error to show, so only an open dialog is closed.
                    // Any other state rebuilds the dialog so it reflects the current error.
                    case MSG_SHOW_ERR_DIALOG:
                        if (fragment.errorDialogController != null)
                            if ((fragment.errorDialogController.getState() == 0)) {
                                if (fragment.errorDialog != null){
                                    fragment.errorDialogController.dismissDialog();
                                    fragment.errorDialog = null;
                                }
                            } else {
                                if (fragment.errorDialog != null){
                                    fragment.errorDialogController.dismissDialog();
                                    fragment.errorDialog = null;
                                }
                                fragment.showErrorFragmentDialog();
                            }
                        break;

                    case MSG_DISMISS_ERR_DIALOG:
                        // Resets the shared selected index to 0 whenever the error dialog is
                        // closed through a button.
                        AppState.setSelectedIndex(0);
                        if (fragment.errorDialogController != null) {
                            fragment.errorDialogController.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        break;

                    // Posted by the 4-second timer after a successful write. It closes the
                    // completion dialog and leaves the screen.
                    case MSG_DISMISS_COMPLETE_DIALOG:
                        if ( fragment.settingResultDialog != null ){
                            fragment.settingResultDialog.dismiss();
                            fragment.settingResultDialog = null;
                        }
                        fragment.navigateWithBundle(null);
                        break;

                    default:
                        ;
                        break;
                }
                // sendToHandler drops the follow-up if release has already nulled fragmentHandler.
                if ( msg2 != null ){
                    fragment.sendToHandler(msg2);
                }
            }
        }
    }

    /**
     * Implementation of the Handler class to handle the
     * "Direct Operation Timer Timeover" message.
     * This represents the Direct Operation Timer has expired.
     * Basically, this shows only the dialog box that notices it,
     * then it terminates the app after the OK button is pressed.
     */
    private static class DirectTimerHandler extends Handler {

        /**
         * Its own handler instance, so this value does not clash with FragmentHandler's codes even
         * though it is also 1.
         */
        static final int MSG_DIRECT_TIMEOVER = 1;

        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<PaperWarningSetupFragment> fragmentRef = null;

        DirectTimerHandler(MainActivity activity, PaperWarningSetupFragment fragment){
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<PaperWarningSetupFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            PaperWarningSetupFragment fragment = fragmentRef.get();
            // If the fragment is gone the timeover is ignored and no dialog appears.
            if ( activity != null && fragment != null ){
                Log2.debug(TAG, "DirectTimerHandler.handleMessage() msg.what="+msg.what);

                switch ( msg.what ){
                    case MSG_DIRECT_TIMEOVER:
                        // Display a dialog to notify the result of the timer.
                        fragment.directTimeoverDialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.alert_direct_timeover_title)
                                .setMessage(R.string.alert_direct_timeover_message)
                                .setPositiveButton(
                                        activity.getResources().getText(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            // Looks the activity up again when the button is
                                            // pressed, since it may have been collected while the
                                            // dialog was showing. Finishing it closes the
                                            // activity.
                                            public void onClick(DialogInterface dialog, int which) {
                                                MainActivity activity = activityRef.get();
                                                if (activity != null)
                                                    activity.finish();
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

}
