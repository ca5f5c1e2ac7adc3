/*
 * Decides when to prompt the user for a Play Store rating by counting print jobs that finish
 * without a counter-reset alert. Printer callbacks registered with NpaCommand and the public
 * notify methods all post messages to one Handler, which runs an idle/printing state machine and
 * updates the job count. Every change to the count, the last prompt time or the rated flag is
 * written through SettingsManager2, so these values survive restarts. The UI calls
 * shouldAskForVote and then records the user's answer with setNoThankYou2, setNeverAsk2 or
 * showVoteWebPage2. getInstance returns null until createInstance has run, and release unregisters
 * the printer callback.
 */
package eu.dradelio.mfp1.ui.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import eu.dradelio.mfp1.core.PrinterAlerts;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

import java.util.ArrayList;

/**
 * FiveStarVoteManager for the Google-Play.
 */
public class FiveStarVoteManager {
    
    /**
     * Job counts needed before a prompt: the lower one applies while no prompt has been answered
     * yet (prevNotifyTime still 0), and the higher one applies between later prompts.
     */
    private static final int MIN_PRINTS_FIRST = 10;
    private static final int MIN_PRINTS_REPEAT = 30;
    /**
     * Minimum gap between prompts, in seconds, to match prevNotifyTime, which is stored as epoch
     * seconds.
     */
    private static final int ONE_DAY_SECONDS = 86400;

    /**
     * STATE_PRINTING is entered on a print start and left on the idle message; a job is counted
     * only when its end arrives while in the printing state.
     */
    private static final int STATE_IDLE = 0x00;
    private static final int STATE_PRINTING = 0x01;

    /**
     * Message codes handled by handler; MSG_PRINT_END counts the job and MSG_PRINT_IDLE returns to
     * idle, so notifyPrintEnd3 must post them in that order.
     */
    private static final int MSG_PRINT_START = 10;
    private static final int MSG_PRINT_END = 11;
    private static final int MSG_PRINT_IDLE = 12;
    private static final int MSG_ALERT = 20;

    private static FiveStarVoteManager instance = null;
    private int state = STATE_IDLE;
    /**
     * Set by a counter-reset alert so the rest of the current job is neither counted nor reset
     * again; the next start or idle message clears it.
     */
    private boolean countingPaused = false;
    /**
     * When the stored version code differs from the running one, init wipes the counters.
     */
    private int currentVersionCode = 0;
    private int savedVersionCode = 0;
    private int printJobCount = 0;
    /**
     * Epoch seconds of the last answered prompt; 0 means the user has never been asked, which
     * selects the lower job threshold.
     */
    private long prevNotifyTime = 0;
    /**
     * While true, shouldAskForVote returns false until a version change resets it in init.
     */
    private boolean reportedVote = false;
    private MainActivity activity = null;
    private SettingsManager2 prefs = null;
    private NpaCommand monitor = null;
    private PrinterAlerts counterLog = null;

    /**
     * Returns null until createInstance has succeeded, and again after release.
     */
    public static FiveStarVoteManager getInstance() {
        return instance;
    }

    /**
     * Builds the singleton only when none exists and ctx is non-null; otherwise ctx is ignored and
     * the existing instance (possibly null) is returned. ctx must be a MainActivity because init
     * casts it.
     */
    public static FiveStarVoteManager createInstance(Context ctx) {
        if (instance == null) {
            if (ctx != null) {
                instance = new FiveStarVoteManager(ctx);
            }
        }
        return instance;
    }

    /**
     * Stops printer callbacks from reaching this object and clears the singleton so the next
     * createInstance builds a fresh one; messages already queued on handler are still delivered.
     */
    public void release() {
        if (monitor != null)
            monitor.removeCallback(callback);
        instance = null;
    }

    public boolean notifyPrintStart3() {
        Log2.debug("FiveStarVote", "Call notifyPrintStart()");
        return sendMessage(MSG_PRINT_START);
    }

    /**
     * With flg true, END is posted before IDLE so the job is counted while the state is still
     * printing; with false, the method only returns to idle and skips the count.
     */
    public boolean notifyPrintEnd3(boolean flg) {
        Log2.debug("FiveStarVote", "Call notifyPrintEnd()");
        if (flg) sendMessage(MSG_PRINT_END);
        return sendMessage(MSG_PRINT_IDLE);
    }

    /**
     * Called from the printer error callback once a counter-reset alert has been found.
     */
    private boolean notifyPrintAlert2() {
        Log2.debug("FiveStarVote", "Call notifyPrintAlert()");
        return sendMessage(MSG_ALERT);
    }

    public long getPrevNotifyTime2() {
        Log2.debug("FiveStarVote", "Call getPrevNotifyTime()");
        return prevNotifyTime;
    }

