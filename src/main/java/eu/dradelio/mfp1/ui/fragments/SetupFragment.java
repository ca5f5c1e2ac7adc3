/*
 * Runs a printer setup screen: it waits for the user to tap search, checks the coarse-location
 * permission and the system location settings, then searches for the printer's Wi-Fi on a worker
 * thread and walks through the found, error and end dialogs. Callbacks from SearchPrinter,
 * NpaCommand, DialogController, timers and worker threads only build Message codes and post them
 * to FragmentHandler, which makes every view, dialog and navigation change on the thread that
 * created it in onCreateView. The worker loop, its 60 s timer and onDestroy share the volatile
 * flags searching and searchFinished, and the permission and settings callbacks hand the next
 * message code to each other through pendingRequestCode. uiHandler exists only between
 * onCreateView and onDestroy, so posts made before it is created or after it is nulled are
 * dropped.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.ConnectModel;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.SearchPrinter;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most fields are created in onCreateView and cleared by releaseViews from onDestroy, so any
 * method reached from a late callback can find them null.
 */
public class SetupFragment extends BaseFragment {

    private static final String TAG = "EasySetupSearchFragment";

    private LinearLayout printerSearchView = null;
    private LinearLayout acPlugInView = null;
    private TextView extraText = null;
    /**
     * Raised by one every 300 ms by the status timer in showPrinterFound; it is copied into
     * setupProgress by MSG_UPDATE_PROGRESS, and reaching 100 (about 30 s) ends the timer with
     * MSG_TIME_END.
     */
    private int progressCounter = 0;
    private DirectTimer wifiHelper = null;
    LayoutInflater layoutInflater = null;
    ViewGroup rootContainer = null;
    SearchPrinter printerSession = null;
    /**
     * Not read or written by the shown methods except releaseViews, which nulls it.
     */
    private String currentSsid = null;
    private AlertDialog.Builder ssidDialogBuilder = null;
    private AlertDialog ssidDialog = null;
    private ListView ssidListView = null;
    /**
     * Replaced by SearchPrinter's onSsidList callback and then read on the main thread by
     * MSG_SELECT_SSID and the SSID dialog, so each new list fully replaces the last one.
     */
    ArrayList<String> ssidList = null;
    private TextView searchText = null;
    private TextView printerNameText = null;
    private TextView printerTitleText = null;
    private TextView wifiButtonText = null;
    private TextView printerSsidText = null;
    private ImageView printerImage = null;
    private AnimationDrawable searchAnimation = null;
    /**
     * Cancelled and nulled on three paths: printer event 8, the 100th progress tick and onDestroy;
     * the null check before cancel lets each path run after another one already did.
     */
    private Timer statusTimer = null;
    private Handler timerHandler = null;
    private Handler delayHandler = null;
    private boolean statusRunning = false;
    /**
     * volatile because the poll thread reads it in its loop while isPaused writes it on the main
     * thread; without it the loop could keep seeing true and never stop.
     */
    private volatile boolean pollRunning = true;
    /**
     * Starts at 0 for each new fragment. The first type 27 response whose status is "200 OK" and
     * whose values[1] is non-null moves it to 1; from then on type 27 responses are only checked
     * for errors.
     */
    private int authState = 0;
    private View rootView = null;
    private AlertDialog updateDialog = null;
    private AlertDialog errorDialog = null;
    private AlertDialog permissionDialog = null;
    private AlertDialog endDialog = null;
    private AlertDialog endDialogSecondary = null;
    private AlertDialog directTimeoverDialog = null;
    boolean easySimpleStarted = false;
    /**
     * Both flags are volatile because StopSearchTask writes them on a Timer thread and cancelSetup
     * writes them from onDestroy, while runEasySimpleSetup reads them on the search thread.
     */
    volatile boolean searching = true;
    volatile boolean searchFinished = false;
    /**
     * The shared NpaCommand instance; it is stopped while an SSID is being chosen or a search
     * restarts, and started again on a search result and in onDestroy.
     */
    NpaCommand wifiStateMonitor = null;
    DialogController wifiSearchController = null;
    /**
     * Holds a navigation target that startFragment refused; onResume retries it once and clears
     * it.
     */
    Class<? extends BaseFragment> pendingFragmentClass = null;
    private boolean resumed = false;
    private MainActivity mainActivity = null;
    /**
     * Kept in a field so the runnable can name itself in removeCallbacks.
     */
    private Runnable statusRunnable;
    /**
     * First and repeat delay of StopSearchTask; after 60 s the direct search loop is told to stop
     * even if its own polling has not run out.
     */
    private static final int DIRECT_TIMEOUT_MS = 60000;
    private static final int POLL_INTERVAL_MS = 1000;
    private static final int PERMISSION_REQ_LOCATION = 100;
    private static final int PERMISSION_REQ_STORAGE = 101;
    private static final int PERMISSION_REQ_CONTACTS_STORAGE = 102;
    private static final int REQUEST_LOCATION_SETTINGS = 200;
    /**
     * Compared with getStatus() in showPrinterFound: LIMITED skips the found screen, NEWPRINTER
     * skips reset().
     */
    private static final int CONNECT_STS_NEWPRINTER = 1;
    private static final int CONNECT_STS_LIMITED = 2;
    /**
     * Only coarse location is requested, both by the search button and by the grant check before
     * the settings request.
     */
    private final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * The FragmentHandler code to post once permission and location settings are both fine. The
     * search button sets it to MSG_REQUEST_LOCATION, and each result callback copies it into a
     * message and clears it to 0. A second or stray result therefore posts code 0, which falls to
     * FragmentHandler's default case and does nothing.
     */
    private int pendingRequestCode = 0;
    private LocationRequest locationRequest = null;
    private LocationSettingsRequest locationSettingsRequest = null;
    private Task<LocationSettingsResponse> locationSettingsTask = null;
    private ProgressBar setupProgress = null;
    private ProgressBar searchProgress = null;


    /**
     * Scheduled by runEasySimpleSetup on its own Timer; it only clears the loop flags, so the
     * worker thread stops at its next check rather than at once.
     */
    class StopSearchTask extends TimerTask {
        @Override
        public void run() {
            cancelSetup();
        }
    }

