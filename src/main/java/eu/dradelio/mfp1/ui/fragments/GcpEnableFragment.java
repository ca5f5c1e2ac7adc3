/*
 * Shows an on/off setting read through NpaCommand and lets the user change it. onCreateView builds
 * the view and starts a status chain. gcpListener moves statusStep forward and queues each next
 * command from the previous reply: 112 then 117 for a load, and 118, 112, 117 for a change. Work
 * from the callback and from the java.util.Timer tasks reaches the views only through
 * FragmentHandler messages 1 to 7. onPause dismisses dialogs and cancels timers, and onDestroy
 * also detaches the listeners registered on the shared singletons.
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
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Cloud Service(GCP) of Enable or Disable for printing.
 */
public class GcpEnableFragment extends BaseFragment {
    private static final String TAG = "GcpEnableFragment";

    private MainActivity activity = null;
    /**
     * Dialog built by showErrorFragmentDialog and handed to errorOverlay to show. It is cleared
     * whenever the overlay closes it, so a later state change builds a new one.
     */
    private AlertDialog errorDialog = null;
    /**
     * Shared DialogController instance taken in onCreateView. Its listener is set to errorListener
     * there and cleared in releaseResources.
     */
    DialogController errorOverlay = null;
    /**
     * Kept from onCreateView so the dialog builders can inflate layouts later, outside that call.
     */
    LayoutInflater inflater = null;
    ViewGroup container = null;
    private FragmentHandler fragmentHandler = null;
    private DirectTimerHandler directTimerHandler = null;
    /**
     * Shared DirectTimer instance. Its timeout listener posts to directTimerHandler.
     */
    private DirectTimer eventManager;
    private AlertDialog directTimeoutDialog;

    private Resources resources;
    private NpaCommand gcpApi;
    /**
     * Spinner shown while the initial status chain (steps 1 and 2) runs.
     */
    private ProgressDialog getSettingDialog;
    /**
     * Spinner shown while a change (steps 3 to 5) runs. It is paired with settingTimer, which ends
     * the wait after settingTimeoutMs.
     */
    private ProgressDialog nowSettingDialog;
    private AlertDialog rejectedDialog;
    /**
     * Used for both the success and the failure dialog. Both builders check it for null, so only
     * one result dialog is ever built at a time.
     */
    private AlertDialog resultDialog;
    /**
     * Written from the timer's own thread as well as the UI thread. Readers copy it to a local
     * before cancelling it.
     */
    private Timer settingTimer = null;
    private Timer completeTimer = null;

    private View rootView;
    private TextView titleView;
    private TextView enableTitleView;
    private TextView enableStatusView;
    private ImageView switchImage;
    private TextView setupLabelView;
    private ImageView setupButton;
    /**
     * Entries of R.array.gcp_status_list. parseStatus matches the first field of a status reply
     * against them.
     */
    private String[] statusValues;

    /**
     * State shown by the switch image. Tapping the image flips it, and each state read back
     * overwrites it.
     */
    private boolean switchOn;
    /**
     * Last state read back from NpaCommand. A difference from switchOn means there is an unsent
     * change.
     */
    private boolean savedEnabled;
    /**
     * Index in statusValues of the last matched status field. It stays 0 until a match. A value of
     * 0 makes the setup button show the rejection dialog instead of sending anything.
     */
    private int statusIndex;
    /**
     * Position in the request chain: 0 means not started, 1 and 2 belong to the load, and 3 to 5
     * belong to a change. Nothing sets it back to 0 once the chain has begun.
     */
    private int statusStep;

    /**
     * Time in milliseconds a change may take before the failure dialog replaces the spinner.
     */
    private final int settingTimeoutMs = 20000;
    /**
     * Time in milliseconds the success dialog stays up before the fragment navigates back.
     */
    private final int completeDelayMs = 4000;

    /**
     * Sets the inherited tag field to TAG.
     */
    public GcpEnableFragment() {
        tag = TAG;
    }

