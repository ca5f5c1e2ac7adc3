/*
 * Runs the screen that connects the printer to a WiFi router. It builds the view, registers
 * listeners with the NpaCommand, DialogController and DirectTimer singletons, and turns their
 * events, button clicks and timeout runnables into numbered Message codes for FragmentHandler on
 * the main thread. Code 11 starts WifiConnectTask on a background thread, which waits for the
 * phone's WiFi to reach the stored SSID and then navigates to HomeFragment. The DirectTimer
 * timeout goes through DirectTimerHandler to a dialog that finishes the activity. onDestroy
 * dismisses the dialogs and calls releaseResources, which unhooks every listener and clears
 * connecting so the task loop exits.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.SearchPrinter;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

/**
 * Fragment for the WPS connection of the printer to a WiFi router.
 */
public class WpsFragment extends BaseFragment {

	/**
	 * DirectTimer singleton; its timeout listener is set in onCreateView and cleared in
	 * releaseResources.
	 */
	private DirectTimer wpsManager;
	private TextView backButton;
	/**
	 * Runnable last scheduled on timeoutHandler; releaseResources removes it so it cannot fire
	 * after teardown.
	 */
	private Runnable timeoutRunnable;

	private MainActivity activity = null;
	/**
	 * Target of postToHandler; while it is null, before onCreateView creates it or after
	 * onDestroy, posted messages are silently dropped.
	 */
	private FragmentHandler fragmentHandler = null;		// Handler for this fragment
	private DirectTimerHandler directTimerHandler = null;	// Handler for DirectTimer messages
	private View rootView = null;

	/**
	 * DialogController singleton shared with the rest of the app; wpsListener receives its
	 * callbacks until releaseResources detaches it.
	 */
	DialogController uiManager = null;
	LayoutInflater inflater = null;
	ViewGroup container = null;

	private ImageView routerImage = null;
	private TextView statusText = null;
	private TextView findRouterText = null;
	private ImageView findRouterImage = null;
	private ProgressBar progressBar = null;

	/**
	 * Created on the main thread each time the connect flow starts or is retried, so the timeout
	 * runnables run on the main thread.
	 */
	private Handler timeoutHandler = null;

	/**
	 * 0 until the connect flow starts and 1 afterwards; it selects what a click on the find-router
	 * image does.
	 */
	private int wpsState = 0;
	private Thread connectThread = null;
	/**
	 * Volatile because the main thread clears it through isPaused while WifiConnectTask reads it
	 * on its own thread.
	 */
	private volatile boolean connecting = true;
	/**
	 * While true, both the back button and the back key ignore navigation.
	 */
	private boolean busy = false;

	NpaCommand wpsClient = null;

	private AlertDialog errorDialog = null;
	private AlertDialog easySetupCancelDialog = null;
	private AlertDialog directTimeoutDialog = null;

	/**
	 * Fragment whose start failed in navigateTo; onResume retries it, but only when the app is
	 * online.
	 */
	Class<? extends BaseFragment> pendingFragment = null;

	/**
	 * Forwards dialog state changes and button clicks to the fragment handler.
	 */
	DialogController.ErrorListener wpsListener = new DialogController.ErrorListener() {
		// Posts code 3, which makes FragmentHandler close the error dialog when the controller
		// state is 0 and rebuild it otherwise.
		@Override
		public void onStateChanged() {
			Message msg = Message.obtain();
			msg.what = 3;
			postToHandler(msg);
		}

		@Override
		public void onButtonClicked(int id, int button) {
			Message msg = Message.obtain();

			// Any button other than 1 posts code 5, which resets the selected index and closes the
			// dialog. For button 1, id 0 restarts the scan and posts 9, which FragmentHandler's
			// default branch ignores. Id 1 is handled below, and other ids post nothing.
			if (button != 1) {
				msg.what = 5;
			} else {
				switch (id) {
				case 0:
					stopScan();
					startScan();
					msg.what = 9;
					break;
				case 1:
					msg.what = 5;
					postToHandler(msg);
					setActivityFlag(true);
					refreshStatus();
					// Returns here so the message already posted is not sent a second time by the
					// post after the switch.
					return;
				default:
					return;
				}
			}
			postToHandler(msg);
		}
	};

