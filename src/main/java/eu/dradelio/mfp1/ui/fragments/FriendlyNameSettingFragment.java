/*
 * Lets the user read and change the device's host name. On creation the screen shows a wait dialog
 * and queues a read through the shared NpaCommand; the reply fills the edit box. Tapping the
 * setting image checks the typed name and queues a write, with a progress dialog and a 20-second
 * timeout. NpaCommand callbacks, DialogController events and timer tasks never touch views
 * themselves: each posts a numbered message to FragmentHandler, which changes the dialogs on the
 * handler's thread. onPause dismisses every dialog and cancels both timers, and onDestroy also
 * detaches every listener and clears the references.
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
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

/**
 * Each dialog field doubles as an "already shown" flag: a show method builds its dialog only while
 * the field is null, and dismissal sets it back to null.
 */
public class FriendlyNameSettingFragment extends BaseFragment {

    private static final String tag = "FriendlyNameSettingFragment";
    private MainActivity activity = null;
    private SettingsManager2 deviceManager = null;
    private WifiNetwork settingsStore = null;
    private View contentView = null;
    private float textScale = 0;

    private View rootView;
    private FragmentHandler fragmentHandler = null;
    private Thread workerThread = null;
    private boolean isBusy = false;
    DialogController popupController = null;
    LayoutInflater layoutInflater = null;
    ViewGroup container = null;
    private DirectTimer connectionManager;
    private DirectTimerHandler directTimerHandler = null;
    private AlertDialog errorDialog = null;
    private AlertDialog messageDialog = null;
    private ProgressDialog progressDialog = null;
    private ProgressDialog getSettingDialog = null;
    private AlertDialog resultDialog = null;
    private AlertDialog timeoutDialog = null;
    private Timer settingTimer = null;
    private Timer completeTimer = null;
    /**
     * How long a write may wait for its result before the timer task reports a failure, here 20
     * 000 ms.
     */
    private static final int SETTING_TIMEOUT_MS = 20 * 1000;
    /**
     * How long the success dialog stays up before the screen moves to HomeFragment, here 4 000 ms.
     */
    private static final int SETTING_COMPLETE_DELAY_MS = 4 * 1000;
    private EditText hostNameEdit;
    /**
     * Fields of the last reply to the read command, split on commas. Index 5 holds the host name.
     */
    private String[] hostNameParts = null;
    /**
     * Host name last loaded into the edit box from the device. A tap on the setting image compares
     * against it to skip writes that would change nothing.
     */
    private String lastHostName = null;
    /**
     * Name sent with the latest write command, without the surrounding quotes added when the
     * command is queued.
     */
    private String pendingHostName = null;

    public FriendlyNameSettingFragment() {
        super.tag = "FriendlyNameSettingFragment";
    }

    /**
     * Holds the activity and the fragment only through weak references, so a message still queued
     * cannot keep either alive after it is destroyed.
     */
    private static class FragmentHandler extends Handler {

        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<FriendlyNameSettingFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, FriendlyNameSettingFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            MainActivity activity = activityRef.get();
            FriendlyNameSettingFragment fragment = fragmentRef.get();

            // Once either referent has been collected, the message is dropped and no dialog is
            // touched.
            if (activity == null || fragment == null) return;

            BaseFragment.Log2.debug(tag, "FragmentHandler.handleMessage() msg.what=" + msg.what);

