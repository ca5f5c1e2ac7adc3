/*
 * Screen for reading and changing the printer's sleep time, limited to 1 to 120. onCreateView
 * fills the field from cached setting 34, shows a progress dialog and queues read command 92.
 * Printer, error-dialog and timer callbacks do no UI work themselves: they post numbered messages
 * to FragmentHandler or DirectTimerHandler, which update dialogs and views. Saving validates the
 * field, queues write command 93 and shows a progress dialog guarded by a 20 s timeout. Success
 * shows a 4 s confirmation and then navigates back; failure or timeout shows an OK dialog. onPause
 * closes dialogs and timers, and onDestroy also detaches from the shared singletons.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

/**
 * @class DeviceSleepTimeFragment
 * @brief Screen that displays and changes the sleep time of the print device.
 *
 */
public class DeviceSleepTimeFragment extends BaseFragment
{
	/**
	 * Replaced in onResume whenever getMainActivity() returns non-null, so dialogs are built on
	 * the current activity.
	 */
	private MainActivity           activity		 = null;
	private SettingsManager2            settingsRepository  = null;
	private WifiNetwork                deviceProvider   = null;
	private View				   cachedView      = null;
	/**
	 * Inclusive bounds enforced by the text watcher, the plus and minus buttons and the save
	 * button.
	 */
	private final int              minSleepTime    = 1;
	private final int              maxSleepTime	   = 120;
	/**
	 * Last value read from the printer or the cache, or -1 if it did not parse. It stays 0 when
	 * the cache is empty, so any valid entry differs from it and is sent.
	 */
	private int	                     orgSleepTime    = 0;
	/**
	 * Value sent with command 93; handler case 5 writes it to setting 34 only after the printer
	 * confirms.
	 */
	private int		                 newSleepTime    = 0;
	private float				   titleTextSize   = 0;
	private FragmentHandler		   handler 		   = null;
	private Thread				   worker		   = null;
	private boolean			       pending		   = false;

	/**
	 * Shared DialogController; its listener is set to errorListener here and cleared in
	 * releaseResources.
	 */
	DialogController					errorHandler = null;
	LayoutInflater					inflater = null;
	ViewGroup							container = null;
	/**
	 * Holds the shared DirectTimer; its timeout listener is set in onCreateView and removed in
	 * releaseResources.
	 */
	private DirectTimer				settingsCache = null;
	private DirectTimerHandler		directTimerHandler = null;
	/**
	 * May be inflated again by the result dialogs if it has been cleared, so the alert layout has
	 * a parent.
	 */
	private View rootView;

	// components
	private EditText sleepTimeEdit	= null;
	/**
	 * One-shot flag set just before the watcher rewrites the field itself, so the onTextChanged
	 * call that rewrite causes returns without validating again.
	 */
	private boolean ignoreTextChange = false;

	// dialogs
	private ProgressDialog  getSettingDialog   = null;
	/**
	 * A non-null dialog field means that dialog is showing; each show method refuses to build a
	 * second one, and closing code nulls the field.
	 */
	private ProgressDialog  nowSettingDialog   = null;
	private AlertDialog	  errorDialog = null;
	private AlertDialog	  resultDialog = null;
	private AlertDialog	  directTimeoverDialog = null;

	/**
	 * Set and cleared from both the UI thread and the timer threads, so readers copy the field
	 * into a local before cancelling.
	 */
	private Timer			nowSettingTimer   = null;
	private Timer			resultTimer = null;

	/**
	 * If no write reply arrives within 20000 ms, the save is reported as failed.
	 */
	private final int nowSettingTimeoutMs = 20 * 1000;
	private final int resultDisplayMs = 4 * 1000;

	NpaCommand printerConnetion = null;

