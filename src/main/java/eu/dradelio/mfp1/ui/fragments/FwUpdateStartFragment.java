/*
 * Shows a firmware-update start screen whose start button queues command code 84 on the shared
 * NpaCommand connection and then opens an "updating" dialog whose OK button finishes the activity.
 * Callbacks from the shared DialogController and DirectTimer only post Message codes, which two
 * Handler subclasses read on the thread that created them, through weak references to the activity
 * and fragment, to show or dismiss dialogs. onCreateView must run first because it binds the
 * views, registers every listener and creates both handlers. onPause closes every open dialog, and
 * onDestroy also unregisters the listeners and drops pending timeout messages.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

/**
 * FwUpdateStartFragment
 * 
 */
public class FwUpdateStartFragment extends BaseFragment {

	private MainActivity activity = null;

	private NpaCommand connection = null;

	private float textSize = 0f;

	// Views
	private View rootView;
	private TextView titleView;
	private TextView messageView;
	private TextView startView;
	private ImageView startButton;

	private DirectTimerHandler timerHandler = null;
	private AlertDialog errorDialog = null;
	private AlertDialog timeoutDialog = null;
	private Thread timerThread = null;
	private boolean pending = false;

	private DirectTimer eventBus;

	DialogController updater = null;
	LayoutInflater layoutInflater = null;
	ViewGroup viewGroup = null;
	private FragmentHandler fragmentHandler = null;
	/**
	 * Posts code 1 so FragmentHandler shows or replaces the error dialog, and code 3 so it closes
	 * it, instead of touching views here.
	 */
	DialogController.ErrorListener updateCallback = new DialogController.ErrorListener() {
		@Override
		public void onStateChanged() {
			// 別スレッドからは画面へのアクセスNGのため
			Message msg = Message.obtain();
			// ダイアログを表示させる
			msg.what = 1;
			postMessage(msg);
		}

		@Override
		public void onButtonClicked(int btnId, int stateId) {
			// 別スレッドからは画面へのアクセスNGのため
			Message msg = Message.obtain();
			// ダイアログを閉じる
			msg.what = 3;
			postMessage(msg);

			// Only stateId 1 is acted on: button 0 calls startScan and stopScan and then navigates
			// to BootFragment, and button 1 stays on this screen and calls setActivityFlag(true)
			// and refreshStatus(). Any other combination leaves classType null, so no navigation
			// happens.
			Class<? extends BaseFragment> classType = null;
			if (stateId == 1) {
				switch (btnId) {
				case 0:
					startScan();
					stopScan();
					classType = BootFragment.class;
					break;
				case 1:
					setActivityFlag(true);
					refreshStatus();
					break;
				}
			}

			if (classType != null) {
				startFragment(classType, null);
			}

		}
	};

	/**
	 * Registered in onCreateView and removed in releaseResources; both callbacks ignore what they
	 * receive.
	 */
	public NpaCommand.NpaCallback connectionListener = new NpaCommand.NpaCallback() {
		@Override
		public void onEvent(String name, String value) {
		}

		@Override
		public void onResponse(int type, String[] resultStrArray, int[] resultIntArray, boolean[] resultBooleanArray) {
		}
	};

	/**
	 * A message is dropped when fragmentHandler is still null, which is the case until
	 * onCreateView reaches its creation. The result is false whatever happens.
	 */
	private boolean postMessage(Message msg) {
		if (fragmentHandler != null) {
			fragmentHandler.sendMessage(msg);
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log2.debug("FwUpdateStartFragment", "onCreateView called.");
		layoutInflater = inflater;
		viewGroup = container;

		// 基準アクティビティの取得
		activity = getMainActivity();
		updater = DialogController.getInstance();
		updater.setListener(updateCallback);

		// NPAコネクションの取得
		connection = NpaCommand.getInstance();
		connection.addCallback(connectionListener);

		// ビューのバインド
		rootView = inflater.inflate(R.layout.fragment_fwupdatestart, container, false);
		titleView = (TextView) rootView.findViewById(R.id.tv_fwupdate_title);
		messageView = (TextView) rootView.findViewById(R.id.tv_fwupdate_message);
		startView = (TextView) rootView.findViewById(R.id.tv_fwupdate_start);
		startButton = (ImageView) rootView.findViewById(R.id.iv_fwupdate_start_btn);

		// テキストサイズの設定
		textSize = titleView.getTextSize();
		// getTextSize returns pixels, and every size below is set with COMPLEX_UNIT_PX. For
		// example, a 24 px title at scale 1.5 gives txtSize 36, a 54 px title, a 32.4 px message
		// (3/5) and a 43.2 px start label (4/5).
		float txtSize = titleView.getTextSize() + 12.0F;
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize * getScale());

		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 3.0F * txtSize / 5.0F * getScale());

