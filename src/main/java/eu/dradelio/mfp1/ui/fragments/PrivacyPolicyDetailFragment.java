/*
 * Shows the privacy policy text with enlarged fonts and forwards printer and dialog-controller
 * events to PrivacyPolicyHandler, which runs them on the main thread. A printer event whose path
 * maps to 8 starts the easy-setup cancel flow: commands are queued to the printer, and a dialog is
 * shown whose OK button finishes the activity half a second later. A response with id 21 moves on
 * to HomeFragment, WpsFragment or SsidChangeFragment, depending on AppState's column limit. A
 * DirectTimer listener posts timeouts to PrivacyPolicyTimerHandler for a time-over dialog. onPause
 * closes dialogs, and onDestroy also removes the printer callback and drops listeners and
 * references through isPaused.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

/** * Class for PrivacyPolicyDetail screen **/
public class PrivacyPolicyDetailFragment extends BaseFragment {

	/**
	 * Main activity: used as the dialog context, given to both handlers and finished by the
	 * easy-setup dialog; refreshed in onResume.
	 */
	private MainActivity activity = null;

	/* Handler for error dialogs */
	private PrivacyPolicyHandler fragmentHandler = null;
	private AlertDialog errorDialog = null;
	/**
	 * Easy-setup cancel dialog; non-null means it is shown, so showEasySetupCancelDialog will not
	 * build a second one.
	 */
	private AlertDialog easySetupDialog = null;
	/**
	 * Time-over dialog set by the timer handler and dismissed in releaseResources.
	 */
	private AlertDialog timeoutDialog = null;
	private ProgressDialog progressDialog = null;
	private PrivacyPolicyTimerHandler timerHandler = null;

	/**
	 * Screen root; showEasySetupCancelDialog inflates it again if isPaused has cleared it, because
	 * the alert layout is attached under one of its child views.
	 */
	private View rootView = null;
	private CheckBox agreeCheckBox = null;

	DialogController statusMonitor = null;
	LayoutInflater inflater = null;
	ViewGroup container = null;
	/**
	 * NpaCommand instance that printerEventListener is registered with; the handler fetches it
	 * again if isPaused has cleared the field.
	 */
	NpaCommand printerConnection = null;
	private DirectTimer printerManager = null;

	public PrivacyPolicyDetailFragment() {
		super();
		tag = "PrivacyPolicyDetailFragment";
	}

	/**
	 * Posts the message to the fragment handler, if there is one.
	 */
	private boolean sendToHandler(Message msg) {
		if (fragmentHandler != null) {
			fragmentHandler.sendMessage(msg);
		}
		// Callers ignore this result, which is false whether or not the message was queued.
		return false;
	}

