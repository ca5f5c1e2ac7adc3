/*
 * Shows a network status screen: on creation it opens a non-cancelable progress dialog, registers
 * a response callback with the NpaCommand singleton and queues four commands. It then waits until
 * each of four expected response codes has arrived before filling the security, address and signal
 * views from AppState. Responses reach the UI as messages to StatusHandler, which also rebuilds or
 * closes the shared DialogController error dialog when that controller reports a state change or a
 * button press. A DirectTimer timeout goes through DirectTimerHandler to a dialog whose OK button
 * finishes the activity. onPause closes every dialog, and onDestroy also unregisters all listeners
 * and drops view and helper references.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

public class NetworkStatusFragment extends BaseFragment {

    private MainActivity activity = null;
    private SettingsManager2 appConfig = null;
    private WifiNetwork wifiHelper = null;
    private TextView securityStatusText, ipAddressText, macAddressText;
    private View contentView = null;
    private View rootView;
    private float dimScale = 0;
    private Thread updateThread = null;
    private boolean started = false;
    private StatusHandler fragmentHandler = null;
    /**
     * Shared DialogController singleton; this fragment installs its own listener on it in
     * onCreateView and clears that listener in releaseResources.
     */
    DialogController dialogHelper = null;
    LayoutInflater layoutInflater = null;
    ViewGroup container = null;
    private DirectTimer directController;
    private DirectTimerHandler timerHandler = null;
    private boolean stopped = false;
    private AlertDialog errorDialog = null;
    private AlertDialog timeoutDialog = null;
    private ProgressDialog progressDialog = null;
    private LinearLayout signalQualityLayout;
    private LinearLayout signalDirectLayout;
    float baseTextSize, smallTextSize, tinyTextSize;
    NpaCommand eventManager = null;
    /**
     * One flag per expected response code, set by eventListener; it is allocated with length 4 in
     * onCreateView before the callback is registered, because onResponse indexes it.
     */
    private boolean[] eventReceived;
    /**
     * Number of responses that must arrive before the status is shown; it always equals
     * eventReceived.length.
     */
    private int eventCount = 0;

    public NetworkStatusFragment(){ super(); tag = "NetworkStatusFragment"; }

    /**
     * Posts msg to StatusHandler, so the work runs on the thread that created the handler (the UI
     * thread, from onCreateView); after releaseResources the handler is null and the message is
     * dropped. The result is false in every case.
     */
    private boolean sendToHandler(Message msg){

        if(fragmentHandler != null){
            fragmentHandler.sendMessage(msg);
        }

        return false;
    }

    /**
     * Closes every dialog this fragment can own and nulls the fragment-held ones, so the guarded
     * show methods build fresh dialogs next time; dialogHelper itself is kept.
     */
    private void dismissDialogs() {

        if (dialogHelper != null) dialogHelper.dismissDialog();
        if (errorDialog != null) { errorDialog.dismiss(); errorDialog = null; }
        if (timeoutDialog != null) { timeoutDialog.dismiss(); timeoutDialog = null; }
        if (progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
    }

    /**
     * Unregisters this fragment from NpaCommand, DirectTimer and DialogController before dropping
     * the references, so those shared singletons no longer call back into a destroyed fragment,
     * then nulls the view, handler and helper fields. Called only from onDestroy, after
     * dismissDialogs.
     */
    private void releaseResources() {

        if (eventManager != null) {
            eventManager.removeCallback(eventListener);
            eventManager = null;
        }

        if(directController != null){
            directController.setListener(null);
            directController = null;
        }

        if(dialogHelper != null){
            dialogHelper.setListener(null);
            dialogHelper = null;
        }

        appConfig = null;
        wifiHelper = null;
        contentView = null;
        fragmentHandler = null;
        updateThread = null;
        layoutInflater = null;
        container = null;
        timerHandler = null;
        rootView = null;
    }

    /**
     * Static handler holding only weak references to the activity and fragment, so queued messages
     * do not keep either alive; if either has been collected, the message is ignored. Message 4
     * means all responses arrived, 1 means the error controller changed state, and 3 means an
     * error-dialog button was pressed.
     */
    private static class StatusHandler extends Handler{

        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<NetworkStatusFragment> fragmentRef = null;

        StatusHandler(MainActivity activity, NetworkStatusFragment fragment){
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<NetworkStatusFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            MainActivity activity = activityRef.get();
            NetworkStatusFragment fragment = fragmentRef.get();

            if(activity == null || fragment == null){
                return;
            }

            Log2.debug(fragment.tag, "FragmentHandler.handleMessage() msg.what=" + msg.what);

            switch(msg.what){
                // All expected responses are in: close the progress dialog and fill the status
                // views through isPaused.
                case 4:

                    if (fragment.progressDialog != null) {
                        fragment.progressDialog.dismiss();
                    }
                    fragment.isPaused();
                    break;

                case 1:
                    // State 0 only closes a tracked error dialog; any other state closes a tracked
                    // one and then shows a new one. Nulling errorDialog first is what lets
                    // showErrorDialog rebuild, since it does nothing while the field is set.
                    if (fragment.dialogHelper != null && fragment.dialogHelper.getState() == 0) {
                        if (fragment.errorDialog != null) {
                            fragment.dialogHelper.dismissDialog();
                            fragment.errorDialog = null;
                        }
                    } else {
                        if (fragment.dialogHelper != null) {
                            if (fragment.errorDialog != null) {
                                fragment.dialogHelper.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            fragment.showErrorDialog();
                        }
                    }
                    break;

                case 3:
                    // A button was pressed: reset the selected index to 0 and close the error
                    // dialog; as the last case it needs no break.
                    AppState.setSelectedIndex(0);
                    if (fragment.dialogHelper != null) {
                        fragment.dialogHelper.dismissDialog();
                        fragment.errorDialog = null;
                    }
            }
        }
    };

    /**
     * Weak-reference handler for DirectTimer timeouts; message 1 opens a time-over dialog whose OK
     * button finishes the activity.
     */
    private static class DirectTimerHandler extends Handler{

        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<NetworkStatusFragment> fragmentRef = null;

        DirectTimerHandler(MainActivity activity, NetworkStatusFragment fragment){
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<NetworkStatusFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            MainActivity activity = activityRef.get();
            NetworkStatusFragment fragment = fragmentRef.get();

            if(activity == null || fragment == null){
                return;
            }

            Log2.debug(fragment.tag, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

            if(msg.what == 1) {
                fragment.timeoutDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.alert_direct_timeover_title)
                        .setMessage(R.string.alert_direct_timeover_message)
                        .setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The activity is re-read at click time; if it has been collected
                                // while the dialog was open, the click does nothing.
                                MainActivity activity = activityRef.get();
                                if (activity == null) {
                                    return;
                                }
                                activity.finish();
                            }
                        }).show();
            }
        }
    };

    /**
     * Builds and shows a non-cancelable indeterminate dialog while responses are awaited; a second
     * call while it is open only logs. Its Cancel button is the only way out: it clears the field
     * and navigates away with navigateWithBundle(null).
     */
    private void showProgressDialog() {

        Log2.debug(tag, "showGetSettingDialog() called.");

        if (progressDialog == null) {
            Resources res = activity.getResources();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle("");
            progressDialog.setMessage(res.getText(R.string.get_wifi_info));
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog = null;
                            navigateWithBundle(null);
                        }
                    }
            );
            progressDialog.show();
        } else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Inflates the error layout with the inflater and container saved in onCreateView, without
     * attaching it, then lets dialogHelper bind its views and show the dialog. Requires
     * onCreateView to have run, since layoutInflater and dialogHelper are used unchecked; while
     * errorDialog is set, the call only logs.
     */
    private void showErrorDialog() {

        Log2.debug(tag, "showErrorFragmentDialog() called.");

        if(errorDialog == null){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            View dialogView = layoutInflater.inflate(R.layout.fragment_error, container, false);
            dialogBuilder.setView(dialogHelper.bindViews(dialogView));
            errorDialog = dialogBuilder.create();
            dialogHelper.showDialog(errorDialog);
        }
        else{
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Listener installed on the shared DialogController; both callbacks only post messages or
     * start navigation, leaving the dialog work to StatusHandler.
     */
    DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {

        @Override
        public void onStateChanged() {

            Message msg = Message.obtain();
            msg.what = 1;
            sendToHandler(msg);
        }

        @Override
        public void onButtonClicked(int buttonId, int buttonTag) {

            // Message 3 closes the error dialog before the chosen action runs.
            Message msg = Message.obtain();
            msg.what = 3;
            sendToHandler(msg);

            Class<BootFragment> nextFragment = null;

            // Only buttons tagged 1 act: id 0 runs startScan then stopScan and moves to
            // BootFragment, and id 1 sets the activity flag and calls refreshStatus. Any other tag
            // or id only closes the dialog.
            if (buttonTag == 1) {
                switch(buttonId){
                    case 0:
                        startScan();
                        stopScan();
                        nextFragment = BootFragment.class;
                        break;

                    case 1:
                        setActivityFlag(true);
                        refreshStatus();

                        break;
                }
            }

            if(nextFragment != null){
                startFragment(nextFragment, null);
            }
        }
    };

    /**
     * Response callback registered on NpaCommand; topic events are ignored.
     */
    NpaCommand.NpaCallback eventListener = new NpaCommand.NpaCallback() {

        @Override
        public void onEvent(String topic, String data) {
        }

        @Override
        public void onResponse(int responseCode, String[] header, int[] rotation, boolean[] collate) {

            Message msg = Message.obtain();

            // mark the reply as received; the status is shown once all replies are in
            switch (responseCode) {
                // Codes 55, 56, 57 and 59 fill slots 1, 0, 3 and 2; any other code returns without
                // touching the flags or posting.
                case 55:
                    eventReceived[1] = true;
                    break;
                case 56:
                    eventReceived[0] = true;
                    break;
                case 57:
                    eventReceived[3] = true;
                    break;
                case 59:
                    eventReceived[2] = true;
                    break;
                default:
                    return;
            }

            // Counts set slots rather than calls, so a repeated code cannot complete the set
            // early. For example, two 55 replies and one 56 give a count of 2 out of 4, and
            // message 4 is posted only once the 57 and 59 replies have also arrived.
            int receiveCount = 0;
            for(int i=0; i<eventCount; i++){
                if (eventReceived[i]){
                    receiveCount++;
                }
            }

            if(receiveCount == eventCount){
                msg.what = 4;
                sendToHandler(msg);
            }
        }
    };

    /**
     * Builds the view and starts the requests. The order matters: dialogHelper's listener and
     * fragmentHandler must exist before responses can arrive, and eventReceived must be allocated
     * before addCallback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState){

        Log2.debug(tag, "onCreateView called.");
        activity = getMainActivity();
        appConfig = SettingsManager2.getInstance();
        wifiHelper = WifiNetwork.getInstance(activity);

        layoutInflater = inflater;  // used in showErrorDialog()
        container = parent; // used in showErrorDialog()
        dialogHelper = DialogController.getInstance();
        dialogHelper.setListener(dialogListener);

        rootView = inflater.inflate(R.layout.fragment_networkstatus, parent, false);
        contentView = rootView;
        signalDirectLayout = (LinearLayout)rootView.findViewById(R.id.ll_signal_direct);
        signalQualityLayout = (LinearLayout)rootView.findViewById(R.id.ll_signal_quality);
        // The quality row is shown by default; isPaused switches to the direct row when
        // getPageCount() returns 2.
        signalDirectLayout.setVisibility(View.GONE);
        signalQualityLayout.setVisibility(View.VISIBLE);

        TextView networkStatusTitle = (TextView)rootView.findViewById(R.id.tv_network_status_title);
        TextView signalQualityTitle = (TextView)rootView.findViewById(R.id.tv_signal_quality);
        TextView signalLow = (TextView)rootView.findViewById(R.id.tv_signal_low);
        TextView signalHigh = (TextView)rootView.findViewById(R.id.tv_signal_high);
        TextView directTitle = (TextView)rootView.findViewById(R.id.tv_signal_direct_title);
        TextView passwordTitle = (TextView)rootView.findViewById(R.id.tv_signal_direct);
        TextView securityTitle = (TextView)rootView.findViewById(R.id.tv_security_title);
        TextView macAddrTitle = (TextView)rootView.findViewById(R.id.tv_ip_title);
        TextView ddnsTitle = (TextView)rootView.findViewById(R.id.tv_mac_title);
        securityStatusText = (TextView)rootView.findViewById(R.id.tv_security_status);
        ipAddressText = (TextView)rootView.findViewById(R.id.tv_ip_address);
        macAddressText = (TextView)rootView.findViewById(R.id.tv_mac_address);

        // Sizes derive from the title's current pixel size plus 12: a 28 px title gives a 40 px
        // base, 32 px small (4/5) and 24 px tiny (3/5), each then multiplied by getScale() and
        // applied in pixel units.
        baseTextSize = networkStatusTitle.getTextSize() + 12;
        smallTextSize = baseTextSize*4/5;
        tinyTextSize = baseTextSize*3/5;

        networkStatusTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale());
        signalQualityTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        signalLow.setTextSize(TypedValue.COMPLEX_UNIT_PX, tinyTextSize * getScale());
        signalHigh.setTextSize(TypedValue.COMPLEX_UNIT_PX, tinyTextSize * getScale());
        directTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        passwordTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        securityTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        macAddrTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        ddnsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        securityStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        ipAddressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        macAddressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());

        // Values stay blank until all responses arrive and isPaused fills them.
        macAddressText.setText("");
        ipAddressText.setText("");
        securityStatusText.setText("");

        fragmentHandler = new StatusHandler(activity, this);
        directController = DirectTimer.getInstance();
        // The listener reads timerHandler only when the timeout fires, so a timeout before
        // timerHandler is assigned below, or after releaseResources, is dropped by its null check.
        directController.setListener(new DirectTimer.TimeoutListener(){
            @Override
            public void onTimeout() {
                // The idle time is over: the handler shows the time-over dialog.
                if (timerHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    timerHandler.sendMessage(msg);
                }
            }
        });
        timerHandler = new DirectTimerHandler(activity, this);

        TextView statusBackBtn = (TextView) rootView.findViewById(R.id.tv_backbtn);
        statusBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateWithBundle(null);
            }
        });

        // The root view must be focusable in touch mode and hold focus to receive key events; only
        // ACTION_DOWN of Back is consumed, so one press navigates once and other keys pass on.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener( new View.OnKeyListener() {

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {

                if( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK ) {
                    navigateWithBundle(null);
                    return true;
                }

                return false;
            }
        });

        // The progress dialog is opened before any command is queued, so it is already showing
        // when the last response posts message 4.
        showProgressDialog();
        eventReceived = new boolean[4];
        eventCount = eventReceived.length;
        for(int i=0; i<eventCount; i++) {
            eventReceived[i] = false;
        }

        eventManager = NpaCommand.getInstance();
        eventManager.addCallback(eventListener);
        // Four requests are queued, each with getErrorMessage() as its second argument; completion
        // is tracked by response code, not by this order.
        eventManager.queueCommand(187, getErrorMessage());
        eventManager.queueCommand(186, getErrorMessage());
        eventManager.queueCommand(181, getErrorMessage());
        eventManager.queueCommand(185, getErrorMessage());

        return rootView;
    }

    /**
     * Fills the status views from AppState and shows the signal row for the current page count; it
     * runs from message 4 on the handler's thread.
     */
    void isPaused() {

        // The MAC text view gets AppState.getServerUrl() and the IP view gets getDeviceModel(),
        // exactly as assigned here.
        macAddressText.setText(AppState.getServerUrl());
        ipAddressText.setText(AppState.getDeviceModel());

        // The value "Open" is replaced by the localized security_open string; any other value is
        // shown as is.
        if(AppState.getDeviceAddress().equals("Open")) {
            securityStatusText.setText(R.string.security_open);
        }
        else {
            securityStatusText.setText(AppState.getDeviceAddress());
        }

        String signal = AppState.getDeviceName();
        int qualityId = 0;

        ImageView iv = (ImageView)rootView.findViewById(R.id.iv_signal_quality);

        TextView signal_low = (TextView)rootView.findViewById(R.id.tv_signal_low);
        TextView signal_high = (TextView)rootView.findViewById(R.id.tv_signal_high);

        // Page count 1 shows the quality row and maps the signal name to one of six drawables,
        // from "No signal" to signal_0 up to "Excellent" to signal_5; an unmatched name breaks out
        // early and leaves the image unchanged. Page count 2 shows the direct row; other counts
        // change nothing.
        switch (getPageCount()) {
            case 1:
                signalDirectLayout.setVisibility(View.GONE);
                signalQualityLayout.setVisibility(View.VISIBLE);

                signal_low.setTextSize(TypedValue.COMPLEX_UNIT_PX, tinyTextSize * getScale());
                signal_high.setTextSize(TypedValue.COMPLEX_UNIT_PX, tinyTextSize * getScale());
                signal_low.setText(R.string.signal_low);
                signal_high.setText(R.string.signal_high);

                if(signal.equals("No signal")) qualityId = R.drawable.signal_0;
                else if(signal.equals("Veri poor")) qualityId = R.drawable.signal_1;
                else if(signal.equals("Poor")) qualityId = R.drawable.signal_2;
                else if(signal.equals("Fair")) qualityId = R.drawable.signal_3;
                else if(signal.equals("Good")) qualityId = R.drawable.signal_4;
                else if(signal.equals("Excellent")) qualityId = R.drawable.signal_5;
                else break;

                iv.setImageResource(qualityId);
                break;

            case 2:
                signalDirectLayout.setVisibility(View.VISIBLE);
                signalQualityLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onResume(){

        super.onResume();
        Log2.debug(tag, "onResume called");

        // Refreshes the cached activity reference, keeping the old one if getMainActivity()
        // returns null.
        if (getMainActivity() != null) {
            activity = getMainActivity();
        }
    }

    /**
     * Dialogs are closed on every pause, but the listeners stay registered, so responses are still
     * counted while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(tag, "onPause called");
        dismissDialogs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(tag, "onDestroy called");
        // Dialogs are closed before releaseResources nulls the helper, because dismissDialogs
        // needs dialogHelper to still be set.
        dismissDialogs();
        releaseResources();
        System.gc();
    }
}
