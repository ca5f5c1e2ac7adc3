/*
 * Moves the device onto the Wi-Fi network whose SSID, password and channel are read from AppState,
 * first by queuing commands on the shared NpaCommand session and then by reconnecting the phone
 * itself. onCreateView queues those commands, shows the connecting layout and posts a timeout.
 * When the timeout fires, FragmentHandler stops the session and runs ConnectRunnable on a new
 * thread, which retries the connection, waits for it and then opens HomeFragment. The dialog, scan
 * and session listeners report to FragmentHandler by posting numbered Messages that it handles on
 * the main thread, and any message sent while handler is null is dropped. In online mode onResume
 * and onDestroy set and then undo the activity flag and the cancelled state, and onDestroy also
 * detaches the session and dialog listeners.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.npa.CommandParams;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.SearchPrinter;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

/**
 * Fragment that switches the device to another Wi-Fi network and waits for the connection.
 */
public class SsidChangeFragment extends BaseFragment {

    private static final String TAG = "SsidChangeFragment";

    /**
     * The root view.
     */
    View rootView = null;
    /**
     * The fragment handler.
     */
    private FragmentHandler handler = null;
    /**
     * The Error dialog.
     */
    private AlertDialog errorDialog = null;
    /**
     * The Search thread.
     */
    private Thread searchThread = null;
    private boolean paused2 = false;
    /**
     * The Activity.
     */
    private MainActivity activity = null;
    /**
     * The Printer callback.
     */
    DialogController printerCallback = null;
    /**
     * The Unused dialog.
     */
    AlertDialog unusedDialog = null;
    /**
     * The Inflater.
     */
    LayoutInflater inflater = null;
    /**
     * The Container.
     */
    ViewGroup container = null;
    /**
     * The Wifi scanner.
     */
    ImageDialog wifiScanner = null;
    /**
     * The Progress dialog.
     */
    ProgressDialog progressDialog = null;

    /**
     * Target network settings, read from AppState in onCreateView; the same values go into the
     * command 130 parameters and into every connectToNetwork attempt made by ConnectRunnable.
     */
    private String ssid;
    private String password;
    private int channel;

    /**
     * Hidden when the view is built and made visible only after the network-change command has
     * been queued.
     */
    private LinearLayout connectingLayout;
    /**
     * The title's pixel size times getScale(), taken before the title is enlarged.
     */
    private float titleBaseSize;