		startView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 4.0F * txtSize / 5.0F * getScale());

		AppUtils.applyRoundBorderOnLayout(startView, getResources().getColor(R.color.brand_trade));

		// ボタンタッチ時にアップデートを実行し、更新中ダイアログを表示
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap queues another update command and builds another updating dialog, and
				// updateDialog keeps only the newest one.
				sendUpdateCommand();
				showUpdatingDialog();

			}
		});
		// ハンドラ、イベントバスの設定
		fragmentHandler = new FragmentHandler(activity, this);
		eventBus = DirectTimer.getInstance();
		eventBus.setListener(new DirectTimer.TimeoutListener() {
			@Override
			public void onTimeout() {
				// Runs on the timer's thread: only a message is posted here.
				Message msg = Message.obtain();
				msg.what = 1;
				// The null check covers a timeout that arrives before timerHandler is created
				// below, or after releaseResources has cleared it.
				if (timerHandler != null) timerHandler.sendMessage(msg);
			}
		});
		// タイマーハンドラの設定
		timerHandler = new DirectTimerHandler(activity, this);
		// 戻るボタンをタッチした場合の処理
		TextView backTV = (TextView) rootView.findViewById(R.id.tv_backbtn);
		backTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateWithBundle(null);
			}
		});
		// rootViewにFocusを設定、取得
		rootView.setFocusableInTouchMode(true);
		// The key listener below only receives keys while rootView holds focus, which is why it is
		// made focusable in touch mode and given focus.
		rootView.requestFocus();
		// 戻るキーを横取りするOnKeyListenerを設定
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
					Log2.debug("FwUpdateStartFragment", "BackKey Event 2");
					navigateWithBundle(null);
					// Returning true consumes the key-down, so the activity's default back
					// handling does not also run. The matching ACTION_UP falls through to false.
					return true;
				}
				return false;
			}
		});

		return rootView;
	}

	/**
	 * Weak references keep queued messages from holding the fragment or activity in memory. A
	 * message that arrives after either has been collected is ignored.
	 */
	private static class FragmentHandler extends Handler {
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<FwUpdateStartFragment> fragmentRef = null;

		/**
		 * コンストラクタ
		 * 
		 * @param activity
		 *            MainActivity
		 * @param fragment
		 *            FwUpdateStartFragment
		 */
		FragmentHandler(MainActivity activity, FwUpdateStartFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<FwUpdateStartFragment>(fragment);
		}

		/**
		 * エラーダイアログの表示、または消去を行う
		 * 
		 * @param msg
		 *            Message
		 */
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			FwUpdateStartFragment fragment = fragmentRef.get();
			if (activity == null || fragment == null) {
				return;
			}
			Log2.debug("FwUpdateStartFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);
			switch (msg.what) {
			case 1:
				// State 0 only closes an open error dialog. Any other state closes the old one and
				// builds a fresh dialog through showErrorDialog, so the new view is bound by
				// updater.bindViews for the current state.
				if (fragment.updater != null && fragment.updater.getState() == 0) {
					if (fragment.errorDialog != null) {
						fragment.updater.dismissDialog();
						fragment.errorDialog = null;
					}
				} else {
					if (fragment.updater != null) {
						if (fragment.errorDialog != null) {
							fragment.updater.dismissDialog();
							fragment.errorDialog = null;
						}
						// ダイアログの表示
						fragment.showErrorDialog();
					}
				}
				break;
			case 3:
				/**
				 * エラー画面での選択肢から選択されたことを表す 選択されたことが原因で画面が遷移することがあるのでその為の処理
				 */
				AppState.setSelectedIndex(0);
				// Clearing errorDialog lets the next code-1 message build a new dialog instead of
				// hitting the "already displayed" branch.
				if (fragment.updater != null) {
					fragment.updater.dismissDialog();
					fragment.errorDialog = null;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * ダイアログの表示
	 */
	private void showErrorDialog() {
		Log2.debug("FwUpdateStartFragment", "showErrorFragmentDialog() called.");
		// The null check stops a second dialog from stacking while one is shown. errorDialog is
		// reset by FragmentHandler or by isPaused.
		if (errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// Inflating with viewGroup but attachToRoot false takes layout parameters from the
			// container without adding the view to it.
			View layout = layoutInflater.inflate(R.layout.fragment_error, viewGroup, false);
			builder.setView(updater.bindViews(layout));
			errorDialog = builder.create();
			updater.showDialog(errorDialog);

		} else {
			Log2.debug("FwUpdateStartFragment", "This dialog is already displayed.");
		}
	}

	private void sendUpdateCommand() {
		int code;
		String message = getErrorMessage();
		// The message text comes from getErrorMessage and is queued with code 84 on the
		// connection.
		code = 84;
		connection.queueCommand(code, message);
	}

	private void showUpdatingDialog() {
		Resources res = activity.getResources();
		// The dialog is kept in updateDialog so isPaused can dismiss it, and its OK button
		// finishes the whole activity.
		updateDialog = new AlertDialog.Builder(activity).setTitle(res.getText(R.string.fwupdate_updating_title)).setMessage(res.getText(R.string.fwupdate_updating_message))
				.setPositiveButton(res.getText(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
	}

	private AlertDialog updateDialog;

	/**
	 * Closes every dialog this screen may hold and nulls each reference, so a second call, as from
	 * onPause followed by onDestroy, skips them. updater.dismissDialog is called whether or not
	 * errorDialog is set.
	 */
	private void isPaused() {
		if (updater != null) {
			updater.dismissDialog();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		if (timeoutDialog != null) {
			timeoutDialog.dismiss();
			timeoutDialog = null;
		}
		if (updateDialog != null) {
			updateDialog.dismiss();
			updateDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log2.debug("FwUpdateStartFragment", "onResume called");
		// The stored activity is replaced only when a non-null one is available, so a null result
		// keeps the previous reference.
		if (getMainActivity() != null) {
			activity = getMainActivity();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log2.debug("FwUpdateStartFragment", "onPause called");
		isPaused();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log2.debug("FwUpdateStartFragment", "onDestroy called");
		isPaused();
		// Runs after isPaused so the dialogs close before the listeners and handlers they use are
		// detached.
		releaseResources();
	}

	/**
	 * Detaching the listeners stops the shared singletons from calling back into this fragment.
	 * removeCallbacksAndMessages(null) discards every queued timeout message.
	 */
	private void releaseResources() {
		if (connection != null) {
			connection.removeCallback(connectionListener);
			connection = null;
		}
		if (updater != null) {
			updater.setListener((DialogController.ErrorListener) null);
			updater = null;
		}
		if (eventBus != null) {
			eventBus.setListener((DirectTimer.TimeoutListener) null);
			eventBus = null;
		}
		if (timerHandler != null) {
			timerHandler.removeCallbacksAndMessages(null);
			timerHandler = null;
		}
	}

	/**
	 * Handlerクラス ダイアログ操作およびDirectからの通知を処理する
	 */
	private static class DirectTimerHandler extends Handler {
		/**
		 * Uses the same weak-reference pattern as FragmentHandler, so a timeout message does not
		 * keep a destroyed screen alive.
		 */
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<FwUpdateStartFragment> fragmentRef = null;

		/**
		 * コンストラクタ
		 * 
		 * @param activity
		 *            MainActivity
		 * @param fragment
		 *            FwUpdateStartFragment
		 */
		DirectTimerHandler(MainActivity activity, FwUpdateStartFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<FwUpdateStartFragment>(fragment);
		}

		/**
		 * タイムオーバーダイアログの表示
		 * 
		 * @param msg
		 *            Message
		 */
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			FwUpdateStartFragment fragment = fragmentRef.get();
			if (activity == null || fragment == null) {
				return;
			}
			Log2.debug("FwUpdateStartFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
			switch (msg.what) {
			case 1 /* ダイレクトモードタイムオーバー：タイムオーバーダイアログ表示 */:
				// Stored in timeoutDialog so isPaused can dismiss it. The OK handler reads
				// activityRef again because the activity may have been collected by the time the
				// button is pressed.
				fragment.timeoutDialog = new AlertDialog.Builder(activity).setTitle(R.string.alert_direct_timeover_title).setMessage(R.string.alert_direct_timeover_message)
						.setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
	};
}
