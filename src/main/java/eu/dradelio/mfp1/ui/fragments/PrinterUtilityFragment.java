/*
 * Builds the printer utility menu: onCreateView inflates the layout, enlarges the title and item
 * text, and wires each row to start its own settings fragment. The paper-warning and ink dry-wait
 * rows are hidden unless the selected printer supports them. A DialogController listener turns
 * state changes and button clicks into messages for PrinterUtilityHandler, which opens, replaces
 * or closes the error dialog on the main thread. A DirectTimer listener posts to
 * PrinterUtilityTimerHandler, which shows a time-over dialog whose OK button finishes the
 * activity. onPause closes any open dialogs, and onDestroy also detaches the listeners and drops
 * references.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

/**
 * Printer Utility function selection screen
 *
 */
public class PrinterUtilityFragment extends BaseFragment {

	/**
	 * Main activity, refreshed in onResume; used as the dialog context and handed to both handlers
	 * as a weak reference.
	 */
	private MainActivity activity = null;
	private SettingsManager2 printerSettings = null;
	private WifiNetwork settingsStore = null;
	private View contentView = null;
	private float textScale = 0.0f;
	private int retryCount = 0;

	/* Handler for error dialogs */
	private PrinterUtilityHandler fragmentHandler = null;

	/**
	 * Error dialog built from the DialogController layout; null means none is shown, which
	 * showErrorDialog checks to avoid building a second one.
	 */
	private AlertDialog errorDialog = null;
	/**
	 * Time-over dialog created by the timer handler; dismissed and cleared in isPaused.
	 */
	private AlertDialog timeoutDialog = null;
	private Thread workerThread = null;
	private boolean busy = false;

	/**
	 * Shared DialogController taken in onCreateView; the handler checks it for null because
	 * releaseResources clears it.
	 */
	DialogController statusMonitor = null;
	/**
	 * Inflater and container kept from onCreateView so showErrorDialog can inflate the error
	 * layout later; both are cleared in releaseResources.
	 */
	LayoutInflater inflater = null;
	ViewGroup container = null;

	/**
	 * Receives DirectTimer timeouts; the timeout listener checks it for null because
	 * releaseResources clears it.
	 */
	private PrinterUtilityTimerHandler timerHandler = null;
	private Handler uiHandler = null;
	/**
	 * DirectTimer instance whose listener is set in onCreateView and cleared in releaseResources.
	 */
	private DirectTimer printerManager = null;
	private View fragmentView;

	public PrinterUtilityFragment() {
		super();
		// Sets the tag inherited from BaseFragment.
		tag = "PrinterutilityFragment";
	}

	/**
	 * Queues the message so dialog work runs inside the handler; once releaseResources has cleared
	 * the handler the message is dropped. The result is false in every case and callers ignore it.
	 */
	private boolean sendToHandler(Message msg) {
		if (fragmentHandler != null) {
			fragmentHandler.sendMessage(msg);
		}
		return false;
	}

	/**
	 * Detaches this fragment's listeners from the shared DialogController and DirectTimer before
	 * dropping the references, so later callbacks from those objects no longer reach this
	 * fragment.
	 */
	private void releaseResources() {
		if (statusMonitor != null) {
			statusMonitor.setListener(null);
			statusMonitor = null;
		}
		printerSettings = null;
		settingsStore = null;
		contentView = null;
		fragmentHandler = null;
		workerThread = null;
		inflater = null;
		container = null;
		if (printerManager != null) {
			printerManager.setListener(null);
		}
		printerManager = null;
		timerHandler = null;
		fragmentView = null;
	}

	/**
	 * Inflates fragment_error, lets DialogController bind its views and has the controller show
	 * it. Needs inflater, container and statusMonitor from onCreateView. If errorDialog is already
	 * set it only logs, so a caller that wants a fresh dialog must clear the field first, as the
	 * handler does.
	 */
	private void showErrorDialog() {
		Log2.debug("PrinterutilityFragment", "showErrorFragmentDialog() called.");
		if (errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View alertLayout = inflater.inflate(R.layout.fragment_error, container, false);
			builder.setView(statusMonitor.bindViews(alertLayout));
			errorDialog = builder.create();
			statusMonitor.showDialog(errorDialog);
		} else {
			Log2.debug("PrinterutilityFragment", "This dialog is already displayed.");
		}
	}