	/**
	 * Only dismisses dialogs and clears their fields; listeners, handlers and the printer callback
	 * are left for isPaused. It runs from both onPause and onDestroy, and each step checks for a
	 * field that is already cleared.
	 */
	private void releaseResources() {
		if(statusMonitor!=null){
			statusMonitor.dismissDialog();
		}

		if (easySetupDialog != null) {
			easySetupDialog.dismiss();
			easySetupDialog = null;
		}

		if (timeoutDialog != null) {
			timeoutDialog.dismiss();
			timeoutDialog = null;
		}

		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Rebuilds inflater and rootView when they are null, so the dialog can still be built after
	 * isPaused has cleared them.
	 */
	private void showEasySetupCancelDialog() {
		Log2.debug("PrivacyPolicyDetailFragment", "showEasySetupCancelEndDialog() called.");
		if (easySetupDialog == null) {
			if (inflater == null) {
				inflater = LayoutInflater.from(activity);
			}
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.fragment_privacy_policy_detail, container, false);
			}
			ViewGroup alertLayoutContainer = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
			// Passing a root attaches custom_alert under layout_about_root and returns that root
			// when the container is found, so the lookups below search the whole root.
			View alertLayout = inflater.inflate(R.layout.custom_alert, alertLayoutContainer);
			final TextView title = (TextView) alertLayout.findViewById(R.id.title);
			final TextView msg = (TextView) alertLayout.findViewById(R.id.message);
			// The title is 25% larger than the message text; for example, a 32 px message gives a
			// 40 px title.
			float f = msg.getTextSize();
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (f*1.25));
			title.setGravity(Gravity.CENTER);
			title.setText(R.string.easy_setup_cancel_title);
			msg.setGravity(Gravity.LEFT);
			final MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
			// The no-LCD wording is used only when a printer is selected and isAvailable() is
			// false; a null printer gets the normal message.
			msg.setText(printer!=null && !printer.isAvailable() ? R.string.easy_setup_cancel_msg_no_lcd : R.string.easy_setup_cancel_msg);
		// Not cancelable, so OK is the only way out. OK clears the field and finishes the activity
		// after 500 ms through a new Handler on the clicking thread.
		easySetupDialog = new AlertDialog.Builder(activity)
                .setView(alertLayout)
                .setCancelable(false)
				.setPositiveButton(activity.getResources().getText(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
								easySetupDialog = null;

								new android.os.Handler().postDelayed(
										new Runnable() {
											@Override
											public void run() {
												// Uses the activity field as it stands when the
												// delay expires, not when OK was pressed.
												activity.finish();
											}
										}, 500);
                            }
                        }
				)
				.show();
		} else {
			Log2.debug("PrivacyPolicyDetailFragment", "This dialog is already displayed.");
		}
	}

	/**
	 * Inflates fragment_error, lets DialogController bind its views and has the controller show
	 * it. An existing errorDialog means one is already up, so the handler clears the field first
	 * when it wants a new one.
	 */
	private void showErrorDialog() {
		Log2.debug("PrivacyPolicyDetailFragment", "showErrorFragmentDialog() called.");
		if (errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View alertLayout = inflater.inflate(R.layout.fragment_error, container, false);
			builder.setView(statusMonitor.bindViews(alertLayout));
			errorDialog = builder.create();
			statusMonitor.showDialog(errorDialog);
		} else {
			Log2.debug("PrivacyPolicyDetailFragment", "This dialog is already displayed.");
		}
	}

	/**
	 * Undoes what onCreateView registered: removes the printer callback, clears the
	 * DialogController, DirectTimer and key listeners, then drops the references. Precondition:
	 * onCreateView has set statusMonitor, printerManager and rootView, because they are used here
	 * without null checks.
	 */
	private void isPaused() {
		if (printerConnection != null) {
			printerConnection.removeCallback(printerEventListener);
			printerConnection = null;
		}
		statusMonitor.setListener(null);
		printerManager.setListener(null);
		rootView.setOnKeyListener(null);
		fragmentHandler = null;
		errorDialog = null;
		printerManager = null;
		timerHandler = null;
		statusMonitor = null;
		inflater = null;
		container = null;
		rootView = null;
	}

	
	/**
	 * This function create a view based on the layout
	 * fragment_privacy_policy_detail.xml.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log2.debug("PrivacyPolicyDetailFragment", "onCreateView called.");
		System.gc();
		setProgressBar(true);

		this.inflater = inflater;
		this.container = container;
		activity = getMainActivity();
		statusMonitor = DialogController.getInstance();
		// The shared controller now reports to this fragment until isPaused clears the listener.
		statusMonitor.setListener(statusListener);

		rootView = inflater.inflate(R.layout.fragment_privacy_policy_detail, container, false);
		
		printerConnection = NpaCommand.getInstance();
		// Registers for printer events and responses; isPaused removes the callback.
		printerConnection.addCallback(printerEventListener);

		final TextView widgetTitle = (TextView) rootView.findViewById(R.id.tv_main_title);
		final TextView widgetPrivacyTitle = (TextView) rootView.findViewById(R.id.tv_privacy_title);
		final TextView widgetPrivacyInfo = (TextView) rootView.findViewById(R.id.tv_privacy_text);
		agreeCheckBox = (CheckBox) rootView.findViewById(R.id.cb_check_box);

		// Set up the font size
		float f = widgetTitle.getTextSize();
		// Example: a 48 px title gives a normal size of 60 px and a small size of 3 × 60 / 5 = 36
		// px, each then multiplied by getScale().
		float textScaleNormalSize = f + 12.0f;
		float textScaleSmallSize = 3.0f * textScaleNormalSize / 5.0f;
		widgetTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScaleNormalSize * getScale());
		widgetPrivacyTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScaleSmallSize * getScale());
		widgetPrivacyInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScaleSmallSize * getScale());

		TextView progressText1 = (TextView) rootView.findViewById(R.id.progress_text1);
		TextView progressText2 = (TextView) rootView.findViewById(R.id.progress_text2);
		TextView progressText3 = (TextView) rootView.findViewById(R.id.progress_text3);
		progressText1.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, textScaleSmallSize * getScale());
		progressText2.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, textScaleSmallSize * getScale());
		progressText3.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, textScaleSmallSize * getScale());

		// Created on the UI thread, so its messages run on the main looper.
		fragmentHandler = new PrivacyPolicyHandler(activity, this);
		printerManager = DirectTimer.getInstance();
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
		// Created after the timeout listener is set, so a timeout arriving before this line is
		// dropped by the listener's null check.
		timerHandler = new PrivacyPolicyTimerHandler(activity, this);
		printerManager.requestResend();

		// Back button
		final TextView backBtn = (TextView) rootView.findViewById(R.id.tv_backbtn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clears AppState's enabled flag before navigating back without a bundle.
				AppState.setEnabled(false);
				navigateWithBundle(null);
			}
		});

		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		// The hardware back key is consumed without navigating
		rootView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			    if (event.getAction() == KeyEvent.ACTION_DOWN) {
			        if (keyCode == KeyEvent.KEYCODE_BACK) {
			            return true;
			        }
			    }
			    return false;
			}
		});

		return rootView;
	}

	/**
	 * This function is called when this fragment is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log2.debug("PrivacyPolicyDetailFragment", "onPause called.");
		// Only closes dialogs; the handler and printer callback stay registered while paused, so
		// printer events can still reach the handler.
		releaseResources();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log2.debug("PrivacyPolicyDetailFragment", "onResume called");
		if (getMainActivity() != null) {
			activity = getMainActivity();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log2.debug("PrivacyPolicyDetailFragment", "onDestroy called");
		// Clearing the handler first makes sendToHandler drop anything the listeners send during
		// teardown.
		fragmentHandler = null;
		// Dialogs are closed before isPaused clears statusMonitor, which releaseResources needs to
		// dismiss the controller's dialog.
		releaseResources();
		isPaused();
		System.gc();
	}

	/**
	 * Custom handler to process the messages posted by this fragment's
	 * listeners.
	 */
	private static class PrivacyPolicyHandler extends Handler {
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<PrivacyPolicyDetailFragment> fragmentRef = null;

		PrivacyPolicyHandler(MainActivity activity, PrivacyPolicyDetailFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<PrivacyPolicyDetailFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			PrivacyPolicyDetailFragment fragment = fragmentRef.get();
			// Weak references mean a message queued after the fragment or activity is collected is
			// ignored.
			if (activity == null || fragment == null) return;


			Log2.debug("PrivacyPolicyDetailFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

			switch (msg.what) {
			// Message 2 comes from a printer event whose path maps to 8. It sets the column limit
			// to 5, clears the command queue, queues two subscription commands carrying the
			// fragment's error message and shows the cancel dialog. It returns without touching
			// the error dialog.
			case 2:
				AppState.setColumnLimit(5);
				// Fetched again because isPaused may have cleared the field.
				if (fragment.printerConnection == null) {
					fragment.printerConnection = NpaCommand.getInstance();
				}
				fragment.printerConnection.clearCommandQueue();

				fragment.printerConnection.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
				fragment.printerConnection.queueSubscriptionCommand(144, 8, fragment.getErrorMessage());

				fragment.showEasySetupCancelDialog();
				return;
			// Message 3 comes from onStateChanged. In controller state 0 an existing error dialog
			// is closed after the switch, and with no dialog nothing happens. In any other state
			// the old dialog is dismissed and cleared so that showErrorDialog builds a new one.
			case 3:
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
			// Message 5 comes from button clicks; it resets the selected index to 0 and falls
			// through to closing the error dialog.
			case 5:
				AppState.setSelectedIndex(0);
				if (fragment.statusMonitor == null) return;
				break;
			case 6:
				// Comes from response 21 and is sent even when res[0] reports failure. Setup modes
				// 1 and 3 have their own screens, and any other mode uses SsidChangeFragment.
				fragment.startFragment(AppState.getColumnLimit() == 1 ? HomeFragment.class
						: AppState.getColumnLimit() == 3 ? WpsFragment.class : SsidChangeFragment.class, null);
				return;
			default:
				return;
			}
			// Close the currently shown error dialog
			fragment.statusMonitor.dismissDialog();
			fragment.errorDialog = null;
		}
	}

	/**
	 * Maps controller events to handler messages: a state change sends 3, and a click may send 5
	 * or nothing.
	 */
	DialogController.ErrorListener statusListener = new DialogController.ErrorListener() {

		@Override
		public void onStateChanged() {
			final Message msg = Message.obtain();
			msg.what = 3;
			sendToHandler(msg);
		}

		@Override
		public void onButtonClicked(int buttonId, int state) {
			final Message msg = Message.obtain();

			// With state 1, button 0 runs startScan and stopScan and then sends the message with
			// what still 0, which the handler's default case ignores. Button 1 sends 5 and
			// refreshes status, and any other button sends nothing. Any state other than 1 sends
			// 5.
			if (state == 1) {
				switch (buttonId) {

					case 0:
						startScan();
						stopScan();
					break;
					case 1:
						msg.what = 5;
						sendToHandler(msg);
						setActivityFlag(true);
						refreshStatus();
					return;
					default:
					return;
				}
			} else {
				msg.what = 5;
			}
			sendToHandler(msg);

		}

	};

	/**
	 * Only events whose path maps to id 8 and responses with id 21 are forwarded, each as a
	 * handler message.
	 */
	NpaCommand.NpaCallback printerEventListener = new NpaCommand.NpaCallback() {
		@Override
		public void onEvent(String path, String value) {
			int id = ControlPath.pathToId(path);
			Message msg = Message.obtain();
			switch (id) {
			case 8:
				msg.what = 2;
				sendToHandler(msg);
				break;
			default:
				break;
			}
		}

		@Override
		public void onResponse(int id, String[] values, int[] pos, boolean[] res) {
			if (id == 21) {
				// Reads res[0] without a length check, so a response with id 21 must carry at
				// least one result.
				if (!res[0]) {
					Log2.debug("PrivacyPolicyDetailFragment", "FWUpdate NPA receive Error");
				}
				Message msg = Message.obtain();
				msg.what = 6;
				sendToHandler(msg);
			}

		}
	};

	/**
	 * Shows the time-over dialog for message 1 on the main thread and keeps it in timeoutDialog so
	 * releaseResources can dismiss it. OK finishes the activity only if the weak reference still
	 * holds it.
	 */
	private static class PrivacyPolicyTimerHandler extends Handler {
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<PrivacyPolicyDetailFragment> fragmentRef = null;

		PrivacyPolicyTimerHandler(MainActivity activity, PrivacyPolicyDetailFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<PrivacyPolicyDetailFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			PrivacyPolicyDetailFragment fragment = fragmentRef.get();
			if (activity == null || fragment == null) return;

			Log2.debug("PrivacyPolicyDetailFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

			switch (msg.what) {
			case 1:
				fragment.timeoutDialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.alert_direct_timeover_title)
				.setMessage(R.string.alert_direct_timeover_message)
				.setPositiveButton(activity.getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity activity = (MainActivity) activityRef.get();
								if (activity != null) activity.finish();
								}})
				.show();
				break;
			}
		}
	}
	
}
