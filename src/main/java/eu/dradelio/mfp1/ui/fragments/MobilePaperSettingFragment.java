/*
 * Lets the user read and change the current printer's paper size and paper type over the N-PA
 * command channel. On creation it builds parallel value and label arrays for the printer's model,
 * shows a blocking progress dialog and queues command 90. A 22 reply picks the matching indices
 * and posts message 4, and FragmentHandler then fills in the labels. The set button queues command
 * 91 only when the chosen indices differ from the last reported ones, guarded by a 20-second
 * timer; a 51 reply or the timeout posts 5 or 6, leading to a self-closing completion dialog or a
 * failure dialog. The timer tasks and the printer listener do their dialog work by posting message
 * codes to FragmentHandler, the idle timer posts to DirectTimerHandler, and onPause and onDestroy
 * close every dialog and cancel both timers.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * モバイル用紙設定フラグメントクラス
 */
public class MobilePaperSettingFragment extends BaseFragment {

	// リソース
	private MainActivity activity = null;
	/**
	 * Singletons fetched in onCreateView; only paperCatalog is read here, to build the size and
	 * type arrays.
	 */
	private SettingsManager2 printerManager = null;
	private PrintSettings paperCatalog = null;
	private WifiNetwork settingsStore = null;
	private View contentView = null;
	private float titleTextSize = 0.0f;
	private int retryCount = 0;

	private FragmentHandler fragmentHandler = null;
	private DirectTimerHandler directTimerHandler = null;
	private DirectTimer statusManager = null;
	private TextView hintView = null;
	
	private int sideMargin = 0;

	// ダイアログ
	private AlertDialog choiceDialog = null;
	/**
	 * Stays up from creation until message 4 arrives, or until its cancel button leaves the
	 * screen.
	 */
	private ProgressDialog getSettingDialog = null;	// 用紙サイズとタイプの取得ダイアログ
	/**
	 * Paired with timeoutTimer: whichever of the 51 reply or the timeout comes first dismisses it
	 * through message 5 or 6.
	 */
	private ProgressDialog settingProgressDialog = null;	// 設定中ダイアログ
	private AlertDialog errorDialog = null;
	private AlertDialog timeoutDialog = null;
	private Timer timeoutTimer = null;
	/**
	 * Shared by the completion and failure dialogs, so its null check lets only one of the two
	 * show at a time.
	 */
	private AlertDialog resultDialog = null;
	private Timer dismissTimer = null;
	
	/**
	 * Kept from onCreateView so the dialog methods can inflate layouts later; releaseResources
	 * clears them.
	 */
	LayoutInflater layoutInflater = null;
	ViewGroup container = null;

	/**
	 * Time in ms the setting may take before message 6 is posted and the command queue is cleared.
	 */
	private final int settingTimeoutMs = 20 * 1000;
	/**
	 * Time in ms the completion dialog stays before message 7 closes it and leaves the screen.
	 */
	private final int completeDelayMs = 4 * 1000;

	RelativeLayout paperSizeLayout = null;
	RelativeLayout contentLayout = null;
	RelativeLayout footerLayout = null;
	TextView backButton = null;
	
	DialogController errorHelper = null;
	private View rootView;

	Spinner spinner = null;

	/**
	 * Index chosen in the chooser dialog; it indexes both sizeValues and sizeLabels, starting at 0
	 * and overwritten by a 22 reply.
	 */
	private int selectedSizeIndex;
	/**
	 * Sent to the printer and matched against reply 22; the label at the same index is what is
	 * shown.
	 */
	private String[] sizeValues;
	private String[] sizeLabels;
	private TextView paperSizeValueView;
	private TextView paperTypeValueView;
	private int selectedTypeIndex;
	private String[] typeValues;
	private String[] typeLabels;
	NpaCommand printerClient = null;
	/**
	 * Indices the printer last reported in a 22 reply; the set button sends nothing while the
	 * selection equals them.
	 */
	private int savedSizeIndex;
	private int savedTypeIndex;
	/**
	 * Indices captured when command 91 is queued, so the values sent come from one moment even if
	 * the selection changes while it runs.
	 */
	private int pendingSizeIndex;
	private int pendingTypeIndex;

