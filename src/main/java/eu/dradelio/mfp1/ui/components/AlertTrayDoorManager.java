/*
 * Decides when the app should show a periodic reminder dialog. The decision rests on how long ago
 * the last print job started and on paper jams the printer reports. getOrCreateInstance builds one
 * instance from a MainActivity context, which loads two timestamps from SettingsManager2 and
 * registers a callback on NpaCommand. Job-end and jam responses from that callback, and the public
 * notify methods, are all posted as messages to one Handler, whose handleMessage runs a two-state
 * IDLE/PRINTING machine and saves changes. isNeedShowAlertDialog2 reads the resulting timestamps
 * and pending flag, and release unregisters the callback and drops the singleton.
 */
package eu.dradelio.mfp1.ui.components;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.PrinterAlerts;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

import java.util.ArrayList;

// Class for alert the tray door
public class AlertTrayDoorManager {
    /**
     * Singleton slot; null until getOrCreateInstance succeeds with a non-null context, and null
     * again after release.
     */
    private static AlertTrayDoorManager instance = null;

    /**
     * Normal reminder period: 3 days = 259,200 seconds counted from prevPrintedTime.
     */
    private final int alertIntervalSeconds = 3 * 24 * 3600;
    /**
     * Shorter deadline used after a jam during printing: 12 hours = 43,200 seconds from the jam.
     */
    private final int penaltyIntervalSeconds = 12 * 3600;

    private final int STATE_IDLE = 0;
    private final int STATE_PRINTING = 1;
    private final int MSG_PRINT_START = 10;
    private final int MSG_PRINT_END = 12;
    private final int MSG_ALERT_JAM = 20;
    private final int MSG_ALERT_DISPLAYED = 21;

    private int state = STATE_IDLE;
    /**
     * Epoch seconds of the last print start, saved under settings key 65.
     */
    private long prevPrintedTime = 0;
    /**
     * Epoch seconds at which a jam-triggered reminder becomes due, saved under key 66; 0 means no
     * jam deadline is set, and then the 3-day rule applies instead.
     */
    private long penaltyAlertTime = 0;
    /**
     * Set by a jam or by notifyAlertDisplayed2, it suppresses the dialog; only a later print start
     * clears it, and it is not saved to settings.
     */
    private boolean penaltyPending = false;

    private MainActivity activity = null;
    private SettingsManager2 settings = null;
    private NpaCommand npaMonitor = null;
    private PrinterAlerts alertManager = null;

    public static AlertTrayDoorManager getInstance() {
        // Return the instantiated singleton instance
        return instance;
    }
    /**
     * A null ctx never creates an instance, so this returns null when none exists yet; once an
     * instance exists, ctx is ignored.
     */
    public static AlertTrayDoorManager getOrCreateInstance(Context ctx) {
        // Create the instance if it hasn't been created yet
        if (instance == null && ctx != null) {
            instance = new AlertTrayDoorManager(ctx);
        }

        // Return the instantiated singleton instance
        return instance;
    }

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that constructs
     * this object, so every state change below runs on that thread, in the order the messages were
     * posted.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Whole seconds, the same unit as prevPrintedTime and penaltyAlertTime.
            long curTime = System.currentTimeMillis() / 1000;

            Log2.debug("AlertTrayDoorManager", "handleMessage called.");
            Log2.debug("AlertTrayDoorManager", "Message type =" + msg.what);

