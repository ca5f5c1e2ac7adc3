/*
 * Shows a screen for reading and changing a proxy setting (on/off switch, address, port) that
 * lives on a device reached through the shared NpaCommand queue. onCreateView hides the setting
 * panels, shows a progress dialog and queues command 100. A response with ID 24 is split into
 * settingValues, and the saved* baseline and the input fields are filled from it. The set button
 * checks the input against that baseline, shows a progress dialog with a 20-second timer and
 * queues command 104. A response with ID 54, or the timer, then leads to a success dialog that
 * closes itself or a failure dialog. Callbacks and timer tasks report only by posting messages to
 * FragmentHandler, so every dialog and view change happens on the thread that created it, and
 * onPause and onDestroy cancel the dialogs and timers.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ProxySettingFragment class.
 */

public class ProxySettingFragment extends BaseFragment {
    private final static String TAG = "ProxySettingFragment";
    /**
     * Fallback port for parsePort whenever the port text is null or is not an integer, and the
     * initial value of savedPort and pendingPort.
     */
    private final int defaultPort = 8080;

    /**
     * Inclusive bounds of a valid port. validateSettings rejects an enabled setting outside them,
     * and the send step writes an empty port for a value outside them.
     */
    private final int minPort = 1;
    private final int maxPort = 65535;
    /**
     * Shared controller for the connection error dialog. onCreateView registers connectionListener
     * on it, and releaseViews detaches the listener again.
     */
    DialogController connectionController = null;
    LayoutInflater inflater = null;

    ViewGroup container = null;
    private MainActivity activity = null;
    private SettingsManager2 settingsRepository = null;
    private WifiNetwork networkUtils = null;
    private View contentView = null;
    private float baseTextSize = 0;
    private FragmentHandler handler = null;
    private Thread workerThread = null;
    private boolean isBusy = false;
    private DirectTimer networkWatcher;
    private DirectTimerHandler directHandler = null;

    private ImageView switchImage = null;
    private TextView switchLabel = null;
    /**
     * State of the on/off switch as currently shown. It is loaded from the device in isPaused and
     * flipped by each tap on the switch image, but it is only sent when the set button passes
     * validation.
     */
    private boolean proxyEnabled = false;
    /**
     * Written by the command callback and read by isPaused only after the callback's message has
     * gone through the handler, so the split values are complete before any field is filled.
     */
    private String[] settingValues = null;

    private EditText addressInput;
    private EditText portInput;
    private View rootView;
    /**
     * The saved* fields hold the values last read from the device and are the baseline that
     * validateSettings compares against. The pending* fields hold what the set button last sent.
     * Field initializers run in order, so these start as false, null and 8080, and onCreateView
     * resets them to the same values.
     */
    private boolean savedEnabled = proxyEnabled;
    private boolean pendingEnabled = savedEnabled;
    private String savedAddress = null;
    private String pendingAddress = savedAddress;
    private int savedPort = defaultPort;
    private int pendingPort = savedPort;
    /**
     * Progress dialog shown while a save is outstanding. nowTimer runs alongside it and fails the
     * save if it is still open after timeoutMillis.
     */
    private ProgressDialog nowDialog = null;
    /**
     * Progress dialog shown from view creation until the settings response arrives or the user
     * cancels.
     */
    private ProgressDialog getSettingDialog = null;
    private AlertDialog errorDialog = null;

