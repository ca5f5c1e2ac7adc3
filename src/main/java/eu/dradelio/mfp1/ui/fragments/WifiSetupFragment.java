/*
 * Shows a Wi-Fi setup menu and sends each row tap to its own settings screen. The network row
 * first checks the coarse location permission and then the device location settings, and only then
 * opens the SSID list. Results from the permission request, the settings resolution activity, the
 * shared DialogController and the DirectTimer become Messages. Two static Handler subclasses
 * handle those Messages on the main thread and hold the activity and fragment only weakly.
 * pendingMessageWhat carries the intended next step across these asynchronous steps and is reset
 * to 0 whenever it is read.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

public class WifiSetupFragment extends BaseFragment {

	private static final String				TAG							= "WifiSettingFragment";

	/**
	 * Request codes that choose the text of the manual-permission dialog. The code shown here only
	 * ever requests REQUEST_CODE_REQ_PMS_LOCATION.
	 */
	private static final int				REQUEST_CODE_REQ_PMS_LOCATION	= 100;
	private static final int				REQUEST_CODE_REQ_PMS_STORAGE	= 101;
	private static final int				REQUEST_CODE_REQ_PMS_CONTACTS	= 102;
	/**
	 * Request code for the location-settings resolution that isPaused starts. onActivityResult
	 * matches it to decide whether to post the pending message.
	 */
	private static final int				REQUEST_CODE_LOCATION		= 200;

	/**
	 * MSG_SHOW_DIALOG has the same value, 1, as MSG_STATE_CHANGED, but it is only sent to
	 * DirectTimerHandler, so the two values are never compared in the same switch.
	 */
	private static final int				MSG_STATE_CHANGED			= 1;
	private static final int				MSG_BUTTON_CLICK			= 3;
	private static final int				MSG_START_SSID_SCANNED		= 10;
	private static final int				MSG_SHOW_DIALOG				= 1;

	private MainActivity					activity					= null;
	private SettingsManager2				settingsStore				= null;
	private WifiNetwork					networkHelper				= null;

	private View							rootView					= null;
	private View							wifiSetupView;
	private float							textScale					= 0.0f;

	private int								pendingCount				= 0;

	private FragmentHandler					fragmentHandler				= null;

	private AlertDialog					errorDialog					= null;
	private AlertDialog					rejectedDialog				= null;
	private AlertDialog					directTimeoutDialog			= null;
	private AlertDialog 					permissionDialog			= null;

	private Thread timerThread = null;

	private boolean						active						= false;

	DialogController					dialogController			= null;
	LayoutInflater						layoutInflater				= null;
	ViewGroup							container					= null;

	private DirectTimer					connectionManager			= null;
	private DirectTimerHandler			directTimerHandler			= null;

	private Spinner						spinner						= null;

	/**
	 * Message code to post once the permission and location checks pass. 0 means nothing is
	 * pending, and FragmentHandler has no case for 0, so posting it does nothing.
	 */
	private int							pendingMessageWhat			= 0;

	private final String[]				locationPermissions			= new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };
	private LocationRequest				locationRequest				= null;
	private LocationSettingsRequest	settingsRequest		= null;
	private Task<LocationSettingsResponse> settingsTask	= null;

	/**
	 * Built in onCreateView with the no-argument Handler constructor, so it runs on the main
	 * thread. The weak references let the activity and fragment be collected while messages are
	 * still queued.
	 */
	private static class FragmentHandler extends Handler {

		private WeakReference<MainActivity>	activityRef		= null;
		private WeakReference<WifiSetupFragment>	fragmentRef		= null;

		FragmentHandler(MainActivity activity, WifiSetupFragment fragment) {
			super();

			this.activityRef = new WeakReference<MainActivity>(activity);
			this.fragmentRef = new WeakReference<WifiSetupFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = this.activityRef.get();
			WifiSetupFragment fragment = this.fragmentRef.get();
			// If either object has been collected, the message is dropped without side effects.
			if (activity == null || fragment == null) {
				return;
			}
			Log2.debug(TAG, "FragmentHandler.handleMessage() msg.what=" + msg.what);

			switch (msg.what) {
				case MSG_STATE_CHANGED:
					// A non-zero controller state means an error is active. Any existing error
					// dialog is closed and cleared so that showErrorFragmentDialog18 builds a new
					// one bound to the current state. State 0 only closes the dialog.
					if ((fragment.dialogController != null) && (fragment.dialogController.getState() != 0)) {
						if ((fragment.errorDialog != null)) {
							fragment.dialogController.dismissDialog();
							fragment.errorDialog = null;
						}
						fragment.showErrorFragmentDialog18();
					}
					else {
						if ((fragment.dialogController != null) && (fragment.errorDialog != null)) {
							fragment.dialogController.dismissDialog();
							fragment.errorDialog = null;
						}
					}
					break;
				case MSG_BUTTON_CLICK:
					// Resets the selected index and closes the error dialog. The listener's
					// onButtonClicked decides which screen comes next.
					AppState.setSelectedIndex(0);
					if (null == fragment.dialogController) {
						break;
					}
					fragment.dialogController.dismissDialog();
					fragment.errorDialog = null;
					break;
				case MSG_START_SSID_SCANNED:
					// Reached when pendingMessageWhat held 10 (pageNum in onCreateView) and both
					// the permission check and the location settings check passed.
					AppState.setEnabled(true);
					AppState.setOffline(true);
					fragment.startFragment(SsidListFragment.class, null);
					break;
			}
		}
	};

	/**
	 * Shows the time-over dialog when DirectTimer reports a timeout. Its OK button finishes the
	 * whole activity.
	 */
	private static class DirectTimerHandler extends Handler {

		private WeakReference<MainActivity>	activityRef		= null;
		private WeakReference<WifiSetupFragment>	fragmentRef		= null;

		DirectTimerHandler(MainActivity activity, WifiSetupFragment fragment) {
			super();

			this.activityRef = new WeakReference<MainActivity>(activity);
			this.fragmentRef = new WeakReference<WifiSetupFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = this.activityRef.get();
			WifiSetupFragment fragment = this.fragmentRef.get();
			if (activity == null || fragment == null) {
				return;
			}
			Log2.debug(TAG, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

			switch (msg.what) {
			case MSG_SHOW_DIALOG:
				fragment.directTimeoutDialog = new AlertDialog.Builder(activity).setTitle(R.string.alert_direct_timeover_title)
						.setMessage(R.string.alert_direct_timeover_message).setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Reads the weak reference again at click time, because the
								// activity may be gone by the time the user presses OK.
								MainActivity activity = activityRef.get();
								if (activity != null) {
									activity.finish();
								}
							}
						}).show();
			}
		}
	};

	// Message handler end

	private boolean postMessage(Message msg) {

		// After releaseResources has cleared the handler, messages are silently dropped. The
		// method returns false in every case.
		if (this.fragmentHandler != null) {
			this.fragmentHandler.sendMessage(msg);
		}

		return false;
	}

	/**
	 * Registered with the shared DialogController in onCreateView and detached in
	 * releaseResources. State changes only enqueue a message, so dialog work happens in
	 * FragmentHandler.
	 */
	DialogController.ErrorListener	listener	= new DialogController.ErrorListener() {

															@Override
															public void onStateChanged() {
																Message msg = Message.obtain();
																msg.what = MSG_STATE_CHANGED;
																postMessage(msg);
															}

															@Override
															public void onButtonClicked(int which, int taskCompleted) {
																Message msg = Message.obtain();
																msg.what = MSG_BUTTON_CLICK;
																postMessage(msg);
																Class<? extends BaseFragment> clazz = null;
																// The value of which is acted on only when
																// taskCompleted is 1. Choice 0 calls startScan then
																// stopScan and moves to BootFragment. Choice 1 sets
																// the activity flag and refreshes status but does
																// not navigate. Any other value only closes the
																// dialog through MSG_BUTTON_CLICK.
																if (taskCompleted == 1) {
																	switch (which) {
																		case 0:
																			startScan();
																			stopScan();
																			clazz = BootFragment.class;
																			break;
																		case 1:
																			setActivityFlag(true);
																			refreshStatus();
																			break;
																	}
																}
																if (clazz != null) {
																	startFragment(clazz, null);
																}
															}
														};

	/**
	 * Called from onPause and onDestroy. Each dialog field is set back to null, so the show
	 * methods build a new dialog next time instead of logging that one is already displayed.
	 */
	private void dismissDialogs() {

		if (this.dialogController != null) {
			this.dialogController.dismissDialog();
		}
		if (this.errorDialog != null) {
			this.errorDialog.dismiss();
			this.errorDialog = null;
		}

		if (this.directTimeoutDialog != null) {
			this.directTimeoutDialog.dismiss();
			this.directTimeoutDialog = null;
		}
		if (this.permissionDialog != null) {
			this.permissionDialog.dismiss();
			this.permissionDialog = null;
		}
		if (this.rejectedDialog != null) {
			this.rejectedDialog.dismiss();
			this.rejectedDialog = null;
		}
	}

	/**
	 * Detaches this fragment from the DialogController and DirectTimer singletons so they no
	 * longer call back into it, then drops every held reference. After this, postMessage and
	 * onTimeout have no handler and do nothing.
	 */
	private void releaseResources() {

		if (this.dialogController != null) {
			this.dialogController.setListener(null);
			this.dialogController = null;
		}

		if (this.connectionManager != null) {
			this.connectionManager.setListener(null);
			this.connectionManager = null;
		}
		
		this.settingsStore = null;
		this.networkHelper = null;
		this.rootView = null;
		this.fragmentHandler = null;
		this.timerThread = null;
		this.layoutInflater = null;
		this.container = null;

		this.directTimerHandler = null;
		this.wifiSetupView = null;
	}

	private void showItemRejectedDialog2() {
		
		Log2.debug(TAG, "showItemRejectedDialog() called.");

		// A non-null rejectedDialog means the dialog is showing. Its OK button clears the field so
		// the dialog can be shown again.
		if (this.rejectedDialog == null) {
			// releaseResources clears wifiSetupView, so it is inflated again here when needed,
			// only so that layout_about_root can be found as a parent.
			if ( this.wifiSetupView == null ) {
				this.wifiSetupView = layoutInflater.inflate( R.layout.fragment_wifisetup, container, false );
            }
			ViewGroup vg = (ViewGroup)wifiSetupView.findViewById(R.id.layout_about_root);
			// With a non-null vg, inflate attaches custom_alert to vg and returns vg itself, so
			// the lookup for R.id.message searches inside that group.
			View view = layoutInflater.inflate(R.layout.custom_alert, vg);
			TextView msg_text = (TextView)view.findViewById(R.id.message);
			msg_text.setText(R.string.direct_select_ng);
		this.rejectedDialog = new AlertDialog.Builder(this.activity)
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {

						WifiSetupFragment.this.rejectedDialog = null;
					}
				}).show();
		}
		else {
			Log2.debug(TAG, "This dialog is already displayed.");
		}
	}	
	
	/**
	 * DialogController binds its current state into the inflated error layout and shows the dialog
	 * itself. The only caller, FragmentHandler, checks that dialogController is non-null first.
	 */
	private void showErrorFragmentDialog18() {

		Log2.debug(TAG, "showErrorFragmentDialog() called.");

		if (this.errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
			View view = this.layoutInflater.inflate(R.layout.fragment_error, this.container, false);
			view = this.dialogController.bindViews(view);
			builder.setView(view);
			this.errorDialog = builder.create();
			this.dialogController.showDialog(this.errorDialog);
		}
		else {
			Log2.debug(TAG, "This dialog is already displayed.");
		}
	}
	
	// Checks the location settings and asks the user to resolve them when needed.
	private void isPaused () {
		Log2.debug(TAG, "requestLocationSetting() called.");
		
        // Builds a settings check with a single location request. setAlwaysShow(true) asks the
        // settings client to offer the resolution dialog when the check fails.
        this.locationRequest = new LocationRequest();
        this.locationRequest.setPriority(102);

        LocationSettingsRequest.Builder result = new LocationSettingsRequest.Builder();

        result.setAlwaysShow(true);
        result.addLocationRequest(this.locationRequest);

        this.settingsRequest = result.build();
        
        this.settingsTask = LocationServices.getSettingsClient(this.activity).checkLocationSettings(this.settingsRequest);
        this.settingsTask.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
			
			@Override
			public void onComplete(Task<LocationSettingsResponse> task) {
				Log2.debug(TAG, "LocationSettingsResponse.onComplete() called.");

				// The pending code is taken and cleared before the outcome is known, so it cannot
				// be posted twice.
				Message msg = Message.obtain();
				msg.what = pendingMessageWhat;
				pendingMessageWhat = 0;
				AppState.setCancelled(false);
				
				try {
					// getResult throws ApiException when the settings are not satisfied. On
					// success the pending message is posted, and a code of 10 opens the SSID list.
					WifiSetupFragment.this.settingsTask.getResult(ApiException.class);

					Log2.debug(TAG, "LocationSettings is Enabled.");
					postMessage(msg);
				} catch (ApiException e) {
					// status code 6: resolution required
					if (e.getStatusCode() == 6) {
						
						try {
							AppState.setCancelled(true);
							
							// Puts the code back so that onActivityResult can post it after the
							// user answers the resolution dialog. The return below skips the
							// "disabled" log line.
							pendingMessageWhat = msg.what;
							ResolvableApiException resolvable = (ResolvableApiException)e;

							// The result comes back with REQUEST_CODE_LOCATION, which this
							// fragment's onActivityResult handles.
							resolvable.startResolutionForResult(activity, REQUEST_CODE_LOCATION);
							return;
							
						} catch (IntentSender.SendIntentException | ClassCastException e2) {
						}
					}
					
					// Reached when resolution is not possible, could not be started, or the
					// exception was not resolvable. pendingMessageWhat then stays 0 and nothing is
					// posted.
					Log2.debug(TAG, "LocationSettings is Disabled.");
					
				}
				
			}
		});
		
	}

	/**
	 * Shown after a denial when AppUtils.shouldShowRationale returns false. The request code picks
	 * the message text, and an unknown code falls back to R.string.nostr.
	 */
	private void showReqPermissionManualDialog3(final int requestCode) {

		Log2.debug(TAG, "call showReqPermissionManualDialog()");

		if (permissionDialog == null) {

			int strText = -1;
			switch (requestCode) {
				case REQUEST_CODE_REQ_PMS_LOCATION:
					strText = R.string.req_pms_location_msg;
					break;
				case REQUEST_CODE_REQ_PMS_STORAGE:
					strText = R.string.req_pms_storage_msg;
					break;
				case REQUEST_CODE_REQ_PMS_CONTACTS:
					strText = R.string.req_pms_contacts_storage_msg;
					break;
				default:
					Log2.warning(TAG, "Bad arguments.(requestCode)");
					strText = R.string.nostr;
					break;
			}

			if ( this.wifiSetupView == null ) {
				this.wifiSetupView = layoutInflater.inflate( R.layout.fragment_wifisetup, container, false );
			}
			ViewGroup vg = (ViewGroup)wifiSetupView.findViewById(R.id.layout_about_root);
			View view = layoutInflater.inflate(R.layout.custom_alert, vg);
			TextView msg_text = (TextView)view.findViewById(R.id.message);
			msg_text.setText(strText);
			this.permissionDialog = new AlertDialog.Builder( this.activity )
					.setView(view)
					.setCancelable( false )
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							permissionDialog = null;
						}
					}).show();
		}
		else {
			Log2.debug(TAG, "This dialog is already displayed.");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log2.debug(TAG, "onCreateView called.");
		// 10 equals MSG_START_SSID_SCANNED, so storing it as the pending code makes a successful
		// location check open SsidListFragment.
		final int pageNum = 10;
		this.activity = getMainActivity();

		this.settingsStore = SettingsManager2.getInstance();
		this.networkHelper = WifiNetwork.getInstance(this.activity);

		this.layoutInflater = inflater;
		this.container = container;
		this.dialogController = DialogController.getInstance();
		// The listener stays registered on the singleton until releaseResources removes it.
		this.dialogController.setListener(this.listener);

		this.wifiSetupView = inflater.inflate(R.layout.fragment_wifisetup, container, false);
		rootView = wifiSetupView;
		this.pendingMessageWhat = 0;
        // Locate views for scaling
		TextView tvWifiSetup = (TextView) this.wifiSetupView.findViewById(R.id.tv_wifi_setup);
		TextView tvNetAndPass = (TextView) this.wifiSetupView.findViewById(R.id.tv_net_and_pass);
		TextView tvIPAddress = (TextView) this.wifiSetupView.findViewById(R.id.tv_ip_address);
		TextView tvProxy = (TextView) this.wifiSetupView.findViewById(R.id.tv_proxy);
		TextView tvHostName = (TextView) this.wifiSetupView.findViewById(R.id.tv_host_name);
		TextView tvDirectConnectTime = (TextView) this.wifiSetupView.findViewById(R.id.tv_direct_connect_time);
		TextView tvFriendlyName = (TextView) this.wifiSetupView.findViewById(R.id.tv_friendly_name);

		// getTextSize returns pixels. For example, original 24px gives a header of 36px and rows
		// of 28.8px (36 × 4 / 5), each then multiplied by getScale().
		float original = tvWifiSetup.getTextSize();
		float modified = (original + 12.0f);
		float modTxtSize = ((modified * 4) / 5);

		tvWifiSetup.setTextSize(TypedValue.COMPLEX_UNIT_PX, modified * getScale());
		tvNetAndPass.setTextSize(TypedValue.COMPLEX_UNIT_PX, modTxtSize * getScale());
		tvIPAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, modTxtSize * getScale());
		tvProxy.setTextSize(TypedValue.COMPLEX_UNIT_PX, modTxtSize * getScale());
		tvHostName.setTextSize(TypedValue.COMPLEX_UNIT_PX, modTxtSize * getScale());
		tvDirectConnectTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, modTxtSize * getScale());
		tvFriendlyName.setTextSize(TypedValue.COMPLEX_UNIT_PX, modTxtSize * getScale());

		// Created before any click can happen, so postMessage always has a target while the view
		// is alive.
		this.fragmentHandler = new FragmentHandler(this.activity, this);

		/*************** set listener for scan ****************/
		LinearLayout llScan = (LinearLayout) this.wifiSetupView.findViewById(R.id.ll_network_and_pass);
		llScan.setClickable(true);
		llScan.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View view) {
				// The cancelled flag is cleared again when the settings check completes or when
				// the resolution activity returns.
				AppState.setCancelled(true);
				WifiSetupFragment.this.pendingMessageWhat = pageNum;
				// Without the permission, the flow continues in onRequestPermissionsResult, which
				// calls isPaused only if the permission is granted.
				if (!AppUtils.hasSelfPermissions2(activity, locationPermissions)) {
					requestPermissions(locationPermissions, REQUEST_CODE_REQ_PMS_LOCATION);
				}
				else {
					isPaused();
				}				
            }
        });
		/*************** set listener for IP address ****************/
		LinearLayout llNetAndIpAddress = (LinearLayout) this.wifiSetupView.findViewById(R.id.ll_ip_address);
		llNetAndIpAddress.setClickable(true);
		llNetAndIpAddress.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View view) {
				// When getPageCount() is 2, the IP address, host name and friendly name rows show
				// the rejected dialog instead of opening. The other rows open in every case.
				if(getPageCount() == 2){
					showItemRejectedDialog2();
					return;
				}
				startFragment(IpSettingFragment.class, null);

			}
		});
		/*************** set listener for Proxy ****************/
		LinearLayout llProxy = (LinearLayout) this.wifiSetupView.findViewById(R.id.ll_proxy);
		llProxy.setClickable(true);
		llProxy.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View view) {
				startFragment(ProxySettingFragment.class, null);

			}
		});

		/*************** set listener for Host name ****************/
		LinearLayout llHostName = (LinearLayout) this.wifiSetupView.findViewById(R.id.ll_host_name);
		llHostName.setClickable(true);
		llHostName.setOnClickListener(new OnClickListener() {
            @Override
			
			public void onClick(View view) {
				if(getPageCount() == 2){
					showItemRejectedDialog2();
					return;
				}
				startFragment(HostNameSettingFragment.class, null);

			}
		});

		/*************** set listener for direct connect time ****************/
		LinearLayout llDirectConnectTime = (LinearLayout) this.wifiSetupView.findViewById(R.id.ll_direct_connect_time);
		llDirectConnectTime.setClickable(true);
		llDirectConnectTime.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View view) {
				startFragment(DirectConnectSettingFragment.class, null);

			}
		});
		/*************** set listener for Friendly name ****************/
		LinearLayout llFriendlyName = (LinearLayout) this.wifiSetupView.findViewById(R.id.ll_friendly_name);
		llFriendlyName.setClickable(true);
		llFriendlyName.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View view) {
				if(getPageCount() == 2){
					showItemRejectedDialog2();
					return;
				}
				startFragment(FriendlyNameSettingFragment.class, null);

			}
		});

		/*************** set listener for wpd button ****************/
		LinearLayout llWpd = (LinearLayout) this.wifiSetupView.findViewById(R.id.ll_wpd);
		llWpd.setClickable(true);
		llWpd.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View view) {
				startFragment(WpsFragment.class, null);

			}
		});
		// The WPS row keeps its click handler, but INVISIBLE hides it while keeping its space in
		// the layout.
		llWpd.setVisibility(View.INVISIBLE);

		this.connectionManager = DirectTimer.getInstance();
		// A timeout is routed through directTimerHandler so the dialog is built on the main
		// thread. The null check drops timeouts that arrive before the handler is created just
		// below, or after releaseResources clears it.
		this.connectionManager.setListener(new DirectTimer.TimeoutListener() {
			@Override
			public void onTimeout() {
				// The idle time is over: the handler shows the time-over dialog.
				if (directTimerHandler != null) {
					Message msg = Message.obtain();
					msg.what = MSG_SHOW_DIALOG;
					directTimerHandler.sendMessage(msg);
				}
			}
		});
		this.directTimerHandler = new DirectTimerHandler(this.activity, this);


		TextView tvBackBtn = (TextView)wifiSetupView.findViewById(R.id.tv_backbtn);
		tvBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				navigateWithBundle(null);
			}
		});

		// Focus on the root view in touch mode lets its key listener receive the back key.
		wifiSetupView.setFocusableInTouchMode(true);
		wifiSetupView.requestFocus();
		wifiSetupView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the down event of the back key is consumed. Every other key and action
				// returns false and is handled elsewhere.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch( keyCode ) {
						case KeyEvent.KEYCODE_BACK:
							navigateWithBundle(null);
							return true;
					}
				}
				return false;
			}
		});

		return (wifiSetupView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		Log2.debug(TAG, "onActivityResult called");
		Log2.debug(TAG, "requestCode = " + requestCode);
		Log2.debug(TAG, "resultCode = " + resultCode);

		// The pending code is taken and cleared for every request code. Only REQUEST_CODE_LOCATION
		// with RESULT_OK posts it, so a cancelled resolution drops the SSID-list step.
		Message msg = Message.obtain();
		msg.what = this.pendingMessageWhat;
		this.pendingMessageWhat = 0;
		this.paused = false;
		setActivityFlag(true);
		AppState.setCancelled(false);

		switch (requestCode) {
			case REQUEST_CODE_LOCATION:
				if (resultCode == Activity.RESULT_OK) {
					Log2.debug(TAG, "LocationSettings is Enabled.");
					
					postMessage(msg);
				}
				else {
					Log2.debug(TAG, "LocationSettings is Disabled.");
				}
				break;
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		Log2.debug(TAG, "onRequestPermissionsResult called");
		
		// An empty grantResults array, which Android delivers when the request is interrupted,
		// leaves pendingMessageWhat unchanged.
		if (grantResults.length > 0) {
			Log2.debug(TAG, "requestCode = " + String.valueOf(requestCode));

			Message msg = Message.obtain();
			msg.what = this.pendingMessageWhat;
			this.pendingMessageWhat = 0;
			switch (requestCode) {
				case REQUEST_CODE_REQ_PMS_LOCATION:
					if (AppUtils.checkGrantResults2(grantResults)) {

						// Restores the code because the completion callback in isPaused reads it
						// and posts it.
						this.pendingMessageWhat = msg.what;
						isPaused();

					} else {						
						if (!AppUtils.shouldShowRationale(activity, permissions)) {
							showReqPermissionManualDialog3(requestCode);
						}
					}
					break;
			}
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		Log2.debug(TAG, "onResume called");

		// Refreshes the activity reference in case the fragment is now attached to a different
		// MainActivity instance.
		if (null != getMainActivity()) {
			this.activity = getMainActivity();
		}		
	}

	@Override
	public void onPause() {

		super.onPause();
		Log2.debug(TAG, "onPause called");

		// The show methods build a new dialog when needed, so closing every dialog on pause loses
		// no state.
		dismissDialogs();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		Log2.debug(TAG, "onDestroy called");

		dismissDialogs();
		// dismissDialogs must run first because it uses dialogController, which releaseResources
		// sets to null.
		releaseResources();
		
		System.gc();		
	}
}