	NpaCommand.NpaCallback wpsCallback = new NpaCommand.NpaCallback() {
		// Command responses are ignored; only events drive this screen.
		@Override
		public void onResponse(int cid, String[] param, int[] status, boolean[] irresponsible) {
		}

		@Override
		public void onEvent(String path, String data) {
			int id = ControlPath.pathToId(path);
			Message msg = Message.obtain();

			// Only an event whose path maps to id 8 matters. It becomes code 10, so the command
			// queue work and the cancel dialog run on the handler's thread.
			if (id == 8) {
				msg.what = 10;
				postToHandler(msg);
			}
		}
	};

	/**
	 * Constructor. Assigns the class name to {@link BaseFragment#tag}.
	 */
	public WpsFragment() {
		tag = "WpsFragment";
	}

	/**
	 * Interacts with the Main thread.
	 *
	 * @param msg Message to be sent to the Main thread.
	 * @return false.
	 */
	private boolean postToHandler(Message msg) {
		// The result is always false and no caller uses it.
		if (fragmentHandler != null) {
			fragmentHandler.sendMessage(msg);
		}

		return false;
	}

	/**
	 * Dismisses all currently displayed dialogs.
	 */
	private void dismissDialogs() {
		// Each dialog field is nulled after dismissal so the matching show method will build a
		// fresh dialog next time.
		if (uiManager != null) {
			uiManager.dismissDialog();
		}

		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}

		if (directTimeoutDialog != null) {
			directTimeoutDialog.dismiss();
			directTimeoutDialog = null;
		}

