/*
 * Starts a report print through the NpaCommand singleton and walks the user through its outcome
 * with progress, busy, error and not-responding dialogs. NpaCommand responses, print-status
 * events, error-dialog buttons and the watchdog timer are not handled where they arrive; each
 * becomes a Message whose what code is posted to FragmentHandler, which runs the matching step on
 * the main thread. The printing flag, the dialog fields, printTimer and timeoutHandler are the
 * state those steps share, and printing is mirrored into AppState.setGrayscale each time it
 * changes. onCreateView must run first, since it wires the callbacks and creates both handlers;
 * onDestroy undoes that wiring.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class PrintReportFragment extends BaseFragment {

    /**
     * Host activity used to build every dialog; refreshed in onResume whenever getMainActivity
     * returns one.
     */
    private MainActivity activity = null;
    private SettingsManager2 printerManager = null;
    private WifiNetwork connectionManager = null;
    /**
     * Printer at the current index, looked up once in onCreateView; only isAvailable is read, to
     * pick the busy-dialog text.
     */
    private MainActivity.Printer printerInfo = null;
    /**
     * Each dialog field doubles as a "currently shown" flag: the show methods build a dialog only
     * while the field is null, and the dismiss paths reset it to null so the next call builds a
     * fresh one.
     */
    private AlertDialog notRespondingDialog;
    private AlertDialog busyDialog;
    private ProgressDialog nowPrintingDialog;
    private ProgressDialog loadingDialog;
    private View contentView = null;
    private int pendingCount = 0;
    private float textScale = 0.0f;
    /**
     * Handler that every print-state step is routed through; releaseViews sets it to null, after
     * which sendMessage drops messages.
     */
    private FragmentHandler fragmentHandler = null;
    private Thread workerThread = null;
    private boolean ready = false;
    /**
     * Shared DialogController that renders the error dialog content; its listener is
     * dialogListener while the view exists.
     */
    DialogController dialogHelper = null;
    LayoutInflater inflater = null;
    ViewGroup container = null;
    /**
     * Shared DirectTimer whose timeout listener is set in onCreateView and removed in
     * releaseViews.
     */
    private DirectTimer statusMonitor;
    private DirectTimerHandler directTimerHandler = null;
    private View rootView;
    /**
     * Time in milliseconds (20 s) that the Printing dialog waits before the print is treated as
     * not responding.
     */
    private final int printTimeoutMs = 20000;
    /**
     * Non-null while the DialogController-backed error dialog is on screen; checked before
     * dismissing or re-rendering it.
     */
    private AlertDialog errorDialog = null;
    /**
     * Time-over alert built by DirectTimerHandler; kept here so isPaused can dismiss it.
     */
    private AlertDialog directTimeoutDialog = null;
    /**
     * Watchdog armed together with the Printing dialog; cancelPrintTimer stops it whenever a print
     * ends or restarts, and its own task clears it when it fires.
     */
    private Timer printTimer = null;

    private boolean cancelled = false;

    /**
     * True from the print tap until an end state; the button, back text, back key, dialogListener
     * and onDestroy read it to decide whether a cancel (201) must be queued.
     */
    boolean printing = false;
    NpaCommand printService = null;
    /**
     * Holds the pending 90 s give-up callback for the resumed and offline cases; each path that
     * ends or restarts the wait removes its callbacks and nulls it.
     */
    private Handler timeoutHandler = null;

    /**
     * These what codes only mean something to FragmentHandler; DirectTimerHandler reads its own
     * what values, so the shared value 1 does not clash.
     */
    private static final int REFRESH_INK_LEVEL = 1;
    private static final int CLOSE_ERROR_DIALOG = 3;
    private static final int INK_MESSAGE_RECEIVED = 6;
    private static final int SHOW_PRINTER_BUSY_DIALOG = 8;
    private static final int PRINTER_STATUS_COMPLETED = 9;
    private static final int PRINTER_CONNECTION_ERROR = 10;
    private static final int PRINTER_STATUS_USER_HANDLE_ERROR = 11;
    private static final int PRINTER_STATUS_SYSTEM_ERROR = 12;
    private static final int PRINTING_USER_OFFLINE_ERROR = 13;
    private static final int PRINTING_SYSTEM_TIME_OUT_ERROR = 14;
    private static final int SHOW_PRINTER_IS_NOT_RESPONDING_DIALOG = 15;

    public PrintReportFragment() {
        tag = "PrintReportFragment";
    }

    /**
     * Hands work to FragmentHandler so it runs on the main thread even when the caller is a Timer
     * thread or an NpaCommand callback; when the handler has been released the message is dropped.
     * The result is always false and no caller reads it.
     */
    private boolean sendMessage(Message msg) {
        if (fragmentHandler != null)
            fragmentHandler.sendMessage(msg);
        return false;
    }

    // This method should contain releasing views and references
    private void cancelPrintTimer() {
        // The field is read once into a local so cancel and clear act on the same Timer, since the
        // timer's own task also sets printTimer to null from the Timer thread.
        Timer pending = printTimer;
        if (pending != null) {
            pending.cancel();
            printTimer = null;
        }
    }

    /**
     * Detaches this fragment's listeners from the DialogController, NpaCommand and DirectTimer
     * singletons first, so those shared objects stop calling into a destroyed fragment, then drops
     * the remaining references.
     */
    private void releaseViews() {

        if(dialogHelper!=null){
            dialogHelper.setListener(null);
        }

        if (printService != null)
            printService.removeCallback(serviceListener);
        printerManager = null;
        connectionManager = null;
        contentView = null;
        // With fragmentHandler null, any later sendMessage is a no-op, so late callbacks cannot
        // reach torn-down views.
        fragmentHandler = null;
        workerThread = null;
        dialogHelper = null;
        inflater = null;
        container = null;
        if (statusMonitor != null) statusMonitor.setListener(null);
        statusMonitor = null;
        directTimerHandler = null;
        rootView = null;
    }


    /**
     * Shows a non-cancelable spinner and arms the 20 s watchdog; both happen only when no Printing
     * dialog exists, so a repeat call neither stacks dialogs nor starts a second timer. Callers
     * that want a fresh 20 s window dismiss the dialog and cancel the timer first, as the
     * SHOW_PRINTER_BUSY_DIALOG case does.
     */
    private void showNowPrintingDialog2() {
        Log2.debug("PrintReportFragment", "showNowPrintingDialog() called.");

        if (nowPrintingDialog == null) {
            nowPrintingDialog = new ProgressDialog(activity);
            nowPrintingDialog.setIndeterminate(true);
            nowPrintingDialog.setTitle("");
            nowPrintingDialog.setMessage(activity.getResources()
                    .getText(R.string.printing_message));
            nowPrintingDialog.setCancelable(false);
            nowPrintingDialog.show();

            printTimer = new Timer();
            // The task captures this Timer in a final local so it cancels its own timer even if
            // printTimer has since been replaced.
            final Timer timer = printTimer;
            printTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    printTimer = null;
                    // This runs on the Timer thread: pending commands are discarded here, and the
                    // dialog change is handed to FragmentHandler because views must be touched on
                    // the main thread.
                    NpaCommand.getInstance().clearCommandQueue();
                    Message m = Message.obtain();
                    m.what = SHOW_PRINTER_IS_NOT_RESPONDING_DIALOG;
                    sendMessage(m);
                }
            }, printTimeoutMs);    // Print Command Timeout
        }
        else {
            Log2.debug("PrintReportFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Tells the user a print is already running; the OK button only clears busyDialog so a later
     * tap can show it again.
     */
    private void showPrinterBusyDialog2() {
        Log2.debug("PrintReportFragment", "showPrinterBusyDialog() called.");
        if (busyDialog == null) {
            int message = R.string.printer_busy_message;
            // A printer that reports itself unavailable gets the no_lcd text, e.g. isAvailable()
            // false selects printer_busy_message_no_lcd; a null printerInfo keeps the default
            // text.
            if (printerInfo != null && !printerInfo.isAvailable()) {
                message = R.string.printer_busy_message_no_lcd;
            }

            busyDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.printer_busy_title)
                    .setCancelable(false)
                    .setMessage(message).setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    busyDialog = null;
                                }
                            }).show();
        }
        else {
            Log2.debug("PrintReportFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Builds the not-responding alert from the custom_alert layout; it relies on the inflater and
     * container saved by onCreateView, and rebuilds rootView with them if it has been cleared.
     */
    private void showPrinterNotResponseDialog2() {
        Log2.debug("PrintReportFragment", "showPrinterNotResponseDialog() called.");
        if (notRespondingDialog == null) {
            if(rootView == null) rootView = inflater.inflate(
                    R.layout.fragment_print_report, container, false);

            ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            // The two-argument inflate attaches custom_alert under the layout_about_root group of
            // rootView, and the message text is looked up from the returned view.
            View v = inflater.inflate(R.layout.custom_alert, vg);
            TextView msg = (TextView)v.findViewById(R.id.message);
            msg.setText(R.string.printer_not_resp);

            notRespondingDialog = new AlertDialog.Builder(activity)
                    .setView(v)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    notRespondingDialog = null;
                                }
                            }).show();

        }
        else {
            Log2.debug("PrintReportFragment", "This dialog is already displayed.");
        }
    }


    /**
     * Inflates the error layout, lets DialogController fill it from its current state (set
     * beforehand, e.g. by showInkError) and show it; errorDialog stays set until a handler case or
     * isPaused clears it.
     */
    private void showErrorFragmentDialog12() {
        Log2.debug("PrintReportFragment", "showErrorFragmentDialog() called.");
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = inflater.inflate(R.layout.fragment_error, container, false);

            view = dialogHelper.bindViews(view);
            builder.setView(view);

            errorDialog = builder.create();

            dialogHelper.showDialog(errorDialog);
        }
        else {
            Log2.debug("PrintReportFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Dismisses every dialog this fragment may have open and stops the print watchdog, nulling
     * each field so the show methods build fresh dialogs later; called from both onPause and
     * onDestroy, so every step tolerates fields that are already null.
     */
    private void isPaused() {

        if (dialogHelper != null) {
            dialogHelper.dismissDialog();
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (directTimeoutDialog != null) {
            directTimeoutDialog.dismiss();
            directTimeoutDialog = null;
        }

        if (nowPrintingDialog != null) {
            nowPrintingDialog.dismiss();
            nowPrintingDialog = null;
        }

        // Cancelled alongside the dialogs so a Printing dialog closed here is not followed by a
        // not-responding message from its watchdog.
        cancelPrintTimer();

        if(notRespondingDialog != null){
            notRespondingDialog.dismiss();
            notRespondingDialog = null;
        }

        if(loadingDialog !=null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if(busyDialog != null){
            busyDialog.dismiss();
            busyDialog = null;
        }
    }


    /**
     * Receives DialogController callbacks for the error dialog and forwards each one to
     * FragmentHandler as a message.
     */
    DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {

        // A state change re-renders or closes the error dialog through the REFRESH_INK_LEVEL case.
        @Override
        public void onStateChanged() {
            Message msg = Message.obtain();
            msg.what = REFRESH_INK_LEVEL;
            sendMessage(msg);
        }

        // While printing, the pair of handles picks the next step: userHandle 11 with
        // inkUserHandle 0 or 1, or both 0, resumes via SHOW_PRINTER_BUSY_DIALOG; any other pair
        // with inkUserHandle 0 or 1 cancels the print; every remaining pair is ignored. For
        // example (1, 0) cancels, (0, 0) resumes and (2, 11) does nothing. When not printing, any
        // click closes the error dialog.
        @Override
        public void onButtonClicked(int inkUserHandle, int userHandle) {
            Message msg = Message.obtain();

            if(printing) {
                if (userHandle == 11) {
                    // Error check.
                    if (inkUserHandle != 0 && inkUserHandle != 1) {
                        // Illegal case.
                        return;
                    }
                    msg.what = SHOW_PRINTER_BUSY_DIALOG;
                }
                else if (inkUserHandle == 0 && userHandle == 0) {
                    msg.what = SHOW_PRINTER_BUSY_DIALOG;
                }
                else if (inkUserHandle == 0 || inkUserHandle == 1) {
                    // Cancel the report print.
                    printService.queueCommand(201, getErrorMessage());
                    // The cancel command 201 is queued first; the system-error step then
                    // unsubscribes and clears printing.
                    msg.what = PRINTER_STATUS_SYSTEM_ERROR;
                    sendMessage(msg);
                    return;
                }
                else {
                    // Illegal case.
                    return;
                }
            }
            else {
                msg.what = CLOSE_ERROR_DIALOG;
            }
            sendMessage(msg);
        }
    };

    /**
     * Listener for the responses and events of NpaCommand.
     */
    NpaCommand.NpaCallback serviceListener = new NpaCommand.NpaCallback() {

        // Only request ids 20 and 32 are acted on; any other response returns without posting. Id
        // 20 carries toner data, passed to handlePermissions before the ink levels are evaluated;
        // id 32 uses permissions[0] to split a connection error (false) from the printer being
        // offline (true).
        @Override
        public void onResponse(int requestId, String[] names, int[] toners, boolean[] permissions) {
            Message msg = null;
            if (requestId == 20) {
                handlePermissions(toners);
                msg = Message.obtain();
                msg.what = INK_MESSAGE_RECEIVED;
            }
            else {
                if (requestId != 32) {
                    return;
                }

                if (!permissions[0]) {
                    // printing is cleared here, before the message is handled, so a tap arriving
                    // in between starts a new print instead of showing the busy notice.
                    printing = false;
                    AppState.setGrayscale(printing);
                    msg = Message.obtain();
                    msg.what = PRINTER_CONNECTION_ERROR;
                }
                else {
                    msg = Message.obtain();
                    msg.what = PRINTING_USER_OFFLINE_ERROR;
                }
            }
            sendMessage(msg);
        }

        @Override
        public void onEvent(String name, String data) {
            // Only path id 6, the same value passed to every 204 subscription command, is treated
            // as a print-status notification; other events are ignored.
            int path = ControlPath.pathToId(name);
            if (path == 6) {
                // Notification processing of the print status.
                onSubscribeReceived(data);
            }
        }
    };

    /**
     * Runs every print-state step on the main thread. It holds the activity and fragment only
     * weakly, so a queued message cannot keep either alive, and the message is ignored once either
     * is collected. As a nested class it reads and writes the fragment's private fields directly.
     */
    private static class FragmentHandler extends Handler {

        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<PrintReportFragment> fragmentRef = null;

        FragmentHandler(MainActivity rootActivity, PrintReportFragment fragment) {
            activityRef = new WeakReference<MainActivity>(rootActivity);
            fragmentRef = new WeakReference<PrintReportFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            PrintReportFragment fragment = fragmentRef.get();
            if (activity != null && fragment != null) {
                Log2.debug("PrintReportFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);
                switch (msg.what) {
                    case CLOSE_ERROR_DIALOG:
                        // The selected index is reset even when dialogHelper has already been
                        // released.
                        AppState.setSelectedIndex(0);
                        if (fragment.dialogHelper == null) return;
                        fragment.dialogHelper.dismissDialog();
                        fragment.errorDialog = null;
                        break;
                    case REFRESH_INK_LEVEL:
                        // DialogController state 0 means there is nothing to show: an open error
                        // dialog is closed and nothing else happens. Any other state cancels the
                        // 90 s give-up timer and replaces the open error dialog with a freshly
                        // rendered one.
                        if (fragment.dialogHelper != null) {
                            int state = fragment.dialogHelper.getState();
                            if (state == 0) {
                                if (fragment.errorDialog == null) return;
                                fragment.dialogHelper.dismissDialog();
                                fragment.errorDialog = null;
                                break;
                            }

                        }
                        if (fragment.timeoutHandler != null) {
                            fragment.timeoutHandler.removeCallbacksAndMessages(null);
                            fragment.timeoutHandler = null;
                        }

                        if (fragment.errorDialog != null) {
                            fragment.dialogHelper.dismissDialog();
                            fragment.errorDialog = null;
                        }

                        fragment.showErrorFragmentDialog12();
                        break;
                    case INK_MESSAGE_RECEIVED:
                        // Read INK data.
                        int levelK = fragment.getInkPercent(0);
                        int levelC = fragment.getInkPercent(1);
                        // Both ink levels must fall in 2..4 inclusive to count as an ink error;
                        // e.g. K=3 and C=4 give lowCmd 3 and the error path, while K=3 and C=5
                        // give lowCmd 0 and the print continues.
                        boolean chk = (levelK >= 2 && levelK <= 4);
                        boolean chk1 = (levelC >= 2 && levelC <= 4);

                        // Determine low ink command.
                        int lowCmd;
                        if (chk1 && chk) {
                            lowCmd = 3;
                        }
                        else {
                            lowCmd = 0;
                        }

                        // Without an ink error, commands 203 and 200 are queued in that order, and
                        // the Printing dialog and its watchdog stay as they are.
                        if (lowCmd != 3) {
                            if (fragment.printService == null) return;
                            fragment.printService.queueCommand(
                                    203,
                                    fragment.getErrorMessage());
                            fragment.printService.queueCommand(
                                    200,
                                    fragment.getErrorMessage());
                            break;
                        }
                        // Ink Error
                        if (fragment.nowPrintingDialog != null) {
                            fragment.nowPrintingDialog.dismiss();
                            fragment.nowPrintingDialog = null;
                        }

                        // An ink error ends the print: the watchdog stops and printing is cleared.
                        fragment.cancelPrintTimer();

                        fragment.printing = false;
                        AppState.setGrayscale(fragment.printing);

                        // The ink-error content for command 3 is set on DialogController before
                        // the error dialog is rendered from it.
                        if (fragment.dialogHelper == null) return;
                        fragment.dialogHelper.showInkError(
                                R.string.print_report_title, lowCmd);
                        fragment.showErrorFragmentDialog12();
                        break;
                    // This case does not open busyDialog; it resumes the print by cancelling any
                    // give-up timer, replacing the Printing dialog so the 20 s watchdog starts
                    // over, then queuing command 202.
                    case SHOW_PRINTER_BUSY_DIALOG:
                        // Print command transmission.
                        if (fragment.timeoutHandler != null) {
                            fragment.timeoutHandler.removeCallbacksAndMessages(null);
                            fragment.timeoutHandler = null;
                        }

                        // Close "Printing" dialog, if displayed.
                        if (fragment.nowPrintingDialog != null) {
                            fragment.nowPrintingDialog.dismiss();
                            fragment.nowPrintingDialog = null;
                        }

                        // Without this cancel the old watchdog would keep running beside the new
                        // one that showNowPrintingDialog2 arms, and would fire first.
                        fragment.cancelPrintTimer();

                        // Show "Printing" dialog again.
                        fragment.showNowPrintingDialog2();

                        if (fragment.printService == null) return;
                        fragment.printService.queueCommand(
                                202,
                                fragment.getErrorMessage());
                        break;
                    // Connection error: closes the Printing dialog and watchdog, queues command 17
                    // and unsubscribes from path 6 with 204; printing is cleared even when
                    // printService is gone.
                    case PRINTER_CONNECTION_ERROR:
                        if (fragment.nowPrintingDialog != null) {
                            fragment.nowPrintingDialog.dismiss();
                            fragment.nowPrintingDialog = null;
                        }

                        fragment.cancelPrintTimer();

                        if (fragment.printService == null) {
                            fragment.printing = false;
                            AppState.setGrayscale(fragment.printing);
                            return;
                        }

                        fragment.printService.queueCommand(
                                17,
                                fragment.getErrorMessage());
                        fragment.printService.queueSubscriptionCommand(
                                204, 6,
                                fragment.getErrorMessage());
                        fragment.printing = false;
                        AppState.setGrayscale(fragment.printing);

                        break;
                    case PRINTER_STATUS_USER_HANDLE_ERROR:

                        // RESUMED status: any earlier give-up timer is replaced, so each resume
                        // restarts the full 90 s window, and an open error dialog is closed while
                        // the print continues.
                        if (fragment.timeoutHandler != null) {
                            fragment.timeoutHandler.removeCallbacksAndMessages(null);
                            fragment.timeoutHandler = null;
                        }

                        // Close the error dialog, if displayed.
                        if (fragment.errorDialog != null) {
                            if (fragment.dialogHelper != null) {
                                fragment.dialogHelper.dismissDialog();
                            }
                            fragment.errorDialog = null;
                        }

                        // After 1.5 minutes, end repeat processing
                        // automatically.
                        fragment.timeoutHandler = new Handler();
                        fragment.timeoutHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PrintReportFragment fragment = fragmentRef.get();
                                if (fragment != null) {
                                    Message msg = Message.obtain();
                                    msg.what = PrintReportFragment.PRINTING_SYSTEM_TIME_OUT_ERROR;
                                    fragment.sendMessage(msg);
                                }
                            }
                        }, 90000L);
                        break;
                    // CANCELED status or a user cancel: tears down the Printing dialog, watchdog,
                    // give-up timer and error dialog, unsubscribes with 204 and clears printing,
                    // but stays on this screen.
                    case PRINTER_STATUS_SYSTEM_ERROR:

                        if (fragment.timeoutHandler != null) {
                            fragment.timeoutHandler.removeCallbacksAndMessages(null);
                            fragment.timeoutHandler = null;
                        }

                        if (fragment.nowPrintingDialog != null) {
                            fragment.nowPrintingDialog.dismiss();
                            fragment.nowPrintingDialog = null;
                        }

                        fragment.cancelPrintTimer();

                        if (fragment.errorDialog != null) {
                            if (fragment.dialogHelper != null) {
                                fragment.dialogHelper.dismissDialog();
                            }
                            fragment.errorDialog = null;
                        }

                        if (fragment.printService == null) {
                            fragment.printing = false;
                            AppState.setGrayscale(fragment.printing);
                            return;
                        }
                        fragment.printService.queueSubscriptionCommand(
                                204, 6,
                                fragment.getErrorMessage());
                        fragment.printing = false;
                        AppState.setGrayscale(fragment.printing);
                        break;
                    case PRINTING_USER_OFFLINE_ERROR:
                        // Offline response: only the 20 s watchdog stops; the give-up timer starts
                        // only when none is pending, so repeated offline responses do not push the
                        // deadline back.
                        fragment.cancelPrintTimer();

                        // After 1.5 minutes, end repeat processing
                        // automatically.
                        if (fragment.timeoutHandler == null) {
                            fragment.timeoutHandler = new Handler();
                            fragment.timeoutHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PrintReportFragment fragment = fragmentRef.get();
                                    if (fragment != null) {
                                        Message msg = Message.obtain();
                                        msg.what = PRINTING_SYSTEM_TIME_OUT_ERROR;
                                        fragment.sendMessage(msg);
                                    }
                                }
                            }, 90000L);
                        }
                        break;
                    // Give-up after 90 s: the print is cancelled with 201, the status subscription
                    // is dropped with 204, and the screen is left.
                    case PRINTING_SYSTEM_TIME_OUT_ERROR:
                        // Close "Printing" screen, if displayed.
                        if (fragment.nowPrintingDialog != null) {
                            fragment.nowPrintingDialog.dismiss();
                            fragment.nowPrintingDialog = null;
                        }

                        fragment.cancelPrintTimer();
                        fragment.printing = false;
                        AppState.setGrayscale(fragment.printing);

                        if (fragment.printService != null) {
                            fragment.printService.queueCommand(
                                    201,
                                    fragment.getErrorMessage());
                            fragment.printService.queueSubscriptionCommand(
                                    204, 6,
                                    fragment.getErrorMessage());
                        }

                        fragment.navigateWithBundle(null);
                        break;
                    // Posted by the watchdog task, which has already cleared printTimer and the
                    // command queue; the spinner is replaced by the not-responding alert and
                    // printing ends.
                    case SHOW_PRINTER_IS_NOT_RESPONDING_DIALOG:
                        if (fragment.nowPrintingDialog != null) {
                            fragment.nowPrintingDialog.dismiss();
                            fragment.nowPrintingDialog = null;
                        }
                        fragment.printing = false;
                        AppState.setGrayscale(fragment.printing);
                        fragment.showPrinterNotResponseDialog2();

                        break;

                    // Completion: clears the give-up timer, the Printing dialog and the watchdog,
                    // unsubscribes with 204, and leaves the screen.
                    case PRINTER_STATUS_COMPLETED:

                        if (fragment.timeoutHandler != null) {
                            fragment.timeoutHandler.removeCallbacksAndMessages(null);
                            fragment.timeoutHandler = null;
                        }

                        if (fragment.nowPrintingDialog != null) {
                            fragment.nowPrintingDialog.dismiss();
                            fragment.nowPrintingDialog = null;
                        }

                        fragment.cancelPrintTimer();
                        if (fragment.printService != null) {
                            fragment.printService.queueSubscriptionCommand(
                                    204, 6,
                                    fragment.getErrorMessage());
                        }

                        fragment.printing = false;
                        AppState.setGrayscale(fragment.printing);

                        fragment.navigateWithBundle(null);
                        break;
                }
            }
        }
    }

    /**
     * Wires the fragment into the shared singletons before building the view: dialogListener on
     * DialogController, serviceListener on NpaCommand and a timeout listener on DirectTimer;
     * releaseViews undoes each of these.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug("PrintReportFragment", "onCreateView called.");
        System.gc();

        activity = getMainActivity();
        printerManager = SettingsManager2.getInstance();
        connectionManager = WifiNetwork.getInstance(activity);

        printerInfo = MainActivity.getPrinter(getCurrentPrinterIndex());

        // Kept because the dialog builders inflate layouts later, outside this call.
        this.inflater = inflater;
        this.container = container;

        dialogHelper = DialogController.getInstance();
        dialogHelper.setListener(dialogListener);

        printService = NpaCommand.getInstance();
        printService.addCallback(serviceListener);

        rootView = inflater.inflate(R.layout.fragment_print_report, container,
                false);
        contentView = rootView;

        // Apply the scale.
        TextView title = (TextView) rootView.findViewById(R.id.tv_main_title);
        TextView mainMsg = (TextView) rootView.findViewById(R.id.tv_main_msg);
        // textScale comes from the original title size, while the views are sized from that size
        // plus 12 px; e.g. a 24 px title with getScale() 1.0 gives tempScale 36, so the title
        // becomes 36 px, the message 21.6 px and the button text 28.8 px.
        textScale = title.getTextSize() * getScale();
        float tempScale = (float)title.getTextSize();
        tempScale = tempScale + 12;
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, tempScale * getScale());
        mainMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, tempScale * 3 / 5 * getScale());

        TextView tv = (TextView) rootView.findViewById(R.id.tv_setting_btn);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) tempScale * 4 / 5 * getScale());
        AppUtils.applyRoundBorderOnLayout(tv,getResources().getColor(R.color.brand_trade));
        ImageView iv = (ImageView) rootView.findViewById(R.id.iv_setting_btn);
        iv.setClickable(true);
        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap during a print only shows the busy notice, and only when none exists yet;
                // otherwise it starts a print by setting printing, showing the Printing dialog
                // with its watchdog, and queuing command 50.
                if (printing) {
                    if (busyDialog != null) {
                        if (busyDialog.isShowing()) return;
                    }
                    showPrinterBusyDialog2();
                    return;
                }

                // With no printService the tap does nothing, so printing never turns true without
                // a command being queued.
                if ( printService != null) {
                    printing = true;
                    AppState.setGrayscale(printing);
                    showNowPrintingDialog2();
                    printService.queueCommand(50,
                            getErrorMessage());
                }
            }
        });

        // Created here on the main thread, so its messages are handled there.
        fragmentHandler = new FragmentHandler(activity, this);

        statusMonitor = DirectTimer.getInstance();
        // The listener is set before directTimerHandler exists; the null check in onTimeout drops
        // a timeout that arrives in that gap.
        statusMonitor.setListener(new DirectTimer.TimeoutListener() {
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

        TextView titleText = (TextView) rootView.findViewById(R.id.tv_backbtn);
        titleText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving mid-print queues the cancel (201) and posts the system-error cleanup
                // before navigating; the cleanup runs later on the handler and reaches the
                // fragment through its weak reference.
                if (printing) {
                    if (printService != null) {
                        printService.queueCommand(201,
                                getErrorMessage());
                    }

                    Message msg = Message.obtain();
                    msg.what = PRINTER_STATUS_SYSTEM_ERROR;
                    sendMessage(msg);
                }
                navigateWithBundle(null);
            }

        });

        // The root view is made focusable in touch mode and focused so the key listener below
        // receives the hardware back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on ACTION_DOWN so a single press is not handled again on its up event;
                // it consumes the press and repeats the back-text behaviour.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (printing) {
                        if (printService != null) {
                            printService.queueCommand(
                                    201,
                                    getErrorMessage());
                        }
                        Message msg = Message.obtain();
                        msg.what = PRINTER_STATUS_SYSTEM_ERROR;
                        sendMessage(msg);
                    }
                    navigateWithBundle(null);
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * Handles a print status notification.
     *
     * 1. Printing completed.: COMPLETED
     * 2. Resume: RESUMED
     * 3. Printing Cancelled.: CANCELED
     *
     * @param status_code
     */
    public void onSubscribeReceived(String status_code) {
        // Words are matched as substrings in a fixed order, so data containing both COMPLETED and
        // CANCELED counts as completed; data with none of the three words posts nothing.
        Log2.debug("PrintReportFragment", "SubScribe Receive : " + status_code);
        Message msg = null;
        int status = status_code.indexOf("COMPLETED");
        if (status != -1) {
            msg = Message.obtain();
            msg.what = PRINTER_STATUS_COMPLETED;
            sendMessage(msg);
            return;
        }
        status = status_code.indexOf("RESUMED");
        if (status != -1) {
            msg = Message.obtain();
            msg.what = PRINTER_STATUS_USER_HANDLE_ERROR;
            sendMessage(msg);
            return;
        }
        status = status_code.indexOf("CANCELED");
        if (status != -1) {
            msg = Message.obtain();
            msg.what = PRINTER_STATUS_SYSTEM_ERROR;
            sendMessage(msg);
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug("PrintReportFragment", "onResume called");
        // The previous activity is kept when getMainActivity returns null.
        if(getMainActivity() != null) activity = getMainActivity();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug("PrintReportFragment", "onPause called");
        //cancel Timeout handler
        if (timeoutHandler != null) {
            // Cancelling the give-up timer here means a print waiting on a resume or offline
            // recovery does not time out while the screen is paused.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }

        isPaused();
        // Hides any soft keyboard shown for this fragment's window, using the activity from
        // AppState and rootView, both of which must still be set.
        InputMethodManager imm = (InputMethodManager) AppState.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug("PrintReportFragment", "onDestroy called");
        // For a print still running, pending commands are dropped and the listener is detached so
        // no further responses reach this fragment; only the cancel (201) and unsubscribe (204)
        // are then queued.
        if (printService != null) {
            if (printing) {
                Log2.debug("PrintReportFragment", "PRINT_REPORT_CANCEL/CALLBACK_CLEAR was posted to the send queue.");
                printService.clearCommandQueue();
                printService.removeCallback(serviceListener);
                printService.queueCommand(201, getErrorMessage());
                printService.queueSubscriptionCommand(204, 6, getErrorMessage());
                try {
                    // Blocks the calling thread for 200 ms before teardown continues; an interrupt
                    // only ends the wait early.
                    Thread.sleep(200);
                }
                catch(InterruptedException e){
                    // Error ignored.
                }
            }
        }

        // printing and the grayscale flag are reset whether or not a print was running.
        printing = false;
        AppState.setGrayscale(printing);

        isPaused();//Dismiss all dialogs
        // Runs after isPaused, because isPaused dismisses through dialogHelper, which releaseViews
        // sets to null.
        releaseViews();

        System.gc();
    }

    /**
     * The timer watching handler regarding direct mode.
     * Processing in the event when timer fires etc.
     *
     */
    private static class DirectTimerHandler extends Handler {
        /**
         * Like FragmentHandler, it holds only weak references, so the timeout message is ignored
         * once the activity or fragment is collected.
         */
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<PrintReportFragment> fragmentRef = null;

        DirectTimerHandler(MainActivity rootActivity, PrintReportFragment fragment) {
            activityRef = new WeakReference<MainActivity>(rootActivity);
            fragmentRef = new WeakReference<PrintReportFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            PrintReportFragment fragment = fragmentRef.get();

            if (activity != null && fragment != null) {
                Log2.debug("PrintReportFragment", "DirectTimerHandler.handleMessage() msg.what="
                        + msg.what);

                switch (msg.what) {
                    // Code 1 is the DirectTimer timeout posted by the listener set in
                    // onCreateView; the alert is stored in directTimeoutDialog so isPaused can
                    // dismiss it, and its OK button finishes the activity if it still exists.
                    case 1: // timeout.

                        // Show dialog.
                        fragment.directTimeoutDialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.alert_direct_timeover_title)
                                .setMessage(
                                        R.string.alert_direct_timeover_message)
                                .setPositiveButton(
                                        activity.getResources().getText(
                                                R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Close this Activity.
                                                MainActivity activity = activityRef
                                                        .get();
                                                if (activity != null) {
                                                    activity.finish();
                                                }
                                            }
                                        }).show();

                        break;
                }
            }
        }
    }

}