            switch (msg.what) {
                // Sent after any DialogController button press. It resets the selected index to 0
                // and closes the error popup.
                case 3:
                    AppState.setSelectedIndex(0);
                    if (fragment.popupController != null) {
                        fragment.popupController.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;
                // Sent when DialogController reports a state change. In state 0 an open error
                // dialog is only dismissed. In any other state an open one is dismissed and a
                // fresh one is built, so the popup shows the new state.
                case 1:
                    if (fragment.popupController != null && fragment.popupController.getState() == 0) {
                        if (fragment.errorDialog != null) {
                            fragment.popupController.dismissDialog();
                            fragment.errorDialog = null;
                        }
                    } else if (fragment.popupController != null) {
                        if (fragment.errorDialog != null) {
                            fragment.popupController.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        fragment.showErrorFragmentDialog29();
                    }
                    break;
                // Reply to the read command. The wait dialog closes, and the name is shown unless
                // it equals the one already displayed.
                case 4:
                    if (fragment.getSettingDialog != null) {
                        fragment.getSettingDialog.dismiss();
                        fragment.getSettingDialog = null;
                    }
                    // If the device reports the same name again, the method returns at once, so
                    // text the user has typed since then stays in place.
                    if (fragment.lastHostName != null) {
                        if (fragment.lastHostName.equals(fragment.hostNameParts[5])) {
                            return;
                        }
                    }
                    // The reply must have at least six comma-separated fields for index 5 to
                    // exist. Because the split stops at six parts, the field keeps any later
                    // commas: "a,b,c,d,e,f,g" gives "f,g".
                    fragment.lastHostName = fragment.hostNameParts[5];
                    // The filters are removed before setText because EditText runs its input
                    // filters on text set from code too. Without this, a reported name containing
                    // other characters would be cut down.
                    fragment.hostNameEdit.setFilters(new InputFilter[]{});
                    fragment.hostNameEdit.setText(fragment.lastHostName);
                    // Each inserted chunk is kept only if the whole chunk is letters and digits,
                    // exactly one hyphen or exactly one space. Otherwise the chunk is dropped.
                    // Typing "a" or "-" keeps it, typing "_" drops it, and pasting "ab-c" drops
                    // the whole paste, because it matches none of the three patterns.
                    InputFilter filter = (InputFilter) (source, start, end, dest, dstart, dend) -> {
                        if (source.toString().matches("^[a-zA-Z0-9]+$")) {
                            return source;
                        } else if (source.toString().matches("-")) {
                            return source;
                        } else if (source.toString().matches(" ")) {
                            return source;
                        } else {
                            return "";
                        }
                    };
                    fragment.hostNameEdit.setFilters(new InputFilter[]{filter});
                    break;
                // The write succeeded. The progress dialog closes and the timeout timer is
                // cancelled before the success dialog opens, so a late timeout cannot also report
                // a failure.
                case 5:
                    if (fragment.progressDialog != null) {
                        fragment.progressDialog.dismiss();
                        fragment.progressDialog = null;
                    }
                    // The field is copied to a local first because the timer task also sets
                    // settingTimer to null, from its own thread.
                    Timer savedTimer = fragment.settingTimer;
                    if (savedTimer != null) {
                        savedTimer.cancel();
                        fragment.settingTimer = null;
                    }
                    fragment.showSettingCompleteDialog12();
                    break;
                // The write failed, or the timeout task fired. The clean-up is the same as for
                // success, but the failure dialog opens instead.
                case 6:
                    if (fragment.progressDialog != null) {
                        fragment.progressDialog.dismiss();
                        fragment.progressDialog = null;
                    }
                    Timer failedTimer = fragment.settingTimer;
                    if (failedTimer != null) {
                        failedTimer.cancel();
                        fragment.settingTimer = null;
                    }
                    fragment.showSettingFailedDialog13();
                    break;
                // Posted by the completion timer 4 seconds after a success. It closes the result
                // dialog, stops the command controller, clears the error state, marks the app
                // connected, stores null under key 23 and moves to HomeFragment.
                case 7:
                    if (fragment.resultDialog != null) {
                        fragment.resultDialog.dismiss();
                        fragment.resultDialog = null;
                    }
                    if (fragment.deviceController != null) {
                        fragment.deviceController.stop();
                    }
                    fragment.clearError();
                    AppState.setConnected(true);
                    fragment.deviceManager.saveString(23, null);
                    fragment.startFragment(HomeFragment.class, null);
                    break;
            }
        }
    }

