/*
 * Shows a privacy-policy screen whose agree checkbox, on Done, is sent to the printer as command
 * 87 and stored as setting 48, while a progress dialog waits up to 20 seconds for a reply. Device
 * replies and events arrive through deviceListener, error-dialog changes through errorListener,
 * and the idle timeout through DirectTimer; each only posts a message, and FragmentHandler or
 * DirectTimerHandler does the UI work on the main thread, where onCreateView builds them. A reply
 * to command 21 leads to MSG_SETTINGS and navigation chosen by AppState.getColumnLimit(). A setup
 * timeout or device event 8 leads to MSG_EASY_SETUP_CANCEL, whose dialog finishes the activity.
 * onCreateView must run first, since it creates the handlers and registers the listeners that
 * releaseResources later removes.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class PrivacyPolicyFragment extends BaseFragment {

    private static final String TAG = "PrivacyPolicyFragment";

    // Handler message ids
    private static final int MSG_EASY_SETUP_CANCEL = 2;
    private static final int MSG_ALERT_SHOW = 3;
    private static final int MSG_TOP_SELECT = 5;
    private static final int MSG_SETTINGS = 6;
    /**
     * Posted from the timer thread when the 20-second wait ends; its handler case then chains into
     * MSG_EASY_SETUP_CANCEL.
     */
    private static final int MSG_SETUP_TIMEOUT = 32;

    // Fields
    private MainActivity activity = null;
    private FragmentHandler fragmentHandler = null;
    /**
     * Singleton idle timer; the timeout listener set in onCreateView posts message 1 to
     * directTimerHandler.
     */
    private DirectTimer adManager;
    private AlertDialog easySetupCancelDialog;
    private AlertDialog errorDialog = null;
    private AlertDialog directTimeoutDialog = null;
    private ProgressDialog progressDialog = null;
    /**
     * Printer entry for the current index, read once in onCreateView; null makes the screen take
     * the no-scan branch and the standard cancel message.
     */
    private MainActivity.Printer settings = null;
    private DirectTimerHandler directTimerHandler = null;
    /**
     * How long the progress dialog waits for a reply before the task in showSettingDialog posts
     * MSG_SETUP_TIMEOUT.
     */
    private static final int SETTING_TIMEOUT_MS = 20 * 1000;
    /**
     * タイマー.
     */
    private Timer timer = null;
    private View rootView = null;

    /**
     * Singleton error-dialog controller; its state changes reach FragmentHandler as
     * MSG_ALERT_SHOW.
     */
    DialogController errorController = null;
    LayoutInflater layoutInflater = null;
    ViewGroup container = null;
    /**
     * Null after releaseResources; the handler cases that need it fetch the singleton again
     * instead of failing.
     */
    NpaCommand deviceManager = null;

    private CheckBox agreeCheckBox = null;

    public PrivacyPolicyFragment() {
        tag = TAG;
    }

    /**
     * Reads the field once into a local, so the null check and cancel act on the same Timer even
     * if the timer thread clears the field meanwhile. Cancelling stops the 20-second task from
     * posting MSG_SETUP_TIMEOUT after a reply has arrived.
     */
    private void cancelTimer() {
        Timer pending = timer;
        if (pending != null) {
            pending.cancel();
            timer = null;
        }
    }

    /**
     * Holds only weak references, so queued messages don't keep the activity or fragment alive.
     * Message 1, from the DirectTimer listener, shows the time-over dialog whose OK finishes the
     * activity.
     */
    private static class DirectTimerHandler extends Handler {

        private WeakReference<MainActivity> activityRef = null;

        private WeakReference<PrivacyPolicyFragment> fragmentRef = null;

        DirectTimerHandler(MainActivity activity, PrivacyPolicyFragment fragment) {

            this.activityRef = new WeakReference<>(activity);

            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            MainActivity activity = this.activityRef.get();

            PrivacyPolicyFragment fragment = this.fragmentRef.get();

            // Either referent being collected means the screen is gone, so the message is dropped.
            if (activity == null || fragment == null) {
                return; // no handle message
            }

            Log2.debug(TAG, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

            if (msg.what == 1) {

                // Time-over dialog; closes the activity on OK
                fragment.directTimeoutDialog = new AlertDialog.Builder(activity).setTitle(R.string.alert_direct_timeover_title).setMessage(R.string.alert_direct_timeover_message)
                        .setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Looked up again at click time because the activity may have been
                                // collected while the dialog was open.
                                MainActivity activity = activityRef.get();

                                if (activity != null) {
                                    activity.finish();
                                }
                            }

                        }).show();
            }
        }
    }

    /**
     * Runs every fragment-side state change on the main thread, so listener callbacks and the
     * timer thread never touch dialogs or fields directly; the same weak-reference rule as
     * DirectTimerHandler applies.
     */
    private static class FragmentHandler extends Handler {

        private WeakReference<MainActivity> activityRef = null;

        private WeakReference<PrivacyPolicyFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, PrivacyPolicyFragment fragment) {

            this.activityRef = new WeakReference<>(activity);

            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            MainActivity activity = this.activityRef.get();
            PrivacyPolicyFragment fragment = this.fragmentRef.get();

            if (activity == null || fragment == null) {
                return; // no handle message
            }

            Log2.debug(TAG, "FragmentHandler.handleMessage() msg.what=" + msg.what);

            switch (msg.what) {

                case MSG_ALERT_SHOW:
                    // state 0: the error dialog is no longer needed
                    if (fragment.errorController != null
                            && fragment.errorController.getState() == 0) {
                        if (fragment.errorDialog != null) {
                            fragment.errorController.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        break;
                    }
                    // Any other state: an open dialog is closed and a new one built, so the dialog
                    // always shows the controller's current state.
                    if (fragment.errorController != null) {
                        if (fragment.errorDialog != null) {
                            fragment.errorController.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        fragment.showErrorDialog();
                    }
                    break;
                case MSG_SETTINGS:
                    // Reached from both command-21 reply branches and from Done on a printer
                    // without the scan feature; the timer is cancelled so no timeout follows the
                    // navigation.
                    if (fragment.progressDialog != null) {
                        fragment.progressDialog.dismiss();
                        fragment.progressDialog = null;
                    }
                    fragment.cancelTimer();
                    // Mode 1 opens HomeFragment, mode 3 opens WpsFragment, and any other mode
                    // opens SsidChangeFragment.
                    fragment.openFragment(AppState.getColumnLimit() == 1 ?
                                  HomeFragment.class  : AppState.getColumnLimit() == 3 ?
                                  WpsFragment.class : SsidChangeFragment.class, null);
                    break;

                case MSG_EASY_SETUP_CANCEL:
                    if (fragment.progressDialog != null) {
                        fragment.progressDialog.dismiss();
                        fragment.progressDialog = null;
                    }
                    fragment.cancelTimer();
                    // Any later MSG_SETTINGS reads this 5, which is neither 1 nor 3, and so
                    // chooses SsidChangeFragment.
                    AppState.setColumnLimit(5);
                    // deviceManager may already be null after releaseResources, so the singleton
                    // is fetched again.
                    if (fragment.deviceManager == null) {
                        fragment.deviceManager = NpaCommand.getInstance();
                    }
                    // Clearing first drops any command still waiting, so the queue then holds only
                    // the two subscription commands below.
                    fragment.deviceManager.clearCommandQueue();
                    fragment.deviceManager.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
                    fragment.deviceManager.queueSubscriptionCommand(144, 8, fragment.getErrorMessage());

                    fragment.showEasySetupCancelDialog();
                    break;

                case MSG_TOP_SELECT:
                        // Resets the selected index to 0 and closes the error dialog;
                        // errorListener sends this for any state other than 1, and for button 1 in
                        // state 1.
                        AppState.setSelectedIndex(0);
                    if (fragment.errorController != null) {
                        fragment.errorController.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;
                case MSG_SETUP_TIMEOUT:
                    if (fragment.deviceManager == null) {
                        fragment.deviceManager = NpaCommand.getInstance();
                    }
                    // No reply came: 48 is forced to false, as a failed reply does.
                    SettingsManager2.getInstance().saveBoolean(48, false);
                    fragment.deviceManager.queueCommand(146,
                            fragment.getErrorMessage());
                    // Posted 100 ms later as a separate message, so the cancel case, which clears
                    // the queue and shows the cancel dialog, runs after this case returns.
                    Message msgMsgDelayed = Message.obtain();
                    msgMsgDelayed.what = MSG_EASY_SETUP_CANCEL;
                    fragment.sendMessageDelayed(msgMsgDelayed, 100);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns false and drops the message when fragmentHandler is null. That is the case before
     * onCreateView and after onDestroy or releaseResources.
     */
    private boolean sendMessage(Message msg) {
        return sendMessageDelayed(msg, 0);
    }

    /**
     * Same null rule as sendMessage; the delay goes unchanged to Handler.sendMessageDelayed, in
     * milliseconds.
     */
    private boolean sendMessageDelayed(Message msg, long delay) {
        boolean result = false;
        if (fragmentHandler != null) {
            fragmentHandler.sendMessageDelayed(msg, delay);
            result = true;
        }
        return result;
    }

    /**
     * Undoes onCreateView: removes this fragment's listeners from the NpaCommand, DialogController
     * and DirectTimer singletons so they stop calling into it, cancels the timeout and drops views
     * and handlers. Afterwards sendMessage drops every message because fragmentHandler is null.
     */
    private void releaseResources() {

        if (deviceManager != null) {
            deviceManager.removeCallback(deviceListener);
            deviceManager = null;
        }
        if (errorController != null) {
            errorController.setListener(null);
            errorController = null;
        }
        if (adManager != null) {
            adManager.setListener(null);
            adManager = null;
        }
        cancelTimer();
        if (rootView != null) {
            rootView.setOnKeyListener(null);
        }
        fragmentHandler = null;
        directTimerHandler = null;
        layoutInflater = null;
        container = null;
        rootView = null;
    }

    /**
     * Only posts messages; the dialog work happens in FragmentHandler.
     */
    DialogController.ErrorListener errorListener = new DialogController.ErrorListener() {

        @Override
        public void onStateChanged() {
            Message msg = Message.obtain();
            msg.what = MSG_ALERT_SHOW;
            sendMessage(msg);
        }

        @Override
        public void onButtonClicked(int buttonId, int state) {

            Message msg = Message.obtain();
            if (state != 1) {
                msg.what = MSG_TOP_SELECT;
            } else if (buttonId == 0) {
                startScan();
                stopScan();
            } else if (buttonId == 1) {
                msg.what = MSG_TOP_SELECT;
                sendMessage(msg);
                setActivityFlag(true);
                refreshStatus();
                return;
            } else {
                return;
            }
            sendMessage(msg);
        }
    };

    /**
     * Shows the blocking progress dialog and starts the 20-second timeout; the progressDialog null
     * check keeps a second call from starting a second timer.
     */
    private void showSettingDialog() {
        Log2.debug(TAG, "showNowSettingDialog() called.");
        if (progressDialog == null) {
            Resources res = activity.getResources();

            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle("");
            progressDialog.setMessage(res.getText(R.string.settings_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // タイマーの設定
            timer = new Timer();
            // The task cancels the Timer it was scheduled on, captured here, because the field may
            // already hold null or a newer Timer when it fires.
            final Timer firingTimer = timer;
            timer.schedule(new TimerTask() {

                @Override
                public void run() {

                    firingTimer.cancel();
                    // タイマーのインスタンス破棄
                    timer = null;
                    // Runs on the timer's own thread, so it only clears pending commands and posts
                    // MSG_SETUP_TIMEOUT; dialogs are handled on the main thread.
                    NpaCommand.getInstance().clearCommandQueue();
                    Message timercancel = Message.obtain();
                    timercancel.what = MSG_SETUP_TIMEOUT;
                    sendMessage(timercancel);

                }
            }, SETTING_TIMEOUT_MS);

        }
    }

    /**
     * Registered with NpaCommand in onCreateView and removed in releaseResources; both callbacks
     * only post messages to FragmentHandler.
     */
    NpaCommand.NpaCallback deviceListener = new NpaCommand.NpaCallback() {

        @Override
        public void onResponse(int commandId, String[] contents, int[] errors, boolean[] results) {
            // Only command 21 is handled; both outcomes post MSG_SETTINGS, so the screen moves on
            // whether the reply succeeded or failed.
            if (commandId == 21) {

                SettingsManager2 settings = SettingsManager2.getInstance();
                if (results[0]) {
                    Message msg = Message.obtain();
                    // On success 48 takes the checkbox value: checked stores true, the reverse of
                    // the false that Done stored before sending.
                    settings.saveBoolean(48, agreeCheckBox.isChecked() ? true : false);
                    msg.what = MSG_SETTINGS;
                    sendMessage(msg);
                } else {
                    settings.saveBoolean(48, false);
                    Log2.debug(TAG, "FWUpdate NPA receive Error");
                    Message msg = Message.obtain();
                    msg.what = MSG_SETTINGS;
                    sendMessage(msg);
                }
            }
        }

        @Override
        public void onEvent(String path, String content) {

            // id 8 starts the same cancel path as the setup timeout; any other id is ignored.
            int id = ControlPath.pathToId(path);

            Message msg = Message.obtain();

            if (id == 8) {
                msg.what = MSG_EASY_SETUP_CANCEL;
                sendMessage(msg);
            }
        }
    };

    /**
     * Builds a custom-layout alert once; while easySetupCancelDialog is non-null, further calls
     * only log. It can't be cancelled, so OK is the only way out, and OK finishes the activity.
     */
    private void showEasySetupCancelDialog() {
        Log2.debug(TAG, "showEasySetupCancelEndDialog() called.");
        if (easySetupCancelDialog == null) {
            // layoutInflater and rootView may already have been released, so both are set again,
            // rootView just to provide a parent for the dialog layout.
            if (layoutInflater == null) {
                layoutInflater = LayoutInflater.from(activity);
            }
            if (rootView == null) {
                rootView = layoutInflater.inflate(R.layout.fragment_privacy_policy,
                        container, false);
            }
            ViewGroup root = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            View dialogView = layoutInflater.inflate(R.layout.custom_alert, root);

            TextView title = (TextView)dialogView.findViewById(R.id.title);
            TextView msg = (TextView)dialogView.findViewById(R.id.message);

            // The title is 1.25 times the message size in pixels: a 32 px message gives a 40 px
            // title.
            float size = msg.getTextSize();
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)((double)size *1.25f));
            title.setGravity(Gravity.CENTER);
            title.setText(R.string.easy_setup_cancel_title);

            msg.setGravity(Gravity.LEFT);
            // An unavailable printer gets the no-LCD message; a null printer gets the standard
            // one.
            if ((settings != null) && (settings.isAvailable() == false)) {
                msg.setText(R.string.easy_setup_cancel_msg_no_lcd);
            } else {
                msg.setText(R.string.easy_setup_cancel_msg);
            }
            easySetupCancelDialog = new AlertDialog.Builder(activity).setView(dialogView).setCancelable(false)
                    .setPositiveButton(activity.getResources().getText(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    easySetupCancelDialog = null;
                                    // The field is cleared first so a later call can build a new
                                    // dialog; finish is posted 500 ms later on the main looper
                                    // rather than run inside the click.
                                    Handler handler = new Handler();
                                    handler.postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    activity.finish();
                                                }
                                            }, 500
                                    );
                                }
                            }).show();

        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    /**
     * Builds the error dialog from fragment_error, letting errorController bind the views and show
     * it; the null check stops a second dialog while one is open. It uses layoutInflater,
     * container and errorController as set in onCreateView.
     */
    private void showErrorDialog() {

        Log2.debug(TAG, "showErrorFragmentDialog() called.");

        if (errorDialog == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            View innerView = layoutInflater.inflate(R.layout.fragment_error, container, false);

            builder.setView(errorController.bindViews(innerView));

            errorDialog = builder.create();

            errorController.showDialog(errorDialog);

        } else {

            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    /**
     * Set when startFragment refuses a transition; onResume retries it once.
     */
    Class<? extends BaseFragment> pendingFragmentClass = null;

    /**
     * Tries the transition now; on false the class is kept for onResume.
     */
    void openFragment(Class<? extends BaseFragment> fragmentClass, Bundle args) {
        if (startFragment(fragmentClass, args) == false) {
            pendingFragmentClass = fragmentClass;
        }
    }

    /**
     * Closes every dialog this fragment may hold, through the controller first and then directly,
     * and nulls each field.
     */
    private void isPaused() {

        if (this.errorController != null) {

            this.errorController.dismissDialog();
        }
        if (this.errorDialog != null) {
            this.errorDialog.dismiss();
            this.errorDialog = null;
        }
        if (this.directTimeoutDialog != null) {
            this.directTimeoutDialog.dismiss();
            this.directTimeoutDialog = null;
        }
        if (this.easySetupCancelDialog != null) {
            this.easySetupCancelDialog.dismiss();
            this.easySetupCancelDialog = null;
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(TAG, "onCreateView called.");
        // 不要なメモリ領域をなるべく多く開放しておく
        System.gc();
        setProgressBar(true);
        layoutInflater = inflater;
        this.container = container;
        activity = getMainActivity();
        // Looked up once here; its hasScanFeature and isAvailable results pick the texts and the
        // Done path.
        settings = getPrinter(getCurrentPrinterIndex());
        errorController = DialogController.getInstance();
        // Removed again in releaseResources.
        errorController.setListener(errorListener);
        rootView = inflater.inflate(R.layout.fragment_privacy_policy, container, false);
        deviceManager = NpaCommand.getInstance();
        deviceManager.addCallback(deviceListener);
        LinearLayout linkLayout = (LinearLayout) rootView.findViewById(R.id.ll_link);
        linkLayout.setVisibility(View.GONE);

        TextView mainTitle = (TextView) rootView.findViewById(R.id.tv_main_title);
        TextView doneText = (TextView) rootView.findViewById(R.id.tv_done);
        TextView privacyText = (TextView) rootView.findViewById(R.id.tv_privacy_text);
        TextView privacyLinkText = (TextView) rootView.findViewById(R.id.tv_privacy_link);
        TextView privacySubTitleText = (TextView) rootView.findViewById(R.id.tv_privacy_sub_title);
        agreeCheckBox = (CheckBox) rootView.findViewById(R.id.cb_check_box);


        // Sizes derive from the layout's title size: a 28 px title gives 40 px for the title and
        // 24 px (3/5 of 40) for body text, each then multiplied by getScale().
        float bgDefSize = mainTitle.getTextSize() + 12;
        float bgSize = bgDefSize * 3 / 5;
        mainTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, bgDefSize * getScale());
        doneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bgSize * getScale());
        int colorZone = getResources().getColor(R.color.brand_trade);
        AppUtils.applyRoundBorderOnLayout(doneText, colorZone);

        privacyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bgSize * getScale());
        privacyLinkText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bgSize * getScale());
        privacySubTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bgSize * getScale());

        LinearLayout checkLayout = (LinearLayout) rootView.findViewById(R.id.ll_allow);

        agreeCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, bgSize * getScale());

        // With the scan feature, the policy text and agree row are shown; without it, the
        // replacement text shows, there is no row, and Done skips the device command.
        if ((settings != null) && (settings.hasScanFeature() == true)) {
            privacySubTitleText.setText(R.string.privacy_policy_sub_title);
            privacyText.setText(R.string.privacy_policy_msg);
            checkLayout.setVisibility(View.VISIBLE);
        } else {
            privacySubTitleText.setText(R.string.privacy_replace_sub_title);
            privacyText.setText(R.string.privacy_replace_msg);
            checkLayout.setVisibility(View.GONE);
        }

        TextView text1 = (TextView) rootView.findViewById(R.id.progress_text1);
        TextView text2 = (TextView) rootView.findViewById(R.id.progress_text2);
        TextView text3 = (TextView) rootView.findViewById(R.id.progress_text3);

        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, bgSize * getScale());
        text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, bgSize * getScale());
        text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, bgSize * getScale());

        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                }
        });

        // Agreed by default; Done reads this state.
        agreeCheckBox.setChecked(true);

        privacyLinkText.setClickable(true);
        privacyLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If startFragment fails, openFragment keeps the class for onResume.
                openFragment(PrivacyPolicyDetailFragment.class, null);
            }
        });

        ImageView doneView = (ImageView)rootView.findViewById(R.id.iv_done);
        doneView.setClickable(true);
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checked stores 48 = false and sends 87 with value 1. Unchecked stores 48 = true
                // and sends value 0. The reply to command 21, or the timeout, then overwrites 48.
                if (progressDialog == null) {
                    // Taps while the progress dialog is open do nothing, so only one command and
                    // one timer run at a time.
                    SettingsManager2 settings = SettingsManager2.getInstance();
                    if ((PrivacyPolicyFragment.this.settings != null) &&
                           (PrivacyPolicyFragment.this.settings.hasScanFeature() == true))
                    {
                        if (agreeCheckBox.isChecked() == true) {
                            settings.saveBoolean(48, false);
                            deviceManager.queueNumericCommand(87, 1, getErrorMessage());
                        } else {
                            settings.saveBoolean(48, true);
                            deviceManager.queueNumericCommand(87, 0, getErrorMessage());
                        }
                        showSettingDialog();
                    } else {
                        // No scan feature: nothing is sent and no setting is stored; MSG_SETTINGS
                        // navigates at once.
                        Message msg = Message.obtain();
                        msg.what = MSG_SETTINGS;
                        sendMessage(msg);
                    }
                }
            }
        });

        // Created here on the main thread, so its messages, including those from the timer thread,
        // are handled there.
        fragmentHandler = new FragmentHandler(activity, this);
        adManager = DirectTimer.getInstance();
        // The listener is set before directTimerHandler exists, so a timeout in between is dropped
        // by the null check.
        adManager.setListener(new DirectTimer.TimeoutListener() {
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
        directTimerHandler = new DirectTimerHandler(activity, this);
        adManager.requestResend();

        final TextView backBtn = (TextView) rootView.findViewById(R.id.tv_backbtn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppState.setEnabled(false);
                navigateWithBundle(null);
            }
        });

        // Mode 3 hides the back button, which also makes the hardware back key do nothing.
        if (AppState.getColumnLimit() == 3) {
            backBtn.setVisibility(View.INVISIBLE);
        }

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Back key-down is always consumed, so it never reaches the activity, and it
                // navigates only when the on-screen button is visible; other keys and key-up
                // return false.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (backBtn.getVisibility() == View.VISIBLE) {
                        AppState.setEnabled(false);
                        navigateWithBundle(null);
                    }
                    return true;

                }
                return false;
            }
        });

        return rootView;
    }


    @Override
    public void onResume() {

        super.onResume();

        Log2.debug(TAG, "onResume called");
        // Updated only when non-null, so the field keeps its last reference otherwise.
        if (getMainActivity() != null) {
            activity = getMainActivity();
        }
        // The flag and cancel state set here are reversed in onDestroy.
        setActivityFlag(false);
        AppState.setCancelled(true);
        // A transition refused earlier by startFragment is retried once and then forgotten.
        if(pendingFragmentClass != null) {
            openFragment(pendingFragmentClass, null);
            pendingFragmentClass = null;
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        Log2.debug(TAG, "onPause called.");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        Log2.debug(TAG, "onDestroy called");

        // Reverses the flag and cancel state set in onResume.
        setActivityFlag(true);
        AppState.setCancelled(false);

        // Nulled first, so sendMessage drops anything posted during teardown.
        fragmentHandler = null;

        // Dialogs close before releaseResources, while errorController is still set.
        isPaused();
        releaseResources();
        System.gc();
    }
}
