/*
 * Screen for viewing and changing a device's host name. On creation it registers responseListener
 * with NpaCommand, queues command 100 and shows a progress dialog. Replies arrive through
 * responseListener: id 24 fills the edit field with the fourth comma-separated field, and id 54
 * reports whether a write succeeded. User input is checked before it is queued as command 106,
 * with a 20 s timeout that reports failure. Callbacks and timers never touch views directly; they
 * post numbered messages to FragmentHandler or DirectTimerHandler, which change the dialogs on the
 * thread that created them.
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
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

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

public class HostNameSettingFragment extends BaseFragment {
	
	private static final String TAG = "HostNameSettingFragment";

	private MainActivity activity = null;
	private SettingsManager2 settingsStore = null;
	private WifiNetwork networkHelper = null;
	private View contentView = null;
	private float textScale = 0;	
	private View rootView = null;

	private Thread worker = null;
	private boolean active = false;
		
	private FragmentHandler fragmentHandler = null;

	DialogController dialogHelper = null;
	LayoutInflater inflater = null;
	ViewGroup container = null;
	private DirectTimerHandler directTimerHandler = null;
	private ProgressDialog settingProgressDialog = null;
	private ProgressDialog getSettingDialog = null;
	private AlertDialog errorDialog = null;
	private AlertDialog inputErrorDialog = null;
	private AlertDialog settingResultDialog = null;
	private AlertDialog directTimeoutDialog = null;
	private Timer settingTimeoutTimer = null;
	private Timer completeTimer = null;
	/**
	 * Time after which a write with no reply is reported as failed; the timer's task posts message
	 * 6.
	 */
	private final int settingTimeoutMs = 20000;
	/**
	 * Time the success dialog stays up before message 7 closes it and leaves the screen.
	 */
	private final int completeDelayMs = 4000;
	private EditText hostNameInput;

	private DirectTimer deviceMonitor;


	/**
	 * Fields of the last id 24 reply, split into at most six parts; index 3 holds the host name.
	 */
	private String[] settingValues = null;
	/**
	 * Host name last read from the device; a submitted value equal to it is not sent again.
	 */
	private String currentHostName = null;
	private String pendingHostName = null;
	NpaCommand deviceController = null;
	
	public HostNameSettingFragment() {
		super();
		tag = TAG;
	}

	/**
	 * Messages posted before onCreateView creates fragmentHandler, or after releaseResources
	 * clears it, are dropped without error.
	 */
	private boolean postMessage(Message message) {
		boolean result = false;
		if (fragmentHandler != null) {
			fragmentHandler.sendMessage(message);
		}
		return result;
	}
	
	// Called from onDestroy
	private void releaseResources() {
		// Disconnect from the deviceController and release it.
		if (deviceController != null) {
			deviceController.removeCallback(responseListener);
			deviceController = null;
		}
		
		// Disconnect DialogHelper from this fragment
		if (dialogHelper != null) {
			dialogHelper.setListener((DialogController.ErrorListener)null);
			dialogHelper = null;
		}
		if (deviceMonitor != null) {
			deviceMonitor.setListener(null);
			deviceMonitor = null;
		}
		settingsStore = null;
		networkHelper = null;
		contentView = null;
		fragmentHandler = null;
		worker = null;
		inflater = null;
		container = null;
		directTimerHandler = null;
		rootView = null;
	}	
    
	/**
	 * Receives DialogController events, which may come from another thread. State changes become
	 * message 1 and button clicks message 3, so the error dialog is rebuilt or dismissed on the
	 * handler's thread.
	 */
	DialogController.ErrorListener dialogListener = new DialogController.ErrorListener () {
		@Override
		public void onStateChanged() {
			Message message = Message.obtain();
			message.what = 1;
			postMessage(message);
		}

		@Override
		public void onButtonClicked(int button, int dialogType) {
			Message message = Message.obtain();
			message.what = 3;
			postMessage(message);
			Class<? extends BaseFragment> targetFragment = null;
			// For dialog type 1, button 0 leaves for BootFragment and button 1 calls
			// setActivityFlag(true) and refreshStatus() and stays here.
			if (dialogType == 1) {
				switch (button) {
				case 0:
					startScan();
					stopScan();
					targetFragment = BootFragment.class;
					break;
				case 1:
					setActivityFlag(true);
					refreshStatus();
					break;
				}
				if (targetFragment != null) {
						startFragment(targetFragment, null);
				}
			}
		}
		
	};
	
	private void showGetSettingDialog4() {
		Log2.debug(TAG, "showGetSettingDialog() called.");
		// The null check keeps a second call from stacking another dialog; isPaused and the cancel
		// button reset the field so the dialog can be shown again.
		if (getSettingDialog == null) {
			Resources resources = activity.getResources();
			
			getSettingDialog = new ProgressDialog(activity);
			getSettingDialog.setIndeterminate(true);
			getSettingDialog.setTitle("");
			getSettingDialog.setMessage(resources.getText(R.string.get_wifi_info));
			getSettingDialog.setCancelable(false);
			// Cancel abandons the read and leaves the screen; the field is cleared first so a
			// later show is not blocked.
			getSettingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getText(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getSettingDialog = null;
					navigateWithBundle(null);
				}
				
			});
			getSettingDialog.show();
		}
		else {
			Log2.debug(TAG, "This dialog is already displayed.");
		}
	}
	
	private void showNowSettingDialog4() {
		Log2.debug(TAG, "showNowSettingDialog() called.");
		// Opens the write-progress dialog and starts the timeout. Only message 5 or isPaused
		// cancels the timer before it fires.
		if (settingProgressDialog == null) {
			settingProgressDialog = new ProgressDialog(activity);
			settingProgressDialog.setIndeterminate(true);
			settingProgressDialog.setTitle("");
			settingProgressDialog.setMessage(activity.getResources().getText(R.string.settings_message));
			settingProgressDialog.setCancelable(false);
			settingProgressDialog.show();
			final Timer timer = new Timer();
			settingTimeoutTimer = timer;
			settingTimeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the Timer's own thread, so it ends that thread, drops
					// queued commands and reports failure only through message 6.
					timer.cancel();
					//Set Timer to Null
					settingTimeoutTimer = null;
					if (deviceController != null) {
						deviceController.clearCommandQueue();
					}
					Message message = Message.obtain();
					message.what = 6;
					postMessage(message);		
				}
			}, settingTimeoutMs);
		}
		else {
			Log2.debug(TAG, "This dialog is already displayed.");
		}	
	}
	
	private void showSettingCompleteDialog5() {
		Log2.debug(TAG, "showSettingCompleteDialog() called.");
		if (settingResultDialog == null) {
			// rootView is re-inflated if releaseResources already cleared it, because the alert
			// layout is inflated into its layout_about_root group.
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.fragment_hostname_setting, container, false);
			}

			ViewGroup layout = (ViewGroup)rootView.findViewById(R.id.layout_about_root);
			// With a parent and no attach flag, inflate adds custom_alert to layout and returns
			// layout, so message is found beneath it.
			View contentView = inflater.inflate(R.layout.custom_alert, layout);	
			
			TextView messageView = (TextView)contentView.findViewById(R.id.message);
			messageView.setText(R.string.settings_complete);
			
			settingResultDialog = new AlertDialog.Builder(activity)
			.setView(contentView)
			.setCancelable(false)
			.show();
	
			// After completeDelayMs, message 7 dismisses this dialog and navigates away. No button
			// is offered, so the dialog closes only by this route or isPaused.
			final Timer timer = new Timer();
			completeTimer = timer;
			completeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					//Set completeTimer to Null
					completeTimer = null;
					Message message = Message.obtain();
					message.what = 7;
					postMessage(message);						
				}
			}, completeDelayMs);
		}	
		else {
			Log2.debug(TAG, "This dialog is already displayed.");
		}
	}	
	
	private void showSettingFailedDialog5() {
		Log2.debug(TAG, "showSettingFailedDialog() called.");
		if (settingResultDialog == null) {
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.fragment_hostname_setting, container, false);
			}

			ViewGroup layout = (ViewGroup)rootView.findViewById(R.id.layout_about_root);
			View contentView = inflater.inflate(R.layout.custom_alert, layout);	
			
			TextView messageView = (TextView)contentView.findViewById(R.id.message);
			messageView.setText(R.string.settings_error);
			
			settingResultDialog = new AlertDialog.Builder(activity)
			.setView(contentView)
			.setCancelable(false)
			.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					settingResultDialog = null;
				}
			})
			.show();	
		}
		else {
			Log2.debug(TAG, "This dialog is already displayed.");
		}
	}		
	private void showErrorFragmentDialog5() {
		Log2.debug(TAG, "showErrorFragmentDialog() called.");
		if (errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    		    
			View errorFragment = inflater.inflate(R.layout.fragment_error, container, false);
			// dialogHelper binds its own content into the inflated error view and shows the
			// dialog, which keeps its state and buttons in DialogController.
			errorFragment = dialogHelper.bindViews(errorFragment);
			builder.setView(errorFragment);
			
			errorDialog = builder.create();
			dialogHelper.showDialog(errorDialog);	
		}
		else {
			Log2.debug(TAG, "This dialog is already displayed.");
		}	

	}
	
	/**
	 * Both arguments are string resource ids for the title and the message. The field stays set
	 * until OK is pressed, so repeated taps show one dialog.
	 */
	private void showInputErrDialog2(int titleRs, int msgRs) {
		Log2.debug(TAG, "showInputErrDialog() called.");
		if (inputErrorDialog == null) {
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.fragment_hostname_setting, container, false);
			}

			ViewGroup layout = (ViewGroup)rootView.findViewById(R.id.layout_about_root);
			View contentView = inflater.inflate(R.layout.custom_alert, layout);	
			
			TextView titleView = (TextView)contentView.findViewById(R.id.title);
			TextView messageView = (TextView)contentView.findViewById(R.id.message);
			
			float tvScore = messageView.getTextSize();
			messageView.setGravity(Gravity.LEFT);  //align to Left
			messageView.setText(msgRs);
			inputErrorDialog = new AlertDialog.Builder(activity)
				.setTitle(titleRs)
				.setView(contentView)
				.setCancelable(false)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						inputErrorDialog = null;
					}
				})
				.show();	
		}
		else {
			Log2.debug(TAG, "This dialog is already displayed.");
		}	
	}	
	
	/**
	 * Dismisses every dialog and cancels both timers, nulling each field so the show methods' null
	 * checks let them be recreated. Cancelling the timers here stops a pending message 6 or 7 from
	 * arriving while the screen is paused or gone.
	 */
	private void isPaused() {
		if (dialogHelper != null) {
			dialogHelper.dismissDialog();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}		
		if (directTimeoutDialog != null) {
			directTimeoutDialog.dismiss();
			directTimeoutDialog = null;
		}		
		if (getSettingDialog != null) {
			getSettingDialog.dismiss();
			getSettingDialog = null;
		}	
		if (this.inputErrorDialog != null) {
			this.inputErrorDialog.dismiss();
			this.inputErrorDialog = null;
		}		
		if (settingProgressDialog != null) {
			settingProgressDialog.dismiss();
			settingProgressDialog = null;
		}
		// Read into a local because the timer thread may null the field between the check and the
		// cancel.
		Timer t = settingTimeoutTimer;
		if (t != null) {
			t.cancel();
			settingTimeoutTimer = null;
		}		
		if (settingResultDialog != null) {
			settingResultDialog.dismiss();
			settingResultDialog = null;
		}
		Timer c = completeTimer;
		if (c != null) {
			c.cancel();
			completeTimer= null;
		}		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log2.debug(TAG, "onCreateView called.");
    	System.gc();
    	
    	activity = getMainActivity();
    	settingsStore = SettingsManager2.getInstance();
    	networkHelper = WifiNetwork.getInstance(activity);
        this.inflater = inflater;
        this.container = container;
    	// DialogController is shared, so registering dialogListener here replaces whichever
    	// listener was set before.
    	dialogHelper = DialogController.getInstance();
    	dialogHelper.setListener(dialogListener);
    	
        //Inflate the layout of this fragment
        rootView = inflater.inflate(R.layout.fragment_hostname_setting, container, false);
        contentView = rootView;
              
        TextView superscript = (TextView)rootView.findViewById(R.id.tv_host_name);
        TextView subscript = (TextView)rootView.findViewById(R.id.tv_host_name_msg);
        TextView registerscript = (TextView)rootView.findViewById(R.id.tv_host_name_title);
        TextView setting = (TextView)rootView.findViewById(R.id.tv_setting);        
        hostNameInput = (EditText)rootView.findViewById(R.id.et_hostname);
        
        // Sizes are in pixels, derived from the layout's title size. Example: a 18 px title gives
        // superSize 30 and subSize 18, with the setting label at 24; each value is then multiplied
        // by getScale().
        float superSize = (superscript.getTextSize()+(float)12);          
        float subSize = (superSize*(float)3)/(float)5;
        
        superscript.setTextSize(TypedValue.COMPLEX_UNIT_PX, superSize*getScale());
        subscript.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSize*getScale());
        registerscript.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSize*getScale());
       
        setting.setTextSize(TypedValue.COMPLEX_UNIT_PX, (superSize*(float)4)/(float)5*getScale());
        
        AppUtils.applyRoundBorderOnLayout(setting, getResources().getColor(R.color.brand_trade));
        
        hostNameInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSize*getScale());
        
        hostNameInput.setOnEditorActionListener(new OnEditorActionListener() {
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false lets the keyboard action keep its default behaviour.
				return false;
        		
        	}	
        });
        
        //Back key leaves this screen
        hostNameInput.setOnKeyListener(new OnKeyListener() {
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                	navigateWithBundle(null);
                    return true;
                }
        		return false;
        		
        	}	
        });
        
        hostNameInput.setOnFocusChangeListener(new OnFocusChangeListener() {
        	@Override
        	public void onFocusChange(View v, boolean hasFocus) {
        	}	
        });
          
        ImageView settingBtn = (ImageView)rootView.findViewById(R.id.iv_setting);
        settingBtn.setClickable(true);
        settingBtn.setOnClickListener(new View.OnClickListener() {    	
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first error, e.g. "ab" fails length, "1abc"
                // fails on its first digit, and "-abc" or "abc-" fail on the hyphen. The length
                // test comes first, so tValues[0] is never read from an empty string.
                String values = hostNameInput.getText().toString();
                char[] tValues = values.toCharArray();
                if (values == null || values.equals("") || values.length()<3) {
                	showInputErrDialog2(R.string.host_name_incorrect_title,R.string.host_name_incorrect_length);
                }  
                else if ((tValues[0] >= '0' && tValues[0] <= '9')) {
                	showInputErrDialog2(R.string.host_name_incorrect_title,R.string.host_name_incorrect_first);
                }
                else if (tValues[0] == '-' || tValues[values.length()-1] ==  '-') {
                	showInputErrDialog2(R.string.host_name_incorrect_title,R.string.host_name_incorrect_first_last);
                }
                else {
                	// Comparing with the value read from the device avoids a write, and its
                	// timeout, when nothing changed.
                	if (values.equals(currentHostName)) {
                		Log2.debug(TAG, "No need to send values = " + values);
                	}
                	else {
                        // The progress dialog and its timeout start before the command is queued,
                        // so even an immediate reply finds the timer to cancel.
                        showNowSettingDialog4();
                        pendingHostName = values;
                    	// The device receives the name wrapped in double quotes, e.g. myhost is
                    	// sent as "myhost" with the quote marks included.
                    	String value = "\"" + pendingHostName + "\"";   // sent in quotes
                    	NpaCommand.getInstance().queueCommandWithData(106, value, getErrorMessage());
                	}
                } 
            }
        });     
        
        // Created on the UI thread, so the Handler binds to that thread's Looper and all messages
        // run there. It is created before command 100 is queued below, so a reply is not lost.
        fragmentHandler = new FragmentHandler(activity, this);
		TextView backBtn = (TextView)rootView.findViewById(R.id.tv_backbtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				navigateWithBundle(null);;
			}
 
		});    
          
		// Focus on the root view lets it receive the back key when the edit field is not focused.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                	navigateWithBundle(null);
                    return true;
                }
				return false;
            }
		});

		deviceMonitor = DirectTimer.getInstance();
		// The listener is set before directTimerHandler exists; the null check drops a timeout
		// that arrives in that window.
		deviceMonitor.setListener(new DirectTimer.TimeoutListener() {
			@Override
			public void onTimeout() {
				// Runs on the timer's thread: only a message is posted here.
				Message msg = Message.obtain();
				msg.what = 1;
				if (directTimerHandler != null) directTimerHandler.sendMessage(msg);
			}
		});
    	directTimerHandler = new DirectTimerHandler(activity, this);

		showGetSettingDialog4();
        // Connect to the deviceController.
        deviceController = NpaCommand.getInstance();
        // The callback is added before the command is queued, so its reply cannot arrive unheard.
        deviceController.addCallback(responseListener);
        deviceController.queueCommand(100, getErrorMessage());
       return rootView;	
    }

    @Override
    public void onResume() {
    	super.onResume();
    	Log2.debug(TAG, "onResume called");

		if (getMainActivity() != null) {
			activity = getMainActivity();
		}
		
    }
   
	@Override
    public void onPause() {
    	super.onPause();
    	Log2.debug(TAG, "onPause called");
        isPaused();
		// The keyboard is hidden with rootView's window token so it does not stay open over the
		// next screen.
		InputMethodManager ipmm = (InputMethodManager) AppState.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		ipmm.hideSoftInputFromWindow(rootView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS  );
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log2.debug(TAG, "onDestroy called");
        isPaused();
    	// isPaused runs first so dialogs and timers are stopped while their fields still exist.
    	releaseResources();
    	System.gc();
    }

	/**
	 * Static, with weak references, so queued messages do not keep the fragment or activity alive;
	 * a message arriving after either is collected is ignored.
	 */
	private static class DirectTimerHandler extends Handler {

		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<HostNameSettingFragment> fragmentRef = null;
		
		DirectTimerHandler(MainActivity activity, HostNameSettingFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<HostNameSettingFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			HostNameSettingFragment fragment = fragmentRef.get();
			if ((activity == null) || (fragment == null)) {
				return;
			}
			
			Log2.debug(TAG, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
	       	switch(msg.what) {
    		case 1:
    			// A direct timeout shows a dialog whose only button finishes the whole activity,
    			// not just this screen.
    			fragment.directTimeoutDialog = new AlertDialog.Builder(activity)
    				.setTitle(R.string.alert_direct_timeover_title)
    				.setMessage(R.string.alert_direct_timeover_message)
    				.setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dlg, int btnId) {
    						MainActivity activity = activityRef.get();
    						if (activity != null) {
    							activity.finish();
    						}
    					}
    				})
    				.show();
    			break;
	       	}
	    }
	};
	
	/**
	 * Runs every UI change driven by callbacks and timers. Codes are 1 for error state, 3 for
	 * error button, 4 for settings read, 5 for write success, 6 for write failure and 7 for the
	 * success dialog's delay expiring.
	 */
	private static class FragmentHandler extends Handler {

		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<HostNameSettingFragment> fragmentRef = null;
		
		FragmentHandler(MainActivity activity, HostNameSettingFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<HostNameSettingFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			HostNameSettingFragment fragment = fragmentRef.get();
			if (activity == null || fragment == null) {
				return;
			}
			
			Log2.debug(TAG, "FragmentHandler.handleMessage() msg.what=" + msg.what);
    		int what = msg.what;
    		switch (what) {
    		case 1:
    			// A non-zero DialogController state means an error is active. An existing error
    			// dialog is dismissed and rebuilt so it shows current content; state 0 only
    			// dismisses it.
    			if ((fragment.dialogHelper == null) || (fragment.dialogHelper.getState() != 0)) {
    				if (fragment.dialogHelper != null) {
    					if (fragment.errorDialog != null) {
    						fragment.dialogHelper.dismissDialog();
    						fragment.errorDialog = null;
    					}
    					fragment.showErrorFragmentDialog5();
    				}
    			}
    			else {
    	    		if (fragment.errorDialog != null) {
    	        		fragment.dialogHelper.dismissDialog();
    	        		fragment.errorDialog = null;
    	    		}
    			}
    			break;
    		case 3:
        		AppState.setSelectedIndex(0);
        		if (fragment.dialogHelper != null) {
        			fragment.dialogHelper.dismissDialog();
        			fragment.errorDialog = null;
        		} 
        		break;
    		case 4:
    			if (fragment.getSettingDialog != null) {
    				fragment.getSettingDialog.dismiss();
    				fragment.getSettingDialog = null;
    			}

    			// Requires the id 24 reply to have at least four comma-separated fields. An
    			// unchanged name stops here, so repeated reads leave the user's edits alone.
    			if (fragment.currentHostName != null && fragment.currentHostName.equals(fragment.settingValues[3])) {
    				break;
    			}
    			fragment.currentHostName = fragment.settingValues[3];

				// Filters are removed before setText so a device value with other characters is
				// shown in full; the restrictive filter applies only to later typing.
				fragment.hostNameInput.setFilters(new InputFilter[]{});
				fragment.hostNameInput.setText(fragment.currentHostName);

				InputFilter filter = new InputFilter() { 

					public CharSequence filter(CharSequence source, int start, int end, 
							Spanned dest, int dstart, int dend) { 
						// Each inserted chunk must be all letters and digits or a single hyphen,
						// otherwise it is dropped whole. Typing "_" inserts nothing, and pasting
						// "ab-c" is rejected because it mixes both kinds.
						if (source.toString().matches("^[a-zA-Z0-9]+$") ){
							return source;
						} 
						else if(source.toString().matches("-")) {
							return source;
						}
						return "";
					} 
				}; 

				InputFilter [] InputFilters= new InputFilter[]{filter};

				fragment.hostNameInput.setFilters(InputFilters);

    			break;
    		case 5:
    			if (fragment.settingProgressDialog != null) {
    				fragment.settingProgressDialog.dismiss();
    				fragment.settingProgressDialog = null;
    			}
    			
    			// The timeout is cancelled so it cannot follow this success with a failure dialog.
    			Timer savedTimer = fragment.settingTimeoutTimer;
    			if (savedTimer != null) {
    				savedTimer.cancel();
    				fragment.settingTimeoutTimer = null;
    			}

    			fragment.showSettingCompleteDialog5();
    			break;
    		case 6:
    			if (fragment.settingProgressDialog != null) {
    				fragment.settingProgressDialog.dismiss();
    				fragment.settingProgressDialog = null;
    			}
    			
    			Timer failedTimer = fragment.settingTimeoutTimer;
    			if (failedTimer != null) {
    				failedTimer.cancel();
    				fragment.settingTimeoutTimer = null;
    			}

    			fragment.showSettingFailedDialog5();
    			break;
    		case 7:
    			if (fragment.settingResultDialog != null) {
    				fragment.settingResultDialog.dismiss();
    				fragment.settingResultDialog = null;
    			}
    			fragment.navigateWithBundle(null);
    			break;
    		} // end of switch(msg.what)
		}
	};
	
    /**
     * Called by NpaCommand, possibly off the UI thread, so it only stores data and posts messages.
     * Other ids and all events are ignored.
     */
    NpaCommand.NpaCallback responseListener = new NpaCommand.NpaCallback () {
    	
		@Override
		public void onResponse(int cmdId, String[] values, int[] errorCode, boolean[] boolCode) {
			Message message;
			switch (cmdId) {
			case 24:
				// The limit of 6 keeps any commas after the fifth inside the last field.
				settingValues = values[0].split(",",6);
				message = Message.obtain();
				message.what = 4;
				postMessage(message);
				break;
			case 54:
				message = Message.obtain();
				// For id 54 the first boolean decides the result: false posts failure (6), true
				// posts success (5).
				if (boolCode[0] == false) {
					message.what = 6;
				}
				else {
					message.what = 5;
				}
				postMessage(message);
				break;
			default:
				break;
			}
		}

		@Override
		public void onEvent(String event, String params) {
		}
    };	


   
}