    /**
     * Runs on pollThread. Every POLL_INTERVAL_MS (1000 ms) it asks isBusy() and, when that is
     * true, posts MSG_RESEARCH so the status text is refreshed on the main thread. It keeps going
     * until isPaused clears pollRunning.
     */
    class StatusPollRunnable implements Runnable {
        @Override
        public void run() {
            while (pollRunning) {
                if (isBusy()) {
                    Message message = Message.obtain();
                    message.what = MSG_RESEARCH;
                    sendToHandler(message);
                }
                try {
                    // An interrupt is only logged; the loop continues, so pollRunning is the only
                    // way to end the thread.
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * pollThread runs StatusPollRunnable and searchThread runs DirectStartRunnable.
     */
    private Thread pollThread = null;
    private Thread statusThread = null;
    private Thread directTimerThread = null;
    private FragmentHandler uiHandler = null;
    private Thread searchThread = null;
    private DirectTimerHandler directTimerHandler = null;
    private Thread workerThread = null;

    /**
     * Runs on searchThread because runEasySimpleSetup blocks with sleeps for up to 60 s. On
     * success it clears the printer list, marks AppState as connected and posts MSG_DELAY_START.
     * When printerSession.restartSearch() returns true, that case drops the Wi-Fi, sets connected
     * back to false and restarts. On failure it opens NewPrinterFragment instead.
     */
    class DirectStartRunnable implements Runnable {
        @Override
        public void run() {
            if (runEasySimpleSetup()) {
                Log2.debug(TAG, "direct_start");
                showProgress();
                mainActivity.clearPrinters();
                AppState.setConnected(true);
                Message message = Message.obtain();
                message.what = MSG_DELAY_START;
                sendToHandler(message);
            } else {
                Log2.debug(TAG, "direct_error");
                showFragment(NewPrinterFragment.class, null);
            }
        }
    }

    /**
     * Immediate post; it returns false and drops the message when uiHandler is null.
     */
    private boolean sendToHandler(Message message) {
        return postMessageDelayed(message, 0);
    }

    /**
     * All posts go through here, so a callback that fires before onCreateView creates uiHandler or
     * after onDestroy nulls it is dropped silently. The return value tells the caller whether the
     * message was queued.
     */
    private boolean postMessageDelayed(Message message, long delayMillis) {
        boolean status = false;
        if (uiHandler != null) {
            uiHandler.sendMessageDelayed(message, delayMillis);
            status = true;
        }
        return status;
    }

    /**
     * Handles only the time-over message (what == 1) from the DirectTimer listener. Activity and
     * fragment are held through WeakReference, so a queued message does not keep either reachable;
     * if either has been collected, the message is ignored.
     */
    private static class DirectTimerHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<SetupFragment> fragmentRef = null;

        DirectTimerHandler(final MainActivity activity, final SetupFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            SetupFragment fragment = fragmentRef.get();
            if (activity != null && fragment != null) {
                Log2.debug(TAG, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

                switch (msg.what) {
                    case 1:
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // The dialog is stored on the fragment so dismissDialogs can close it; its
                        // OK button finishes the whole activity.
                        fragment.directTimeoverDialog = builder.setTitle(R.string.alert_direct_timeover_title).setMessage(R.string.alert_direct_timeover_message).setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Read again at click time, because the activity may have been
                                // collected between showing the dialog and the click.
                                MainActivity activity = activityRef.get();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        }).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs last in onDestroy. It stops the poll thread first, then detaches the listeners from the
     * shared controller, timer and root view, and finally drops the view and helper references.
     * Because uiHandler becomes null here, any later post from another thread is discarded by
     * postMessageDelayed.
     */
    private void releaseViews() {
        isPaused();

        // The animation is stopped before its reference is dropped, so its frame callbacks end
        // with this screen.
        if (searchAnimation  != null) {
            searchAnimation.stop();
            searchAnimation = null;
        }
        if (wifiSearchController != null) {
            wifiSearchController.setListener(null);
        }
        if (printerImage != null) {
            printerImage.setImageDrawable(null);
        }
        if (wifiHelper != null) {
            wifiHelper.setListener(null);
        }
        if (rootView != null) {
            rootView.setOnKeyListener(null);
        }
        printerSearchView = null;
        acPlugInView = null;
        wifiButtonText = null;
        printerSsidText = null;
        printerNameText = null;
        searchText = null;
        printerImage = null;
        uiHandler = null;
        workerThread = null;
        updateDialog = null;
        errorDialog = null;
        directTimerThread = null;
        pollThread = null;
        wifiHelper = null;
        directTimerHandler = null;
        wifiSearchController = null;
        printerSession = null;
        currentSsid = null;
        ssidDialogBuilder = null;
        ssidDialog = null;
        ssidListView = null;
        ssidList = null;
    }

    /**
     * Closes every dialog that is open and nulls its field, so the "== null" checks in the show
     * methods build a new dialog next time. The error dialog is closed through the controller,
     * which showed it.
     */
    private void dismissDialogs() {

        if (wifiSearchController != null) {
            wifiSearchController.dismissDialog();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (directTimeoverDialog != null) {
            directTimeoverDialog.dismiss();
            directTimeoverDialog = null;
        }
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        if (ssidDialog != null) {
            ssidDialog.dismiss();
            ssidDialog = null;
        }
        if (endDialog != null) {
            endDialog.dismiss();
            endDialog = null;
        }
        if (endDialogSecondary != null) {
            endDialogSecondary.dismiss();
            endDialogSecondary = null;
        }
    }

    /**
     * Reached through MSG_REQUEST_LOCATION, either after the permission and settings checks or
     * straight from onCreateView when AppState.isDuplex() was set. If AppState says it is already
     * connected, it only restarts through SearchPrinter, and only when restartSearch() returns
     * true, dropping the Wi-Fi and the printer list first. Otherwise it stops any running search,
     * pauses 500 ms on this thread and starts a new search thread with DirectStartRunnable.
     */
    private void startPrinterSearch() {
        Log2.debug(TAG, "startEasySetupPrinterSearch() called");
        printerSearchView.setVisibility(View.VISIBLE);
        acPlugInView.setVisibility(View.INVISIBLE);
        // The isRunning check keeps a running animation from being restarted from its first frame.
        if (!searchAnimation.isRunning()) {
            searchAnimation.start();
        }

        // printerSession may have been nulled by releaseViews, so the shared instance is fetched
        // again before use.
        if (printerSession == null) {
            printerSession = SearchPrinter.getInstance();
        }
        Log2.debug(TAG, "getResearch() = " + String.valueOf(AppState.isConnected()));
        if (AppState.isConnected()) {
            if (printerSession.restartSearch()) {
                mainActivity.disconnectWifi();
                AppState.setConnected(false);
                mainActivity.clearPrinters();
                restartSearch();
            }
        } else {
            if (printerSession.isSearching()) {
                printerSession.stopSearch();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }

            // A new Thread is made on each call; the previous searchThread reference is simply
            // replaced.
            searchThread = new Thread(new DirectStartRunnable());
            searchThread.start();
        }
    }

    /**
     * Starts no search itself: it calls getPrinterName(), discards the result and makes sure
     * printerSession is set. The actual restart comes from the printerSession.restartSearch()
     * calls in the callers.
     */
    private void restartSearch() {
        getPrinterName();
        if (printerSession == null) {
            printerSession = SearchPrinter.getInstance();
        }
    }

    /**
     * Called only with more than one SSID in ssidList. The builder, with ssidListView as its
     * content, is made once; a new dialog is made from it when ssidDialog is null, after taking
     * ssidListView out of the dismissed one, because a view can belong to only one parent.
     */
    private void showSsidSelectDialog() {
        Log2.debug(TAG, "ssidSelectDialog() called.");
        // Built from the current field on each call, so the adapter shows the newest list
        // delivered by onSsidList.
        String[] ssids = ssidList.toArray(new String[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_expandable_list_item_1, ssids);
        ssidListView.setAdapter(adapter);
        // A tapped row passes that SSID to printerSession and dismisses the dialog. ssidDialog
        // stays non-null, so the same dialog is shown again until MSG_SELECT_SSID or
        // MSG_CLOSE_DIALOG nulls it.
        ssidListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log2.debug(TAG, "select SSID(" + position + ") : " + ssidList.get(position));
                if (printerSession != null) {
                    printerSession.setSsid(ssidList.get(position));
                }
                if (ssidDialog != null) {
                    ssidDialog.dismiss();
                }
            }
        });
        if (ssidDialogBuilder == null) {
            ssidDialogBuilder = new AlertDialog.Builder(mainActivity);
            ssidDialogBuilder.setCancelable(false);
            ssidDialogBuilder.setTitle(R.string.easysetup_printer_select);
            ssidDialogBuilder.setPositiveButton(R.string.ssid_search, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The search button marks AppState as connected and stops the scan. 500 ms
                    // later it posts MSG_DELAY_START, which disconnects the Wi-Fi, resets
                    // connected to false and restarts when restartSearch() returns true.
                    AppState.setConnected(true);
                    if (printerSession != null) {
                        printerSession.stopSearch();
                    }
                    // Created in the click handler on the main thread, so the delayed runnable
                    // also runs there.
                    delayHandler = new Handler();
                    statusRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The runnable is already running when this executes; the call only
                            // drops another pending copy posted by an earlier click.
                            delayHandler.removeCallbacks(statusRunnable);
                            Message message = Message.obtain();
                            message.what = MSG_DELAY_START;
                            sendToHandler(message);
                        }
                    };
                    delayHandler.postDelayed(statusRunnable, 500);
                    if (ssidDialog != null) {
                        ssidDialog.dismiss();
                    }
                }
            });
            ssidDialogBuilder.setView(ssidListView);
        }
        if (ssidDialog == null) {
            if (ssidListView.getParent() instanceof ViewGroup) {
                ((ViewGroup) ssidListView.getParent()).removeView(ssidListView);
            }
            ssidDialog = ssidDialogBuilder.create();
        }
        ssidDialog.show();
        // The search view and animation are shown again because the picker can be opened while the
        // found or AC plug-in view is visible.
        printerSearchView.setVisibility(View.VISIBLE);
        acPlugInView.setVisibility(View.INVISIBLE);
        if (!searchAnimation.isRunning()) {
            searchAnimation.start();
        }
    }

