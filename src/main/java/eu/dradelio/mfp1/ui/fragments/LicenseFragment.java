/*
 * Shows the license texts stored as app assets, one text view per file with a coloured divider
 * before each, and routes dialog and timer events through Handlers to the main thread.
 * onCreateView reads the asset names from a string-array resource and fills the layout through
 * readLicenseText. It also hooks the shared DialogController and DirectTimer instances to
 * listeners that post Messages to two static Handler subclasses. These Handlers hold weak
 * references, so a message that arrives after the activity or fragment is collected is dropped.
 * onPause closes any open dialogs, and onDestroy also detaches the listeners and clears the view
 * and handler fields.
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
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class LicenseFragment extends BaseFragment {

	private MainActivity activity = null;

	// UI Layout.
	private View rootView = null;
	private LinearLayout licenseLayout = null;

	// Texts.
	private TextView titleView = null;

	// Local fragment handler.
	private FragmentHandler fragmentHandler = null;

	/**
	 * Handles dialog messages: what 1 means the controller state changed, and what 3 means a
	 * dialog button was clicked.
	 */
	private static class FragmentHandler extends Handler {
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<LicenseFragment> fragmentRef = null;

		FragmentHandler(MainActivity activity, LicenseFragment fragment) {
			this.activityRef = new WeakReference<MainActivity>(activity);
			this.fragmentRef = new WeakReference<LicenseFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			LicenseFragment fragment = fragmentRef.get();

			if (activity == null || fragment == null) {
				return;
			}

			Log2.debug("License Fragment", "FragmentHandler.handleMessage() msg.what="
					+ msg.what);

			DialogController dialogManager = fragment.dialogManager;

			switch (msg.what) {
			case 1:
				// A nonzero state (or no controller) means the error dialog must be rebuilt. For
				// example, in state 2 with a dialog open, the old one is dismissed and nulled, so
				// showErrorDialog builds a new one. In state 0, an open dialog is only closed.
				// With no controller, nothing happens.
				if (dialogManager == null
						|| dialogManager.getState() != 0) {
					if (dialogManager != null) {
						if (fragment.errorDialog != null) {
							dialogManager.dismissDialog();
							fragment.errorDialog = null;
						}
						fragment.showErrorDialog();
					}
					break;
				}
				if (fragment.errorDialog == null) {
					break;
				}

				// Close dialog(s)
				dialogManager.dismissDialog();
				fragment.errorDialog = null;
				break;

			case 3:
				// Any button click resets the selected index to 0 before the dialog is closed.
				AppState.setSelectedIndex(0);

				if (dialogManager == null) {
					break;
				}

				// Close dialog(s)
				dialogManager.dismissDialog();
				fragment.errorDialog = null;
				break;

			default:
				break;
			}
		}
	}

	// Local timer handler.
	private DirectTimerHandler timerHandler = null;

	/**
	 * Handles timer messages: what 1 shows a timeout alert, and its OK button finishes the
	 * activity.
	 */
	private static class DirectTimerHandler extends Handler {
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<LicenseFragment> fragmentRef = null;

		DirectTimerHandler(MainActivity activity, LicenseFragment fragment) {
			this.activityRef = new WeakReference<MainActivity>(activity);
			this.fragmentRef = new WeakReference<LicenseFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			LicenseFragment fragment = fragmentRef.get();

			if (activity == null || fragment == null) {
				return;
			}

			Log2.debug("License Fragment", "DirectTimerHandler.handleMessage() msg.what="
					+ msg.what);

			switch (msg.what) {
			case 1:
				fragment.timeoutDialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.alert_direct_timeover_title)
						.setMessage(R.string.alert_direct_timeover_message)
						.setPositiveButton(
								activity.getResources().getText(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The activity is read again from the weak reference at
										// click time, because the dialog can outlive the handler
										// call that built it.
										MainActivity activity = activityRef
												.get();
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

	// Alert dialog(s)
	private AlertDialog errorDialog = null;
	private AlertDialog timeoutDialog = null;

	DialogController dialogManager = null;

	/**
	 * Never touches views directly; state changes are forwarded as message 1 and clicks as message
	 * 3 through postMessage.
	 */
	DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {

		@Override
		public void onStateChanged() {
			Message msg = Message.obtain();
			msg.what = 1;
			postMessage(msg);
		}

		@Override
		public void onButtonClicked(int id, int button) {
			Message msg = Message.obtain();
			msg.what = 3;
			postMessage(msg);

			// Handle this button event.
			Class<BootFragment> targetFragment = null;
			// Only button 1 triggers an action; any other button just closes the dialog through
			// message 3.
			if (button != 1) {
				return;
			}

			switch (id) {
			// Id 0 calls startScan, then stopScan, then moves to BootFragment. Id 1 sets the
			// activity flag and refreshes the status without any transition.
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

			// Transition
			if (targetFragment != null) {
				startFragment(targetFragment, null);
			}
		}
	};

	LayoutInflater layoutInflater = null;
	ViewGroup container = null;

	// Buttons
	TextView backButton = null;
	// License files.
	ArrayList<String> licenseFiles = null;

	public LicenseFragment() {
		tag = "License Fragment";
	}

	/**
	 * Drops the message when fragmentHandler is null, which happens before onCreateView and after
	 * releaseResources. It returns false in every case.
	 */
	private boolean postMessage(Message msg) {
		if (fragmentHandler != null) {
			fragmentHandler.sendMessage(msg);
		}
		return false;
	}

	/**
	 * Clears the listeners on the shared controller and timer, so their later callbacks no longer
	 * reach this fragment. The key listener is removed before rootView is nulled.
	 */
	private void releaseResources() {
		if (dialogManager != null) {
			dialogManager.setListener(null);
			dialogManager = null;
		}

		if (licenseManager != null) {
			licenseManager.setListener(null);
			licenseManager = null;
		}

		if (backButton != null) {
			backButton.setOnClickListener(null);
			backButton = null;
		}

		if (rootView != null) {
			rootView.setOnKeyListener(null);
		}

		fragmentHandler = null;
		timerHandler = null;
		licenseFiles = null;
		licenseLayout = null;
		titleView = null;
		layoutInflater = null;
		container = null;
		rootView = null;
	}

	private DirectTimer licenseManager;

	/**
	 * Builds a full-width bar 4 pixels high.
	 */
	private TextView createDivider() {
		TextView divider = new TextView(activity);
		ViewGroup.LayoutParams paramsDivider = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 4);
		divider.setLayoutParams(paramsDivider);
		divider.setBackgroundResource(R.color.brand_trade);
		return divider;
	}

	/**
	 * Needs layoutInflater, container and dialogManager, which are all set in onCreateView. A
	 * second call while errorDialog is set only logs.
	 */
	private void showErrorDialog() {
		Log2.debug("License Fragment", "showErrorFragmentDialog() called.");

		if (errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			View mSublayer = layoutInflater.inflate(R.layout.fragment_error,
					container, false);
			mSublayer = dialogManager.bindViews(mSublayer);
			builder.setView(mSublayer);
			errorDialog = builder.create();
			dialogManager.showDialog(errorDialog);
		} else {
			Log2.debug("License Fragment", "This dialog is already displayed.");
		}
	}

	/**
	 * Pads the text with two newlines on each side, because readLine strips line endings and each
	 * line gets its own newline back. For example, lines A and B give "\n\nA\nB\n\n\n". If opening
	 * or reading fails, the text read so far is still returned. Null is returned only when close
	 * fails.
	 */
	private String readLicenseText(String licensefile) {
		StringBuilder sb = new StringBuilder();
		String mLine;
		sb.append("\n\n");
		BufferedReader reader = null;
		try {
			InputStream is = activity.getAssets().open(licensefile);
			reader = new BufferedReader(new InputStreamReader(is));

			while ((mLine = reader.readLine()) != null) {
				sb.append(mLine + "\n");
			}

		} catch (IOException except) {
			except.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException except) {
					except.printStackTrace();
					return null;
				}
			}
		}
		sb.append("\n\n");

		return sb.toString();
	}

	/**
	 * Dismisses through the controller and directly, then nulls both dialog fields so the next
	 * display builds fresh dialogs.
	 */
	private void isPaused() {
		if (dialogManager != null) {
			dialogManager.dismissDialog();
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.layoutInflater = inflater;
		this.container = container;
		activity = getMainActivity();

		dialogManager = DialogController.getInstance();
		dialogManager.setListener(dialogListener);
		licenseFiles = new ArrayList<String>();
		licenseFiles.addAll(Arrays.asList(getResources().getStringArray(
				R.array.license_file_array)));

		rootView = inflater.inflate(R.layout.fragment_license, container, false);
		licenseLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_license_layout);
		// The hidden base text view supplies the font size that the license text sizes are scaled
		// from.
		float baseTextSize = ((TextView) rootView.findViewById(R.id.basetext))
				.getTextSize();

		titleView = (TextView) rootView.findViewById(R.id.tv_license_title);
		float size = titleView.getTextSize();
		// For example, a 20 px title with scale 1.5 becomes 20 × 1.5 + 8 = 38 px.
		size *= getScale();
		size += 8.0f;
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		// Each file adds a divider and then its text, so the list starts with a divider and has
		// none after the last text.
		for (int license = 0; license < licenseFiles.size(); license++) {
			licenseLayout.addView(createDivider());
			TextView licenseTextView = new TextView(activity);
			ViewGroup.LayoutParams paramsTitle = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			licenseTextView.setLayoutParams(paramsTitle);
			licenseTextView.setMinLines(1);
			licenseTextView.setMaxLines(40);
			licenseTextView.setTextColor(activity.getResources().getColor(
					R.color.title_text_pressed));
			licenseTextView.setText(readLicenseText(licenseFiles.get(license)));
			// For example, a base size of 30 px with scale 1 gives 30 × 1 × 2 / 3 = 20 px.
			licenseTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(baseTextSize * getScale() * 2) / 3);
			licenseLayout.addView(licenseTextView);
		}

		// Until this line, postMessage drops the dialog listener's messages.
		fragmentHandler = new FragmentHandler(activity, LicenseFragment.this);

		licenseManager = DirectTimer.getInstance();
		licenseManager.setListener(new DirectTimer.TimeoutListener() {
			@Override
			public void onTimeout() {
				// Stops the timer before the dialog message is posted.
				licenseManager.stopTimer();

				Message msgTimeover = Message.obtain();
				msgTimeover.what = 1;
				// The alert is built by the DirectTimerHandler when it handles this message, not
				// inside the timer callback.
				timerHandler.sendMessage(msgTimeover);
			}
		});
		timerHandler = new DirectTimerHandler(activity,
				LicenseFragment.this);

		backButton = (TextView) rootView.findViewById(R.id.tv_backbtn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				navigateWithBundle(null);
			}
		});

		// The root view must be focusable and focused to receive the back key through its key
		// listener.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
				// Only key-down is handled, so one back press navigates once and not again on
				// release.
				if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Log2.debug("License Fragment", "BackKey Event 2");
					navigateWithBundle(null);
					return true;
				}
				return false;
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		Log2.debug("License Fragment", "onResume called");
		// Refreshes the cached activity when one is available again after resume.
		if (getMainActivity() != null) {
			this.activity = getMainActivity();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log2.debug("License Fragment", "onPause called");
		isPaused();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log2.debug("License Fragment", "onDestroy called");
		// Dialogs are closed first, while dialogManager is still set, because releaseResources
		// then nulls it.
		isPaused();
		releaseResources();
	}
}
