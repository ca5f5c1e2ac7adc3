/*
 * Shows a printer's current and latest firmware versions and its automatic-update setting, and
 * opens the firmware update screen when a newer version exists. onCreateView builds the screen and
 * starts a chain of NPA commands. sendStep queues one command at a time, gated by requestSeq.
 * npaListener stores each response into fields and posts a message to FragmentHandler, which
 * updates the views on the main thread and queues the next step. Tapping the auto-update row sends
 * a set command followed by a re-query, while DialogController state changes and DirectTimer
 * timeouts also arrive as handler messages. onPause and onDestroy dismiss every dialog, and
 * onDestroy also detaches the listeners from the shared instances.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

/**
 * ファームアップ起動時フラグメントクラス
 */
public class FwupdateFragment extends BaseFragment {

    /**
     * Set from getMainActivity in onCreateView and refreshed in onResume when one is available;
     * used as the context for every dialog this screen builds.
     */
    private MainActivity				 activity                =  null;
    private SettingsManager2             settings                =  null;
    /**
     * Printer at the current index; may be null, in which case the printer image keeps whatever
     * the layout defines.
     */
    private MainActivity.Printer   printerInfo             =  null;

    /**
     * Shared command client from NpaCommand.getInstance; set in onCreateView and nulled by
     * releaseListeners, so sendStep relies on it being called between those two points.
     */
    private NpaCommand                   npaClient               =  null;
    /**
     * Title text size in pixels as inflated from the layout, read before any setTextSize call so
     * every derived size starts from the layout value.
     */
    private float                        baseTextSize            =  0.0F;
    /**
     * Carries response and dialog-state messages to the thread that created it in onCreateView;
     * null before that and after releaseListeners.
     */
    private FragmentHandler              fragmentHandler         =  null;
    private Thread                       worker                  =  null;
    private boolean                      pending                 =  false;

    /**
     * Kept from onCreateView so showErrorDialog can inflate its layout later, outside
     * onCreateView.
     */
    LayoutInflater                       inflater                =  null;
    ViewGroup                            container               =  null;
    /**
     * Shared timer instance; its timeout listener only forwards a message to timerHandler.
     */
    private DirectTimer                  directTimer;
    private DirectTimerHandler           timerHandler            =  null;

    private View                         rootView                =  null;
    private TextView                     titleView;
    private TextView                     printerNameView         =  null;
    private TextView                     nowVersionTitleView     =  null;
    private TextView                     nowVersionView          =  null;
    private TextView                     latestVersionTitleView  =  null;
    private TextView                     latestVersionView       =  null;
    private TextView                     confirmButton           =  null;
    private LinearLayout                 connectedLayout         =  null;
    private ImageView                    checkboxOnView          =  null;
    private ImageView                    checkboxOffView         =  null;
    private TextView                     connectedMessageView    =  null;
    private TextView                     updateTextView          =  null;
    private ImageView                    updateButton            =  null;

    /**
     * Shared dialog controller whose listener is updateListener; showErrorDialog and the handler
     * cases use it to show and dismiss the error dialog.
     */
    DialogController                     fwUpdater               =  null;

    // UI
    private AlertDialog                  errorDialog             =  null;
    /**
     * Each of these dialog fields is dismissed and cleared by isPaused, so a handler message
     * arriving after a pause finds null and skips the dismissal.
     */
    private AlertDialog                  timeoutDialog           =  null;

    // 情報取得など時のローディング画面
    private ProgressDialog               connectDialog           =  null;
    private ProgressDialog               loadingDialog           =  null;

    // 処理シーケンス管理
    int                                  requestSeq;

    // 現在のバージョン
    private String                       currentVersion;
    // 最新のバージョン
    private String                       latestVersion;
    // ファームアップ自動更新有無
    private boolean                      autoUpdateEnabled;

    // アップデートするボタン押下可否
    boolean                              updateEnabled;
    // ファームアップ自動更新チェックボックス操作可否
    boolean                              checkboxReady;
    // 現バージョン問い合わせ
    private final static int             QUERY_CURRENT_VERSION   =  1;
    // 最新バージョン問い合わせ
    private final static int             QUERY_LATEST_VERSION    =  2;
    // ファームアップ自動更新(0:無効/1:有効)問い合わせ
    private final static int             QUERY_AUTO_UPDATE       =  3;
    // ファームアップ自動更新(0:無効/1:有効)設定
    private final static int             UPDATE_AUTO_UPDATE      =  4;