    /**
     * Holds either the success or the failure result dialog. While one is showing, neither show
     * method creates another.
     */
    private AlertDialog resultDialog = null;
    private AlertDialog directTimeoutDialog = null;
    private Timer nowTimer = null;
    private Timer resultTimer = null;
    /**
     * Save timeout: 20 * 1000 = 20000 ms.
     */
    private final int timeoutMillis = 20 * 1000;
    /**
     * Time the success dialog stays up before the screen navigates back: 4 * 1000 = 4000 ms.
     */
    private final int resultDelayMillis = 4 * 1000;
    /**
     * Shared command queue that commandListener is added to in onCreateView and removed from in
     * releaseViews.
     */
    NpaCommand commander = null;
    /*
     * This object allows you to receive notifications from the dialog.
     */
    DialogController.ErrorListener connectionListener = new DialogController.ErrorListener() {
        @Override
        public void onStateChanged() {
            // The dialog callback only posts a message. FragmentHandler then decides whether to
            // close the error dialog or rebuild it.
            Message msg = Message.obtain();
            msg.what = FragmentHandler.MSG_CONNECTION_CHANGED;
            postMessage(msg);
        }

        @Override
        public void onButtonClicked(int which, int when) {
            // Stays null unless button 0 is chosen with when == 1, so most clicks only dismiss the
            // dialog.
            Class<BootFragment> jump = null;

            Message msg = Message.obtain();
            // The dismiss message is queued for every click, before any button-specific action and
            // before any fragment switch.
            msg.what = FragmentHandler.MSG_DIALOG_DISMISS;
            postMessage(msg);


            // Only when == 1 triggers an action. For example, which == 0 runs startScan then
            // stopScan and goes to BootFragment, and which == 1 sets the activity flag and
            // refreshes the status while staying on this screen.
            if (when == 1) {
                switch (which) {
                    case 0:
                        startScan();
                        stopScan();
                        jump = BootFragment.class;
                        break;

                    case 1:
                        setActivityFlag(true);
                        refreshStatus();
                        break;
                }
            }

            // The fragment switch happens last, after the dismiss message is already queued.
            if (jump != null) {
                startFragment(jump, null);
            }
        }
    };
    // Callback of the command queue control class.
    NpaCommand.NpaCallback commandListener = new NpaCommand.NpaCallback() {
        /*
         * Called when this application receives a response from the printer.
         *
         * @param cmd The reception command ID.
         * @param responses The parameter array which each response command has.
         * @param errors The parameter array which a notification command has.
         * @param flags true(success) / false(failure)
         */
        @Override
        public void onResponse(int cmd, String[] responses, int[] errors,
                               boolean[] flags) {
            Message msg;
            // Only response IDs 24 and 54 are handled; any other ID is ignored.
            switch (cmd) {
                case 24:
                    settingValues = responses[0].split(",", 6);
                    msg = Message.obtain();
                    msg.what = FragmentHandler.MSG_PROXY_SETTING_RECEIVED_FLAG;
                    postMessage(msg);
                    break;

                case 54:
                    msg = Message.obtain();
                    // The first flag decides the outcome. Both outcomes go through the handler,
                    // which also cancels the save timeout.
                    if (flags[0]) {
                        msg.what = FragmentHandler.MSG_SAVE_SETTING_FLAG;
                    } else {
                        msg.what = FragmentHandler.MSG_SAVE_SETTINGS_FAILED_FLAG;
                    }
                    postMessage(msg);
                    break;
            }
        }

        @Override
        public void onEvent(String event, String details) {
        }
    };

    /*
     * Constructor.
     */
    public ProxySettingFragment() {
        // Sets the tag field inherited from BaseFragment to this class's TAG.
        tag = TAG;
    }

    /*
     * Converts proxy prot number character string to a integer and returns. When an error occurs, it returns default value. @param value Proxy port number character string. value is null method does not forward with successes and failures. @param defValue Prepare a default value.
     */
    private int parsePort(String value, int defValue) {
        // Integer.parseInt throws for null, empty or non-numeric text, and the catch leaves
        // defValue in place. For example, "abc" gives 8080. The range is not checked here, so
        // "70000" gives 70000.
        int result = defValue;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {
        }
        return result;
    }

    /*
     * Posts a message to handler of the fragment class. @param msg Message instance. @return Reserved. returns false fixedly. @see define of FragmentHandler class.
     */
    private boolean postMessage(Message msg) {
        // After releaseViews has cleared handler, messages are silently dropped. The return value
        // is always false.
        if (handler != null) {
            handler.sendMessage(msg);
        }
        return false;
    }

