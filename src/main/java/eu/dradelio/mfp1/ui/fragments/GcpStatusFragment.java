/*
 * Fetches a status, printer name, description and enabled flag by sending two commands through the
 * NpaCommand instance, one after the other, and shows the results. requestStatus starts the
 * sequence and shows a spinner. responseListener passes each reply of type 0x1A to handleResponse,
 * which uses state to tell whether the reply answers the first or the second command and queues
 * the second command after parsing the first. Once both replies are parsed, a message to the
 * handler fills the views on its thread, closes the spinner and sets state back to 0. Error and
 * timeout dialogs come from DialogController and DirectTimer listeners that only post messages,
 * and onDestroy detaches all three listeners.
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
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

public class GcpStatusFragment extends BaseFragment {

    private MainActivity activity;
    private View rootView;

    private AlertDialog errorDialog;
    private AlertDialog timeoutDialog;
    /**
     * Registered in onCreateView; releaseListeners removes responseListener from it before
     * dropping the reference.
     */
    private NpaCommand gcpClient;
    DialogController dialogHelper;
    LayoutInflater inflater;
    ViewGroup container;

    private FragmentHandler handler;
    private DirectTimerHandler timerHandler;
    private DirectTimer manager;

    private TextView titleText;
    private TextView statusTitle;
    private TextView statusData;
    private TextView printerNameTitle;
    private TextView printerNameData;
    private TextView descriptionTitle;
    private TextView descriptionData;
    private TextView enableTitle;
    private TextView enableData;
    /**
     * Non-null while the spinner from showProgressDialog is up; cleared when the status arrives,
     * on Cancel, or on pause.
     */
    private ProgressDialog progressDialog;

    private Resources resources;

    // 0: idle, 1: waiting for the status, 2: waiting for the active state
    int state;
    /**
     * Index shared by statusKeys and statusNames, or -1 when no reported key has matched;
     * showStatus blanks every field for -1.
     */
    private int statusIndex;
    private String printerName;
    private String printerDescription;
    private boolean enabled;

    /**
     * Parallel resource arrays: a key matched at position i of statusKeys is shown as
     * statusNames[i], so statusNames needs at least as many entries as statusKeys.
     */
    private String statusNames[];
    private String statusKeys[];

    private static class FragmentHandler extends Handler {

        private WeakReference<MainActivity> activityRef;
        private WeakReference<GcpStatusFragment> fragmentRef;

        FragmentHandler(MainActivity activity, GcpStatusFragment fragment) {
            super();
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<GcpStatusFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            GcpStatusFragment fragment = fragmentRef.get();

            if (activity == null || fragment == null) {
                return;
            }

            Log2.debug("GcpStatusFragment", "FragmentHandler.handleMessage() msg.what="+msg.what);

            switch (msg.what) {
                case 1: // dialog state changed
                    if (fragment.dialogHelper != null) {
                        // A non-zero controller state rebuilds the error dialog so it is bound
                        // again for the new state; 0 only dismisses it.
                        if (fragment.dialogHelper.getState() != 0) {
                            if (fragment.errorDialog != null) {
                                fragment.dialogHelper.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            fragment.showErrorDialog();
                        } else {
                            if (fragment.errorDialog != null) {
                                fragment.dialogHelper.dismissDialog();
                                fragment.errorDialog = null;
                            }
                        }
                    }
                    break;
                case 2: // dialog button clicked
                    // Every button press resets the shared selected index to 0 before the dialog
                    // is dismissed.
                    AppState.setSelectedIndex(0);
                    if (fragment.dialogHelper != null) {
                        fragment.dialogHelper.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;
                // Final step of the status sequence. Resetting state to 0 is what lets
                // requestStatus run again. This case returns directly, so unlike codes 1 and 2 it
                // leaves the progress bar alone.
                case 3: // status loaded
                    fragment.showStatus();
                    if (fragment.progressDialog != null) {
                        // ダイアログ
                        fragment.progressDialog.dismiss();
                        fragment.progressDialog = null;
                    }
                    fragment.state = 0;
                    return;
                default:
                    return;
            }

            fragment.setProgressBar(false);
        }
    }

    /*
     ****************************************************************
     *
     * Timer Fragment Handler
     *
     ****************************************************************
     */

    private static class DirectTimerHandler extends Handler {

        private WeakReference<MainActivity> activityRef;
        private WeakReference<GcpStatusFragment> fragmentRef;

        DirectTimerHandler(MainActivity activity, GcpStatusFragment fragment) {
            super();
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<GcpStatusFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Code 1 shows a modal alert whose OK button finishes the whole activity; other codes
            // are ignored.
            final MainActivity activity = activityRef.get();
            GcpStatusFragment fragment = fragmentRef.get();

            if (activity == null || fragment == null) {
                return;
            }

            Log2.debug("GcpStatusFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

            switch (msg.what) {
                case 1: // direct connection timed out
                    // display error alert
                    fragment.timeoutDialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.alert_direct_timeover_title)
                            .setMessage(R.string.alert_direct_timeover_message)
                            .setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Read again at click time because the alert can outlast this
                                    // message; a collected activity makes the click a no-op.
                                    final MainActivity activity = activityRef.get();
                                    if (activity != null) {
                                        // finish activity
                                        activity.finish();
                                    }
                                }
                            })
                            .show();
                    break;
            }
        }
    }




    /**
     * Uses only replies of type 0x1A and only their second status entry. Parsing and the state
     * change run on whatever thread calls onResponse, while view updates wait for the handler.
     * Events are ignored.
     */
    NpaCommand.NpaCallback responseListener = new NpaCommand.NpaCallback() {

        @Override
        public void onResponse(int type, String[] status, int[] arg, boolean[] success) {
            if (type == 0x1A) {
                handleResponse(status[1]);
            }
        }

        @Override
        public void onEvent(String data, String text) {

        }
    };

    /*
     ****************************************************************
     *
     * Dialog listener
     *
     ****************************************************************
     */

    DialogController.ErrorListener callback;

    /*
     ****************************************************************
     *
     * Dialog method
     *
     ****************************************************************
     */

    private void showErrorDialog() {
        Log2.debug("GcpStatusFragment", "showErrorFragmentDialog() called.");
        // The null check keeps a single error dialog; the controller binds its views and shows it.
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = inflater.inflate(R.layout.fragment_error, container, false);
            builder.setView(dialogHelper.bindViews(view));
            errorDialog = builder.create();

            dialogHelper.showDialog(errorDialog);
        } else {
            Log2.debug("GcpStatusFragment", "This dialog is already displayed.");
        }
    }

    private void showProgressDialog() {
        Log2.debug("GcpStatusFragment", "showGetSettingDialog() called.");
        // The spinner cannot be dismissed with the back key or an outside touch, so its Cancel
        // button is the only way out. Cancel drops the reference and navigates away.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(resources.getText(R.string.gcp_status_loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, resources.getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog = null;
                            navigateWithBundle((Bundle) null);
                        }
                    });
            progressDialog.show();
        } else {
            Log2.debug("GcpStatusFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Removes the response callback and clears both listeners so no instance calls into this
     * fragment after onDestroy; repeat calls find the fields null.
     */
    private void releaseListeners() {
        if (gcpClient != null) {
            gcpClient.removeCallback(responseListener);
            gcpClient = null;
        }

        if (dialogHelper != null) {
            dialogHelper.setListener(null);
            dialogHelper = null;
        }

        if (manager != null) {
            manager.setListener(null);
            manager = null;
        }
    }

    /**
     * Also closes the spinner. A status reply handled after this finds progressDialog null and
     * still updates the views.
     */
    private void isPaused() {
        if (dialogHelper != null) {
            dialogHelper.dismissDialog();
        }

        // Error Dialog dismiss
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        // Timer Dialog dismiss
        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
            timeoutDialog = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Only the dialog callback is built here; the command client, arrays and handlers are set up
     * in onCreateView.
     */
    public GcpStatusFragment() {
        tag = "GcpStatusFragment";
        this.activity = null;
        this.errorDialog = null;
        this.timeoutDialog = null;

        dialogHelper = null;
        inflater = null;
        container = null;

        gcpClient = null;

        handler = null;
        timerHandler = null;
        manager = null;
        progressDialog = null;

        titleText = null;
        statusTitle = null;
        statusData = null;
        printerNameTitle = null;
        printerNameData = null;
        descriptionTitle = null;
        descriptionData = null;
        enableTitle = null;
        enableData = null;

        resources = null;

        statusNames = null;
        statusKeys = null;

        callback = new DialogController.ErrorListener() {
            @Override
            public void onStateChanged() {
                Message msg = Message.obtain();
                msg.what = 1;
                postMessage(msg);
            }

            @Override
            public void onButtonClicked(int type, int state) {
                Message msg = Message.obtain();
                msg.what = 2;
                postMessage(msg);

                Class<BootFragment> fragment = null;
                // Only state 1 acts. Type 0 calls startScan and stopScan and then opens
                // BootFragment. Type 1 sets the activity flag and calls refreshStatus. Anything
                // else only dismisses.
                if (state == 1) {
                    switch (type) {
                        case 0:
                            startScan();
                            stopScan();
                            fragment = BootFragment.class;
                            break;
                        case 1:
                            setActivityFlag(true);
                            refreshStatus();
                            break;
                        default:
                            break;
                    }
                }
                if (fragment != null) {
                    startFragment(fragment, null);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log2.debug("GcpStatusFragment", "onCreateView called.");

        this.inflater = inflater;
        this.container = container;

        // アクティビティの取得
        activity = getMainActivity();

        // Layoutコントローラの取得
        dialogHelper = DialogController.getInstance();
        dialogHelper.setListener(callback);

        // The arrays are loaded before the response callback is registered, because parseStatus
        // reads statusKeys as soon as a reply arrives.
        resources = getResources();
        statusNames = resources.getStringArray(R.array.gcp_status_data);
        statusKeys = resources.getStringArray(R.array.gcp_status_list);

        gcpClient = NpaCommand.getInstance();
        // Registered before requestStatus at the end of this method queues the first command, so
        // the listener is in place for its reply.
        gcpClient.addCallback(responseListener);

        // 設定ファイルからLayoutの生成
        rootView = inflater.inflate(R.layout.fragment_gcpstatus, container, false);

        titleText = (TextView) rootView.findViewById(R.id.tv_gcpstatus_title);
        statusTitle = (TextView) rootView.findViewById(R.id.tv_gcpstatus_status_title);
        statusData = (TextView) rootView.findViewById(R.id.tv_gcpstatus_status_data);
        printerNameTitle = (TextView) rootView.findViewById(R.id.tv_gcpstatus_printername_title);
        printerNameData = (TextView) rootView.findViewById(R.id.tv_gcpstatus_printername_data);
        descriptionTitle = (TextView) rootView.findViewById(R.id.tv_gcpstatus_description_title);
        descriptionData = (TextView) rootView.findViewById(R.id.tv_gcpstatus_description_data);
        enableTitle = (TextView) rootView.findViewById(R.id.tv_gcpstatus_enable_title);
        enableData = (TextView) rootView.findViewById(R.id.tv_gcpstatus_enable_data);

        // sizes in pixels; the items are 4/5 of the title size
        float textSize = titleText.getTextSize() + 12.0F;
        // Example: a 20 px title gives textSize 32 px and itemSize 25.6 px, and both are
        // multiplied by getScale() when applied.
        float itemSize = 4.0F * textSize / 5.0F;
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
        statusTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * itemSize);
        statusData.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * itemSize);
        printerNameTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * itemSize);
        printerNameData.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * itemSize);
        descriptionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * itemSize);
        descriptionData.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * itemSize);
        enableTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * itemSize);
        enableData.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize * getScale());

        // Reset on every view creation, so if the new reply has no matching key, the status from
        // an earlier load is not shown.
        statusIndex = -1;
        printerName = null;
        printerDescription = null;
        enabled = false;

        handler = new FragmentHandler(activity, this);
        manager = DirectTimer.getInstance();
        // timerHandler is assigned after this listener, so a timeout that fires before then is
        // dropped by the null check.
        manager.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Runs on the timer's thread: only a message is posted here.
                Message msg = Message.obtain();
                msg.what = 1;
                if (timerHandler != null) timerHandler.sendMessage(msg);
            }
        });
        timerHandler = new DirectTimerHandler(activity, this);

        // 戻るボタンタッチ時のイベント設定
        TextView backButton = (TextView) rootView.findViewById(R.id.tv_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            // 戻るボタンタッチ時の処理
            public void onClick(View v) {
                navigateWithBundle((Bundle) null);
            }
        });

        // Focus is required for the root view's key listener to see the back key; only ACTION_DOWN
        // navigates, so one press acts once.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        navigateWithBundle((Bundle) null);
                        return true;
                    }
                }
                return false;
            }
        });

        // Forcing state to 0 here lets requestStatus start even if an earlier view left the
        // sequence at step 1 or 2.
        state = 0;
        requestStatus();

        // 作成したViewを登録
        return rootView;
    }

    /**
     * Resume
     */
    @Override
    public void onResume() {
        super.onResume();

        Log2.debug("GcpStatusFragment", "onResume called");

        // Activity再取得
        if (getMainActivity() != null) {
            // The activity may have been replaced since onCreateView; a null result keeps the old
            // reference.
            this.activity = getMainActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log2.debug("GcpStatusFragment", "onPause called");

        isPaused();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log2.debug("GcpStatusFragment", "onDestroy called");

        // Dialogs close first because isPaused still uses dialogHelper, which releaseListeners
        // clears.
        isPaused();
        releaseListeners();
    }

    /**
     * Drops the message while handler is null; returns false in every case.
     */
    private boolean postMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        }
        return false;
    }

    /**
     * A call while a load is in progress is ignored. state becomes 1 before the command is sent,
     * so even a fast reply is read as the status step.
     */
    private void requestStatus() {
        if (state != 0) {
            Log2.debug("GcpStatusFragment", "Already status loading...");
            return;
        }
        state = 1;

        showProgressDialog();
        sendCommand(state);
    }

    private void showStatus() {

        Log2.debug("GcpStatusFragment", "GCP Status Display");
        // Example: statusIndex 2 shows statusNames[2] with the name, description and an enable or
        // disable label; statusIndex -1 empties all four fields.
        if (statusIndex != -1) {
            Log2.debug("GcpStatusFragment", "  status : "+statusIndex+" "+statusNames[statusIndex]);
            Log2.debug("GcpStatusFragment", "  printer name : "+printerName);
            Log2.debug("GcpStatusFragment", "  description : "+printerDescription);
            Log2.debug("GcpStatusFragment", "  enable/disable : "+(enabled ? "enable" : "disable"));

            statusData.setText(statusNames[statusIndex]);
            printerNameData.setText(printerName);
            descriptionData.setText(printerDescription);
            enableData.setText(enabled ? resources.getString(R.string.enable) : resources.getString(R.string.disable));
        } else {
            Log2.debug("GcpStatusFragment", "  status : "+statusIndex);
            statusData.setText("");
            printerNameData.setText("");
            descriptionData.setText("");
            enableData.setText("");
        }
    }

    /**
     * Quotes are removed before splitting on commas. For example, "K","N","D" gives [K, N, D].
     * There must be at least three fields. A comma inside the name shifts the later fields, and
     * trailing empty fields are kept by split.
     */
    private void parseStatus(String status) {

        // Example: if statusKeys is [A, K] and the reply is "K","N","D", then data is [K, N, D], K
        // matches index 1, statusIndex becomes 1, printerName is N and printerDescription is D.
        Log2.debug("GcpStatusFragment", "GCP GetStatus : "+status);

        status = status.replaceAll("\"", "");
        String data[] = status.split(",", -1);
        // The loop has no break, so with duplicate keys the last match wins; with no match,
        // statusIndex keeps its earlier value.
        for (int i = 0; i < statusKeys.length; i++) {
            if (data[0].equals(statusKeys[i])) {
                statusIndex = i;
            }
        }
        printerName = data[1];
        printerDescription = data[2];
    }

    /**
     * Checks ENABLED first; because DISABLED does not contain that text, the order tells the two
     * apart. A reply with neither word leaves enabled unchanged, which is false after
     * onCreateView.
     */
    private void parseActiveResponse(String status) {
        Log2.debug("GcpStatusFragment", "GCP Active response : "+status);

        int index = status.indexOf("ENABLED");
        if (index != -1) {
            enabled = true;
            return;
        } else {
            index = status.indexOf("DISABLED");
            if (index != -1) {
                enabled = false;
                return;
            }
        }
    }

    /**
     * Maps the sequence step to a command code; any other step queues nothing.
     */
    private void sendCommand(int state) {
        switch (state) {
            case 1: // get status
                gcpClient.queueCommand(112, getErrorMessage());
                break;
            case 2: // get active state
                gcpClient.queueCommand(117, getErrorMessage());
                break;
        }
    }

    /**
     * Advances the sequence: requestStatus sets 1, the first reply is parsed and moves it to 2 and
     * queues the second command, and the second reply is parsed and posts code 3, which resets
     * state to 0 on the handler. Until that reset, another reply is parsed again as an
     * active-state reply. A reply while idle keeps state at 0.
     */
    private void handleResponse(String status) {
        Message msg = Message.obtain();
        switch (state) {
            case 1:
                parseStatus(status);
                state = 2;
                sendCommand(state);
                break;
            case 2:
                parseActiveResponse(status);
                msg.what = 3;
                postMessage(msg);
                break;
            default:
                state = 0;
                break;
        }
    }
}
