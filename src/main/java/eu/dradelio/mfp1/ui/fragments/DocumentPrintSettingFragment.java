/*
 * Builds the document print settings screen: a quick tab with a list of presets and a detail tab,
 * held as the two children of a ViewSwitcher, plus the error and timeout dialogs. onCreateView
 * wires the shared singletons: DocumentPrintSettings holds the selection, DialogController reports
 * error state and button clicks, and DirectTimer reports a timeout. Their callbacks only post
 * Messages to two static Handler subclasses, which hold weak references and drop a message once
 * the activity or fragment is gone. A setting number of -1 means no preset is chosen, which
 * selects the detail tab and its checkmark. onPause dismisses dialogs, and onDestroy also detaches
 * this fragment's listeners from the singletons.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.DocumentPrintSettings;
import eu.dradelio.mfp1.core.PaperSize;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

/**
 * Fragment for settings
 */
public class DocumentPrintSettingFragment extends BaseFragment {

	private static final String LOG_TAG = "DocumentPrintSettingFragment";
	/**
	 * Set in onCreateView and refreshed in onResume; the dialog builders use it as their context.
	 */
	private MainActivity activity = null; //Main Activity =====
	private AlertDialog timeoverDialog = null;
	private DirectTimerHandler directTimerHandler = null;
	/**
	 * Non-null while the error dialog exists; showErrorFragmentDialog25 treats non-null as already
	 * shown.
	 */
	private AlertDialog errorDialog = null;
	private Thread thread = null;
	private boolean flag = false;
	private FragmentHandler fragmentHandler = null;
	DialogController dialogController = null;
	AlertDialog dialog = null;
	PaperSize printSetting;
	private ImageView tabImage;//TabView;
	private TextView quickTabView;
	private TextView detailTabView;
	private RelativeLayout detailTabLayout;
	private ViewSwitcher settingSwitcher;
	private ImageView detailSelectImage;
	private View quickView;
	private View detailView;
	QuickSettingView quickFragment;
	DetailSettingView detailFragment;
	/**
	 * The title size is the font size of the selected tab and detailTextSize that of the
	 * unselected one; both are raw pixels, scaled by getScale when applied.
	 */
	float titleTextSize;
	float detailTextSize;
	float textSize;
	/**
	 * Kept from onCreateView so the error dialog layout can be inflated later, outside the view
	 * creation pass.
	 */
	LayoutInflater inflater = null;
	ViewGroup container = null;
	//タブの初期設定
	private int currentTab;
	DocumentPrintSettings settingsManager = null;
	SettingsManager2 settingsSource = null;
	private TextView titleView;
	private View rootView = null;
	private DirectTimer printJobManager;

	public DocumentPrintSettingFragment() {
		tag = "DocumentPrintSettingFragment";
	}

	/**
	 * Drops the message if onCreateView has not yet created the handler; the result is false in
	 * every case.
	 */
	private boolean sendToHandler(Message msg) {
		if (this.fragmentHandler != null) {
			this.fragmentHandler.sendMessage(msg);
		}
		return false;
	}

	/**
	 * Clearing the fields matters: a later state change then builds a new dialog instead of taking
	 * the stale one as shown.
	 */
	private void dismissDialogs() {
		if (this.dialogController != null) {
			this.dialogController.dismissDialog();
		}

		if (this.errorDialog != null) {
			this.errorDialog.dismiss();
			this.errorDialog = null;
		}

		if (this.timeoverDialog != null) {
			this.timeoverDialog.dismiss();
			this.timeoverDialog = null;
		}

	}

	/**
	 * The controller and timer are singletons that outlive this fragment, so their listeners are
	 * cleared to stop callbacks into a destroyed fragment.
	 */
	private void releaseDialogs() {
		if (this.dialogController != null) {
			this.dialogController.setListener(null);
		}
		if (this.printJobManager != null) {
			this.printJobManager.setListener(null);
		}
		this.dialogController = null;
		this.printJobManager = null;
	}

	/**
	 * Runs dialog events on the handler's thread: what 1 is a dialog state change and what 3 is a
	 * dialog button press.
	 */
	private static class FragmentHandler extends Handler {

		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<DocumentPrintSettingFragment> fragmentRef = null;

