/*
 * Shows the current printer's status screen: its name and image, black and colour ink levels with
 * an overall ink status, two page counters, the app version, and info and back controls.
 * onCreateView builds and scales the views, registers listeners on the shared DialogController and
 * DirectTimer, starts a background poll thread and queues NpaCommand requests for the printer's
 * IP. The poll thread and the DialogController listener pass numeric message codes to
 * FragmentHandler, and the DirectTimer listener passes them to DirectTimerHandler. Both handlers
 * are created in onCreateView and hold weak references, and they do the view and dialog work.
 * onPause closes dialogs, and onDestroy stops polling, drops the handler and releases views and
 * listeners.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

/**
 * Fields are filled in onCreateView and cleared in releaseResources during onDestroy, so code
 * reached from handlers or callbacks afterwards must treat views and helpers as possibly null.
 */
public class MonitorFragment extends BaseFragment {

    /**
     * Set in onCreateView and refreshed in onResume; used as the Context for dialogs and the
     * version lookup, and handed to both handlers, which hold it only weakly.
     */
    private MainActivity activity = null;
    private View rootView = null;
    /**
     * Receives code 1 from the poll thread and codes 3 and 5 from statusCallback; onDestroy nulls
     * it first so later posts through postMessage are dropped.
     */
    private FragmentHandler fragmentHandler = null;

    private Thread pollThread = null;
    /**
     * Written on the main thread by onCreateView and isPaused and read by the poll thread on every
     * pass; volatile so the loop sees the cleared value.
     */
    private volatile boolean polling = false;

    /**
     * Checked by showErrorFragmentDialog10 so a second error dialog is not stacked on the first;
     * the dismissal paths reset it to null so the next state change can build a new one.
     */
    private AlertDialog errorDialog = null;
    private AlertDialog directTimeoutDialog = null;
    DialogController statusMonitor = null;
    /**
     * Kept from onCreateView so showErrorFragmentDialog10 can inflate the error layout later from
     * a handler message; both are cleared in releaseResources.
     */
    LayoutInflater inflater = null;
    ViewGroup container = null;

    private MainActivity.Printer printerModel = null;
    private NpaCommand printerDataStore = null;

    private DirectTimer statusNotifier = null;
    private DirectTimerHandler directTimerHandler = null;
    /**
     * Pixel sizes derived from the printer-name view in onCreateView; updateInkLevels reuses
     * smallTextSize, so it must run after these are set.
     */
    float smallTextSize = 0f;
    float largeTextSize = 0f;
    float titleTextSize = 0f;

    // printer
    private ImageView printerImage = null;

    // ink level
    ImageView inkLevelImage = null;
    ImageView inkColorImage = null;

    // page count
    private TextView  printedPageCount = null;
    private TextView  scannedPageCount = null;

    // button
    private ImageView infoButton = null;
    private TextView backButton = null;

    public MonitorFragment() {
        tag = "MonitorFragment";
    }

    /**
     * Sends only while the handler exists, so callbacks that arrive before onCreateView creates it
     * or after onDestroy clears it are dropped; the return value is always false.
     */
    private boolean postMessage(Message msg) {
        if (fragmentHandler != null)
            fragmentHandler.sendMessage(msg);
        return false;
    }

    /**
     * Closes the error dialog both through statusMonitor and directly, then clears both dialog
     * fields so later events build new dialogs rather than reuse dismissed ones.
     */
    private void dismissDialogs() {
        if (statusMonitor != null)
            statusMonitor.dismissDialog();
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (directTimeoutDialog != null) {
            directTimeoutDialog.dismiss();
            directTimeoutDialog = null;
        }
    }

