/*
 * Drives a screen that reads a device's GCP status and then lets the user start registration or
 * un-registration through NpaCommand. onCreateView queues command 112 and waits. Replies arrive on
 * gcpListener, which reads them according to the gcpState field and posts numbered messages to
 * FragmentHandler, so all dialog and view changes run on the thread that created that handler.
 * gcpState moves from 1 (status wanted) to 2 (button enabled), then to 3, 4 or 5 (command sent,
 * waiting for subscription events), and ends at 6 (finishing, later replies ignored). Two Timers
 * bound the waits, and isPaused dismisses every dialog and cancels both timers on pause and on
 * destroy.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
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
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class GcpRegistrationFragment extends BaseFragment {
    /**
     * Refreshed from getMainActivity() in onCreateView and onResume, and used as the context for
     * the loading, waiting, result and error dialogs built by this class.
     */
    private MainActivity activity = null;

    private View rootView;
    private float textSize = 0.0f;

    private TextView titleView;
    private TextView messageView;
    private TextView buttonView;
    private ImageView buttonImage;

    private Resources resources;     // Resourceクラスインスタンス

    /**
     * Obtained from DialogController.getInstance() with dialogListener attached; it is set to null
     * in onDestroy, and FragmentHandler checks it for null before use.
     */
    DialogController errorDialogHelper = null;
    /**
     * Kept from onCreateView, together with container, so showErrorFragmentDialog4 can inflate the
     * error layout later against the same parent.
     */
    LayoutInflater layoutInflater = null;
    ViewGroup container = null;
    /**
     * Non-null only while an error dialog built by showErrorFragmentDialog4 is meant to be shown;
     * the null check there keeps a second copy from being created.
     */
    private AlertDialog errorDialog = null;

    private Thread worker = null;
    private boolean pending = false;

    /**
     * Receives messages 1 and 3 to 9 sent through postMessage; it stays null until onCreateView
     * creates it, and postMessage drops messages before then.
     */
    private FragmentHandler handler = null;
    /**
     * Handles only message 1, posted by the DirectTimer listener; it is created after that
     * listener is set.
     */
    private DirectTimeoutHandler timeoutHandler = null;
    private DirectTimer configManager;
    private NpaCommand gcpClient;

    private String[] statusNames;
    /**
     * Sequence state read by the button, both NpaCommand callbacks and FragmentHandler: 0 before
     * start, 1 waiting for status, 2 ready, 3 registration sent, 4 or 5 un-registration sent, and
     * 6 finishing, where the callbacks ignore every reply.
     */
    private int gcpState;
    /**
     * Index into statusNames matched from the status reply; 0 selects the not-registered texts and
     * dialogs, and sendGcpCommand maps the index to the command it sends.
     */
    private int statusIndex;
    /**
     * Set only from a URLASSIGNED event whose scheme is http or https, and cleared before each
     * registration command; message 5 checks it for null.
     */
    private Uri serviceUrl;
    /**
     * True once command 121 has been queued; onDestroy and message 5 queue subscription command
     * 122 with argument 3 only while it is true and reset it, so one 121 is matched by at most one
     * 122.
     */
    private boolean sessionStarted;

    /**
     * Milliseconds before the registration wait posts message 8; this timer is started only when
     * statusIndex is 0.
     */
    private final int registrationTimeoutMs = 20000;    // GCP Registration timer
    /**
     * Milliseconds the completion dialog stays up before message 9 closes it and leaves the
     * screen.
     */
    private final int completionDelayMs = 4000;        // Completion dialog display timer

    private ProgressDialog loadingDialog;
    private ProgressDialog waitingDialog;
    private AlertDialog directTimeoutDialog = null;
    private AlertDialog resultDialog;

    /**
     * Each Timer is created for one wait and nulled both by its own task and by the code that
     * cancels it, so a null field means no timer of that kind is running.
     */
    private Timer registrationTimer = null;
    private Timer completionTimer = null;

    public GcpRegistrationFragment() {
        tag = "GcpRegistrationFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log2.debug(tag, "onCreateView called.");

        // AlertDialogのコンテキストを設定
        activity = getMainActivity();

        // The callback is attached before the handler is created further down; postMessage returns
        // false and the message is lost if an event arrives in between.
        gcpClient = NpaCommand.getInstance();
        gcpClient.addCallback(gcpListener);

        // Initialize
        resources = getResources();
        gcpState = 0;   // disable
        statusIndex = 0;
        serviceUrl = null;
        sessionStarted = false;
        // Loaded before any reply can be parsed; handleStatusResponse compares the first reply
        // field against these names.
        statusNames = resources.getStringArray(R.array.gcp_status_list);

        layoutInflater = inflater;
        this.container = container;
        errorDialogHelper = DialogController.getInstance();
        // dialogListener forwards error-dialog state changes and button presses to FragmentHandler
        // as messages 1 and 3.
        errorDialogHelper.setListener(dialogListener);

        // 画面解析
        rootView = inflater.inflate(R.layout.fragment_gcpregister, container, false);

        // Set label identifiers
        titleView = (TextView) rootView.findViewById(R.id.tv_gcp_registration_title);
        messageView = (TextView) rootView.findViewById(R.id.tv_gcp_registration_message);
        buttonView = (TextView) rootView.findViewById(R.id.tv_gcp_registration_button);
        buttonImage = (ImageView) rootView.findViewById(R.id.iv_gcp_registration_button);

        // Set styles
        // Adjust font size
        textSize = messageView.getTextSize();
        // Sizes derive from the message view's current pixel size plus 12: with 28 px, ts is 40,
        // so the title gets 40, the message 3*40/5 = 24 and the button 4*40/5 = 32, each
        // multiplied by getScale().
        float ts = messageView.getTextSize() + 12.0f;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts * getScale());
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 3 * ts / 5 * getScale());
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 4 * ts / 5 * getScale());

        // Set border attributes
        AppUtils.applyRoundBorder(buttonView, resources.getColor(R.color.brand_trade));

        // イベント設定
        // Set touch eventListener
        buttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap is honoured only in state 2, so taps before the status reply, or after a
                // command was already sent, are only logged.
                if (gcpState == 2) {   // Ready for reg/unreg
                    // The wait dialog and its 20 s timer appear only when statusIndex is 0; the
                    // boolean result of sendGcpCommand is not checked here.
                    showRegistrationWaitDialog();
                    sendGcpCommand(statusIndex);
                } else {
                    Log2.debug(tag, "Cannot start GCP Reg/UnRegist.");
                }
            }
        });

        // Generate an instance of the message handler.
        handler = new FragmentHandler(activity, this);
        // The listener body reads timeoutHandler when onTimeout runs, not when the listener is
        // set, so creating that handler a few lines later works as long as no timeout fires in
        // between.
        configManager = DirectTimer.getInstance();

        // Set timeout listener
        configManager.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Handing the timeout to timeoutHandler makes its dialog get built on that
                // handler's thread rather than on whichever thread calls onTimeout.
                Message timeoutMsg = Message.obtain();
                timeoutMsg.what = 1;
                timeoutHandler.sendMessage(timeoutMsg);
            }
        });

        // Generate an instance of the timeout handler on the application thread.
        timeoutHandler = new DirectTimeoutHandler(activity, this);

        // ホーム画面へ戻る
        TextView backBtnView = (TextView) rootView.findViewById(R.id.tv_backbtn);
        backBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateWithBundle(null);
            }
        });

        // バックキーの処理
        rootView.setFocusableInTouchMode(true);
        // The root view must be focusable and hold focus to receive key events through
        // setOnKeyListener.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Back is consumed; its key-up and every other key return
                // false and pass on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        navigateWithBundle(null);
                        return true;
                    }
                }
                return false;
            }
        });

        // Start GCP registration sequence
        showLoadingDialog();
        // State 1 is set before command 112 is queued, so a command 26 response arriving
        // afterwards is read as the status reply; the loading dialog shown just before stays until
        // message 4.
        gcpState = 1;
        gcpClient.queueCommand(112, getErrorMessage());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug(tag, "onResume called");

        // Activityの参照を更新する
        if(getMainActivity() != null){
            // The reference is replaced only when a non-null activity is available; otherwise the
            // previous one is kept.
            activity = getMainActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(tag, "onPause called");

        // Dialogs and timers are closed on every pause; the NpaCommand callback stays registered
        // until onDestroy.
        isPaused();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(tag, "onDestroy called");

        isPaused();

        if (gcpClient != null) {
            // Unregister subscription (Status Change)
            if(sessionStarted){
                gcpClient.queueSubscriptionCommand(122, 3, getErrorMessage());
                sessionStarted = false;
            }

            // Removing the callback stops responses and events from reaching this fragment once it
            // is destroyed.
            gcpClient.removeCallback(gcpListener);
        }

        // Release the listeners
        if (errorDialogHelper != null) {
            errorDialogHelper.setListener(null);
        }
        // Nulling the helper makes FragmentHandler's cases 1 and 3 skip their dialog work for
        // messages still queued.
        errorDialogHelper = null;

        if (configManager != null) {
            configManager.setListener(null);
        }
    }

    /**
     * sendMessage()を外部ハンドラ経由で実行できるようにする
     */
    private static class FragmentHandler extends Handler {
        /**
         * Both references are weak so queued messages do not keep the activity or fragment
         * reachable; handleMessage drops the message once either has been cleared.
         */
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<GcpRegistrationFragment> fragmentRef = null;

        FragmentHandler(MainActivity a, GcpRegistrationFragment f) {
            activityRef = new WeakReference<>(a);
            fragmentRef = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mainActivity = this.activityRef.get();
            GcpRegistrationFragment fragment = this.fragmentRef.get();

            if ((mainActivity == null) || (fragment == null)) {
                return;
            }

            Log2.debug(fragment.tag, "FragmentHandler.handleMessage() msg.what=" + msg.what);

            // Each case is one step of the flow, run on the Looper of the thread that executed
            // onCreateView.
            switch (msg.what) {
                case 1: // Error dialog state changed
                    // With a helper whose state is non-zero, any shown error dialog is dismissed
                    // and rebuilt; with state 0 and a shown dialog, it is only dismissed; with a
                    // null helper, as after onDestroy, neither happens.
                    if ((fragment.errorDialogHelper == null) || (fragment.errorDialogHelper.getState() != 0)) {
                        if (fragment.errorDialogHelper != null) {
                            if (fragment.errorDialog != null) {
                                fragment.errorDialogHelper.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            fragment.showErrorFragmentDialog4();
                        }
                    } else if(fragment.errorDialog != null){
                        fragment.errorDialogHelper.dismissDialog();
                        fragment.errorDialog = null;
                    }

                    fragment.setProgressBar(false);

                    break;

                case 3: // Cancel button on ErrorDialog was pressed.
                    // Posted by dialogListener for every error-dialog button press, before it
                    // decides whether to move to another fragment.
                    AppState.setSelectedIndex(0);
                    if(fragment.errorDialogHelper != null) {
                        fragment.errorDialogHelper.dismissDialog();
                        fragment.errorDialog = null;
                    }

                    fragment.setProgressBar(false);

                    break;

                case 4: // Enter GCP reg/unreg button enable state
                    // Entered from the status reply; the button becomes active and the labels
                    // follow the statusIndex that handleStatusResponse set just before.
                    fragment.gcpState = 2;  // Reg/UnReg enable.
                    if(fragment.loadingDialog != null) {
                        fragment.loadingDialog.dismiss();
                        fragment.loadingDialog = null;
                    }

                    fragment.updateLabels();    // display reg/unregist string.
                    break;

                case 5: // Goto registration server
                    if(fragment.serviceUrl != null) {
                        // State 6 is set first so replies still arriving are ignored by both
                        // callbacks while the screen is left.
                        fragment.gcpState = 6;  // display dialog and exit fragment.

                        // Generate A NPACommand instance if it is not still generated
                        if (fragment.gcpClient == null) {
                            fragment.gcpClient = NpaCommand.getInstance();
                        }

                        // Unregister subscription (Status Change)
                        if(fragment.sessionStarted){
                            fragment.sessionStarted = false;
                            fragment.gcpClient.queueSubscriptionCommand(122, 3, fragment.getErrorMessage());

                            // Wait a short time until the GCP unregister command will be arrived the device.
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                ;
                            }
                        }

                        // Dismiss work-in-progress informed waiting dialog
                        if (fragment.waitingDialog != null) {
                            fragment.waitingDialog.dismiss();
                            fragment.waitingDialog = null;
                        }

                        // Cancel registration request timer
                        if (fragment.registrationTimer != null) {
                            fragment.registrationTimer.cancel();
                            fragment.registrationTimer = null;
                        }

                        // Open the service URL
                        Intent in = new Intent(Intent.ACTION_VIEW, fragment.serviceUrl);
                        // The URL reaching here has an http or https scheme, checked in onEvent
                        // before it was stored.
                        fragment.startActivity(in);

                        // Finish this activity.
                        mainActivity.finish();
                    } else {
                        // If service url is null, call abort dialog.
                        Message errorMsg = Message.obtain();
                        // A URLASSIGNED event without a usable URL, or with another scheme, still
                        // posts 5 and ends up here as a flow error.
                        errorMsg.what = 8;
                        fragment.postMessage(errorMsg);
                    }

                    break;

                case 6: // UnReg completed
                // Messages 6 and 7 share one path: both close the wait and show the completion
                // dialog, which closes itself later through message 9.
                case 7: // UnReg Canceled
                    // Dismiss work-in-progress-informed waiting dialog (if displayed)
                    if (fragment.waitingDialog != null) {
                        fragment.waitingDialog.dismiss();
                        fragment.waitingDialog = null;
                    }

                    // Cancel the registration timer (if running)
                    if (fragment.registrationTimer != null) {
                        fragment.registrationTimer.cancel();
                        fragment.registrationTimer = null;
                    }

                    fragment.showSettingCompleteDialog4();
                    break;

                case 8: // Flow error
                    // Reached from a failing command 26 response, a CANCELED or FAILED event, a
                    // missing URL or the 20 s timer; the resultDialog check in
                    // showSettingFailedDialog4 keeps a second arrival from opening another dialog.
                    fragment.gcpState = 6;  // display dialog and exit fragment.

                    // Release working-in-progress-informed waiting dialog (if displayed)
                    if(fragment.waitingDialog != null) {
                        fragment.waitingDialog.dismiss();
                        fragment.waitingDialog = null;
                    }

                    // Cancel the registration timer (if running)
                    if(fragment.registrationTimer != null) {
                        fragment.registrationTimer.cancel();
                        fragment.registrationTimer = null;
                    }

                    // Generate A NPACommand instance if it is not still generated
                    if (fragment.gcpClient == null) {
                        fragment.gcpClient = NpaCommand.getInstance();
                    }

                    // Queues command 114 with argument 0, the same call sendGcpCommand makes for
                    // statusIndex 1; the state is already 6, so the reply to it is ignored.
                    fragment.gcpClient.queueNumericCommand(114, 0, fragment.getErrorMessage());

                    fragment.showSettingFailedDialog4();
                    break;

                case 9: // Dialog OK.
                    // Posted by the completion timer or by the failed dialog's OK button; either
                    // way the fragment leaves through navigateWithBundle.
                    fragment.gcpState = 6;  // display dialog and exit fragment.

                    if (fragment.resultDialog != null) {
                        fragment.resultDialog.dismiss();
                        fragment.resultDialog = null;
                    }

                    fragment.navigateWithBundle(null);
                    break;
            }
        }
    }

    /**
     * Post message to main thread
     */
    private boolean postMessage(Message msg) {
        // Posts with no delay; returns false without sending when handler is still null.
        return postMessageDelayed(msg, 0);
    }

    /**
     * The delay is in milliseconds; the only caller is postMessage, which passes 0.
     */
    private boolean postMessageDelayed(Message msg, long delayMillis) {
        boolean result = false;

        if (handler != null) {
            handler.sendMessageDelayed(msg, delayMillis);
            result = true;
        }
        return result;
    }

    /**
     * Send GCP command
     *
     * @param cmd           status index
     */
    private boolean sendGcpCommand(int cmd) {
        boolean result = true;

        if(gcpClient != null) {
            // Command 121 is queued once, before the first registration or un-registration
            // command, and sessionStarted records it for the matching 122 later.
            if(!sessionStarted){
                gcpClient.queueCommand(121, getErrorMessage());
                sessionStarted = true;
            }

            // Maps statusIndex to a state and a 114 argument: 0 gives state 3 with 1, 1 gives
            // state 5 with 0, and 2 to 5 give state 4 with -1; any other index sends no 114 and
            // returns false, though 121 may already have been queued.
            switch(cmd) {
                case 0:
                    gcpState = 3;   // Send GCP registration command
                    // Cleared so that message 5 can only see a URL from this attempt's URLASSIGNED
                    // event.
                    serviceUrl = null;
                    gcpClient.queueNumericCommand(114, 1, getErrorMessage());
                    break;

                case 1:
                    gcpState = 5;   // Send GCP un-registration command
                    gcpClient.queueNumericCommand(114, 0, getErrorMessage());
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                    gcpState = 4;   // Send GCP un-registration command
                    gcpClient.queueNumericCommand(114, -1, getErrorMessage());
                    break;

                default:
                    result = false;
            }
        } else {
            result = false;
        }

        if(!result) {
            Log2.debug(tag, "Cannot send GCP Reg/UnRegist cmd.");
        }

        return result;
    }

    /**
     * @param response  comma-separated status text
     */
    private void handleStatusResponse(String response) {
        // For debug
        Log2.debug(tag, "GCP GetStatus : " + response);

        // Quotes are stripped before splitting on commas: a reply of "A","B" becomes the fields A
        // and B, and A is compared with each status name.
        String[] values = response.replaceAll("\"", "").split(",");
        // The first equal name sets statusIndex; with no match, the index keeps its previous
        // value, which is 0 on first load.
        for (int j = 0; j < statusNames.length; j++) {
            if (values[0].equals(statusNames[j])) {
                statusIndex = j;
                break;
            }
        }
    }

    private void updateLabels() {
        // Index 0 picks the registration texts, and every other index picks the un-registration
        // ones.
        if (statusIndex == 0) {   // Not registered
            titleView.setText(R.string.gcp_registration_title);
            messageView.setText(R.string.gcp_registration_message);
            buttonView.setText(R.string.gcp_registration_button);
        } else {                  // Registered
            titleView.setText(R.string.gcp_registration_title);
            messageView.setText(R.string.gcp_unregistration_message);
            buttonView.setText(R.string.gcp_unregistration_button);
        }
    }

    /**
     * Display "Please wait..."
     */
    private void showLoadingDialog() {
        // Shown at once; message 4 dismisses it, and isPaused does too on pause.
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage(resources.getText(R.string.gcp_status_loading));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Set Cancel-able mode
        loadingDialog.setCancelable(false);
        // Back presses and outside touches do not close it, so the Cancel button, which leaves the
        // screen, is the only way out short of the status reply.
        loadingDialog.setCanceledOnTouchOutside(false);

        // Set cancel button
        loadingDialog.setButton(Dialog.BUTTON_NEGATIVE, resources.getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        navigateWithBundle(null);
                    }
                });

        // Set cancel listener
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                navigateWithBundle(null);
            }
        });
        loadingDialog.show();
    }

    /**
     * Display work-in-progress-informed waiting dialog
     */
    private void showRegistrationWaitDialog() {
        // For any other statusIndex neither the dialog nor the timer is created, so those paths
        // rely on subscription events alone.
        if(statusIndex == 0) {   // Not registered
            waitingDialog = new ProgressDialog(activity);
            waitingDialog.setMessage(resources.getText(R.string.gcp_registration_dialog));
            waitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // Set Cancel-able mode
            waitingDialog.setCancelable(false);
            waitingDialog.setCanceledOnTouchOutside(false);

            // Set cancel listener
            waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Nothing
                }
            });
            waitingDialog.show();

            // Set timer
            registrationTimer = new Timer();
            // The task cancels through this local copy, because by the time it runs the field may
            // already be null or hold a newer Timer.
            final Timer timer = registrationTimer;
            registrationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    // This runs on the Timer's own thread, so the UI work is left to
                    // FragmentHandler through message 8.
                    registrationTimer = null;
                    Message msg = Message.obtain();
                    msg.what = 8;
                    postMessage(msg);   // Flow error
                }
            }, registrationTimeoutMs);    // GCP Registration timer
        }
    }

    /**
     * (Re)showSettingCompleteDialog
     * <p>In this case, the OK button is not displayed</p>
     */
    private void showSettingCompleteDialog4() {
        Log2.debug(tag, "showSettingCompleteDialog() called.");

        // A second call while the dialog is up only logs, so the completion timer is started once
        // per dialog.
        if (resultDialog == null) {
            resultDialog = new AlertDialog.Builder(activity)
                    .setMessage(resources.getText(R.string.gcp_unregistration_complete_dialog))
                    .setCancelable(false)
                    .show();
            // The dialog has no button; this timer closes it by posting 9 after completionDelayMs.
            completionTimer = new Timer();
            final Timer timer = completionTimer;
            completionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    completionTimer = null;
                    Message msg = Message.obtain();
                    msg.what = 9;
                    postMessage(msg);   // Dialog OK
                }
            }, completionDelayMs);
        } else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * (Re)showSettingFailedDialog
     */
    private void showSettingFailedDialog4() {
        Log2.debug(tag, "showSettingFailedDialog() called.");

        if (resultDialog == null) {
            int title, message;

            // Title and message follow the status read at start: 0 gives the registration error
            // texts, and any other index gives the un-registration ones.
            if(statusIndex == 0) {   // Not registered
                title = R.string.gcp_registration_error_title;
                message = R.string.gcp_registration_error_message;
            } else {
                title = R.string.gcp_unregistration_error_title;
                message = R.string.gcp_unregistration_fail_message;
            }

            resultDialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button) {
                            // The button press already closes an AlertDialog, so the field is
                            // cleared here, and message 9 then finds nothing to dismiss and only
                            // navigates.
                            resultDialog = null;
                            // clear app command queue
                            NpaCommand.getInstance().clearCommandQueue();

                            Message msg = Message.obtain();
                            msg.what = 9;
                            postMessage(msg);   // Dialog OK
                        }
                    })
                    .show();
        } else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * (Re)showErrorFragmentDialog
     */
    private void showErrorFragmentDialog4() {
        Log2.debug(tag, "showErrorFragmentDialog() called.");

        // Display error dialog
        if(errorDialog == null) {
            // Guarded by errorDialog so repeated state-change messages keep the dialog already
            // shown; the helper binds its views into the inflated layout and shows the dialog
            // itself.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View dialogView = layoutInflater.inflate(R.layout.fragment_error, container, false);
            builder.setView(errorDialogHelper.bindViews(dialogView));
            errorDialog = builder.create();
            errorDialogHelper.showDialog(errorDialog);
        } else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * 表示中のダイアログを閉じ、タイマーを停止する
     */
    private void isPaused() {
        // Every dialog field is dismissed and nulled and both timers are cancelled, so later null
        // checks treat them as not shown; this runs on both pause and destroy.
        if (errorDialogHelper != null) {
            errorDialogHelper.dismissDialog();
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (directTimeoutDialog != null) {
            directTimeoutDialog.dismiss();
            directTimeoutDialog = null;
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }

        if(registrationTimer != null) {
            registrationTimer.cancel();
            registrationTimer = null;
        }

        if(resultDialog != null) {
            resultDialog.dismiss();
            resultDialog = null;
        }

        if(completionTimer != null) {
            completionTimer.cancel();
            completionTimer = null;
        }
    }

    /**
     * Direct接続タイムアウト時のダイアログハンドラ
     */
    private static class DirectTimeoutHandler extends Handler {
        /**
         * Weak for the same reason as in FragmentHandler; the OK button reads activityRef again at
         * click time.
         */
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<GcpRegistrationFragment> fragmentRef = null;

        DirectTimeoutHandler(MainActivity a, GcpRegistrationFragment f) {
            activityRef = new WeakReference<>(a);
            fragmentRef = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mainActivity = this.activityRef.get();
            GcpRegistrationFragment fragment = this.fragmentRef.get();

            if ((mainActivity == null) || (fragment == null)) {
                return;
            }

            Log2.debug(fragment.tag, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

            // The dialog is stored in the fragment so isPaused can dismiss it, and its OK button
            // finishes the activity.
            if (msg.what == 1) {
                fragment.directTimeoutDialog = new AlertDialog.Builder(mainActivity)
                        .setTitle(R.string.alert_direct_timeover_title)
                        .setMessage(R.string.alert_direct_timeover_message)
                        .setPositiveButton(mainActivity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity activity = activityRef.get();
                                if(activity != null)
                                    activity.finish();
                            }
                        })
                        .show();
            }
        }
    }

    NpaCommand.NpaCallback gcpListener = new NpaCommand.NpaCallback() {

        /**
         * @param commandId command ID
         * @param status NPA response message
         * @param errors  NPA error code (maybe 0)
         */
        @Override
        public void onResponse(int commandId, String[] status, int[] errors, boolean[] messageResponse) {
            // One Message is obtained up front and posted in at most one branch.
            Message msg = Message.obtain();

            // Only command 26 responses are examined, and their meaning depends on gcpState.
            switch (commandId) {
                case 26: // GcpReg,GcpUnreg
                    if(status != null) {
                        for(int j = 0; j < status.length; j++) {
                            Log2.debug(tag, "GCP NPA Receive[" + String.valueOf(j) + "]: " + status[j]);
                        }
                    }
                    switch(gcpState) {
                        case 1: // wait for GCP status
                            if (status != null) {
                                // A status reply needs at least two entries, the first equal to
                                // 200 OK; anything else is ignored and the loading dialog stays
                                // up.
                                if (status.length > 1) {
                                    if (status[0].equals("200 OK")) {
                                        // GCP status response
                                        handleStatusResponse(status[1]);
                                        msg.what = 4;   // Enter Reg/UnReg enable state.
                                        postMessage(msg);
                                    }
                                }
                            }
                            break;

                        case 3: // wait for GCP registration response
                        case 4: // wait for GCP unregistration reseponse
                        case 5: // wait for GCP unregistration deelete response
                            // In states 3 to 5 a 200 OK is only an acknowledgement, and the
                            // outcome comes from onEvent; a null or different first entry ends the
                            // flow with message 8.
                            if (status != null && status[0].equals("200 OK")) {
                                // This is a provisional response; Ignore
                            } else {
                                msg.what = 8;   // Flow error
                                postMessage(msg);
                            }
                            break;

                        default:
                            // Ignore on other states
                    }
                    break;

                default:
                    // Ignore the response
                    break;
            }
        }

        @Override
        public void onEvent(String path, String response) {
            int eventId;

            // Only event id 3 from ControlPath.pathToId is handled; any other id is ignored.
            eventId = ControlPath.pathToId(path);
            Message msg = Message.obtain();

            switch (eventId) {
                case 3:
                    String[] status = null;
                    // For debug
                    if (response != null) {
                        Log2.debug(tag, "Subscribe Receive: " + response);

                        // Quotes are removed and the text is split on spaces, so a URLASSIGNED
                        // event is expected as that word followed by the URL in status[1].
                        status = response.replaceAll("\"", "").split(" ");
                    }

                    switch(gcpState) {
                        case 3: // wait for GCP registration
                            if (status != null) {
                                // In state 3, STATUSCHANGED and COMPLETED change nothing,
                                // URLASSIGNED posts 5, and CANCELED or FAILED post 8.
                                if(status[0].equals("STATUSCHANGED")) {
                                    break;
                                } else if (status[0].equals("URLASSIGNED")) {
                                    if(status.length > 1) {
                                        if (status[1] != null) {
                                            Uri assignedUrl = Uri.parse(status[1]);
                                            String scheme = assignedUrl.getScheme();
                                            // Only http or https URLs are stored; message 5 is
                                            // posted either way and turns into 8 when serviceUrl
                                            // stays null.
                                            if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
                                                serviceUrl = assignedUrl;
                                            } else {
                                                Log2.debug(tag, "Unsupported URL scheme received.");
                                            }
                                        }
                                    }
                                    msg.what = 5;   // Goto server URL
                                    postMessage(msg);
                                } else if(status[0].equals("COMPLETED")){
                                } else if(status[0].equals("CANCELED") || status[0].equals("FAILED")){
                                    msg.what = 8;   // Server URL error
                                    postMessage(msg);
                                } else {
                                    Log2.debug(tag, "Unknown event received.");
                                }
                            } else {
                                Log2.debug(tag, "Subscribe: received data is abnormal.");
                            }
                            break;

                        case 4: // wait for GCP unregistration
                            if (status != null) {
                                // In state 4 only COMPLETED (message 6) and CANCELED or FAILED
                                // (message 8) act; other known words are ignored.
                                if(status[0].equals("STATUSCHANGED") || status[0].equals("URLASSIGNED")){
                                } else if(status[0].equals("COMPLETED")){
                                    msg.what = 6;   // UnReg setting completed.
                                    postMessage(msg);
                                } else if(status[0].equals("CANCELED") || status[0].equals("FAILED")){
                                    msg.what = 8;   // UnReg canceler/error
                                    postMessage(msg);
                                } else {
                                    Log2.debug(tag, "Unknown event received.");
                                }
                            } else {
                                Log2.debug(tag, "Subscribe: received data is abnormal.");
                            }
                            break;

                        case 5: // wait for GCP registration deletion
                            if (status != null) {
                                // In state 5, CANCELED leads to the completion dialog through
                                // message 7, while FAILED posts 8.
                                if(status[0].equals("STATUSCHANGED") || status[0].equals("URLASSIGNED") || status[0].equals("COMPLETED")){
                                } else if(status[0].equals("CANCELED")) {
                                    msg.what = 7;   // UnReg Canceled
                                    postMessage(msg);
                                } else if(status[0].equals("FAILED")) {
                                    msg.what = 8;   // UnReg flow error canceled
                                    postMessage(msg);
                                } else {
                                    Log2.debug(tag, "Unknown event received.");
                                }
                            } else {
                                Log2.debug(tag, "Subscribe: received data is abnormal.");
                            }
                            // falls through

                        default:
                            // Ignore subscribed event by the invalid sequence
                            Log2.debug(tag, "Ignore subscribed event by invalid GCP sequence.");
                            break;
                    }

                    break;

                default:
                    // Ignore
                    break;
            } // end of switch(eventId)
        }
    };

    DialogController.ErrorListener dialogListener =new DialogController.ErrorListener() {

        @Override
        public void onStateChanged() {
            // State changes are forwarded as message 1 so FragmentHandler, not the helper's
            // calling thread, rebuilds or closes the dialog.
            Message msg = Message.obtain();
            msg.what = 1;
            postMessage(msg);
        }

        /**
         * AlertDialog操作のコールバック
         * @param buttonId      ボタン種別
         * @param dialogType    ダイアログの種別
         */
        @Override
        public void onButtonClicked(int buttonId, int dialogType) {

            Class nextFragmentClass = null;

            // Message 3 is posted for every button press before the dialog type is checked, so the
            // error dialog is closed whichever button was used.
            Message msg = Message.obtain();
            msg.what = 3;
            postMessage(msg);

            // Only dialog type 1 acts on the button, and only button 0 sets a next fragment, which
            // is started after message 3 has been posted.
            if(dialogType == 1) {
                switch (buttonId) {
                    case 0:
                        nextFragmentClass = BootFragment.class;
                        startScan();
                        stopScan();
                        break;
                    case 1:
                        setActivityFlag(true);
                        refreshStatus();
                        break;
                    default:
                        break;
                }
            }

            if(nextFragmentClass != null){
                startFragment(nextFragmentClass, null);
            }
        }

    };

}