    /**
     * The Wifi connector.
     */
    private WifiNetwork wifiConnector;
    /**
     * The Ui handler.
     */
    private Handler uiHandler = null;
    /**
     * The Reconnect timeout task.
     */
    private Runnable reconnectTimeoutTask;
    /**
     * The Connect thread.
     */
    private Thread connectThread = null;
    /**
     * The Running.
     */
    private boolean running = true;
    /**
     * The Started.
     */
    private boolean started = false;
    /**
     * The Cancel dialog.
     */
    AlertDialog cancelDialog = null;
    /**
     * The Device session.
     */
    NpaCommand deviceSession = null;
    /**
     * The Pending fragment.
     */
    Class<? extends BaseFragment> pendingFragment = null;
    /**
     * The Monitor listener.
     */
    DialogController.ErrorListener monitorListener = new DialogController.ErrorListener() {

        // Dialog state changes are forwarded as message 1, which FragmentHandler uses to show,
        // rebuild or dismiss the error dialog.
        @Override
        public void onStateChanged() {
            Message msg = Message.obtain();
            msg.what = 1;
            sendToHandler(msg);
        }

        @Override
        public void onButtonClicked(int id, int state) {
            // Message 3 is posted first, so the dialog is dismissed whichever button was pressed;
            // only state 1 then acts on the button id.
            Message msg = Message.obtain();
            msg.what = 3;
            sendToHandler(msg);
            Class<? extends BaseFragment> nextFragment = null;

            if (state == 1) {
                switch (id) {
                    // Button 0 calls startScan and stopScan and then leaves for BootFragment;
                    // button 1 stays on this screen and refreshes status.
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

            // openFragment keeps the class in pendingFragment when the switch cannot happen now,
            // so onResume can retry it.
            if (nextFragment != null) {
                openFragment(nextFragment, null);
            }
        }
    };
    /**
     * The Scan listener.
     */
    ImageDialog.Callback scanListener = new ImageDialog.Callback() {
        @Override
        public void onSelect(int position) {
            // Picking any scan entry only dismisses the scanner, through message 5; the position
            // is not used.
            Message msg = Message.obtain();
            msg.what = 5;
            sendToHandler(msg);
        }
    };

    private boolean sendToHandler(Message msg) {

        // Posts to the current FragmentHandler. Before onCreateView creates it and after onDestroy
        // clears it, the message is silently dropped. The return value is always false, and no
        // caller here reads it.
        if (handler != null) {
            handler.sendMessage(msg);
        }

        return false;
    }

    /**
     * Dismiss dialogs.
     */
    private void dismissDialogs() {
        // Used by both onPause and onDestroy; it closes dialogs but leaves listeners attached, and
        // releaseResources undoes those.
        if (printerCallback != null) {
            printerCallback.dismissDialog();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }
    }

    /**
     * Release resources.
     */
    private void releaseResources() {
        // Undoes the registrations made in onCreateView, so the shared session and dialog
        // controller stop calling back into this fragment.
        if (deviceSession != null) {
            deviceSession.removeCallback(sessionListener);
            deviceSession = null;
        }


        if (printerCallback != null) {
            printerCallback.setListener(null);
            printerCallback = null;
        }

        if (connectThread != null) {
            // isPaused clears running. ConnectRunnable checks that flag only at the top of its
            // outer loop, so a thread already inside its retry loops keeps going until it succeeds
            // or gives up.
            isPaused();
            connectThread = null;
        }
    }

    /**
     * Show easy setup cancel dialog.
     */
    private void showEasySetupCancelDialog() {
        Log2.debug(TAG, "showEasySetupCancelEndDialog() called.");
        // A non-null cancelDialog means a cancel dialog is already showing; the OK handler resets
        // it to null.
        if (cancelDialog == null) {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_ssid_change, container, false);
            }

            ViewGroup root = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            // Because root is non-null, inflate attaches custom_alert to root and returns root
            // itself, so the title and message lookups below search within root.
            View alertLayout = inflater.inflate(R.layout.custom_alert, root);

            TextView titleView = (TextView) alertLayout.findViewById(R.id.title);
            TextView msg = (TextView) alertLayout.findViewById(R.id.message);

            // The title is set to 1.25 times the message size, in pixels: a 32 px message gives a
            // 40 px title.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((double) msg.getTextSize() * 1.25));
            titleView.setGravity(Gravity.CENTER);
            titleView.setText(R.string.easy_setup_cancel_title);
            msg.setGravity(Gravity.LEFT);

            MainActivity.Printer p = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());

            // A missing printer is treated like an available one and gets the normal message; only
            // a known printer that is not available gets the no_lcd text.
            msg.setText( (p == null || p.isAvailable()) ? R.string.easy_setup_cancel_msg : R.string.easy_setup_cancel_msg_no_lcd);

            cancelDialog = new AlertDialog.Builder(activity)
                    .setView(alertLayout)
                    .setCancelable(false)
                    .setPositiveButton(activity.getResources().getText(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    cancelDialog = null;
                                    // OK does not return to another fragment: it finishes the
                                    // whole activity 500 ms later, through a Handler created on
                                    // the main thread.
                                    Handler h = new Handler();
                                    h.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.finish();
                                        }
                                    }, 500);
                                }
                            }).show();

        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    /**
     * Show error fragment dialog.
     */
    private void showErrorFragmentDialog() {
        Log2.debug(TAG, "showErrorFragmentDialog() called.");

        // Called only from FragmentHandler case 1, after printerCallback has been checked
        // non-null. bindViews fills the inflated error layout, and showDialog displays it.
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            View fragmentView = inflater.inflate(R.layout.fragment_error, container, false);
            fragmentView = printerCallback.bindViews(fragmentView);

            builder.setView(fragmentView);

            errorDialog = builder.create();
            printerCallback.showDialog(errorDialog);
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log2.debug(TAG, "onCreateView called.");
        System.gc();

        activity = getMainActivity();

        wifiConnector = WifiNetwork.getInstance(activity);

        this.inflater = inflater;
        this.container = container;

        // Registers this fragment's listeners on the shared DialogController and ImageDialog
        // instances; releaseResources detaches the DialogController one.
        printerCallback = DialogController.getInstance();
        printerCallback.setListener(monitorListener);

        wifiScanner = ImageDialog.getInstance();
        wifiScanner.setListener(scanListener);

        rootView = inflater.inflate(R.layout.fragment_ssid_change, container, false);

        deviceSession = NpaCommand.getInstance();
        deviceSession.addCallback(sessionListener);


        connectingLayout = (LinearLayout) rootView.findViewById(R.id.ll_connecting);
        connectingLayout.setVisibility(View.INVISIBLE);

        channel=0;


        final TextView title = (TextView) rootView.findViewById(R.id.tv_easy_setup_title);
        final TextView text1 = (TextView) rootView.findViewById(R.id.easysetup_text1);

        // Offline mode relabels the screen and hides the progress steps; online mode keeps the
        // easy-setup title.
        if (!AppState.isOffline()){
            title.setText(R.string.easysetup);
        }else{
            title.setText(R.string.net_and_pass);

            LinearLayout llProgress = (LinearLayout) rootView.findViewById(R.id.ll_easysetup_progress);

            text1.setText(R.string.network_change_finish);

            llProgress.setVisibility(View.GONE);
        }

        float dp = 12.0f;
        // The title grows by 12 in pixel size, and body text is three fifths of that. For example,
        // a 40 px title becomes 52 px and body text 31.2 px, each then multiplied by getScale().
        float titleFontSize = title.getTextSize() + dp;
        float textFontSize1 = titleFontSize * 3.0f / 5.0f;
        float textFontSize2 = textFontSize1;
        titleBaseSize = title.getTextSize() * getScale();
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize * getScale());
        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize1 * getScale());

        TextView tv1 = (TextView) rootView.findViewById(R.id.progress_text1);
        TextView tv2 = (TextView) rootView.findViewById(R.id.progress_text2);
        TextView tv3 = (TextView) rootView.findViewById(R.id.progress_text3);

        tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize1 * getScale());

        tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize1 * getScale());

        tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize2 * getScale());


        // The network settings arrive through AppState fields with print-related names: copies
        // holds the channel, job name the SSID and destination the password.
        this.channel=AppState.getPrintCopies();
        this.ssid=AppState.getPrintJobName();
        this.password=AppState.getPrintDestination();

        // The same getErrorMessage value is passed with every queued command, both here and in
        // FragmentHandler case 6.
        String tag = getErrorMessage();
        showMessage((String) null);
        AppState.getMainActivity().setSsidB(null);

        started = true;

        final CommandParams params = new CommandParams(ssid, channel, password);

        deviceSession = NpaCommand.getInstance();
        // Commands left by earlier screens are dropped before this sequence is queued:
        // subscription 52, command 6, then 143 and subscription 144 (online mode with an
        // unavailable printer only), and finally 130 with the network parameters.
        deviceSession.clearCommandQueue();
        deviceSession.queueSubscriptionCommand(52, 7, tag);
        deviceSession.queueCommand(6, tag);

        AppState.setCancelled(AppState.isCancelled());

        if (!AppState.isOffline()){

            SettingsManager2.getInstance();

            setQuality(6);

            // Quality 6 is the online default; an unavailable current printer lowers it to 0 and
            // adds two more commands.
            if (!getPrinter(getCurrentPrinterIndex()).isAvailable()) {
                setQuality(0);
                deviceSession.queueCommand(143, tag);
                deviceSession.queueSubscriptionCommand(144, 8, tag);
            }
        }else{
            setQuality(0);
        }

        deviceSession.queueCommandWithParams(130, tag, params);
        connectingLayout.setVisibility(View.VISIBLE);

        uiHandler = new Handler();
        // The timeout removes itself and posts message 4, which starts ConnectRunnable. The delay
        // is 12 s when the current printer is unavailable, otherwise 8 s.
        reconnectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                uiHandler.removeCallbacks(reconnectTimeoutTask);
                Message msg = Message.obtain();
                msg.what = 4;
                sendToHandler(msg);
            }

        };
        if (!getPrinter(getCurrentPrinterIndex()).isAvailable()) {
            uiHandler.postDelayed(reconnectTimeoutTask, 12000);
        } else {
            uiHandler.postDelayed(reconnectTimeoutTask, 8000);
        }

        // The timeout fires no earlier than 8 s later, well after this assignment; session events
        // that arrive before it are dropped by sendToHandler.
        handler = new FragmentHandler(activity, this);


        // Focus is needed for the key listener below to receive the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Swallow the back key while the network is being changed
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of back is consumed; its ACTION_UP and all other keys
                // return false and pass on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {

                        case KeyEvent.KEYCODE_BACK:

                            return true;
                    }

                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Open fragment.
     *
     * @param cls  the cls
     * @param args the args
     */
    void openFragment(Class<? extends BaseFragment> cls, Bundle args) {
        // When startFragment returns false, the class is kept in pendingFragment; onResume opens
        // it later, in online mode only.
        if (!startFragment(cls, args)) {
            pendingFragment = cls;
        }
    }

    /**
     * Sets running to false, which ends ConnectRunnable's outer loop at its next check.
     */
    public void isPaused() {
        running = false;
    }


    @Override
    public void onResume() {
        super.onResume();

        Log2.debug(TAG, "onResume called");

        if (getMainActivity() != null) {
            activity = getMainActivity();
        }

        // Online mode only; onDestroy reverses these two calls.
        if (!AppState.isOffline()) {
            setActivityFlag(false);
            AppState.setCancelled(true);

            // A fragment switch deferred earlier is replayed here; in offline mode it stays
            // pending.
            if (pendingFragment != null) {
                openFragment(pendingFragment, null);
                pendingFragment = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log2.debug(TAG, "onPause called.");
        // Dialogs are closed on every pause; listeners stay registered until onDestroy.
        dismissDialogs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(TAG, "onDestroy called.");

        if (!AppState.isOffline()) {
            setActivityFlag(true);
            AppState.setCancelled(false);
        }


        // handler is cleared first, so messages sent afterwards by listeners or the connect thread
        // are dropped by sendToHandler.
        handler = null;
        dismissDialogs();
        releaseResources();

        System.gc();
    }


    /**
     * The type Connect runnable.
     */
    class ConnectRunnable implements Runnable {
        @Override
        public void run() {


            // Count of consecutive connectToNetwork failures, and count of connected-state polls
            // (each made after a 1 s sleep); state 1 means the network is not yet joined.
            int connectionLoopCount=0;
            int receiveIpLoopCount=0;
            int connectionNetState=1;

            String oldSsid=ssid;


            while (running) {
                while(connectionNetState==1){
                    while(true){
                        // A return of -1 counts as a failed attempt; any other value is treated as
                        // started and then polled.
                        if (wifiConnector.connectToNetwork(activity, ssid, password, channel, false) == -1){
                            Log2.debug(TAG, "connectWifi Error");
                            connectionLoopCount++;
                            // Consecutive failures 1 to 5 retry after 100 ms; the sixth exceeds 5
                            // and abandons the change.
                            if(!(connectionLoopCount>5)){
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                Log2.debug(TAG, "connection Change A false");

                                // On giving up, the app still marks itself connected and returns
                                // to HomeFragment, like success but without clearing the saved
                                // settings.
                                startScan();
                                activity.clearPrinters();
                                AppState.setConnected(true);
                                AppState.setColumnLimit(2);

                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                openFragment(HomeFragment.class,null);
                                running = false;
                                return;
                            }
                        }else{
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            receiveIpLoopCount++;
                            if(wifiConnector.isWifiConnected(activity, ssid)){
                                Log2.debug(TAG, "connection Change : " + ssid);
                                // Connected: leaving state 1 ends the inner loop and moves on to
                                // the settle wait.
                                connectionLoopCount = 0;
                                connectionNetState = 0;
                                break;
                            }else{
                                // Each poll follows a 1 s sleep, so more than 50 misses means
                                // about 51 s without the SSID becoming connected.
                                if(receiveIpLoopCount>50){
                                    Log2.debug(TAG, "connection Change B false");

                                    startScan();
                                    activity.clearPrinters();
                                    AppState.setConnected(true);
                                    AppState.setColumnLimit(2);

                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    openFragment(HomeFragment.class,null);
                                    running = false;
                                    return;
                                }else{
                                    // Not yet connected: the break leaves only the innermost loop,
                                    // and since the state is still 1, connectToNetwork is called
                                    // again with the failure count reset.
                                    connectionLoopCount = 0;
                                    break;
                                }
                            }
                        }
                    }
                }

                // A fixed 5 s pause (50 × 100 ms) after the connection is seen, before printers
                // are cleared and settings reset.
                for (int i=0; i<50; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                startScan();
                activity.clearPrinters();
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                // Only on success are the string settings 23 and 24 cleared and the int setting 24
                // set to -1.
                settingsManager.saveString(23, null);
                settingsManager.saveString(24, null);
                settingsManager.saveInt(24, -1);
                AppState.setConnected(true);
                AppState.setColumnLimit(2);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                running = false;
                openFragment(HomeFragment.class, null);
            }
        }
    }


    /**
     * The type Fragment handler.
     */
    private static class FragmentHandler extends Handler {
        /**
         * The Reference.
         */
        private WeakReference<MainActivity> activityRef = null;
        /**
         * The Fragment.
         */
        private WeakReference<SsidChangeFragment> fragmentRef = null;

        /**
         * Instantiates a new Fragment handler.
         *
         * @param activity the activity
         * @param fragment the fragment
         */
        FragmentHandler(MainActivity activity, SsidChangeFragment fragment) {
            // Weak references, so queued messages do not keep the activity or fragment reachable.
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<SsidChangeFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            SsidChangeFragment fragment = fragmentRef.get();

            // If either has been collected, the message is dropped.
            if (activity == null || fragment == null) {
                return;
            }

            Log2.debug(TAG, "FragmentHandler.handleMessage() msg.what=" + msg.what);

            switch (msg.what) {

                case 1:
                    // Nonzero state: a missing error dialog is shown, and an existing one is
                    // dismissed and rebuilt through bindViews. State 0 dismisses any error dialog
                    // that is shown.
                    if (fragment.printerCallback != null
                            && fragment.printerCallback.getState() != 0) {
                        if (fragment.errorDialog == null) {
                            fragment.showErrorFragmentDialog();
                            break;
                        } else {
                            fragment.printerCallback.dismissDialog();
                            fragment.errorDialog = null;
                        }

                        fragment.showErrorFragmentDialog();

                    } else if (fragment.printerCallback != null) {
                        if (fragment.errorDialog != null) {
                            fragment.printerCallback.dismissDialog();
                            fragment.errorDialog = null;
                        }
                    }
                    break;

                case 3:
                    // Sent after any dialog button: resets the selected index to 0 and closes the
                    // error dialog.
                    AppState.setSelectedIndex(0);

                    if (fragment.printerCallback != null) {
                        fragment.printerCallback.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;

                case 4:
                    // Reconnect timeout: the session is stopped and the shared SearchPrinter's
                    // SSID is set to null before ConnectRunnable starts.
                    if (fragment.deviceSession == null) {
                        fragment.deviceSession = NpaCommand.getInstance();
                    }
                    fragment.deviceSession.stop();
                    fragment.clearError();
                    SearchPrinter searcher = SearchPrinter.getInstance();
                    searcher.setSsid(null);
                    // A new thread starts for each message 4; the timeout itself is posted once
                    // per onCreateView.
                    fragment.connectThread = new Thread(fragment.new ConnectRunnable());
                    fragment.connectThread.start();
                    break;
                case 5:
                    if (fragment.wifiScanner != null) {
                        fragment.wifiScanner.dismiss();
                    }
                    break;

                case 6:
                    // Event 8 from the session sets the column limit to 5, replaces the queued
                    // commands with subscriptions 45 and 144, and shows the cancel dialog, whose
                    // OK finishes the activity.
                    AppState.setColumnLimit(5);
                    if (fragment.deviceSession == null) {
                        fragment.deviceSession = NpaCommand.getInstance();
                    }

                    fragment.deviceSession.clearCommandQueue();
                    fragment.deviceSession.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());

                    fragment.deviceSession.queueSubscriptionCommand(144, 8, fragment.getErrorMessage());

                    fragment.showEasySetupCancelDialog();
                    break;
            }
        }
    }

    /**
     * The Session listener.
     */
    NpaCommand.NpaCallback sessionListener = new NpaCommand.NpaCallback() {

        @Override
        public void onResponse(int id, String[] internalId, int[] rc, boolean[] results) {
        }

        @Override
        public void onEvent(String eventId, String data) {
            // Only event paths that map to id 8 are acted on, as message 6; all other events are
            // ignored, and so are command responses.
            int remote_id = ControlPath.pathToId(eventId);

            Message msg = Message.obtain();

            boolean reload = false;

            switch (remote_id) {
                case 8:
                    msg.what = 6;

                    reload = true;
                    break;
            }

            if (reload) {
                sendToHandler(msg);
            }
        }
    };

}