	/* Listener class for error fragment.
	 */
	DialogController.ErrorListener errorListener = new DialogController.ErrorListener()
	{
		// Only posts message 1; FragmentHandler reads the controller state and shows or hides the
		// error dialog on the handler's thread.
		@Override
		public void onStateChanged() {
			Message msg = Message.obtain();

			msg.what = 1;
			sendToHandler(msg);
		}

		// Message 3 is posted first so the error dialog is dismissed through the handler. Error
		// type 1 with button 0 later opens BootFragment; button 1 sets the activity flag and
		// refreshes status instead.
		@Override
		public void onButtonClicked(int buttonIndex, int errorType) {
			Class<? extends BaseFragment> fragment = null;

			Message msg = Message.obtain();
			msg.what = 3;
			sendToHandler(msg);

			if (errorType == 1) {
				if (buttonIndex == 0) {
					startScan();
					stopScan();
					fragment = BootFragment.class;
				}
				else if (buttonIndex == 1) {
					setActivityFlag(true);
					refreshStatus();
				}
			}

			// execute postponed action
			if (fragment != null) {
				startFragment(fragment, null);
			}
		}
	};

	/**
	 * Replies may arrive outside the UI thread, so each case only stores data and posts a message.
	 */
	NpaCommand.NpaCallback printerListener = new NpaCommand.NpaCallback()
	{
		@Override
		public void onResponse(int commandCode, String[] response, int[]  responseParameters, boolean[] status)
		{
			Message msg;
			switch(commandCode)
			{
				// The raw reply is cached before parsing; a non-numeric reply such as "abc" makes
				// orgSleepTime -1. Handler case 4 then saves the parsed value again and shows it.
				case 23: // device sleep time read
					// 34: device sleep time setting
					settingsRepository.saveString(34, response[0]);
					orgSleepTime = parseInt(response[0], -1);
					msg = Message.obtain();
					msg.what = 4;
					sendToHandler(msg);
					break;
				// status[0] chooses message 5 (success) or 6 (failure).
				case 50: // device sleep time written
					msg = Message.obtain();
					msg.what = (status[0] == true) ? 5 : 6;
					sendToHandler(msg);
					break;
				default :
					break;
			}
		}

		// Events are ignored; this screen reacts only to command replies.
		@Override
		public void onEvent(String eventId, String values)
		{
		}
	};

	/*=========================================================================
	 * LIFE CYCLE METHODS
	 --------------------------------------------------------------------------*/
	public DeviceSleepTimeFragment ()
	{
		// Used by the log call in onCreateView.
		tag = "DeviceSleepTimeSettingFragment";
	}

	/**
	 * Integer.valueOf throws for null, empty, non-digit or out-of-int-range text, and each case
	 * yields defaultValue. For example, "07" gives 7 and "" gives -1. Callers treat -1 as invalid,
	 * so typed "-1" also counts as invalid.
	 */
	private int parseInt(String value, int defaultValue)
	{
		int result = defaultValue;

		try {
			result = Integer.valueOf(value);
		} catch (Exception e) {
			// nothing to do
		}
		return result;
	}

	/**
	 * Drops the message when handler is null, which happens before onCreateView creates it and
	 * after releaseResources.
	 */
	private boolean sendToHandler(Message msg)
	{
		boolean result = false;
		if (handler != null) {
			handler.sendMessage(msg);
		}
		return result;
	}

	/**
	 * Removes this fragment's callbacks from the shared NpaCommand, DialogController and
	 * DirectTimer so they stop calling into a destroyed fragment. onDestroy calls it after
	 * isPaused, which still needs errorHandler.
	 */
	private void releaseResources()
	{
		if (printerConnetion != null) {
			printerConnetion.removeCallback(printerListener);
			printerConnetion = null;
		}
		if (errorHandler != null) {
			errorHandler.setListener(null);
			errorHandler = null;
		}
		// release resources
		settingsRepository = null;
		deviceProvider = null;
		cachedView = null;
		handler    = null;
		worker     = null;
		inflater = null;
		container = null;

		if (settingsCache != null) {
			settingsCache.setListener(null);
		}
		settingsCache = null;
		directTimerHandler = null;

		rootView = null;
	}