		FragmentHandler(MainActivity activity, DocumentPrintSettingFragment fragment) {
			this.activityRef = new WeakReference<>(activity);
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = this.activityRef.get();
			DocumentPrintSettingFragment fragment = this.fragmentRef.get();
			if (activity == null || fragment == null) {
				return;
			}
			Log2.debug(LOG_TAG, "FragmentHandler.handleMessage() msg.what=" + msg.what);
			switch (msg.what) {
				// A non-zero state means an error is active. Any existing dialog is dismissed and
				// its field cleared first, because showErrorFragmentDialog25 does nothing while
				// errorDialog is set, so each new error state gets a freshly bound dialog.
				case 1:
					// ダイアログの状態が変わった
					if (fragment.dialogController != null) {
						if (fragment.dialogController.getState() != 0) {
							if (fragment.errorDialog != null) {
								fragment.dialogController.dismissDialog();
								fragment.errorDialog = null;
							}
							fragment.showErrorFragmentDialog25();
						} else {
							if (fragment.errorDialog != null) {
								fragment.dialogController.dismissDialog();
								fragment.errorDialog = null;
							}
						}
					}
					break;
				// Resets the shared selected index to 0 and dismisses the controller's dialog.
				case 3:
					// ダイアログのボタンが押された
					AppState.setSelectedIndex(0);
					if (fragment.dialogController != null) {
						fragment.dialogController.dismissDialog();
						fragment.errorDialog = null;
					}
					break;
			}
		}
	}

	/**
	 * Turns a timer timeout (what 1) into a modal alert whose OK button finishes the activity.
	 */
	private static class DirectTimerHandler extends Handler {

		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<DocumentPrintSettingFragment> fragmentRef = null;