		if (easySetupCancelDialog != null) {
			easySetupCancelDialog.dismiss();
			easySetupCancelDialog = null;
		}
	}

	/**
	 * Discards resources for the WPS connection.
	 */
	private void releaseResources() {
		// Detaching the callbacks and listeners stops the long-lived singletons from calling back
		// into this destroyed fragment.
		if (wpsClient != null) {
			wpsClient.removeCallback(wpsCallback);
			wpsClient = null;
		}

		if (uiManager != null) {
			uiManager.setListener(null);
			uiManager = null;
		}

		if (wpsManager != null) {
			wpsManager.setListener(null);
			wpsManager = null;
		}

		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
			timeoutHandler = null;
		}

		if (connectThread != null) {
			// Clears connecting so WifiConnectTask leaves its loops at its next check; the thread
			// is not joined, only forgotten.
			isPaused();
			connectThread = null;
		}

		if (routerImage != null) {
			routerImage.setImageDrawable(null);
			routerImage = null;
		}

		// The key listener is removed before rootView is dropped below.
		if (rootView != null) {
			rootView.setOnKeyListener(null);
		}

		fragmentHandler = null;
		directTimerHandler = null;
		inflater = null;
		container = null;
		rootView = null;
	}

	/**
	 * Displays a dialog to let the user confirm cancellation of Easy setup.
	 */
	private void showEasySetupCancelDialog() {
		Log2.debug("WpsFragment", "showEasySetupCancelEndDialog() called.");
		TextView messageView = null;
		TextView titleView = null;

		// Builds the dialog at most once; a second call while it exists only logs.
		if (easySetupCancelDialog == null) {
			// rootView is re-inflated when absent because the layout_about_root view is taken from
			// it.
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.fragment_wps, this.container, false);
			}

			ViewGroup vgParent = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
			View innerView = inflater.inflate(R.layout.custom_alert, vgParent);

			// Set the title
			titleView = (TextView) innerView.findViewById(R.id.title);
			messageView = (TextView) innerView.findViewById(R.id.message);
			// The title is 1.25 times the message size, for example a 40 px message gives a 50 px
			// title.
			double textSize = messageView.getTextSize() * 1.25;
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
			titleView.setGravity(Gravity.CENTER);
			titleView.setText(R.string.easy_setup_cancel_title);

			// Set the message
			messageView.setGravity(Gravity.LEFT);
			MainActivity.Printer status = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());

			// A missing printer entry or an available printer gets the standard text; otherwise
			// the no-LCD variant is shown.
			if ((status == null) || (status.isAvailable() == true)) {
				messageView.setText(R.string.easy_setup_cancel_msg);
			} else {
				messageView.setText(R.string.easy_setup_cancel_msg_no_lcd);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

			easySetupCancelDialog = builder
				.setView(innerView)
				.setCancelable(false)
				.setPositiveButton(activity.getResources().getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cleared so the dialog can be built again. The activity then finishes
							// 500 ms later through a handler on the main looper.
							easySetupCancelDialog = null;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									activity.finish();
								}
							}, 500);
						}
					}).show();
		} else {
			Log2.debug("WpsFragment", "This dialog is already displayed.");
		}
	}

	/**
	 * Displays a dialog in case of connection error.
	 */
	private void showErrorFragmentDialog19() {
		Log2.debug("WpsFragment", "showErrorFragmentDialog() called.");

		// The view is bound by uiManager.bindViews and shown through uiManager, so the
		// controller's dismissDialog can close it later in handler codes 3 and 5.
		if (errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			View dialogView = inflater.inflate(R.layout.fragment_error, this.container, false);
			builder.setView(uiManager.bindViews(dialogView));

			errorDialog = builder.create();
			uiManager.showDialog(errorDialog);
		} else {
			Log2.debug("WpsFragment", "This dialog is already displayed.");
		}
	}

	/**
	 * Creates the {@link View} hierarchy associated with this fragment.
	 *
	 * @param inflater {@link LayoutInflater} the XML file for this layout into
	 *                 various UI elements.
	 * @param container A parent UI component.
	 * @param savedInstanceState Input data in the case where the view is recreated
	 *                           from saved state.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {
		Log2.debug("WpsFragment", "onCreateView called.");

		System.gc();
		setProgressBar(true);

		this.inflater = inflater;
		this.container = container;
		this.activity = getMainActivity();

		uiManager = DialogController.getInstance();
		// The listener is attached before any dialog can appear, so state changes reach
		// FragmentHandler once it exists.
		uiManager.setListener(wpsListener);
		rootView = inflater.inflate(R.layout.fragment_wps, this.container, false);

		wpsClient = NpaCommand.getInstance();
		// Registered here and removed in releaseResources, so events arrive only while this view
		// lives.
		wpsClient.addCallback(wpsCallback);

		backButton = (TextView) rootView.findViewById(R.id.tv_backbtn);
		routerImage = (ImageView) rootView.findViewById(R.id.wps_image);
		statusText = (TextView) rootView.findViewById(R.id.wps_text);
		findRouterText = (TextView) rootView.findViewById(R.id.tv_find_router);
		findRouterImage = (ImageView) rootView.findViewById(R.id.iv_find_router);
		progressBar = (ProgressBar) rootView.findViewById(R.id.wps_progress);
		progressBar.setVisibility(View.INVISIBLE);
		TextView tvTitle = (TextView) rootView.findViewById(R.id.wps_title);

		// Online shows the Easy setup title. Offline switches to the network-and-password title
		// and hides the progress row.
		if (AppState.isOffline() == false) {
			tvTitle.setText(R.string.easysetup);
		} else {
			// Show the network name and password title and hide
			// the Easy Setup progress
			tvTitle.setText(R.string.net_and_pass);

			LinearLayout imageView = (LinearLayout) rootView.findViewById(R.id.ll_easysetup_progress);
			imageView.setVisibility(View.GONE);
		}

		// The title grows by 12 px and the small text is 3/5 of that, both then multiplied by
		// getScale(). For example, 30 px becomes 42 px for the title and 25.2 px for the small
		// text.
		float textSize = tvTitle.getTextSize() + 12.0F;
		float smallText = 3.0F * textSize / 5.0F;
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
		findRouterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								   smallText * getScale());
		AppUtils.applyRoundBorderOnLayout(findRouterText,
			getResources().getColor(R.color.brand_trade));

		statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							   smallText * getScale());
		TextView progressText1 = (TextView) rootView.findViewById(R.id.progress_text1);
		TextView progressText2 = (TextView) rootView.findViewById(R.id.progress_text2);
		TextView progressText3 = (TextView) rootView.findViewById(R.id.progress_text3);
		progressText1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								  smallText * getScale());
		progressText2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								  smallText * getScale());
		progressText3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								  smallText * getScale());

		// When the column limit is 3, the value set by the online find-router click before it
		// opens PrivacyPolicyFragment, the connect flow starts at once, just like the offline
		// click path below.
		if (AppState.getColumnLimit() == 3) {
			backButton.setVisibility(View.INVISIBLE);
			wpsClient = NpaCommand.getInstance();

			// The queue is cleared first, so only this sequence runs: subscription 52/7, command
			// 6, whatever refresh() queues, then command 54.
			wpsClient.clearCommandQueue();
			wpsClient.queueSubscriptionCommand(52, 7, getErrorMessage());
			wpsClient.queueCommand(6, getErrorMessage());

			refresh();

			wpsClient.queueCommand(54, getErrorMessage());

			showMessage(null);
			AppState.getMainActivity().setSsidB(null);
			// From now on, image clicks take the retry branch.
			wpsState = 1;
			routerImage.setImageResource(R.drawable.routerconnection);
			statusText.setText(R.string.wps_connect);
			findRouterText.setVisibility(View.INVISIBLE);
			findRouterImage.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);

			timeoutHandler = new Handler();
			// After 15000 ms it stops the client, clears the error and the SSID, and posts code
			// 11, which starts WifiConnectTask.
			timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					wpsClient = NpaCommand.getInstance();
					SearchPrinter streamer = SearchPrinter.getInstance();

					if (wpsClient != null) {
						wpsClient.stop();
					}

					clearError();
					streamer.setSsid((String)null);

					timeoutHandler.removeCallbacks(timeoutRunnable);

					Message msg = Message.obtain();
					msg.what = 11;

					postToHandler(msg);
				}
			};

			timeoutHandler.postDelayed(timeoutRunnable, 15000);
		}

		// Click handler for the find-router image
		findRouterImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// State 0 online sets the column limit to 3 and leaves for the privacy policy
				// screen. State 0 offline starts the flow here with the same steps as above.
				if (wpsState == 0) {

					if (AppState.isOffline() == false) {
						AppState.setColumnLimit(3);

						navigateTo(PrivacyPolicyFragment.class, null);
					} else {
						backButton.setVisibility(View.INVISIBLE);
						wpsClient = NpaCommand.getInstance();

						wpsClient.clearCommandQueue();

						wpsClient.queueSubscriptionCommand(52, 7, getErrorMessage());
						wpsClient.queueCommand(6, getErrorMessage());

						refresh();
						wpsClient.queueCommand(54, getErrorMessage());
						showMessage(null);
						AppState.getMainActivity().setSsidB(null);
						wpsState = 1;

						routerImage.setImageResource(R.drawable.routerconnection);
						statusText.setText(R.string.wps_connect);
						findRouterText.setVisibility(View.INVISIBLE);
						findRouterImage.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.VISIBLE);

						timeoutHandler = new Handler();
						timeoutRunnable = new Runnable() {
							@Override
							public void run() {
								wpsClient = NpaCommand.getInstance();
								SearchPrinter streamer = SearchPrinter.getInstance();

								if (wpsClient != null) {
									wpsClient.stop();
								}

								clearError();
								streamer.setSsid((String)null);

								timeoutHandler.removeCallbacks(timeoutRunnable);

								Message msg = Message.obtain();
								msg.what = 11;

								postToHandler(msg);
							}
						};

						timeoutHandler.postDelayed(timeoutRunnable, 15000);
					}
				} else if (wpsState == 1) {
					routerImage.setImageResource(R.drawable.routerconnection);
					statusText.setText(R.string.wps_connect);
					findRouterText.setVisibility(View.INVISIBLE);
					findRouterImage.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					wpsClient = NpaCommand.getInstance();
					SearchPrinter streamer = SearchPrinter.getInstance();

					if (wpsClient != null) {
						wpsClient.stop();
					}

					clearError();
					streamer.setSsid((String)null);

					timeoutHandler = new Handler();
					timeoutRunnable = new Runnable() {
						@Override
						public void run() {
							timeoutHandler.removeCallbacks(timeoutRunnable);

							Message msg = Message.obtain();
							msg.what = 11;

							postToHandler(msg);
						}
					};

					timeoutHandler.postDelayed(timeoutRunnable, 4000);
				}
			}
		});

		// Created after the listeners are registered; any message they post before this point is
		// dropped by postToHandler.
		fragmentHandler = new FragmentHandler(activity, this);

		// Scan mode 0 means it is unset. The GL maximum texture size is stored only when nonzero,
		// so a zero result leaves 0 and the query repeats on the next creation.
		if (AppState.getScanMode() == 0) {
			fragmentHandler.post(new Runnable() {
				@Override
				public void run() {
					int texSize[] = new int[1];

					GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, texSize, 0);

					if (texSize[0] != 0) {
						AppState.setScanMode(texSize[0]);
					}
				}
			});
		}

		wpsManager = DirectTimer.getInstance();
		// The null check is needed because the timer can fire before directTimerHandler is created
		// below or after releaseResources clears it.
		wpsManager.setListener(new DirectTimer.TimeoutListener() {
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

		wpsManager.requestResend();

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button first disables AppState, then navigates with no bundle, unless
				// busy.
				if (busy == false) {
					AppState.setEnabled(false);
					navigateWithBundle(null);
				}
			}
		});

		// For onKeyListener processing
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();

		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						// The back key is always consumed, even when the back button is hidden
						// during the connect flow, so the system back action cannot leave the
						// screen then.
						if ((busy == false) && (backButton.getVisibility() == View.VISIBLE)) {
							AppState.setEnabled(false);
							navigateWithBundle(null);
						}
						return true;
					default:
						break;
					}
				}

				return false;
			}
		});

		return rootView;
	}

	/**
	 * Navigates to the fragment specified, or remembers it to be started
	 * on resume if it could not be started now.
	 *
	 * @param name Class name of the fragment to be navigated to.
	 * @param bundle Data to be passed to the starting fragment.
	 */
	void navigateTo(Class<? extends BaseFragment> name, Bundle bundle) {
		// When startFragment reports failure, the target is kept and retried in onResume.
		if (startFragment(name, bundle) == false) {
			pendingFragment = name;
		}
	}

	/**
	 * Sets the field connecting to false, which ends the connection task loop.
	 */
	public void isPaused() {
		connecting = false;
	}

	/**
	 * Updates the screen on return from another screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log2.debug("WpsFragment", "onResume called.");
		if (getMainActivity() != null) {
			activity = getMainActivity();
		}

		// Online mode clears the activity flag and marks the state cancelled; onDestroy reverses
		// both.
		if (AppState.isOffline() == false) {
			setActivityFlag(false);
			AppState.setCancelled(true);

			if (pendingFragment != null) {
				navigateTo(pendingFragment, null);
				pendingFragment = null;
			}
		}
	}

	/**
	 * Logs the pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log2.debug("WpsFragment", "onPause called.");
	}

	/**
	 * Performs housekeeping.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log2.debug("WpsFragment", "onDestroy called.");

		// Restores the activity flag and the cancelled state set in onResume.
		if (AppState.isOffline() == false) {
			setActivityFlag(true);
			AppState.setCancelled(false);
		}

		// Nulled before the dialogs close, so any listener message raised while they close is
		// dropped instead of re-showing the error dialog.
		fragmentHandler = null;
		dismissDialogs();
		releaseResources();
		System.gc();
	}

	/**
	 * A class for handling data stored in the handler.
	 */
	private static class FragmentHandler extends Handler {

		/**
		 * This is the weak reference to the activity.
		 */
		private WeakReference<MainActivity> activityRef = null;

		/**
		 * This is the weak reference to the WpsFragment.
		 */
		private WeakReference<WpsFragment> fragmentRef = null;

		/**
		 * Constructor.
		 *
		 * @param activity Reference to the activity.
		 * @param fragment Reference to the WpsFragment.
		 */
		FragmentHandler(MainActivity activity, WpsFragment fragment) {
			// Weak references let queued messages outlive the fragment without keeping it or the
			// activity in memory.
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<WpsFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			WpsFragment fragment = fragmentRef.get();

			// A message that arrives after either object has been collected is ignored.
			if ((activity == null) || (fragment == null)) {
				return;
			}

			Log2.debug("WpsFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

			switch (msg.what) {
			// In state 0 the error dialog is closed if it is shown. In any other state, an
			// existing dialog is closed and a freshly bound one replaces it.
			case 3:
				if ((fragment.uiManager != null) &&
					(fragment.uiManager.getState() == 0)) {
					if (fragment.errorDialog != null) {
						fragment.uiManager.dismissDialog();
						fragment.errorDialog = null;
					}
				} else {
					if (fragment.uiManager != null) {
						if (fragment.errorDialog != null) {
							fragment.uiManager.dismissDialog();
							fragment.errorDialog = null;
						}

						fragment.showErrorFragmentDialog19();
					}

					return;
				}
				break;
			// The selected index is reset even when uiManager is already gone.
			case 5:
				AppState.setSelectedIndex(0);

				if (fragment.uiManager == null) {
					return;
				}

				fragment.uiManager.dismissDialog();
				fragment.errorDialog = null;
				break;
			// The client is fetched again if it was released. The queue is then replaced by two
			// subscriptions, and the cancel dialog is shown, whose OK finishes the activity.
			case 10:
				AppState.setColumnLimit(5);

				if (fragment.wpsClient == null) {
					fragment.wpsClient = NpaCommand.getInstance();

				}

				fragment.wpsClient.clearCommandQueue();
				fragment.wpsClient.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
				fragment.wpsClient.queueSubscriptionCommand(144, 8, fragment.getErrorMessage());
				fragment.showEasySetupCancelDialog();
				break;
			// Each code 11 clears the client, the error and the SSID, then starts a new thread;
			// the previous thread reference is simply overwritten.
			case 11:
				if (fragment.wpsClient == null) {
					fragment.wpsClient = NpaCommand.getInstance();
				}

				fragment.wpsClient.stop();
				fragment.clearError();

				SearchPrinter streamer2 = SearchPrinter.getInstance();
				streamer2.setSsid((String)null);

				fragment.connectThread = new Thread(fragment.new WifiConnectTask());
				fragment.connectThread.start();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handler class for sending and receiving data.
	 */
	private static class DirectTimerHandler extends Handler {

		/**
		 * This is the weak reference to the activity.
		 */
		private WeakReference<MainActivity> activityRef = null;

		/**
		 * This is the weak reference to the WpsFragment.
		 */
		private WeakReference<WpsFragment> fragmentRef = null;

		/**
		 * Constructor.
		 *
		 * @param activity Reference to the activity.
		 * @param fragment Reference to the WpsFragment.
		 */
		DirectTimerHandler(MainActivity activity, WpsFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<WpsFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			final MainActivity activity = activityRef.get();
			WpsFragment fragment = fragmentRef.get();

			if ((activity == null) || (fragment == null)) {
				return;
			}

			Log2.debug("WpsFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

			switch (msg.what) {
			case 1:
				// The time-over dialog's OK button reads the activity from the weak reference at
				// click time, so a collected activity is not finished.
				fragment.directTimeoutDialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.alert_direct_timeover_title)
					.setMessage(R.string.alert_direct_timeover_message)
					.setPositiveButton(activity.getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MainActivity activity = activityRef.get();

								if (activity != null) {
									activity.finish();
								}
							}
						})
					.show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Task that waits for the WiFi connection to the network name (SSID)
	 * stored in AppState and then returns to the home screen.
	 */
	class WifiConnectTask implements Runnable {

		/*
		 * Implements run() for the WifiConnectTask class.
		 */
		@Override
		public void run() {

			// The target SSID is read from AppState. When it is null, WiFi is switched off for 5 s
			// and on for 5 s, then the task marks the app connected and goes home. Interrupts
			// during the sleeps are only printed.
			String strSsid = AppState.getTitle();
			WifiNetwork netManager = WifiNetwork.getInstance(activity);

			if (strSsid == null) {
				netManager.setWifiEnabled(false);

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				netManager.setWifiEnabled(true);

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				AppState.setConnected(true);
				AppState.setColumnLimit(3);
				navigateTo(HomeFragment.class, null);
				return;
			}

			// count holds consecutive failed connect attempts in one round; index2 counts
			// one-second SSID checks over the whole run and is never reset.
			int count = 0;
			int index2 = 0;
			boolean checkConnection = true;

			// The task runs once per start: every path out of this loop either returns or clears
			// connecting. The flag is also cleared by isPaused() during teardown, and it is also
			// checked inside the inner loops.
			while (connecting == true) {
				while (checkConnection == true && connecting == true) {
					// The connect call is retried every 100 ms while it returns -1. The sixth
					// failure in a row (count 6 > 5) gives up after about 0.5 s of sleeps and goes
					// home.
					while (connecting == true && netManager.connectToScannedPrinter(activity) == -1) {
						Log2.debug("WpsFragment", "connectWifi Error");
						count++;

						if (count > 5) {
							Log2.debug("WpsFragment", "connection Change A false");
							stopScan();
							activity.clearPrinters();
							AppState.setConnected(true);
							navigateTo(HomeFragment.class, null);
							connecting = false;
							return;
						}

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Waits 1 s before checking the SSID, then stops if teardown cleared
					// connecting meanwhile.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (connecting == false) {
						return;
					}

					index2++;

					// Reaching the SSID ends the check loop. Otherwise the 21st failed check
					// (index2 = 21) gives up and goes home after roughly 21 s of waiting.
					if (netManager.isWifiConnected(activity, strSsid) == true) {
						Log2.debug("WpsFragment", "connection Change : " + strSsid);
						checkConnection = false;
						count = 0;
					} else if (index2 > 20) {
						Log2.debug("WpsFragment", "connection Change B false");
						stopScan();
						activity.clearPrinters();
						AppState.setConnected(true);
						AppState.setColumnLimit(3);
						navigateTo(HomeFragment.class, null);
						connecting = false;
						return;
					} else {
						// Resetting count gives each new round a fresh allowance of six connect
						// failures.
						count = 0;
					}
				}

				// Waits about 5 s (50 × 100 ms) in short slices, so clearing connecting ends the
				// wait within about 100 ms.
				for (count = 0; count < 50 && connecting == true; count++) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (connecting == false) {
					return;
				}

				stopScan();
				activity.clearPrinters();

				// Clears the saved string entries 23 and 24 and stores -1 in integer entry 24
				// before going home.
				SettingsManager2 settings = SettingsManager2.getInstance();
				settings.saveString(23, null);
				settings.saveString(24, null);
				settings.saveInt(24, -1);

				AppState.setConnected(true);
				// Clearing the flag ends the outer loop, so the task finishes after this single
				// navigation.
				connecting = false;
				AppState.setColumnLimit(3);

				navigateTo(HomeFragment.class, null);
			}
		}
	} // class WpsFragment.WifiConnectTask
}