            switch (msg.what) {
                case MSG_PRINT_START:
                    if (state == STATE_IDLE) {
                        Log2.debug("AlertTrayDoorManager", "Change to ATDM_STATE_PRINTING state.");
                        state = STATE_PRINTING;
                        prevPrintedTime = curTime;
                        // A new job clears any jam deadline and the pending flag, so the next
                        // reminder is counted 3 days from this start.
                        if (penaltyPending) {
                            if (penaltyAlertTime != 0) {
                                Log2.debug("AlertTrayDoorManager", "Clear the panalty alert timer.");
                                penaltyAlertTime = 0;
                            }
                            penaltyPending = false;
                        }
                        saveSettings();
                    } else {
                        // A start while already PRINTING means the end was missed; posting END
                        // then START makes the queue first return to IDLE and then take the IDLE
                        // branch above as a fresh job.
                        Log2.debug("AlertTrayDoorManager", "Recover to state, Couldn't detect the previous end of print job.");
                        notifyPrintEnd2();
                        notifyPrintStart2();
                    }
                    break;
                case MSG_PRINT_END:
                    if (state == STATE_PRINTING) {
                        Log2.debug("AlertTrayDoorManager", "Change to ATDM_STATE_IDLE state.");
                        state = STATE_IDLE;
                    }
                    break;
                case MSG_ALERT_JAM:
                    // Only the first jam sets a deadline: a jam at curTime 1,000,000 sets
                    // 1,043,200, and later jams keep that value until a print start resets it to
                    // 0; a jam while IDLE sets no deadline.
                    if (state == STATE_PRINTING) {
                        if (penaltyAlertTime == 0) {
                            Log2.debug("AlertTrayDoorManager", "Set the panalty alert timer.");
                            penaltyAlertTime = curTime + penaltyIntervalSeconds;
                            saveSettings();
                        } else {
                            Log2.debug("AlertTrayDoorManager", "Pending to set the panalty timer.");
                        }
                    }
                    // fall through: a jam also marks the penalty as pending
                case MSG_ALERT_DISPLAYED:
                    penaltyPending = true;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Turns printer responses into handler messages rather than changing state here; onEvent only
     * logs.
     */
    private NpaCommand.NpaCallback npaCallback = new NpaCommand.NpaCallback() {
        @Override
        public void onEvent(String event, String data) {
            Log2.debug("AlertTrayDoorManager", "call subScribeCallback() from npaCallback.");
        }

        @Override
        public void onResponse(int cmd, String[] msg, int[] param, boolean[] data) {
            int error;

            Log2.debug("AlertTrayDoorManager", "call onCallback() from npaCallback.");
            Log2.debug("AlertTrayDoorManager", "npaCallback type =" + cmd);

            // Only command 37 (job end) and command 1 (error) are handled; any other command is
            // ignored.
            switch (cmd) {
                case 37: // job end
                    Log2.debug("AlertTrayDoorManager", "CALLBACKTYPE_JOB_END");
                    notifyPrintEnd2();
                    break;
                case 1: // error
                    Log2.debug("AlertTrayDoorManager", "CALLBACKTYPE_ERROR");
                    // param is read as group, kind and subcode at indices 0, 1 and 2; a null or
                    // shorter array is skipped.
                    if (param != null && param.length >= 3) {
                        error = param[2];
                        int kind = param[1];
                        int group = param[0];

                        if (isPaperJam(error, kind, group)) {
                            Log2.debug("AlertTrayDoorManager", "Detected the jam error.");
                            notifyAlertJam2();
                        }
                    }
                    break;
            }
        }
    };

    public AlertTrayDoorManager(Context ctx) {
        initialize(ctx);
    }

    private void initialize(Context ctx) {
        // ctx must be a MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) ctx;
        settings = SettingsManager2.getInstance();
        alertManager = PrinterAlerts.getInstance();

        state = STATE_IDLE;
        prevPrintedTime = settings.getLong(65);
        penaltyAlertTime = settings.getLong(66);
        // The pending flag starts false after each creation, even if it was set before the process
        // ended.
        penaltyPending = false;
        // A stored 0 means nothing was saved yet, so the 3-day count starts at first creation, and
        // that time is written back at once.
        if (prevPrintedTime == 0) {
            prevPrintedTime = System.currentTimeMillis() / 1000;
            saveSettings();
        }
        Log2.debug("AlertTrayDoorManager", "Load settings data for AlertTrayDoorManager...");
        Log2.debug("AlertTrayDoorManager", "mPrevPrintedTime  = " + prevPrintedTime);
        Log2.debug("AlertTrayDoorManager", "mPenaltyAlertTime = " + penaltyAlertTime);

        // Registered last, so callbacks arrive only after the timestamps are loaded.
        npaMonitor = NpaCommand.getInstance();
        npaMonitor.addCallback(npaCallback);
    }

    private void saveSettings() {
        settings.saveLong(65, prevPrintedTime);
        settings.saveLong(66, penaltyAlertTime);
        Log2.debug("AlertTrayDoorManager", "Update settings data for AlertTrayDoorManager...");
        Log2.debug("AlertTrayDoorManager", "mPrevPrintedTime  = " + prevPrintedTime);
        Log2.debug("AlertTrayDoorManager", "mPenaltyAlertTime = " + penaltyAlertTime);
    }

    private boolean notifyAlertJam2() {
        Log2.debug("AlertTrayDoorManager", "Call notifyAlertJam()");
        return sendMessage(MSG_ALERT_JAM);
    }

    /**
     * Messages already queued still run on this instance; a later getOrCreateInstance builds a new
     * one that reloads the saved timestamps.
     */
    public void release() {
        if (npaMonitor != null) {
           npaMonitor.removeCallback(npaCallback);
        }
        instance = null;
    }

    public boolean notifyPrintStart2() {
        Log2.debug("AlertTrayDoorManager", "Call notifyPrintStart()");
        return sendMessage(MSG_PRINT_START);
    }

    public boolean notifyPrintEnd2() {
        Log2.debug("AlertTrayDoorManager", "Call notifyPrintEnd()");
        return sendMessage(MSG_PRINT_END);
    }

    public boolean notifyAlertDisplayed2() {
        Log2.debug("AlertTrayDoorManager", "Call notifyAlertDisplayed()");
        return sendMessage(MSG_ALERT_DISPLAYED);
    }

    /**
     * Returns false only when handler is null; otherwise the message is queued and true is
     * returned.
     */
    private boolean sendMessage(int msgType) {
        Message msg = Message.obtain();
        msg.what = msgType;
        if (handler != null) {
            handler.sendMessage(msg);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The due time is penaltyAlertTime when set, otherwise prevPrintedTime + 259,200. For example,
     * prevPrintedTime 1,000,000 with no deadline gives 1,259,200; from then on this returns true
     * unless a penalty is pending, and before then it returns false.
     */
    public boolean isNeedShowAlertDialog2() {
        long curTime = System.currentTimeMillis() / 1000;

        Log2.debug("AlertTrayDoorManager", "Call isNeedShowAlertDialog()");
        if(curTime >= ((penaltyAlertTime == 0) ? (prevPrintedTime + alertIntervalSeconds) : penaltyAlertTime)) {
            return (!penaltyPending);
        }
        return false;
    }

    /**
     * The first entry from PrinterAlerts.getAlerts whose subcode, kind and group all match decides
     * the result: it counts as a jam only if its title resource is one of the two paper-jam
     * titles. No match, or a null alertManager, gives false.
     */
    private boolean isPaperJam(int subcode, int kind, int group) {
        if (alertManager != null) {
            ArrayList<PrinterAlerts.Alert> alerts = PrinterAlerts.getAlerts();
            for (int i = 0; i < alerts.size(); i++) {
                if (alerts.get(i).getSubcode() == subcode &&
                    alerts.get(i).getKind() == kind &&
                    alerts.get(i).getGroup() == group) {
                    return ((alerts.get(i).getTitleRes() == R.string.printer_alert_paper_jam_title) ||
                            (alerts.get(i).getTitleRes() == R.string.printer_alert_cartridge_paper_jam_title));
                }
            }
            return false;
        }
        return false;
    }
};