	/**
	 * Closes every dialog this screen may show and clears the fields so the next show builds new
	 * ones; listeners stay registered.
	 */
	private void isPaused() {
		if (statusMonitor != null) {
			statusMonitor.dismissDialog();
		}

		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}

		if (timeoutDialog != null) {
			timeoutDialog.dismiss();
			timeoutDialog = null;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log2.debug("PrinterutilityFragment", "onCreateView called.");
		System.gc();

		activity = getMainActivity();
		printerSettings = SettingsManager2.getInstance();
		settingsStore = WifiNetwork.getInstance(activity);
		// May be null, in which case both optional rows below are hidden.
		final MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());

		// Stored because showErrorDialog inflates later, outside this call.
		this.inflater = inflater;
		this.container = container;
		statusMonitor = DialogController.getInstance();
		// statusListener turns controller events into handler messages.
		statusMonitor.setListener(statusListener);


		fragmentView = inflater.inflate(R.layout.fragment_printerutility, container, false);
		contentView = fragmentView;
		final TextView tvTitle = (TextView) fragmentView.findViewById(R.id.tv_printer_utility);
		final TextView tvItem1 = (TextView) fragmentView.findViewById(R.id.tv_dev_sleep_time);
		final TextView tvItem2 = (TextView) fragmentView.findViewById(R.id.tv_clean_print_head);
		final TextView tvItem3 = (TextView) fragmentView.findViewById(R.id.tv_cartridge_setup);
		final TextView tvItem4 = (TextView) fragmentView.findViewById(R.id.tv_print_report);
		final TextView tvItem6 = (TextView) fragmentView.findViewById(R.id.tv_paper_setup);
		final TextView tvItem7 = (TextView) fragmentView.findViewById(R.id.tv_paper_warning);
		final TextView tvItem8 = (TextView) fragmentView.findViewById(R.id.tv_ink_drywait_time);
		final TextView tvItem9 = (TextView) fragmentView.findViewById(R.id.tv_factory_reset);