		DirectTimerHandler(MainActivity activity, DocumentPrintSettingFragment fragment) {
			this.activityRef = new WeakReference<>(activity);
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = this.activityRef.get();
			DocumentPrintSettingFragment fragment = this.fragmentRef.get();
			if (activity == null || fragment == null) {
				return;
			}
			Log2.debug(LOG_TAG, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
			if (msg.what == 1) {
				fragment.timeoverDialog = new AlertDialog.Builder(activity).setTitle(
						R.string.alert_direct_timeover_title).setMessage(R.string.alert_direct_timeover_message).setPositiveButton(
						activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								MainActivity activity = DirectTimerHandler.this.activityRef.get();
								if (activity != null) {
									activity.finish();
								}
							}
						}).show();
			}
		}
	}

	/**
	 * Both callbacks only post a message; the dialog work itself happens in FragmentHandler.
	 */
	DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {
		@Override
		public void onStateChanged() {
			Message msg = Message.obtain();
			msg.what = 1;
			sendToHandler(msg);
		}

		@Override
		public void onButtonClicked(int id, int state) {
			Message msg = Message.obtain();
			msg.what = 3;
			sendToHandler(msg);
			Class<BootFragment> nextFragment = null;
			// Only state 1 acts on the button id: id 0 ends by navigating to BootFragment, id 1
			// sets the activity flag and refreshes status.
			if (state == 1) {
				switch (id) {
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
	 * Requires onCreateView to have run, since it uses the saved inflater, container and activity;
	 * the controller binds its views into the inflated error layout and then shows the dialog.
	 */
	private void showErrorFragmentDialog25() {
		Log2.debug(LOG_TAG, "showErrorFragmentDialog() called.");
		if (this.errorDialog == null) {
			AlertDialog.Builder editorDialogBuilder = new AlertDialog.Builder(activity);
			View editorView = inflater.inflate(R.layout.fragment_error, container, false);
			editorDialogBuilder.setView(this.dialogController.bindViews(editorView));
			this.errorDialog = editorDialogBuilder.create();
			this.dialogController.showDialog(this.errorDialog);
		} else {
			Log2.debug(LOG_TAG, "This dialog is already displayed.");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_documentprint_setting, container, false);
		this.inflater = inflater;
		this.container = container;
		this.activity = getMainActivity();
		this.dialogController = DialogController.getInstance();
		this.dialogController.setListener(this.dialogListener);
		// The settings singleton is initialised before anything reads the selection or presets
		// from it.
		settingsManager = DocumentPrintSettings.getInstance();
		settingsManager.init();
		printSetting = settingsManager.getSettingData2();
		TextView backButton = (TextView) rootView.findViewById(R.id.tv_backbtn);
		textSize = backButton.getTextSize();

		titleView = (TextView) rootView.findViewById(R.id.tv_setting_title);
		tabImage = (ImageView) rootView.findViewById(R.id.iv_settingtab_img);
		quickTabView = (TextView) rootView.findViewById(R.id.tv_setting_quick_tab);
		detailTabView = (TextView) rootView.findViewById(R.id.tv_setting_detail_tab);
		detailTabLayout = (RelativeLayout) rootView.findViewById(R.id.rl_setting_detail_tab);
		detailSelectImage = (ImageView) rootView.findViewById(R.id.iv_setting_detail_select);
		settingSwitcher = (ViewSwitcher) rootView.findViewById(R.id.vs_setting_switcher);

		titleTextSize = titleView.getTextSize();
		// For example, a 40 px title gives 36 px for the unselected tab; at scale 1.5 these become
		// 60 px and 54 px.
		detailTextSize = titleView.getTextSize() - 4;

		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.titleTextSize * this.getScale());
		quickTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.titleTextSize * this.getScale());
		detailTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.detailTextSize * this.getScale());

		//クイック設定の生成
		quickFragment = QuickSettingView.getInstance();
		// Both views come from singletons and take the back button's text size as their base font
		// size.
		quickView = quickFragment.createView(inflater, container, this.textSize, this);
		detailFragment = DetailSettingView.getInstance();
		detailView = detailFragment.createView(inflater, container, this.textSize, this);

		// The order fixes the child indices: the quick view is child 0 and the detail view is
		// child 1, matching the values of currentTab.
		settingSwitcher.addView(quickView);
		settingSwitcher.addView(detailView);

		//タブの初期設定
		this.currentTab = 0;

		quickTabView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentTab != 0)
					switchTab(0);
			}
		});

		detailTabLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentTab != 1) {
					// クイック設定の選択状態を解除する
					if (settingsManager != null) {
						// Clearing the preset selection before switching lets switchTab's isPaused
						// call move the checkmark onto the detail tab.
						settingsManager.selectPreset2(-1);
					}
					switchTab(1);
				}
			}
		});

		//ユーザが設定内容を一種類も選択していない場合詳細設定へ
		if (settingsManager.getSettingNo() != -1) {
			// The switcher starts on child 0 and currentTab is 0, so switchTab(0) changes nothing,
			// while switchTab(1) flips to the detail view.
			switchTab(0);
		} else {
			switchTab(1);
		}

		// Sets the detail checkmark for the first layout, which the no-op switchTab(0) path would
		// not do.
		isPaused();

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateWithBundle(null);
			}
		});

		this.fragmentHandler = new FragmentHandler(activity, this);

		this.printJobManager = DirectTimer.getInstance();
		// The listener is set before the handler below exists; the null check in onTimeout drops a
		// timeout that fires in between.
		this.printJobManager.setListener(new DirectTimer.TimeoutListener() {
			@Override
			public void onTimeout() {
				// Runs on the timer's thread: only a message is posted here.
				Message msg = Message.obtain();
				msg.what = 1;
				if (directTimerHandler != null) directTimerHandler.sendMessage(msg);
			}
		});

		this.directTimerHandler = new DirectTimerHandler(activity, this);
		// The root view needs focus to receive key events, which is how the back key reaches the
		// listener below.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN of BACK is consumed; every other event returns false and keeps
				// its default handling.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)) {

					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							Log2.debug(LOG_TAG, "BackKey Event 2");
							navigateWithBundle(null);
							return true;
					}
				}
				return false;
			}
		});
		return rootView;
	}

	/**
	 * Same back handling as the root view's key listener, for key events passed in from outside
	 * the view.
	 */
	public boolean handleBackKey(int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN)) {

			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					Log2.debug(LOG_TAG, "BackKey Event 2");
					navigateWithBundle(null);
					return true;
			}
		}
		return false;
	}

	/**
	 * Marks the detail tab as selected when the setting number is -1 (no preset) and unmarks it
	 * otherwise.
	 */
	public void isPaused() {
		if (settingsManager.getSettingNo() == -1) {
			detailSelectImage.setImageResource(R.drawable.checkmark_list);
		} else {
			detailSelectImage.setImageResource(R.drawable.checkmark_list_none);
		}
	}

	/**
	 * Because the switcher has exactly two children, showNext acts as a toggle, and the equality
	 * guard keeps currentTab and the displayed child in step; calling it with the current tab does
	 * nothing.
	 */
	public void switchTab(int pos) {

		if (currentTab != pos) {
			settingSwitcher.showNext();
			currentTab = pos;

			switch (currentTab) {
				case 0:
					tabImage.setImageResource(R.drawable.settingtab_left);

					quickTabView.setTextColor(AppUtils.getColor(R.color.brand_trade));
					quickTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.titleTextSize * this.getScale());

					detailTabView.setTextColor(AppUtils.getColor(R.color.brand_70_white));
					detailTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.detailTextSize * this.getScale());

					break;
				case 1:
					tabImage.setImageResource(R.drawable.settingtab_right);
					quickTabView.setTextColor(AppUtils.getColor(R.color.brand_70_white));
					quickTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.detailTextSize * this.getScale());

					detailTabView.setTextColor(AppUtils.getColor(R.color.brand_trade));
					detailTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.titleTextSize * this.getScale());

					break;
			}

			// 表示されている設定画面を更新する
			quickFragment.refresh();
			// Both views are refreshed, not only the visible one, so a selection change made on
			// one tab shows when the user returns to the other.
			detailFragment.refresh();
			isPaused();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log2.debug(LOG_TAG, "onResume called");
		if (getMainActivity() != null) {
			this.activity = getMainActivity();
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		Log2.debug(LOG_TAG, "onPause called");

		// Dialogs are dismissed here so none stays attached to a window that is no longer in the
		// foreground.
		dismissDialogs();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log2.debug(LOG_TAG, "onDestroy called");

		dismissDialogs();

		// Runs after dismissDialogs because it sets dialogController to null, and dismissDialogs
		// needs it to dismiss the controller's dialog.
		releaseDialogs();
	}

}