    /**
     * Example: before any prompt, prevNotifyTime is 0, so 10 jobs are enough and the elapsed time
     * (the whole epoch) passes the day check at once. After a "no thanks", 30 new jobs and at
     * least 86400 seconds since that answer are both required. No prompt is ever shown mid-job.
     */
    public boolean shouldAskForVote() {
        if (reportedVote) {
            return false;
        }
        if (state != STATE_IDLE) {
            return false;
        }
        int minCount = MIN_PRINTS_REPEAT;
        // The first notification needs fewer successful print jobs
        if (prevNotifyTime == 0) {
            minCount = MIN_PRINTS_FIRST;
        }
        if (printJobCount < minCount) {
            return false;
        }
        // The next notification has to wait for a day.
        long curTime = System.currentTimeMillis() / 1000L;
        if ((curTime - prevNotifyTime) >= ONE_DAY_SECONDS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Restarts the counting window from now without blocking future prompts, so the repeat
     * threshold of 30 applies next time.
     */
    public void setNoThankYou2() {
        Log2.debug("FiveStarVote", "Call setNoThankYou()");
        prevNotifyTime = System.currentTimeMillis() / 1000L;
        printJobCount = 0;
        reportedVote = false;
        saveSettings();
    }

    /**
     * Blocks prompts for this app version; a version change detected in init clears the flag.
     */
    public void setNeverAsk2() {
        Log2.debug("FiveStarVote", "Call setNeverAsk()");
        // In order to turn off the notification, set the prevNotifyTime to current time and mPrintJobCount to 0.
        prevNotifyTime = System.currentTimeMillis() / 1000L;
        printJobCount = 0;
        reportedVote = true;
        saveSettings();
    }

    /**
     * Opens the store listing through a market: URI. The answer is recorded only when an activity
     * handled the intent. If no activity can handle it, the exception is swallowed and the state
     * stays unchanged, so the user may be asked again.
     */
    public void showVoteWebPage2() {
        Log2.debug("FiveStarVote", "Call showVoteWebPage()");
        Uri packageUri = Uri.parse("market://details?id=" + activity.getAppPackage());
        Intent intent = new Intent(Intent.ACTION_VIEW, packageUri);
        try {
            activity.startActivity(intent);
            // Set the prevNotifyTime to current time and mPrintJobCount to 0.
            prevNotifyTime = System.currentTimeMillis() / 1000L;
            printJobCount = 0;
            reportedVote = true;
            saveSettings();
        } catch (android.content.ActivityNotFoundException anfe) {
        }
    }

    public FiveStarVoteManager(Context ctx) {
        init(ctx);
    }

    /**
     * Returns whether a handler was present, not whether queuing succeeded; the Message comes from
     * the shared pool.
     */
    private boolean sendMessage(int type) {
        boolean ret = false;
        Message msg = Message.obtain();
        msg.what = type;
        if (handler != null) {
            handler.sendMessage(msg);
            ret = true;
        }
        return ret;
    }

    /**
     * Finds the first alert whose subcode, kind and group all match and returns its dismissable
     * flag. No match, or no PrinterAlerts instance, gives false. The error callback passes iArray
     * as {group, kind, subcode}.
     */
    private boolean isCounterResetError(int setcode, int kind, int group) {
        boolean ret = false;
        if (counterLog == null) {
            return ret;
        }
        ArrayList<PrinterAlerts.Alert> codeList = PrinterAlerts.getAlerts();
        for (int ii = 0; ii < codeList.size(); ii++) {
            if ((codeList.get(ii).getSubcode() == setcode) && (codeList.get(ii).getKind() == kind) && (codeList.get(ii).getGroup() == group)) {
                ret = codeList.get(ii).isDismissable();
                break;
            }
        }
        return ret;
    }

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that created
     * this object, and state transitions happen in the order the messages were posted.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log2.debug("FiveStarVote", "handleMessage called.");
            Log2.debug("FiveStarVote", "Message type =" + msg.what);
            switch (msg.what) {
                case MSG_PRINT_START: {
                    if (state == STATE_IDLE) {
                        Log2.debug("FiveStarVote", "Change to FVS_STATE_PRINTING state.");
                        state = STATE_PRINTING;
                    } else {
                        // A start while already printing means the previous end was missed. The
                        // previous job is counted as successful, and the start is re-posted so
                        // that it is handled after the queued END and IDLE have returned the state
                        // to idle.
                        Log2.debug("FiveStarVote", "Recover to state, Couldn't detect the previous end of print job.");
                        // Pre-regist that the end of previous print job successfully
                        notifyPrintEnd3(true);
                        // Register the start of the current print job
                        notifyPrintStart3();
                        return;
                    }
                    // A new job clears any pause left by an alert in the previous job.
                    countingPaused = false;
                    break;
                }

                case MSG_PRINT_END: {
                    if ((state == STATE_PRINTING) && (!countingPaused)) {
                        // Success printing.
                        Log2.debug("FiveStarVote", "Count up the success print job counter.");
                        printJobCount++;
                        saveSettings();
                    } else {
                        // Error printing.
                        Log2.debug("FiveStarVote", "Not count up. Detected the printer error/invalid state.");
                    }
                    break;
                }

                case MSG_PRINT_IDLE: {
                    if (state == STATE_PRINTING) {
                        Log2.debug("FiveStarVote", "Change to FVS_STATE_IDLE state.");
                        state = STATE_IDLE;
                    } else {
                        // Idle while already idle is ignored and leaves countingPaused untouched.
                        return;
                    }
                    countingPaused = false;
                    break;
                }

                case MSG_ALERT: {
                    // Only the first alert in a job resets the count; setting countingPaused stops
                    // that job's END from counting it.
                    if ((state == STATE_PRINTING) && (!countingPaused)) {
                        // Reset print job count by counter reset
                        Log2.debug("FiveStarVote", "Reset the success print job counter.");
                        printJobCount = 0;
                        saveSettings();
                        countingPaused = true;
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Translates printer callbacks into handler messages; init registers it and release removes
     * it.
     */
    private NpaCommand.NpaCallback callback = new NpaCommand.NpaCallback() {
        @Override
        public void onResponse(int iCode, String[] sArray, int[] iArray, boolean[] bArray) {
            Log2.debug("FiveStarVote", "call onCallback() from npaCallback.");
            Log2.debug("FiveStarVote", "npaCallback type =" + iCode);
            switch (iCode) {
                // job end callback
                case 37: {
                    Log2.debug("FiveStarVote", "CALLBACKTYPE_JOB_END");
                    notifyPrintEnd3(true);
                    break;
                }

                // error callback
                case 1: {
                    Log2.debug("FiveStarVote", "CALLBACKTYPE_ERROR");
                    // Fewer than three ints cannot identify an alert, so the callback is dropped.
                    if ((iArray == null) || (iArray.length < 3)) {
                        return;
                    }
                    if (isCounterResetError(iArray[2], iArray[1], iArray[0])) {
                        Log2.debug("FiveStarVote", "Detected the counter reset error.");
                        notifyPrintAlert2();
                    }
                    break;
                }

                default:
                    break;
            }
        }

        @Override
        public void onEvent(String strURL, String strData) {
            Log2.debug("FiveStarVote", "call subScribeCallback() from npaCallback.");
        }
    };

    /**
     * Loads the persisted values, resets them on an install or version change, then registers with
     * NpaCommand. Registering last means callbacks see the loaded values.
     */
    private void init(Context ctx) {
        activity = (MainActivity) ctx;
        prefs = SettingsManager2.getInstance();
        counterLog = PrinterAlerts.getInstance();

        state = STATE_IDLE;
        countingPaused = false;
        currentVersionCode = activity.getVersionCode();
        // settings keys: 60 version code, 61 print job count, 62 reported flag, 63 notify time
        savedVersionCode = prefs.getInt(60);
        printJobCount = prefs.getInt(61);
        prevNotifyTime = prefs.getLong(63);
        reportedVote = prefs.getBoolean(62);

        Log2.debug("FiveStarVote", "Load settings data for FiveStarVote...");
        Log2.debug("FiveStarVote", "mSavedVerCode    = " + savedVersionCode);
        Log2.debug("FiveStarVote", "mPrintJobCount   = " + printJobCount);
        Log2.debug("FiveStarVote", "mPrevNotifyTime  = " + prevNotifyTime);
        Log2.debug("FiveStarVote", "mReportedVoteFlg = " + reportedVote);

        // If the app was installed or its version changed then set initial data.
        if (savedVersionCode != currentVersionCode) {
            Log2.debug("FiveStarVote", "Detected: installed/version up.");
            savedVersionCode = currentVersionCode;
            printJobCount = 0;
            prevNotifyTime = 0;
            reportedVote = false;
            saveSettings();
        }

        monitor = NpaCommand.getInstance();
        monitor.addCallback(callback);
    }

    /**
     * Writes all four values on every call, under the keys listed in init.
     */
    private void saveSettings() {
        prefs.saveInt(60, savedVersionCode);
        prefs.saveInt(61, printJobCount);
        prefs.saveLong(63, prevNotifyTime);
        prefs.saveBoolean(62, reportedVote);
        Log2.debug("FiveStarVote", "Update settings data for FiveStarVote...");
        Log2.debug("FiveStarVote", "mSavedVerCode    = " + savedVersionCode);
        Log2.debug("FiveStarVote", "mPrintJobCount   = " + printJobCount);
        Log2.debug("FiveStarVote", "mPrevNotifyTime  = " + prevNotifyTime);
        Log2.debug("FiveStarVote", "mReportedVoteFlg = " + reportedVote);
    }
}
