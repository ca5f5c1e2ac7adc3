/*
 * Runs a printhead-cleaning screen. A tap on the image button queues SET_CLEAN_PRINTHEAD through
 * the shared NpaCommand singleton, shows an indeterminate progress dialog and starts a 20-second
 * no-response Timer. Replies, maintenance notifications and DialogController events arrive through
 * listeners that mostly turn them into message codes for FragmentHandler, which changes the
 * dialogs and ends or restarts the run. The isPrinting flag, copied into AppState's grayscale
 * setting at each change, is state shared by the buttons, listeners and handler cases. A
 * DirectTimer listener posts to DirectTimerHandler, whose dialog finishes the activity. onPause
 * and onDestroy dismiss dialogs and cancel timers, and onDestroy also detaches the listeners and
 * drops its references.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class CleanPrintheadFragment extends BaseFragment {
    private static final String TAG = "CleanPrintheadFragment";

    // Messages handled by FragmentHandler
    private static final int INK_STATE_CHANGED = 1;
    private static final int CLOSE_TRAY = 3;
    private static final int INK_AVAILABLE = 6;
    private static final int CLEAN_PRINTHEAD_RESUME = 8;
    private static final int SUBSCRIBE_APM_COMPLETED = 9;
    private static final int SERVER_UNAVAILABLE = 10;
    private static final int SUBSCRIBE_APM_RESUMED = 11;
    private static final int CLEAN_PRINTHEAD_CANCEL = 12;
    private static final int SERVER_AVAILABLE = 13;
    private static final int NPA_CALLBACK_TIMEOUT = 14;
    private static final int CLEAN_PRINTHEAD_NO_RESPONSE = 15;

    // Message handled by DirectTimerHandler
    private static final int DIRECTTIMER_TIMEOUT = 1;

    // NPA command and response codes
    private static final int SERVER_AVALIBILITY = 17;
    /**
     * Only GET_INKS and GET_SERVER_STATUS are matched as reply codes in onResponse; the other
     * codes here are only sent, through queueCommand or queueSubscriptionCommand.
     */
    private static final int GET_INKS = 20;
    private static final int GET_SERVER_STATUS = 31;
    private static final int SET_CLEAN_PRINTHEAD = 50;
    private static final int GET_PERMISSIONS = 190;
    private static final int CANCEL_CLEAN_PRINTHEAD = 191;
    private static final int RESUME_MAINTENANCE = 192;
    private static final int GET_STATE_LEDM = 193;
    private static final int UNSUBSCRIBED = 194;

    // Control path id of the maintenance status
    private static final int STATUS_MAINTENANCE = 4;

    /**
     * Chosen by INK_AVAILABLE only when both ink readings fall in 2..4, then passed to
     * showInkError.
     */
    private static final int ERROR_CODE_SET_BOT = 3;

    private MainActivity mActivity = null;
    private SettingsManager2 mSettings = null;
    private WifiNetwork mPrinterManager = null;
    private MainActivity.Printer mSelectedPrinter = null;
    private View mContainerView = null;
    private int mLayoutOrientation = 0;
    private float mTextSizeUnit = 0;
    private FragmentHandler mHandler = null;
    private Thread mThread = null;
    private boolean mIsStopLoading = false;
    DialogController mDialogController = null;
    LayoutInflater mInflater = null;
    ViewGroup mContainer = null;
    private DirectTimer mDirectTimer = null; //for time out
    private DirectTimerHandler mTimerHandler = null; //for time out 
    /**
     * 20 * 1000 = 20000 ms, the delay before the no-response task scheduled in
     * showCleanPrintheadDialog fires.
     */
    private final  int timeoutMillis = 20 * 1000;
    /**
     * Each dialog field is null while its dialog is not up. The show methods use null to avoid
     * stacking a second copy, and the dismiss paths set it back to null.
     */
    private ProgressDialog progressDialog= null;
    private AlertDialog errorDialog = null;
    private AlertDialog notResponeDialog = null; 
    private AlertDialog mBusyDialog = null;
    private AlertDialog timeoutDialog = null;
    
    /**
     * Written on the UI thread and also on the Timer's own thread, where the TimerTask sets it to
     * null, so readers copy it to a local before cancelling.
     */
    private Timer timer = null;

    private View mView = null;
    private boolean mIsResumed = false;
    /**
     * Set to true by the clean tap and cleared by the completion, cancel, error, timeout and
     * destroy paths. Each assignment is followed by AppState.setGrayscale with the new value.
     */
    boolean isPrinting = false;
    NpaCommand mNpaCommand = null;
    
    public CleanPrintheadFragment()
    {
    	tag = TAG;
    }
    
    /**
     * Delivers to FragmentHandler only while mHandler exists. After releaseResources clears it,
     * late callbacks, timer tasks and watchdog runnables are dropped without effect.
     */
    private boolean postMessage(Message message)
    {
    	boolean ret = false;
    	if((mHandler != null) )
    	{
    		mHandler.sendMessage(message);
    	}
    	return ret;
    }
    
    /**
     * Detaches from the shared singletons first (the NpaCommand callback, the DialogController
     * listener and the DirectTimer listener) so they stop calling into this fragment, then drops
     * the references. With mHandler and mTimerHandler cleared, any later post is a no-op.
     */
    private void releaseResources() 
    {
    	if(mNpaCommand != null)
    	{
    		mNpaCommand.removeCallback(mNpacommandListener);
    		mNpaCommand = null;
    	}
    	if(mDialogController != null)
    	{
    		mDialogController.setListener(null);
    		mDialogController = null;
    	}
    	
        mSettings = null;
        mPrinterManager = null;
        mContainerView = null;
        mHandler = null; 
    	mThread = null;
        mInflater = null;
        mContainer = null;
        // DirectTimer is a shared instance, so only its listener is cleared here, not the
        // instance.
        if (mDirectTimer != null) {
            mDirectTimer.setListener(null);
        }
        mDirectTimer = null;
        mTimerHandler = null; 
        mView = null;
    }
    
    /**
     * Wires the shared singletons to this fragment's listeners, sizes the text, and attaches the
     * clean, back-text and back-key handlers. The listeners registered here must be removed in
     * releaseResources, or the singletons would keep calling into a destroyed fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	Log2.debug(TAG, "onCreateView called.");
    	System.gc();
    	
        mActivity = getMainActivity();
        mSettings = SettingsManager2.getInstance();
        mPrinterManager = WifiNetwork.getInstance(mActivity);
        mSelectedPrinter = getPrinter(getCurrentPrinterIndex());
        
        mInflater = inflater;
        mContainer = container;
        mDialogController = DialogController.getInstance();    
        mDialogController.setListener(mDialogListener);
        mNpaCommand = NpaCommand.getInstance();
        mNpaCommand.addCallback(mNpacommandListener);       
        View rootView = inflater.inflate(R.layout.fragment_clean_printhead, container, false);
        mView = rootView;
        mContainerView = rootView;
        
        TextView tvTitle = (TextView)rootView.findViewById(R.id.tv_main_title);        
        TextView tvmsg = (TextView)rootView.findViewById(R.id.tv_main_msg);
        
        // Set Text Size
        mTextSizeUnit =  tvTitle.getTextSize() * getScale();      
        // The title grows by 12 px before scaling. For example, a 24 px title at scale 1.0 gives
        // 36 px, the message 36 * 3/5 = 21.6 px and the setting button 36 * 4/5 = 28.8 px.
        float size = tvTitle.getTextSize() + 12.0f;
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * getScale());	// Size of Text        
        tvmsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, (size * 3/5 * getScale()));
        
        TextView tvSettingBtn = (TextView)rootView.findViewById(R.id.tv_setting_btn);
        tvSettingBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (size * 4/5 * getScale()));
        AppUtils.applyRoundBorderOnLayout(tvSettingBtn, getResources().getColor(R.color.brand_trade));

        ImageView ivNextBtn = (ImageView)rootView.findViewById(R.id.iv_setting_btn);
        ivNextBtn.setClickable(true);
        ivNextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// While a cleaning runs, a further tap only shows the busy dialog, and only if it
				// is not already up. Otherwise isPrinting is set before the command is queued, so
				// the back handlers and dialog callbacks already treat the run as active.
				if(isPrinting)
				{
					if(mBusyDialog != null && mBusyDialog.isShowing())
					{
						return;
					}
					showBusyDialog();
					return;                  
                }
				if(mNpaCommand != null)
				{
					isPrinting = true;
					AppState.setGrayscale(isPrinting);
					// Showing the progress dialog also arms the 20-second no-response timer.
					showCleanPrintheadDialog();
					mNpaCommand.queueCommand(SET_CLEAN_PRINTHEAD, getErrorMessage());
				}
            }
		});
       
        // Until this handler exists, postMessage drops every message.
        mHandler = new FragmentHandler(mActivity, this);
        mDirectTimer = DirectTimer.getInstance();
        DirectTimer.TimeoutListener timerListener = new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Runs on the timer's thread: only a message is posted here.
                Message msg = Message.obtain();
                msg.what = DIRECTTIMER_TIMEOUT;
                // The null check covers a timeout arriving before mTimerHandler is created just
                // below, or after releaseResources clears it.
                if (mTimerHandler != null) mTimerHandler.sendMessage(msg);
            }
        };
        mDirectTimer.setListener(timerListener);        
        mTimerHandler = new DirectTimerHandler(mActivity, this);
        TextView tv = (TextView)rootView.findViewById(R.id.tv_backbtn);
        tv.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Leaving during a run first queues a cancel to the printer and posts
				// CLEAN_PRINTHEAD_CANCEL so the handler unsubscribes and clears isPrinting.
				// Navigation happens whether or not a run was active.
				if (isPrinting) {
					if (mNpaCommand != null) {
						mNpaCommand.queueCommand(
								CANCEL_CLEAN_PRINTHEAD,
								getErrorMessage());
					}
					Message msg = Message.obtain();
					msg.what = CLEAN_PRINTHEAD_CANCEL;
					postMessage(msg);
				}
				navigateWithBundle(null);
			}
		});

        // The root view must hold focus in touch mode to receive the hardware back key through its
        // OnKeyListener.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Acts only on the key-down of back, with the same cancel-then-navigate steps as
                // the back text. Returning true consumes that press; other keys and events return
                // false.
                if( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) )
                {                    
                	{                		
                		if (isPrinting) {
                        	if (mNpaCommand != null) {
        						mNpaCommand.queueCommand(
        								CANCEL_CLEAN_PRINTHEAD,
        								getErrorMessage());
        					}
        					Message msg = Message.obtain();
                			msg.what = CLEAN_PRINTHEAD_CANCEL;
                			postMessage(msg);
                		}
                		navigateWithBundle(null);
                    }

                	return true;
                }
                return false;
           }
        });

        return rootView;
    }
	/**
	 * Both methods may be called from outside the UI flow, so they only post messages. Dialog work
	 * stays in FragmentHandler.
	 */
	private DialogController.ErrorListener mDialogListener = new DialogController.ErrorListener() {
        @Override
        public void onStateChanged() {
            Message message = Message.obtain();
            message.what = INK_STATE_CHANGED;
            postMessage(message);
        }

        @Override
        public void onButtonClicked(int button, int dialogId) {
            // During a run, button 0 on dialog 0 or 11 resumes. Button 0 on any other dialog falls
            // into case 1, where dialog 11 resumes and any other dialog queues a cancel. For
            // example, button 0 on dialog 5 falls through, 5 is not 11, so CLEAN_PRINTHEAD_CANCEL
            // is posted. Other buttons return without posting. When no run is active, every button
            // posts CLOSE_TRAY.
            Message msg = Message.obtain();
			if(isPrinting) {
				switch (button) {
				case 0:
					if (dialogId == 0 || dialogId == 11) {
						msg.what = CLEAN_PRINTHEAD_RESUME;
						break;
					}
					// fall through
				case 1:
					if (dialogId == 11) {
						msg.what = CLEAN_PRINTHEAD_RESUME;
						break;
					}
					mNpaCommand.queueCommand(CANCEL_CLEAN_PRINTHEAD,
							getErrorMessage());
					msg.what = CLEAN_PRINTHEAD_CANCEL;
					break;
				default:
					return;
				}
			}
			else {
				msg.what=CLOSE_TRAY;
			}
            
			postMessage(msg);
        }
    };

    /**
     * Uses the no-LCD message when the selected printer reports itself unavailable. The OK handler
     * clears mBusyDialog so a later busy tap builds a new dialog.
     */
    private void showBusyDialog() {
        Log2.debug(TAG, "showPrinterBusyDialog() called.");
        if (mBusyDialog == null) {
            int message_resId = R.string.printer_busy_message;
            if (mSelectedPrinter != null && mSelectedPrinter.isAvailable() == false) {
                message_resId = R.string.printer_busy_message_no_lcd;
            }
            mBusyDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.printer_busy_title)
                    .setCancelable(false)
                    .setMessage(message_resId)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mBusyDialog = null;
                        }
                    }).show();
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }
    /**
     * The null check keeps to one timer per progress dialog. Handler cases that dismiss the dialog
     * cancel the timer as well, so a new dialog starts a fresh 20-second window.
     */
    private void showCleanPrintheadDialog(){
    	Log2.debug(TAG, "showNowCleanPrintHedDialog() called.");
    	if(progressDialog==null){      
        	progressDialog= new ProgressDialog(mActivity);  
        	progressDialog.setIndeterminate(true);
        	progressDialog.setTitle("");
        	CharSequence message = mActivity.getResources().getText(R.string.clean_printhead_now);
        	progressDialog.setMessage(message);
        	progressDialog.setCancelable(false);
        	progressDialog.show();
        	timer = new Timer();
        	// The task cancels the Timer it was scheduled on through this captured copy, even if
        	// the field has since been replaced.
        	final Timer noResponseTimer = timer;
        	timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's thread, so it only clears the command queue and posts
					// CLEAN_PRINTHEAD_NO_RESPONSE. For example, with a tap at 0 s and no resume or
					// cancel by 20 s, the task fires and the handler shows the not-responding
					// dialog.
					noResponseTimer.cancel();
					timer = null;
					NpaCommand.getInstance().clearCommandQueue();
					Message msg = Message.obtain();
					msg.what = CLEAN_PRINTHEAD_NO_RESPONSE;
					postMessage(msg);
				}
			}, timeoutMillis);

    	}
    	else {
    		Log2.debug(TAG, "This dialog is already displayed.");
    	}
    }
    private void showNotResponseDialog() {
        Log2.debug(TAG, "showPrinterNotResponseDialog() called.");
        if (notResponeDialog== null) {
            // If mView was cleared, the screen layout is inflated again only to find the container
            // for the alert body.
            if (mView==null) {
            	mView=mInflater.inflate(R.layout.fragment_clean_printhead, mContainer, false);
            }
	    ViewGroup container = (ViewGroup) mView.findViewById(R.id.layout_about_root);
	    // With a non-null container, inflate attaches custom_alert to it and returns the
	    // container, so the message view is looked up inside that container, which then becomes
	    // the dialog body.
	    View dialogView = mInflater.inflate(R.layout.custom_alert, container);
	    TextView tv = (TextView)dialogView.findViewById(R.id.message);
	    tv.setText(R.string.printer_not_resp);
	    notResponeDialog = new AlertDialog.Builder(mActivity)
	    		.setView(dialogView)
	                    .setCancelable(false)
	                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                         notResponeDialog = null;
	                        }
	                    }).
	                    show();
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    /**
     * DialogController binds its content into the inflated error layout and shows the dialog
     * itself. errorDialog only records that one is up, so INK_STATE_CHANGED and the cancel paths
     * know to dismiss it through the controller.
     */
    private void showErrorDialog() {
        Log2.debug(TAG, "showErrorFragmentDialog() called.");
        if (errorDialog== null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            View dialogView = mInflater.inflate(R.layout.fragment_error, mContainer, false);
            builder.setView(mDialogController.bindViews(dialogView));
            errorDialog= builder.create();
            mDialogController.showDialog(errorDialog);
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }
   
    
    // Dismisses every dialog of this screen and stops the response timer.
    private void isPaused() {
    	if(mDialogController != null) {
    		mDialogController.dismissDialog();
    	}
    	if(errorDialog != null) {
    		errorDialog.dismiss();
			errorDialog=null;
    	}
    	 if (timeoutDialog != null) {
    	        timeoutDialog.dismiss();
    	        timeoutDialog = null;
    	    }
    	if(progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    	// Copied to a local because the TimerTask may clear the field on its own thread between
    	// the check and the cancel.
    	Timer t = timer;
    	if(t != null) {
    		t.cancel();
    		timer = null;
    	}
        if(notResponeDialog != null) {
        	notResponeDialog.dismiss();
        	notResponeDialog = null; 
        }
        
        if (mBusyDialog != null) {
            mBusyDialog.dismiss();
            mBusyDialog = null;
        }
    }
    /**
     * Translates printer replies and notifications into FragmentHandler messages; apart from the
     * server-status failure, it changes no UI state itself.
     */
    private NpaCommand.NpaCallback mNpacommandListener = new NpaCommand.NpaCallback() {
        @Override
        public void onResponse(int cmdCode, String[] names, int[] values, boolean[] results) {
        	Message msg = null;
        	switch (cmdCode) {
                case GET_INKS:
                	// The ink reply is processed here, then INK_AVAILABLE lets the handler read
                	// the levels and choose between an ink error and further queries.
                	handlePermissions(values);
                	msg = Message.obtain();
                	msg.what = INK_AVAILABLE;
                	postMessage(msg);
                	break;
                case GET_SERVER_STATUS:
                	// A false first result clears isPrinting here in the callback, before
                	// SERVER_UNAVAILABLE reaches the handler.
                	if(!results[0]){
                		isPrinting = false;
                		AppState.setGrayscale(isPrinting);
                		msg = Message.obtain();
                		msg.what = SERVER_UNAVAILABLE;
                		postMessage(msg);
                	} else {
                		msg = Message.obtain();
                		msg.what = SERVER_AVAILABLE;
                		postMessage(msg);
                	}
                	break; 
                
                default:
                	break;
            }
        }

        @Override
        public void onEvent(String path, String value) {
            // Only notifications whose path maps to the maintenance status id are handled; all
            // others are ignored.
            int id = ControlPath.pathToId(path);
            if(id == STATUS_MAINTENANCE) {
            	handleNotification(value);
            }           
        }
    }; 
    
    /**
     * Checks substrings in the order COMPLETED, RESUMED, CANCELED, so a value containing more than
     * one maps to the first match, and any other value posts nothing. For example,
     * "STATE_COMPLETED" yields SUBSCRIBE_APM_COMPLETED.
     */
    public void handleNotification(String value) {
    	Log2.debug(TAG,"SubScribe Receive : "+value);
    	Message message = null;
    	if(value.indexOf("COMPLETED") != -1) { //completed 	
    		message = Message.obtain();
    		message.what = SUBSCRIBE_APM_COMPLETED;		
    	} else if (value.indexOf("RESUMED") != -1) { //resumed
    		message = Message.obtain();
    		message.what = SUBSCRIBE_APM_RESUMED;
    	} else if (value.indexOf("CANCELED") != -1) { //canceled
     		message = Message.obtain();
     		message.what = CLEAN_PRINTHEAD_CANCEL;
     	} else {
     		return;
     	}
        postMessage(message);     
    }
	
	@Override
    public void onResume() {
		super.onResume();
        Log2.debug(TAG, "onResume called");
        // Keeps the previous activity reference when getMainActivity returns null.
        if (getMainActivity() != null) {
            mActivity = getMainActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(TAG, "onPause called");
        // Removing the 30-second watchdog before dismissing the dialogs stops NPA_CALLBACK_TIMEOUT
        // from firing while paused. isPrinting is left unchanged here.
        if (delayHandler != null) {
			delayHandler.removeCallbacksAndMessages(null);
			delayHandler = null;
		}
        isPaused();
        InputMethodManager imm = (InputMethodManager) (AppState.getMainActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard, using the root view's window token.
        imm.hideSoftInputFromWindow(mView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();  
        Log2.debug(TAG, "onDestroy called");
        // During a run, it stops listening and clears pending commands before queueing the cancel
        // and unsubscribe, so this fragment receives no reply to them. The 200 ms sleep blocks the
        // calling thread before teardown continues.
        if (mNpaCommand != null && isPrinting) {
			Log2.debug(TAG, "CLEAN_PRINTHEAD_CANCEL/CALLBACK_CLEAR was posted to the send queue.");
			mNpaCommand.clearCommandQueue();
			mNpaCommand.removeCallback(mNpacommandListener);
			mNpaCommand.queueCommand(
					CANCEL_CLEAN_PRINTHEAD,
					getErrorMessage());
			mNpaCommand.queueSubscriptionCommand(
					UNSUBSCRIBED,
					STATUS_MAINTENANCE, getErrorMessage());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
        // Reset in every case so the shared grayscale state does not stay on after this screen is
        // destroyed.
        isPrinting = false;
        AppState.setGrayscale(isPrinting);
        // isPaused runs before releaseResources because it dismisses through mDialogController,
        // which releaseResources sets to null.
        isPaused();   
        releaseResources();
        System.gc();
    }
    /**
     * Static and holding only weak references, so queued messages do not keep the fragment or
     * activity alive, and messages arriving after either is collected are dropped. It is built in
     * onCreateView, so messages run on that thread's looper.
     */
    private static class FragmentHandler extends Handler {
		private WeakReference<MainActivity> mActivity = null;
		private WeakReference<CleanPrintheadFragment> mFragment = null;
		/**
		 * Constructor
		 * 
		 * @param activity
		 *            - The parent MainActivity object.
		 * @param fragment
		 *            - The parent CleanPrintheadFragment object.
		 */
		FragmentHandler(MainActivity activity, CleanPrintheadFragment fragment) {
			mActivity = new WeakReference<MainActivity>(activity);
			mFragment = new WeakReference<CleanPrintheadFragment>(fragment);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			CleanPrintheadFragment fragment = mFragment.get();
			if (activity == null || fragment == null) {
				return;
			}
			Log2.debug(TAG,"FragmentHandler.handleMessage() msg.what=" + msg.what);
			switch (msg.what) {
			case INK_STATE_CHANGED: {
				// A controller state of 0 is treated as nothing to show, so any error dialog is
				// closed. For any other state, the old dialog is replaced by one built from the
				// current state.
				if (fragment.mDialogController != null && fragment.mDialogController.getState() == 0) {
					if (fragment.errorDialog != null) {
						fragment.mDialogController.dismissDialog();
						fragment.errorDialog = null;
					}
					break;
				}
				if (fragment.mDialogController == null) {
					break;
				}
				if (fragment.errorDialog != null) {
					fragment.mDialogController.dismissDialog();
					fragment.errorDialog = null;
				}
				fragment.showErrorDialog();
				break;
			}
			case CLOSE_TRAY: {
				// The selected index is reset to 0 even when there is no controller to close a
				// dialog with.
				AppState.setSelectedIndex(0);
				if (fragment.mDialogController == null) {
					break;
				}
				fragment.mDialogController.dismissDialog();
				fragment.errorDialog = null;
				break;
			}
			case INK_AVAILABLE: {
				int inkBlack = fragment.getInkPercent(1);
                int inkColor = fragment.getInkPercent(0);
                // An error needs both readings, from getInkPercent(1) and getInkPercent(0), to lie
                // in 2..4. For example, 3 and 5 give no error, so GET_STATE_LEDM and then
                // GET_PERMISSIONS are queued. With 3 and 4, the run ends and the ink error is
                // shown without leaving the screen.
                boolean isInkBlackErr = (inkBlack >=2 && inkBlack <= 4);
                boolean isInkColorErr = (inkColor >= 2 && inkColor <= 4);
                int errorCode = 0;  
                if(isInkBlackErr && isInkColorErr) {
                	errorCode = ERROR_CODE_SET_BOT;
                }
                if (errorCode == ERROR_CODE_SET_BOT) {
                	if (fragment.progressDialog != null) {
    					fragment.progressDialog.dismiss();
    					fragment.progressDialog = null;
    				} 
    				Timer t = fragment.timer;
    				if (t != null) {
    					t.cancel();
    					fragment.timer = null;
    				}
    				fragment.isPrinting = false;
    				AppState.setGrayscale(fragment.isPrinting);
    				if (fragment.mDialogController == null)
    					break;
    				fragment.mDialogController.showInkError(
    						R.string.clean_printhead_title, errorCode);
    				fragment.showErrorDialog();
    				break;
                } else {
                	 if(fragment.mNpaCommand == null) {
                		 break;
                	 }
                	 fragment.mNpaCommand.queueCommand(GET_STATE_LEDM, fragment.getErrorMessage());
                	 fragment.mNpaCommand.queueCommand(GET_PERMISSIONS, fragment.getErrorMessage());
                	 break;
                }
            }
			// Drops any pending watchdog and replaces the progress dialog and its timer with new
			// ones, so a fresh 20-second no-response window starts before RESUME_MAINTENANCE is
			// queued.
			case CLEAN_PRINTHEAD_RESUME: {
				if(fragment.delayHandler != null) {
					fragment.delayHandler.removeCallbacksAndMessages(null);
					fragment.delayHandler = null;
				}
				if(fragment.progressDialog != null) {
					fragment.progressDialog.dismiss();
					fragment.progressDialog = null;
				}
				Timer t = fragment.timer;
				if (t != null) {
					t.cancel();
					fragment.timer = null;
				}
				fragment.showCleanPrintheadDialog();
				if(fragment.mNpaCommand != null) {
					fragment.mNpaCommand.queueCommand(RESUME_MAINTENANCE, fragment.getErrorMessage());
				}
				break;
			}
			// Ends a finished run: the maintenance subscription is dropped, isPrinting is cleared
			// and the screen navigates away.
			case SUBSCRIBE_APM_COMPLETED: {
				if(fragment.delayHandler != null) {
					fragment.delayHandler.removeCallbacksAndMessages(null);
					fragment.delayHandler = null;
				}
				if(fragment.progressDialog != null) {
					fragment.progressDialog.dismiss();
					fragment.progressDialog = null;
					
				}
				if(fragment.mNpaCommand != null) {
					fragment.mNpaCommand.queueSubscriptionCommand(UNSUBSCRIBED, STATUS_MAINTENANCE, fragment.getErrorMessage());
				}
				fragment.isPrinting = false;
				AppState.setGrayscale(fragment.isPrinting);
				fragment.navigateWithBundle(null);
				break;
			}
			// isPrinting was already cleared in the callback. This closes the progress UI, queues
			// the availability check and the unsubscribe, and stays on the screen.
			case SERVER_UNAVAILABLE: {
				if (fragment.progressDialog != null) {
					fragment.progressDialog.dismiss();
					fragment.progressDialog = null;
				}
				Timer t = fragment.timer;
				if (t != null) {
					t.cancel();
					fragment.timer = null;
				}
				if(fragment.mNpaCommand != null) {
					fragment.mNpaCommand.queueCommand(SERVER_AVALIBILITY, fragment.getErrorMessage());	
		        	fragment.mNpaCommand.queueSubscriptionCommand(UNSUBSCRIBED, STATUS_MAINTENANCE, fragment.getErrorMessage());
				}
				break;
			}
			// Restarts the 30-second watchdog, so NPA_CALLBACK_TIMEOUT ends the run if no
			// completion or cancel follows. The new Handler is bound to the looper this handler
			// runs on.
			case SUBSCRIBE_APM_RESUMED: {//if error dialog is showing,dismiss it
				if(fragment.delayHandler != null) {
					fragment.delayHandler.removeCallbacksAndMessages(null);
					fragment.delayHandler = null;
				}
				if (fragment.errorDialog != null) {
					if (fragment.mDialogController != null) {
						fragment.mDialogController.dismissDialog();
					}
					fragment.errorDialog = null;
				}			
				fragment.delayHandler = new Handler();
				fragment.delayHandler.postDelayed(new Runnable() {
	    			@Override
	    			public void run() {	    				
	    				// Looks the fragment up again through the weak reference, so a collected
	    				// fragment is skipped; postMessage also drops the message if mHandler was
	    				// cleared.
	    				CleanPrintheadFragment fragment = mFragment.get();
	    				if(fragment != null) {
	    					Message msg  = Message.obtain();
	    					msg.what = NPA_CALLBACK_TIMEOUT;
	    					fragment.postMessage(msg);
	    				}
	    			}
	    		}, 30000);
	    		
				break;
			}
			// Shared by user cancels, dialog cancels and CANCELED notifications. It only tears
			// down and unsubscribes, because the user and dialog paths already queued the cancel
			// command, and it stays on the screen.
			case CLEAN_PRINTHEAD_CANCEL: {//cancel from user or from apm
				if(fragment.delayHandler != null) {
					fragment.delayHandler.removeCallbacksAndMessages(null);
					fragment.delayHandler = null;
				}
				if(fragment.progressDialog != null) {
					fragment.progressDialog.dismiss();
					fragment.progressDialog = null;
				}
				Timer t = fragment.timer;
				if (t != null) {
					t.cancel();
					fragment.timer = null;
				}
				if(fragment.errorDialog != null) {
					if (fragment.mDialogController != null) {
						fragment.mDialogController.dismissDialog();
					}
					fragment.errorDialog = null;
				}
				
		    	if(fragment.mNpaCommand != null)
		    		fragment.mNpaCommand.queueSubscriptionCommand(UNSUBSCRIBED, STATUS_MAINTENANCE, fragment.getErrorMessage());
		    	fragment.isPrinting = false;
				AppState.setGrayscale(fragment.isPrinting);

				break;
			}
			// Stops the 20-second no-response timer and starts a 30-second watchdog only if none
			// is pending; a pending one runs on unchanged. The progress dialog stays up.
			case SERVER_AVAILABLE: {
				Timer t = fragment.timer;
				if (t != null) {
					t.cancel();
					fragment.timer = null;
				}
				if(fragment.delayHandler == null) {
					fragment.delayHandler = new Handler();
					fragment.delayHandler.postDelayed(new Runnable() {
		    			@Override
		    			public void run() {
		    				CleanPrintheadFragment fragment = mFragment.get();
		    				if(fragment != null) {
		    					Message msg = Message.obtain();
		    	    			msg.what = NPA_CALLBACK_TIMEOUT;
		    	    			fragment.postMessage(msg);	
		    				}
		    			}
		    		}, 30000);
				}
				break;
			}
			// Reached 30 s after a server-available or resumed event with no completion or cancel
			// in between. For example, SERVER_AVAILABLE at 5 s leads here at 35 s, which cancels
			// on the printer, unsubscribes and leaves the screen.
			case NPA_CALLBACK_TIMEOUT: {
				if (fragment.progressDialog != null) {
					fragment.progressDialog.dismiss();
					fragment.progressDialog = null;
				}
				Timer t = fragment.timer;
				if (t != null) {
					t.cancel();
					fragment.timer = null;
				}
				fragment.isPrinting = false;
				AppState.setGrayscale(fragment.isPrinting);
				if (fragment.mNpaCommand != null) {
					fragment.mNpaCommand.queueCommand(CANCEL_CLEAN_PRINTHEAD,fragment.getErrorMessage());
					fragment.mNpaCommand.queueSubscriptionCommand(
							UNSUBSCRIBED, STATUS_MAINTENANCE,fragment.getErrorMessage());
				}
				fragment.navigateWithBundle(null);
				break;
			}			
			// Posted by the 20-second TimerTask, which has already cancelled its timer and cleared
			// the queue. Here the run ends and the not-responding dialog is shown, without
			// navigating.
			case CLEAN_PRINTHEAD_NO_RESPONSE: {
				if (fragment.progressDialog != null) {
					fragment.progressDialog.dismiss();
					fragment.progressDialog = null;
				}
				fragment.isPrinting = false;
				AppState.setGrayscale(fragment.isPrinting);
				fragment.showNotResponseDialog();
				break;
			}
				
			default:
				break;
			}
		}
	}
    /**
     * Holds the single pending 30-second watchdog. Each case that ends or restarts the wait
     * removes its callbacks and sets it to null, and SERVER_AVAILABLE reads null as no watchdog
     * pending.
     */
    private Handler delayHandler = null; 
    
    /**
     * Handles DirectTimer timeouts on the looper of the thread that built it in onCreateView,
     * because the timer listener only posts here.
     */
    private static class DirectTimerHandler extends Handler {
		private WeakReference<MainActivity> mActivity = null;
		private WeakReference<CleanPrintheadFragment> fragmentRef = null;

		DirectTimerHandler(MainActivity activity, CleanPrintheadFragment fragment) {
			mActivity = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<CleanPrintheadFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			CleanPrintheadFragment fragment = fragmentRef.get();
			if (activity == null || fragment == null) {
				return;
			}
			Log2.debug(TAG,	"DirectTimerHandler.handleMessage() msg.what=" + msg.what);

			if (msg.what == DIRECTTIMER_TIMEOUT) {
				// The dialog is kept in timeoutDialog so isPaused can dismiss it. Its OK button
				// looks the activity up through the weak reference at click time and finishes it.
				fragment.timeoutDialog = new AlertDialog.Builder(activity)
				        .setTitle(R.string.alert_direct_timeover_title)
				        .setMessage(R.string.alert_direct_timeover_message)
				        .setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				                MainActivity activity = mActivity.get();
								if (activity != null) {
								    activity.finish();
								}
				            }
				        })
				        .show();
			}
		}
	}
    
}
