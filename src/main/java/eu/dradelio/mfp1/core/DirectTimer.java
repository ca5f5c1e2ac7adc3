/*
 * Counts connected seconds on a one-second java.util.Timer and calls TimeoutListener.onTimeout
 * when the count reaches a configured limit; getInstance shares one instance across the process.
 * Ticks advance only while WifiNetwork reports connection type 2, and otherwise the counters
 * freeze. The counters and flags are static fields updated on the timer thread, and callers change
 * them only through request flags (requestReset, requestResend) that the next tick consumes.
 * destroy stops the timer and clears the singleton, so the next getInstance builds and starts a
 * new one.
 */
package eu.dradelio.mfp1.core;

import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

import java.util.Timer;
import java.util.TimerTask;

public class DirectTimer {

    private final String tag = "DirectTimer";

    static DirectTimer instance = null;
    Timer timer;
    TimeoutTask task;
    /**
     * Seconds counted since the last reset. The count stops one past the limit, for example at 301
     * for a 300-second limit.
     */
    static long elapsedSeconds;
    /**
     * Limit in seconds, kept within 0..3600. A value of 0 turns off both the counting and the
     * timeout.
     */
    static long timeoutSeconds = 5 * 60;
    /**
     * Separate tick counter that returns to 0 every 30 connected ticks to service sendPending.
     */
    static long countdown;
    static boolean resetRequested;
    /**
     * Latched when the limit is reached, so onTimeout fires only once until the next reset.
     */
    static boolean timedOut;
    /**
     * Because this field is static, it prevents a second Timer across instances, not only within
     * one.
     */
    static boolean timerStarted;
    static boolean sendPending;
    SettingsManager2 settings = null;
    public TimeoutListener listener = null;

    public DirectTimer() {
        Log2.debug(tag, "Start");
        initialize();
    }

    public static DirectTimer getInstance() {
        if (instance == null) instance = new DirectTimer();
        return instance;
    }

    /**
     * Loads the limit from settings key 22 and writes 300 back if the stored value is out of
     * range. It then clears every counter and flag and starts the timer.
     */
    private void initialize() {
        settings = SettingsManager2.getInstance();
        if (settings != null) {
            timeoutSeconds = settings.getInt(22);
            if (timeoutSeconds < 0 || timeoutSeconds > 3600) {
                // Invalid value. default is to set with 5 minutes.
                settings.saveInt(22, 5 * 60);
                timeoutSeconds = 5 * 60;
            }
        } else {
            Log2.debug(tag, "Couldn't getinstance of SettingData");
            Log2.debug(tag, "Set TIMER_OVER_COUNT is default value.");
        }
        resetRequested = false;
        timedOut = false;
        elapsedSeconds = 0;
        countdown = 0;
        sendPending = false;

        startTimer();
    }

    /**
     * Set timeout seconds
     * @param time The value to set the timeout in seconds.
     */
    public void setTimeout(int time) {
        Log2.debug(tag,"Timeout Settings : " + time);
        // For example, setTimeout(4000) logs 4000, clamps the value to 300, saves 300 and requests
        // a reset.
        timeoutSeconds = time;

        // Validate settings data timeout.
        if (timeoutSeconds < 0 || timeoutSeconds > 3600) {
            Log2.debug(tag,"Invaild argument value. --> Set default value.");
            timeoutSeconds = 5 * 60;
        }

        //Save settings data to SettingData.KEY_TIMEOUT_TIME.
        if (settings != null) {
            settings.saveInt(22, (int)timeoutSeconds);
        } else {
            Log2.debug(tag, "Couldn't save to SettingData.KEY_TIMEOUT_TIME.");
        }

        // The reset is applied by the timer thread on its next connected tick, not at this point.
        requestReset();
    }

    public interface TimeoutListener {
        void onTimeout();
    }

    public void setListener(TimeoutListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        stopTimer();
        instance = null;
    }

    public void requestReset() {
        resetRequested = true;
    }

    public void requestResend() {
        sendPending = true;
    }

    public void startTimer() {
        if (timerStarted) {
            return;
        }
        Log2.debug(tag,"Start Timer");
        this.timer = new Timer();
        this.task = new TimeoutTask();
        // The first run comes after one second and then every second; each run is one tick.
        timer.schedule(this.task, 1000, 1000); // 1 sec
        timerStarted = true;
    }

    public void stopTimer() {
        // Timer.cancel does not stop a run that is already executing, so this flag makes such a
        // run return at its next cancelled check.
        this.task.markCancelled();
        this.timer.cancel();
        timerStarted = false;
    }

    public class TimeoutTask extends TimerTask {
        Boolean cancelled = false;

        public void markCancelled() {
            cancelled = true;
        }

        public void run() {
            WifiNetwork network = WifiNetwork.getInstance(AppState.getMainActivity());

            // Get wifi status
            if (network == null || network.getConnectionType() != 2) {
                return;
            }
            if (cancelled) return;

            // With a 300-second limit, the count reaches 300 on the 300th connected tick, becomes
            // 301 on the next tick, and then holds.
            if (timeoutSeconds != 0 && elapsedSeconds <= timeoutSeconds) {
                elapsedSeconds++;
            }
            if (countdown <= 30) {
                countdown++;
            }

            // Reset requested from outside caller.
            if (resetRequested) {
                elapsedSeconds = 0;
                resetRequested = false;
                timedOut = false;
                countdown = 0;
            }

            // timedOut latches, so the over-time log and onTimeout() fire once per reset.
            if (timeoutSeconds != 0 && elapsedSeconds >= timeoutSeconds && !timedOut) {
                timedOut = true;
                // The connection type is read again here. If it changed since the first check, the
                // latch is set without calling the listener. The listener field is read once so
                // that the null check and the call use the same object.
                if(network.getConnectionType() == 2){
                    Log2.debug(tag, "Detected to DirectTimer time over!");
                    TimeoutListener currentListener = listener;
                    if (currentListener != null) {
                        currentListener.onTimeout();
                    }
                }
            }
            if (cancelled) return;

            // Countdown climbs from 1 to 30 over connected ticks, so every 30th tick clears any
            // pending send request and starts the cycle again.
            if (countdown >= 30){
                if (sendPending) {
                    Log2.debug(tag,"Timeout Reset to Send");
                    sendPending = false;
                }

                countdown = 0;
            }
        }
    }
}