		// The title gets the layout size plus 12 px, and the items get four fifths of that; both
		// are then multiplied by getScale(). Example: a 48 px title gives f = 60 and g = 48, so at
		// scale 1.0 the title is 60 px and each item 48 px.
		float f = tvTitle.getTextSize() + 12.0f;
		float g = 4.0f * f / 5.0f;
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, f * getScale());
		tvItem1.setTextSize(TypedValue.COMPLEX_UNIT_PX, g * getScale());
		tvItem2.setTextSize(TypedValue.COMPLEX_UNIT_PX, g * getScale());
		tvItem3.setTextSize(TypedValue.COMPLEX_UNIT_PX, g * getScale());
		tvItem4.setTextSize(TypedValue.COMPLEX_UNIT_PX, g * getScale());
		tvItem6.setTextSize(TypedValue.COMPLEX_UNIT_PX, g * getScale());
		tvItem7.setTextSize(TypedValue.COMPLEX_UNIT_PX, g * getScale());
		tvItem8.setTextSize(TypedValue.COMPLEX_UNIT_PX, g * getScale());
		tvItem9.setTextSize(TypedValue.COMPLEX_UNIT_PX, g * getScale());

		// Created here on the UI thread, so its messages are handled on the main looper.
		fragmentHandler = new PrinterUtilityHandler(activity, this);

		final LinearLayout llDeviceSleepTime = (LinearLayout) fragmentView.findViewById(R.id.ll_device_sleep_time);
		llDeviceSleepTime.setClickable(true);
		llDeviceSleepTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(DeviceSleepTimeFragment.class, null);
			}
		});

		final LinearLayout llCleanPrintHead = (LinearLayout) fragmentView.findViewById(R.id.ll_clean_print_head);
		llCleanPrintHead.setClickable(true);
		llCleanPrintHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(CleanPrintheadFragment.class, null);
			}
		});

		final LinearLayout llCartridgeSetup = (LinearLayout) fragmentView.findViewById(R.id.ll_cartridge_setup);
		llCartridgeSetup.setClickable(true);
		llCartridgeSetup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(CartridgeSetupFragment.class, null);
			}
		});

		final LinearLayout llPrintReport = (LinearLayout) fragmentView.findViewById(R.id.ll_print_reports);
		llPrintReport.setClickable(true);
		llPrintReport.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(PrintReportFragment.class, null);
			}
		});

		final LinearLayout llPaperSetup = (LinearLayout) fragmentView.findViewById(R.id.ll_paper_setup);
		llPaperSetup.setClickable(true);
		llPaperSetup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(MobilePaperSettingFragment.class, null);
			}
		});

		final LinearLayout llPaperWarning = (LinearLayout) fragmentView.findViewById(R.id.ll_paper_warning);
		// Shown only when a printer is selected and isHighEnd() is true; GONE removes the row from
		// the layout so the list closes up.
		if(printer != null && printer.isHighEnd()) {
			llPaperWarning.setVisibility(View.VISIBLE);
			llPaperWarning.setClickable(true);
			llPaperWarning.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startFragment(PaperWarningSetupFragment.class, null);
				}
			});
		} else {
			llPaperWarning.setVisibility(View.GONE);
		}

		final LinearLayout llInkDrywaitTime = (LinearLayout) fragmentView.findViewById(R.id.ll_ink_drywait_time);
		// Shown only when a printer is selected and hasPaperFeed() is true.
		if(printer != null && printer.hasPaperFeed()) {
			llInkDrywaitTime.setVisibility(View.VISIBLE);
			llInkDrywaitTime.setClickable(true);
			llInkDrywaitTime.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startFragment(InkDryWaitSettingFragment.class, null);
				}
			});
		} else {
			llInkDrywaitTime.setVisibility(View.GONE);
		}

		final LinearLayout llRestoreFactoryDefault = (LinearLayout) fragmentView.findViewById(R.id.ll_restore_factory_default);
		llRestoreFactoryDefault.setClickable(true);
		llRestoreFactoryDefault.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(FactoryDefaultFragment.class, null);
			}
		});

		printerManager = DirectTimer.getInstance();
		// The callback only posts to timerHandler, so the dialog is built inside handleMessage
		// rather than in the timer's callback.
		printerManager.setListener(new DirectTimer.TimeoutListener() {
			@Override
			public void onTimeout() {
				// The idle time is over: the handler shows the time-over dialog.
				if (timerHandler != null) {
					Message msg = Message.obtain();
					msg.what = 1;
					timerHandler.sendMessage(msg);
				}
			}
		});

		// Created after the listener is set, so a timeout that fires before this line finds
		// timerHandler null and is dropped.
		timerHandler = new PrinterUtilityTimerHandler(activity, this);

		final TextView backBtn = (TextView) fragmentView.findViewById(R.id.tv_backbtn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			// Leaves through navigateWithBundle with no bundle, the same path as the hardware back
			// key below.
			navigateWithBundle(null);
			}
		});

		// The root must hold focus in touch mode to receive key events, or the back-key listener
		// would never run.
		fragmentView.setFocusableInTouchMode(true);
		fragmentView.requestFocus();
		fragmentView.setOnKeyListener(new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
		    // Acts only on key-down, so one press navigates once rather than on both down and up;
		    // other keys fall through to default handling.
		    if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		        	navigateWithBundle(null);
		            return true;
		        }
		    }
		    return false;
		}
		});

		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log2.debug("PrinterutilityFragment", "onResume called");
		// Keeps the previous reference when getMainActivity returns null.
		if (getMainActivity() != null) {
			activity = getMainActivity();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log2.debug("PrinterutilityFragment", "onPause called");
		// Dialogs close when the fragment leaves the foreground; listeners remain until onDestroy.
		isPaused();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log2.debug("PrinterutilityFragment", "onDestroy called");
		// Dialogs are closed before releaseResources clears statusMonitor, because isPaused needs
		// it to dismiss the controller's dialog.
		isPaused();
		releaseResources();
		System.gc();
	}

	/**
	 * Static with weak references so queued messages do not keep the fragment or activity alive; a
	 * message arriving after either is collected is ignored.
	 */
	private static class PrinterUtilityHandler extends Handler {
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<PrinterUtilityFragment> fragmentRef = null;

		PrinterUtilityHandler(MainActivity activity, PrinterUtilityFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<PrinterUtilityFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			PrinterUtilityFragment fragment = fragmentRef.get();
			if (activity == null || fragment == null) return;

			Log2.debug("PrinterutilityFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

			switch (msg.what) {
			// Message 1 comes from onStateChanged. In controller state 0 an existing error dialog
			// is closed by the code after the switch, and with no dialog nothing happens. In any
			// other state the old dialog is dismissed and cleared so that showErrorDialog builds a
			// fresh one instead of only logging.
			case 1:
				if (fragment.statusMonitor != null && fragment.statusMonitor.getState() == 0) {
					if (fragment.errorDialog == null) return;
				} else {
					if (fragment.statusMonitor != null) {
						if (fragment.errorDialog != null) {
							fragment.statusMonitor.dismissDialog();
							fragment.errorDialog = null;
						}
						fragment.showErrorDialog();
					}
					return;
				}
				break;
			// Message 3 comes from onButtonClicked; it resets AppState's selected index to 0 and
			// then falls through to closing the error dialog.
			case 3:
				AppState.setSelectedIndex(0);
				if (fragment.statusMonitor == null) return;
				break;
			default:
				return;
			}
			// Close the currently shown error dialog
			fragment.statusMonitor.dismissDialog();
			fragment.errorDialog = null;
		}
	}

	/**
	 * Forwards controller events as handler messages, 1 for state changes and 3 for clicks, so
	 * dialog changes happen in handleMessage.
	 */
	DialogController.ErrorListener statusListener = new DialogController.ErrorListener() {

		@Override
		public void onStateChanged() {
			final Message msg = Message.obtain();
			msg.what = 1;
			sendToHandler(msg);
		}

		@Override
		public void onButtonClicked(int buttonId, int state) {
			// Sent for every click, whatever the button or state.
			final Message msg = Message.obtain();
			msg.what = 3;
			sendToHandler(msg);

			Class<? extends BaseFragment> nextFragment = null;

			// Only state 1 acts on the button: button 0 runs startScan then stopScan and returns
			// to BootFragment, while button 1 sets the activity flag and refreshes status without
			// leaving this screen.
			if (state == 1) {
				switch (buttonId) {

				case 0:

					startScan();
					stopScan();
					nextFragment = BootFragment.class;
					break;
				case 1:

					setActivityFlag(true);
					refreshStatus();
					break;
				}
			}
			if (nextFragment != null) {
				startFragment(nextFragment, null);
			}
		}

	};

	/**
	 * Handles DirectTimer timeouts on the main thread. Message 1 shows a time-over dialog and
	 * stores it in timeoutDialog so that isPaused can dismiss it.
	 */
	private static class PrinterUtilityTimerHandler extends Handler {
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<PrinterUtilityFragment> fragmentRef = null;

		PrinterUtilityTimerHandler(MainActivity activity, PrinterUtilityFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<PrinterUtilityFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			PrinterUtilityFragment fragment = fragmentRef.get();
			if (activity == null || fragment == null) return;

			Log2.debug("PrinterutilityFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

			switch (msg.what) {
			case 1:
				fragment.timeoutDialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.alert_direct_timeover_title)
				.setMessage(R.string.alert_direct_timeover_message)
				.setPositiveButton(activity.getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Reads the weak reference again at click time, so an activity
								// that has already been collected is skipped rather than finished.
								MainActivity activity = (MainActivity) activityRef.get();
								if (activity != null) activity.finish();
							}})
				.show();
				break;
			}
		}
	}
}
