/*
 * Polls the device's Wi-Fi state on a background java.util.Timer thread and reports whether a host
 * answers a ping. After startTimer, a PingTask runs first after 5 seconds and then every 5
 * seconds. Each run skips the ping while SearchPrinter is searching. Otherwise it takes
 * WifiNetwork's stored ssid value, and if that value is a valid IP address it pings it once and
 * passes 1 (answered) or 2 (no answer), together with that value, to the listener on the timer
 * thread. The instance is created lazily and shared; reset stops the timer and drops the shared
 * instance and collaborators, after which any pending run returns early.
 */
package eu.dradelio.mfp1.npa;

import java.util.Timer;
import java.util.TimerTask;

import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

public class PingMonitor {
	
	private static PingMonitor instance;

	private String tag = "WifiPingToPrinter";
	
	public PingListener listener = null;
	
	public interface PingListener {
		void onResult(int flag, String ssid);
	}

	private WifiNetwork wifiNetwork = null;
	private SettingsManager2 settings = null;
	private SearchPrinter searchPrinter = null;
	
	private Timer timer = null;                // for ping interval
	/**
	 * Counts consecutive failed pings: a success or a run with nothing to ping sets it back to 0.
	 */
	private long failCount = 0;
	
	private final int initialDelay = 5000;
	private final int period = 5000; 
	private final int retryLimit = 1;

    public static PingMonitor getInstance() {
        if(instance == null) {
            instance = new PingMonitor();
        }
        return instance;
    }

    /**
     * WifiNetwork.getInstance returns null when no instance exists and the main activity is null;
     * PingTask then exits without pinging.
     */
    public PingMonitor() {
        wifiNetwork = WifiNetwork.getInstance(AppState.getMainActivity());
        settings = SettingsManager2.getInstance();
        searchPrinter = SearchPrinter.getInstance();
        failCount = 0;
    }
	
	public void setListener(PingListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Cancels the timer before nulling fields, so no further runs start; the next getInstance
	 * builds a fresh monitor.
	 */
	public void reset() {
		if(timer != null) {
			stopTimer();
		}

		instance = null;

		listener = null;

		settings = null;
		wifiNetwork = null;
		searchPrinter = null;
		failCount = 0L;
	}

	/**
	 * Returns false without rescheduling if a timer is already running; stopTimer nulls the field
	 * so a new Timer can be created, since a cancelled Timer cannot be reused.
	 */
	public boolean startTimer() {
		boolean result = false;
		if(timer == null) {
			timer = new Timer();
			timer.schedule(new PingTask(), initialDelay, period);
			result = true;
		} else {
			Log2.debug(tag, "timerStart(): already started.");
		}
		return result;
	}
	
	public boolean stopTimer() {
		boolean result = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
			result = true;
		} else {
			Log2.debug(tag, "timerStop(): already stopped.");
		}
		return result;
	}

	public class PingTask extends TimerTask {

		@Override
		public void run() {
			
			// Reads the fields into locals once, so a concurrent reset() cannot null them between
			// the check and the calls below.
			SearchPrinter searchPrinter = PingMonitor.this.searchPrinter;
			WifiNetwork wifiNetwork = PingMonitor.this.wifiNetwork;
			PingListener listener = PingMonitor.this.listener;
			if(searchPrinter == null ||
				wifiNetwork == null) {
				return;
			}
			
			int flag;
			boolean result;
			String ssid;
			
			flag = 0;
			ssid = null;
			if(!searchPrinter.isSearching()) {
				ssid = wifiNetwork.getSsid();
				if(AppUtils.isValidIpAddress(ssid)) {
					result = wifiNetwork.pingHost(ssid, 1);
					// Worked example: three unanswered pings in a row leave failCount at 3 and
					// report flag 2 each time; the next answered ping reports 1 and sets it to 0.
					flag = result ? 1 : 2;
					failCount = result ? 0 : failCount + 1;
				}
			}
			
			if(flag != 0) {
				if(listener != null) {
					listener.onResult(flag, ssid);
				}
			} else {
				// A skipped run (searching, or no valid address) is not a failure and clears the
				// streak.
				failCount = 0;
			}
		}
	}
	
	public void resetFailCount() {
		failCount = 0;
	}
	
	public long getFailCount() {
		return failCount;
	}
}
