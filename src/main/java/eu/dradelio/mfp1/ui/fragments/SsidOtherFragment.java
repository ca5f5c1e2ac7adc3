/*
 * Collects a Wi-Fi network name, a security type and a password, checks them, stores them through
 * AppState.setPrintJob and moves on to PrivacyPolicyFragment, or to SsidChangeFragment when
 * AppState reports offline. Callbacks from the shared DialogController, ImageDialog and NpaCommand
 * singletons arrive as Message objects, which the static FragmentHandler runs on the main thread
 * to show or clear the error and cancel dialogs. A CMD_START_WIFI message starts ConnectWorker on
 * its own thread; it joins the network through WifiNetwork, polls for the link, then starts
 * HomeFragment, and the shared running flag governs its loop. onCreateView registers the listeners
 * and builds the handler last, onResume and onDestroy set and undo the activity flag and cancelled
 * state, and onDestroy drops the handler before releasing everything.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.SearchPrinter;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

public class SsidOtherFragment extends BaseFragment {
    /**
     * Built in onCreateView; showCancelEndDialog inflates it again if it is still null, because
     * the cancel dialog content is attached to a group inside it.
     */
    View rootView = null;
    private EditText ssidEdit;
    private TextView securityText, backButton;
    private EditText passwordEdit;
    private CheckBox showPasswordCheck;
    private Spinner securitySpinner;
    private LinearLayout passwordLayout, showPasswordLayout, settingLayout, connectingLayout;
    /**
     * Security code kept in step with the spinner labels: 0 Open, 1 WEP, 2 WPA/WPA2-PSK MIX, 4
     * WPA2-PSK AES. isValidPassword, the two GO handlers and ConnectWorker all read it; no label
     * sets 3, even though spinner position 3 is used for type 4.
     */
    private int securityType;
    /**
     * Input type of the password field as inflated, captured before any password variation is
     * added; the show-password checkbox ORs either variation onto this value rather than onto the
     * current type.
     */
    private int savedInputType;
    /**
     * Computed once in onCreateView from the title size; it stays 0 until then, and the spinner's
     * getView falls back to the item's own size in that case.
     */
    private float baseTextSize;

    /**
     * Each of these three fields is non-null while its dialog is up; the show methods build a new
     * dialog only when the field is null, and dismissDialogs or the OK handlers reset them.
     */
    private AlertDialog errorDialog = null;
    private AlertDialog cancelEndDialog = null;
    private AlertDialog inputErrorDialog = null;

    /**
     * Singleton fetched in onCreateView; ConnectWorker uses it to request the connection and to
     * poll whether the SSID is connected.
     */
    private WifiNetwork wifiNetwork;

    // ウィンドウ用変数
    private FragmentHandler fragmentHandler = null;                                                 // 重要 UIハンドラ メインスレッドでフラグメントを扱う
    private boolean isDetachedFlag = false;
    // アクティビティ用変数
    private MainActivity mainActivity = null;
    private Thread pendingThread = null;

    // Utility
    DialogController dialogController = null;                                  // ダイアログ管理
    LayoutInflater inflater = null;
    ViewGroup container = null;
    ImageDialog imageDialog = null;                                                                 // イメージダイアログ
    ProgressDialog progressDialog = null;
    /**
     * Shared by the three keyboard posts. Each post replaces both fields, and a runnable reads
     * them when it runs, so it cancels whatever runnable is current on the current handler.
     */
    private android.os.Handler uiHandler = null;
    private Thread workerThread = null;
    /**
     * Loop condition of ConnectWorker; stopWorker clears it, and the worker clears it itself
     * before each return.
     */
    private boolean running = true;
    /**
     * While true, the back key and the back button are consumed without navigating.
     */
    private boolean busy = false;
    private Runnable keyboardRunnable;


    /**
     * Closes whatever DialogController has on screen plus the three locally tracked dialogs and
     * nulls their fields, so the next request builds fresh ones; onPause and onDestroy both call
     * it.
     */
    private void dismissDialogs() {
        if (dialogController != null) {
            dialogController.dismissDialog();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (inputErrorDialog != null) {                                                                // インプットエラーダイアログ
            inputErrorDialog.dismiss();
            inputErrorDialog = null;
        }
        if (cancelEndDialog != null) {
            cancelEndDialog.dismiss();
            cancelEndDialog = null;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // 共用メソッド
    // ////////////////////////////////////////////////////////////////////////////
    private boolean sendToHandler(Message msg) {                                                    // メッセージハンドラ
        // Messages are dropped before onCreateView creates the handler and after onDestroy nulls
        // it; the result is false in every case, so callers ignore it.
        if (fragmentHandler != null) {
            fragmentHandler.sendMessage(msg);
        }
        return false;
    }

    /**
     * Unregisters this fragment's NPA callback and clears the listeners it put on the shared
     * DialogController and ImageDialog, so those objects stop calling into a destroyed fragment.
     * It then asks the worker to end through stopWorker; the thread is not joined, and clearing
     * running only takes effect where ConnectWorker tests it.
     */
    private void releaseResources() {
        if (npaCommand != null) {                                                     // ＮＰＡコマンドコールバック解除
            npaCommand.removeCallback(npaCallback);
            npaCommand = null;
        }
        if (dialogController != null) {                                                 // エラー表示リスナー解除
            dialogController.setListener(null);
            dialogController = null;
        }
        if (imageDialog != null) {                                                      // イメージダイアログリスナー解除
            imageDialog.setListener(null);
            imageDialog = null;
        }
        if (workerThread != null) {
            stopWorker();
            workerThread = null;
        }
    }

    /**
     * Shows the non-cancelable dialog that ends the whole activity; a second call while it is up
     * only logs.
     */
    private void showCancelEndDialog() {                                                    // かんたん設定中止ダイアログ表示
        Log2.debug("SsidOtherFragment", "showEasySetupCancelEndDialog() called.");
        if (cancelEndDialog == null) {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_ssid_other, container, false);              // ルートビューを作成
            }
            final ViewGroup parent = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            // With a parent given, inflate attaches custom_alert to that group and returns the
            // group, so the title and message lookups below search inside it.
            final View view = inflater.inflate(R.layout.custom_alert, parent);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView msg = (TextView) view.findViewById(R.id.message);
            // The title is drawn 1.25 times the message size, for example a 32 px message gives a
            // 40 px title.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (msg.getTextSize() * 1.25));
            title.setGravity(Gravity.CENTER);
            title.setText(R.string.easy_setup_cancel_title);
            msg.setGravity(Gravity.LEFT);
            MainActivity.Printer currentPrinter = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
            // The shorter no-LCD message is used only when the selected printer entry exists and
            // reports not available; a missing entry gets the full message.
            if (currentPrinter != null && !currentPrinter.isAvailable()) {
                msg.setText(R.string.easy_setup_cancel_msg_no_lcd);
            } else {
                msg.setText(R.string.easy_setup_cancel_msg);
            }

            cancelEndDialog = new AlertDialog.Builder(mainActivity)
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton(mainActivity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the guard, then finishes the activity 500 ms later through a
                            // new Handler on the thread that runs this click.
                            cancelEndDialog = null;
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivity.finish();
                                }
                            }, 500);
                        }
                    })
                    .show();
        } else {                                                                                    // 重要 ダイアログが表示されている場合は何もしない
            Log2.debug("SsidOtherFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Wraps the fragment_error layout, bound by DialogController.bindViews, in an AlertDialog that
     * DialogController itself shows. It needs dialogController to be set, which FragmentHandler
     * checks before calling.
     */
    private void showErrorFragmentDialog() {                                                        // エラー画面表示
        Log2.debug("SsidOtherFragment", "showErrorFragmentDialog() called.");
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            View view = inflater.inflate(R.layout.fragment_error, container, false);
            builder.setView(dialogController.bindViews(view));                                      // 重要 Error画面をダイアログに追加
            errorDialog = builder.create();
            dialogController.showDialog(errorDialog);
        } else {
            Log2.debug("SsidOtherFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Shows a title and message from string resources with one OK button; the OK handler clears
     * the guard so the next validation failure can show a new dialog.
     */
    private void showInputErrorDialog(int title, int message) {                                     // インプットエラー画面表示
        Log2.debug("SsidOtherFragment", "showInputErrDialog() called.");
        if (inputErrorDialog == null) {                                                             // アラートダイアログ作成
            inputErrorDialog = new AlertDialog.Builder(mainActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {                    // ＯＫ押下
                            inputErrorDialog = null;
                        }
                    })
                    .show();
        } else {                                                                                    // 重要 ダイアログが表示されている場合は何もしない
            Log2.debug("SsidOtherFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Both methods only post messages or call navigation, so the dialog work runs on
     * FragmentHandler; onStateChanged asks it to re-evaluate the error dialog.
     */
    DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {
        @Override
        public void onStateChanged() {
            Message msg = Message.obtain();
            msg.what = FragmentHandler.CMD_DIALOG_STATE_CHANGED;
            sendToHandler(msg);
        }

        @Override
        public void onButtonClicked(int category, int button) {
            // Every button first closes the dialog. Only button 1 does more, by category: 0 runs
            // startScan then stopScan and goes to BootFragment, and 1 sets the activity flag and
            // refreshes status. Other categories only close.
            Message msg = Message.obtain();
            msg.what = FragmentHandler.CMD_DIALOG_CLOSE;
            sendToHandler(msg);
            Class tfragment = null;                                                  // 遷移先フラグメント
            if (button == 1) {                                                                     // OK
                switch (category) {
                    case 0:
                        startScan();
                        stopScan();
                        tfragment = BootFragment.class;                              // 次画面へ
                        break;
                    case 1:
                        setActivityFlag(true);
                        refreshStatus();
                        break;
                    default:
                        break;
                }
            }
            if (tfragment != null) {                                                               // フラグメント遷移
                startFragment(tfragment, null);
            }
        }
    };

    // イメージダイアログコールバック
    ImageDialog.Callback imageCallback = new ImageDialog.Callback() {
        // Any selection only closes the image dialog on the main thread; the index is ignored.
        @Override
        public void onSelect(int itemIdx) {
            Message msg = Message.obtain();
            msg.what = FragmentHandler.CMD_IMAGE_DIALOG_CLOSE;
            sendToHandler(msg);
        }
    };

    // ＮＰＡコールバック
    NpaCommand npaCommand = null;
    /**
     * Responses are ignored. Events are turned into an id by ControlPath.pathToId, and only id 8
     * sends CMD_NPA_ERROR, which FragmentHandler turns into the cancel-end dialog.
     */
    NpaCommand.NpaCallback npaCallback = new NpaCommand.NpaCallback() {
        @Override
        public void onResponse(int command, String[] params, int[] lengths, boolean[] attr) {
        }

        @Override
        public void onEvent(String address, String value) {
            int id = ControlPath.pathToId(address);
            Message msg = Message.obtain();
            if (id == 8) {
                msg.what = FragmentHandler.CMD_NPA_ERROR;                                       // エラー発生
                sendToHandler(msg);
            }
        }
    };
    /**
     * Holds the activity and the fragment weakly, so queued messages do not keep them alive, and a
     * message that arrives after either has been collected is dropped. The no-argument Handler
     * constructor binds it to the looper of the creating thread, which is the thread running
     * onCreateView.
     */
    private static class FragmentHandler extends android.os.Handler {                               // メインスレッドでフラグメントを安全に読み出す
        static final int CMD_START_WIFI = 4;                                     // Wi-Fi接続開始
        static final int CMD_DIALOG_CLOSE = 3;                                   // ダイアログクローズ
        public static final int CMD_DIALOG_STATE_CHANGED = 1;                                       // ダイアログ状態遷移
        private WeakReference<MainActivity> activityRef = null;                                     // Mainアクティビティ
        private WeakReference<SsidOtherFragment> fragmentRef = null;                          // 自フラグメント
        static final int CMD_IMAGE_DIALOG_CLOSE = 5;                                            // 重要 イメージダイアログ閉じる
        static final int CMD_NPA_ERROR = 6;                                                        // ＮＰＡ Event受信でエラー発生

        FragmentHandler(MainActivity activity, SsidOtherFragment fragment) {                  // コンストラクタ
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = activityRef.get();
            final SsidOtherFragment fragment = fragmentRef.get();
            if (activity != null && fragment != null) {
                Log2.debug("SsidOtherFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);
                switch (msg.what) {
                    case CMD_DIALOG_CLOSE:                                                          // ダイアログクローズ
                        // Resets the selected index to 0, closes the controller's dialog and
                        // clears the guard so the next showErrorFragmentDialog builds again.
                        AppState.setSelectedIndex(0);
                        if (fragment.dialogController != null) {
                            fragment.dialogController.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        break;
                    case CMD_DIALOG_STATE_CHANGED:                                                  // ダイアログ状態遷移
                        // State 0 means nothing to show, so an open dialog is closed. Any other
                        // state closes the current dialog and builds a new one, so the content is
                        // bound again to the new state instead of staying as it was.
                        if (fragment.dialogController != null && fragment.dialogController.getState() == 0) {   // 消す
                            if (fragment.errorDialog != null) {                                    // 消す
                                fragment.dialogController.dismissDialog();                        // ダイアログを消す
                                fragment.errorDialog = null;
                            }
                        } else {                                                               // 出す
                            if (fragment.dialogController != null) {
                                if (fragment.errorDialog != null) {                                // 消す
                                    fragment.dialogController.dismissDialog();                    // ダイアログを消す
                                    fragment.errorDialog = null;
                                }
                                fragment.showErrorFragmentDialog();                                // ダイアログを出す
                            }
                        }
                        break;
                    case CMD_START_WIFI:                                                            // ネットワーク接続切替開始
                        // Stops NPA traffic, clears the error and resets the SearchPrinter SSID to
                        // null before joining the new network. ConnectWorker then runs on a new
                        // thread because it sleeps for seconds at a time.
                        if (fragment.npaCommand == null) {
                            fragment.npaCommand = NpaCommand.getInstance();
                        }
                        fragment.npaCommand.stop();
                        fragment.clearError();

                        SearchPrinter.getInstance().setSsid(null);

                        // fragment.new ConnectWorker() binds the worker to this fragment instance,
                        // so it reads that fragment's fields and running flag.
                        fragment.workerThread = new Thread(fragment.new ConnectWorker());
                        fragment.workerThread.start();

                        break;


                    case CMD_IMAGE_DIALOG_CLOSE:                                                    // イメージダイアログクローズ
                        if (fragment.imageDialog != null) {
                            fragment.imageDialog.dismiss();
                        }
                        break;
                    case CMD_NPA_ERROR:                                                             // ＮＰＡイベントによるエラー発生
                        // Sets the column limit to 5, clears queued NPA commands and queues two
                        // subscription commands carrying getErrorMessage(), then asks the user to
                        // end setup.
                        AppState.setColumnLimit(5);
                        if (fragment.npaCommand == null) {
                            fragment.npaCommand = NpaCommand.getInstance();
                        }
                        fragment.npaCommand.clearCommandQueue();
                        fragment.npaCommand.queueSubscriptionCommand(0x2d, 0x05, fragment.getErrorMessage());
                        fragment.npaCommand.queueSubscriptionCommand(0x90, 0x08, fragment.getErrorMessage());
                        fragment.showCancelEndDialog();
                        break;
                }
            }
        }
    }

    /**
     * Order matters here. The singletons are fetched and listeners registered first, then the
     * views are built, sized and wired, and the FragmentHandler is created near the end;
     * sendToHandler drops any callback that arrives before that point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log2.debug("SsidOtherFragment", "onCreateView called.");
        System.gc();
        mainActivity = getMainActivity();
        wifiNetwork = WifiNetwork.getInstance(mainActivity);
        this.inflater = inflater;
        this.container = container;
        dialogController = DialogController.getInstance();
        dialogController.setListener(dialogListener);
        imageDialog = ImageDialog.getInstance();
        imageDialog.setListener(imageCallback);
        npaCommand = NpaCommand.getInstance();
        npaCommand.addCallback(npaCallback);
        rootView = inflater.inflate(R.layout.fragment_ssid_other, container, false);
        settingLayout = (LinearLayout)rootView.findViewById(R.id.ll_setting);
        connectingLayout = (LinearLayout)rootView.findViewById(R.id.ll_connecting);
        connectingLayout.setVisibility(View.INVISIBLE);
        ssidEdit = (EditText) rootView.findViewById(R.id.et_network_ssid);                          // ssid入力欄
        securityText = (TextView) rootView.findViewById(R.id.tv_network_security);
        securitySpinner = (Spinner) rootView.findViewById(R.id.sequrty_spinner);
        ssidEdit = (EditText) rootView.findViewById(R.id.et_network_ssid);
        passwordEdit = (EditText) rootView.findViewById(R.id.et_network_password);
        showPasswordCheck = (CheckBox) rootView.findViewById(R.id.cb_network_showpassword);
        passwordLayout = (LinearLayout) rootView.findViewById(R.id.ll_network_password);
        showPasswordLayout = (LinearLayout) rootView.findViewById(R.id.ll_network_showpassword);
        // The initial security type comes from AppState.getPrintCopies and decides the first
        // spinner position below.
        securityType = AppState.getPrintCopies();
        savedInputType = passwordEdit.getInputType();
        // The password starts hidden; savedInputType was read before this OR, so the checkbox can
        // later switch variations from the same base.
        passwordEdit.setInputType(savedInputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextView ssidTitleView = (TextView) rootView.findViewById(R.id.tv_network_ssid_title);
        TextView securityTitleView = (TextView) rootView.findViewById(R.id.tv_network_security);
        TextView passwordTitleView = (TextView) rootView.findViewById(R.id.tv_network_password_title);
        TextView titleView = (TextView) rootView.findViewById(R.id.tv_network_and_password);
        TextView easyText = (TextView) rootView.findViewById(R.id.easysetup_text1);
        // In offline mode the title and lead text change and the progress row is removed from the
        // layout.
        if (!AppState.isOffline()) {                                                                // スマートコネクト中のタイトル
            titleView.setText(R.string.easysetup);
        } else {                                                                                    // オフライン中のタイトル
            titleView.setText(R.string.net_and_pass);
            easyText.setText(R.string.network_change_finish);
            LinearLayout progressLayout = (LinearLayout) rootView.findViewById(R.id.ll_easysetup_progress);
            progressLayout.setVisibility(View.GONE);
        }
        // baseTextSize is derived from the title size before the title is enlarged. A 48 px title
        // gives (48 + 12) * 3 / 5 = 36 px for the labels and fields, and the title itself becomes
        // 60 px, each then multiplied by getScale().
        baseTextSize = ((titleView.getTextSize() + 12) * 3) / 5;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((titleView.getTextSize() + 12) * getScale()));
        ssidTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale());
        ssidEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale());
        securityTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale());
        securityText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale());
        passwordTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale());
        passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale());
        passwordEdit.setTypeface(passwordTitleView.getTypeface());
        showPasswordCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale());
        easyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale());
        TextView progressText1 = (TextView) rootView.findViewById(R.id.progress_text1);
        TextView progressText2 = (TextView) rootView.findViewById(R.id.progress_text2);
        TextView progressText3 = (TextView) rootView.findViewById(R.id.progress_text3);
        progressText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale());
        progressText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale());
        progressText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale());
        // Earlier entries kept in AppState are put back into the fields when present; a null
        // leaves the field as inflated.
        if (AppState.getPrintJobName() != null) ssidEdit.setText(AppState.getPrintJobName());
        if (AppState.getPrintDestination() != null) passwordEdit.setText(AppState.getPrintDestination());

        // セキュリティ取得呼び出し
        String[] m_list_items = getResources().getStringArray(R.array.network_security);          // 選択項目表示文字列一覧

        ///   取得されるセキュリティ
        Spinner m_sequrty_spinner = (Spinner) rootView.findViewById(R.id.sequrty_spinner);

        // Every spinner row is recoloured and sized from baseTextSize, so the spinner matches the
        // other fields after scaling.
        final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                AppState.getMainActivity(),
                R.layout.spinner,                                                // textviewのレイアウト
                m_list_items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView t = (TextView) super.getView(position, convertView, parent);
                t.setTextColor(mainActivity.getResources().getColor(R.color.brand_trade));
                float scalingTextSize = (baseTextSize != 0) ? baseTextSize : t.getTextSize();        // 縮尺・表示倍率対応
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, scalingTextSize * getScale());
                return t;
            }
        };
        // Spinner position from the stored type: type 4 selects position 3, and types 0, 1 and 2
        // select their own position.
        int protocol = securityType;
        if (protocol == 4) protocol = 3;
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);

        m_sequrty_spinner.setAdapter(spinnerAdapter);

        m_sequrty_spinner.setSelection(protocol);


        m_sequrty_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // securitySpinner was found by the same id as m_sequrty_spinner, so it reports
                // this spinner's item. Open hides the password rows and the other three labels
                // show them; a label outside these four leaves the type and the rows as they were.
                String sequrty = (String) securitySpinner.getSelectedItem();
                int preSecurityType = securityType;
                if (sequrty.equals("Open")) {
                    securityType = 0;
                    passwordLayout.setVisibility(View.INVISIBLE);
                    showPasswordLayout.setVisibility(View.INVISIBLE);
                } else if (sequrty.equals("WEP")) {
                    securityType = 1;
                    passwordLayout.setVisibility(View.VISIBLE);
                    showPasswordLayout.setVisibility(View.VISIBLE);
                } else if (sequrty.equals("WPA/WPA2-PSK MIX")) {
                    securityType = 2;
                    passwordLayout.setVisibility(View.VISIBLE);
                    showPasswordLayout.setVisibility(View.VISIBLE);
                } else if (sequrty.equals("WPA2-PSK AES")) {
                    securityType = 4;
                    passwordLayout.setVisibility(View.VISIBLE);
                    showPasswordLayout.setVisibility(View.VISIBLE);
                }
                // Only a real change of type clears the password and unticks show-password. If the
                // initial setSelection reports the type already held, the restored password
                // survives.
                if (securityType != preSecurityType) {
                    passwordEdit.setText("");
                    passwordEdit.setSelection(passwordEdit.getText().length());
                    showPasswordCheck.setChecked(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ssidEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With Open security or a non-empty password the entry is checked: an empty SSID
                // is error 1, and a password rejected by isValidPassword is error 2, with a
                // separate message for WEP. Otherwise the entry is stored and the next screen
                // started, and the action is consumed. With no password and a secured type, focus
                // moves to the password field instead and false is returned.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    int errorCase = 0;
                    final CharSequence text = passwordEdit.getText();
                    if (securityType == 0 || !(text == null || text.toString().equals(""))) {
                        String ownEssid = ssidEdit.getText().toString();
                        if (ownEssid == null || ownEssid.equals("")) {                      // SSIDなし
                            errorCase = 1;
                        } else if (!isValidPassword(securityType, text.toString())) {        // パスワードが合わない
                            errorCase = 2;
                        }
                        switch (errorCase) {                                                        // エラー表示
                            case 1:                                                                 // ＳＳＩＤが空
                                showInputErrorDialog(R.string.easy_setup_ssid_no_select_ssid_title, R.string.easy_setup_ssid_no_select_ssid_msg);
                                break;
                            case 2:                                                                 // パスワードが合わない
                                int resId = (securityType == 1) ? R.string.easy_setup_pass_error_msg1 : R.string.easy_setup_pass_error_msg2;
                                showInputErrorDialog(R.string.easy_setup_pass_error_title, resId);
                                break;
                            case 0:                                                                 // エラーなし
                                // setPrintJob takes the SSID, the security code and the password
                                // in that order; the next screen depends on the offline state.
                                AppState.setPrintJob(ssidEdit.getText().toString(), securityType, text.toString());
                                if (!AppState.isOffline()) {                                        // ＳＣ中
                                    startFragment(PrivacyPolicyFragment.class, null);
                                } else {                                                           // オフライン
                                    startFragment(SsidChangeFragment.class, null);
                                }
                                break;
                        }
                    } else {                                                                       // キーボード出す
                        // パスワード欄にフォーカスを移してキーボードを出す
                        uiHandler = new Handler();
                        // Posted with a 10 ms delay instead of run inline, so the focus change and
                        // keyboard request happen after this editor callback has returned; the
                        // runnable first cancels any still-pending copy.
                        keyboardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                uiHandler.removeCallbacks(keyboardRunnable);
                                passwordEdit.requestFocus();
                                InputMethodManager imm = (InputMethodManager) AppState.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(passwordEdit, 0);
                            }
                        };
                        uiHandler.postDelayed(keyboardRunnable, 10);
                        return false;
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Back on key-down is always consumed. Only when not busy does it call
        // AppState.setEnabled(false) and go back through navigateWithBundle(null); other keys pass
        // through.
        ssidEdit.setOnKeyListener(new View.OnKeyListener() {                                        // ボタン画面遷移
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (!busy) {
                                AppState.setEnabled(false);
                                navigateWithBundle(null);                                     // 前画面へ
                            }
                            return true;
                    }
                }
                return false;
            }
        });

        ssidEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {                        // フォーカス変化
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) AppState.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                }
            }
        });

        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {// チェックボックス　クリック
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switches between the visible and hidden password variations on top of
                // savedInputType. The title's typeface is applied again because changing the input
                // type can change the field's typeface, and the cursor goes back to the end.
                TextView passwordTitleView = (TextView) rootView.findViewById(R.id.tv_network_password_title);
                if (isChecked) {
                    passwordEdit.setInputType(savedInputType | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordEdit.setInputType(savedInputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                passwordEdit.setTypeface(passwordTitleView.getTypeface());
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    int errorCase = 0;
                    String owSsid = ssidEdit.getText().toString();
                    // An empty SSID skips the checks entirely and falls through to moving focus to
                    // the SSID field, returning false. A non-empty SSID gets the same checks and
                    // outcomes as the SSID field's GO handler and returns true.
                    if (owSsid == null || owSsid.equals("")) {                      // SSIDなし
                        errorCase = 1;
                    } else {
                        CharSequence password = passwordEdit.getText();
                        // Unlike the SSID handler, this one checks the password even when it is
                        // empty, so WEP or a WPA type gives error 2, while Open always passes.
                        if (!isValidPassword(securityType, password.toString())) {      // パスワードが合わない
                            errorCase = 2;
                        }
                        switch (errorCase) {                                                            // エラー表示
                            case 1:                                                                         // ＳＳＩＤが空
                                showInputErrorDialog(R.string.easy_setup_ssid_no_select_ssid_title, R.string.easy_setup_ssid_no_select_ssid_msg);
                                break;
                            case 2:                                                                         // パスワードが合わない
                                int resId = (securityType == 1) ? R.string.easy_setup_pass_error_msg1 : R.string.easy_setup_pass_error_msg2;
                                showInputErrorDialog(R.string.easy_setup_pass_error_title, resId);
                                break;
                            case 0:                                                                         // エラーなし
                                AppState.setPrintJob(ssidEdit.getText().toString(), securityType, password.toString());
                                if (!AppState.isOffline()) {                                            // ＳＣ中
                                    startFragment(PrivacyPolicyFragment.class, null);
                                } else {                                                               // オフライン
                                    startFragment(SsidChangeFragment.class, null);
                                }
                                break;
                        }
                        return true;
                    }

                    // ＳＳＩＤにフォーカスを移す
                    uiHandler = new Handler();
                    keyboardRunnable = new Runnable() {
                        @Override
                        public void run() {
                            ssidEdit.requestFocus();
                            uiHandler.removeCallbacks(keyboardRunnable);
                            InputMethodManager imm = (InputMethodManager) AppState.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(ssidEdit, 0);
                        }
                    };
                    uiHandler.postDelayed(keyboardRunnable, 10);
                }
                return false;
            }
        });

        passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Same back handling as the SSID field, so back behaves alike whichever field has
                // focus.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (!busy) {
                                AppState.setEnabled(false);
                                navigateWithBundle(null);
                            }
                            return true;
                    }
                return false;
            }
        });

        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {                    // フォーカス変化
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) AppState.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                }
            }
        });

        // From here on, the callbacks registered above reach the main thread; before this,
        // sendToHandler had nothing to send to.
        fragmentHandler = new FragmentHandler(mainActivity, this);                                  // 重要 UIハンドラ メインスレッド用
        backButton = (TextView) rootView.findViewById(R.id.tv_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    AppState.setEnabled(false);
                    navigateWithBundle(null);
                }
            }
        });

        // The root can take focus in touch mode, so its key listener receives back presses that
        // neither field consumes; focus still ends on the SSID field at the end of this method.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {                                        // 戻るキー
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (!busy) {
                                AppState.setEnabled(false);
                                navigateWithBundle(null);
                            }
                            return true;
                    }
                }
                return false;
            }
        });

        // 印字可能なASCII文字のみ許可
        InputFilter filter = new InputFilter() {
            // Keeps an inserted chunk only if every character lies between '!' and '~', which is
            // printable ASCII without space; otherwise the whole chunk is dropped, so pasting "ab
            // c" inserts nothing. A deletion has an empty source, fails the one-or-more pattern
            // and returns "", so it still deletes.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String regex = "^[!-~]+$";
                if (source.toString().matches(regex)) {
                    return source;
                } else {
                    return "";
                }
            }
        };
        passwordEdit.setFilters(new InputFilter[]{filter});
        ssidEdit.setFilters(new InputFilter[]{filter});
        if (!ssidEdit.isFocused()) {
            ssidEdit.requestFocus();
        }
        return rootView;
    }

    /**
     * Open is always valid. WEP accepts 5 or 13 characters as they are, or 10 or 26 characters
     * only if they form hex pairs. The WPA types accept 3 to 63 characters, or exactly 64 hex
     * characters. Type 3 or any other value is rejected. For example, "abc" with type 2 passes,
     * "ab" fails, and a 10-character WEP key containing "zz" fails the hex check.
     */
    boolean isValidPassword(int security, String key) {
        switch (security) {
            case 0:                                                                                    // Open
                return true;
            case 1:                                                                                    // WEP
                final int len = key.length();
                if (len == 5 || len == 13) {
                    return true;
                } else if (len == 10 || len == 26) {
                    return parseHexKey(key) != null;
                } else {
                    return false;
                }
            case 2:                                                                                    // WPA/WPA2 MIX
            case 4:
                if (key.length() > 2 && key.length() < 64) {
                    return true;
                } else if (key.length() == 64) {                                                    // WPA PSK or WPA2 PSK HEX ６４文字
                    return parseHexKey(key) != null;
                } else {
                    return false;
                }
            default:
                return false;                                                                           // 該当なし
        }
    }

    /**
     * Reads the key two characters at a time. Each pair must match [0-9a-fA-F]{2} and its value is
     * appended as a char, and the first bad pair returns null. The length must be even, since
     * substring(i, i + 2) is taken for every i; isValidPassword only calls this for 10, 26 or 64
     * characters and only tests the result for null.
     */
    String parseHexKey(String key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < key.length(); i += 2) {
            String str = key.substring(i, i + 2);
            try {
                if (!str.matches("[0-9a-fA-F]{2}")) {
                    throw new NumberFormatException(str);
                }
                int x = Integer.parseInt(str, 16);
                sb.append((char) x);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return sb.toString();
    }

    /**
     * Only clears the flag; ConnectWorker tests it at the top of its outer loop.
     */
    public void stopWorker() {
        running = false;
    }

    @Override
    public void onResume() {
        // Refreshes mainActivity and shows the keyboard 100 ms later on whichever field has focus:
        // the SSID field, or else the password field. Outside offline mode it calls
        // setActivityFlag(false) and sets cancelled; onDestroy reverses both.
        super.onResume();
        Log2.debug("SsidOtherFragment", "onResume called");
        if (getMainActivity() != null) {
            mainActivity = getMainActivity();
        }
        // フォーカスのある入力欄にキーボードを出す
        uiHandler = new Handler();
        keyboardRunnable = new Runnable() {
            @Override
            public void run() {
                uiHandler.removeCallbacks(keyboardRunnable);
                InputMethodManager imm = (InputMethodManager) AppState.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(ssidEdit.isFocused() ? ssidEdit : passwordEdit, 0);
            }
        };
        uiHandler.postDelayed(keyboardRunnable, 100);
        if (!AppState.isOffline()) {
            setActivityFlag(false);
            AppState.setCancelled(true);
        }
    }

    @Override
    public void onPause() {
        // Closes every dialog and hides the keyboard, so nothing from this screen stays up while
        // it is not in front.
        super.onPause();
        Log2.debug("SsidOtherFragment", "onPause called.");
        dismissDialogs();
        InputMethodManager imm = (InputMethodManager) AppState.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug("SsidOtherFragment", "onDestroy called.");
        // Mirrors onResume: outside offline mode the activity flag is set again and cancelled is
        // cleared.
        if (!AppState.isOffline()) {
            setActivityFlag(true);
            AppState.setCancelled(false);
        }
        // Nulling the handler first makes sendToHandler drop any callback that arrives while the
        // dialogs and listeners are being torn down.
        fragmentHandler = null;
        dismissDialogs();
        releaseResources();
        System.gc();
    }


    /**
     * Runs off the main thread after CMD_START_WIFI. Every path ends by starting HomeFragment and
     * clearing running. A joined network first waits five seconds and clears saved settings, while
     * a failed join skips those steps.
     */
    class ConnectWorker implements Runnable {
        @Override
        public void run() {
            String owSsid = ssidEdit.getText().toString();
            int cnt = 0;
            int timerCount = 0;
            boolean wifiSettingFlag = true;
            while (running) {
                if (wifiSettingFlag) {
                    while (true) {
                        // Each pass reads the password field again and asks WifiNetwork to connect
                        // with the SSID captured at the start and the current securityType; a
                        // result of -1 counts as a failed request.
                        int result = wifiNetwork.connectToNetwork(mainActivity, owSsid, passwordEdit.getText().toString(), securityType, false);
                        // Failed requests are retried every 100 ms, and the sixth failure in a row
                        // (cnt reaches 6) gives up. cnt is reset whenever a request is accepted
                        // but the link is not up yet.
                        if (result == -1) {
                            Log2.debug("SsidOtherFragment", "connectWifi Error");
                            cnt++;
                            if (cnt <= 5) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            } else {
                                // Gives up: restarts scanning, clears the printer list, marks
                                // connected with a column limit of 2, dismisses any progress
                                // dialog, then falls through to the HomeFragment start.
                                Log2.debug("SsidOtherFragment", "connection Change A false");
                                startScan();
                                mainActivity.clearPrinters();
                                AppState.setConnected(true);
                                AppState.setColumnLimit(2);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        } else {
                            // After an accepted request it waits one second and checks whether
                            // that SSID is connected. A miss sends the request again, so up to 21
                            // one-second checks run before the 21st miss (timerCount 21 > 20)
                            // gives up; failed requests do not add to timerCount.
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            timerCount++;
                            if (wifiNetwork.isWifiConnected(mainActivity, owSsid)) {
                                Log2.debug("SsidOtherFragment", "connection Change : " + owSsid);
                                cnt = 0;
                                wifiSettingFlag = false;
                                break;
                            } else if (timerCount > 20) {
                                Log2.debug("SsidOtherFragment", "connection Change B false");
                                startScan();
                                mainActivity.clearPrinters();
                                AppState.setConnected(true);
                                AppState.setColumnLimit(2);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            } else {
                                cnt = 0;
                                continue;
                            }
                        }
                        // Reached only from the two give-up branches; the connected branch breaks
                        // out before this.
                        startFragment(HomeFragment.class, null);
                        running = false;
                        return;
                    }
                }
                // Connected path: waits 50 × 100 ms = 5 s before scanning again.
                for (cnt = 0; cnt < 50; cnt++) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }                                   // 間隔
                }
                startScan();
                mainActivity.clearPrinters();                                                       // ひとまずクリア
                // Clears the saved strings under keys 23 and 24 and sets int key 24 to -1 before
                // marking the state connected and leaving for HomeFragment.
                SettingsManager2 settings = SettingsManager2.getInstance();
                settings.saveString(23, null);
                settings.saveString(24, null);
                settings.saveInt(24, -1);
                AppState.setConnected(true);
                AppState.setColumnLimit(2);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                running = false;
                startFragment(HomeFragment.class, null);
                return;
            }
        }
    }
}