	/**
	 * Displays a progress dialog while the sleep time is read from the printer.
	 */
	private void showGetSettingDialog10()
	{
		Log2.debug("DeviceSleepTimeSettingFragment", "showGetSettingDialog() called.");

		// The dialog cannot be cancelled by tapping outside it. Handler case 4 dismisses it once
		// the value arrives; otherwise only its Cancel button closes it.
		if(getSettingDialog == null)
		{
			Resources resources = activity.getResources();
			getSettingDialog = new ProgressDialog(activity);
			getSettingDialog.setIndeterminate(true);
			getSettingDialog.setTitle("");
			getSettingDialog.setMessage(resources.getText(R.string.get_printer_info));
			getSettingDialog.setCancelable(false);

			getSettingDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getText(R.string.cancel), new OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Nulls the field before navigating so a later call can build the dialog
					// again.
					getSettingDialog = null;
					navigateWithBundle(null);
				}
			});

			getSettingDialog.show();

		}
		else
		{
			Log2.debug("DeviceSleepTimeSettingFragment", "This dialog is already displayed.");
		}
	}

	/**
	 * Displays a progress dialog while the sleep time is being saved; reports a failure after a timeout.
	 */
	private void showNowSettingDialog10()
	{
		Log2.debug("DeviceSleepTimeSettingFragment", "showNowSettingDialog() called.");
		// The timeout task runs on the Timer's own thread. It clears the printer queue so the
		// pending write is dropped, then posts 6 so the failure dialog is shown on the handler's
		// thread.
		if(nowSettingDialog == null)
		{
			nowSettingDialog = new ProgressDialog(activity);
			nowSettingDialog.setIndeterminate(true);
			nowSettingDialog.setTitle("");
			nowSettingDialog.setMessage(activity.getResources().getText(R.string.settings_message));
			nowSettingDialog.setCancelable(false);
			nowSettingDialog.show();

			// The task cancels the local timer because the field may already be nulled by handler
			// case 5 or 6 or by isPaused.
			final Timer timer = new Timer();
			nowSettingTimer = timer;
			nowSettingTimer.schedule( new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					nowSettingTimer = null;
					if (printerConnetion != null) {
						printerConnetion.clearCommandQueue();
					}
					Message msg = Message.obtain();
					msg.what = 6;
					sendToHandler(msg);
				}
			}, nowSettingTimeoutMs);
		}
		else
		{
			Log2.debug("DeviceSleepTimeSettingFragment", "This dialog is already displayed.");
		}
	}

	/**
	 * Displays a message when saving the sleep time has completed.
	 */
	private void showSettingCompleteDialog10()
	{
		Log2.debug("DeviceSleepTimeSettingFragment", "showSettingCompleteDialog() called.");
		if(resultDialog == null)
		{
			// After releaseResources rootView is null, so the layout is inflated again to give
			// custom_alert a parent.
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.fragment_devicesleeptime, container, false);
			}
			ViewGroup root = (ViewGroup)rootView.findViewById(R.id.layout_about_root);
			View view = inflater.inflate(R.layout.custom_alert, root);
			TextView msgView = (TextView)view.findViewById(R.id.message);
			msgView.setText(R.string.settings_complete);
			resultDialog = new AlertDialog.Builder(activity)
					.setView(view)
					.setCancelable(false)
					.show();

			// After 4000 ms message 7 closes this dialog and navigates back; cancelling ends the
			// one-shot Timer thread.
			final Timer timer = new Timer();
			resultTimer = timer;
			resultTimer.schedule( new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					resultTimer = null;
					Message msg = Message.obtain();
					msg.what = 7;
					sendToHandler(msg);
				}
			}, resultDisplayMs);
		}
		else
		{
			Log2.debug("DeviceSleepTimeSettingFragment", "This dialog is already displayed.");
		}
	}

	/**
	 * Displays a message when saving the sleep time has failed.
	 */
	private void showSettingFailedDialog11()
	{
		// Shares resultDialog with the success dialog, so only one result message shows at a time.
		// It has no timer: the user stays on the screen and can retry after OK.
		Log2.debug("DeviceSleepTimeSettingFragment", "showSettingFailedDialog() called.");
		if(resultDialog == null)
		{
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.fragment_devicesleeptime, container, false);
			}
			ViewGroup root = (ViewGroup)rootView.findViewById(R.id.layout_about_root);
			View view = inflater.inflate(R.layout.custom_alert, root);
			TextView msgView = (TextView)view.findViewById(R.id.message);
			msgView.setText(R.string.settings_error);
			resultDialog = new AlertDialog.Builder(activity)
					.setView(view)
					.setCancelable(false)
					.setNegativeButton(R.string.ok, new OnClickListener()
					{
						// Clearing the field lets a later save show a result dialog again.
						public void onClick(DialogInterface dialog, int which)
						{
							resultDialog = null;
						}
					})
					.show();
		}
		else
		{
			Log2.debug("DeviceSleepTimeSettingFragment", "This dialog is already displayed.");
		}
	}

	/**
	 * DialogController fills the fragment_error view and shows the built dialog itself; this
	 * method only supplies the view and keeps the handle.
	 */
	private void showErrorFragmentDialog23() {

		Log2.debug("DeviceSleepTimeSettingFragment", "showErrorFragmentDialog() called.");
		if(errorDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				View dialogView = inflater.inflate(R.layout.fragment_error, container, false);
				dialogView = errorHandler.bindViews(dialogView);
				builder.setView(dialogView);

			errorDialog = builder.create();
			errorHandler.showDialog(errorDialog);
		}
		else
		{
			Log2.debug("DeviceSleepTimeSettingFragment", "This dialog is already displayed.");
		}
	}

	/**
	 * Dismisses all dialogs and cancels the running timers.
	 */
	private void isPaused()
	{
		// Runs from onPause and onDestroy. Each dialog field is nulled so the show methods can
		// build it again later.
		if (errorHandler != null) {
			errorHandler.dismissDialog();
		}
		if(errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		if(directTimeoverDialog != null) {
			directTimeoverDialog.dismiss();
			directTimeoverDialog = null;
		}
		if(getSettingDialog != null) {
			getSettingDialog.dismiss();
			getSettingDialog = null;
		}
		if(nowSettingDialog != null) {
			nowSettingDialog.dismiss();
			nowSettingDialog = null;
		}
		// Copies to a local first because the timer task can null the field from its own thread
		// between the check and cancel.
		Timer t = nowSettingTimer;
		if(t != null) {
			t.cancel();
			nowSettingTimer = null;
		}
		if(resultDialog != null) {
			resultDialog.dismiss();
			resultDialog = null;
		}
		Timer r = resultTimer;
		if(r != null) {
			r.cancel();
			resultTimer = null;
		}
	}

	/*=======================================================================
	 * BASIC FRAGMENT INTERFACE
	 -------------------------------------------------------------------------*/
	/**
	 * Create view for this fragment and initialize components in view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle sis)
	{
		// Registers the listeners first and sets up the views. The handler is created before
		// command 92 is queued, so the read reply is not dropped by sendToHandler.
		Log2.debug(tag, "onCreateView called.");

		System.gc();

		activity	  	    = getMainActivity();
		settingsRepository  = SettingsManager2.getInstance();
		deviceProvider	= WifiNetwork.getInstance(activity);
		this.inflater	= inflater;
		this.container	= container;

		// init components
		errorHandler = DialogController.getInstance();
		errorHandler.setListener(errorListener);
		printerConnetion = NpaCommand.getInstance();
		printerConnetion.addCallback(printerListener);

		rootView = inflater.inflate(R.layout.fragment_devicesleeptime, container, false);
		cachedView		= rootView;

		TextView title_view  = (TextView) rootView.findViewById(R.id.tv_device_sleep_time_title);
		TextView info_view   = (TextView) rootView.findViewById(R.id.tv_device_sleep_time_msg);
		TextView  min_view	 = (TextView) rootView.findViewById(R.id.tv_device_sleep_time_min);
		TextView  sleep_view = (TextView) rootView.findViewById(R.id.tv_sleep_time);

		// Sizes derive from the title's raw size T in px. For T=28: message 40 (T+12), edit 32
		// (4/5), other text 24 (3/5), each multiplied by getScale().
		titleTextSize = title_view.getTextSize() * getScale();
		float msgTextSize = title_view.getTextSize() + (12f);
		float editTextSize =  msgTextSize * 4f / 5f;
		float anyTextSize =  msgTextSize * 3f / 5f;

		title_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, msgTextSize *getScale());
		info_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, anyTextSize * getScale());
		min_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, anyTextSize * getScale());
		sleep_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, anyTextSize * getScale());

		// 34: device sleep time setting
		String sleep_time = settingsRepository.getString(34);
		// A missing or empty cache leaves the field blank and orgSleepTime unchanged until the
		// printer replies.
		if(sleep_time == null || sleep_time.equals(""))
		{
			sleep_time = "";
		}
		else
		{
			orgSleepTime = parseInt(sleep_time, -1);
		}

		sleepTimeEdit = (EditText) rootView.findViewById(R.id.et_sleep_time);
		sleepTimeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextSize * getScale());
		sleepTimeEdit.setText(sleep_time);
		// Returning false leaves IME actions to the default handling.
		sleepTimeEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)  {
				return false;
			}
		});
		// Mirrors rootView's back-key handling while the edit field has focus.
		sleepTimeEdit.setOnKeyListener(new OnKeyListener() {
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
		sleepTimeEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				/* ignore, set time is finished. */
			}
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {
				/* ignore */
			}
			// Validates every user edit and writes back a corrected value. Worked cases: "05"
			// becomes "5", "0" becomes "1", "130" becomes "120", and text that does not parse
			// clears the field.
			public void onTextChanged (CharSequence s, int start, int before, int count) {
				if (ignoreTextChange == true) {
					ignoreTextChange = false;
					return;
				}
				String text = sleepTimeEdit.getText().toString();

				// strip leading zero
				boolean zeroDetected = false;
				// Strips only when there are at least two characters, and only one zero per pass,
				// so a single "0" reaches the minimum check instead.
				if ((1 <= (text.length() - 1)) && (text.charAt(0) == '0')) {
					text = text.substring(1);
					zeroDetected = true;
				}

				int time = parseInt(text, -1);

				if (time == -1) {
					// invalid value
					ignoreTextChange = true;
					sleepTimeEdit.setText("");
					return;
				}
				if (time < minSleepTime) {
					ignoreTextChange = true;
					text = String.valueOf(minSleepTime);
					sleepTimeEdit.setText(text);
					sleepTimeEdit.setSelection(text.length());
					return;
				}
				if (maxSleepTime < time) {
					ignoreTextChange = true;
					text = String.valueOf(maxSleepTime);
					sleepTimeEdit.setText(String.valueOf(text));
					sleepTimeEdit.setSelection(text.length());
					return;
				}

				// A stripped but otherwise valid value is written back, with the caret moved to
				// the end.
				if (zeroDetected == true) {
					ignoreTextChange = true;
					sleepTimeEdit.setText(text);
					sleepTimeEdit.setSelection(text.length());
				}
			}
		});

		// Decrements only above the minimum; a blank field parses to -1 and is left unchanged. The
		// new text passes through the watcher because ignoreTextChange is not set.
		Button  minus_view = (Button) rootView.findViewById(R.id.bt_sleep_time_minus);
		minus_view.setClickable(true);
		minus_view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String str = sleepTimeEdit.getText().toString();
				int time = parseInt(str, -1);

				if (minSleepTime < time) {
					str = String.valueOf(time - 1);
					sleepTimeEdit.setText(str);
					sleepTimeEdit.setSelection(str.length());
				}
			}
		});

		// Increments below the maximum. On a blank field -1 becomes "0", which the watcher then
		// turns into "1".
		Button  plus_view = (Button) rootView.findViewById(R.id.bt_sleep_time_plus);
		plus_view.setClickable(true);
		plus_view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String str = sleepTimeEdit.getText().toString();
				int time = parseInt(str, -1);

				if (time < maxSleepTime) {
					str = String.valueOf(time + 1);
					sleepTimeEdit.setText(str);
					sleepTimeEdit.setSelection(str.length());
				}
			}
		});

		TextView  btn_text_view = (TextView) rootView.findViewById(R.id.tv_setting_btn);
		btn_text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextSize * getScale());
		AppUtils.applyRoundBorderOnLayout(btn_text_view, getResources().getColor(R.color.brand_trade));

		ImageView  btn_icon_view = (ImageView) rootView.findViewById(R.id.iv_setting_btn);
		btn_icon_view.setClickable(true);
		btn_icon_view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String str = sleepTimeEdit.getText().toString();

				// Ignores taps while a save is in progress.
				if (nowSettingDialog != null) {
					return;
				}
				int time = parseInt(str, -1);

				if ((time  < minSleepTime) || (maxSleepTime < time)) {
					return;
				}
				newSleepTime = time;
				// An unchanged value is neither sent nor confirmed; the screen stays open without
				// any dialog.
				if(orgSleepTime == newSleepTime)
				{
					Log2.debug("DeviceSleepTimeSettingFragment", "No need to send values = " + newSleepTime);
				}
				else
				{
					// The dialog is shown before the command is queued so the timeout covers the
					// whole write.
					if (printerConnetion != null) {
						showNowSettingDialog10();
						// 93: write device sleep time
						printerConnetion.queueNumericCommand(93,  newSleepTime, getErrorMessage());
					}
				}
			}
		});

		// handlers creation
		handler = new FragmentHandler(activity, this);

		// Timeout listener registered on the shared DirectTimer; it runs on the timer's side and
		// only posts message 1 to directTimerHandler, skipping the post while that handler is
		// null.
		settingsCache = DirectTimer.getInstance();
		settingsCache.setListener(new DirectTimer.TimeoutListener() {
			@Override
			public void onTimeout() {
				// Runs on the timer's thread: only a message is posted here.
				Message msg = Message.obtain();
				msg.what = 1;
				if (directTimerHandler != null) directTimerHandler.sendMessage(msg);
			}
		});
		directTimerHandler = new DirectTimerHandler(activity, this);

		TextView  backbtn_view = (TextView) rootView.findViewById(R.id.tv_backbtn);
		backbtn_view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				navigateWithBundle(null);
			}
		});

		// Focus is requested so the root view receives back-key events.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new OnKeyListener() {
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

		// visible part of initialization
		showGetSettingDialog10();

		// command execution (92: read device sleep time)
		printerConnetion.queueCommand(92, getErrorMessage());

		// The read reply goes through printerListener and handler case 4, which fills the field.
		return rootView;
	}

	/**
	 * Keeps activity current after the fragment is reattached.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		Log2.debug("DeviceSleepTimeSettingFragment", "onResume called");

		if (getMainActivity() != null) {
			activity = getMainActivity();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log2.debug("DeviceSleepTimeSettingFragment", "onPause called");
		isPaused();

		// hide soft keyboard
		InputMethodManager imm = (InputMethodManager)AppState.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the rootView set in onCreateView, so this needs that view to exist.
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Log2.debug("DeviceSleepTimeSettingFragment", "onDestroy called");

		// cleaning
		isPaused();

		// Dialogs are closed first because isPaused still uses errorHandler, which
		// releaseResources nulls.
		releaseResources();

		System.gc();
	}

	/*
	 =========================================================================
	 * INNER MESSAGE
	 -------------------------------------------------------------------------*/
	private static class FragmentHandler extends Handler
	{
		/**
		 * Weak references keep queued messages from holding a destroyed fragment or activity;
		 * messages arriving after either is collected are dropped.
		 */
		private WeakReference<MainActivity>           activityRef = null;
		private WeakReference<DeviceSleepTimeFragment> fragmentRef = null;

		FragmentHandler (MainActivity activity, DeviceSleepTimeFragment fragment)
		{
			// initialize WeakReference object
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<DeviceSleepTimeFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// If there is no instance of the activity, processing is stopped
			MainActivity       act = activityRef.get();
			DeviceSleepTimeFragment frag = fragmentRef.get();
			if(act == null || frag == null)
			{
				return;
			}
			Log2.debug("DeviceSleepTimeSettingFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);
			switch (msg.what)
			{
				case 1: // Error fragment
					// Controller state 0 only dismisses an open error dialog; any other state
					// replaces it with a freshly built one.
					if (frag.errorHandler != null && frag.errorHandler.getState() == 0) {
						if (frag.errorDialog != null) {
							frag.errorHandler.dismissDialog();
							frag.errorDialog = null;
						}
						return;
					}
					if (frag.errorHandler != null) {
						if (frag.errorDialog != null) {
							frag.errorHandler.dismissDialog();
							frag.errorDialog = null;
						}
						frag.showErrorFragmentDialog23();
					}
					return;
				// Resets the selected index even when errorHandler is already gone.
				case 3: // error fragment exchange
					AppState.setSelectedIndex(0);
					if (frag.errorHandler == null) {
						return;
					}
					frag.errorHandler.dismissDialog();
					frag.errorDialog = null;
					break;
				// Dismisses the read progress dialog and shows the value; -1 from an unparsable
				// reply is shown and saved as is.
				case 4: // After obtaining the value
					Log2.debug("DeviceSleepTimeSettingFragment", "orgDevSleepTime = " + frag.orgSleepTime);
					frag.settingsRepository.saveString(34, String.valueOf(frag.orgSleepTime));
					// Receiving dialog hidden
					if(frag.getSettingDialog != null) {
						frag.getSettingDialog.dismiss();
						frag.getSettingDialog = null;
					}
					frag.sleepTimeEdit.setText(String.valueOf(frag.orgSleepTime));
					break;
				case 5: // After successful storage
					Log2.debug("DeviceSleepTimeSettingFragment", "Save setDevSleepTime values = " + frag.newSleepTime);
					frag.settingsRepository.saveString(34, String.valueOf(frag.newSleepTime));
					if(frag.nowSettingDialog != null) {
						frag.nowSettingDialog.dismiss();
						frag.nowSettingDialog = null;
					}
					// The save timeout is cancelled so it cannot post 6 after a success.
					Timer savedTimer = frag.nowSettingTimer;
					if(savedTimer != null) {
						savedTimer.cancel();
						frag.nowSettingTimer = null;
					}
					frag.showSettingCompleteDialog10();
					break;
				// Reached from a failed write reply or from the 20 s timeout.
				case 6: // After saving failed
					if(frag.nowSettingDialog != null) {
						frag.nowSettingDialog.dismiss();
						frag.nowSettingDialog = null;
					}
					Timer failedTimer = frag.nowSettingTimer;
					if(failedTimer != null) {
						failedTimer.cancel();
						frag.nowSettingTimer = null;
					}
					frag.showSettingFailedDialog11();
					break;
				// Posted by the 4 s result timer after the success dialog.
				case 7: // After the successful dialog display
					if(frag.resultDialog != null) {
						frag.resultDialog.dismiss();
						frag.resultDialog = null;
					}
					frag.navigateWithBundle(null);
					break;
				default:
					break;
			}
		}
	}


	/**
	 * Separate handler for the DirectTimer timeout; like FragmentHandler it holds only weak
	 * references.
	 */
	private static class DirectTimerHandler extends Handler
	{
		private WeakReference<MainActivity>           activityRef = null;
		private WeakReference<DeviceSleepTimeFragment> fragmentRef = null;

		DirectTimerHandler (MainActivity activity, DeviceSleepTimeFragment fragment)
		{
			// initialize WeakReference object
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<DeviceSleepTimeFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// If there is no instance of the activity, processing is stopped
			MainActivity       act = activityRef.get();
			DeviceSleepTimeFragment frag = fragmentRef.get();
			if(act == null || frag == null)
			{
				return;
			}
			Log2.debug("DeviceSleepTimeSettingFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
			switch (msg.what)
			{
				// OK finishes the activity through the weak reference, skipping the call if the
				// activity is already gone.
				case 1: // direct connection time over
					frag.directTimeoverDialog = new AlertDialog.Builder(act)
							.setTitle(R.string.alert_direct_timeover_title)
							.setMessage(R.string.alert_direct_timeover_message)
							.setPositiveButton(act.getResources().getText(R.string.ok), new OnClickListener() {
								                        public void onClick(DialogInterface dialog, int which) {
									/* Terminates the application. */
									MainActivity activity = activityRef.get();
									if (activity != null) {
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
}
