/*
 * Shows the Wi-Fi button instructions and, on a background thread, waits for the device to see one
 * of the networks saved in the connection model, then moves to the home screen. searchSsid turns
 * Wi-Fi on with retries and polls for a matching SSID. It stops early once running is cleared by
 * the 30 s timer task, onPause or the Home key. Errors go through the dialog controller, whose
 * callbacks reach a main-thread handler as messages that show or dismiss the error dialog. The
 * back key cancels the search and applies the not-found outcome itself.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.npa.ConnectModel;
import eu.dradelio.mfp1.npa.SearchPrinter;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WifiButtonFragment extends BaseFragment {

	View rootView = null;
	private MainActivity activity = null;

	private FragmentHandler fragmentHandler = null;

	/**
	 * Cleared by the back key and by releaseResources; SsidSearchTask then does not act on its
	 * result.
	 */
	private Thread searchThread = null;

	private AlertDialog errorDialog = null;
	private Thread workerThread = null;
	private boolean pending = false;

	DialogController dialogController = null;
	AlertDialog dialog = null;

	LayoutInflater inflater = null;
	ViewGroup container = null;
	
	/**
	 * Volatile because the search thread reads them while the UI thread (Back, Home, onPause) and
	 * the timer thread (TimeoutTask) change them; running ends the outer search loop, done ends
	 * the Wi-Fi enable wait.
	 */
	volatile boolean running = true;
	volatile boolean done = false;
	boolean connected = false;

	/**
	 * Upper bound for searchSsid: TimeoutTask fires after this many milliseconds and calls
	 * finishSetup.
	 */
	private final int timeoutMs = 30000;

	/**
	 * Holds only weak references, so a queued message neither keeps the fragment or activity alive
	 * nor acts once either is gone.
	 */
	private static class FragmentHandler extends Handler {

		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<WifiButtonFragment> fragmentRef = null;

		FragmentHandler(MainActivity activity, WifiButtonFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<WifiButtonFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			WifiButtonFragment fragment = fragmentRef.get();

			if (activity == null || fragment == null) {
				return;
			}
			Log2.debug("WifiButtonFragment", "FragmentHandler.handleMessage() msg.what="
					+ msg.what);

			switch (msg.what) {
			// With no controller nothing is shown; a non-zero state rebuilds the error dialog, and
			// state 0 dismisses a shown one.
			case 3:
				if (fragment.dialogController == null
						|| fragment.dialogController.getState() != 0) {
					if (fragment.dialogController != null) {
						if (fragment.errorDialog != null) {
							fragment.dialogController.dismissDialog();
							fragment.errorDialog = null;
						}
						fragment.showErrorFragmentDialog();
					}
					break;
				} else if (fragment.errorDialog != null) {
					fragment.dialogController.dismissDialog();
					fragment.errorDialog = null;
				}
				break;
			case 5:
				AppState.setSelectedIndex(0); // Reset printer selection
				if (fragment.dialogController == null)
					return;
				fragment.dialogController.dismissDialog();
				fragment.errorDialog = null;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Hands msg to the main-thread handler; before onCreateView and after releaseResources the
	 * handler is null and the message is dropped.
	 */
	private boolean sendToHandler(Message msg) {
		boolean ret = false;

		if (fragmentHandler != null) {
			fragmentHandler.sendMessage(msg);
		}

		return ret;
	}

	DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {

		@Override
		public void onStateChanged() {
			Message msg = Message.obtain();
			msg.what = 3;
			sendToHandler(msg);

		}

		@Override
		public void onButtonClicked(int stateAtButtonClick, int whichButton) {
			// Every click first dismisses the error dialog through message 5. Only button 1 in
			// state 0 opens BootFragment, after a scan start and stop. Button 1 in state 1 sets
			// the activity flag and refreshes status instead.
			Message msg = Message.obtain();
			Class<? extends BaseFragment> newFragment = null;
			Bundle bundle = null;

			msg.what = 5;
			sendToHandler(msg);

			if (whichButton == 1) {
				switch (stateAtButtonClick) {
				case 0:
					startScan();
					stopScan();
					newFragment = BootFragment.class;
					break;

				case 1:
					setActivityFlag(true);
					refreshStatus();
					return;

				default:
					return;
				}
			}
			if (newFragment != null) {
				startFragment(newFragment, bundle);
			}
		}
	};

	/**
	 * Only the dialog listener is detached here; onPause stops the search through finishSetup.
	 * Clearing searchThread makes a finishing SsidSearchTask return without navigating.
	 */
	private void releaseResources() {

		if (dialogController != null) {
			dialogController.setListener(null);
			dialogController = null;
		}

		if (rootView != null) {
			rootView.setOnKeyListener(null);
		}

		fragmentHandler = null;

		searchThread = null;
		workerThread = null;
		inflater = null;
		container = null;
		rootView = null;
	}

	/**
	 * Blocks the calling thread. It schedules the timeout, collects the SSIDs of all connection
	 * entries and waits 5 s. It then runs case 0 (Wi-Fi on) and case 1 (SSID polling) until
	 * running is cleared, returning true only when a saved SSID was seen.
	 */
	private boolean searchSsid() {
		int count = 0;
		int cnt_number = 0;
		boolean ssidFound = false;

		Timer timeOutTimer = new Timer();
		// Repeats every timeoutMs until cancelled below; the first run already clears running and
		// done, so the loop ends soon after 30 s at the latest.
		timeOutTimer.scheduleAtFixedRate(new TimeoutTask(), this.timeoutMs,this.timeoutMs);
		connected = false;
		WifiNetwork mWifiNetwork = WifiNetwork.getInstance(activity);
		ConnectModel mConnectModel = ConnectModel.getInstance();
		ArrayList<ConnectModel.ConnectEntry> mConnectionEntryList = mConnectModel.getEntries();
		ArrayList<String> searchList = new ArrayList();
		for(int i = 0; i< mConnectionEntryList.size(); i++)
		{
			String ssid = mConnectionEntryList.get(i).getSsid();
			searchList.add(ssid);
		}
		try{
			Thread.sleep(5000);
		}catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		while (running) {
			switch (count) {
				case 0:
					SearchPrinter search = SearchPrinter.getInstance();
					// Stays in case 0 without advancing while a printer search is running.
					if(search.isSearching())
					{
						continue;
					}
					count++;
					// Gives case 1 twenty 100 ms waits: 21 lookups over about 2 s before the SSID
					// counts as not found.
					cnt_number = 20;
					Log2.debug("WifiButtonFragment", "Backup WifiNetwork-");
					mWifiNetwork.setWifiEnabled(true);

					if (!mWifiNetwork.isWifiEnabled()) {
						mWifiNetwork.setWifiEnabled(true);
						// Every 20 sleeps of 100 ms (about 2 s) without Wi-Fi, Wi-Fi is requested
						// again; at the fifth retry, about 10 s in, state 1 is set and both flags
						// end the search with no match.
						int enableCountdown = 20;
						int wifiem =0;
						while (!done) {
							if (dialogController == null) {
								dialogController = DialogController.getInstance();
							}

							if (mWifiNetwork.isWifiEnabled() == true) {
								done = true;
								continue;
							}
							enableCountdown--;
							if(enableCountdown == 0)
							{
								wifiem++;
								mWifiNetwork.setWifiEnabled(true);
								if( wifiem >= 5) {
									Log2.debug("WifiButtonFragment", "easySimpleStarted: Cannot Wi-Fi enabled.");
									dialogController.setState(1);
									running = false;
									done = true;
									ssidFound = false;
								}
								enableCountdown = 20;
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// Once Wi-Fi is on, the loop comes back in case 1; after the Wi-Fi failure
					// running is false and the loop ends.
					continue;
				case 1:
					if (mWifiNetwork.findMatchingSsid(activity,searchList) != null) {
						running = false;
						ssidFound = true;
						continue;
					}
					// When the countdown reaches 0, the controller gets state 1 and the search
					// ends with false.
					if (cnt_number == 0) {
						Log2.debug("WifiButtonFragment", "easySimpleStarted: SSID not found.");
						if (dialogController == null) {
							dialogController = DialogController.getInstance();
						}
						dialogController.setState(1);
						running = false;
						ssidFound = false;
						continue;
					}
					cnt_number--;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					continue;
			}
		}
		// Cancels the repeating timeout on every way out of the loop.
		timeOutTimer.cancel();
		Log2.debug("WifiButtonFragment", "easySimpleStarted END: ret = " + String.valueOf(ssidFound));
		return ssidFound;
	}

	/**
	 * Stops searchSsid from any thread: running ends the outer loop and done ends the Wi-Fi wait.
	 * onPause and TimeoutTask call it.
	 */
	private void finishSetup() {
		Log2.debug("WifiButtonFragment", "easySimpeEnd() called");

		running = false;
		done = true;
	}

	/**
	 * Needs inflater, container and dialogController from onCreateView; only one error dialog
	 * exists at a time.
	 */
	private void showErrorFragmentDialog() {
		Log2.debug("WifiButtonFragment", "showErrorFragmentDialog() called.");

		if (errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			View view1 = inflater.inflate(R.layout.fragment_error, container, false);

			View dialogLayout = dialogController.bindViews(view1);

			builder.setView(dialogLayout);
			errorDialog = builder.create();

			dialogController.showDialog(errorDialog);
		} else {
			Log2.debug("WifiButtonFragment", "This dialog is already displayed.");
		}

	}

	private void dismissDialogs() {
		if (dialogController != null) {
			dialogController.dismissDialog();
		}

		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log2.debug("WifiButtonFragment", "onCreateView called.");
		rootView = inflater.inflate(R.layout.fragment_wifibutton, container, false);
		this.inflater = inflater;
		this.container = container;

		activity = getMainActivity();

		dialogController = DialogController.getInstance();
		dialogController.setListener(dialogListener);

		TextView textListNumber_1 = (TextView) rootView.findViewById(R.id.tv_list_number_1);
		TextView textListNumber_2 = (TextView) rootView.findViewById(R.id.tv_list_number_2);
		TextView textWifiText_1 = (TextView) rootView.findViewById(R.id.wifibutton_text1);
		TextView textWifiText_2 = (TextView) rootView.findViewById(R.id.wifibutton_text2);
		TextView textWifiText_3 = (TextView) rootView.findViewById(R.id.wifibutton_text3);

		float textSize = textWifiText_1.getTextSize();
		float set_layout_textsize_text = (textSize + 8.0F);
		textListNumber_1.setTextSize(TypedValue.COMPLEX_UNIT_PX, set_layout_textsize_text * this.getScale());
		textListNumber_2.setTextSize(TypedValue.COMPLEX_UNIT_PX, set_layout_textsize_text * this.getScale());
		textWifiText_1.setTextSize(TypedValue.COMPLEX_UNIT_PX, set_layout_textsize_text * this.getScale());
		textWifiText_2.setTextSize(TypedValue.COMPLEX_UNIT_PX, set_layout_textsize_text * this.getScale());
		textWifiText_3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (set_layout_textsize_text * 3.0F / 2.0F) * this.getScale());

		String wifiString1 = getMainActivity().getString(R.string.connectLine1);
		String wifiString2 = getMainActivity().getString(R.string.connectLine2);

		// Splits each string after its first period into number and text; for example, "1. Press"
		// gives "1." and " Press". With no period the index is 0, so the number is empty and the
		// whole string becomes the text.
		int indexSplitString1 = wifiString1.indexOf(".") + 1;
		int indexSplitString2 = wifiString2.indexOf(".") + 1;

		textListNumber_1.setText(wifiString1.substring(0, indexSplitString1));
		textWifiText_1.setText(wifiString1.substring(indexSplitString1, wifiString1.length()));

		textListNumber_2.setText(wifiString2.substring(0, indexSplitString2));
		textWifiText_2.setText(wifiString2.substring(indexSplitString2, wifiString2.length()));

		fragmentHandler = new FragmentHandler(activity, this);

		// The handler is created before the search thread starts, so sendToHandler has a target
		// from the search's first step.
		searchThread = new Thread(new SsidSearchTask());
		searchThread.start();

		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						Log2.debug("WifiButtonFragment", "BackKey Event");
						// Stops the search and takes the same not-found path as the search task:
						// clears printers, saves false for key 15, and sets connected only when
						// the replace text is non-empty. The search task, told so, skips its own.
						searchThread = null;
						running = false;
						done = true;

						AppState.getMainActivity().clearPrinters();
						SettingsManager2.getInstance().saveBoolean(15, false);
						if (AppState.getReplaceText().equals("")) {
							AppState.setConnected(false);
						} else {
							AppState.setConnected(true);
						}

						startFragment(HomeFragment.class, null);
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_HOME) {
						done = true;
						running = false;
						System.gc();
					}
				}

				return false;
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log2.debug("WifiButtonFragment", "onResume called");

		if (getMainActivity() != null) {
			activity = getMainActivity();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log2.debug("WifiButtonFragment", "onPause called.");
		dismissDialogs();
		// Leaving the screen stops the search through the flags.
		finishSetup();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log2.debug("WifiButtonFragment", "onDestroy called");

		dismissDialogs();
		releaseResources();

		System.gc();
	}

	class TimeoutTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread and only sets the volatile flags.
		 */
		public void run() {
			finishSetup();
		}
	}

	class SsidSearchTask implements Runnable {
		/**
		 * Runs searchSsid on searchThread and then applies the result. On a match it shows
		 * progress, clears printers and marks connected. Otherwise it takes the same not-found
		 * path as the back key. Both cases then open HomeFragment.
		 */
		public void run() {
			boolean ret = searchSsid();
			if (searchThread == null) {
				return; // Back, or the screen's end, has already left this screen
			}

			if (ret == true) {
				showProgress();
				AppState.getMainActivity().clearPrinters();
				AppState.setConnected(true);
			} else {
				AppState.getMainActivity().clearPrinters();
				SettingsManager2.getInstance().saveBoolean(15, false);
				if (AppState.getReplaceText().equals("")) {
					AppState.setConnected(false);
				} else {
					AppState.setConnected(true);
				}
			}
			startFragment(HomeFragment.class, null);

		}
	}
}
