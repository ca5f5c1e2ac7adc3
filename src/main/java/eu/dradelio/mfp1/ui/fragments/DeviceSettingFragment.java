/*
 * Builds a device settings menu screen whose six clickable rows each open another fragment, while
 * the back button and the system back key call navigateWithBundle, and scales its text from the
 * title's size. It attaches listeners to two shared singletons, DialogController for the error
 * dialog and DirectTimer for a timeout, and turns their callbacks into Message codes handled by
 * two Handler subclasses on the thread that ran onCreateView. Those handlers reach the fragment
 * only through weak references and read and replace its dialog fields. onPause dismisses the
 * dialogs the fragment holds, and onDestroy does the same before detaching both listeners and
 * clearing fields so late callbacks find nothing to act on.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

public class DeviceSettingFragment extends BaseFragment 
{
	private MainActivity activity 				= null;
	private SettingsManager2 		deviceModel = null;
	private WifiNetwork			     networkMonitor	= null;
	private View													contentView = null;
	private float                             smallTextSize = (float)0.0;
	private int		                             		retryCount = 0;
	private FragmentHandler     fragmentHandler = null;
	private AlertDialog             errorDialog = null;
	private AlertDialog             timeoutDialog = null;
	private Thread                                				workerThread    = null;
	private boolean                 active = false;
	DialogController                								statusController = null;
	LayoutInflater													inflater = null;
	ViewGroup														container = null;
	private View                   									rootView;
	private DirectTimer												settingsManager;
	private DirectTimerHandler		directTimerHandler = null;
	private AlertDialog											confirmDialog = null;
	private Spinner													modeSpinner = null;

	public DeviceSettingFragment() { tag = "DeviseSettingFragment"; }

	/**
	 * Hands msg to fragmentHandler for processing on that handler's thread; once cancelAll has run
	 * the handler is null and the message is silently dropped.
	 */
	private boolean postMessage(Message msg)
	{
		if(fragmentHandler != null)
		{
			fragmentHandler.sendMessage(msg);
		}
		return false;
	}

	/**
	 * Static so that queued messages hold no strong reference to the fragment or activity; each
	 * message first resolves both weak references and is ignored if either has been collected.
	 */
	private static class FragmentHandler extends Handler
	{
		private WeakReference<MainActivity> 	activityRef = null;
		private WeakReference<DeviceSettingFragment> 		fragmentRef = null;

		FragmentHandler(MainActivity activity, DeviceSettingFragment fragment)
		{
			activityRef = new WeakReference<>(activity);
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			MainActivity activity = activityRef.get();
			DeviceSettingFragment fragment = fragmentRef.get();
			if (activity == null || fragment == null) {
				return;
			}

			Log2.debug("DeviseSettingFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

			switch (msg.what) {
				// Code 1 comes from onStateChanged. State 0 only closes an open error dialog; any
				// other state closes it and builds a new one, inflating a fresh view and passing
				// it through bindViews again.
				case 1:
					// ダイアログの状態変化時
					if (fragment.statusController != null
							&& fragment.statusController.getState() == 0) {
						// 放置時はダイアログを閉じる
						if (fragment.errorDialog != null) {
							fragment.statusController.dismissDialog();
							fragment.errorDialog = null;
						}
					} else {
						// エラー時はダイアログを再開する
						if (fragment.statusController != null) {
							// The field must be nulled before showErrorFragmentDialog22, which
							// builds a dialog only when errorDialog is null.
							if (fragment.errorDialog != null) {
								fragment.statusController.dismissDialog();
								fragment.errorDialog = null;
							}
							fragment.showErrorFragmentDialog22();
						}
					}
					break;

				// Code 3 comes from onButtonClicked: whatever button was pressed, AppState's
				// selected index is reset to 0 and the dialog is closed.
				case 3:
					// ダイアログのボタン
					AppState.setSelectedIndex(0);
					if (fragment.statusController != null) {
						fragment.statusController.dismissDialog();
						fragment.errorDialog = null;
					}
					break;
			}
		}
	}

	/**
	 * Registered on the shared DialogController in onCreateView and removed in cancelAll;
	 * onStateChanged only posts a message, leaving the dialog work to FragmentHandler.
	 */
	DialogController.ErrorListener statusListener = new DialogController.ErrorListener() {

		@Override
		public void onStateChanged() {
			// ダイアログの状態変化時
			Message msg = Message.obtain();
			msg.what = 1;
			postMessage(msg);
		}

		@Override
		public void onButtonClicked(int which, int state) {

			// The dismissal message is queued before any navigation below, so it is sent even when
			// the button leads to another fragment.
			Message msg = Message.obtain();
			msg.what = 3;
			postMessage(msg);

			Class<? extends BaseFragment> nextPage = null;

			// Only state 1 acts on the button: which 0 ends on BootFragment, which 1 calls
			// setActivityFlag(true) and refreshStatus and stays here; any other state or button
			// only closes the dialog.
			if(state == 1) {
				switch (which) {
					case 0:
						startScan();
						stopScan();
						nextPage = eu.dradelio.mfp1.ui.fragments.BootFragment.class;
						break;
					case 1:
						setActivityFlag(true);
						refreshStatus();
						break;
				}
			}
			if (nextPage != null) {
				startFragment(nextPage, null);
			}
		}
	};

	/**
	 * Same weak-reference pattern as FragmentHandler, for timeouts posted by the DirectTimer
	 * listener.
	 */
	private static class DirectTimerHandler extends Handler
	{
		private WeakReference<MainActivity> 	activityRef = null;
		private WeakReference<DeviceSettingFragment> 		fragmentRef = null;

		DirectTimerHandler(MainActivity activity, DeviceSettingFragment fragment)
		{
			activityRef = new WeakReference<>(activity);
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			MainActivity activity = activityRef.get();
			DeviceSettingFragment fragment = fragmentRef.get();
			if (activity == null || fragment == null) {
				return;
			}

			Log2.debug("DeviseSettingFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

			switch (msg.what) {
				case 1:
					Resources res = activity.getResources();
					// The dialog is kept in timeoutDialog so isPaused can dismiss it when the
					// screen leaves the foreground.
					fragment.timeoutDialog = new AlertDialog.Builder(activity)
							.setTitle(R.string.alert_direct_timeover_title)
							.setMessage(R.string.alert_direct_timeover_message)
							.setPositiveButton(res.getText(R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The activity is looked up again at click time
											// because it may have been collected since the dialog
											// opened; OK then finishes it.
											MainActivity owner = activityRef.get();
											if (owner != null) {
												owner.finish();
											}
										}
									}).show();
					break;

			}
		}
	}

	/**
	 * Breaks the links between the shared singletons and this fragment: with the DialogController
	 * listener removed and both handlers null, a later callback is dropped instead of touching
	 * released views. Must run after isPaused, which still needs statusController.
	 */
	private void cancelAll()
	{
		if(statusController != null) {
			statusController.setListener(null);
			statusController = null;
		}
		deviceModel = null;
		networkMonitor = null;
		contentView = null;
		fragmentHandler = null;
		workerThread = null;
		inflater = null;
		container = null;
		if(settingsManager != null) {
			// Detach from the shared DirectTimer so it no longer calls back into this fragment.
			settingsManager.setListener(null);
		}
		settingsManager = null;
		directTimerHandler = null;
		rootView = null;
	}

	/**
	 * Depends on activity, inflater, container and statusController from onCreateView. Builds a
	 * dialog only when none is held, uses the view returned by bindViews as its content, and shows
	 * it through statusController rather than directly.
	 */
	private void showErrorFragmentDialog22() {
		Log2.debug("DeviseSettingFragment", "showErrorFragmentDialog() called.");

		if (errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View errorView = inflater.inflate(eu.dradelio.mfp1.R.layout.fragment_error, container, false);
			builder.setView(statusController.bindViews(errorView));
			errorDialog = builder.create();
			statusController.showDialog(errorDialog);
		} else {
			// ダイアログがすでにObjectが存在した場合
			Log2.debug("DeviseSettingFragment", "This dialog is already displayed.");
		}
	}

	/**
	 * Closes the controller's dialog and each dialog this fragment holds, nulling every field so
	 * the second call from onDestroy after onPause skips them.
	 */
	private void isPaused()
	{
		if(statusController != null) {
			statusController.dismissDialog();
		}

		if(errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}

		if(timeoutDialog != null) {
			timeoutDialog.dismiss();
			timeoutDialog = null;
		}

		if(confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater 											inflater,
							  ViewGroup 															container,
							  Bundle 																savedInstanceState)
	{
		Log2.debug("DeviseSettingFragment", "onCreateView called.");

		System.gc();

		activity = getMainActivity();
		deviceModel = SettingsManager2.getInstance();
		networkMonitor = WifiNetwork.getInstance(activity);
	
		this.inflater = inflater;
		this.container = container;

		// The controller is a shared instance, so this replaces whatever listener it had;
		// FragmentHandler is created further down, and a state change before then is dropped by
		// postMessage.
		statusController = DialogController.getInstance();
		statusController.setListener(statusListener);

		rootView = inflater.inflate(R.layout.fragment_devicesetting2, container, false);
		contentView = rootView;

		TextView titleTextView     = (TextView) rootView.findViewById(R.id.tv_device_setting_title);
		TextView networkStatusView = (TextView) rootView.findViewById(R.id.tv_network_status);
		TextView wifiSetupView     = (TextView) rootView.findViewById(R.id.tv_wifi_setup_title);
		TextView gcpView     	   = (TextView) rootView.findViewById(R.id.tv_gcp_title);
		TextView airView     	   = (TextView) rootView.findViewById(R.id.tv_air_title);
		TextView printerView     	   = (TextView) rootView.findViewById(R.id.tv_utility_title);
		TextView fwupdateView      = (TextView) rootView.findViewById(R.id.tv_softupdate_title);

		// Sizes are pixels from getTextSize: the title grows by 12 px and body text is four fifths
		// of that. For a 36 px title, orgURLTextSize is 48 and orgBodyTextSize 38.4, each then
		// multiplied by getScale() and applied as COMPLEX_UNIT_PX.
		float orgTitleTextSize = titleTextView.getTextSize();
		float orgURLTextSize = orgTitleTextSize + (float)12.0;
		float orgBodyTextSize = (float)4.0 * orgURLTextSize / (float)5.0;
		smallTextSize = orgBodyTextSize;

		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgURLTextSize * getScale());

		networkStatusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgBodyTextSize * getScale());
		wifiSetupView.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgBodyTextSize * getScale());
		gcpView.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgBodyTextSize * getScale());
		airView.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgBodyTextSize * getScale());
		printerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgBodyTextSize * getScale());
		fwupdateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgBodyTextSize * getScale());

		// Created with the no-argument Handler constructor here, so its messages run on the looper
		// of the thread running onCreateView.
		fragmentHandler = new FragmentHandler(activity, this);

		LinearLayout llNetworkStatus = (LinearLayout) rootView.findViewById(R.id.ll_network_status);
		llNetworkStatus.setClickable(true);
		llNetworkStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(eu.dradelio.mfp1.ui.fragments.NetworkStatusFragment.class, null);
			}
		});

		LinearLayout llWifiSetup = (LinearLayout) rootView.findViewById(R.id.ll_wifi_setup);
		llWifiSetup.setClickable(true);
		llWifiSetup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(eu.dradelio.mfp1.ui.fragments.WifiSetupFragment.class, null);
			}
		});

		LinearLayout llGcp = (LinearLayout) rootView.findViewById(R.id.ll_gcp);
		llGcp.setClickable(true);
		llGcp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(eu.dradelio.mfp1.ui.fragments.GcpSettingFragment.class, null);
			}
		});

		LinearLayout llAir = (LinearLayout) rootView.findViewById(R.id.ll_airprint);
		llAir.setClickable(true);
		llAir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(eu.dradelio.mfp1.ui.fragments.AirPrintSettingFragment.class, null);
			}
		});

		LinearLayout llUtility = (LinearLayout) rootView.findViewById(R.id.ll_utility);
		llUtility.setClickable(true);
		llUtility.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(eu.dradelio.mfp1.ui.fragments.PrinterUtilityFragment.class, null);
			}
		});

		LinearLayout llUpdate = (LinearLayout) rootView.findViewById(R.id.ll_update);
		llUpdate.setClickable(true);
		llUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(eu.dradelio.mfp1.ui.fragments.FwupdateFragment.class, null);
			}
		});

		// DirectTimer is shared; its listener is replaced here and cleared in cancelAll.
		// directTimerHandler is created only after this, so a timeout arriving in between is
		// dropped by the null check.
		settingsManager = DirectTimer.getInstance();
		settingsManager.setListener(new DirectTimer.TimeoutListener() {
			@Override
			public void onTimeout() {
				// Runs on the timer's thread: only a message is posted here.
				Message msg = Message.obtain();
				msg.what = 1;
				if (directTimerHandler != null) directTimerHandler.sendMessage(msg);
			}
		});

		directTimerHandler = new DirectTimerHandler(activity, this);

		TextView backBtn = (TextView) rootView.findViewById(R.id.tv_backbtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateWithBundle(null);
			}
		});

		// The key listener fires only while rootView holds focus, so it must be focusable in touch
		// mode and request focus.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Testing ACTION_DOWN makes one press navigate once rather than again on key up;
				// returning true consumes the event so it is not handled further.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
					// システムのバックボタンが押された時の処理
					navigateWithBundle(null);
					return true;
				}

				return false;

			}
		});

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log2.debug("DeviseSettingFragment", "onResume called");

		// Keeps the previous activity reference when getMainActivity returns null.
		if(getMainActivity() != null)
		{
			activity = getMainActivity();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log2.debug("DeviseSettingFragment", "onPause called");
		isPaused();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log2.debug("DeviseSettingFragment", "onDestroy called");
		// Dialogs are closed before cancelAll drops statusController, which isPaused still uses.
		isPaused();
		cancelAll();
		System.gc();
	}


}
