/*
 * Lets the user restore the printer's factory defaults, moving through confirm, wait and outcome
 * dialogs. A tap on the settings image opens a confirm dialog. Confirming shows an indeterminate
 * progress dialog, queues command 140 on the shared NpaCommand connection and starts a 20-second
 * timer. The connection listener, the DialogController listener and the timers report through
 * numbered messages to FragmentHandler or DirectTimerHandler, which show or dismiss dialogs on the
 * thread that ran onCreateView. A response to command 64 ends the wait with either the app-end
 * dialog or the printer-busy dialog, and the timer's expiry ends it with the not-responding
 * dialog.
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
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class FactoryDefaultFragment extends BaseFragment {
	private MainActivity activity = null;
	private WifiNetwork settings = null;
	/**
	 * SettingsManager2 instance; the reboot dialog's OK button uses it to clear the values stored
	 * under keys 23 and 24.
	 */
	private SettingsManager2 printerController = null;
	/**
	 * Printer at the current index, looked up once in onCreateView; it decides which busy message
	 * the printer-busy dialog shows.
	 */
	private MainActivity.Printer printerStatus = null;
	private View contentView = null;
	private int retryCount = 0;
	/**
	 * Scaled size of the title before it is enlarged by 12 px below.
	 */
	private float baseTextSize = 0;
	private FragmentHandler handler = null;
	private Thread worker = null;
	private boolean paused = false;
	DialogController dialogHelper = null;
	LayoutInflater inflater = null;
	ViewGroup container = null;
	private DirectTimer directTimer;
    private DirectTimerHandler directTimerHandler = null;

	/**
	 * How long the please-wait dialog waits, in milliseconds, before message 6 reports that the
	 * printer gave no response.
	 */
	private final int progressTimeoutMs = 20000;
	private final int dialogDelayMs = 4000;
	/**
	 * Each dialog field is non-null while its dialog is open. The show methods test it so a second
	 * copy is not stacked, and dismissDialogs closes and clears every one.
	 */
	private ProgressDialog pleaseWaitDialog = null;
	private AlertDialog errorDialog = null;
	private AlertDialog infoDialog = null;
	private AlertDialog printerBusyDialog = null;
	private AlertDialog confirmDialog = null;
	private AlertDialog timeoutDialog = null;

	private Handler uiHandler = null;

	private android.view.View rootView;
	/**
	 * Set by showPleaseWaitDialog. It is cleared by its own task, by messages 4 and 5, or by
	 * releaseResources, whichever comes first.
	 */
	private Timer timeoutTimer = null;

	/**
	 * Hands the message to FragmentHandler so the UI work runs on that handler's thread. Once
	 * releaseResources has nulled handler, the message is silently dropped. Returns false either
	 * way, and callers ignore the result.
	 */
	private boolean postMessage(Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);
		}

		return false;
	}

	/**
	 * Unregisters this fragment from the shared NpaCommand, DialogController and DirectTimer
	 * instances so they stop calling into it, then drops its references. Must run after
	 * dismissDialogs, which still needs dialogHelper.
	 */
	private void releaseResources() {
		if (printerConnection != null) {
			printerConnection.removeCallback(connectionListener);
			printerConnection = null;
		}
		if (dialogHelper != null) {
			dialogHelper.setListener((DialogController.ErrorListener) null);
			dialogHelper = null;
		}
		printerController = null;
		settings = null;
		contentView = null;
		handler = null;
		worker = null;
		inflater = null;
		container = null;
		if (directTimer != null) {
			directTimer.setListener((DirectTimer.TimeoutListener) null);
		}
		directTimer = null;
		directTimerHandler = null;
		rootView = null;
		// The field is copied first because the timer task can null it from its own thread between
		// the check and the cancel.
		Timer t = timeoutTimer;
		if (t != null) {
			t.cancel();
			timeoutTimer = null;
		}
	}

	/**
	 * onStateChanged becomes message 1 and every button click becomes message 3; FragmentHandler
	 * reacts to both.
	 */
	DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {
		@Override
		public void onStateChanged() {
			Message msg = Message.obtain();
			msg.what = 1;
			postMessage(msg);
		}

		@Override
		public void onButtonClicked(int which, int target) {
			// Posted before any navigation below, so FragmentHandler still resets the selected
			// index and clears the error dialog when it processes the message.
			Message msg = Message.obtain();
			msg.what = 3;
			postMessage(msg);

			Class<? extends BaseFragment> nextClass = null;

			// Only target 1 does more. Button 0 calls startScan then stopScan and moves to
			// BootFragment. Button 1 sets the activity flag and refreshes the status. Any other
			// click only closes the dialog via message 3.
			if (target == 1) {
				switch (which) {
				case 0:
					FactoryDefaultFragment.this.startScan();
					FactoryDefaultFragment.this.stopScan();
					nextClass = BootFragment.class;
					break;
				case 1:
					FactoryDefaultFragment.this.setActivityFlag(true);
					FactoryDefaultFragment.this.refreshStatus();
					break;
				}

			}

			if (nextClass != null) {
				startFragment(nextClass, null);
			}

		}
	};

	/**
	 * Opened from the settings image. The positive button shows the wait dialog, which starts the
	 * timeout, before it queues command 140 with getErrorMessage(). The timer is therefore already
	 * running when a reply can arrive. Both buttons clear confirmDialog so the dialog can be
	 * opened again.
	 */
	private void showFactoryDefaultConfirmDialog() {
		Log2.debug(tag, "showFactoryDefaultConfirmDialog() called.");

		if (confirmDialog == null) {
			// rootView is re-inflated only after releaseResources has cleared it. The other
			// dialogs use the same pattern.
			if (this.rootView == null) {
				this.rootView = this.inflater.inflate(R.layout.fragment_factorydefault,
						this.container, false);
			}

			ViewGroup contentView = (ViewGroup) this.rootView
					.findViewById(R.id.layout_about_root);

			// With a non-null root, inflate attaches custom_alert into contentView and returns
			// that root, so the message lookup below searches inside it.
			View alertwView = this.inflater
					.inflate(R.layout.custom_alert, contentView);
			TextView message = (TextView) alertwView.findViewById(R.id.message);
			message.setText(R.string.factory_default_confirm);

			this.confirmDialog = new AlertDialog.Builder(this.activity)
					.setView(alertwView)
					.setCancelable(false)
					.setPositiveButton(R.string.factory_default_restore,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									FactoryDefaultFragment.this.confirmDialog = null;
									showPleaseWaitDialog();
									FactoryDefaultFragment.this.printerConnection
											.queueCommand(140, getErrorMessage());
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									FactoryDefaultFragment.this.confirmDialog = null;
								}
							}).show();
		} else {
			Log2.debug(tag, "This dialog is already displayed.");
		}
	}

	/**
	 * If a reply arrives first, message 4 or 5 cancels the timer. Otherwise, after
	 * progressTimeoutMs the task posts message 6.
	 */
	private void showPleaseWaitDialog() {
		Log2.debug(tag, "showPleaseWaitDialog() called.");

		if (pleaseWaitDialog == null) {
			pleaseWaitDialog = new ProgressDialog(this.activity);
			pleaseWaitDialog.setIndeterminate(true);
			pleaseWaitDialog.setTitle("");
			pleaseWaitDialog.setMessage(this.activity.getResources().getText(
					R.string.factory_default_please_wait));
			pleaseWaitDialog.setCancelable(false);
			pleaseWaitDialog.show();

			final Timer timer = new Timer();
			timeoutTimer = timer;
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					timeoutTimer = null;
					Message msginst = Message.obtain();
					msginst.what = 6;
					postMessage(msginst);
				}
			}, progressTimeoutMs);
		} else {
			Log2.debug(tag, "This dialog is already displayed.");
		}
	}

	/**
	 * Shown on message 6. It shares infoDialog with showAppEndDialog, so while either dialog is
	 * open a call to the other only logs.
	 */
	private void showPrinterNotResponseDialog() {
		Log2.debug(tag, "showPrinterNotResponseDialog() called.");
		if (infoDialog == null) {
			if (this.rootView == null) {
				this.rootView = this.inflater.inflate(R.layout.fragment_factorydefault,
						this.container, false);
			}
			ViewGroup contentView = (ViewGroup) this.rootView
					.findViewById(R.id.layout_about_root);

			View alertwView = this.inflater
					.inflate(R.layout.custom_alert, contentView);
			TextView message = (TextView) alertwView.findViewById(R.id.message);
			message.setText(R.string.printer_not_resp);
			infoDialog = new AlertDialog.Builder(this.activity)
					.setView(alertwView)
					.setCancelable(false)
					.setNegativeButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									FactoryDefaultFragment.this.infoDialog = null;
								}
							}).show();

		} else {
			Log2.debug(tag, "This dialog is already displayed.");
		}
	}

	private void showPrinterBusyDialog() {
		Log2.debug(tag, "showPrinterBusyDialog() called.");
		if (printerBusyDialog == null) {

			int msgid = R.string.printer_busy_message;

			// A non-null printer whose isAvailable() is false gets printer_busy_message_no_lcd. A
			// null printer, or an available one, gets printer_busy_message.
			if (printerStatus != null && !printerStatus.isAvailable()) {
				msgid = R.string.printer_busy_message_no_lcd;
			}
			printerBusyDialog = new AlertDialog.Builder(this.activity)
					.setTitle(R.string.printer_busy_title).setCancelable(false)
					.setMessage(msgid)
					.setPositiveButton(this.activity.getResources().getText(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									FactoryDefaultFragment.this.printerBusyDialog = null;
									// OK leaves the screen through navigateWithBundle(null), the
									// same path as the back button and the back key.
									navigateWithBundle(null);
								}
							}).show();
		} else {
			Log2.debug(tag, "This dialog is already displayed.");
		}
	}

	/**
	 * Shown on message 4. It is not cancelable and has one button, so its OK is the only way out:
	 * it clears keys 23 and 24 in SettingsManager2, then finishes the activity.
	 */
	private void showAppEndDialog() {
		Log2.debug(tag, "showAppEndDialog() called.");
		if (infoDialog == null) {
			if (this.rootView == null) {
				this.rootView = this.inflater.inflate(R.layout.fragment_factorydefault,
						this.container, false);
			}
			ViewGroup contentView = (ViewGroup) this.rootView
					.findViewById(R.id.layout_about_root);

			View alertwView = this.inflater
					.inflate(R.layout.custom_alert, contentView);
			TextView message = (TextView) alertwView.findViewById(R.id.message);
			message.setText(R.string.factory_default_reboot_msg);

			infoDialog = new AlertDialog.Builder(this.activity)
					.setTitle(R.string.factory_default_reboot)
					.setView(alertwView)
					.setCancelable(false)
					.setNegativeButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									FactoryDefaultFragment.this.printerController
											.saveString(23, null);
									FactoryDefaultFragment.this.printerController
											.saveString(24, null);

									FactoryDefaultFragment.this.activity.finish();
								}
							}).show();
		} else {
			Log2.debug(tag, "This dialog is already displayed.");
		}
	}

	/**
	 * The dialog is built from fragment_error after DialogController.bindViews has bound it, and
	 * DialogController shows it. That lets the controller's dismissDialog close it later.
	 */
	private void showErrorFragmentDialog() {
		Log2.debug(tag, "showErrorFragmentDialog() called.");

		if (errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

			View contentView = this.inflater.inflate(R.layout.fragment_error,
					this.container, false);
			contentView = dialogHelper.bindViews(contentView);

			builder.setView(contentView);

			errorDialog = builder.create();

			dialogHelper.showDialog(errorDialog);
		} else {
			Log2.debug(tag, "This dialog is already displayed.");
		}
	}

	/**
	 * Closes the DialogController's dialog and every dialog field, and nulls each field so the
	 * show methods can build fresh dialogs. Called from onPause and onDestroy.
	 */
	private void dismissDialogs() {
		if (dialogHelper != null) {
			dialogHelper.dismissDialog();
		}

		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}

		if (timeoutDialog != null) {
			timeoutDialog.dismiss();
			timeoutDialog = null;
		}

		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}

		if (pleaseWaitDialog != null) {
			pleaseWaitDialog.dismiss();
			pleaseWaitDialog = null;
		}

		if (printerBusyDialog != null) {
			printerBusyDialog.dismiss();
			printerBusyDialog = null;
		}

		if (infoDialog != null) {
			infoDialog.dismiss();
			infoDialog = null;
		}
	}

	/**
	 * Only responses to command 64 act: updateStates[0] true posts 4 and false posts 5. This needs
	 * updateStates to hold at least one element. Other commands and all events are ignored.
	 */
	NpaCommand.NpaCallback connectionListener = new NpaCommand.NpaCallback() {
		@Override
		public void onResponse(int command, String[] string_values,
				int[] numeric_values, boolean[] updateStates) {
			switch (command) {
			case 64:
				Message msginst = Message.obtain();
				msginst.what = updateStates[0] ? 4 : 5;
				postMessage(msginst);
				break;
			}
		}

		@Override
		public void onEvent(String name, String value) {
		}
	};

	/**
	 * Shared NpaCommand instance. It is null before onCreateView and after releaseResources, and
	 * the settings-image click checks it before opening the confirm dialog.
	 */
	NpaCommand printerConnection = null;

	public FactoryDefaultFragment() {
		tag = "FactoryDefaultFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log2.debug(tag, "onCreateView called.");

		System.gc();

		activity = this.getMainActivity();

		printerController = SettingsManager2.getInstance();

		settings = WifiNetwork.getInstance(activity);

		this.printerStatus = this.getPrinter(this.getCurrentPrinterIndex());

		this.inflater = inflater;
		this.container = container;

		// Listeners registered on these shared instances are removed again in releaseResources.
		dialogHelper = DialogController.getInstance();
		dialogHelper.setListener(this.dialogListener);

		printerConnection = NpaCommand.getInstance();

		printerConnection.addCallback(connectionListener);

		rootView = inflater.inflate(R.layout.fragment_factorydefault, container,
				false);
		contentView = rootView;

		TextView tv_title = (TextView) contentView.findViewById(R.id.tv_main_title);
		TextView tv_msg = (TextView) contentView.findViewById(R.id.tv_main_msg);

		// getTextSize is in pixels. Example: a title of 24 px at scale 1.5 gives baseTextSize 36
		// and textSize 36. The title becomes 54 px, the message 0.6·36·1.5 = 32.4 px and the
		// button 0.8·36·1.5 = 43.2 px.
		baseTextSize = tv_title.getTextSize() * this.getScale();
		float textSize = tv_title.getTextSize();
		textSize = textSize + 12;
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
		tv_msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, 3.0f * textSize / 5.0f
				* getScale());

		TextView tv_settingButton = (TextView) contentView
				.findViewById(R.id.tv_setting_btn);
		tv_settingButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 4.0f * textSize
				/ 5.0f * getScale());
		AppUtils.applyRoundBorderOnLayout(tv_settingButton, getResources()
				.getColor(R.color.brand_trade));

		ImageView ivSettingButton = (ImageView) contentView
				.findViewById(R.id.iv_setting_btn);
		ivSettingButton.setClickable(true);
		ivSettingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (printerConnection != null) {
					showFactoryDefaultConfirmDialog();
				}
			}
		});

		// A Handler built without a Looper binds to the current thread's Looper, here the one
		// running onCreateView, so FragmentHandler's messages are handled there.
		handler = new FragmentHandler(activity, this);

		directTimer = DirectTimer.getInstance();
		directTimer.setListener(new DirectTimer.TimeoutListener() {
			@Override
			public void onTimeout() {
				// Runs on the timer's thread: only a message is posted here.
				Message msg = Message.obtain();
				msg.what = 1;
				if (directTimerHandler != null) directTimerHandler.sendMessage(msg);
			}
		});

		// Assigned after the listener is registered. A timeout that fires before this line is
		// dropped by the null check in onTimeout.
		directTimerHandler = new DirectTimerHandler(activity, this);

		TextView btnback = (TextView) contentView.findViewById(R.id.tv_backbtn);
		btnback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				navigateWithBundle(null);
			}
		});

		// Handle the back key on the root view
		rootView.setFocusableInTouchMode(true);
		// The root must be focusable in touch mode and hold focus, or the key listener below never
		// sees the back key.
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the down event of the back key is consumed. The up event and all other keys
				// return false and get default handling.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					navigateWithBundle(null);
					return true;
				}
				return false;
			}

		});

		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log2.debug(tag, "onResume called");

		// The stored activity is replaced only when getMainActivity returns one; otherwise the
		// earlier value stays.
		MainActivity activity = getMainActivity();
		if (activity != null) {
			this.activity = activity;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log2.debug(tag, "onPause called");

		// Every dialog, including the please-wait dialog, is closed whenever the fragment pauses.
		dismissDialogs();

		InputMethodManager inputMethodManager = (InputMethodManager) AppState
				.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
		inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log2.debug(tag, "onDestroy called");

		// Must come before releaseResources, which nulls the dialogHelper that dismissDialogs
		// uses.
		dismissDialogs();

		releaseResources();

		System.gc();

	}

	/**
	 * Holds weak references so queued messages don't keep the fragment or activity alive. A
	 * message is dropped if either has been collected.
	 */
	private static class FragmentHandler extends Handler {
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<FactoryDefaultFragment> fragmentRef = null;

		FragmentHandler(MainActivity parentActivity,
				FactoryDefaultFragment parentFragment) {
			this.activityRef = new WeakReference<MainActivity>(parentActivity);
			this.fragmentRef = new WeakReference<FactoryDefaultFragment>(parentFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			FactoryDefaultFragment fragment = fragmentRef.get();

			if (activity == null || fragment == null) {
				return;
			}

			Log2.debug("FactoryDefaultFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

			switch (msg.what) {
			case 1:
				// Dialog state
				if (fragment.dialogHelper != null
						&& fragment.dialogHelper.getState() == 0) {
					if (fragment.errorDialog != null) {
						fragment.dialogHelper.dismissDialog();
						fragment.errorDialog = null;
					}
				} else if (fragment.dialogHelper != null) {
					if (fragment.errorDialog != null) {
						fragment.dialogHelper.dismissDialog();
						fragment.errorDialog = null;
					}
					fragment.showErrorFragmentDialog();
				}
				break;

			case 3:
				// A button on the error dialog was clicked.
				AppState.setSelectedIndex(0);
				if (fragment.dialogHelper != null) {
					fragment.dialogHelper.dismissDialog();
					fragment.errorDialog = null;
				}
				break;

			case 4:
				// Reset succeeded
				if (fragment.pleaseWaitDialog != null) {
					fragment.pleaseWaitDialog.dismiss();
					fragment.pleaseWaitDialog = null;
				}
				// The timer is copied before cancelling for the same cross-thread reason as in
				// releaseResources.
				Timer doneTimer = fragment.timeoutTimer;
				if (doneTimer != null) {
					doneTimer.cancel();
					fragment.timeoutTimer = null;
				}

				fragment.showAppEndDialog();

				break;

			case 5:
				// Reset failed
				if (fragment.pleaseWaitDialog != null) {
					fragment.pleaseWaitDialog.dismiss();
					fragment.pleaseWaitDialog = null;
				}
				Timer failedTimer = fragment.timeoutTimer;
				if (failedTimer != null) {
					failedTimer.cancel();
					fragment.timeoutTimer = null;
				}

				fragment.showPrinterBusyDialog();

				break;

			case 6:
				// No response before the timeout
				if (fragment.pleaseWaitDialog != null) {
					fragment.pleaseWaitDialog.dismiss();
					fragment.pleaseWaitDialog = null;
				}
				// No cancel is needed here, because the timer task that posted this message
				// already cancelled its Timer.
				fragment.showPrinterNotResponseDialog();
				break;
			}
		}
	}

	/**
	 * Same weak-reference pattern. Message 1 comes from the DirectTimer timeout and shows the
	 * timer-expired dialog. It is stored in timeoutDialog so dismissDialogs can close it. Unlike
	 * the other dialogs it is not made non-cancelable.
	 */
	private static class DirectTimerHandler extends Handler {
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<FactoryDefaultFragment> fragmentRef = null;

		DirectTimerHandler(MainActivity parentActivity,
				FactoryDefaultFragment parentFragment) {
			this.activityRef = new WeakReference<MainActivity>(parentActivity);
			this.fragmentRef = new WeakReference<FactoryDefaultFragment>(parentFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			FactoryDefaultFragment fragment = fragmentRef.get();

			if (activity == null || fragment == null) {
				return;
			}

			Log2.debug("FactoryDefaultFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

			if (msg.what == 1) {
				fragment.timeoutDialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.alert_direct_timeover_title)
						.setMessage(R.string.alert_direct_timeover_message)
						.setPositiveButton(activity.getResources().getText(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The activity is read again when OK is clicked, since it
										// may have been collected after the dialog appeared.
										MainActivity activity = activityRef.get();
										if (activity != null) {
											activity.finish();
										}
									}
								}).show();
			}
		}
	}
}
