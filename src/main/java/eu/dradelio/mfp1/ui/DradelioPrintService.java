/*
 * Runs the shared PrintJob's queue processing on a fixed schedule while the service is started.
 * Each start command replaces any running timer with a new daemon Timer that waits 1000 ms and
 * then fires every 2000 ms. Each tick posts processQueue onto the handler's thread. onDestroy
 * cancels the timer, and onBind returns null, so the service cannot be bound.
 */
package eu.dradelio.mfp1.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import eu.dradelio.mfp1.ui.components.PrintJob;
import eu.dradelio.mfp1.ui.fragments.BaseFragment;

import java.util.Timer;
import java.util.TimerTask;

//*******************************************************
//	class DradelioPrintService
//*******************************************************
public class DradelioPrintService extends Service {
	private final String tag = "ServiceTask";
	private PrintJob printJob;

	/**
	 * Created during field initialisation, so it posts to the thread that constructs the service,
	 * which on Android is the main thread.
	 */
	Handler handler = new Handler();

	private final int delayMs = 1000;
	private final int periodMs = 2000;

	@Override
	public IBinder onBind(Intent intent) {
		BaseFragment.Log2.debug(tag, "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BaseFragment.Log2.debug(tag, "onCreate");
		printJob = PrintJob.getInstance();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BaseFragment.Log2.debug(tag, "onDestroy");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private Timer timer = null;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BaseFragment.Log2.debug(tag, "onStartCommand");
		// only one polling timer may run at a time
		if (timer != null) {
			timer.cancel();
		}
		// true makes the timer thread a daemon, so it alone does not keep the process alive.
		timer = new Timer(true);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// process the print queue on the main thread
				handler.post(new Runnable() {

					@Override
					public void run() {
						BaseFragment.Log2.debug(tag, "--- loop background task ---");

						printJob.processQueue();
					}

				});

			}
		}, delayMs, periodMs);

		return super.onStartCommand(intent, flags, startId);
	}
}