    /*
     * The all resource are released.
     */
    private void releaseViews() {
        // Listeners on the shared singletons are removed before the references are dropped, so
        // those singletons no longer call back into this fragment.
        if (commander != null) {
            commander.removeCallback(commandListener);
            commander = null;
        }
        if (connectionController != null) {
            connectionController.setListener(null);
            connectionController = null;
        }
        if (networkWatcher != null) {
            networkWatcher.setListener(null);
            networkWatcher = null;
        }

        settingsRepository = null;
        networkUtils = null;
        contentView = null;
        handler = null;
        workerThread = null;
        inflater = null;
        container = null;
        directHandler = null;
        rootView = null;
    }

    /**
     * Closes every dialog this screen may own and cancels both timers, so no timeout or result
     * message is posted after the screen is paused or destroyed.
     */
    private void dismissDialogs() {
        if (connectionController != null) {
            connectionController.dismissDialog();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (directTimeoutDialog != null) {
            directTimeoutDialog.dismiss();
            directTimeoutDialog = null;
        }
        if (getSettingDialog != null) {
            getSettingDialog.dismiss();
            getSettingDialog = null;
        }
        if (nowDialog != null) {
            nowDialog.dismiss();
            nowDialog = null;
        }
        // The timer field is read once into a local because the timer's own task may set nowTimer
        // to null on the timer thread.
        Timer t = nowTimer;
        if (t != null) {
            t.cancel();
            nowTimer = null;
        }
        if (resultDialog != null) {
            resultDialog.dismiss();
            resultDialog = null;
        }
        Timer r = resultTimer;
        if (r != null) {
            r.cancel();
            resultTimer = null;
        }
    }


    /**
     * Creates the loading dialog only when none is showing. Its cancel button gives up waiting and
     * navigates back without waiting for the settings response.
     */
    private void showGetSettingDialog9() {
        Log2.debug(TAG, "showGetSettingDialog() called.");

        if (getSettingDialog == null) {
            Resources res = activity.getResources();

            getSettingDialog = new ProgressDialog(activity);
            getSettingDialog.setIndeterminate(true);
            getSettingDialog.setTitle("");
            getSettingDialog.setMessage(res
                    .getText(R.string.get_wifi_info));
            getSettingDialog.setCancelable(false);
            getSettingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, res
                    .getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getSettingDialog = null;
                    navigateWithBundle(null);
                }
            });
            getSettingDialog.show();

        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }


    }

    private void showNowSettingDialog9() {
        Log2.debug(TAG, "showNowSettingDialog() called.");

        // The guard keeps a second tap on the set button from stacking progress dialogs and
        // timers.
        if (nowDialog == null) {
            nowDialog = new ProgressDialog(activity);
            nowDialog.setIndeterminate(true);
            nowDialog.setTitle("");
            nowDialog.setMessage(activity.getResources()
                    .getText(R.string.settings_message));
            nowDialog.setCancelable(false);
            nowDialog.show();

            // One-shot timeout. If no save result has cancelled this timer within 20000 ms, the
            // task clears the command queue and reports the save as failed.
            final Timer timer = new Timer();
            nowTimer = timer;
            nowTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task cancels its own timer through the final local so the timer thread
                    // ends, even if nowTimer has already been cleared.
                    timer.cancel();
                    nowTimer = null;
                    if (commander != null) {
                        commander.clearCommandQueue();
                    }

                    Message msg = Message.obtain();
                    msg.what = FragmentHandler.MSG_SAVE_SETTINGS_FAILED_FLAG;
                    postMessage(msg);

                }
            }, timeoutMillis);
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    /*
     * Settings screen normally completion dialog is displayed.
     */
    private void showSettingCompleteDialog9() {
        Log2.debug(TAG, "showSettingCompleteDialog() called.");

        if (resultDialog == null) {
            // rootView can be null after releaseViews, so the screen layout is inflated again to
            // get the layout_about_root parent for the dialog view.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_proxy_setting,
                        container, false);
            }// custom dialog
            final ViewGroup nullParent = (ViewGroup) rootView
                    .findViewById(R.id.layout_about_root);
            View layout = inflater.inflate(R.layout.custom_alert, nullParent);


            TextView text = (TextView) layout.findViewById(R.id.message);
            text.setText(R.string.settings_complete);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(layout).setCancelable(false);

            resultDialog = builder.show();

            final Timer timer = new Timer();
            resultTimer = timer;
            // After 4000 ms the result message dismisses this dialog and navigates back, so the
            // user never has to close the success dialog.
            resultTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    resultTimer = null;
                    Message msg = Message.obtain();
                    msg.what = FragmentHandler.MSG_RESULT_DIALOG_CLICKED;
                    postMessage(msg);

                }
            }, resultDelayMillis);
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    /*
     * Settings screen complete dialog to display an error.
     */
    private void showSettingFailedDialog10() {
        Log2.debug(TAG, "showSettingFailedDialog() called.");

        // Shares the resultDialog slot with the success dialog. It has no timer, and its OK button
        // only clears the slot, leaving the user on the screen to retry.
        if (resultDialog == null) {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_proxy_setting,
                        container, false);
            }// custom dialog
            final ViewGroup nullParent = (ViewGroup) rootView
                    .findViewById(R.id.layout_about_root);
            View layout = inflater.inflate(R.layout.custom_alert, nullParent);


            TextView text = (TextView) layout.findViewById(R.id.message);
            text.setText(R.string.settings_error);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(layout).setCancelable(false)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resultDialog = null;
                        }
                    });

            resultDialog = builder.show();

        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }


    /*
     * Displays the error fragment display for reconnection to the printer. You can choose a reconnect to the printer and direct print functioni. This dialog will be closed.
     */
    private void showErrorDialog() {
        Log2.debug(TAG, "showErrorFragmentDialog() called.");

        // The controller both fills in the error view through bindViews and shows the dialog, so
        // closing it elsewhere goes through connectionController.dismissDialog.
        if (errorDialog == null) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity);

            View contentView = inflater.inflate(R.layout.fragment_error,
                    container, false);


            builder.setView(connectionController.bindViews(contentView));

            errorDialog = builder.create();
            connectionController.showDialog(errorDialog);
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }


    /*
     * The view initialization of Fragment class is carried out.
     *
     * @param inflater
     *
     * @param container
     *
     * @param savedInstanceState
     *
     * @return view(View class).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log2.debug(TAG, "onCreateView called.");

        System.gc();

        // Looks up the activity and the shared singletons again on each view creation.
        // releaseViews clears these references on destroy.
        this.activity = getMainActivity();
        this.settingsRepository = SettingsManager2.getInstance();
        this.networkUtils = WifiNetwork.getInstance(activity);
        this.inflater = inflater;
        this.container = container;

        connectionController = DialogController.getInstance();
        // The listener is registered before anything can trigger a connection-state callback on
        // this screen.
        connectionController.setListener(connectionListener);

        /* view of here */
        rootView = inflater.inflate(R.layout.fragment_proxy_setting, container, false);
        contentView = rootView;


        TextView tv_title = (TextView) rootView.findViewById(R.id.tv_proxy_title);
        TextView tv_box_title1 = (TextView) rootView.findViewById(R.id.tv_proxy_enable_title);
        TextView tv_box_title2 = (TextView) rootView.findViewById(R.id.tv_proxy_address_title);
        TextView tv_box_title3 = (TextView) rootView.findViewById(R.id.tv_port_title);
        TextView tv_btn = (TextView) rootView.findViewById(R.id.tv_setting);

        switchLabel = (TextView) rootView
                .findViewById(R.id.tv_proxy_switch);

        addressInput = (EditText) rootView.findViewById(R.id.et_pro1);
        portInput = (EditText) rootView.findViewById(R.id.et_port1);


        // set base text size before setting rate
        float baseTextSizeCountStep = tv_title.getTextSize() + 12;
        // Sizes are derived from the title's inflated size plus 12 px. For example, 24 px gives a
        // step of 36, box titles and fields get 36 * 3 / 5 = 21.6, and the button gets 36 * 4 / 5
        // = 28.8, each multiplied by getScale().
        float baseTextSizeCountStep2 = baseTextSizeCountStep * 3 / 5;

        baseTextSize = tv_title.getTextSize();

        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSizeCountStep * getScale());
        tv_box_title1.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSizeCountStep2 * getScale());
        tv_box_title2.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSizeCountStep2 * getScale());
        tv_box_title3.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSizeCountStep2 * getScale());
        tv_btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSizeCountStep * 4 / 5 * getScale());

        AppUtils.applyRoundBorderOnLayout(tv_btn, getResources().getColor(R.color.brand_trade));


        switchLabel
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSizeCountStep2 * getScale());


        addressInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                baseTextSizeCountStep2 * getScale());
        portInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSizeCountStep2 * getScale());


        // Resets switch and baseline state so nothing left from an earlier view affects validation
        // before the device response arrives.
        pendingEnabled = savedEnabled = proxyEnabled = false;
        savedAddress = pendingAddress = null;
        savedPort = pendingPort = defaultPort;

        /*
         * ON/OFF switch
         */
        switchImage = (ImageView) rootView.findViewById(R.id.iv_proxy_switch);
        // Tapping only flips the local state and redraws. Nothing is sent until the set button is
        // pressed.
        switchImage.setClickable(true);
        switchImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                proxyEnabled = !proxyEnabled;
                updateSwitchView();
            }
        });

        /*
         * Display the soft keyboard "Done" key processing. @see
         * TextView.OnEditorActionListener#onEditorAction (TextView, int,
         * KeyEvent)
         */
        addressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the default handling of the editor action in place.
                boolean result = false;

                return result;
            }
        });

        /*
         * [BACK] key processing of a physical keyboard. @see
         * OnKeyListener#onKey(View, int, KeyEvent)
         */
        addressInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;

                // The hardware back key leaves the screen even while the address field has focus,
                // and it is consumed so it is not handled twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    navigateWithBundle(null);
                    result = true;
                }

                return result;
            }
        });

        /*
         * Event processing management of the character input field. The event
         * when the input field gets hold of focus is treated. @see
         * OnFocusChangeListener#onFocusChange(View, boolean)
         */
        addressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        portInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;

                return result;
            }
        });
        /*
         * [BACK] key processing of a physical keyboard. @see
         * OnKeyListener#onKey(View, int, KeyEvent)
         */
        portInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    navigateWithBundle(null);
                    result = true;
                }

                return result;
            }
        });

        /*
         * Event processing management of the character input field. The event
         * when the input field gets hold of focus is treated. @see
         * OnFocusChangeListener#onFocusChange(View, boolean)
         */
        portInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        //set value
        ImageView selectOkImg = (ImageView) rootView.findViewById(R.id.iv_setting);
        selectOkImg.setClickable(true);
        selectOkImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Sends only when validateSettings reports a valid change from the device's saved
                // values; otherwise the tap does nothing but log.
                if (validateSettings(proxyEnabled,
                        addressInput.getText().toString(),
                        portInput.getText().toString())) {
                    pendingEnabled = proxyEnabled;
                    pendingAddress = addressInput.getText().toString();
                    // A port field that is not a number falls back to 8080 here. This matters only
                    // for a disabled proxy, because validation already rejects an enabled one with
                    // a bad port.
                    pendingPort = parsePort(portInput.getText().toString(), defaultPort);

                    showNowSettingDialog9();

                    String params = (pendingEnabled ? "\"ENABLED\"" : "\"DISABLED\"")
                            + "," + "\"" + pendingAddress + "\""
                            + "," + "\"" + (pendingPort >= minPort && pendingPort <= maxPort ? pendingPort : "") + "\"";

                    // The progress dialog shown just before stays up until a response with ID 54
                    // or the 20-second timer posts a result to the handler.
                    NpaCommand.getInstance().queueCommandWithData(104, params, getErrorMessage());

                } else {
                    Log2.debug(TAG, "No need to send values.");
                }
            }
        });

        // The handler is created on the thread that runs onCreateView. Command callbacks and timer
        // tasks post to it, so it must exist before any command is queued below.
        handler = new FragmentHandler(activity, this);

        networkWatcher = DirectTimer.getInstance();
        // A DirectTimer timeout is forwarded as message 1 to directHandler. The null check skips a
        // timeout that fires before directHandler is assigned just below or after it is released.
        networkWatcher.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // The idle time is over: the handler shows the time-over dialog.
                if (directHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    directHandler.sendMessage(msg);
                }
            }
        });

        directHandler = new ProxySettingFragment.DirectTimerHandler(activity, this);

        TextView btn_backbutton = (TextView) rootView.findViewById(R.id.tv_backbtn);
        btn_backbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateWithBundle(null);
            }
        });

        // The root view takes focus so its key listener sees the back key when neither input field
        // is focused.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode,
                                 KeyEvent event) {
                boolean result = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    navigateWithBundle(null);
                    result = true;
                }
                return result;
            }

        });

        // set proxy on
        LinearLayout listset = (LinearLayout) rootView.findViewById(R.id.ll_proxy_address_main);

        // set proxy enable
        LinearLayout proxyenable = (LinearLayout) rootView.findViewById(R.id.proxy_enable);

        // set button
        LinearLayout btnset = (LinearLayout) rootView.findViewById(R.id.btn_view);

        // The panels stay hidden until the settings response arrives. updateSwitchView then shows
        // them.
        listset.setVisibility(View.INVISIBLE);
        proxyenable.setVisibility(View.INVISIBLE);
        btnset.setVisibility(View.INVISIBLE);

        // The loading dialog appears before the request is queued, and the callback is added
        // before command 100 is queued, so a quick response is not missed.
        showGetSettingDialog9();

        commander = NpaCommand.getInstance();
        commander.addCallback(commandListener);
        commander.queueCommand(100, getErrorMessage());

        return rootView;
    }


    /*
     * Checks the entered values. Returns true when they are valid and differ from the saved settings.
     */
    boolean validateSettings(boolean enabled, String address, String port) {
        // Returns true only for a valid change. Off is valid whenever the saved state was on,
        // whatever the fields hold. On needs a non-empty address and a port from 1 to 65535, and
        // at least one of state, address or port must differ from the saved values. For example,
        // with a saved value of on, "a" and 8080, resending exactly that gives false, and on with
        // "" and 8080 gives false.
        boolean result = false;

        // Parsed before the null check because parsePort already handles null by falling back to
        // 8080.
        int portNo = parsePort(port, defaultPort);
        if (address == null || port == null) {
            Log2.debug(TAG, "Invalid argument.");
        } else {
            // Turning off when the saved state is already off returns false, so the address and
            // port fields are ignored in that case.
            if (!enabled) {
                if (enabled != savedEnabled) {
                    result = true;
                }
            } else {
                boolean isValid = true;

                if (address.equals("")) {
                    Log2.debug(TAG, "Proxy address is an invalid value.");
                    isValid = false;
                }

                if (portNo < minPort || portNo > maxPort) {
                    Log2.debug(TAG, "Proxy port number is an invalid value.");
                    isValid = false;
                }

                if (enabled != savedEnabled || !address.equals(savedAddress)
                        || portNo != savedPort) {
                    result = isValid;
                }
            }

        }

        return result;
    }

    /*
     * Updates the switch display and the visibility of each setting component.
     */
    void updateSwitchView() {

        // Needs rootView to be set. The switch row and the button row are always made visible, and
        // the address block is shown only when the proxy is on; otherwise it is GONE and takes no
        // space.
        LinearLayout listset = (LinearLayout) rootView
                .findViewById(R.id.ll_proxy_address_main);
        LinearLayout proxyenable = (LinearLayout) rootView
                .findViewById(R.id.proxy_enable);
        LinearLayout btnset = (LinearLayout) rootView
                .findViewById(R.id.btn_view);
        proxyenable.setVisibility(View.VISIBLE);
        btnset.setVisibility(View.VISIBLE);

        if (proxyEnabled) {
            switchLabel.setText(R.string.proxy_on);
            switchImage.setImageResource(R.drawable.switch_on);

            listset.setVisibility(View.VISIBLE);
        } else {
            switchLabel.setText(R.string.proxy_off);
            switchImage.setImageResource(R.drawable.switch_off);
            listset.setVisibility(View.GONE);
        }
    }

    void isPaused() {
        // Loads the device values into the baseline and the fields. The comparison is
        // case-sensitive, so any first value other than exactly "ENABLED" counts as off. The port
        // text is shown as received, while savedPort falls back to 8080 if it does not parse.
        proxyEnabled = settingValues[0].equals("ENABLED");
        String ipAddress = settingValues[1];
        String portValue = settingValues[2];
        savedEnabled = proxyEnabled;
        savedAddress = ipAddress;
        savedPort = parsePort(portValue, defaultPort);

        updateSwitchView();

        addressInput.setText(ipAddress);



        // Accepts an inserted chunk only if every character is printable ASCII from '!' to '~',
        // which excludes the space. Otherwise the whole chunk is replaced by nothing. For example,
        // pasting "a b" inserts nothing. A deletion has an empty source, which returns "" and so
        // still deletes.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                if (source.toString().matches("^[!-~]+$")) {
                    return source;
                } else {
                    return "";
                }
            }
        };
        // The filter is installed after setText, so the address loaded from the device is not
        // filtered; only later edits are.
        addressInput.setFilters(new InputFilter[]{filter});

        portInput.setText(portValue);
    }

    /*
     * The type of Fragment is displayed.
     *
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        Log2.debug(TAG, "onResume called");

        // Takes the activity reference again on resume, keeping the old one if none is available.
        if (getMainActivity() != null) {
            activity = getMainActivity();
        }
    }

    /*
     * The type of Fragment is hidden.
     *
     * @see android.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(TAG, "onPause called");

        // Dismissing here also cancels both timers, so a save still in progress shows no result
        // after the screen is paused. Hiding the keyboard uses rootView's window token, so
        // rootView must still be set.
        dismissDialogs();
        InputMethodManager inputMethodManager = (InputMethodManager) AppState.getMainActivity()
                .getSystemService(MainActivity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /*
     * Termination processing of Fragment is done. 1.confirmation dialog release 2.release of all resources
     *
     * @see android.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(TAG, "onDestroy called");

        // dismissDialogs runs first because it uses connectionController, which releaseViews then
        // clears.
        dismissDialogs();
        releaseViews();

        System.gc();
    }

    /*
     * The message which message block organizes, and acquires the reference of Fragment from WeakReference.
     */
    private static class FragmentHandler extends Handler {

        // Connection state of the dialog changed
        static final int MSG_CONNECTION_CHANGED = 1;
        // A button of the dialog was clicked
        static final int MSG_DIALOG_DISMISS = 3;
        static final int MSG_PROXY_SETTING_RECEIVED_FLAG = 4;
        // Setting value saved message
        static final int MSG_SAVE_SETTING_FLAG = 5;
        // Display the dialog if an error occures at the time of transmission of tabulation.
        static final int MSG_SAVE_SETTINGS_FAILED_FLAG = 6;
        static final int MSG_RESULT_DIALOG_CLICKED = 7;
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<ProxySettingFragment> fragmentRef = null;

        /*
         * Constructor.
         *
         * @param activity MainActivity instance. @param fragment ProxySettingFragment instance.
         */
        FragmentHandler(MainActivity activity, ProxySettingFragment fragment) {
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<ProxySettingFragment>(fragment);
        }

        /**
         * Both referents are held weakly. A message that arrives after either one has been
         * collected is dropped.
         */
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            ProxySettingFragment fragment = fragmentRef.get();
            if (activity == null || fragment == null) {
                return;
            } else {
                Log2.debug(TAG, "FragmentHandler.handleMessage() msg.what="
                        + msg.what);
                switch (msg.what) {
                    // With a controller state of 0, any error dialog is closed. With any other
                    // state, an existing error dialog is closed and a fresh one is built.
                    case MSG_CONNECTION_CHANGED:
                        if (fragment.connectionController != null
                                && fragment.connectionController.getState() == 0) {
                            if (fragment.errorDialog != null) {
                                fragment.connectionController.dismissDialog();
                                fragment.errorDialog = null;
                            }
                        } else if (fragment.connectionController != null) {
                            if (fragment.errorDialog != null) {
                                fragment.connectionController.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            fragment.showErrorDialog();
                        }
                        break;
                    case MSG_DIALOG_DISMISS:
                        // Every dialog button click resets the selected index in AppState to 0
                        // before the error dialog is closed.
                        AppState.setSelectedIndex(0);

                        if (fragment.connectionController != null) {
                            fragment.connectionController.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        break;

                    case MSG_PROXY_SETTING_RECEIVED_FLAG:

                        if (fragment.getSettingDialog != null) {
                            fragment.getSettingDialog.dismiss();
                            fragment.getSettingDialog = null;
                        }

                        // Fills the switch, baseline and fields from settingValues, which the
                        // callback set before posting this message.
                        fragment.isPaused();

                        break;

                    case MSG_SAVE_SETTING_FLAG:

                        if (fragment.nowDialog != null) {
                            fragment.nowDialog.dismiss();
                            fragment.nowDialog = null;
                        }

                        // The timeout is cancelled on success so its task cannot post a failure
                        // after the success dialog is shown.
                        Timer savedTimer = fragment.nowTimer;
                        if (savedTimer != null) {
                            savedTimer.cancel();
                            fragment.nowTimer = null;
                        }

                        fragment.showSettingCompleteDialog9();

                        break;

                    // Reached either from a response with a false flag or from the 20-second
                    // timeout task. Cancelling an already-fired timer does no harm.
                    case MSG_SAVE_SETTINGS_FAILED_FLAG:

                        if (fragment.nowDialog != null) {
                            fragment.nowDialog.dismiss();
                            fragment.nowDialog = null;
                        }

                        Timer failedTimer = fragment.nowTimer;
                        if (failedTimer != null) {
                            failedTimer.cancel();
                            fragment.nowTimer = null;
                        }

                        fragment.showSettingFailedDialog10();

                        break;

                    // Posted by the success dialog's 4-second timer rather than by a click. It
                    // closes the dialog and leaves the screen.
                    case MSG_RESULT_DIALOG_CLICKED:
                        if (fragment.resultDialog != null) {
                            fragment.resultDialog.dismiss();
                            fragment.resultDialog = null;
                        }
                        fragment.navigateWithBundle(null);
                        break;

                }

            }
        }
    }

    /*
     * The message which message block organizes, and acquires the reference of Fragment from WeakReference.
     */
    private static class DirectTimerHandler extends Handler {

        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<ProxySettingFragment> fragmentRef = null;

        /*
         * Constructor.
         *
         * @param activity MainActivity instance. @param fragment ProxySettingFragment instance.
         */
        DirectTimerHandler(MainActivity activity, ProxySettingFragment fragment) {
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<ProxySettingFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            ProxySettingFragment fragment = fragmentRef.get();
            // When the activity or fragment is gone, the timeout message is ignored.
            if (activity == null || fragment == null) {
            } else {
                Log2.debug(TAG,
                        "DirectTimerHandler.handleMessage() msg.what="
                                + msg.what);
                switch (msg.what) {

                    // Handles the DirectTimer timeout posted as message 1. The OK button finishes
                    // the whole activity, and the activity is read again from the weak reference
                    // at click time in case it has since been collected.
                    case 1:
                        // dialog show
                        fragment.directTimeoutDialog = new AlertDialog.Builder(
                                activity)
                                .setTitle(
                                        R.string.alert_direct_timeover_title)
                                .setMessage(
                                        R.string.alert_direct_timeover_message)
                                .setPositiveButton(
                                        activity.getResources().getText(
                                                R.string.ok),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                MainActivity activity = activityRef
                                                        .get();
                                                if (activity != null) {
                                                    activity.finish();
                                                }
                                            }
                                        }).show();
                        break;
                }
            }

        }
    }
}