    /**
     * Weak references again, so that a queued message cannot keep the activity or fragment alive.
     */
    private static class DirectTimerHandler extends Handler {

        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<FriendlyNameSettingFragment> fragmentRef = null;

        DirectTimerHandler(MainActivity activity, FriendlyNameSettingFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            MainActivity activity = activityRef.get();
            FriendlyNameSettingFragment fragment = fragmentRef.get();

            if (activity == null || fragment == null) return;

            BaseFragment.Log2.debug(tag, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

            // Message 1 opens a non-cancelable dialog whose OK button ends the whole activity, not
            // just this screen.
            if (msg.what == 1) {
                fragment.timeoutDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.alert_direct_timeover_title)
                        .setMessage(R.string.alert_direct_timeover_message)
                        .setPositiveButton(activity.getResources().getText(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    // The activity is looked up again through the weak reference
                                    // at click time, because the dialog may outlive the activity
                                    // that built it.
                                    public void onClick(DialogInterface dialog, int whichButton) {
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

    /**
     * The single route from callbacks and timer threads to the handler. Once releaseResources has
     * cleared fragmentHandler, messages are silently dropped. The result is always false and no
     * caller uses it.
     */
    private boolean postMessage(Message msg) {
        if (fragmentHandler != null) {
            fragmentHandler.sendMessage(msg);
        }
        return false;
    }

    /**
     * Called from onDestroy after dismissDialogs, because dismissDialogs still needs
     * popupController. Removing deviceListener and clearing the DialogController listener stop the
     * shared singletons from calling back into a destroyed fragment.
     */
    private void releaseResources() {
        if (deviceController != null) {
            deviceController.removeCallback(deviceListener);
            deviceController = null;
        }
        if (popupController != null) {
            popupController.setListener(null);
            popupController = null;
        }
        deviceManager = null;
        settingsStore = null;
        contentView = null;
        fragmentHandler = null;
        workerThread = null;
        layoutInflater = null;
        container = null;
        if (connectionManager != null) {
            connectionManager.setListener(null);
        }
        connectionManager = null;
        directTimerHandler = null;
        rootView = null;
    }

    /**
     * Shown while the initial read is outstanding. The reply to the read closes it, through
     * message 4.
     */
    private void showGetSettingDialog12() {
        BaseFragment.Log2.debug(tag, "showGetSettingDialog() called.");
        if (getSettingDialog == null) {
            Resources r = activity.getResources();
            getSettingDialog = new ProgressDialog(activity);
            getSettingDialog.setIndeterminate(true);
            getSettingDialog.setTitle("");
            getSettingDialog.setMessage(r.getText(R.string.get_wifi_info));
            getSettingDialog.setCancelable(false);

            // Cancel clears the field itself, because the dialog closes without going through
            // dismissDialogs. It then leaves the screen, so navigateWithBundle(null) runs whether
            // or not a reply ever arrives.
            getSettingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, r.getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getSettingDialog = null;
                            navigateWithBundle(null);
                        }
                    });
            getSettingDialog.show();

        } else {
            BaseFragment.Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Opens the progress dialog for a write and arms the 20-second timeout. If the dialog is
     * already showing, neither happens, so only one timer can be pending.
     */
    private void showNowSettingDialog12() {
        BaseFragment.Log2.debug(tag, "showNowSettingDialog() called.");

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle("");
            progressDialog.setMessage(activity.getResources().getText(R.string.settings_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
            final Timer timer = new Timer();
            settingTimer = timer;
            // The task runs on the timer's own thread. It therefore only clears state and posts
            // message 6, leaving the dialog work to the handler.
            settingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    settingTimer = null;
                    // Clearing the queue means commands still waiting are not sent after the
                    // screen has reported a failure.
                    if (deviceController != null) {
                        deviceController.clearCommandQueue();
                    }
                    Message msg = Message.obtain();
                    msg.what = 6;
                    postMessage(msg);
                }
            }, SETTING_TIMEOUT_MS);
        } else {
            BaseFragment.Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Opens the non-cancelable success dialog and then starts a one-shot timer, which posts
     * message 7 after SETTING_COMPLETE_DELAY_MS.
     */
    private void showSettingCompleteDialog12() {
        BaseFragment.Log2.debug(tag, "showSettingCompleteDialog() called.");
        if (resultDialog == null) {
            // The view is re-inflated if releaseResources cleared it, so the alert layout always
            // has a parent ViewGroup to inflate into.
            if (rootView == null) {
                rootView = layoutInflater.inflate(R.layout.fragment_friendlyname_setting, container, false);
            }
            ViewGroup viewBelongTo = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            View alertView = layoutInflater.inflate(R.layout.custom_alert, viewBelongTo);
            ((TextView) (alertView.findViewById(R.id.message))).setText(R.string.settings_complete);

            AlertDialog.Builder b = new AlertDialog.Builder(activity).setView(alertView);
            b.setCancelable(false);
            resultDialog = b.show();

            final Timer timer = new Timer();
            completeTimer = timer;
            completeTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    timer.cancel();
                    completeTimer = null;

                    Message msg = Message.obtain();
                    msg.what = 7;
                    postMessage(msg);
                }

            }, SETTING_COMPLETE_DELAY_MS);
        } else {
            BaseFragment.Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Uses the same resultDialog field as the success dialog, so at most one of the two can be
     * open. OK only clears the field, and the user stays on the screen to try again.
     */
    private void showSettingFailedDialog13() {
        BaseFragment.Log2.debug(tag, "showSettingFailedDialog() called.");
        if (resultDialog == null) {
            if (rootView == null) {
                rootView = layoutInflater.inflate(R.layout.fragment_friendlyname_setting, container, false);
            }
            ViewGroup viewBelongTo = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            View alertView = layoutInflater.inflate(R.layout.custom_alert, viewBelongTo);
            ((TextView) (alertView.findViewById(R.id.message))).setText(R.string.settings_error);

            AlertDialog.Builder b = new AlertDialog.Builder(activity).setView(alertView);
            b.setCancelable(false);

            resultDialog = b.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    resultDialog = null;
                }
            })
                    .show();
        } else {
            BaseFragment.Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * The layout is passed through popupController.bindViews, and the controller shows the dialog
     * itself, so its buttons report through dialogListener.
     */
    private void showErrorFragmentDialog29() {
        BaseFragment.Log2.debug(tag, "showErrorFragmentDialog() called.");
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = layoutInflater.inflate(R.layout.fragment_error, container, false);
            view = popupController.bindViews(view);
            builder.setView(view);
            errorDialog = builder.create();
            popupController.showDialog(this.errorDialog);
        } else {
            BaseFragment.Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Opens a non-cancelable OK dialog with the given title and message resources. It is used for
     * the validation errors, and a second call is ignored while one is open.
     */
    private void showMessageDialog(int titleId, int messageId) {
        BaseFragment.Log2.debug(tag, "showGetSettingDialog() called.");
        if (messageDialog == null) {
            if (rootView == null) {
                rootView = layoutInflater.inflate(R.layout.fragment_friendlyname_setting, container, false);
            }

            ViewGroup viewBelongTo = rootView.findViewById(R.id.layout_about_root);

            View view = layoutInflater.inflate(R.layout.custom_alert, viewBelongTo);
            TextView title = view.findViewById(R.id.title);
            TextView message = view.findViewById(R.id.message);
            float textSize = message.getTextSize();
            message.setGravity(Gravity.LEFT);
            message.setText(messageId);

            messageDialog = new AlertDialog.Builder(activity)
                    .setTitle(titleId)
                    .setView(view)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            messageDialog = null;
                        }
                    })
                    .show();
        } else {
            BaseFragment.Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Also cancels both timers, so no failure or completion message can arrive after the screen is
     * paused.
     */
    private void dismissDialogs() {
        if (popupController != null) {
            popupController.dismissDialog();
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
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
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
     * The shared NpaCommand instance, taken in onCreateView. deviceListener is registered on it
     * there and removed from it in releaseResources.
     */
    NpaCommand deviceController = null;

    /**
     * Both callbacks only post messages, so all dialog work happens on the handler's thread.
     */
    DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {
        @Override
        public void onStateChanged() {
            Message msg = Message.obtain();
            msg.what = 1;

            postMessage(msg);
        }

        @Override
        public void onButtonClicked(int button, int message) {

            Class<BootFragment> nextFragment = null;

            Message msg = Message.obtain();
            msg.what = 3;
            postMessage(msg);

            if (message == 1) {
                switch (button) {
                    case 0:
                        startScan();
                        stopScan();
                        nextFragment = BootFragment.class;
                        break;
                    case 1:
                        setActivityFlag(true);
                        refreshStatus();
                        break;
                    default:
                        break;
                }
            }
            if (nextFragment != null) startFragment(nextFragment, null);
        }
    };

    /**
     * Only replies 24 and 54 matter here. All other commands and every event are ignored.
     */
    NpaCommand.NpaCallback deviceListener = new NpaCommand.NpaCallback() {
        @Override
        public void onResponse(int command, String[] values, int[] ints, boolean[] flags) {

            Message msg = null;

            switch (command) {
                case 24:
                    // The raw string is stored on this thread and read later by the handler for
                    // message 4. The split limit of 6 keeps every comma after the fifth one inside
                    // the last field.
                    hostNameParts = values[0].split(",", 6);
                    msg = Message.obtain();
                    msg.what = 4;
                    break;
                case 54:
                    msg = Message.obtain();
                    // flags[0] carries the result of the write: false leads to failure message 6,
                    // true to success message 5.
                    if (flags[0] == false) {
                        msg.what = 6;
                    } else {
                        msg.what = 5;
                    }
                    break;
                default:
                    return;
            }

            postMessage(msg);
        }

        @Override
        public void onEvent(String event, String value) {

        }
    };

    /**
     * The order below matters. The handler exists before the read is queued, and the wait dialog
     * is shown before the reply can dismiss it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaseFragment.Log2.debug(tag, "onCreateView called.");

        // 垃圾回收
        System.gc();

        activity = this.getMainActivity();
        deviceManager = SettingsManager2.getInstance();
        settingsStore = WifiNetwork.getInstance(activity);

        layoutInflater = inflater;
        this.container = container;

        popupController = DialogController.getInstance();
        popupController.setListener(dialogListener);

        // The same view is also kept in contentView. The dialog methods reuse rootView as a parent
        // for their inflated alerts.
        rootView = inflater.inflate(R.layout.fragment_friendlyname_setting, container, false);
        contentView = rootView;

        TextView tvHostname = rootView.findViewById(R.id.tv_host_name);
        TextView tvHostnameMsg = rootView.findViewById(R.id.tv_host_name_msg);
        TextView tvHostnameTitle = rootView.findViewById(R.id.tv_host_name_title);
        TextView tvSetting = rootView.findViewById(R.id.tv_setting);
        hostNameEdit = (EditText) rootView.findViewById(R.id.et_hostname);

        // All sizes are derived from one base: the host name label's size plus 12 px. Secondary
        // labels and the edit box get 3/5 of it and the setting label 4/5, each multiplied by
        // getScale(). A 28 px label gives a 40 px base, hence 24 px and 32 px before scaling.
        float tmp = tvHostname.getTextSize() + 12;

        float checkBoxTextSize = (3.0f * tmp / 5.0f);
        tvHostname.setTextSize(TypedValue.COMPLEX_UNIT_PX, tmp * getScale());

        tvHostnameMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSize * getScale());
        tvHostnameTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSize * getScale());

        tvSetting.setTextSize(TypedValue.COMPLEX_UNIT_PX, (4.0f * tmp / 5.0f) * getScale());
        AppUtils.applyRoundBorderOnLayout(tvSetting, getResources().getColor(R.color.brand_trade));

        hostNameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSize * getScale());
        hostNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                return false;
            }
        });
        // Back is handled here too because the edit box holds key focus while the user types, so
        // the root view's key listener would not see the key.
        hostNameEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            navigateWithBundle(null);
                            return true;
                    }
                }
                return false;
            }
        });
        hostNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        ImageView ivig = rootView.findViewById(R.id.iv_setting);
        ivig.setClickable(true);
        ivig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and the first failing one shows its message. The text is set
                // back in trimmed form so the user sees what was actually checked.
                String values = hostNameEdit.getText().toString().trim();
                char[] valuesChar = values.toCharArray();
                NpaCommand npaInst = NpaCommand.getInstance();

                // Under three characters is rejected, so "ab" fails.
                if (values == null || values.equals("") || values.length() < 3) {
                    hostNameEdit.setText(values);
                    showMessageDialog(R.string.host_name_incorrect_title, R.string.host_name_incorrect_length);
                } else if (valuesChar[0] >= 48 && valuesChar[0] <= 57) {
                    hostNameEdit.setText(values);
                    showMessageDialog(R.string.host_name_incorrect_title, R.string.host_name_incorrect_first);
                } else {
                    // A hyphen at either end is rejected, so "-abc" and "abc-" fail, while "a-bc"
                    // passes.
                    if (valuesChar[0] == 45 || valuesChar[values.length() - 1] == 45) {
                        hostNameEdit.setText(values);
                        showMessageDialog(R.string.host_name_incorrect_title, R.string.host_name_incorrect_first_last);
                    } else {
                        // A name equal to the one read from the device sends nothing and shows no
                        // dialog.
                        if (values.equals(lastHostName)) {
                            Log2.debug(tag, "No need to send values = " + values);
                            return;
                        }
                        // The progress dialog and its timeout are started before the command is
                        // queued, so a reply can never arrive ahead of the dialog it closes.
                        showNowSettingDialog12();
                        pendingHostName = values;
                        // The name is sent wrapped in double quotes, so an inner space stays part
                        // of one value.
                        String data = "\"" + pendingHostName + "\"";

                        NpaCommand.getInstance().queueCommandWithData(109, data, getErrorMessage());
                    }
                }
            }
        });

        fragmentHandler = new FragmentHandler(activity, this);

        rootView.findViewById(R.id.tv_backbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateWithBundle(null);
            }
        });

        // Taking focus in touch mode lets the root view receive the Back key when the edit box is
        // not focused.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            navigateWithBundle(null);
                            return true;
                    }
                }
                return false;
            }
        });

        // The DirectTimer singleton gets a listener that does nothing, which replaces any listener
        // set earlier.
        connectionManager = DirectTimer.getInstance();
        connectionManager.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {

                // NOP
            }
        });

        directTimerHandler = new DirectTimerHandler(activity, FriendlyNameSettingFragment.this);

        showGetSettingDialog12();


        // The callback is added before the read command is queued, so the reply cannot be missed.
        deviceController = NpaCommand.getInstance();
        deviceController.addCallback(deviceListener);
        deviceController.queueCommand(100, this.getErrorMessage());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        BaseFragment.Log2.debug(tag, "onResume called");

        if (getMainActivity() != null) {
            activity = this.getMainActivity();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        BaseFragment.Log2.debug(tag, "onPause called");

        dismissDialogs();
        // Hides the soft keyboard using the root view's window token, so it does not stay open
        // over the next screen.
        InputMethodManager imm = (InputMethodManager) AppState.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * Dismissing comes before releasing because dismissDialogs uses popupController, which
     * releaseResources sets to null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        BaseFragment.Log2.debug(tag, "onDestroy called");

        dismissDialogs();
        releaseResources();
        System.gc();
    }

}