    /**
     * Listeners on the shared DirectTimer and DialogController instances and on the views are
     * detached before the references are dropped, so those objects stop calling back into this
     * fragment.
     */
    private void releaseResources() {
        if (statusNotifier != null) {
            statusNotifier.setListener(null);
            statusNotifier = null;
        }
        if (statusMonitor != null) {
            statusMonitor.setListener((DialogController.ErrorListener)null);
            statusMonitor = null;
        }
        if (backButton != null) {
            backButton.setOnClickListener(null);
            backButton = null;
        }
        if (printerImage != null) {
            printerImage.setImageDrawable(null);
            printerImage.destroyDrawingCache();
            printerImage = null;
        }
        if (infoButton != null) {
            infoButton.setOnClickListener(null);
            infoButton.setImageDrawable(null);
            infoButton.destroyDrawingCache();
            infoButton = null;
        }
        if (inkLevelImage != null) {
            inkLevelImage.setImageDrawable(null);
            inkLevelImage.destroyDrawingCache();
            inkLevelImage = null;
        }
        if (inkColorImage != null) {
            inkColorImage.setImageDrawable(null);
            inkColorImage.destroyDrawingCache();
            inkColorImage = null;
        }
        if (rootView != null) {
            rootView.setOnKeyListener(null);
            rootView = null;
        }
        // The poll thread is not stopped here; in onDestroy it ends because isPaused has already
        // cleared polling before this method runs.
        pollThread = null;
        errorDialog = null;
        inflater = null;
        container = null;
        directTimerHandler = null;
        printedPageCount = null;
        scannedPageCount = null;
        printerModel = null;
        printerDataStore = null;
    }

