/*
 * Drives the screen that collects the password for a network whose name and security mode come
 * from AppState, and validates it before moving to the next setup screen. onCreateView builds the
 * views, restores a saved password and registers listeners on the DialogController, ImageDialog
 * and NpaCommand singletons. Their callbacks only post Messages; FragmentHandler handles them on
 * the thread that created it, showing error or cancel dialogs or starting ConnectRunnable on a
 * worker thread. ConnectRunnable retries the Wi-Fi join, then resets app state and returns to
 * HomeFragment. onDestroy nulls the handler first, then dismisses dialogs and unregisters the
 * NpaCommand callback.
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
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.SearchPrinter;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 本製品用プリンタのSSID、パスワード選択画面
 */

public class SsidSetFragment extends BaseFragment {
    /**
     * Handler for UI messages
     */
    private static class FragmentHandler extends Handler {
        /**
         * Weak references let a queued message outlive the screen without keeping the activity or
         * fragment in memory; once either is collected, handleMessage drops the message.
         */
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<SsidSetFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, SsidSetFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            SsidSetFragment fragment = fragmentRef.get();

            if (activity == null || fragment == null) {
                return;
            }
            Log2.debug(TAG, "FragmentHandler.handleMessage() msg.what=" + msg.what);
            switch (msg.what) {
                case MSG_ERROR:
                    // Error state 0 only closes a dialog already on screen. Any other state
                    // replaces the dialog, so the view that DialogController binds always reflects
                    // its newest state.
                    if (fragment.errorHelper != null && fragment.errorHelper.getState() == 0) {
                        if (fragment.errorDialog != null) {
                            fragment.errorHelper.dismissDialog();
                            fragment.errorDialog = null;
                        }
                    } else if (fragment.errorHelper != null) {
                        if (fragment.errorDialog != null) {
                            fragment.errorHelper.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        fragment.showErrorFragmentDialog17();
                    }
                    break;
                case MSG_RESET_POWERMGT:
                    // Resets the selected index and closes the error dialog after any button in it
                    // is pressed, before errorListener decides where to navigate.
                    AppState.setSelectedIndex(0);
                    if (fragment.errorHelper != null) {
                        fragment.errorHelper.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;
                case MSG_DM_DISMISS:
                    if (fragment.scanManager != null) {
                        fragment.scanManager.dismiss();
                    }
                    break;
                case MSG_NPADLESASY:
                    // Empties the NpaCommand queue before adding the two subscription commands, so
                    // earlier requests are not sent along with them. The cancel dialog is then
                    // shown, and its only button finishes the activity.
                    AppState.setColumnLimit(5);
                    if (fragment.setupManager == null) {
                        fragment.setupManager = NpaCommand.getInstance();
                    }
                    fragment.setupManager.clearCommandQueue();
                    fragment.setupManager.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
                    fragment.setupManager.queueSubscriptionCommand(144, 8, fragment.getErrorMessage());
                    fragment.showEasySetupCancelDialog();
                    break;
                case MSG_CONNECT_WIFI:
                    // スキャンストップ
                    if (fragment.setupManager == null) {
                        fragment.setupManager = NpaCommand.getInstance();
                    }
                    fragment.setupManager.stop();
                    fragment.clearError();
                    SearchPrinter.getInstance().setSsid(null);
                    fragment.connectThread = new Thread(fragment.new ConnectRunnable());
                    fragment.connectThread.start();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * ssid connect thread
     */
    class ConnectRunnable implements Runnable {
        @Override
        public void run() {
            // The SSID is read once, but the password is re-read from the field on every attempt.
            String ssid = ssidText.getText().toString();
            // countA counts consecutive failed connect calls and countB counts one-second checks
            // after a successful call. The outer loop runs again only if running is still true
            // after the wait below.
            int countA = 0;
            int countB = 0;
            boolean connecting = true;
            while (running) {
                while (connecting) {
                    // 接続処理
                    if (wifiHelper.connectToNetwork(activity, ssid, passwordEdit.getText().toString(),
                            securityMode, false) == -1) {
                        // 接続失敗
                        Log2.debug(TAG, "connectWifi Error");
                        // Fails are retried 100 ms apart. countA reaches 6 on the sixth failure in
                        // a row, which skips the retry and gives up.
                        countA++;
                        // 5回までリトライ
                        if (countA <= 5) {
                            // 100msec待機
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        // Gives up: scanning restarts, the printer list is cleared and the
                        // progress dialog is closed. Control then falls through to the
                        // HomeFragment navigation after this if/else.
                        Log2.debug(TAG, "connection Change A false");
                        startScan();
                        activity.clearPrinters();
                        AppState.setConnected(true);
                        AppState.setColumnLimit(2);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } else {
                        // 接続成功

                        try {
                            // Waits one second so the network can come up before its state is
                            // checked.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // While the network is not up yet, each check resets countA and calls
                        // connectToNetwork again. After 51 checks, roughly 51 seconds, countB
                        // exceeds 50 and the attempt is abandoned.
                        countB++;

                        // 接続確認
                        if (wifiHelper.isWifiConnected(activity, ssid)) {
                            Log2.debug(TAG, "connection Change : " + ssid);
                            countA = 0;
                            // Clearing connecting ends the inner loop and moves on to the fixed
                            // wait below.
                            connecting = false;
                            continue;
                        }
                        if (countB <= 50) {
                            countA = 0;
                            continue;
                        }
                        Log2.debug(TAG, "connection Change B false");
                        startScan();
                        activity.clearPrinters();
                        AppState.setConnected(true);
                        AppState.setColumnLimit(2);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                    // Reached only when an attempt is abandoned. running is cleared and the method
                    // returns, so the success cleanup below does not run.
                    startFragment(HomeFragment.class, null);
                    running = false;
                    return;
                }
                // 5秒待機
                for (int i = 0; i < 50; i++) {
                    // The 50 sleeps of 100 ms give a five-second pause after the connection is
                    // confirmed.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                startScan();
                activity.clearPrinters();
                // Clears the stored values under SettingsManager2 keys 23 and 24 before the app
                // returns to HomeFragment.
                SettingsManager2 sm = SettingsManager2.getInstance();
                sm.saveString(23, null);
                sm.saveString(24, null);
                sm.saveInt(24, -1);
                AppState.setConnected(true);
                AppState.setColumnLimit(2);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Clearing running ends the outer loop once startFragment returns, so the success
                // path runs only once.
                running = false;
                startFragment(HomeFragment.class, null);
            }
        }
    }

    /**
     * Can be recreated lazily by showEasySetupCancelDialog when it is null.
     */
    View rootView = null;

    private final static String TAG = "SsidSetFragment";

    private MainActivity activity = null;
    private FragmentHandler handler = null;

    /**
     * Message codes shared by the listeners and FragmentHandler. Each value must stay unique, or
     * handleMessage would run the wrong case.
     */
    static final int MSG_ERROR = 1;
    static final int MSG_RESET_POWERMGT = 3;
    static final int MSG_DM_DISMISS = 5;
    static final int MSG_NPADLESASY = 6;
    static final int MSG_CONNECT_WIFI = 4;

    private WifiNetwork wifiHelper;

    private Runnable showKeyboardTask;

    // UI

    private float baseTextSize;

    private TextView ssidText;

    /**
     * Security mode of the selected network, taken from AppState in onCreateView. It picks the
     * password rules in isValidPassword, the error text and whether the password fields are shown
     * (any value but 0).
     */
    private int securityMode;

    private EditText passwordEdit;

    private CheckBox showPasswordCheck;

    private AlertDialog errorDialog = null;
    private Thread workerThread = null;
    private boolean busy = false;

    /**
     * Input type the layout gave the password field. Both password variations are added on top of
     * it, so other flags from the layout are kept.
     */
    private int inputTypeBase;

    private LinearLayout passwordLayout;
    private LinearLayout showPasswordLayout;
    private TextView backButton;
    private TextView btHintText;
    private TextView btOtherText;
    private ImageView btOtherIcon, btHintIcon;
    /**
     * Shared DialogController whose listener is replaced with errorListener in onCreateView.
     */
    DialogController errorHelper = null;
    LayoutInflater inflater = null;
    ViewGroup container = null;
    ImageDialog scanManager = null;
    ProgressDialog progressDialog = null;
    private Handler mainHandler = null;

    private LinearLayout settingLayout;
    private LinearLayout connectingLayout;
    /**
     * Worker started for MSG_CONNECT_WIFI. releaseResources only clears running and drops this
     * reference; the thread is neither interrupted nor joined.
     */
    private Thread connectThread = null;

    /**
     * Loop flag read by ConnectRunnable from the worker thread and cleared by isPaused, by the
     * runnable itself and indirectly by onDestroy.
     */
    private boolean running = true;

    /**
     * While true, the back key, the other-network icon and the back button do nothing.
     */
    private boolean inputLocked = false;

    /**
     * キャンセルダイアログを表示中の場合、対象のダイアログへの参照
     */
    AlertDialog cancelDialog = null;

    /**
     * Created in onCreateView and set to null by releaseResources. Handler cases fetch it again
     * from NpaCommand.getInstance if it is null.
     */
    NpaCommand setupManager = null;

    /**
     * Callbacks only post messages, so all dialog work is done in FragmentHandler. Calls that
     * arrive after onDestroy are dropped because handler is then null.
     */
    DialogController.ErrorListener errorListener = new DialogController.ErrorListener() {
        @Override
        public void onStateChanged() {
            Message msg = Message.obtain();
            msg.what = MSG_ERROR;
            postToHandler(msg);
        }

        @Override
        public void onButtonClicked(int positive, int styleId) {
            Message msg = Message.obtain();
            msg.what = MSG_RESET_POWERMGT;
            postToHandler(msg);
            Class<? extends BaseFragment> nextFragment = null;
            // Only dialogs with style 1 navigate. Button 0 restarts and then stops scanning before
            // moving to BootFragment. Button 1 sets the activity flag and refreshes status, and
            // the screen stays as it is.
            if (styleId == 1) {
                switch (positive) {
                    case 0:
                        startScan();
                        stopScan();
                        nextFragment = BootFragment.class;
                        break;
                    case 1:
                        setActivityFlag(true);
                        refreshStatus();
                        break;
                    default:
                        break;
                }
            }
            // Other style or button values only dismiss the dialog through MSG_RESET_POWERMGT.
            if (nextFragment != null) {
                startFragment(nextFragment, null);
            }
        }
    };

    /**
     * Any selection in the shared image dialog only posts a request to close it.
     */
    ImageDialog.Callback scanListener = new ImageDialog.Callback() {
        @Override
        public void onSelect(int which) {
            Message msg = Message.obtain();
            msg.what = MSG_DM_DISMISS;
            postToHandler(msg);
        }
    };

    /**
     * Only events whose path maps to id 8 through ControlPath are acted on, by posting
     * MSG_NPADLESASY. Responses are ignored.
     */
    NpaCommand.NpaCallback setupListener = new NpaCommand.NpaCallback() {
        @Override
        public void onEvent(String path, String value) {
            int nType = ControlPath.pathToId(path);
            Message msg1;
            switch (nType) {
                case 8:
                    msg1 = Message.obtain();
                    msg1.what = MSG_NPADLESASY;
                    postToHandler(msg1);
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onResponse(int status, String[] path, int[] value, boolean[] current) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup p_container,
            Bundle savedInstanceState) {
        Log2.debug(TAG, "onCreateView called.");
        // GC
        System.gc();
        // The activity, Wi-Fi helper, inflater and container are stored before anything else,
        // because later dialogs and the worker thread use them.
        activity = getMainActivity();
        wifiHelper = WifiNetwork.getInstance(activity);
        this.inflater = inflater;
        this.container = p_container;

        // The shared dialog helpers and NpaCommand get this screen's listeners here; onDestroy
        // removes only the NpaCommand callback.
        errorHelper = DialogController.getInstance();
        errorHelper.setListener(errorListener);
        scanManager = ImageDialog.getInstance();
        scanManager.setListener(scanListener);

        rootView = inflater.inflate(R.layout.fragment_ssid_set, container, false);

        setupManager = NpaCommand.getInstance();
        setupManager.addCallback(setupListener);

        settingLayout = (LinearLayout) rootView.findViewById(R.id.ll_setting);
        connectingLayout = (LinearLayout) rootView.findViewById(R.id.ll_connecting);
        // The connecting panel starts hidden; only the settings panel is shown.
        connectingLayout.setVisibility(View.INVISIBLE);

        ssidText = (TextView) rootView.findViewById(R.id.tv_network_ssid);
        passwordEdit = (EditText) rootView.findViewById(R.id.et_network_password);
        showPasswordCheck = (CheckBox) rootView.findViewById(R.id.cb_network_showpassword);

        btOtherText = (TextView) rootView.findViewById(R.id.tv_bt_other);
        btHintText = (TextView) rootView.findViewById(R.id.tv_bt_hint);
        btOtherIcon = (ImageView) rootView.findViewById(R.id.iv_bt_other);
        btHintIcon = (ImageView) rootView.findViewById(R.id.iv_bt_hint);

        securityMode = 0;
        // The field starts masked. The show-password checkbox switches between this type and a
        // visible one built on the same base.
        inputTypeBase = passwordEdit.getInputType();
        passwordEdit.setInputType(inputTypeBase | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        TextView easysetupTitle = (TextView) rootView.findViewById(R.id.tv_easy_setup_title);
        TextView ssidTitle = (TextView) rootView.findViewById(R.id.tv_network_ssid_title);
        TextView passwordTitle = (TextView) rootView.findViewById(R.id.tv_network_password_title);
        TextView easysetuptext1 = (TextView) rootView.findViewById(R.id.easysetup_text1);

        // While offline the screen changes an existing network setting, so the title and the
        // closing text change and the setup progress row is removed.
        if (!AppState.isOffline()) {
            easysetupTitle.setText(R.string.easysetup);
        } else { //ネットワーク設定変更
            easysetupTitle.setText(R.string.net_and_pass);

            LinearLayout easySetupProgress = (LinearLayout) rootView
                    .findViewById(R.id.ll_easysetup_progress);
            easysetuptext1.setText(R.string.network_change_finish);
            easySetupProgress.setVisibility(View.GONE);
        }

        // The derived size uses the title's size before the title itself is enlarged. Example: a
        // 28 px title gives 3 × (28 + 12) / 5 = 24 px, then times getScale().
        float clickableTextSize = 3f * (easysetupTitle.getTextSize() + 12f) / 5f;
        baseTextSize = easysetupTitle.getTextSize() * getScale();
        // The title is set to scale × (original size + 12); 28 px at scale 1 becomes 40 px.
        easysetupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale()
                * (easysetupTitle.getTextSize() + 12f));
        ssidTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getScale() * clickableTextSize));
        ssidText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * clickableTextSize);
        passwordTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * clickableTextSize);
        passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * clickableTextSize);
        passwordEdit.setTypeface(passwordTitle.getTypeface());
        showPasswordCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * clickableTextSize);
        easysetuptext1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * clickableTextSize);
        btOtherText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * clickableTextSize);
        btHintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * clickableTextSize);
        AppUtils.applyRoundBorderOnLayout(btOtherText, getResources().getColor(R.color.brand_trade));
        AppUtils.applyRoundBorderOnLayout(btHintText, getResources().getColor(R.color.brand_trade));

        TextView progressText1 = (TextView) rootView.findViewById(R.id.progress_text1);
        TextView progressText2 = (TextView) rootView.findViewById(R.id.progress_text2);
        TextView progressText3 = (TextView) rootView.findViewById(R.id.progress_text3);
        progressText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getScale() * clickableTextSize));
        progressText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getScale() * clickableTextSize));
        progressText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getScale() * clickableTextSize));

        backButton = (TextView) rootView.findViewById(R.id.tv_backbtn);

        // The network name and security mode come from AppState's last-error slot and code. The
        // checkbox and listeners rely on this order.
        ssidText.setText(AppState.getLastError());
        securityMode = AppState.getLastErrorCode();
        ArrayList<String> titleList = AppState.getAlertTitles();
        ArrayList<String> messageList = AppState.getAlertMessages();
        // A saved password is found by matching the network name against the alert titles, and is
        // taken from the message at the same index. Without saved titles the print destination is
        // used, if set.
        if (titleList != null) {
            for (int i = 0; i < titleList.size(); i++) {
                if (titleList.get(i).equals(AppState.getLastError())) {
                    passwordEdit.setText(messageList.get(i));
                    break;
                }
            }
        } else if (AppState.getPrintDestination() != null) {
            passwordEdit.setText(AppState.getPrintDestination());
        }

        // Accepts an insertion only if every character lies between '!' and '~' (printable ASCII
        // without space). Otherwise the whole insertion is dropped: pasting "ab c" adds nothing.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                String addText = source.toString();
                if (addText.matches("^[!-~]+$")) {
                    return source;
                } else {
                    return "";
                }
            }
        };

        InputFilter[] filters = new InputFilter[] {
                filter,
        };
        passwordEdit.setFilters(filters);

        passwordLayout = (LinearLayout) rootView.findViewById(R.id.ll_network_password);
        showPasswordLayout = (LinearLayout) rootView.findViewById(R.id.ll_network_showpassword);
        // With mode 0 no password is needed, so the job is stored with an empty password and the
        // screen moves on at once. Any other mode shows the password fields.
        switch (securityMode) {
            case 0: {
                AppState.setPrintJob(ssidText.getText().toString(), securityMode, "");
                Class nextFragment;
                if (!AppState.isOffline()) {
                    nextFragment = PrivacyPolicyFragment.class;
                } else {
                    nextFragment = SsidChangeFragment.class;
                }
                startFragment(nextFragment, null);
                break;
            }
            default: {
                // パスワード入力欄を表示
                passwordLayout.setVisibility(View.VISIBLE);
                showPasswordLayout.setVisibility(View.VISIBLE);
                break;
            }
        }

        // パスワード表示のチェック
        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // Changing the input type resets the typeface and cursor. The title's typeface is
                // applied again and the cursor is put back at the end of the text.
                TextView passwordTitle = (TextView) rootView
                        .findViewById(R.id.tv_network_password_title);
                if (arg1) {
                    // チェックあり
                    passwordEdit
                            .setInputType(inputTypeBase | InputType.TYPE_TEXT_VARIATION_PASSWORD
                                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    // チェックなし
                    passwordEdit.setInputType(inputTypeBase | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                passwordEdit.setTypeface(passwordTitle.getTypeface());
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });

        passwordEdit
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the Go action is handled, and it consumes the event. Other actions
                        // return false so the editor's default handling runs.
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            CharSequence pass;
                            final int PASS_OK = 0;
                            final int NO_SSID = 1;
                            final int NO_PASS = 2;
                            int result = PASS_OK;
                            handled = true;
                            pass = passwordEdit.getText();
                            // パスワードのチェック
                            String sid = null;
                            // The result stays PASS_OK unless isValidPassword rejects the password
                            // for the current mode.
                            if (!isValidPassword(securityMode, pass.toString())) {
                                result = NO_PASS;
                            }

                            AlertDialog.Builder builder;
                            switch (result) {
                                case PASS_OK:
                                    // A valid password is stored with the network name and mode.
                                    // The next screen is the privacy policy when online and the
                                    // network-change screen when offline, the same choice as for
                                    // mode 0.
                                    AppState.setPrintJob(ssidText.getText().toString(),
                                            securityMode, pass.toString());
                                    Class nextFragment;
                                    if (!AppState.isOffline()) {
                                        nextFragment = PrivacyPolicyFragment.class;
                                    } else {
                                        nextFragment = SsidChangeFragment.class;
                                    }
                                    startFragment(nextFragment, null);
                                    break;
                                case NO_PASS:
                                    // Mode 1 and modes 2 and 4 each get their own message. For any
                                    // other mode sid stays null, and the dialog has a title but no
                                    // message.
                                    switch (securityMode) {
                                        case 1: {
                                            sid = activity.getString(R.string.easy_setup_pass_error_msg1);
                                            break;
                                        }
                                        case 2:
                                        case 4: {
                                            sid = activity.getString(R.string.easy_setup_pass_error_msg2);
                                            break;
                                        }
                                        default:
                                            break;
                                    }

                                    builder = new AlertDialog.Builder(
                                            activity)
                                            .setTitle(R.string.easy_setup_pass_error_title)
                                            .setMessage(sid);
                                    builder.setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                }
                                            }).show();
                                    break;
                                case NO_SSID:
                                    builder = new AlertDialog.Builder(
                                            activity
                                    )
                                            .setTitle(R.string.easy_setup_ssid_no_select_ssid_title)
                                            .setMessage(
                                                    R.string.easy_setup_ssid_no_select_ssid_msg);
                                    builder.setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                }
                                            }).show();
                                    break;
                                default:
                                    break;
                            }
                        }
                        return handled;
                    }
                });

        passwordEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key is always consumed. It does nothing while the back button is
                // hidden; otherwise it goes through navigateWithBundle unless input is locked.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (backButton.getVisibility() != View.VISIBLE) {
                            return true;
                        }

                        if (!inputLocked) {
                            AppState.setEnabled(false);
                            navigateWithBundle(null);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        passwordEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) AppState.getMainActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                }
            }
        });

        // The other-network icon navigates the same way as the password field's back key.
        btOtherIcon.setClickable(true);
        btOtherIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!inputLocked) {
                    AppState.setEnabled(false);
                    navigateWithBundle(null);
                }
            }
        });

        btHintIcon.setClickable(true);
        btHintIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(HelpFragment.class, null);
            }
        });

        // Created after all listeners are set up and set to null in onDestroy. postToHandler drops
        // messages when it is null.
        handler = new FragmentHandler(activity, this);

        // 戻るボタンの文字サイズ
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale()
                * backButton.getTextSize());
        // 戻るボタン
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!inputLocked) {
                    AppState.setEnabled(false);
                    startFragment(SsidListFragment.class, null);
                }
            }
        });
        // The back button starts hidden, so both back-key listeners ignore the key until something
        // makes it visible.
        backButton.setVisibility(View.INVISIBLE);

        // 端末のBackKeyを受け付けるようにするための処理
        rootView.setFocusableInTouchMode(true);
        // The root view needs focus in touch mode to receive the back key when the password field
        // does not have focus.
        rootView.requestFocus();
        rootView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // On the root view the back key returns to SsidListFragment, the same
                        // target as the back button.
                        if (backButton.getVisibility() != View.VISIBLE) {
                            return true;
                        }

                        if (!inputLocked) {
                            AppState.setEnabled(false);
                            startFragment(SsidListFragment.class, null);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Checks only the length, and the hex form where needed, for the given mode. Mode 0 accepts
     * anything, and modes other than 0, 1, 2 and 4 accept nothing.
     */
    boolean isValidPassword(int securityMode, String password) {
        switch (securityMode) {
            case 0:
                return true;
            case 1: {
                // Mode 1: 5 or 13 characters pass as they are. 10 or 26 characters must be all
                // hex, e.g. "0123456789" passes and "012345678z" fails. Any other length fails.
                int plen = password.length();
                if (plen == 5) {
                    return true;
                } else if (plen != 10) {
                    // && binds tighter than ||, so 13 characters pass without a hex check and 26
                    // characters need one.
                    if (plen == 13
                            || plen == 26 && hexToString(password) != null) {
                        return true;
                    }
                    return false;
                } else if (hexToString(password) != null) {
                    return true;
                } else {
                    return false;
                }
            }
            case 2:
            case 4: {
                // 文字数チェック
                int count = password.length();
                // Modes 2 and 4: 3 to 63 characters pass as they are, and exactly 64 must be all
                // hex. 2 or 65 characters fail.
                if (count > 2 && count < 64 || count == 64 && hexToString(password) != null) {
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    // 16進数の文字列をASCII形式の文字列に変換する
    String hexToString(String hex) {
        // Reads two characters at a time, so callers pass only even lengths (10, 26 and 64 here).
        // Returns null at the first pair that is not hex. Example: "4142" gives "AB".
        StringBuilder sb = new StringBuilder();
        int tmp;
        for (int i = 0; i < hex.length(); i = i + 2) {
            boolean output = false;
            String wk = hex.substring(i, i + 2);
            try {
                // The regex rejects pairs that parseInt alone would accept, such as "+1", so a
                // sign cannot pass as hex.
                if (!wk.matches("[0-9a-fA-F]{2}")) {
                    throw new NumberFormatException(wk);
                }
                tmp = Integer.parseInt(wk, 16);
                // ASCII コードの範囲内で文字列を生成
                sb.append((char) tmp);
            } catch (NumberFormatException e) {
                output = true;
            }
            if (output) {
                return null;
            }
        }

        return sb.toString();
    }

    /**
     * stop thread
     */
    public void isPaused() {
        // Only clears the loop flag. The connect thread keeps running until its outer loop checks
        // the flag again.
        running = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log2.debug(TAG, "onResume called");
        // The stored activity is refreshed only when one is attached, so a null result never
        // replaces the existing reference.
        if (getMainActivity() != null) {
            activity = getMainActivity();
        }
        // A password is needed, so the field gets focus. The keyboard is opened 100 ms later,
        // after the view can accept it.
        if (securityMode != 0) {
            if (!passwordEdit.isFocused()) {
                passwordEdit.requestFocus();
            }
            mainHandler = new Handler();
            showKeyboardTask = new Runnable() {

                @Override
                public void run() {
                    // The task removes its own pending posts before opening the keyboard, so a
                    // repeated post runs only once.
                    mainHandler.removeCallbacks(showKeyboardTask);
                    InputMethodManager imm = (InputMethodManager) AppState.getMainActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(passwordEdit, 0);
                }
            };
            mainHandler.postDelayed(showKeyboardTask, 100);
        }
        // When online, the activity flag is cleared and AppState marked cancelled while this
        // screen is shown; onDestroy reverses both.
        if (!AppState.isOffline()) {
            setActivityFlag(false);
            AppState.setCancelled(true);
        }
    }

    @Override
    public void onPause() {
        // Hides the keyboard with the root view's window token before another screen takes over,
        // so it does not stay open.
        super.onPause();
        Log2.debug(TAG, "onPause called.");
        // 他の画面に遷移する前にキーボードを非表示に
        InputMethodManager imm = (InputMethodManager) AppState.getMainActivity()
                .getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(TAG, "onDestroy called.");
        // Online state is restored first. Then the handler is nulled, so listener callbacks that
        // arrive during teardown post nothing. Dialogs are closed and listeners released after
        // that.
        if (!AppState.isOffline()) {
            setActivityFlag(true);
            AppState.setCancelled(false);
        }
        // メインHandler初期化
        handler = null;
        // ダイアログ削除
        dismissDialogs();
        // リソース開放
        releaseResources();
        // GC
        System.gc();

    }

    /**
     * Always returns false, whether or not the message was sent.
     */
    private boolean postToHandler(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        }
        return false;
    }

    /**
     * ダイアログを削除する
     */
    private void dismissDialogs() {

        // エラークラス削除
        if (errorHelper != null) {
            // The shared helper closes its own dialog. The local reference is cleared separately,
            // so showErrorFragmentDialog17 builds a new dialog next time.
            errorHelper.dismissDialog();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }
    }

    private void releaseResources() {
        // Unregisters the NpaCommand callback so later events no longer reach this destroyed
        // screen.
        if (setupManager != null) {
            setupManager.removeCallback(setupListener);
            setupManager = null;
        }
        if (connectThread != null) {
            isPaused();
            connectThread = null;
        }
    }

    /**
     * イージーセットアップキャンセルダイアログを表示する
     */
    private void showEasySetupCancelDialog() {
        Log2.debug(TAG, "showEasySetupCancelEndDialog() called.");
        // A non-null cancelDialog means it is on screen, so a second event does not stack another
        // copy.
        if (cancelDialog == null) {
            // rootView may be gone by the time the handler runs, so it is inflated again to
            // provide the parent for the dialog layout.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_ssid_set, container,
                        false);
            }
            ViewGroup root = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            // With a parent given, inflate attaches the layout and returns that parent, so the
            // title and message are found in it.
            View view = inflater.inflate(R.layout.custom_alert, root);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView message = (TextView) view.findViewById(R.id.message);
            // The title is 1.25 times the message size; a 16 px message gives a 20 px title.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (float) (message.getTextSize() * 1.25));
            title.setGravity(Gravity.CENTER);
            title.setText(R.string.easy_setup_cancel_title);
            message.setGravity(Gravity.LEFT);
            MainActivity.Printer currentPrinter = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
            // The no-LCD message is used only when a printer is selected and it reports that it is
            // not available.
            if (currentPrinter == null || currentPrinter.isAvailable()) {
                message.setText(R.string.easy_setup_cancel_msg);
            } else {
                message.setText(R.string.easy_setup_cancel_msg_no_lcd);
            }

            // The dialog cannot be cancelled, so only OK closes it. OK clears the reference and
            // finishes the activity after 500 ms.
            cancelDialog = new AlertDialog.Builder(activity).setView(view)
                    .setCancelable(false)
                    .setPositiveButton(
                            activity.getResources().getText(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    cancelDialog = null;

                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.finish();
                                        }
                                    }, 500);
                                }
                            }).show();
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    /**
     * 標準のエラーダイアログ表示
     */
    private void showErrorFragmentDialog17() {
        Log2.debug(TAG, "showErrorFragmentDialog() called.");

        // Only one error dialog exists at a time. The shared helper fills the inflated view and
        // shows the dialog, and later messages replace it through FragmentHandler.
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity);
            View view = inflater.inflate(R.layout.fragment_error, container, false);
            builder.setView(errorHelper.bindViews(view));
            errorDialog = builder.create();
            errorHelper.showDialog(errorDialog);
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }
}