    public FwupdateFragment() {
        // Tag used by the base fragment class to identify this screen.
        tag = "FwupdateFragment";
    }

    /**
     * Messages posted after releaseListeners has cleared the handler are dropped.
     */
    private boolean postMessage(Message msg) {
        if (fragmentHandler != null) {
            fragmentHandler.sendMessage(msg);
        }
        return false;
    }

    private void onNpaError(String errMsg) {
    }

    /**
     * Detaches this fragment from the shared NpaCommand, DialogController and DirectTimer
     * instances so they stop calling into it, and removes any messages still queued on both
     * handlers.
     */
    private void releaseListeners() {
        if (npaClient != null) {
            npaClient.removeCallback(npaListener);
            npaClient = null;
        }
        if (fwUpdater != null) {
            fwUpdater.setListener(null);
            fwUpdater = null;
        }
        if (fragmentHandler != null) {
            fragmentHandler.removeCallbacksAndMessages(null);
            fragmentHandler = null;
        }
        if (directTimer != null) {
            directTimer.setListener(null);
        }
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
        }
    }

    /**
     * アップデートボタン制御
     */
    private void updateUpdateButton() {
        // Starts from the gray disabled look and switches to the brand colors only when both
        // versions are non-empty and isUpdateAvailable finds the latest one higher; with the
        // placeholder values the button stays gray and unclickable.
        int btnTextColor = R.color.dark_gray;
        int btnLineColor = R.color.dark_gray;
        if (currentVersion.length() == 0 || latestVersion.length() == 0 ||
                currentVersion.isEmpty() || latestVersion.isEmpty() || !isUpdateAvailable()) {
            updateEnabled = false;
        } else {
            updateEnabled = true;
            btnTextColor = R.color.brand_70_white;
            btnLineColor = R.color.brand_trade;
        }
        // アップデートボタンの可変
        updateButton.setClickable(updateEnabled);
        AppUtils.applyRoundBorder(updateTextView, getResources().getColor(btnLineColor));
        updateTextView.setTextColor(getResources().getColor(btnTextColor));
        updateTextView.setEnabled(updateEnabled);
    }

    /*
     * 「接続済みの機器、タップしてONOFF」のチェックボックス制御
     */
    private void updateCheckbox() {
        // Exactly one of the two check images is visible at a time; reaching this point also
        // re-enables tapping the row, which sendStep(UPDATE_AUTO_UPDATE) disabled.
        if (autoUpdateEnabled) {
            checkboxOnView.setVisibility(View.VISIBLE);
            checkboxOffView.setVisibility(View.INVISIBLE);
        } else {
            checkboxOnView.setVisibility(View.INVISIBLE);
            checkboxOffView.setVisibility(View.VISIBLE);
        }
        checkboxReady = true;
    }

    /**
     * ローディングダイアログ表示
     */
    private void showConnectDialog() {
        // Spinner shown while the auto-update setting is written and re-read; it cannot be
        // cancelled by the user, so it stays until message 6, a pause, or the 30-second fallback
        // below.
        Resources res = activity.getResources();
        connectDialog = new ProgressDialog(activity);
        connectDialog.setMessage(res.getText(R.string.settings_message));
        connectDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        connectDialog.setCancelable(false);
        connectDialog.setCanceledOnTouchOutside(false);
        connectDialog.show();

        // The Handler binds to the calling thread's looper; the runnable reads the field when it
        // fires, so after 30000 ms it dismisses whichever dialog connectDialog then holds.
        Handler timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((connectDialog != null) && (connectDialog.isShowing())) {
                    connectDialog.dismiss();
                }
            }
        }, 30000);
    }

    /**
     * ローディングダイアログ表示
     */
    private void showLoadingDialog() {
        // Spinner shown while the two version queries run; back and outside touches are disabled,
        // so Cancel is the only way out besides message 5, a pause, or the 30-second fallback.
        Resources res = activity.getResources();
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage(res.getText(R.string.fwupdate_loading_title));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Cancel leaves the screen; a pending query keeps requestSeq set until its response
        // arrives.
        loadingDialog.setButton(AlertDialog.BUTTON_NEGATIVE, res.getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 「キャンセル」押下
                        navigateWithBundle(null);
                    }
                });
        loadingDialog.show();

        // Same 30000 ms fallback as showConnectDialog, reading loadingDialog when it fires.
        Handler timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((loadingDialog != null) && (loadingDialog.isShowing())) {
                    loadingDialog.dismiss();
                }
            }
        }, 30000);
    }

    /**
     * エラーダイアログ表示
     */
    private void showErrorDialog() {
        // Builds a dialog only when errorDialog is null, so callers that want a fresh one clear
        // the field first, as message 1 does. The view is bound and shown by fwUpdater, which must
        // be non-null here.
        Log2.debug("FwupdateFragment", "showErrorFragmentDialog() called.");
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = inflater.inflate(R.layout.fragment_error, container, false);
            builder.setView(fwUpdater.bindViews(view));
            errorDialog = builder.create();
            fwUpdater.showDialog(errorDialog);
        }
        else {
            Log2.debug("FwupdateFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Compares two dotted versions part by part and returns true only when latest is higher. Each
     * must split into exactly three parts, so the placeholder "--------" returns false before any
     * parsing; each part must parse as an int.
     */
    private boolean isUpdateAvailable(){
        String[] currents = currentVersion.split("\\.", 0);
        String[] latests = latestVersion.split("\\.", 0);
        if(currents.length != 3 || latests.length != 3){
            return false;
        }
        int[] current = new int[] {0, 0, 0};
        int[] latest = new int[] {0, 0, 0};
        for(int i = 0; i < 3; i++){
            current[i] = Integer.parseInt(currents[i]);
            latest[i] = Integer.parseInt(latests[i]);
        }
        // Example: 1.2.3 vs 1.2.4 gives true from the patch check; 1.3.0 vs 1.2.9 gives 3 <= 2,
        // false; 2.0.0 vs 1.9.9 gives false from the major check.
        if(current[0] == latest[0]){
            if(current[1] == latest[1]){
                return current[2] < latest[2];
            }else{
                return current[1] <= latest[1];
            }
        }else{
            return  current[0] <= latest[0];
        }
    }

    /**
     * Dismisses and clears every dialog this screen may hold; called from both onPause and
     * onDestroy.
     */
    private void isPaused() {
        // ダイアログ閉じる
        if (fwUpdater != null) {
            fwUpdater.dismissDialog();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
            timeoutDialog = null;
        }
        if (connectDialog != null) {
            connectDialog.dismiss();
            connectDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * ファームアップ起動時画面生成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views and wires listeners and handlers first, then shows the loading dialog
        // and sends the first step last, so fragmentHandler already exists when the first response
        // is posted.
        Log2.debug("FwupdateFragment", "onCreateView called.");

        activity = getMainActivity();
        settings = SettingsManager2.getInstance();
        printerInfo = getPrinter(getCurrentPrinterIndex());

        // ダイアログ表示用
        this.inflater  = inflater;
        this.container = container;

        // 各リスナー登録
        fwUpdater = DialogController.getInstance();
        // Both listeners are attached before any command is queued so the first response and any
        // dialog-state change reach this fragment.
        fwUpdater.setListener(updateListener);
        npaClient = NpaCommand.getInstance();
        npaClient.addCallback(npaListener);

        // 変数初期化(画面共通)
        // 処理シーケンス管理
        requestSeq = 0;

        // Placeholders shown until responses arrive; isUpdateAvailable rejects them because they
        // contain no dots.
        currentVersion    = "--------";
        latestVersion     = "--------";
        // The checkbox starts from the stored setting and is replaced by the printer's value when
        // step QUERY_AUTO_UPDATE answers.
        autoUpdateEnabled = settings.getBoolean(48);
        updateEnabled     = false;

        // フラグメントから、リソースを使ってViewを構築する
        rootView                 = inflater.inflate(R.layout.fragment_fwupdate, container, false);
        titleView                = rootView.findViewById(R.id.tv_fwupdate_title);
        printerNameView          = rootView.findViewById(R.id.tv_printer_name);

        nowVersionTitleView      = rootView.findViewById(R.id.tv_fwupdate_nowversion_title);
        nowVersionView           = rootView.findViewById(R.id.tv_fwupdate_nowversion_data);
        latestVersionTitleView   = rootView.findViewById(R.id.tv_fwupdate_latestversion_title);
        latestVersionView        = rootView.findViewById(R.id.tv_fwupdate_latestversion_data);
        confirmButton            = rootView.findViewById(R.id.tv_confirmation_btn);

        connectedLayout          = rootView.findViewById(R.id.ll_connected);
        checkboxOnView           = rootView.findViewById(R.id.iv_checkbox_on);
        checkboxOffView          = rootView.findViewById(R.id.iv_checkbox_off);
        connectedMessageView     = rootView.findViewById(R.id.tv_connected_message);

        updateTextView           = rootView.findViewById(R.id.tv_update);
        updateButton             = rootView.findViewById(R.id.iv_update_btn);

        // タイトルテキストサイズをベースとする
        baseTextSize = titleView.getTextSize();
        // フォントサイズ・デフォルト値の設定
        float spf = baseTextSize + 12.0F;
        // Example: a 30 px title gives spf 42, button text 33.6 and connected message 25.2, each
        // then multiplied by getScale and applied as pixels.
        float spfButtonText = 4 * spf / 5;
        float spfConnectedMessage = 3 * spf / 5;

        titleView.setTextSize(   TypedValue.COMPLEX_UNIT_PX, spf * getScale());
        printerNameView.setTextSize(   TypedValue.COMPLEX_UNIT_PX, spfButtonText * getScale());
        nowVersionTitleView.setTextSize(   TypedValue.COMPLEX_UNIT_PX, spfButtonText * getScale());
        nowVersionView.setTextSize(   TypedValue.COMPLEX_UNIT_PX, spfButtonText * getScale());
        latestVersionTitleView.setTextSize(   TypedValue.COMPLEX_UNIT_PX, spfButtonText * getScale());
        latestVersionView.setTextSize(   TypedValue.COMPLEX_UNIT_PX, spfButtonText * getScale());
        confirmButton.setTextSize(   TypedValue.COMPLEX_UNIT_PX, spfButtonText * getScale());
        confirmButton.setVisibility(View.INVISIBLE);
        connectedMessageView.setTextSize(   TypedValue.COMPLEX_UNIT_PX, spfConnectedMessage * getScale());

        AppUtils.applyRoundBorderOnLayout(updateTextView, getResources().getColor(R.color.dark_gray));
        updateTextView.setTextSize(   TypedValue.COMPLEX_UNIT_PX, spfButtonText * getScale());
        updateTextView.setTextColor(getResources().getColor(R.color.dark_gray));
        updateTextView.setEnabled(updateEnabled);

        // プリンタ情報を設定する
        String printerName = getPrinterName();
        // A single space keeps the name line's height when no name is available.
        if (printerName == null) {
            printerNameView.setText(" ");
        } else {
            printerNameView.setText(printerName);
        }
        int imageResId = 0;
        if (printerInfo != null) {
            imageResId = printerInfo.getIconRes();
        }
        ImageView imageView = rootView.findViewById(R.id.iv_printer_img);
        // Resource id 0 means no icon, so the layout's own image stays.
        if (imageResId != 0) {
            imageView.setImageResource(imageResId);
        }
        // The auto-update row starts hidden and not tappable; checkboxReady turns true only in
        // updateCheckbox.
        connectedLayout.setVisibility(View.GONE);
        checkboxReady = false;
        nowVersionView.setText(currentVersion);
        latestVersionView.setText(latestVersion);

        // アップデートボタン制御
        updateUpdateButton();
        // ボタン/テキストイベント
        // 「更新内容確認」
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets only the displayed text; the version fields keep their old values until
                // the new responses overwrite them. If a request is still pending, sendStep
                // ignores this new step.
                nowVersionView.setText("--------");
                latestVersionView.setText("--------");
                showLoadingDialog();
                // ステップを開始する
                sendStep(QUERY_CURRENT_VERSION);
            }
        });

        // 接続済みの機器、タップしてONOFF
        connectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a set or query for the auto-update value is in flight.
                if(checkboxReady) {
                    showConnectDialog();
                    // ステップを開始する
                    sendStep(UPDATE_AUTO_UPDATE);
                }
            }
        });

        // ファームアップ開始
        updateButton.setClickable(updateEnabled);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again because updateEnabled is the state updateUpdateButton last
                // computed.
                if(updateEnabled) {
                    startFragment(FwUpdateStartFragment.class, null);
                }
            }
        });

        // メッセージ配信
        fragmentHandler = new FragmentHandler(activity, this);
        // タイマー関係
        directTimer = DirectTimer.getInstance();
        // timerHandler is created just after this listener, so the null check drops a timeout that
        // fires in between or after releaseListeners.
        directTimer.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Runs on the timer's thread: only a message is posted here.
                Message msg = Message.obtain();
                msg.what = 1;
                if (timerHandler != null) timerHandler.sendMessage(msg);
            }
        });
        // ハンドラー生成
        timerHandler = new DirectTimerHandler(activity, this);

        // "戻る"ボタン(左)が押されたときの挙動を設定する
        TextView backTextView = rootView.findViewById(R.id.tv_backbtn);
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateWithBundle(null);
            }
        });

        // キー入力制御
        rootView.setFocusableInTouchMode(true);
        // The root view must hold focus in touch mode to receive the hardware back key through the
        // listener below.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN makes one press navigate once; the matching up event
                // falls through and returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    Log2.debug("FwupdateFragment", "BackKey Event 2");
                    navigateWithBundle(null);
                    return true;
                }
                return false;
            }
        });

        // ローディングスタートを実行後に、ステップ開始する(FW情報確定)
        showLoadingDialog();
        // ステップを開始する(現在のバージョンから始める)
        sendStep(QUERY_CURRENT_VERSION);

        // フラグメントを返す
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug("FwupdateFragment", "onResume called");

        // Keeps the previous activity when getMainActivity returns null.
        if (getMainActivity() != null) {
            activity = getMainActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug("FwupdateFragment", "onPause called");
        // Dialogs are closed on every pause; listeners stay attached until onDestroy.
        isPaused();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug("FwupdateFragment", "onDestroy called");
        isPaused();
        // Runs after isPaused so dialogs are dismissed while fwUpdater is still set.
        releaseListeners();
    }

    /**
     * 画面更新用メッセージハンドラ
     */
    private static class FragmentHandler extends Handler {
        /**
         * Static with weak references so queued messages do not keep the fragment or activity
         * alive; a message arriving after either is collected is ignored.
         */
        private WeakReference<MainActivity>  activityRef  = null;
        private WeakReference<FwupdateFragment> fragmentRef = null;
        FragmentHandler(MainActivity activity, FwupdateFragment fragment) {
            super();
            activityRef  = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            FwupdateFragment fragment = fragmentRef.get();
            if ((activity == null) || (fragment == null)) {
                return;
            }
            Log2.debug("FwupdateFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);
            switch (msg.what) {
                // Current version arrived: show it, re-evaluate the button (still disabled while
                // latest is the placeholder), then chain to the latest-version query.
                case 4:
                    // 現バージョン表示(次のステップを開始する)
                    fragment.nowVersionView.setText(fragment.currentVersion);
                    // アップデートボタン制御
                    fragment.updateUpdateButton();
                    fragment.sendStep(QUERY_LATEST_VERSION);
                    break;
                // Example: current 1.3.0 and latest 1.2.9 gives no update, so the latest line
                // shows 1.3.0; if the latest query gave no value it keeps the placeholder.
                case 5:
                    // 最新バージョン表示(ステップは処理完了終了)
                    if(fragment.isUpdateAvailable()){
                        fragment.latestVersionView.setText(fragment.latestVersion);
                    }else{
                        if(fragment.latestVersion.equals("--------")){
                            fragment.latestVersionView.setText("--------");
                        }else{
                            fragment.latestVersionView.setText(fragment.currentVersion);
                        }
                    }
                    // アップデートボタン制御
                    fragment.updateUpdateButton();
                    // ローディングダイアログを消す
                    if ((fragment.loadingDialog != null)) {
                        fragment.loadingDialog.dismiss();
                        fragment.loadingDialog = null;
                    }
                    break;
                // The set command answered; reading the value back drives the checkbox from the
                // printer's reply, not from the sent value.
                case 7:
                    // 自動更新設定後、自動更新有無を再取得する
                    fragment.sendStep(QUERY_AUTO_UPDATE);
                    break;
                // Closes both spinners, since this step follows either the toggle or a query
                // chain, then redraws the checkbox and re-enables tapping.
                case 6:
                    // 自動更新取得(ステップは処理を完了終了する)/表示
                    if ((fragment.connectDialog != null)) {
                        fragment.connectDialog.dismiss();
                        fragment.connectDialog = null;
                    }
                    if ((fragment.loadingDialog != null)) {
                        fragment.loadingDialog.dismiss();
                        fragment.loadingDialog = null;
                    }
                    fragment.updateCheckbox();
                    break;
                // A fwUpdater state other than 0 rebuilds the error dialog, dismissing any
                // existing one first because showErrorDialog skips building while errorDialog is
                // set; state 0 dismisses it if shown.
                case 1:
                    // エラーダイアログ表示・非表示
                    if (fragment.fwUpdater == null ||
                            fragment.fwUpdater.getState() != 0) {
                        // エラーダイアログ表示時
                        if (fragment.fwUpdater != null) {
                            if (fragment.errorDialog != null) {
                                fragment.fwUpdater.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            fragment.showErrorDialog();
                        }
                    } else {
                        // エラーダイアログ非表示時
                        if (fragment.errorDialog == null) {
                            break;
                        }
                        fragment.fwUpdater.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;
                case 3:
                    // Posted from onButtonClicked before its navigation; any remaining error
                    // dialog is closed.
                    AppState.setSelectedIndex(0);
                    // ダイアログが残っていたら(エラー時残存)
                    if (fragment.fwUpdater != null) {
                        // エラーダイアログ非表示
                        fragment.fwUpdater.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;
            }
        }
    }

    /**
     * NPAコマンド送信
     */
    private void sendStep(int step) {

        // requestSeq is 0 when no command is awaiting a response and otherwise holds the step
        // being answered; a step sent while another is pending is dropped, not queued.
        if(requestSeq != 0) { return; }
        requestSeq = step;
        switch(requestSeq){
            case QUERY_CURRENT_VERSION:
                npaClient.queueCommand(80, getErrorMessage());
                break;
            case QUERY_LATEST_VERSION:
                npaClient.queueCommand(81, getErrorMessage());
                break;
            case QUERY_AUTO_UPDATE:
                npaClient.queueCommand(88, getErrorMessage());
                break;
            case UPDATE_AUTO_UPDATE:
                // Sends the opposite of the current value (0 disabled, 1 enabled), so an enabled
                // setting is written as 0.
                if(autoUpdateEnabled){
                    npaClient.queueNumericCommand(87, 0, getErrorMessage());

                }else{
                    npaClient.queueNumericCommand(87, 1, getErrorMessage());
                }
                // 応答までチェックボックス操作不可
                checkboxReady = false;
                // An unknown step still leaves requestSeq set to it without queuing anything.
                break;
        }
    }

    /**
     * DirectTimerHandler
     */
    private static class DirectTimerHandler extends Handler {
        /**
         * Static with weak references for the same reason as FragmentHandler; only message 1, the
         * direct-upgrade timeout, is handled.
         */
        private WeakReference<MainActivity>  activityRef  = null;
        private WeakReference<FwupdateFragment> fragmentRef = null;
        DirectTimerHandler(MainActivity activity,FwupdateFragment fragment) {
            super();
            activityRef  = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            FwupdateFragment fragment = fragmentRef.get();
            if ((activity == null) || (fragment == null)) {
                return;
            }
            Log2.debug("FwupdateFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
            switch (msg.what) {
                case 1:
                    // [Directアップグレード]タイムオーバー表示
                    fragment.timeoutDialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.alert_direct_timeover_title)
                            .setMessage(R.string.alert_direct_timeover_message)
                            .setPositiveButton(activity.getResources().getText(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // メインアクティビティを終了してアプリを終了
                                            MainActivity activity = activityRef.get();
                                            if (activity != null) {
                                                activity.finish();
                                            }
                                        }
                                    })
                            .show();
                    return;
            }
        }
    }

    //
    // NPAコマンド応答リスナー
    //
    public NpaCommand.NpaCallback npaListener = new NpaCommand.NpaCallback() {
        // Matches each response to the step in requestSeq, since responses carry no step of their
        // own.
        @Override
        public void onResponse(int code, String[] values, int[] path, boolean[] collects) {
            // Only code 0x15 advances the chain; any other code is logged and leaves requestSeq
            // set, so later sendStep calls are ignored until a 0x15 response arrives.
            if (code == 0x15) {
                Log2.debug("FwupdateFragment", "Receive Npa response (seq = " + requestSeq + ") : " + values[0]);

                // NPAから取得した情報を更新する
                Message msg = Message.obtain();
                switch (requestSeq) {
                    case QUERY_CURRENT_VERSION:
                        // 現バージョン情報処理
                        if (collects[0]) {
                            // " 部分を削除して取得
                            currentVersion = values[0].replaceAll("\"", "");
                        }
                        // When collects[0] is false the previous value, possibly the placeholder,
                        // is kept but the chain still moves on.
                        msg.what = 4;
                        break;
                    case QUERY_LATEST_VERSION:
                        // 最新情報処理
                        if (collects[0]) {
                            // " 部分を削除して取得
                            latestVersion = values[0].replaceAll("\"", "");
                        }
                        msg.what = 5;
                        break;
                    case QUERY_AUTO_UPDATE:
                        // 自動アップデート情報処理
                        if (collects[0]) {
                            // Any reply other than the exact string ENABLED counts as disabled.
                            autoUpdateEnabled = values[0].equals("ENABLED");
                        }
                        msg.what = 6;
                        break;
                    case UPDATE_AUTO_UPDATE:
                        // 自動アップデート設定応答。もう一度取得する
                        msg.what = 7;
                        break;
                    // A response with no step pending is consumed without a message.
                    default:
                        // 該当ステップなし
                        requestSeq = 0;
                        return;
                }
                // Cleared before posting so the handler's follow-up sendStep in messages 4 and 7
                // passes the gate.
                requestSeq = 0;
                postMessage(msg);
            } else {
                // Guards logging against a null or empty values array.
                String res = (values == null || values.length <= 0 || values[0] == null) ? "(null)" : values[0];
                Log2.debug("FwupdateFragment", "FWUpdate NPA receive other status: " + res);
            }
        }

        @Override
        public void onEvent(String path, String result) {
            // Only path id 9 is routed to onNpaError; other events are ignored.
            int pathId = ControlPath.pathToId(path);

            switch (pathId) {
                case 9:
                    onNpaError(result);
                    break;
            }
        }
    };

    //
    // ダイアログ状態リスナー
    //
    DialogController.ErrorListener updateListener = new DialogController.ErrorListener() {
        // Both callbacks only post messages, so dialog work runs on the handler's thread.
        @Override
        public void onStateChanged() {
            // エラーダイアログ表示・非表示
            Message msg = Message.obtain();
            msg.what = 1;
            postMessage(msg);
        }

        @Override
        public void onButtonClicked(int buttonId, int dialogType) {
            // ダイアログタイプをもとに処理分岐
            Message msg = Message.obtain();
            msg.what = 3;
            postMessage(msg);

            Class<? extends BaseFragment> cls = null;
            // Only dialog type 1 navigates: button 0 calls startScan then stopScan and goes to
            // BootFragment, button 1 sets the activity flag and refreshes status without changing
            // fragment.
            if (dialogType == 1) {
                switch (buttonId) {
                    case 0:
                        // 再接続
                        startScan();
                        stopScan();
                        cls = BootFragment.class;
                        break;
                    case 1:
                        // はじめから
                        setActivityFlag(true);
                        refreshStatus();
                        break;
                }
            }
            if (cls != null) {
                startFragment(cls, null);
            }
        }
    };
}