    /**
     * Holds only weak references, so queued messages do not keep a finished activity or fragment
     * alive. A message arriving after either one is collected is dropped. The handler is created
     * in onCreateView, so its messages are handled on that thread.
     */
    private static class FragmentHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<GcpEnableFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, GcpEnableFragment fragment) {
            this.activityRef = new WeakReference<MainActivity>(activity);
            this.fragmentRef = new WeakReference<GcpEnableFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            GcpEnableFragment fragment = fragmentRef.get();
            if (activity == null || fragment == null) {
                return;
            }
            Log2.debug(TAG, "FragmentHandler.handleMessage() msg.what=" + msg.what);
            // 1 means the error overlay state changed and 2 means an error button was pressed. 3
            // means status loaded, 4 means rejected, 5 means change confirmed, 6 means change
            // timed out and 7 means the completion delay is over. Only 1 and 2 reach the
            // setProgressBar(false) call after the switch; the others return first.
            switch (msg.what) {
                case 1:
                    // With overlay state 0, only a dialog already shown is closed. Any other state
                    // replaces it with a newly built one.
                    if (fragment.errorOverlay != null && fragment.errorOverlay.getState() == 0) {
                        if (fragment.errorDialog != null) {
                            fragment.errorOverlay.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        break;
                    }
                    if (fragment.errorOverlay != null) {
                        if (fragment.errorDialog != null) {
                            fragment.errorOverlay.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        fragment.showErrorFragmentDialog();
                    }
                    break;

                case 2:
                    AppState.setSelectedIndex(0);
                    if (fragment.errorOverlay != null) {
                        fragment.errorOverlay.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;

                case 3:
                    // The load chain has finished. refreshSwitch closes the loading spinner and
                    // shows the value read.
                    fragment.refreshSwitch();
                    return;

                case 4:
                    fragment.showSettingRejectedDialog();
                    return;

                case 5:
                    if (fragment.nowSettingDialog != null) {
                        fragment.nowSettingDialog.dismiss();
                        fragment.nowSettingDialog = null;
                    }
                    // The timer task can null settingTimer from its own thread, so the field is
                    // copied before the check. Cancelling it keeps the timeout task, and so
                    // message 6, from running after this success.
                    Timer savedTimer = fragment.settingTimer;
                    if (savedTimer != null) {
                        savedTimer.cancel();
                        fragment.settingTimer = null;
                    }
                    fragment.showSettingCompleteDialog();
                    return;

                case 6:
                    if (fragment.nowSettingDialog != null) {
                        fragment.nowSettingDialog.dismiss();
                        fragment.nowSettingDialog = null;
                    }
                    Timer failedTimer = fragment.settingTimer;
                    if (failedTimer != null) {
                        failedTimer.cancel();
                        fragment.settingTimer = null;
                    }
                    fragment.showSettingFailedDialog();
                    return;

                case 7:
                    // Sent by completeTimer after completeDelayMs. It closes the success dialog
                    // and leaves the screen.
                    if (fragment.resultDialog != null) {
                        fragment.resultDialog.dismiss();
                        fragment.resultDialog = null;
                    }
                    fragment.navigateWithBundle(null);
                    return;

                default:
                    return;
            }
            fragment.setProgressBar(false);
        }
    }

    /**
     * Messages posted while fragmentHandler is still null are dropped. The result is always false,
     * and the callers here ignore it.
     */
    private boolean postToHandler(Message msg) {
        if (fragmentHandler != null) {
            fragmentHandler.sendMessage(msg);
        }
        return false;
    }

    /**
     * Same weak-reference pattern as FragmentHandler, for DirectTimer timeouts.
     */
    private static class DirectTimerHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<GcpEnableFragment> fragmentRef = null;

        DirectTimerHandler(MainActivity activity, GcpEnableFragment fragment) {
            this.activityRef = new WeakReference<MainActivity>(activity);
            this.fragmentRef = new WeakReference<GcpEnableFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            GcpEnableFragment fragment = fragmentRef.get();
            if (activity == null || fragment == null) {
                return;
            }
            Log2.debug(TAG, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
            // Message 1 shows a timeout dialog whose OK button finishes the whole activity. The
            // dialog is stored so dismissDialogs can close it.
            if (msg.what == 1) {
                fragment.directTimeoutDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.alert_direct_timeover_title)
                        .setMessage(R.string.alert_direct_timeover_message)
                        .setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads the reference again at click time, since the activity may
                                // be gone by then.
                                MainActivity activity = activityRef.get();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(TAG, "onCreateView called.");

        this.inflater = inflater;
        this.container = container;
        activity = getMainActivity();

        // DialogController and NpaCommand are shared instances. The listeners added here are
        // removed in releaseResources so they stop calling this fragment after it is destroyed.
        errorOverlay = DialogController.getInstance();
        errorOverlay.setListener(errorListener);

        resources = getResources();
        gcpApi = NpaCommand.getInstance();
        gcpApi.addCallback(gcpListener);

        statusValues = resources.getStringArray(R.array.gcp_status_list);
        // Resets the chain so startStatusLoad below actually starts it.
        statusStep = 0;

        rootView = inflater.inflate(R.layout.fragment_gcpenable, container, false);
        titleView = (TextView) rootView.findViewById(R.id.tv_gcpenable_title);
        enableTitleView = (TextView) rootView.findViewById(R.id.tv_enable_title);
        enableStatusView = (TextView) rootView.findViewById(R.id.tv_enable_data);
        switchImage = (ImageView) rootView.findViewById(R.id.sw_enable);
        setupLabelView = (TextView) rootView.findViewById(R.id.gcp_enable_setup);
        setupButton = (ImageView) rootView.findViewById(R.id.gcp_enable_setup_btn);

        // Example: a 24 px title gives f = 36 and f2 = 28.8. Each is then multiplied by getScale()
        // before being applied as pixel sizes.
        float f = titleView.getTextSize() + 12F;
        float f2 = 4F * f / 5F;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, f * getScale());
        enableTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, f2 * getScale());
        enableStatusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, f2 * getScale());
        setupLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, f2 * getScale());

        AppUtils.applyRoundBorderOnLayout(setupLabelView, resources.getColor(R.color.brand_trade));

        // A tap only flips the local state and redraws the switch. Nothing is sent until the setup
        // button is pressed.
        switchImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchOn = !switchOn;
                refreshSwitch();
            }
        });

        setupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button does nothing unless the shown state differs from the saved one. If
                // statusIndex is 0, message 4 shows the rejection dialog and no command is queued.
                if (switchOn != savedEnabled) {
                    if (statusIndex != 0) {
                        GcpEnableFragment.this.startSetting();
                    } else {
                        Message msg = Message.obtain();
                        msg.what = 4;
                        GcpEnableFragment.this.postToHandler(msg);
                    }
                }
            }
        });

        // Created before startStatusLoad runs, so the message 3 that ends the load chain has a
        // handler to reach.
        fragmentHandler = new FragmentHandler(activity, this);

        eventManager = DirectTimer.getInstance();
        // DirectTimer is shared, so this replaces any listener set earlier. The callback tests
        // directTimerHandler for null because that handler is only created two statements later.
        eventManager.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Runs on the timer's thread: only a message is posted here.
                Message msg = Message.obtain();
                msg.what = 1;
                if (directTimerHandler != null) directTimerHandler.sendMessage(msg);
            }
        });

        directTimerHandler = new DirectTimerHandler(activity, this);

        TextView tvBackBtn = (TextView) this.rootView.findViewById(R.id.tv_backbtn);
        tvBackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GcpEnableFragment.this.navigateWithBundle(null);
            }
        });

        // The key listener only receives the back key while the root view has focus.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Only the ACTION_DOWN of BACK is consumed, so the press is handled once. Other keys pass
        // through.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    GcpEnableFragment.this.navigateWithBundle(null);
                    return true;
                }
                return false;
            }
        });

        startStatusLoad();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug(TAG, "onResume called");
        // Picks up the current activity again in case it changed while paused.
        if (getMainActivity() != null) {
            activity = getMainActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(TAG, "onPause called");
        // Dismissing here also cancels both timers, so neither fires while paused. statusStep is
        // left as it is.
        dismissDialogs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(TAG, "onDestroy called");
        dismissDialogs();
        // releaseResources runs after the dialogs are closed and detaches this fragment from the
        // three shared instances.
        releaseResources();
    }

    /**
     * Each field is nulled after dismissal so the matching show method builds a new dialog next
     * time.
     */
    private void dismissDialogs() {
        if (errorOverlay != null) {
            errorOverlay.dismissDialog();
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
        if (nowSettingDialog != null) {
            nowSettingDialog.dismiss();
            nowSettingDialog = null;
        }
        Timer t = settingTimer;
        if (t != null) {
            t.cancel();
            settingTimer = null;
        }
        if (rejectedDialog != null) {
            rejectedDialog.dismiss();
            rejectedDialog = null;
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

    private void releaseResources() {
        if (gcpApi != null) {
            gcpApi.removeCallback(gcpListener);
            gcpApi = null;
        }
        if (errorOverlay != null) {
            errorOverlay.setListener(null);
            errorOverlay = null;
        }
        if (eventManager != null) {
            eventManager.setListener(null);
            eventManager = null;
        }
    }

    /**
     * Only replies with uid 26 and "200 OK" as the first element move the chain forward; all
     * others are ignored. For a load, step 1 parses the status, moves to 2 and sends 117, and step
     * 2 parses the state and posts 3. For a change, step 3 moves to 4 and sends 112, step 4 parses
     * and moves to 5, and step 5 parses and posts 5.
     */
    NpaCommand.NpaCallback gcpListener = new NpaCommand.NpaCallback() {
        @Override
        public void onResponse(int uid, String[] result, int[] error, boolean[] resultValid) {
            if (uid == 26 && result[0].equals("200 OK")) {
                Message msg = Message.obtain();
                switch (statusStep) {
                    case 1:
                    case 4:
                        parseStatus(result[1]);
                        statusStep++;
                        sendStatusRequest(statusStep);
                        return;

                    case 2:
                        parseActiveResponse(result[1]);
                        msg.what = 3;
                        postToHandler(msg);
                        return;

                    // The reply to command 118 is not parsed. The result is read back through
                    // steps 4 and 5 instead.
                    case 3:
                        statusStep = 4;
                        sendStatusRequest(statusStep);
                        return;

                    case 5:
                        parseActiveResponse(result[1]);
                        msg.what = 5;
                        postToHandler(msg);
                        return;

                    default:
                        break;
                }
            }
        }

        @Override
        public void onEvent(String id, String attr) {
            // not use
        }
    };

    /**
     * Runs only from statusStep 0. Since the chain never returns to 0, a second call just logs.
     */
    private void startStatusLoad() {
        if (statusStep == 0) {
            statusStep = 1;
            showGetSettingDialog();
            sendStatusRequest(statusStep);
        } else {
            Log2.debug(TAG, "Already status loading...");
        }
    }

    /**
     * Checks the difference again before starting steps 3 to 5, with a spinner and the
     * settingTimeoutMs timer.
     */
    private void startSetting() {
        if (savedEnabled != switchOn) {
            statusStep = 3;
            showNowSettingDialog();
            sendStatusRequest(statusStep);
        }
    }

    /**
     * Steps 1 and 4 send 112, and steps 2 and 5 send 117. Step 3 sends 118 with 1 when the switch
     * is on and 0 when it is off. Any other step sends nothing.
     */
    private void sendStatusRequest(int statusStep) {
        switch (statusStep) {
            case 1:
            case 4:
                gcpApi.queueCommand(112, getErrorMessage());
                return;

            case 2:
            case 5:
                gcpApi.queueCommand(117, getErrorMessage());
                return;

            case 3:
                int enabled = switchOn ? 1 : 0;
                gcpApi.queueNumericCommand(118, enabled, getErrorMessage());
                return;
        }
    }

    /**
     * Example: the reply "A",B loses its quotes to become A,B, and its first field A is compared
     * with each entry. If A equals statusValues[2], statusIndex becomes 2. With several matches
     * the last one wins, and with none statusIndex keeps its old value.
     */
    private void parseStatus(String raw) {
        Log2.debug(TAG, "GCP GetStatus : " + raw);
        String data = raw.replaceAll("\"", "");
        String[] arrayOfString = data.split(",");

        for (int i = 0; i < statusValues.length; i++) {
            if (arrayOfString[0].equals(statusValues[i])) {
                statusIndex = i;
            }
        }
    }

    /**
     * "ENABLED" is checked first, so a reply containing both words counts as enabled. A reply with
     * neither leaves both fields unchanged. Setting both fields together means no change is
     * pending right after a read.
     */
    private void parseActiveResponse(String raw) {
        Log2.debug(TAG, "GCP Active response : " + raw);
        boolean enabled;

        if (raw.indexOf("ENABLED") != -1) {
            enabled = true;
        } else if (raw.indexOf("DISABLED") != -1) {
            enabled = false;
        } else {
            return;
        }

        switchOn = enabled;
        savedEnabled = enabled;
    }

    /**
     * The dialogs are only dismissed here, so their fields keep their references. Their show
     * methods will not build replacements until dismissDialogs or a button handler clears those
     * fields.
     */
    private void refreshSwitch() {
        if (getSettingDialog != null && getSettingDialog.isShowing()) {
            getSettingDialog.dismiss();
        }
        if (nowSettingDialog != null && nowSettingDialog.isShowing()) {
            nowSettingDialog.dismiss();
        }
        if (rejectedDialog != null && rejectedDialog.isShowing()) {
            rejectedDialog.dismiss();
        }
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }

        if (switchOn) {
            enableStatusView.setText(resources.getText(R.string.enable));
            switchImage.setImageResource(R.drawable.switch_on);
        } else {
            enableStatusView.setText(resources.getText(R.string.disable));
            switchImage.setImageResource(R.drawable.switch_off);
        }
    }

    /**
     * Neither the back key nor an outside touch closes this spinner. Its Cancel button clears the
     * field and navigates back, and otherwise refreshSwitch or dismissDialogs closes it.
     */
    private void showGetSettingDialog() {
        Log2.debug(TAG, "showGetSettingDialog() called.");
        if (getSettingDialog == null) {
            getSettingDialog = new ProgressDialog(activity);
            getSettingDialog.setMessage(resources.getText(R.string.gcp_status_loading));
            getSettingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            getSettingDialog.setCancelable(false);
            getSettingDialog.setCanceledOnTouchOutside(false);
            getSettingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getSettingDialog = null;
                    navigateWithBundle(null);
                }
            });

            getSettingDialog.show();
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    private void showNowSettingDialog() {
        Log2.debug(TAG, "showNowSettingDialog() called.");
        if (nowSettingDialog == null) {
            nowSettingDialog = new ProgressDialog(activity);
            nowSettingDialog.setMessage(resources.getText(R.string.settings_message));
            nowSettingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            nowSettingDialog.setCancelable(false);
            nowSettingDialog.setCanceledOnTouchOutside(false);
            nowSettingDialog.show();

            // The task runs on the Timer's own thread and cancels that Timer so the thread ends.
            // It empties the NpaCommand queue so no later step of the chain is sent. It then posts
            // 6 after settingTimeoutMs, unless message 5 cancels the timer first.
            final Timer timer = new Timer();
            settingTimer = timer;
            settingTimer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    settingTimer = null;
                    if (gcpApi != null) {
                        gcpApi.clearCommandQueue();
                    }
                    Message msg = Message.obtain();
                    msg.what = 6;
                    postToHandler(msg);
                }
            }, settingTimeoutMs);
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    private void showSettingCompleteDialog() {
        Log2.debug(TAG, "showSettingCompleteDialog() called.");
        if (resultDialog == null) {
            // rootView is only null here if onCreateView has not set it. The layout is then
            // inflated again just to find the layout_about_root parent.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_gcpenable, container, false);
            }
            ViewGroup layoutRoot = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            View dialogView = this.inflater.inflate(R.layout.custom_alert, layoutRoot);
            TextView message = (TextView) dialogView.findViewById(R.id.message);
            message.setText(R.string.settings_complete);
            // The dialog has no buttons and cannot be cancelled. It closes only through message 7
            // or dismissDialogs.
            resultDialog = new AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .setCancelable(false)
                    .show();

            final Timer timer = new Timer();
            completeTimer = timer;
            completeTimer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    completeTimer = null;
                    Message msg = Message.obtain();
                    msg.what = 7;
                    postToHandler(msg);
                }
            }, completeDelayMs);
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    private void showSettingFailedDialog() {
        Log2.debug(TAG, "showSettingFailedDialog() called.");
        if (resultDialog == null) {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_gcpenable, container, false);
            }
            ViewGroup layoutRoot = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            View dialogView = this.inflater.inflate(R.layout.custom_alert, layoutRoot);
            TextView message = (TextView) dialogView.findViewById(R.id.message);
            message.setText(R.string.settings_error);
            // Unlike the success dialog, this one has no timer. Its OK button clears resultDialog
            // and navigates back.
            resultDialog = new AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            resultDialog = null;
                            navigateWithBundle(null);
                        }
                    })
                    .show();
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    private void showSettingRejectedDialog() {
        Log2.debug(TAG, "showSettingRejectedDialog() called.");
        if (rejectedDialog == null) {
            // Shown when a change is attempted while statusIndex is 0. OK clears the field and
            // leaves the screen.
            rejectedDialog = new AlertDialog.Builder(activity)
                    .setTitle(resources.getText(R.string.settings_error))
                    .setMessage(resources.getText(R.string.gcp_active_unregist_message))
                    .setCancelable(false)
                    .setPositiveButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            rejectedDialog = null;
                            navigateWithBundle(null);
                        }
                    }).show();
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    private void showErrorFragmentDialog() {
        Log2.debug(TAG, "showErrorFragmentDialog() called.");
        if (errorDialog == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            View errorDialogLayout = inflater.inflate(R.layout.fragment_error, container, false);
            // The fragment_error layout is passed through errorOverlay.bindViews, and the dialog
            // is shown by errorOverlay rather than by calling show() directly.
            alertDialog.setView(errorOverlay.bindViews(errorDialogLayout));
            errorDialog = alertDialog.create();
            errorOverlay.showDialog(errorDialog);
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    /**
     * Both callbacks post a message so that all dialog work happens in FragmentHandler. For action
     * 1 only, level 0 runs startScan and stopScan and then opens BootFragment, and level 1 runs
     * setActivityFlag(true) and refreshStatus(). Any other action or level sends only message 2.
     */
    DialogController.ErrorListener errorListener = new DialogController.ErrorListener() {
        public void onStateChanged() {
            Message msg = Message.obtain();
            msg.what = 1;
            postToHandler(msg);
        }

        public void onButtonClicked(int level, int action) {
            Message msg = Message.obtain();
            msg.what = 2;
            postToHandler(msg);

            Class<BootFragment> taskFlg = null;

            if (action == 1) {
                switch (level) {
                    case 0:
                        startScan();
                        stopScan();
                        taskFlg = BootFragment.class;
                        break;
                    case 1:
                        setActivityFlag(true);
                        refreshStatus();
                        break;
                }
            }

            if (taskFlg != null) {
                startFragment(taskFlg, null);
            }
        }
    };

}
