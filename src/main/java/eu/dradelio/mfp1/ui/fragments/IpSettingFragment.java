/*
 * Drives a screen that reads a device's address settings, lets the user switch between automatic
 * and manual addressing and edit four dotted addresses, then sends the change and waits for a
 * result. onCreateView builds the form hidden, shows a progress dialog and queues five read
 * commands on the NpaCommand singleton; settingsListener turns their responses into handler
 * messages, and once all five have arrived isPaused fills the form from AppState and reveals it.
 * Pressing the setting button compares the form with the snapshot taken at fill time, stores
 * changed values in AppState, asks for confirmation and sends command 188 under a 20-second timer.
 * FragmentHandler does all dialog work on the thread that created it. onPause closes dialogs and
 * onDestroy detaches every shared singleton.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class IpSettingFragment extends BaseFragment{

	/**
	 * Set in onCreateView and refreshed in onResume; every dialog and both handlers are built on
	 * this activity.
	 */
	private MainActivity activity = null;
    private SettingsManager2 deviceController = null;

	private WifiNetwork settingsStore = null;

    private View contentView = null;

    private float textScale = 0;

    private FragmentHandler mainHandler = null;

    private boolean dirty = false;

    /**
     * Shared DialogController singleton. onCreateView points its listener at dialogListener, so a
     * state change arrives here as message 1 and a button click as message 3; releaseResources
     * clears that listener.
     */
    DialogController errorHelper = null;
    
    /**
     * Kept from onCreateView so the dialog methods can inflate their layouts later, outside the
     * view-creation call.
     */
    LayoutInflater inflater = null;
    ViewGroup container = null;
    /**
     * DirectTimer singleton; its timeout is forwarded as message 1 to directTimerHandler, which
     * shows the time-over dialog.
     */
    private DirectTimer scaler;
    private DirectTimerHandler directTimerHandler = null;

    private View rootView;

    private ImageView ipSwitchImage =null;
    private TextView ipSwitchText = null;
    /**
     * True means manual addressing: the address block is visible and the four addresses take part
     * in the change check. The switch image toggles it, and isPaused sets it from
     * AppState.getDeviceId().
     */
    private boolean manualIpEnabled = false;
    /**
     * Sixteen octet fields, four per address, each with its own IpOctetWatcher that keeps the text
     * in the range 0 to 255.
     */
    private EditText ipOctet1, ipOctet2, ipOctet3, ipOctet4;
    private EditText subnetOctet1, subnetOctet2, subnetOctet3, subnetOctet4;
    private EditText defaultGatewayOctet1, defaultGatewayOctet2, defaultGatewayOctet3, defaultGatewayOctet4;
    private EditText dnsOctet1, dnsOctet2, dnsOctet3, dnsOctet4;


    /**
     * How long the setting progress dialog waits for response 63: 20000 ms, so 20 seconds, after
     * which the timer task reports failure.
     */
    private final int timeoutMs = 20000;
    private final int delayMs = 4000;
    private ProgressDialog settingProgressDialog = null;

    private ProgressDialog getSettingDialog = null;
    private AlertDialog errorDialog = null;
    private AlertDialog settingFailedDialog = null;
    private AlertDialog confirmDialog = null;
    private AlertDialog timeoutDialog = null;
    /**
     * Created on each submit by showNowSettingDialog6. Messages 5 and 6, the timer task itself and
     * releaseResources all cancel or clear it, so at most one timeout is pending.
     */
    private Timer settingTimer = null;
    /**
     * Snapshot of the mode and the four dotted addresses, taken by isPaused after the form is
     * filled; isIpSettingChanged compares the submitted form against it.
     */
    private boolean lastManual = false;
    private String lastIp = "";
    private String lastSubnet = "";
    private String lastDns = "";
    private String lastGateway = "";

    /**
     * Shared by all sixteen watchers. A watcher sets it just before its own setText, so the nested
     * afterTextChanged that setText triggers returns at once and clears it instead of normalizing
     * again.
     */
    private Boolean suppressTextChange = false;
    /**
     * completedFlags holds one entry per read response and switchCount its length, five, which is
     * the number of flags that must be set before message 4 is posted.
     */
    private int switchCount = 0;
    private boolean[] completedFlags;

    /**
     * NpaCommand singleton; settingsListener is registered on it in onCreateView and removed in
     * releaseResources.
     */
    NpaCommand networkManager = null;

    public IpSettingFragment() {
        tag = "IpSettingFragment";
    }
    
    
	/**
	 * Routes listener and timer callbacks, which may run on other threads, to mainHandler so
	 * dialogs are touched only on its thread. After releaseResources sets mainHandler to null the
	 * message is dropped. It returns false in every case, and no caller uses the result.
	 */
	private boolean postMessage(Message msg) {
		if (null != mainHandler) {
			mainHandler.sendMessage(msg);
		}
		return false;
	}
		
	/**
	 * Dismiss all dialogs shown by this screen.
	 */
	private void dismissDialogs() {
		// The error dialog was shown through the helper, so it is closed through the helper as
		// well.
		if (null != errorHelper) {
			errorHelper.dismissDialog();
			
		}

        if (null != errorDialog) {
            errorDialog.dismiss();
            // Each reference is set to null so that the null guard in the matching show method
            // builds a fresh dialog next time.
            errorDialog = null;
        }

        if (null != timeoutDialog) {
            timeoutDialog.dismiss();
            timeoutDialog = null;
        }

        if (null != settingProgressDialog) {
            settingProgressDialog.dismiss();
            settingProgressDialog = null;
        }

        if (null != settingFailedDialog) {
            settingFailedDialog.dismiss();
            settingFailedDialog = null;
        }

        if (null != confirmDialog) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        if (null != getSettingDialog) {
            getSettingDialog.dismiss();
            getSettingDialog = null;
        }
	}

	/**
	 * Release all objects
	 */
	private void releaseResources() {
		// Removing the callback first means any response still in the command queue no longer
		// reaches this fragment.
		if (networkManager != null) {
            networkManager.removeCallback(this.settingsListener);
			networkManager = null;
		}

		if (null != errorHelper) {
			// DialogController and DirectTimer are singletons that outlive this fragment; clearing
			// their listeners keeps them from calling back into a destroyed fragment.
			errorHelper.setListener(null);
			errorHelper = null;
		}
        if (null != scaler) {
            scaler.setListener(null);
            scaler = null;
        }
		// Cancelling the pending 20-second task prevents it from clearing the command queue and
		// posting message 6 after teardown.
		Timer t = settingTimer;
		if (null != t) {
			t.cancel();
			settingTimer = null;
		}
		deviceController = null;
		settingsStore = null;
        contentView = null;
        
		// With mainHandler null, postMessage drops any message that is still sent.
		mainHandler = null;

		inflater = null;
		container = null;
        directTimerHandler = null;
        rootView = null;
	}
    
    /**
     * Holds the activity and fragment only weakly, so queued messages do not keep either
     * reachable. Codes: 1 error state changed, 3 error button clicked, 4 all five reads done, 5
     * setting succeeded, 6 setting failed.
     */
    private static class FragmentHandler extends Handler {
    	private WeakReference<MainActivity> activityRef = null;
    	private WeakReference<IpSettingFragment> fragmentRef = null;

    	FragmentHandler(MainActivity activity, IpSettingFragment fragment) {
    		activityRef = new WeakReference<>(activity);
    		fragmentRef = new WeakReference<>(fragment);
    	}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			IpSettingFragment fragment = fragmentRef.get();
	
			// If either object has been collected, the message is dropped without any action.
			if ((null == activity) || (null == fragment)) {
				return;
			}
			
			Log2.debug("IpSettingFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);
			
			switch (msg.what) {
			case 1:  // error state changed
	        	if (null != fragment.errorHelper) {
	        		// A non-zero helper state closes any error dialog that is already shown and
	        		// opens a new one; a zero state only closes it.
	        		if (0 != fragment.errorHelper.getState()) {
	        			if ((null != fragment.errorHelper) && (fragment.errorDialog != null)) {
							fragment.errorHelper.dismissDialog();
							fragment.errorDialog = null;
	        			}

	    		        if (null != fragment.errorHelper) {
		        			fragment.showErrorFragmentDialog7();
	    		        }
	        		} else {
	        			if ((null != fragment.errorHelper) && (fragment.errorDialog != null)) {
							fragment.errorHelper.dismissDialog();
							fragment.errorDialog = null;
	        			}
	        		}
	            }
	            break;

			case 3:  // error dialog button clicked
				// The AppState selected index is reset to 0 before the error dialog closes.
				AppState.setSelectedIndex(0);
	        	if (null != fragment.errorHelper) {
					fragment.errorHelper.dismissDialog();
					fragment.errorDialog = null;
	            }
	            break;

            case 4:  // all current settings received
                if (null != fragment.getSettingDialog) {
                    fragment.getSettingDialog.dismiss();
                    fragment.getSettingDialog = null;
                }
                // isPaused copies the values read into AppState onto the form, takes the snapshot
                // and makes the controls visible.
                fragment.isPaused();
                break;

            case 5:  // IP setting succeeded
                if (null != fragment.settingProgressDialog) {
                    fragment.settingProgressDialog.dismiss();
                    fragment.settingProgressDialog = null;
                }
                Timer savedTimer = fragment.settingTimer;
                if (savedTimer != null) {
                    savedTimer.cancel();
                    fragment.settingTimer = null;
                }
                // On success saveString is called with 54 and null, and in manual mode also with
                // 21 and the IP string that the submit stored through AppState.setDeviceModel. The
                // activity is then finished.
                fragment.deviceController.saveString(54, null);
                if (fragment.manualIpEnabled) {
                    fragment.deviceController.saveString(21, AppState.getDeviceModel());
                }
                activity.finish();
                break;

            case 6:  // IP setting failed
                if (null != fragment.settingProgressDialog) {
                    fragment.settingProgressDialog.dismiss();
                    fragment.settingProgressDialog = null;
                }
                Timer failedTimer = fragment.settingTimer;
                if (failedTimer != null) {
                    failedTimer.cancel();
                    fragment.settingTimer = null;
                }
                // The timer is cancelled first so that a real failure response and a later timeout
                // cannot show the failure dialog twice.
                fragment.showSettingFailedDialog7();
                break;

			default:
				break;
			}
		}
	}
    
    /**
     * Receives DirectTimer timeouts as message 1 and shows a non-cancelable time-over dialog whose
     * OK button finishes the activity. It holds its references weakly for the same reason as
     * FragmentHandler.
     */
    private static class DirectTimerHandler extends Handler {
    	private WeakReference<MainActivity> activityRef = null;
    	private WeakReference<IpSettingFragment> fragmentRef = null;

    	DirectTimerHandler(MainActivity activity, IpSettingFragment fragment) {
    		activityRef = new WeakReference<>(activity);
    		fragmentRef = new WeakReference<>(fragment);
    	}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			IpSettingFragment fragment = fragmentRef.get();
	
			if ((null == activity) || (null == fragment)) {
				return;
			}
			
			Log2.debug("IpSettingFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
			
			switch (msg.what) {
			case 1:
				fragment.timeoutDialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.alert_direct_timeover_title)
					.setMessage(R.string.alert_direct_timeover_message)
					.setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The weak reference is read again at click time, because the dialog
							// can stay open after the activity has been collected.
							MainActivity activity = activityRef.get();
							if (null != activity) {
								activity.finish();
							}
						}
					}).show();
				break;
			default:
				break;
			}
		}
	}
    
	View.OnFocusChangeListener etOldFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) { }			
	};

	/**
	 * Attached to every octet field so that the back key leaves the screen even while a field has
	 * focus. Only ACTION_DOWN is consumed; the matching ACTION_UP returns false.
	 */
	View.OnKeyListener etOldKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					navigateWithBundle(null);
					return true;
				}
			}
			return false;
		}
	};

	TextView.OnEditorActionListener etOldEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning false leaves the IME action to the EditText's default handling.
            return false;
		}
	};

	/**
	 * Show the progress dialog while the current settings are read
	 */
	private void showGetSettingDialog6() {
		// The dialog cannot be cancelled from outside. It closes through its Cancel button, which
		// also leaves the screen, through message 4 once all reads have arrived, or through
		// dismissDialogs.
		Log2.debug("IpSettingFragment", "showGetSettingDialog() called.");

		if (null == getSettingDialog) {
			Resources res = this.activity.getResources();

			this.getSettingDialog = new ProgressDialog(this.activity);
            this.getSettingDialog.setIndeterminate(true);
            this.getSettingDialog.setTitle("");
            this.getSettingDialog.setMessage(res.getText(R.string.get_wifi_info));
            this.getSettingDialog.setCancelable(false);
            this.getSettingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The reference is cleared so a later call can build the dialog again.
                    getSettingDialog = null;
                    navigateWithBundle(null);
                }
            });

            this.getSettingDialog.show();

		} else {
			Log2.debug("IpSettingFragment", "This dialog is already displayed.");
		}
	}

    private void showIpSetConfirmDialog2() {
        // Asks before sending. OK starts the progress dialog and its timeout and then queues
        // command 188; Cancel only clears the reference, so the edited form stays as it is.
        Log2.debug("IpSettingFragment", "showIpSetConfirmDialog() called.");
        if (null == this.confirmDialog) {
            if (null == rootView) {
                rootView = inflater.inflate(R.layout.fragment_ip_setting, container, false);
            }
            ViewGroup rootLayout = (ViewGroup) contentView.findViewById(R.id.layout_about_root);
            View alertView = this.inflater.inflate(R.layout.custom_alert, rootLayout);
            TextView message = (TextView) alertView.findViewById(R.id.message);
            message.setText(R.string.ip_set_confirm_message);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity).setView(alertView).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDialog = null;
                            // The progress dialog and its 20-second timer start before command 188
                            // is queued, so the timeout is already armed when the request goes
                            // out.
                            showNowSettingDialog6();
                            NpaCommand.getInstance().queueCommand(188, getErrorMessage());
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDialog = null;
                        }
                    });
            this.confirmDialog = builder.show();
        } else {
            Log2.debug("IpSettingFragment", "This dialog is already displayed.");
        }
    }

    private void showNowSettingDialog6() {
        // Shows a non-cancelable progress dialog and arms a one-shot Timer. Only message 5 or 6,
        // or dismissDialogs, closes the dialog.
        Log2.debug("IpSettingFragment", "showNowSettingDialog() called.");
        if (null == settingProgressDialog) {
            this.settingProgressDialog = new ProgressDialog(this.activity);
            this.settingProgressDialog.setIndeterminate(true);
            this.settingProgressDialog.setTitle("");
            this.settingProgressDialog.setMessage(this.activity.getResources().getText(R.string.settings_message));
            this.settingProgressDialog.setCancelable(false);
            this.settingProgressDialog.show();

            final Timer timer = new Timer();
            this.settingTimer = timer;
            this.settingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer's own thread. It stops the timer, discards commands
                    // still queued in NpaCommand and posts 6, so the failure dialog is shown on
                    // the handler thread. For example, when no response 63 arrives within 20000
                    // ms, the user sees the settings error.
                    timer.cancel();
                    settingTimer = null;
                    NpaCommand.getInstance().clearCommandQueue();
                    Message msg = Message.obtain();
                    msg.what = 6;
                    postMessage(msg);
                }
            }, this.timeoutMs);
        } else {
            Log2.debug("IpSettingFragment", "This dialog is already displayed.");
        }
    }

    private void showSettingFailedDialog7() {
        // Reports a failed setting. OK only clears the reference, so the user stays on the form
        // with the entered values and can submit again.
        Log2.debug("IpSettingFragment", "showSettingFailedDialog() called.");
        if (null == settingFailedDialog) {
            if (null == rootView) {
                rootView = inflater.inflate(R.layout.fragment_ip_setting, container, false);
            }
            ViewGroup rootLayout = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            View alertView = this.inflater.inflate(R.layout.custom_alert, rootLayout);
            TextView message = (TextView) alertView.findViewById(R.id.message);
            message.setText(R.string.settings_error);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(alertView).setCancelable(false)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settingFailedDialog = null;
                        }
                    });
            this.settingFailedDialog = builder.show();
        } else {
            Log2.debug("IpSettingFragment", "This dialog is already displayed.");
        }
	}


	/**
	 * Pop up the dialog to display error info
	 */
	private void showErrorFragmentDialog7() {
		// errorHelper must be non-null here; both callers check it first. The helper binds its own
		// content into the inflated error layout and shows the dialog itself.
		Log2.debug("IpSettingFragment", "showErrorFragmentDialog() called.");

		if (null == this.errorDialog) {
			View view;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            view = inflater.inflate(R.layout.fragment_error, container, false);
            builder.setView(this.errorHelper.bindViews(view));

            this.errorDialog = builder.create();
            errorHelper.showDialog(this.errorDialog);
        } else {
            Log2.debug("IpSettingFragment", "This dialog is already displayed.");
        }
    }


	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Log2.debug("IpSettingFragment", "onCreateView called.");
        // Order matters: the form is inflated and wired up, then hidden behind the read-progress
        // dialog, and the flags are allocated before the callback is registered and the five reads
        // are queued.
        System.gc();

		this.activity = this.getMainActivity();

        this.deviceController = SettingsManager2.getInstance();
		this.settingsStore = WifiNetwork.getInstance(this.activity);

		this.inflater = inflater;
		this.container = container;

		this.errorHelper = DialogController.getInstance();
		// Registering the listener here means error state changes that happen while the screen is
		// open reach FragmentHandler as messages 1 and 3.
		this.errorHelper.setListener(dialogListener);

		rootView = inflater.inflate(R.layout.fragment_ip_setting, container, false);
        contentView = rootView;

        TextView tv_ip_enable_title = (TextView) rootView.findViewById(R.id.tv_ip_enable_title);
        TextView tv_ip_title = (TextView) rootView.findViewById(R.id.tv_ip_title);
        TextView tv_ip_address_title = (TextView) rootView.findViewById(R.id.tv_ip_address_title);
        TextView tv_subnet_address_title = (TextView) rootView.findViewById(R.id.tv_subnet_address_title);
        TextView tv_default_gateway_title = (TextView) rootView.findViewById(R.id.tv_default_gateway_title);
        TextView tv_dns_address_title = (TextView) rootView.findViewById(R.id.tv_dns_address_title);
        TextView tv_setting = (TextView) rootView.findViewById(R.id.tv_setting);

        TextView tv_ip_period1 =(TextView) rootView.findViewById(R.id.tv_ip_period1);
        TextView tv_ip_period2 =(TextView) rootView.findViewById(R.id.tv_ip_period2);
        TextView tv_ip_period3 =(TextView) rootView.findViewById(R.id.tv_ip_period3);
        TextView tv_sub_period1 =(TextView) rootView.findViewById(R.id.tv_sub_period1);
        TextView tv_sub_period2 = (TextView) rootView.findViewById(R.id.tv_sub_period2);
        TextView tv_sub_period3 = (TextView) rootView.findViewById(R.id.tv_sub_period3);
        TextView tv_dns_period1 = (TextView) rootView.findViewById(R.id.tv_dns_period1);
        TextView tv_dns_period2 = (TextView) rootView.findViewById(R.id.tv_dns_period2);
        TextView tv_dns_period3 = (TextView) rootView.findViewById(R.id.tv_dns_period3);
        TextView tv_def_period1 = (TextView) rootView.findViewById(R.id.tv_def_period1);
        TextView tv_def_period2 = (TextView) rootView.findViewById(R.id.tv_def_period2);
        TextView tv_def_period3 = (TextView) rootView.findViewById(R.id.tv_def_period3);

        ipSwitchText = (TextView) rootView.findViewById(R.id.tv_ip_switch);

        ipOctet1 = (EditText) rootView.findViewById(R.id.et_ip1);
        ipOctet1.addTextChangedListener(new IpOctetWatcher(ipOctet1));
        ipOctet2 = (EditText) rootView.findViewById(R.id.et_ip2);
        ipOctet2.addTextChangedListener(new IpOctetWatcher(ipOctet2));
        ipOctet3 = (EditText) rootView.findViewById(R.id.et_ip3);
        ipOctet3.addTextChangedListener(new IpOctetWatcher(ipOctet3));
        ipOctet4 = (EditText) rootView.findViewById(R.id.et_ip4);
        ipOctet4.addTextChangedListener(new IpOctetWatcher(ipOctet4));
        subnetOctet1 = (EditText) rootView.findViewById(R.id.et_sub1);
        subnetOctet1.addTextChangedListener(new IpOctetWatcher(subnetOctet1));
        subnetOctet2 = (EditText) rootView.findViewById(R.id.et_sub2);
        subnetOctet2.addTextChangedListener(new IpOctetWatcher(subnetOctet2));
        subnetOctet3 = (EditText) rootView.findViewById(R.id.et_sub3);
        subnetOctet3.addTextChangedListener(new IpOctetWatcher(subnetOctet3));
        subnetOctet4 = (EditText) rootView.findViewById(R.id.et_sub4);
        subnetOctet4.addTextChangedListener(new IpOctetWatcher(subnetOctet4));
        defaultGatewayOctet1 = (EditText) rootView.findViewById(R.id.et_def1);
        defaultGatewayOctet1.addTextChangedListener(new IpOctetWatcher(defaultGatewayOctet1));
        defaultGatewayOctet2 = (EditText) rootView.findViewById(R.id.et_def2);
        defaultGatewayOctet2.addTextChangedListener(new IpOctetWatcher(defaultGatewayOctet2));
        defaultGatewayOctet3 = (EditText) rootView.findViewById(R.id.et_def3);
        defaultGatewayOctet3.addTextChangedListener(new IpOctetWatcher(defaultGatewayOctet3));
        defaultGatewayOctet4 = (EditText) rootView.findViewById(R.id.et_def4);
        defaultGatewayOctet4.addTextChangedListener(new IpOctetWatcher(defaultGatewayOctet4));
        dnsOctet1 = (EditText) rootView.findViewById(R.id.et_dns1);
        dnsOctet1.addTextChangedListener(new IpOctetWatcher(dnsOctet1));
        dnsOctet2 = (EditText) rootView.findViewById(R.id.et_dns2);
        dnsOctet2.addTextChangedListener(new IpOctetWatcher(dnsOctet2));
        dnsOctet3 = (EditText) rootView.findViewById(R.id.et_dns3);
        dnsOctet3.addTextChangedListener(new IpOctetWatcher(dnsOctet3));
        dnsOctet4 = (EditText) rootView.findViewById(R.id.et_dns4);
        dnsOctet4.addTextChangedListener(new IpOctetWatcher(dnsOctet4));

        // Sizes are derived from the title's current pixel size. For example, 28 px gives a base
        // of 40, field and label text of 40*3/5 = 24 and setting-button text of 32, each then
        // multiplied by getScale().
        float baseTextSize = (float)tv_ip_title.getTextSize()+12;
        float subSettingTextSize = baseTextSize*3/5;
        tv_ip_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale()); // title_text

        tv_ip_enable_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //ip_enable
        tv_ip_address_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //ip_address
        tv_subnet_address_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //subnet
        tv_default_gateway_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //default
        tv_dns_address_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //dns
        tv_setting.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 4/5 * getScale());// setting_command
        AppUtils.applyRoundBorderOnLayout(tv_setting, this.getResources().getColor(R.color.brand_trade));

        ipSwitchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale());

        ipOctet1.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // ip_octet1
        ipOctet2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // ip_octet2
        ipOctet3.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // ip_octet3
        ipOctet4.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // ip_octet4

        subnetOctet1.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // subnet_octet1
        subnetOctet2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // subnet_octet2
        subnetOctet3.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // subnet_octet3
        subnetOctet4.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // subnet_octet4

        defaultGatewayOctet1.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // default_octet1
        defaultGatewayOctet2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // default_octet2
        defaultGatewayOctet3.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // default_octet3
        defaultGatewayOctet4.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // default_octet4

        dnsOctet1.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // dns_octet1
        dnsOctet2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // dns_octet2
        dnsOctet3.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // dns_octet3
        dnsOctet4.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); // dns_octet4

        tv_ip_period1.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //dot tv
        tv_ip_period2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //dot tv
        tv_ip_period3.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //dot tv
        tv_sub_period1.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //dot tv
        tv_sub_period2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //dot tv
        tv_sub_period3.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //dot tv
        tv_dns_period1.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //dot tv
        tv_dns_period2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //dot tv
        tv_dns_period3.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //dot tv
        tv_def_period1.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //dot tv
        tv_def_period2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //dot tv
        tv_def_period3.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSettingTextSize * getScale()); //dot tv

        ipSwitchImage = (ImageView) rootView.findViewById(R.id.iv_ip_switch);
        ipSwitchImage.setClickable(true);
        ipSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling only flips the local mode and redraws; nothing is sent until the
                // setting button is pressed.
                manualIpEnabled = !manualIpEnabled;
                updateSwitchView();
            }
        });

        ipOctet1.setOnEditorActionListener(etOldEditorActionListener);
        ipOctet1.setOnKeyListener(etOldKeyListener);
        ipOctet1.setOnFocusChangeListener(etOldFocusChangeListener);
        ipOctet2.setOnEditorActionListener(etOldEditorActionListener);
        ipOctet2.setOnKeyListener(etOldKeyListener);
        ipOctet2.setOnFocusChangeListener(etOldFocusChangeListener);
        ipOctet3.setOnEditorActionListener(etOldEditorActionListener);
        ipOctet3.setOnKeyListener(etOldKeyListener);
        ipOctet3.setOnFocusChangeListener(etOldFocusChangeListener);
        ipOctet4.setOnEditorActionListener(etOldEditorActionListener);
        ipOctet4.setOnKeyListener(etOldKeyListener);
        ipOctet4.setOnFocusChangeListener(etOldFocusChangeListener);
        subnetOctet1.setOnEditorActionListener(etOldEditorActionListener);
        subnetOctet1.setOnKeyListener(etOldKeyListener);
        subnetOctet1.setOnFocusChangeListener(etOldFocusChangeListener);
        subnetOctet2.setOnEditorActionListener(etOldEditorActionListener);
        subnetOctet2.setOnKeyListener(etOldKeyListener);
        subnetOctet2.setOnFocusChangeListener(etOldFocusChangeListener);
        subnetOctet3.setOnEditorActionListener(etOldEditorActionListener);
        subnetOctet3.setOnKeyListener(etOldKeyListener);
        subnetOctet3.setOnFocusChangeListener(etOldFocusChangeListener);
        subnetOctet4.setOnEditorActionListener(etOldEditorActionListener);
        subnetOctet4.setOnKeyListener(etOldKeyListener);
        subnetOctet4.setOnFocusChangeListener(etOldFocusChangeListener);
        defaultGatewayOctet1.setOnEditorActionListener(etOldEditorActionListener);
        defaultGatewayOctet1.setOnKeyListener(etOldKeyListener);
        defaultGatewayOctet1.setOnFocusChangeListener(etOldFocusChangeListener);
        defaultGatewayOctet2.setOnEditorActionListener(etOldEditorActionListener);
        defaultGatewayOctet2.setOnKeyListener(etOldKeyListener);
        defaultGatewayOctet2.setOnFocusChangeListener(etOldFocusChangeListener);
        defaultGatewayOctet3.setOnEditorActionListener(etOldEditorActionListener);
        defaultGatewayOctet3.setOnKeyListener(etOldKeyListener);
        defaultGatewayOctet3.setOnFocusChangeListener(etOldFocusChangeListener);
        defaultGatewayOctet4.setOnEditorActionListener(etOldEditorActionListener);
        defaultGatewayOctet4.setOnKeyListener(etOldKeyListener);
        defaultGatewayOctet4.setOnFocusChangeListener(etOldFocusChangeListener);
        dnsOctet1.setOnEditorActionListener(etOldEditorActionListener);
        dnsOctet1.setOnKeyListener(etOldKeyListener);
        dnsOctet1.setOnFocusChangeListener(etOldFocusChangeListener);
        dnsOctet2.setOnEditorActionListener(etOldEditorActionListener);
        dnsOctet2.setOnKeyListener(etOldKeyListener);
        dnsOctet2.setOnFocusChangeListener(etOldFocusChangeListener);
        dnsOctet3.setOnEditorActionListener(etOldEditorActionListener);
        dnsOctet3.setOnKeyListener(etOldKeyListener);
        dnsOctet3.setOnFocusChangeListener(etOldFocusChangeListener);
        dnsOctet4.setOnEditorActionListener(etOldEditorActionListener);
        dnsOctet4.setOnKeyListener(etOldKeyListener);
        dnsOctet4.setOnFocusChangeListener(etOldFocusChangeListener);

        ImageView tv_setting_image = (ImageView) rootView.findViewById(R.id.iv_setting);
        tv_setting_image.setClickable(true);
        tv_setting_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is written to AppState on every press, before the change check:
                // "Enabled" stands for automatic and "Disabled" for manual, which is how isPaused
                // reads it back.
                AppState.setDeviceId(manualIpEnabled ? "Disabled" : "Enabled");
                // Each address is the four field texts joined with dots. While no IME composition
                // is active, a watcher has already rewritten an emptied field to "0".
                String ip = ipOctet1.getText().toString() + "." + ipOctet2.getText().toString() + "."
                        + ipOctet3.getText().toString() + "." + ipOctet4.getText().toString();
                String subnet = subnetOctet1.getText().toString() + "." + subnetOctet2.getText().toString() + "."
                        + subnetOctet3.getText().toString() + "." + subnetOctet4.getText().toString();
                String gateway = defaultGatewayOctet1.getText().toString() + "." + defaultGatewayOctet2.getText().toString() + "."
                        + defaultGatewayOctet3.getText().toString() + "." + defaultGatewayOctet4.getText().toString();
                String dns = dnsOctet1.getText().toString() + "." + dnsOctet2.getText().toString() + "."
                        + dnsOctet3.getText().toString() + "." + dnsOctet4.getText().toString();
                // Only a change leads anywhere. The four addresses are stored through the AppState
                // setters that isPaused later reads in the same order, and then the confirm dialog
                // opens; with no change nothing is sent.
                if (isIpSettingChanged(manualIpEnabled, ip, subnet, gateway, dns)) {
                    AppState.setDeviceModel(ip);
                    AppState.setServerToken(subnet);
                    AppState.setUserName(gateway);
                    AppState.setUserPassword(dns);
                    showIpSetConfirmDialog2();
                } else {
                    Log2.debug("IpSettingFragment", "No need to send values.");
                }
            }
        });

		// Both handlers are created here, on the thread that runs onCreateView, so their messages
		// are handled on that thread.
		mainHandler = new FragmentHandler(this.activity, this);
		this.scaler = DirectTimer.getInstance();
		this.scaler.setListener(new DirectTimer.TimeoutListener() {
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
		this.directTimerHandler = new DirectTimerHandler(this.activity, this);
		
		TextView backbtn = (TextView) rootView.findViewById(R.id.tv_backbtn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateWithBundle(null);
			}
		});

        // The root view takes focus so that its key listener sees the back key when no field is
        // focused.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
						navigateWithBundle(null);
                        return true;
                    }
                }
                return false;
            }
        });

        LinearLayout ip_address_main = (LinearLayout) rootView.findViewById(R.id.ll_ip_address_main);
        LinearLayout setting_btn = (LinearLayout) rootView.findViewById(R.id.setting_btn);
        LinearLayout ip_enable = (LinearLayout) rootView.findViewById(R.id.ip_enable);
        // The form stays hidden until message 4 leads through isPaused to updateSwitchView, which
        // shows the switch row and the setting button.
        ip_address_main.setVisibility(View.GONE);
        setting_btn.setVisibility(View.INVISIBLE);
        ip_enable.setVisibility(View.INVISIBLE);
        showGetSettingDialog6();

        // The flags must exist before addCallback, because the first response indexes this array.
        this.completedFlags = new boolean[5];
        this.switchCount = this.completedFlags.length;
        for (int i = 0; i < this.switchCount; i++) {
            this.completedFlags[i] = false;
        }

        // Request the current settings; the screen is filled once all answers arrived
        this.networkManager = NpaCommand.getInstance();
        this.networkManager.addCallback(this.settingsListener);
        // Five reads are queued; the answers come back as request codes 58 to 62, and each one
        // sets one flag.
        this.networkManager.queueCommand(180, getErrorMessage());
        this.networkManager.queueCommand(181, getErrorMessage());
        this.networkManager.queueCommand(182, getErrorMessage());
        this.networkManager.queueCommand(183, getErrorMessage());
        this.networkManager.queueCommand(184, getErrorMessage());

        return rootView;
	}

	boolean isIpSettingChanged(boolean manual, String ip, String subnet, String gateway, String dns) {
		if (this.lastManual != manual) {
			return true;
		}

		if (!manual) {
			return false;
		}

		if (!ip.equals(this.lastIp)) {
			return true;
		} else if (!subnet.equals(this.lastSubnet)) {
			return true;
		} else if (!gateway.equals(this.lastGateway)) {
			return true;
		} else if (!dns.equals(this.lastDns)) {
			return true;
		}

		return false;
	}

	/**
	 * Shows the switch row and the setting button and sets the switch text, image and
	 * address-block visibility from manualIpEnabled. rootView must still be set.
	 */
	void updateSwitchView() {
        LinearLayout ip_address_main = (LinearLayout) rootView.findViewById(R.id.ll_ip_address_main);
        LinearLayout setting_btn = (LinearLayout) rootView.findViewById(R.id.setting_btn);
        LinearLayout ip_enable = (LinearLayout) rootView.findViewById(R.id.ip_enable);
        setting_btn.setVisibility(View.VISIBLE);
        ip_enable.setVisibility(View.VISIBLE);

        if (manualIpEnabled) {
            ipSwitchText.setText(R.string.ip_set_manual);
            ipSwitchImage.setImageResource(R.drawable.switch_on);
            ip_address_main.setVisibility(View.VISIBLE);
        } else {
            ipSwitchText.setText(R.string.ip_set_auto);
            ipSwitchImage.setImageResource(R.drawable.switch_off);
            ip_address_main.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Runs on message 4 once all reads are done. It derives the mode from AppState.getDeviceId(),
	 * where only "Enabled" means automatic and any other value means manual, and copies the four
	 * dotted strings into the octet fields.
	 */
	void isPaused() {
        if (AppState.getDeviceId().equals("Enabled")){
            manualIpEnabled = false;
        } else {
            manualIpEnabled = true;
        }

        // A limit of 4 keeps any remainder in the last part; a string with fewer than four parts
        // leaves those fields unchanged.
        String[] ipAddress = AppState.getDeviceModel().split("\\.", 4);
        if (ipAddress.length == 4) {
            ipOctet1.setText(ipAddress[0]);
            ipOctet2.setText(ipAddress[1]);
            ipOctet3.setText(ipAddress[2]);
            ipOctet4.setText(ipAddress[3]);
        }

        String[] subnetAddress = AppState.getServerToken().split("\\.", 4);
        if (subnetAddress.length == 4) {
            subnetOctet1.setText(subnetAddress[0]);
            subnetOctet2.setText(subnetAddress[1]);
            subnetOctet3.setText(subnetAddress[2]);
            subnetOctet4.setText(subnetAddress[3]);
        }

        String[] defaultAddress = AppState.getUserName().split("\\.", 4);
        if (defaultAddress.length == 4) {
            defaultGatewayOctet1.setText(defaultAddress[0]);
            defaultGatewayOctet2.setText(defaultAddress[1]);
            defaultGatewayOctet3.setText(defaultAddress[2]);
            defaultGatewayOctet4.setText(defaultAddress[3]);
        }

        String[] dnsAddress = AppState.getUserPassword().split("\\.", 4);
        String[] keta4Value;
        if (dnsAddress.length == 4) {
            dnsOctet1.setText(dnsAddress[0]);
            dnsOctet2.setText(dnsAddress[1]);
            dnsOctet3.setText(dnsAddress[2]);
            keta4Value = dnsAddress[3].split(" ", 2);
            dnsOctet4.setText(keta4Value[0]); // Keep only the fourth octet, drop anything after a space
        }

        // Save each value for checking update
        this.lastManual = manualIpEnabled;
        // The snapshot is built from the field texts rather than from AppState, because setText
        // has already run each value through its watcher. A submit is therefore compared with the
        // same normalized form; for example, "01" read back is stored as "1".
        this.lastIp = ipOctet1.getText().toString() + "." + ipOctet2.getText().toString() + "."
                + ipOctet3.getText().toString() + "." + ipOctet4.getText().toString();
        this.lastSubnet = subnetOctet1.getText().toString() + "." + subnetOctet2.getText().toString() + "."
                + subnetOctet3.getText().toString() + "." + subnetOctet4.getText().toString();
        this.lastGateway = defaultGatewayOctet1.getText().toString() + "." + defaultGatewayOctet2.getText().toString() + "."
                + defaultGatewayOctet3.getText().toString() + "." + defaultGatewayOctet4.getText().toString();
        this.lastDns = dnsOctet1.getText().toString() + "." + dnsOctet2.getText().toString() + "."
                + dnsOctet3.getText().toString() + "." + dnsOctet4.getText().toString();

        updateSwitchView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log2.debug("IpSettingFragment", "onResume called");
        // The previous activity reference is kept when the base class returns none.
        if (null != this.getMainActivity()) {
        	this.activity = this.getMainActivity();
        }
		return;
	}

    /**
     * Bridges DialogController callbacks to FragmentHandler: state changes become message 1 and
     * every button click first becomes message 3, which closes the error dialog.
     */
    DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {
        @Override
        public void onStateChanged() {
            Message msg = Message.obtain();
            msg.what = 1;
            postMessage(msg);
        }

		@Override
		public void onButtonClicked(int whichDlg, int whichBtn) {
			Class<? extends BaseFragment> nextScreen = null;
			Message msg = null;
				
			msg = Message.obtain();
			msg.what = 3;
			postMessage(msg);
			
			// Only button 1 acts. Dialog 0 starts and then stops a scan and moves to BootFragment,
			// and dialog 1 sets the activity flag and refreshes status without leaving the screen.
			if (1 == whichBtn) {
				switch (whichDlg) {
					case 0:
						startScan();
						stopScan();
						nextScreen = BootFragment.class;
						break;

					case 1:
						setActivityFlag(true);
		        		refreshStatus();
						break;
		
					default:
						break;
				}
			}
		  
            if (null != nextScreen) {
            	startFragment(nextScreen, null);
            }
		}

    };

    /**
     * Request codes 58 to 62 each set one completion flag in a fixed mapping: 60 goes to slot 4,
     * 61 to slot 2 and 62 to slot 3. Code 63 is the result of the setting command, and any other
     * code is ignored.
     */
    NpaCommand.NpaCallback settingsListener = new NpaCommand.NpaCallback(){
        @Override
        public void onResponse(int request, String[] dataStr, int[] dataInt, boolean[] dataBool) {
            Message msg = Message.obtain();
            boolean postflag = true;

            switch (request) {
                case 58:
                    completedFlags[0] = true;
                    postflag = false;
                    break;
                case 59:
                    completedFlags[1] = true;
                    postflag = false;
                    break;
                case 60:
                    completedFlags[4] = true;
                    postflag = false;
                    break;
                case 61:
                    completedFlags[2] = true;
                    postflag = false;
                    break;
                case 62:
                    completedFlags[3] = true;
                    postflag = false;
                    break;
                case 63:
                    // The first boolean of the response decides the outcome: true posts 5, which
                    // saves and finishes, and false posts 6, which shows the failure dialog.
                    msg.what = dataBool[0] ? 5 : 6;
                    postMessage(msg);
                    break;
                default:
                    return;
            }

            // The flags are recounted after every read response. After 58, 59 and 61 the count is
            // 3 and nothing is posted; after 60 and 62 as well it reaches 5 and message 4 is sent.
            // A repeated response sets an already-set flag, so the count never exceeds five.
            if(postflag == false) {
                int count =0;
                for(int i = 0; i < switchCount; i++){
                    if (completedFlags[i]) {
                        count++;
                    }
                }

                if (count == switchCount){
                    msg.what = 4;
                    postMessage(msg);
                }
            }
        }

        @Override
        public void onEvent(String param1, String param2) {
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug("IpSettingFragment", "onPause called");
        // Every open dialog is closed when the screen pauses, and the soft keyboard is hidden
        // using the root view's window token.
        dismissDialogs();
        InputMethodManager inputManager = (InputMethodManager) AppState.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		Log2.debug("IpSettingFragment", "onDestroy called");
		// dismissDialogs runs before releaseResources because it still needs errorHelper, which
		// releaseResources sets to null.
		dismissDialogs();
		releaseResources();
		System.gc();
	}

    /**
     * Normalizes one octet field after each edit: it drops a leading zero, replaces empty text
     * with "0", caps values at "255" and places the cursor at the end of any text it writes.
     */
    private class IpOctetWatcher implements TextWatcher {
        private EditText editText;

        private IpOctetWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (suppressTextChange) {
                suppressTextChange = false;
                return;
            }

            String value = s.toString();

            //Check IME status
            final Spannable text = s;
            // Any span with the composing flag means the IME is still building input, and
            // normalizing then would replace text that is still being typed.
            Object[] spanned = text.getSpans(0, text.length(), Object. class);
            boolean isInput = false;
            if (null != spanned) {
                for (Object obj : spanned) {
                    if ((s.getSpanFlags(obj) & Spanned.SPAN_COMPOSING) == Spanned.SPAN_COMPOSING) {
                        isInput = true;
                    }
                }
            }

            if (!isInput) {
                Log2.debug("IpSettingFragment", "input end");
                int flg = 0;
                // Only one leading zero is removed per pass, and only when there are at least two
                // characters, so "05" becomes "5" while a single "0" is left as it is.
                if (2 <= value.length()) {
                    if (value.charAt(0) == '0') {
                        value = value.substring(1);
                        flg = 1;
                    }
                } else if (0 == value.length()) {
                    value = new String("0");
                    flg = 1;
                }

                // Parsing happens after the leading-zero and empty-text rewrite, so "" is parsed
                // as 0.
                int number = Integer.valueOf(value);
                if (number != -1) {
                    if (number >= 0) {
                        // Values of 256 and above are clamped. For example, "300" becomes "255"
                        // with the cursor at position 3.
                        if (256 <= number) {
                            suppressTextChange = true;
                            this.editText.setText("255");
                            this.editText.setSelection(3);
                        } else {
                            // The text is written back only when it was changed above. For
                            // example, "05" is rewritten to "5" with the cursor at 1, and "" to
                            // "0"; a plain "42" is left untouched.
                            if (flg != 0) {
                                suppressTextChange = true;
                                this.editText.setText(value);
                                this.editText.setSelection(value.length());
                            }
                        }
                    } else {
                        // negative value
                        suppressTextChange = true;
                        // A parsed value below zero is replaced by "0" with the cursor after it.
                        this.editText.setText("0");
                        this.editText.setSelection(1);
                    }
                } else {
                    // negative value
                    suppressTextChange = true;
                    this.editText.setText("0");
                    this.editText.setSelection(1);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }
}