    /**
     * Reached through MSG_ERROR_GET, which follows printer event 8 or the end of the 30 s status
     * timer. endDialog doubles as a shown-once flag: while it is set, further calls only log. The
     * OK button clears it and finishes the activity 500 ms later.
     */
    private void showCancelEndDialog() {
        Log2.debug(TAG, "showEasySetupCancelEndDialog() called.");
        if (endDialog == null) {
            // rootView is inflated here when it is null, so the layout_about_root lookup below has
            // a view to search.
            if (rootView == null) {
                rootView = layoutInflater.inflate(R.layout.fragment_easysetup_printer_search, rootContainer, false);
            }
            ViewGroup aboutRoot = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            // With a non-null root, inflate attaches custom_alert to aboutRoot and returns
            // aboutRoot itself, so findViewById below searches that container and the dialog's
            // view is that container.
            View customAlert = layoutInflater.inflate(R.layout.custom_alert, aboutRoot);
            TextView titleText = (TextView) customAlert.findViewById(R.id.title);
            TextView messageText = (TextView) customAlert.findViewById(R.id.message);
            double messageSize = messageText.getTextSize();
            // The title is made 1.25 times the message size, e.g. a 40 px message gives a 50 px
            // title.
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (messageSize * 1.25));
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(R.string.easy_setup_cancel_title);
            messageText.setGravity(Gravity.LEFT);
            // The no-LCD text is chosen only when a selected printer exists and isAvailable() is
            // false; a missing printer gets the normal cancel text.
            MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
            messageText.setText(printer != null && !printer.isAvailable() ? R.string.easy_setup_cancel_msg_no_lcd
                    : R.string.easy_setup_cancel_msg);
            endDialog = new AlertDialog.Builder(mainActivity)
                    .setView(customAlert)
                    .setCancelable(false)
                    .setPositiveButton(mainActivity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            endDialog = null;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivity.finish();
                                }
                            }, 500);
                        }
                    })
                    .show();
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    /**
     * Reached through MSG_ERROR_NG and built like showCancelEndDialog without a title. Here the OK
     * button does not clear endDialog, so every later call only logs until the activity finishes
     * 500 ms after the click.
     */
    private void showNgEndDialog() {
        Log2.debug(TAG, "showEasySetupNgEndDialog() called.");
        if (endDialog == null) {
            if (rootView == null) {
                rootView = layoutInflater.inflate(R.layout.fragment_easysetup_printer_search, rootContainer, false);
            }
            ViewGroup aboutRoot = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            View customAlert = layoutInflater.inflate(R.layout.custom_alert, aboutRoot);
            TextView messageText = (TextView) customAlert.findViewById(R.id.message);
            messageText.setGravity(Gravity.LEFT);
            messageText.setText(R.string.easy_setup_exit_msg);
            endDialog = new AlertDialog.Builder(mainActivity)
                    .setView(customAlert)
                    .setCancelable(false)
                    .setPositiveButton(mainActivity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivity.finish();
                                }
                            }, 500);
                        }
                    })
                    .show();
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    /**
     * Needs wifiSearchController, which the MSG_DIALOG_ERROR case checks before calling. The
     * controller fills the inflated error layout through bindViews and shows the dialog itself, so
     * closing also goes through the controller.
     */
    private void showErrorDialog() {
        Log2.debug(TAG, "showErrorFragmentDialog() called.");
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            View errorView = layoutInflater.inflate(R.layout.fragment_error, rootContainer, false);
            builder.setView(wifiSearchController.bindViews(errorView));
            errorDialog = builder.create();
            wifiSearchController.showDialog(errorDialog);
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    /**
     * Created in onCreateView, so it runs on the main thread and is the only place the posted
     * codes change views, dialogs or the current fragment. It holds the activity and fragment
     * weakly and drops a message when either is gone.
     */
    private static class FragmentHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<SetupFragment> fragmentRef = null;

        FragmentHandler(final MainActivity activity, final SetupFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            SetupFragment fragment = fragmentRef.get();
            if (activity != null && fragment != null) {
                Log2.debug(TAG, "FragmentHandler.handleMessage() msg.what=" + msg.what);

                switch (msg.what) {
                    case MSG_REQUEST_LOCATION:
                        fragment.startPrinterSearch();
                        break;
                    // Sent each second by the poll thread while isBusy() is true. It shows the IP
                    // of the current printer, or null when there is no current printer or no
                    // printer at that index. The message is left as it is when the printer has no
                    // IP and getErrorMessage() is non-null.
                    case MSG_RESEARCH:
                        fragment.restartSearch();
                        if (fragment.getCurrentPrinterIndex() != -1) {
                            MainActivity.Printer printer = fragment.getPrinter(fragment.getCurrentPrinterIndex());
                            if (printer != null) {
                                if (printer.getIp() == null && fragment.getErrorMessage() != null) break;
                                fragment.showMessage(printer.getIp());
                            } else {
                                fragment.showMessage(null);
                            }
                        } else {
                            fragment.showMessage(null);
                        }
                        break;
                    // Posted by the controller's onStateChanged. State 0 only closes an open error
                    // dialog; any other state closes it and builds a new one, so the dialog always
                    // matches the latest state.
                    case MSG_DIALOG_ERROR:
                        if (fragment.wifiSearchController != null && fragment.wifiSearchController.getState() == 0) {
                            if (fragment.errorDialog != null) {
                                fragment.wifiSearchController.dismissDialog();
                                fragment.errorDialog = null;
                            }
                        } else if (fragment.wifiSearchController != null) {
                            if (fragment.errorDialog != null) {
                                fragment.wifiSearchController.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            fragment.showErrorDialog();
                        }
                        break;
                    case MSG_DIALOG_DISMISS:
                        // Resets the selected index to 0 and closes the error dialog through the
                        // controller.
                        AppState.setSelectedIndex(0);
                        if (fragment.wifiSearchController != null) {
                            fragment.wifiSearchController.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        break;
                    // Posted after onSsidList replaced ssidList. The monitor is stopped first. One
                    // SSID is handed to printerSession without asking, more than one opens a fresh
                    // picker (the old dialog is dismissed and nulled so a new one is created), and
                    // an empty or null list does nothing.
                    case MSG_SELECT_SSID:
                        if (fragment.wifiStateMonitor != null && fragment.wifiStateMonitor.isRunning()) {
                            fragment.wifiStateMonitor.stop();
                        }
                        int ssidNumber = 0;
                        if (fragment.ssidList != null) {
                            ssidNumber = fragment.ssidList.size();
                        }
                        if (ssidNumber == 1) {
                            if (fragment.printerSession != null) {
                                fragment.printerSession.setSsid(fragment.ssidList.get(0));
                            }
                        } else if (ssidNumber > 1) {
                            if (fragment.ssidDialog != null) {
                                fragment.ssidDialog.dismiss();
                                fragment.ssidDialog = null;
                            }
                            fragment.showSsidSelectDialog();
                        }
                        break;
                    // The search succeeded. The monitor is restarted and the error dialog is reset
                    // and closed. The printer list is then searched for the first entry whose name
                    // and IP equal stored settings strings 23 and 24: that printer is selected,
                    // or, if it already is, command 7 is queued with the IP. Finally the screen
                    // moves to the found view when the selected printer needs setup, and to
                    // HomeFragment otherwise.
                    case MSG_STATE_CHANGE:
                        if (fragment.wifiStateMonitor != null && !fragment.wifiStateMonitor.isRunning()) {
                            fragment.wifiStateMonitor.start();
                        }
                        AppState.setSelectedIndex(0);
                        if (fragment.wifiSearchController != null) {
                            fragment.wifiSearchController.setState(0);
                            fragment.wifiSearchController.dismissDialog();
                            fragment.errorDialog = null;
                        }

                        SettingsManager2 settings = SettingsManager2.getInstance();
                        String name = settings.getString(23);
                        String ip = settings.getString(24);
                        for (int i = 0; i < activity.getPrinterCount(); i++) {
                            MainActivity.Printer printer = fragment.getPrinter(i);
                            if (printer.getName().equals(name)) {
                                if (printer.getIp().equals(ip)) {
                                    if (MainActivity.getSelectedPrinterIndex() != i) {
                                        activity.selectPrinter(i);
                                    }
                                    else {
                                        fragment.wifiStateMonitor.queueCommand(7, ip);
                                    }
                                    break;
                                }
                            }
                        }
                        // The search is stopped before navigating, whichever branch is taken next.
                        if (fragment.printerSession != null) {
                            fragment.printerSession.stopSearch();
                        }
                        MainActivity.Printer selectedPrinter = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
                        if (selectedPrinter != null && selectedPrinter.needsSetup()){
                            fragment.showPrinterFound();
                        }else{
                            fragment.showFragment(HomeFragment.class, null);
                        }
                        break;
                    // The search failed. After restarting the monitor and stopping the search,
                    // nothing more happens when AppState is marked connected. When the AC plug-in
                    // view is showing, the search is restarted in place if restartSearch() returns
                    // true. Otherwise the landscape flag chooses between resetting the matching
                    // Wi-Fi network and opening EasySetupWifiFragment, or opening
                    // NewPrinterFragment.
                    case MSG_WIFI_ERROR:
                        if (fragment.wifiStateMonitor != null && !fragment.wifiStateMonitor.isRunning()) {
                            fragment.wifiStateMonitor.start();
                        }
                        // The shared instance is taken again because the field may have been
                        // nulled.
                        fragment.printerSession = SearchPrinter.getInstance();
                        fragment.printerSession.stopSearch();
                        if (AppState.isConnected()) {
                            break;
                        }
                        if (fragment.acPlugInView != null && fragment.acPlugInView.getVisibility() == View.VISIBLE) {
                            if (fragment.printerSession.restartSearch()) {
                                activity.clearPrinters();
                                fragment.restartSearch();
                                fragment.printerSearchView.setVisibility(View.VISIBLE);
                                fragment.acPlugInView.setVisibility(View.INVISIBLE);
                                if (!fragment.searchAnimation.isRunning()) {
                                    fragment.searchAnimation.start();
                                }
                            }
                            break;
                        }
                        if (AppState.isLandscape()) {
                            // The flag is consumed here, so the next failure without a new flag
                            // goes to NewPrinterFragment.
                            AppState.setLandscape(false);
                            WifiManager wifiManager = ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                            List<WifiConfiguration> netWorks = wifiManager.getConfiguredNetworks();
                            for(WifiConfiguration nowConfiguration: netWorks){
                                // Quotes are removed from both sides before comparing, so a stored
                                // "\"Printer-1\"" matches a session SSID of Printer-1; each
                                // matching configured network is disconnected, disabled and
                                // reconnected.
                                if (nowConfiguration.SSID != null && fragment.printerSession.getSsid() != null && nowConfiguration.SSID.replace("\"","")
                                        .equals(fragment.printerSession.getSsid().replace("\"",""))){
                                    wifiManager.disconnect();
                                    wifiManager.disableNetwork(nowConfiguration.networkId);
                                    wifiManager.reconnect();
                                }
                            }
                            fragment.startScan();
                            fragment.showFragment(EasySetupWifiFragment.class, null);
                        }else{
                            fragment.showFragment(NewPrinterFragment.class, null);
                        }
                        break;
                    // Posted by the error dialog's button 0 after the SSID was cleared; it
                    // restarts the search only when restartSearch() returns true.
                    case MSG_IMMEDIATE_ERROR:
                        if (fragment.printerSession != null && fragment.printerSession.restartSearch()) {
                            if (fragment.wifiStateMonitor != null && fragment.wifiStateMonitor.isRunning()) {
                                fragment.wifiStateMonitor.stop();
                            }
                            AppState.setConnected(false);
                            activity.clearPrinters();
                            fragment.restartSearch();
                        }
                        break;
                    // Posted by SearchPrinter's onTimeout; closes the SSID picker and nulls it so
                    // the next list builds a new one.
                    case MSG_CLOSE_DIALOG:
                        if (fragment.ssidDialog != null) {
                            fragment.ssidDialog.dismiss();
                            fragment.ssidDialog = null;
                        }
                        break;
                    case MSG_PRINT_SELECT:
                        fragment.showFragment(EasySetupPrintFragment.class, null);
                        break;
                    // Posted by DirectStartRunnable and by the picker's search button; unlike
                    // MSG_IMMEDIATE_ERROR, it also disconnects the Wi-Fi before clearing the
                    // printers.
                    case MSG_DELAY_START:
                        if (fragment.printerSession != null && fragment.printerSession.restartSearch()) {
                            if (fragment.wifiStateMonitor != null && fragment.wifiStateMonitor.isRunning()) {
                                fragment.wifiStateMonitor.stop();
                            }
                            activity.disconnectWifi();
                            AppState.setConnected(false);
                            activity.clearPrinters();
                            fragment.restartSearch();
                        }
                        break;
                    // MSG_ERROR_NG and MSG_ERROR_GET differ only in the end dialog they show. Both
                    // raise the column limit from the 4 set in onCreateView to 5, empty the
                    // command queue and queue subscription commands 45 and 144 with the current
                    // error message.
                    case MSG_ERROR_NG:
                        if (fragment.endDialogSecondary == null) {
                            AppState.setColumnLimit(5);
                            fragment.wifiStateMonitor = NpaCommand.getInstance();
                            fragment.wifiStateMonitor.clearCommandQueue();
                            fragment.wifiStateMonitor.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
                            fragment.wifiStateMonitor.queueSubscriptionCommand(144, 8, fragment.getErrorMessage());
                            fragment.showNgEndDialog();
                        }
                        break;
                    case MSG_ERROR_GET:
                        if (fragment.endDialogSecondary == null) {
                            AppState.setColumnLimit(5);
                            fragment.wifiStateMonitor = NpaCommand.getInstance();
                            fragment.wifiStateMonitor.clearCommandQueue();
                            fragment.wifiStateMonitor.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
                            fragment.wifiStateMonitor.queueSubscriptionCommand(144, 8, fragment.getErrorMessage());
                            fragment.showCancelEndDialog();
                        }
                        break;
                    case MSG_MODE_SET:
                        // Any running search is stopped before the command queue is reset and the
                        // screen moves to HomeFragment.
                        if (fragment.printerSession != null
                                && fragment.printerSession.isSearching()) {
                            fragment.printerSession.stopSearch();
                        }


                        fragment.wifiStateMonitor = NpaCommand.getInstance();
                        fragment.wifiStateMonitor.clearCommandQueue();
                        fragment.wifiStateMonitor.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
                        fragment.wifiStateMonitor.queueSubscriptionCommand(144, 8, fragment.getErrorMessage());

                        AppState.setColumnLimit(5);
                        fragment.showFragment(HomeFragment.class, null);
                        break;
                    case MSG_UPDATE_PROGRESS:
                        // progressCounter is written only on the main thread by the timer's posted
                        // runnable, and this reads it there too.
                        fragment.setupProgress.setProgress(fragment.progressCounter);
                        break;
                    // The status timer reached 100 ticks. Command 146 is queued when a monitor
                    // exists, and MSG_ERROR_GET follows 100 ms later, which shows the cancel end
                    // dialog.
                    case MSG_TIME_END:
                        if (fragment.wifiStateMonitor != null) {
                            fragment.wifiStateMonitor.queueCommand(146, fragment.getErrorMessage());
                        }
                        Message endMessage = Message.obtain();
                        endMessage.what = MSG_ERROR_GET;
                        fragment.postMessageDelayed(endMessage, 100);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Codes for FragmentHandler. None of them is 0, so a cleared pendingRequestCode posted as a
     * message matches no case. DirectTimerHandler reads its own code 1 separately.
     */
    private static final int MSG_REQUEST_LOCATION = 1;
    private static final int MSG_RESEARCH = 2;
    private static final int MSG_DIALOG_ERROR = 3;
    private static final int MSG_DIALOG_DISMISS = 5;
    private static final int MSG_SELECT_SSID = 6;
    private static final int MSG_STATE_CHANGE = 7;
    private static final int MSG_WIFI_ERROR = 8;
    private static final int MSG_IMMEDIATE_ERROR = 9;
    private static final int MSG_CLOSE_DIALOG = 10;
    private static final int MSG_PRINT_SELECT = 11;
    private static final int MSG_DELAY_START = 14;
    private static final int MSG_ERROR_NG = 15;
    private static final int MSG_ERROR_GET = 16;
    private static final int MSG_MODE_SET = 18;
    private static final int MSG_UPDATE_PROGRESS = 19;
    private static final int MSG_TIME_END = 32;

    /**
     * Blocking search run on searchThread that returns true when a Wi-Fi network matching one of
     * the ConnectModel SSIDs is found. State 0 makes sure Wi-Fi is on; state 1 polls
     * findMatchingSsid every 100 ms for up to 200 polls. A timer clears the loop flags after 60 s
     * in any case. On failure the controller is set to state 1 and false is returned.
     */
    private boolean runEasySimpleSetup() {

        Timer setupTimer = new Timer();
        // The first run comes after 60 s and repeats every 60 s until cancel() at the end; the
        // repeats only rewrite the same flags.
        setupTimer.scheduleAtFixedRate(new StopSearchTask(), DIRECT_TIMEOUT_MS, DIRECT_TIMEOUT_MS);
        // Each run starts with the flags reset, so a stop left over from an earlier run does not
        // end this one at once.
        easySimpleStarted=false;
        searching = true;
        searchFinished = false;

        int connectState = 0;
        int waitCount = 0;
        int backupCount = 0;
        boolean isConnect = false;
        WifiNetwork wifiNetwork = WifiNetwork.getInstance(mainActivity);

        ConnectModel connectModel = ConnectModel.getInstance();
        ArrayList<ConnectModel.ConnectEntry> connectInfo = connectModel.getEntries();
        // A local list that shadows the field used by the SSID picker; it holds the SSIDs of every
        // stored connection entry.
        ArrayList<String> ssidList = new ArrayList<>();
        for (int id = 0; id < connectInfo.size(); id++) {
            ssidList.add(connectInfo.get(id).getSsid());
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        while (searching) {
            switch (connectState) {
                case 0:
                    Log2.debug(TAG, "Backup WifiNetwork-");
                    // Wi-Fi is requested on first; the wait loop below runs only when it still
                    // reads as disabled right after.
                    wifiNetwork.setWifiEnabled(true);
                    if (!wifiNetwork.isWifiEnabled()) {
                        wifiNetwork.setWifiEnabled(true);
                        waitCount = 20;
                        while (!searchFinished) {
                            if (wifiSearchController == null) {
                                wifiSearchController = DialogController.getInstance();
                            }
                            if (wifiNetwork.isWifiEnabled()) {
                                // Ending the inner loop with searchFinished leaves searching true,
                                // so the outer loop goes on to state 1.
                                searchFinished = true;
                                continue;
                            }

                            waitCount--;
                            // backupCount counts restore attempts, one per 20 polls of 100 ms
                            // (about 2 s). The fifth attempt gives up and ends the search with
                            // state 1 on the controller.
                            if (waitCount == 0) {
                                backupCount++;
                                wifiNetwork.setWifiEnabled(true);
                                if (backupCount >= 5) {
                                    wifiSearchController.setState(1);
                                    isConnect = false;
                                    searching = false;
                                    searchFinished = true;
                                }
                                waitCount = 20;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }
                    }
                    connectState++;
                    // 200 polls of 100 ms give state 1 about 20 s, unless the 60 s timer ends the
                    // run first.
                    waitCount = 400 / 2;
                    break;
                case 1:
                    // The first match ends the run with success; which network matched is not kept
                    // here.
                    if (wifiNetwork.findMatchingSsid(mainActivity, ssidList) != null) {
                        isConnect = true;
                        searching = false;
                        break;
                    }
                    // When the 200 polls are used up, the controller gets state 1 and the run ends
                    // with false.
                    if (waitCount == 0) {
                        if (wifiSearchController == null) {
                            wifiSearchController = DialogController.getInstance();
                        }
                        wifiSearchController.setState(1);
                        isConnect = false;
                        searching = false;
                        break;
                    }
                    waitCount--;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    break;
            }
        }
        // Cancelled on every exit, so this run's StopSearchTask cannot clear the flags of a later
        // run.
        setupTimer.cancel();
        Log2.debug(TAG, "easySimpleStarted end");
        return isConnect;
    }

    /**
     * Only clears flags: the inner Wi-Fi wait sees searchFinished and the outer loop sees
     * searching, each within one 100 ms sleep.
     */
    private void cancelSetup() {
        searching = false;
        searchFinished = true;
    }
    /**
     * onStateChanged posts MSG_DIALOG_ERROR, which shows or closes the error dialog for the
     * controller state. Only controller state 1 looks at the button. Button 0 resets the SSID and restarts the search. Button 1
     * closes the dialog and refreshes status. Any other state just closes the dialog.
     */
    DialogController.ErrorListener wifiSearchListener = new DialogController.ErrorListener() {
        @Override
        public void onStateChanged() {
            Message message = Message.obtain();
            message.what = MSG_DIALOG_ERROR;
            sendToHandler(message);
        }

        @Override
        public void onButtonClicked(int buttonId, int stateId) {
            Message message = Message.obtain();
            if (stateId != 1) {
                message.what = MSG_DIALOG_DISMISS;
            } else {
                switch (buttonId) {
                    case 0:
                        // Button 0 scans, stops the scan and clears the chosen SSID before
                        // MSG_IMMEDIATE_ERROR restarts the search.
                        startScan();
                        stopScan();
                        if (printerSession != null) {
                            printerSession.setSsid(null);
                        }
                        message.what = MSG_IMMEDIATE_ERROR;
                        break;
                    case 1:
                        message.what = MSG_DIALOG_DISMISS;
                        // Button 1 posts its own message and returns early because it also marks
                        // the activity flag and refreshes status; the shared send at the end is
                        // skipped.
                        sendToHandler(message);
                        setActivityFlag(true);
                        refreshStatus();
                        return;
                    default:
                        return;
                }
            }
            sendToHandler(message);
        }
    };

    /**
     * Printer callbacks, turned into handler codes. A key that maps to id 8 stops the status timer
     * and posts MSG_ERROR_GET. Type 20 responses lead to MSG_PRINT_SELECT, and type 27 responses
     * drive authState.
     */
    NpaCommand.NpaCallback printerEventListener = new NpaCommand.NpaCallback() {
        @Override
        public void onEvent(final String key, final String value) {
            int id = ControlPath.pathToId(key);
            Message message = Message.obtain();
            switch (id) {
                case 8:
                    // The timer is cancelled here so it cannot post MSG_TIME_END after this event
                    // already ended the flow.
                    if (statusTimer != null) {
                        statusTimer.cancel();
                    }
                    statusTimer = null;
                    message.what = MSG_ERROR_GET;
                    sendToHandler(message);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onResponse(final int type, final String[] values, final int[] states, final boolean[] connectionState) {
            final Message message = Message.obtain();
            switch (type) {
                // handlePermissions runs on the callback's thread; only the screen change goes
                // through the handler, at the shared send below.
                case 20:
                    handlePermissions(states);
                    message.what = MSG_PRINT_SELECT;
                    break;
                case 27:
                    // Example: ["200 OK", "YES"] with authState 0 sets authState to 1 and posts
                    // MSG_MODE_SET, while ["200 OK", "NO"] sets it without posting. With authState
                    // 1, a response whose values[1] is null and whose status is not "200 OK" posts
                    // MSG_ERROR_NG.
                    if (authState == 0) {
                        if (values[1] != null) {
                            if (values[0].equals("200 OK")) {
                                authState = 1;
                                if (!values[1].equals("NO")) {
                                    message.what = MSG_MODE_SET;
                                    sendToHandler(message);
                                }
                            }
                        }
                    }else{
                        if (values[1] == null) {
                            if (!values[0].equals("200 OK")) {
                                message.what = MSG_ERROR_NG;
                                sendToHandler(message);
                            }
                        }
                    }
                    // Returns so the shared send below is skipped; case 27 has already posted when
                    // needed.
                    return;

                default:
                    return;
            }
            sendToHandler(message);
        }
    };

    /**
     * Shown when location was denied and no rationale is to be shown. The text is picked by
     * request code, and an unknown code logs a warning and uses R.string.nostr. permissionDialog
     * guards against stacking, and OK clears it so the dialog can appear again.
     */
    private void showReqPermissionDialog(int requestCode) {
        Log2.debug(TAG, "call showReqPermissionManualDialog()");

        if (permissionDialog == null) {
            int resId;
            switch (requestCode) {
                case PERMISSION_REQ_LOCATION:
                    resId = R.string.req_pms_location_msg;
                    break;
                case PERMISSION_REQ_STORAGE:
                    resId = R.string.req_pms_storage_msg;
                    break;
                case PERMISSION_REQ_CONTACTS_STORAGE:
                    resId = R.string.req_pms_contacts_storage_msg;
                    break;
                default:
                    Log2.warning(TAG, "Bad arguments.(requestCode)");
                    resId = R.string.nostr;
                    break;
            }
            if (rootView == null) {
                rootView = layoutInflater.inflate(R.layout.fragment_easysetup_printer_search, rootContainer, false);
            }
            ViewGroup view = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            View customAlert = layoutInflater.inflate(R.layout.custom_alert, view);
            TextView textView = (TextView) customAlert.findViewById(R.id.message);
            textView.setText(resId);
            permissionDialog = new AlertDialog.Builder(mainActivity)
                    .setView(customAlert)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionDialog = null;
                        }
                    })
                    .show();
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    /**
     * Asks the Play services settings client whether location is on at balanced-power priority,
     * with setAlwaysShow so the system dialog can be offered. On success the pending code is
     * posted. On RESOLUTION_REQUIRED the code is kept and the system dialog is started with
     * REQUEST_LOCATION_SETTINGS, which onActivityResult matches. Any other status drops the code,
     * so the search does not start.
     */
    private void requestLocationSetting3() {
        Log2.debug(TAG, "requestLocationSetting() called.");

        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationSettingsRequest = new LocationSettingsRequest.Builder()
                .setAlwaysShow(true)
                .addLocationRequest(locationRequest)
                .build();

        locationSettingsTask = LocationServices.getSettingsClient(mainActivity).checkLocationSettings(locationSettingsRequest);

        locationSettingsTask.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {

                Log2.debug(TAG, "LocationSettingsResponse.onComplete() called.");
                final Message message = Message.obtain();
                // The code is taken and cleared before the result is known, so a second completion
                // cannot post it again.
                message.what = pendingRequestCode;
                pendingRequestCode = 0;


                try {
                    locationSettingsTask.getResult(ApiException.class);
                    Log2.debug(TAG, "LocationSettings is Enabled.");
                    sendToHandler(message);
                } catch (final ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Put back so onActivityResult can post it once the user answers
                                // the system dialog.
                                pendingRequestCode = message.what;
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                resolvable.startResolutionForResult(mainActivity, REQUEST_LOCATION_SETTINGS);
                                return;
                            } catch (IntentSender.SendIntentException | ClassCastException ignore) {
                                // Resolution could not be started; treated as disabled below.
                            }
                        default:
                            Log2.debug(TAG, "LocationSettings is Disabled.");
                            break;
                    }

                }
            }
        });
    }

    /**
     * Reached from MSG_STATE_CHANGE when the selected printer needs setup. A limited connection
     * goes straight to EasySetupPrintFragment. Otherwise the found view replaces the search
     * animation, and a timer ticks every 300 ms: ticks 1 to 99 update the progress bar, and tick
     * 100 (about 30 s) cancels the timer and posts MSG_TIME_END.
     */
    private void showPrinterFound(){

        if (getStatus() == CONNECT_STS_LIMITED) {
            Message msg = Message.obtain();
            msg.what = MSG_PRINT_SELECT;
            sendToHandler(msg);
            return;
        }

        searchText.setText(R.string.easysetup_printer_found);

        // LIMITED has already returned above, so reset() runs for every status except NEWPRINTER.
        if (getStatus() != CONNECT_STS_NEWPRINTER){
            reset();
        }
        Resources resources = mainActivity.getResources();
        String Name = getPrinterName();
        // A null name shows a single space; otherwise the label text is put in front of the name.
        if (Name == null) {
            printerNameText.setText(" ");
        } else {
            Name = resources.getText(R.string.easysetup_printer_name)
                    + Name;
            printerNameText.setText(Name);
        }
        printerSsidText.setVisibility(View.INVISIBLE);
        printerNameText.setVisibility(View.VISIBLE);
        printerTitleText.setVisibility(View.VISIBLE);
        setupProgress.setVisibility(View.VISIBLE);

        printerSearchView.setVisibility(View.VISIBLE);
        acPlugInView.setVisibility(View.INVISIBLE);
        if (searchAnimation != null) {
            searchAnimation.stop();
        }
        // The animation drawable is dropped and the image's background cleared before the static
        // status image is set.
        searchAnimation = null;
        printerImage.setBackground(null);
        System.gc();
        printerImage.setImageResource(R.drawable.statuscheck);
        statusTimer = new Timer();
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer thread only hands the tick to timerHandler, so progressCounter and
                // statusTimer change on the main thread.
                timerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressCounter++;
                        Message msg;
                        if (progressCounter<100){
                            msg = Message.obtain();
                            msg.what = MSG_UPDATE_PROGRESS;
                        }
                        else {
                            if (statusTimer != null) {
                                statusTimer.cancel();
                            }
                            statusTimer = null;
                            msg = Message.obtain();
                            msg.what = MSG_TIME_END;
                        }
                        sendToHandler(msg);
                    }
                });
            }
        }, 0, 300);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup rootContainer, Bundle bundle) {
        Log2.debug(TAG, "onCreateView called.");

        System.gc();
        mainActivity = AppState.getMainActivity();
        wifiStateMonitor = NpaCommand.getInstance();
        wifiStateMonitor.addCallback(printerEventListener);
        WifiNetwork wifiNetwork = WifiNetwork.getInstance(mainActivity);
        // The connected SSID may come quoted; every quote is removed, e.g. "\"Home\"" becomes
        // Home, before it is used as the subtitle.
        String networkName = wifiNetwork.getConnectedSsid();
        if (networkName != null){
            networkName = networkName.replace("\"","");
            AppState.setSubtitle(networkName);
        }
        resumed = false;
        // Cleared so a code left from an earlier screen cannot be posted by a late permission or
        // settings result.
        pendingRequestCode = 0;

        setProgressBar(true);

        printerSession = SearchPrinter.getInstance();

        // The shared SearchPrinter gets callbacks that only post codes: timeout closes the SSID
        // picker, a scan list triggers SSID selection, and a result stops the search and posts
        // MSG_STATE_CHANGE or MSG_WIFI_ERROR.
        printerSession.setCallback(new SearchPrinter.SearchCallback() {
            @Override
            public void onTimeout() {
                Message message = Message.obtain();
                message.what = MSG_CLOSE_DIALOG;
                sendToHandler(message);
            }

            @Override
            public void onSsidList(ArrayList<String> scanList) {
                // The field is replaced before the message is posted, so the handler reads this
                // list.
                ssidList = scanList;
                Message message = Message.obtain();
                message.what = MSG_SELECT_SSID;
                sendToHandler(message);
            }

            @Override
            public void onResult(boolean success) {
                SearchPrinter.getInstance().stopSearch();
                Message message = Message.obtain();
                message.what = success ? MSG_STATE_CHANGE : MSG_WIFI_ERROR;
                sendToHandler(message);
            }
        });

        this.layoutInflater = layoutInflater;
        this.rootContainer = rootContainer;
        wifiSearchController = DialogController.getInstance();
        wifiSearchController.setListener(wifiSearchListener);
        rootView = layoutInflater.inflate(R.layout.fragment_easysetup_printer_search, rootContainer, false);
        // Inflated once and reused by every SSID picker; showSsidSelectDialog detaches it from its
        // old parent before each new dialog.
        ssidListView = (ListView) layoutInflater.inflate(R.layout.listviewbase, rootContainer, false);

        AppState.setSaved(false);
        // Column limit 4 holds for this screen until an error or mode path raises it to 5.
        AppState.setColumnLimit(4);

        //setting progress
        searchProgress = (ProgressBar) rootView.findViewById(R.id.easysetup_progress_search);
        searchProgress.setVisibility(View.VISIBLE);
        setupProgress = (ProgressBar) rootView.findViewById(R.id.easysetup_progress_bar);
        setupProgress.setVisibility(View.INVISIBLE);

        TextView searchTitle = (TextView) rootView.findViewById(R.id.easysetup_search_title);
        wifiButtonText = (TextView) rootView.findViewById(R.id.wifibutton_text1);
        printerSearchView = (LinearLayout) rootView.findViewById(R.id.view_printer_search);
        acPlugInView = (LinearLayout) rootView.findViewById(R.id.view_ac_plug_in);
        TextView wifiButtonText2 = (TextView) rootView.findViewById(R.id.progress_text1);
        TextView wifiButtonText3 = (TextView) rootView.findViewById(R.id.progress_text2);
        TextView wifiButtonText4 = (TextView) rootView.findViewById(R.id.progress_text3);

        // Example: a 28 px title becomes 40 px and the base size 24 px; every text size set below
        // is one of these values times getScale().
        float searchTitleSize = searchTitle.getTextSize() + 12;
        float baseSize = (3 * searchTitleSize) / 5;

        searchText = (TextView) rootView.findViewById(R.id.easysetup_search_text);
        searchText.setText(R.string.easysetup_printer_search);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * getScale());

        printerSsidText = (TextView) rootView.findViewById(R.id.tv_printer_ssid);
        printerSsidText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * getScale());
        searchTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, searchTitleSize * getScale());

        printerImage = (ImageView) rootView.findViewById(R.id.easysetup_image);
        printerImage.setImageDrawable(null);

        printerTitleText = (TextView) rootView.findViewById(R.id.easysetup_search_printer_title);
        printerTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * getScale());
        printerTitleText.setVisibility(View.INVISIBLE);

        printerNameText = (TextView) rootView.findViewById(R.id.easysetup_search_printer_name);
        printerNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * getScale());
        printerNameText.setVisibility(View.INVISIBLE);

        wifiButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * getScale());
        wifiButtonText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * getScale());
        wifiButtonText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * getScale());
        wifiButtonText4.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * getScale());

        // 検索中アニメーション
        printerImage.setBackgroundResource(R.drawable.easysetup_serch_printer_animation);
        // The background resource must be an animation list, since it is cast to AnimationDrawable
        // here.
        searchAnimation = (AnimationDrawable) printerImage.getBackground();

        TextView searchButton = (TextView) rootView.findViewById(R.id.tv_search);
        searchButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * getScale());
        AppUtils.applyRoundBorderOnLayout(searchButton, getResources().getColor(R.color.brand_trade));
        ImageView printSearch = (ImageView) rootView.findViewById(R.id.iv_search);
        printSearch.setClickable(true);
        // The search button sets the pending code first. Without the permission, the request
        // result continues in onRequestPermissionsResult; with it, the settings check starts at
        // once.
        printSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingRequestCode = MSG_REQUEST_LOCATION;
                if (!AppUtils.hasSelfPermissions2(mainActivity, locationPermissions)) {
                    requestPermissions(locationPermissions, PERMISSION_REQ_LOCATION);
                } else {
                    requestLocationSetting3();
                }
            }
        });
        timerHandler = new Handler();
        uiHandler = new FragmentHandler(mainActivity, this);

        // Scan mode 0 means unset: a posted runnable reads GL_MAX_TEXTURE_SIZE and stores it when
        // it is non-zero, so a zero reading leaves the mode unset for the next visit.
        if (AppState.getScanMode() == 0){
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    int[] values = new int[1];
                    GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, values, 0);
                    if (values[0] != 0) AppState.setScanMode(values[0]);
                }
            });
        }
        wifiHelper = DirectTimer.getInstance();
        // The listener checks directTimerHandler, which is only assigned two statements later, so
        // a timeout that arrives before that is dropped.
        wifiHelper.setListener(new DirectTimer.TimeoutListener() {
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

        directTimerHandler = new DirectTimerHandler(mainActivity, this);
        wifiHelper.requestResend();
        // Started here and stopped only through isPaused, which releaseViews calls from onDestroy.
        pollThread = new Thread(new StatusPollRunnable());
        pollThread.start();
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Consuming ACTION_DOWN for the back key keeps it from reaching the activity while the
        // root view has focus, so back does not leave this screen.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    Log2.debug(TAG, "BackKey Event");
                    return true;
                }
                return false;
            }
        });

        // The duplex flag is consumed once: it starts the search without the button and is then
        // cleared.
        if (AppState.isDuplex()) {
            AppState.setDuplex(false);
            Message message = Message.obtain();
            message.what = MSG_REQUEST_LOCATION;
            sendToHandler(message);
        } else {
            printerSearchView.setVisibility(View.INVISIBLE);
            acPlugInView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * Continues the settings check after the system location dialog. The pending code is taken and
     * cleared first, and it is posted only for REQUEST_LOCATION_SETTINGS with RESULT_OK. Any other
     * request code or result drops it, so the user must tap search again.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log2.debug(TAG, "onActivityResult called");
        Log2.debug(TAG, "requestCode = " + String.valueOf(requestCode));
        Log2.debug(TAG, "resultCode = " + String.valueOf(resultCode)); // -1 = OK, 0 = Cancel

        final Message message = Message.obtain();
        message.what = pendingRequestCode;
        pendingRequestCode = 0;
        paused = false;

        switch (requestCode) {
            case REQUEST_LOCATION_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log2.debug(TAG, "LocationSettings is Enabled.");
                        sendToHandler(message);
                        break;
                    default:
                        Log2.debug(TAG, "LocationSettings is Disabled.");
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * An empty grantResults array leaves pendingRequestCode untouched. For the location request, a
     * grant puts the code back and moves on to the settings check. A denial clears the code and
     * shows the manual dialog only when no rationale is to be shown.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log2.debug(TAG, "onRequestPermissionsResult called");
        if (grantResults.length >0) {

            Log2.debug(TAG, "requestCode = " + String.valueOf(requestCode));
            Message message = Message.obtain();
            message.what = pendingRequestCode;
            pendingRequestCode = 0;

            switch (requestCode) {
                case PERMISSION_REQ_LOCATION:
                    if (AppUtils.checkGrantResults2(grantResults)) {
                        pendingRequestCode = message.what;
                        requestLocationSetting3();
                    } else {
                        if (!AppUtils.shouldShowRationale(mainActivity, permissions)) {
                            showReqPermissionDialog(requestCode);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * When startFragment returns false, the class is kept and onResume tries it again with null
     * arguments; the arguments of the failed call are not kept.
     */
    void showFragment(final Class<? extends BaseFragment> fragmentClass, final Bundle args) {
        if (!startFragment(fragmentClass, args)) {
            pendingFragmentClass=fragmentClass;
        }
    }
    /**
     * Stops the status polling thread.
     */
    public void isPaused() {
        pollRunning = false;
    }
    /**
     * setActivityFlag(false) and setCancelled(true) here are reversed by onDestroy. A navigation
     * that failed earlier is retried once and then forgotten.
     */
    @Override
    public void onResume() {
        super.onResume();
        setActivityFlag(false);
        AppState.setCancelled(true);
        if (pendingFragmentClass != null) {
            showFragment(pendingFragmentClass, null);
            pendingFragmentClass = null;
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(TAG, "onPause called.");
    }
    /**
     * Teardown order matters: the monitor is started again and loses this fragment's callback, and
     * uiHandler is nulled so posts from other threads are dropped from here on. Then the status
     * timer and poll thread stop, and the dialogs close while wifiSearchController still exists.
     * Finally the search loop is told to stop and releaseViews clears the remaining references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(TAG, "onDestroy called");
        setActivityFlag(true);
        AppState.setCancelled(false);
        if (wifiStateMonitor != null && !wifiStateMonitor.isRunning()){
            wifiStateMonitor.start();
        }
        if (wifiStateMonitor != null) {
            wifiStateMonitor.removeCallback(printerEventListener);
        }
        uiHandler = null;
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        isPaused();
        dismissDialogs();
        cancelSetup();
        resumed = false;
        releaseViews();

        System.gc();
    }
}