	/**
	 * コンストラクタ
	 */
	public MobilePaperSettingFragment() {
		// Inherited tag used as the log tag by every Log2 call in this class.
		tag = "MobilePaperSettingFragment";
	}

	//== private

	/**
	 * フラグメントハンドラにメッセージをセットする
	 * 
	 * @param msg	追加するメッセージ
	 */
	private boolean sendToHandler(Message msg) {
		// フラグメントハンドラに追加
		if (fragmentHandler != null){
			// Posting to the Handler moves work from timer threads and listener callbacks onto the
			// thread that created the Handler; once releaseResources has nulled it, late messages
			// are silently dropped.
			fragmentHandler.sendMessage(msg);
		}

		return false;
	}

	/**
	 * リソースを破棄する 
	 */
	private void releaseResources() {
		// Unregisters the listener so replies after destruction no longer reach this instance,
		// then drops the error and idle-timer listeners and every view reference.
		if (printerClient != null) {
			printerClient.removeCallback(printerListener );
		}
		if (errorHelper != null) {
			errorHelper.setListener(null);
			errorHelper = null;
		}
		if (statusManager != null) {
			statusManager.setListener(null);
			statusManager = null;
		}
		printerManager = null;
		paperCatalog = null;
		settingsStore = null;

		contentView = null;
		fragmentHandler = null;
		
		layoutInflater = null;
		container = null;
		
		directTimerHandler = null;
		hintView = null;
		paperSizeLayout = null;
		contentLayout = null;
		footerLayout = null;
		backButton = null;
		rootView = null;
	}

	/**
	 * 設定取得ダイアログを表示する
	 */
	private void showGetSettingDialog7(){
		// Builds an indeterminate, non-cancelable progress dialog once; a second call while it
		// exists only logs.
		Log2.debug(tag, "showGetSettingDialog() called.");

		if( getSettingDialog == null){
			// 設定ダイアログを表示していない場合

			Resources res = activity.getResources();

			getSettingDialog = new ProgressDialog(activity);
			getSettingDialog.setIndeterminate(true);
			getSettingDialog.setTitle("");
			getSettingDialog.setMessage(res.getText(R.string.get_printer_info));
			getSettingDialog.setCancelable(false);

			getSettingDialog.setButton( DialogInterface.BUTTON_NEGATIVE,
										res.getText(R.string.cancel),
										new DialogInterface.OnClickListener(){
												@Override
												public void onClick( DialogInterface arg0, int arg1) {
													// Clears the field before calling
													// navigateWithBundle(null), the same call the back
													// button and back key make, so isPaused does not
													// dismiss it again.
													getSettingDialog = null;
													navigateWithBundle(null);
												}
										});
			getSettingDialog.show();
			
		} else {
			Log2.debug(tag, "This dialog is already displayed.");
		}
	}
	