    /**
     * Needs inflater, container, activity and statusMonitor from onCreateView. The error layout is
     * inflated unattached, passed through statusMonitor.bindViews to become the dialog content,
     * and then shown by statusMonitor rather than by this method.
     */
    private void showErrorFragmentDialog10() {
        Log2.debug("MonitorFragment", "showErrorFragmentDialog() called.");
        if (errorDialog == null) {
            AlertDialog.Builder builder = new  AlertDialog.Builder(activity);
            View view = inflater.inflate(R.layout.fragment_error, container, false);
            builder.setView(statusMonitor.bindViews(view));
            errorDialog = builder.create();
            statusMonitor.showDialog(errorDialog);
        } else {
            Log2.debug("MonitorFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Reads versionName of this app's own package; if the lookup throws NameNotFoundException, the
     * stack trace is printed and the empty string is returned.
     */
    public static String getAppVersion(Context context) {
        String version = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
    /**
     * A value of -1 hides the view with INVISIBLE, which keeps its layout space and its last text;
     * any other value, including 0, is shown. Example: (12, -1) shows "12" and hides the scanned
     * count. Nothing changes unless both views exist.
     */
    private void updateCounters(int printed, int scanned) {
        if (printedPageCount != null && scannedPageCount != null) {
            if (printed != -1) {
                printedPageCount.setText(String.valueOf(printed));
                printedPageCount.setVisibility(View.VISIBLE);
            } else {
                printedPageCount.setVisibility(View.INVISIBLE);
            }
            if (scanned != -1) {
                scannedPageCount.setText(String.valueOf(scanned));
                scannedPageCount.setVisibility(View.VISIBLE);
            } else {
                scannedPageCount.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Order matters here. The dialog listener is registered before fragmentHandler exists, so
     * state changes in between are dropped by postMessage. The handler is created before the poll
     * thread starts, so the first busy pass can already post. The DirectTimer listener null-checks
     * directTimerHandler because that handler is created after the listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug("MonitorFragment", "onCreateView called.");
        this.inflater = inflater;
        this.container = container;

        activity = getMainActivity();
        statusMonitor = DialogController.getInstance();
        statusMonitor.setListener(statusCallback);
        printerModel = getPrinter(getCurrentPrinterIndex());

        rootView = inflater.inflate(R.layout.fragment_monitor, container, false);

        TextView tvPrinterName = (TextView) rootView.findViewById(R.id.tv_printer_name);
        TextView tvReadyToPrint = (TextView) rootView.findViewById(R.id.tv_readytoprint);

        TextView tvInkTitle  = (TextView) rootView.findViewById(R.id.tv_ink_level_title);
        TextView tvVersion     = (TextView) rootView.findViewById(R.id.tv_version_display);

        TextView tvPrintedPageTitle = (TextView) rootView.findViewById(R.id.tv_printedPage_title);
        TextView tvScannedPageTitle = (TextView) rootView.findViewById(R.id.tv_scanedPage_title);
        printedPageCount = (TextView) rootView.findViewById(R.id.tv_printedPage);
        scannedPageCount = (TextView) rootView.findViewById(R.id.tv_scanedPage);

        // getTextSize returns pixels, so these offsets are in pixels and are applied with
        // COMPLEX_UNIT_PX. Example: a 30px name view gives small 28, large 32 and title 38, and
        // the version line gets 26, each then multiplied by getScale().
        smallTextSize = tvPrinterName.getTextSize() - 2;
        largeTextSize = tvPrinterName.getTextSize() + 2;
        titleTextSize = tvPrinterName.getTextSize() + 8;

        tvPrinterName.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * getScale());
        // This view is scaled from its own inflated size rather than from the derived sizes.
        tvReadyToPrint.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvReadyToPrint.getTextSize() * getScale());

        tvInkTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        tvVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallTextSize - 2.0f) * getScale());

        tvPrintedPageTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        tvScannedPageTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        printedPageCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        scannedPageCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());

        // ink level
        inkLevelImage = (ImageView) rootView.findViewById(R.id.ink_level_image);
        inkColorImage = (ImageView) rootView.findViewById(R.id.ink_color_image);
        String currentName = getPrinterName();
        tvPrinterName.setText(currentName != null ? currentName : " ");

        // With no printer model or a zero icon resource, the layout's own image is left in place.
        int resimg = 0;
        if (printerModel != null)
            resimg = printerModel.getIconRes();

        printerImage = (ImageView) rootView.findViewById(R.id.iv_printer_img);
        if (resimg != 0)
            printerImage.setImageResource(resimg);

        // set PrintedPage, ScaninedPage
        updateCounters(AppState.getRetryCount(), AppState.getTimeout());
        updateInkLevels();

        // set Version display
        tvVersion.setText(String.format("%s %s", getResources().getText(R.string.versionnum), getAppVersion(activity)));

        infoButton = (ImageView) rootView.findViewById(R.id.iv_infomation);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFragment(LicenseFragment.class, null);
            }
        });

        backButton = (TextView) rootView.findViewById(R.id.tv_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateWithBundle(null);
            }
        });

        // Back Key処理
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey (View view, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN of the back key is consumed; its ACTION_UP and every other key
                // return false and pass on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            Log2.debug("MonitorFragment", "BackKey Event");
                            navigateWithBundle(null);
                            return true;
                    }
                }
                return false;
            }
        });

        // Created on the thread running onCreateView, so its messages are handled on that thread
        // and may touch views.
        fragmentHandler = new MonitorFragment.FragmentHandler(activity, this);
        polling = true;
        // One thread is started per onCreateView call, and it runs until polling is cleared.
        pollThread = new Thread(new PollRunnable());
        pollThread.start();

        statusNotifier = DirectTimer.getInstance();
        statusNotifier.setListener(new DirectTimer.TimeoutListener() {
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
        // Set after the listener above, so a timeout that fires before this line finds null and is
        // ignored.
        directTimerHandler = new DirectTimerHandler(activity, this);

        // Requests are queued for the current printer IP only when both the command store and the
        // IP exist; otherwise nothing is queued.
        printerDataStore = NpaCommand.getInstance();
        String ip = AppState.getMainActivity().getPrinterIp();
        if (printerDataStore != null && ip != null) {
            printerDataStore.queueCommand(7 ,ip);
            printerDataStore.queueCommandWithCount(16 ,ip , 1);
            printerDataStore.queueCommandWithCount(16 ,ip , 2);
        }

        return rootView;
    }

    /**
     * Requires rootView, inkLevelImage and inkColorImage from onCreateView; the handler checks
     * rootView before calling. Each ink line ends up either as a percentage string or as a string
     * resource.
     */
    public void updateInkLevels() {
        TextView tvInkBk     	    = (TextView) rootView.findViewById(R.id.tv_ink_remain_bk);
        TextView tvInkCl     	    = (TextView) rootView.findViewById(R.id.tv_ink_remain_cl);
        TextView tvInkLevelStatus   = (TextView) rootView.findViewById(R.id.tv_ink_level_status);

        tvInkBk.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        tvInkCl.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        tvInkLevelStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());

        String inkBkPercent = null;
        String inkClPercent = null;

        // An icon id of 0 clears the image instead of leaving the previous icon showing.
        int id = getBlackInkIcon();
        if (id == 0)
            inkLevelImage.setImageDrawable(null);
        else
            inkLevelImage.setImageResource(id);

        id = getColorInkIcon();
        if (id == 0)
            inkColorImage.setImageDrawable(null);
        else
            inkColorImage.setImageResource(id);

        int bk_stringId = R.string.nostr;
        int cl_stringId = R.string.nostr;
        int in_stringId = R.string.nostr;

        // index 0 is black ink, index 1 is color ink
        if (isInkNone(0)) {
            bk_stringId = R.string.inkempty;
        } else {
            int level;
            // Because of short-circuiting, getInkLevel is read only when the ink is not flagged
            // low. Examples: level 55 and not low gives "55%"; level 15 gives "<20%"; a low flag
            // gives "<20%" even if the level would read 80.
            if (!isInkLow(0) && (level = getInkLevel(0)) >= 20)
                inkBkPercent = String.format("%d%%", level);
            else
                inkBkPercent = "<20%";
        }

        if (isInkNone(1)) {
            cl_stringId = R.string.inkempty;
        } else {
            int level;
            if (!isInkLow(1) && (level = getInkLevel(1)) >= 20)
                inkClPercent = String.format("%d%%", level);
            else
                inkClPercent = "<20%";
        }

        // Empty outranks low. Both empty gives bothempty, exactly one empty gives inkempty,
        // otherwise any low ink gives inklow, and only two inks that are neither empty nor low
        // give ok.
        if (isInkNone(0)) {
            if (isInkNone(1))
                in_stringId = R.string.bothempty;
            else
                in_stringId = R.string.inkempty;
        } else {
            if (isInkNone(1)) {
                in_stringId = R.string.inkempty;
            } else if (isInkLow(1) || isInkLow(0)) {
                in_stringId = R.string.inklow;
            } else {
                in_stringId = R.string.ok;
            }
        }

        // When both paper checks are false, every line shows nostr and the values computed above
        // are discarded; one true check is enough to show them.
        if (!hasPaper(0) && !hasPaper(1)) {
            tvInkBk.setText(R.string.nostr);
            tvInkCl.setText(R.string.nostr);
            tvInkLevelStatus.setText(R.string.nostr);
        } else {
            if (inkBkPercent != null)
                tvInkBk.setText(inkBkPercent);
            else
                tvInkBk.setText(bk_stringId);
            if (inkClPercent != null)
                tvInkCl.setText(inkClPercent);
            else
                tvInkCl.setText(cl_stringId);
            tvInkLevelStatus.setText(in_stringId);
        }
    }

    /**
     * Only clears the flag. The poll thread finishes its current pass, including the one-second
     * sleep, before the loop condition stops it.
     */
    public void isPaused() {
        polling = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug("MonitorFragment", "onResume called");
        // The reference is replaced only when one is available, so a null keeps the previous
        // activity.
        if (getMainActivity() != null)
            activity = getMainActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug("MonitorFragment", "onPause called");
        // Dialogs are closed on pause, but polling continues; the shown code stops it only in
        // onDestroy.
        dismissDialogs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug("MonitorFragment", "onDestroy called");
        // Nulled first so a poll pass or dialog callback still in flight can no longer post. Then
        // polling stops, dialogs close and references are released, in an order where
        // dismissDialogs still has the statusMonitor that releaseResources clears.
        if( fragmentHandler != null ) {
            fragmentHandler = null;
        }

        isPaused();
        dismissDialogs();
        releaseResources();
    }

    /**
     * Checks isBusy() about once a second. When it returns true, the UI handler gets code 1 to
     * refresh ink and counters, and setLoading(false) is called. An interrupt only prints the
     * trace and the loop carries on, so clearing polling is what ends the thread.
     */
    class PollRunnable implements Runnable {
        @Override
        public void run() {
            // The flag is set before the thread is started, so an isPaused() call that lands
            // before the loop begins still stops polling.
            while (polling) {
                if (isBusy()) {
                    Message msg = Message.obtain();
                    msg.what = 1;

                    if (fragmentHandler != null)
                        fragmentHandler.sendMessage(msg);

                    setLoading(false);
                }

                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException err) {
                    err.printStackTrace();
                }
            }

        }
    }

    /**
     * Static with weak references, so queued messages do not keep the fragment or activity alive;
     * a message that arrives after either is gone is ignored.
     */
    private static class FragmentHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<MonitorFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, MonitorFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity act = activityRef.get();
            MonitorFragment frag = fragmentRef.get();

            if (act == null || frag == null) // context is already released
                return;

            Log2.debug("MonitorFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

            switch (msg.what) {
                // printer status polled
                case 1: {
                    // rootView is checked because updateInkLevels dereferences it, while
                    // updateCounters checks its own views.
                    if (frag.rootView != null)
                        frag.updateInkLevels();
                    frag.updateCounters(AppState.getRetryCount(), AppState.getTimeout());
                    break;
                }

                // dialog state changed
                case 3: {

                    // State 0 closes any open error dialog. Any other state first dismisses the
                    // old dialog and clears errorDialog, because showErrorFragmentDialog10 does
                    // nothing while that field is set.
                    if (frag.statusMonitor != null && frag.statusMonitor.getState() == 0) {
                        if (frag.errorDialog != null) {
                            frag.statusMonitor.dismissDialog();
                            frag.errorDialog = null;
                        }
                    } else {
                        if (frag.statusMonitor != null) {
                            if (frag.errorDialog != null) {
                                frag.statusMonitor.dismissDialog();
                                frag.errorDialog = null;
                            }
                            frag.showErrorFragmentDialog10();
                        }
                    }
                    break;
                }

                // dialog button clicked
                case 5: {
                    // Resets AppState's selected index to 0 and closes the dialog; any navigation
                    // chosen by the button is done in statusCallback.
                    AppState.setSelectedIndex(0);
                    if (frag.statusMonitor != null) {
                        frag.statusMonitor.dismissDialog();
                        frag.errorDialog = null;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Both callbacks post a code to the UI handler, 3 for a state change and 5 for a click, so the
     * dialog work runs there; onButtonClicked also acts on its arguments directly after posting.
     */
    DialogController.ErrorListener statusCallback = new DialogController.ErrorListener() {

        @Override
        public void onStateChanged() {
            Message msg = Message.obtain();
            msg.what = 3;
            postMessage(msg);
        }
        @Override
        public void onButtonClicked(int buttonType, int dialogType) {
            Message msg = Message.obtain();
            msg.what = 5;
            postMessage(msg);

            Class<? extends BaseFragment> gotoClazz = null;

            // Only dialogType 1 has actions. Button 0 calls startScan, then stopScan, then opens
            // BootFragment. Button 1 sets the activity flag and refreshes status without
            // navigating. Other combinations only close the dialog through code 5.
            if ( dialogType == 1 ) {
                switch (buttonType) {
                    case 0: {
                        startScan();
                        stopScan();
                        gotoClazz = BootFragment.class;
                        break;
                    }

                    case 1: {
                        setActivityFlag(true);
                        refreshStatus();
                        break;
                    }
                }
            }
            if (gotoClazz != null)
                startFragment(gotoClazz, null);
        }
    };

    /**
     * Uses the same weak-reference pattern as FragmentHandler; code 1 shows the time-over dialog,
     * whose OK button finishes the activity if it still exists.
     */
    private static class DirectTimerHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<MonitorFragment> fragmentRef = null;

        DirectTimerHandler(MainActivity activity, MonitorFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            MonitorFragment frag = fragmentRef.get();

            if (activity == null || frag == null)
                return;

            Log2.debug("MonitorFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

            switch (msg.what) {
                // direct mode timed out
                case 1:
                    // Stored in the fragment so dismissDialogs can close it on pause or destroy.
                    frag.directTimeoutDialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.alert_direct_timeover_title)
                            .setMessage(R.string.alert_direct_timeover_message)
                            .setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The activity is looked up again at click time through the
                                    // weak reference, since it may have been collected by then.
                                    MainActivity act = activityRef.get();
                                    if (act != null)
                                        act.finish();
                                }
                            }).show();
            }
        }
    }
}