	/**
	 * 設定中ダイアログを表示する。
	 */
	private void showNowSettingDialog7() {
		Log2.debug(tag, "showNowSettingDialog() called.");
		if (settingProgressDialog == null) {
			settingProgressDialog = new ProgressDialog(activity);
			settingProgressDialog.setIndeterminate(true);
			settingProgressDialog.setTitle("");
			settingProgressDialog.setMessage(
					activity.getResources().getText(R.string.settings_message));
			settingProgressDialog.setCancelable(false);
			settingProgressDialog.show();

			// The task cancels its own Timer so the thread ends, then clears the pending commands
			// and reports failure as message 6; message 5 cancels this timer first when the
			// printer answers in time.
			final Timer timer = new Timer();
			timeoutTimer = timer;
			timeoutTimer.schedule(
					new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							timeoutTimer = null;

							if (printerClient != null) {
								printerClient.clearCommandQueue();
							}
	
							Message sendMsg = Message.obtain();
							sendMsg.what = 6;	// 設定失敗
							sendToHandler(sendMsg);
						}
					},
					settingTimeoutMs);
		} else {
			Log2.debug(tag, "This dialog is already displayed.");
		}
	}

	/**
	 * 設定完了ダイアログを表示する。
	 *
	 * カスタムアラートダイアログをタイマー付きで表示する(4秒後に自動終了する)
	 */
	private void showSettingCompleteDialog7() {
		Log2.debug(tag, "showSettingCompleteDialog() called.");

		if(resultDialog == null){

			// rootView is null after releaseResources, so it is inflated again to provide the
			// layout_about_root group the custom layout is placed in.
			if(rootView == null){
				rootView = layoutInflater.inflate(R.layout.fragment_mobile_papersetting, container, false);
			}
			
			// Find the ViewGroup for the root of dialog view
			ViewGroup parent = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
			View v = layoutInflater.inflate(R.layout.custom_alert, parent);
			// Set the text in the dialog
			TextView tvMessage = (TextView) v.findViewById(R.id.message);
			tvMessage.setText(R.string.settings_complete);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(v);
			builder.setCancelable(false);

			resultDialog = builder.show();

			// After completeDelayMs, for example 4000 ms, message 7 closes this dialog and leaves
			// the screen; unlike the failure dialog it has no button.
			final Timer timer = new Timer();
			dismissTimer = timer;
			dismissTimer.schedule(
					new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							dismissTimer = null;

							Message sendMsg = Message.obtain();
							sendMsg.what = 7;	// 結果ダイアログを閉じる
							sendToHandler(sendMsg);
						}
					},
					completeDelayMs);
			
		} else {
			Log2.debug(tag, "This dialog is already displayed.");
		}
	}

	/**
	 * 設定に失敗ダイアログを表示する。
	 */
	private void showSettingFailedDialog8() {
		Log2.debug(tag, "showSettingFailedDialog() called.");

		if (resultDialog == null) {

			if (rootView == null) {
				rootView = layoutInflater.inflate(R.layout.fragment_mobile_papersetting, container, false);
			}

			// Find the ViewGroup for the root of dialog view
			ViewGroup parent = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
			View v = layoutInflater.inflate(R.layout.custom_alert, parent);
			TextView tvMessage = (TextView) v.findViewById(R.id.message);
			tvMessage.setText(R.string.settings_error);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(v);
			builder.setCancelable(false);
			// The OK button only clears resultDialog; the screen stays so the user can choose
			// again and retry.
			DialogInterface.OnClickListener onOkClick = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					resultDialog = null;
				}
			};
			builder.setNegativeButton(R.string.ok, onOkClick);

			resultDialog = builder.show();

		} else {
			Log2.debug(tag, "This dialog is already displayed.");
		}
	}

	/**
	 * エラーフラグメントダイアログを表示する
	 */
	private void showErrorFragmentDialog9(){
		Log2.debug(tag, "showErrorFragmentDialog() called.");

		// The view comes from errorHelper.bindViews and errorHelper shows the dialog, so the error
		// controller fills in its content.
		if (errorDialog == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View v = layoutInflater.inflate(R.layout.fragment_error, container, false);

			View view = errorHelper.bindViews(v);

			builder.setView(view);

			errorDialog = builder.create();

			errorHelper.showDialog(errorDialog);
		}
		else {
			Log2.debug(tag, "This dialog is already displayed.");
		}
	}

	/**
	 * ダイアログを閉じる
	 *  
	 * 表示している各ダイアログを閉じる。
	 */
	private void isPaused() {
		// Closes every dialog and cancels both timers; a cancelled timeoutTimer posts no message 6
		// and a cancelled dismissTimer posts no message 7. It runs from onPause and again from
		// onDestroy, and each step checks for null, so repeating it is harmless.
		if (errorHelper != null) {
			errorHelper.dismissDialog();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}

		if(timeoutDialog != null){
			timeoutDialog.dismiss();
			timeoutDialog = null;
		}

		if( getSettingDialog != null){
			getSettingDialog.dismiss();
			getSettingDialog = null;
		}

		if (choiceDialog != null) {
			choiceDialog.dismiss();
			choiceDialog = null;
		}

		if (settingProgressDialog != null) {
			settingProgressDialog.dismiss();
			settingProgressDialog = null;
		}

		Timer t = timeoutTimer;
		if (t != null) {
			t.cancel();
			timeoutTimer = null;
		}

		if (resultDialog != null) {
			resultDialog.dismiss();
			resultDialog = null;
		}

		Timer d = dismissTimer;
		if (d != null) {
			d.cancel();
			dismissTimer = null;
		}
	}

	/**
	 * エラーダイアログコントローラークラスリスナーオブジェクト
	 */
	DialogController.ErrorListener errorListener = new DialogController.ErrorListener() {

		/**
		 * エラー状態を変化する
		 * 
		 * エラー状態を変化した場合にダイアログを更新変化するメッセージを自fragment handlerに送信する。
		 */
		@Override
		public void onStateChanged(){
			// Posted instead of acting here, so the dialog is updated on the Handler's thread by
			// case 1.
			Message sendMsg = Message.obtain();
			sendMsg.what = 1;	// プリンターエラー状態変化通知
			sendToHandler(sendMsg);
		}

		/**
		 * エラーダイアログの各ボタンがクリックされた場合処理を行う
		 *
		 * 1. Handlerに取消しイベントを通知する
		 *
		 * 2. 取消しボタン
		 * 　起動画面に戻る。
		 *
		 * 3. 再試行ボタン
		 *　再試行処理を行う。
		 *
		 */
		@Override
		public void onButtonClicked(int buttonId, int errorState) {
			// フラグメントハンドラに取消しイベントを通知する
			Message sendMsg = Message.obtain();
			// Message 3 closes the error dialog and resets AppState's selected index to 0 before
			// the button's own action runs.
			sendMsg.what = 3;	// エラーダイアログを閉じる通知
			sendToHandler(sendMsg);

			Class<? extends BaseFragment> nextFragment = null;
			// Button actions run only for error state 1; other states just close the dialog.
			if(errorState == 1){
				// その他のエラーが発生した場合、各ボタンのアクションを処理する
				switch(buttonId){
				case 0:	// ボタン1:取消しボタン
					startScan();
					stopScan();
					nextFragment = BootFragment.class;
					break;
				case 1:	// ボタン2:再試行ボタン
					// Retry sets the activity flag and refreshes status without leaving this
					// screen.
					setActivityFlag( true );
					refreshStatus();
					break;
				}

				// 次の画面に遷移する
				if( nextFragment != null){
					startFragment( nextFragment, null );
				}
			}
		}

	};

	/** 
	 *	N-PAリスナークラスオブジェクト
	 */
	NpaCommand.NpaCallback printerListener = new NpaCommand.NpaCallback() {

		/**
		 * N-PAレスポンスのイベントリスナー
		 */
		@Override
		public void onResponse(int command, String[] responses, int[] bytesReceived, boolean[] success) {
			Message sendMsg = null;
			switch (command) {
			case 22:
				// [型取得]レスポンスを受け取った場合
				int i;
				// Matches the reported size by exact string against sizeValues; when nothing
				// matches, the selected and saved indices keep their earlier values, which is 0 on
				// first load.
				for (i=0; i<sizeValues.length; i++) {
					if (responses[0].equals(sizeValues[i])) {
						selectedSizeIndex = i;
						savedSizeIndex = selectedSizeIndex;
						AppState.setPaperWidth(i);
						break;
					}
				}
				// Same match for the type using responses[1] against typeValues, recording the
				// found index in AppState as well.
				for (i=0; i<typeValues.length; i++) {
					if (responses[1].equals(typeValues[i])) {
						selectedTypeIndex = i;
						savedTypeIndex = selectedTypeIndex;
						AppState.setPaperHeight(i);
						break;
					}
				}

				sendMsg = Message.obtain();
				sendMsg.what = 4;	// 用紙設定取得完了
				sendToHandler(sendMsg);

				break;

			case 51:
				// [型設定]レスポンスを受け取った場合
				sendMsg = Message.obtain();
				// Only success[0] is checked: true becomes message 5 (complete), false becomes
				// message 6 (failed).
				if ( success[0] ) {
					sendMsg.what = 5;	// 設定完了
				}
				else {
					sendMsg.what = 6;	// 設定失敗
				}
				sendToHandler(sendMsg);

				break;
			}
		}

		@Override
		public void onEvent(String eventMessage, String printerStatus) {
		}
	};

	/**
	 * フラグメントの各ビュー、カスタマイズの初期化する
	 * 
	 * 各ビュー、カスタマイズの設定と画面表示を更新する
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSavedInstance) {
		Log2.debug(tag, "onCreateView called.");
		// Several singletons are looked up before any view is built because the size and type
		// arrays below depend on the current printer's model index.
		System.gc();

		activity = getMainActivity();
		printerManager = SettingsManager2.getInstance();
		paperCatalog = PrintSettings.getInstance();
		settingsStore = WifiNetwork.getInstance(activity);

		// ダイアログ表示用にインフレータとコンテナを保持する
		this.layoutInflater = inflater;
		this.container = container;

		// エラーダイアログを表示するヘルパー
		errorHelper = DialogController.getInstance();
		errorHelper.setListener(errorListener);

		// ------------ ルートビューの生成
		rootView = inflater.inflate(R.layout.fragment_mobile_papersetting, container, false);
		contentView = rootView;

		printerClient = NpaCommand.getInstance();
		printerClient.addCallback(printerListener );

		// プリンタ情報から用紙サイズ・タイプの一覧を取得し、配列にする
		MainActivity.Printer printer = getPrinter(getCurrentPrinterIndex());
		// Falls back to model index 1 when no printer entry is found, so the arrays are still
		// built.
		int printer_index = printer != null? printer.getPrinterIndexInfo(): 1;
		if (null == printer) {
			Log2.warning(tag, "Could not get the printerList.");
		}
		// The sizes shown are the size names that are sent (and that reply 22 is matched against)
		ArrayList<String> size_labels = paperCatalog.docPaperLabelsForModel(printer_index);
		ArrayList<String> type_labels = paperCatalog.scanPaperNamesForModel(printer_index);
		ArrayList<String> type_values = paperCatalog.scanPaperCodesListForModel(printer_index);
		ArrayList<String> size_values = paperCatalog.docPaperLabelsForModel(printer_index);
		// Index i of typeValues is the code sent for the label at typeLabels[i], and the same
		// pairing holds for sizeValues and sizeLabels.
		typeValues = type_values.toArray(new String[0]);
		sizeValues = size_values.toArray(new String[0]);
		sizeLabels = size_labels.toArray(new String[0]);
		typeLabels = type_labels.toArray(new String[0]);

		// ------------ 各パーツビューをインスタンスに設定
		TextView tvTitleText = (TextView)rootView.findViewById(R.id.tv_setting_title);
		TextView tvHintText = (TextView)rootView.findViewById(R.id.tv_setting_hint);
		TextView tvPaperSizeTitle = (TextView)rootView.findViewById(R.id.tv_paper_size);
		// The hint string is looked up by name, so a model suffix such as "_a" selects the
		// resource "mobile_paper_setup_msg_a".
		String hint_key = "mobile_paper_setup_msg";
		String model = printer != null? printer.getModelSuffix(): null;
		if (model != null)
		    hint_key += model;
		tvHintText.setText(getResources().getIdentifier(
				hint_key, "string", activity.getPackageName()));
		paperSizeValueView = (TextView)rootView.findViewById(R.id.tv_paper_size_value);
		TextView tvPaperTypeTitle = (TextView)rootView.findViewById(R.id.tv_paper_type);
		paperTypeValueView = (TextView)rootView.findViewById(R.id.tv_paper_type_value);

		// Worked example: a title text size of 48 px gives scale 60, orgSize 48 and a hint size of
		// 36, each then multiplied by getScale().
		float scale = tvTitleText.getTextSize();
		scale += 12;
		float orgSize = scale * 4 / 5;
		// Kept so the chooser list items use the same size as the labels on this screen.
		titleTextSize = orgSize;

		// Set text size
		tvTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * this.getScale());
		tvHintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (scale * 3 / 5) * this.getScale());

		tvPaperSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgSize * this.getScale());
		paperSizeValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgSize * this.getScale());
		tvPaperTypeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgSize * this.getScale());
		paperTypeValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgSize * this.getScale());

		paperTypeValueView.setText("");
		paperSizeValueView.setText("");

		int rotation = this.getRotation();
		// Integer arithmetic, so a rotation value of 250 gives 250 * 8 / 100 = 20.
		sideMargin = rotation * 8 / 100;

		// =========== 用紙サイズ
		selectedSizeIndex = 0;
		savedSizeIndex = selectedSizeIndex;
		pendingSizeIndex = savedSizeIndex;
		LinearLayout layoutPaperSize = (LinearLayout)rootView.findViewById(R.id.ll_paper_size);
		layoutPaperSize.setClickable(true);
		layoutPaperSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter is rebuilt on each click so the check mark follows the current
				// selectedSizeIndex.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						AppState.getMainActivity(),
						R.layout.check_mark_list_dialog, sizeLabels) {
					/**
					 * Create the views
					 */
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						CheckedTextView tv = (CheckedTextView)super.getView(position, convertView, parent);

						// Uses the screen's label size when it has been set; a value of 0.0f falls
						// back to the item's own size.
						float dialogSize = (titleTextSize != 0.0f)? titleTextSize: tv.getTextSize();
						dialogSize *= getScale();
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogSize);

						// 選択中の項目にチェックマークを表示する
						int checkId = (position == selectedSizeIndex)?
								R.drawable.checkmark_list:
									R.drawable.checkmark_list_none;
						tv.setCheckMarkDrawable(checkId);

						return tv;
					}
				};

				// choiceDialog is shared with the type chooser, so isPaused only dismisses
				// whichever chooser was opened last.
				choiceDialog = new AlertDialog.Builder(
						AppState.getMainActivity())
				.setSingleChoiceItems(
						adapter, selectedSizeIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the local selection and label change here; nothing is sent
								// until the set button is pressed.
								selectedSizeIndex = which;
								paperSizeValueView.setText(sizeLabels[selectedSizeIndex]);
								if (choiceDialog != null) {
									choiceDialog.dismiss();
								}
							}
						}
				).show();
			}
		});

		// =========== 用紙タイプ
		selectedTypeIndex = 0;
		savedTypeIndex = selectedTypeIndex;
		pendingTypeIndex = savedTypeIndex;
		LinearLayout layoutPaperType = (LinearLayout)rootView.findViewById(R.id.ll_paper_type);
		layoutPaperType.setClickable(true);
		layoutPaperType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						AppState.getMainActivity(),
						R.layout.check_mark_list_dialog, typeLabels) {
					/**
					 * Create the views
					 */
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						CheckedTextView tv = (CheckedTextView)super.getView(position, convertView, parent);

						float dialogSize = (titleTextSize != 0.0f)? titleTextSize: tv.getTextSize();
						dialogSize *= getScale();
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogSize);

						// 選択中の項目にチェックマークを表示する
						int checkId = (position == selectedTypeIndex)?
								R.drawable.checkmark_list:
									R.drawable.checkmark_list_none;
						tv.setCheckMarkDrawable(checkId);

						return tv;
					}
				};

				// Same as the size chooser but driven by selectedTypeIndex and typeLabels.
				choiceDialog = new AlertDialog.Builder(AppState.getMainActivity())
				.setSingleChoiceItems(
						adapter, selectedTypeIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedTypeIndex = which;
								paperTypeValueView.setText(typeLabels[selectedTypeIndex]);
								if (choiceDialog != null) {
									choiceDialog.dismiss();
								}
							}
						}
				).show();
			}
		});

		// 設定ボタン（設定値テーブル送信）
		TextView tvBtnTxt = (TextView)rootView.findViewById(R.id.tv_setting_btn);
		tvBtnTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgSize * this.getScale());
		AppUtils.applyRoundBorderOnLayout(tvBtnTxt,
				                          getResources().getColor(R.color.brand_trade));

		ImageView imgBtn = (ImageView)rootView.findViewById(R.id.iv_setting_btn);
		imgBtn.setClickable(true);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (printerClient != null) {
					// Example: saved [0, 0] and selected [0, 2] sends; selected [0, 0] returns
					// without showing a dialog.
					if (savedSizeIndex==selectedSizeIndex && savedTypeIndex==selectedTypeIndex) {
						Log2.debug(tag, "No need to send values [size, type] = ["+
								selectedSizeIndex+", "+selectedTypeIndex+"]");
						return;
					}

					// The progress dialog and its timeout timer start before the command is
					// queued, so a failure reply always has a dialog to dismiss.
					showNowSettingDialog7();
					pendingSizeIndex = selectedSizeIndex;
					pendingTypeIndex = selectedTypeIndex;
					printerClient.queueMobilePaperSetting(91,
							                              getErrorMessage(),
							                              sizeValues[pendingSizeIndex], typeValues[pendingTypeIndex]);
				}
			}
		});

		// ================= -------------------

		// フラグメントハンドラのインスタンス
		fragmentHandler = new FragmentHandler(activity, this);

		// ダイレクトタイマーのインスタンス
		statusManager = DirectTimer.getInstance();
		// onTimeout only posts message 1; the dialog itself is built in DirectTimerHandler.
		statusManager.setListener(new DirectTimer.TimeoutListener() {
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

		//　ダイレクトハンドラのインスタンス
		directTimerHandler = new DirectTimerHandler(activity, this);

		// ----------- 戻るボタン
		backButton = (TextView)rootView.findViewById(R.id.tv_backbtn);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateWithBundle(null);
			}
		});

		// OnKeyイベントの設定
		rootView.setFocusableInTouchMode(true);
		// The root view must be focusable in touch mode and hold focus for this key listener to
		// receive the back key.
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down event is handled, so one back press leaves the screen once and
				// not again on key-up.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// backKey押下時
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						Log2.debug(tag, "BackKey Event 2");
						navigateWithBundle(null);
						return true;
					}
				}
				return false;
			}
		});

		// 初期表示時ダイアログ表示
		showGetSettingDialog7();

		// Send the command
		printerClient.queueCommand(90,
				                   getErrorMessage());

		// returns the root view 
		return rootView;
	}

	/**
	 * フラグメントonResume処理
	 * 
	 * アクティビティの参照を更新する
	 */
	@Override
	public void onResume(){
		super.onResume();
		Log2.debug(tag, "onResume called");

		// Refreshes the cached activity, which the dialog builders use as their context.
		if (getMainActivity() != null)
			activity = getMainActivity();
	}

	/**
	 * フラグメントのonPause処理
	 * 
	 * エラー情報を削除および、ダイアログを閉じる
	 */
	@Override
	public void onPause(){
		Log2.debug(tag, "onPause called");
		super.onPause();

		isPaused();
	}

	/** 
	 * onDestroy
	 *  フラグメントのリソースを破棄する
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log2.debug(tag, "onDestroy called");

		// Dialogs are closed before releaseResources, because isPaused still needs errorHelper to
		// dismiss the error dialog.
		isPaused();
		releaseResources();

		System.gc();
	}

	/**
	 * フラグメントハンドラー
	 * 
	 * ステータス変化に伴い、ダイアログを表示するハンドラ
	 */
	private static class FragmentHandler extends Handler {

		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<MobilePaperSettingFragment> fragmentRef = null;

		/**
		 * フラグメントハンドラコンストラクタ
		 * 
		 * 弱参照MainActivity、MobilePaperSettingFragmentに設定する
		 * 
		 * @param activity	MainActivityインスタンス
		 * @param fragment	MobilePaperSettingFragmentインスタンス
		 */

		FragmentHandler(MainActivity activity, MobilePaperSettingFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<MobilePaperSettingFragment>(fragment);
		}

		/**
		 * フラグメントハンドラー
		 * 
		 * ステータス変化に伴い、ダイアログを表示するハンドラ
		 *   @param msg	メッセージ
		 */
		@Override
		public void handleMessage( Message msg ){
			// Weak references let the fragment and activity be collected while messages are
			// queued; a message arriving after that is ignored.
			MainActivity activity = activityRef.get();
			MobilePaperSettingFragment fragment = fragmentRef.get();
			if(activity == null || fragment == null){
				return;
			}

			Log2.debug("MobilePaperSettingFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what );

			switch( msg.what ){
			case 1:	// プリンターエラー状態変化通知
				if (fragment.errorHelper != null) {

					// A non-zero error state replaces any open error dialog with a freshly built
					// one; state 0 only closes an open one.
					if (fragment.errorHelper.getState() != 0) {
						if (fragment.errorDialog != null) {
							fragment.errorHelper.dismissDialog();
							fragment.errorDialog = null;
						}
						fragment.showErrorFragmentDialog9();
					} else if (fragment.errorDialog != null) {
						fragment.errorHelper.dismissDialog();
						fragment.errorDialog = null;
					}
				}
				break;
			case 3:		// エラーダイアログを閉じる通知
				AppState.setSelectedIndex((byte)0);
				if (fragment.errorHelper != null) {
					fragment.errorHelper.dismissDialog();
					fragment.errorDialog = null;
				}
				break;
			case 4:		// 用紙設定取得完了
				if (fragment.getSettingDialog != null) {
					fragment.getSettingDialog.dismiss();
					fragment.getSettingDialog = null;
				}
				// Both indices default to 0, so labels show even when the reply matched no value.
				fragment.paperSizeValueView.setText(fragment.sizeLabels[fragment.selectedSizeIndex]);
				fragment.paperTypeValueView.setText(fragment.typeLabels[fragment.selectedTypeIndex]);
				break;
			case 5:		// 設定完了
	            if (fragment.settingProgressDialog != null) {
	                fragment.settingProgressDialog.dismiss();
	                fragment.settingProgressDialog = null;
	            }
	            // Cancelling the timeout here keeps it from later posting message 6 over the
	            // completion dialog.
	            Timer savedTimer = fragment.timeoutTimer;
	            if (savedTimer != null) {
	                savedTimer.cancel();
	                fragment.timeoutTimer = null;
	            }
	            fragment.showSettingCompleteDialog7();
	            break;
			case 6:		// 設定失敗
			    if (fragment.settingProgressDialog != null) {
			        fragment.settingProgressDialog.dismiss();
			        fragment.settingProgressDialog = null;
			    }
			    Timer failedTimer = fragment.timeoutTimer;
			    if (failedTimer != null) {
			        failedTimer.cancel();
			        fragment.timeoutTimer = null;
			    }
			    fragment.showSettingFailedDialog8();
			    break;
			case 7:		// 結果ダイアログを閉じる
                if (fragment.resultDialog != null) {
                    fragment.resultDialog.dismiss();
                    fragment.resultDialog = null;
                }
                // The screen is left only after the completion dialog; the failure path stays on
                // this screen.
                fragment.navigateWithBundle(null);
                break;
			default:
				break;
			}
		}
	}

	/**
	 * DirectTimerHandler
	 *
	 * ダイレクトモードのタイムオーバーを通知するハンドラ
	 */
	private static class DirectTimerHandler extends Handler{

		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<MobilePaperSettingFragment> fragmentRef = null;

		/**
		 * DirectTimerHandlerコンストラクタ
		 *
		 * @param activity
		 * @param fragment
		 */
		DirectTimerHandler(MainActivity activity, MobilePaperSettingFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<MobilePaperSettingFragment>(fragment);
		}

		/**
		 * ダイレクトモードのステータス通知ハンドラ
		 * 
		 * タイムオーバー通知を受けた場合、タイムオーバーダイアログを表示する。
		 * 
		 * @param msg
		 */
		@Override
		public void handleMessage(Message msg){

			MainActivity activity = activityRef.get();
			MobilePaperSettingFragment printerSettingFragment = fragmentRef.get();
			if( activity == null ||
					printerSettingFragment == null){
				return;
			}

			Log2.debug("MobilePaperSettingFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what );
			// 状態変化通知イベント
			if( msg.what == 1 ){
				// ダイレクトモードの終了(ダイレクト終了ダイアログを中央に表示する)
				printerSettingFragment.timeoutDialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.alert_direct_timeover_title)
				.setMessage(R.string.alert_direct_timeover_message)
				.setPositiveButton(activity.getResources().getText(
						R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int ok) {

						MainActivity activity = activityRef.get();
						if(activity != null){
							activity.finish();
						}

					}
				}).show();
			}
		}
	}
}
