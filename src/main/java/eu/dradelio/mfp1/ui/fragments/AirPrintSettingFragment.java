/*
 * Shows an enabled/disabled switch for a device setting, reads its current value through
 * NpaCommand and writes a changed value back. onCreateView wires the views, registers
 * statusListener, shows a progress dialog and queues command 110. Response 25 fills enabled and
 * savedEnabled; the save button queues command 111, answered by response 52 or by a 20 s timeout.
 * NPA responses, Timer tasks and the DirectTimer listener touch no views; they post numbered
 * Messages that FragmentHandler or DirectTimerHandler turn into dialog and view changes. onPause
 * closes dialogs and cancels timers, and onDestroy also unregisters the listeners.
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
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

//*******************************************************
//	AirPrintSettingFragment
//*******************************************************
public class AirPrintSettingFragment extends BaseFragment {
    /**
     * Refreshed in onResume; used as the Context for every dialog this fragment builds.
     */
    private MainActivity activity = null;
    private SettingsManager2 settingSender = null;
    private WifiNetwork networkHelper = null;
    private View contentView = null;
    private float titleTextSize = 0;
    private FragmentHandler uiHandler = null;
    private Thread workerThread = null;

    private boolean loading = false;

    DialogController controller = null;
    LayoutInflater inflater = null;
    ViewGroup container = null;
    /**
     * How long the saving dialog waits for response 52 before the save is reported as failed.
     */
    private final int setupTimeoutMs = 20000;
    /**
     * How long the success dialog stays up before message 7 closes it and leaves the screen.
     */
    private final int completeDelayMs = 4000;
    private DirectTimer airPrintManager;

    /**
     * Each dialog field also acts as a "currently shown" flag: the show methods build a dialog
     * only while the field is null, and every close path sets it back to null.
     */
    private ProgressDialog nowSettingDialog = null;
    private ProgressDialog getSettingDialog = null;

    /**
     * Built by showErrorFragmentDialog2, but shown and dismissed through the controller.
     */
    private AlertDialog errorDialog = null;
    /**
     * Shared by the success and failure dialogs, so only one result dialog is shown at a time.
     */
    private AlertDialog resultDialog = null;
    private AlertDialog timeoutDialog = null;

    /**
     * Cleared both by its own Timer task and by the handler or dismissDialogs; whichever side runs
     * first stops the timer.
     */
    private Timer nowSettingTimer = null;
    private Timer completeTimer = null;

    private View rootView;

    private DirectTimerHandler directTimerHandler = null;

    /**
     * Value last read from the device in response 25; the save button compares enabled against it
     * and does nothing when they match.
     */
    private boolean savedEnabled = false;
    /**
     * Switch state as shown on screen; flipped by taps and overwritten by response 25.
     */
    private boolean enabled = false;
    private ImageView switchImage = null;
    private TextView switchText = null;
    private TextView settingButtonText = null;
    private ImageView settingButton = null;

    NpaCommand printerService = null;

    public AirPrintSettingFragment() {
        tag = "AirPrintSettingFragment";
    }

    /**
     * Receives DialogController events; state changes are deferred to the handler as message 1,
     * which shows or closes the error dialog.
     */
    DialogController.ErrorListener controllerListener = new DialogController.ErrorListener() {
        @Override
        public void onStateChanged() {
            Message msg = Message.obtain();
            msg.what = 1;
            sendToHandler(msg);
        }

        @Override
        public void onButtonClicked(int kind, int which) {
            Class<? extends BaseFragment> fragment = null;

            // Message 3 closes the error dialog for every button; the actions below run right
            // away, before that message is handled.
            Message msg = Message.obtain();
            msg.what = 3;
            sendToHandler(msg);

            // Only which == 1 triggers an action. Kind 0 calls startScan and then stopScan and
            // then switches to BootFragment. Kind 1 sets the activity flag and refreshes status.
            // Any other combination only closes the dialog.
            if (which == 1) {
                switch (kind) {
                    case 0: {
                        startScan();
                        stopScan();
                        fragment = BootFragment.class;
                    }
                    break;
                    case 1: {
                        setActivityFlag(true);
                        refreshStatus();
                    }
                    break;
                }
            }
            if (fragment != null) {
                startFragment(fragment, null);
            }
        }
    };

    /**
     * Holds the activity and fragment weakly, so queued messages keep neither reachable; a message
     * arriving after either is gone is dropped. Codes: 1 controller state changed, 3 controller
     * button pressed, 4 setting read, 5 save succeeded, 6 save failed or timed out, 7 leave after
     * success.
     */
    private static class FragmentHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<AirPrintSettingFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity,
                        AirPrintSettingFragment fragment) {
            super();
            this.activityRef = new WeakReference<MainActivity>(activity);
            this.fragmentRef = new WeakReference<AirPrintSettingFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            AirPrintSettingFragment fragment = fragmentRef.get();
            if (activity == null || fragment == null) {
                return;
            }
            Log2.debug("AirPrintSettingFragment", "FragmentHandler.handleMessage() msg.what="
                    + msg.what);

            switch (msg.what) {

                // a controller dialog button was pressed
                case 3: {
                    // The shared selected index is reset to 0 even when there is no controller to
                    // dismiss.
                    AppState.setSelectedIndex(0);
                    if (fragment.controller == null) {
                        break;
                    }
                    fragment.controller.dismissDialog();
                    fragment.errorDialog = null;
                }
                break;
                // controller state changed
                case 1: {
                    // State 0 means no error to display: an open error dialog is closed, and
                    // nothing happens if none is shown.
                    if (fragment.controller != null
                            && fragment.controller.getState() == 0) {
                        if (fragment.errorDialog == null) {
                            break;
                        }
                        fragment.controller.dismissDialog();
                        fragment.errorDialog = null;
                    } else {
                        // Any other state rebuilds the error dialog so its views are bound for the
                        // new state; the return skips the break below and changes nothing else.
                        if (fragment.controller != null) {
                            if (fragment.errorDialog != null) {
                                fragment.controller.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            fragment.showErrorFragmentDialog2();
                        }
                        return;
                    }

                }

                break;
                // current setting received
                case 4: {

                    // Reading finished: the progress dialog closes, the switch and save controls
                    // are made visible, and the switch is redrawn from the value response 25
                    // stored.
                    if (fragment.getSettingDialog != null) {
                        fragment.getSettingDialog.dismiss();
                        fragment.getSettingDialog = null;
                    }
                    fragment.switchText.setVisibility(View.VISIBLE);
                    fragment.switchImage.setVisibility(View.VISIBLE);
                    fragment.settingButtonText.setVisibility(View.VISIBLE);
                    fragment.settingButton.setVisibility(View.VISIBLE);
                    fragment.isPaused();

                }
                break;
                // saving succeeded
                case 5: {
                    if (fragment.nowSettingDialog != null) {
                        fragment.nowSettingDialog.dismiss();
                        fragment.nowSettingDialog = null;
                    }

                    // Stops the 20 s timeout so it cannot also report a failure after this
                    // success.
                    Timer t = fragment.nowSettingTimer;
                    if (t != null) {
                        t.cancel();
                        fragment.nowSettingTimer = null;
                    }

                    fragment.showSettingCompleteDialog2();
                }
                break;
                // saving failed or timed out
                case 6: {
                    if (fragment.nowSettingDialog != null) {
                        fragment.nowSettingDialog.dismiss();
                        fragment.nowSettingDialog = null;
                    }

                    // When this message came from the timeout task, that task has normally already
                    // cleared the field, so this step is skipped.
                    Timer t = fragment.nowSettingTimer;
                    if (t != null) {
                        t.cancel();
                        fragment.nowSettingTimer = null;
                    }

                    fragment.showSettingFailedDialog2();
                }
                break;
                // close the "setting complete" dialog and leave
                case 7: {
                    // Sent by completeTimer 4000 ms after the success dialog appeared.
                    if (fragment.resultDialog != null) {
                        fragment.resultDialog.dismiss();
                        fragment.resultDialog = null;
                    }
                    fragment.navigateWithBundle(null);
                }
                break;
            }
        }
    }

    /**
     * Posts to uiHandler; once releaseResources has set it to null, messages are dropped without
     * notice.
     */
    private boolean sendToHandler(Message msg) {
        if (uiHandler != null) {
            uiHandler.sendMessage(msg);
        }
        return false;
    }

    /**
     * Closes every dialog and cancels both timers so no saving timeout or auto-close task fires
     * later. Each step checks and nulls its own field, so repeated calls do nothing extra.
     * Messages already queued on the handler are still delivered.
     */
    private void dismissDialogs() {
        if (controller != null) {
            controller.dismissDialog();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
            timeoutDialog = null;
        }

        if (getSettingDialog != null) {
            getSettingDialog.dismiss();
            getSettingDialog = null;

        }

        if (nowSettingDialog != null) {
            nowSettingDialog.dismiss();
            nowSettingDialog = null;
        }

        // The field is also set to null from the Timer thread, so it is read once into a local
        // before the check and cancel.
        Timer t = nowSettingTimer;
        if (t != null) {
            t.cancel();
            nowSettingTimer = null;
        }

        if (resultDialog != null) {
            resultDialog.dismiss();
            resultDialog = null;
        }

        Timer c = completeTimer;
        if (c != null) {
            c.cancel();
            completeTimer = null;
        }
    }

    /**
     * Removes the listeners onCreateView registered on the NpaCommand, DialogController and
     * DirectTimer instances so they stop calling into this fragment, then drops the references.
     * onDestroy runs dismissDialogs first, because that method still uses controller.
     */
    private void releaseResources() {
        if (printerService != null) {
            printerService.removeCallback(statusListener);
            printerService = null;
        }

        if (controller != null) {
            controller.setListener((DialogController.ErrorListener) null);
            controller = null;
        }

        settingSender = null;
        networkHelper = null;
        contentView = null;
        uiHandler = null;
        workerThread = null;
        inflater = null;
        container = null;
        if (airPrintManager != null) {
            airPrintManager.setListener((DirectTimer.TimeoutListener) null);
        }
        airPrintManager = null;
        directTimerHandler = null;
        rootView = null;
    }

    /**
     * Show dialog of "Getting setting". This dialog is displayed while
     * the current setting is being read.
     */
    private void showGetSettingDialog2() {
        Log2.debug("AirPrintSettingFragment", "showGetSettingDialog() called.");
        if (getSettingDialog == null) {
            Resources res = activity.getResources();

            getSettingDialog = new ProgressDialog(activity);
            getSettingDialog.setIndeterminate(true);
            getSettingDialog.setTitle("");
            getSettingDialog.setMessage(res.getText(R.string.get_wifi_info));
            getSettingDialog.setCancelable(false);
            // setCancelable(false) blocks back presses and outside taps, so this button is the
            // only way out; it forgets the dialog and leaves the screen.
            getSettingDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    res.getText(R.string.cancel), new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getSettingDialog = null;
                            navigateWithBundle(null);
                        }
                    });
            getSettingDialog.show();
        } else {
            Log2.debug("AirPrintSettingFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Show dialog of "Now setting". This dialog is displayed while the
     * setting is being saved.
     */
    private void showNowSettingDialog2() {
        Log2.debug("AirPrintSettingFragment", "showNowSettingDialog() called.");
        // A second save tap while this dialog is shown does not start a second timeout.
        if (nowSettingDialog == null) {
            Resources res = activity.getResources();

            nowSettingDialog = new ProgressDialog(activity);
            nowSettingDialog.setIndeterminate(true);
            nowSettingDialog.setTitle("");
            nowSettingDialog.setMessage(res
                    .getText(R.string.settings_message));
            nowSettingDialog.setCancelable(false);
            nowSettingDialog.show();

            // saving times out: drop the queued commands and report failure
            final Timer timer = new Timer();
            nowSettingTimer = timer;
            nowSettingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread: it stops this one-shot timer, empties the NPA
                    // command queue and leaves closing the dialog to message 6 on the handler.
                    timer.cancel();
                    nowSettingTimer = null;

                    NpaCommand.getInstance().clearCommandQueue();

                    Message msg = Message.obtain();
                    msg.what = 6;
                    sendToHandler(msg);
                }
            }, setupTimeoutMs);
        }
    }

    /**
     * Show dialog of "Setting complete". This dialog is used to display
     * while saving setting complete.
     */
    private void showSettingCompleteDialog2() {
        Log2.debug("AirPrintSettingFragment", "showSettingCompleteDialog() called.");
        if (resultDialog == null) {
            // rootView is null only after releaseResources; it is then inflated again, unattached,
            // just to supply the layout_about_root parent.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_airprintsetting, container, false);
            }

            ViewGroup root = (ViewGroup)rootView.findViewById(R.id.layout_about_root);
            // With a non-null root, inflate attaches custom_alert to it and returns that root, so
            // the message view is looked up inside it.
            View complete = inflater.inflate(R.layout.custom_alert, root);
            TextView message = (TextView)complete.findViewById(R.id.message);
            message.setText(R.string.settings_complete);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setView(complete);
            dialogBuilder.setCancelable(false);
            resultDialog = dialogBuilder.show();

            // One-shot: after completeDelayMs it posts message 7, which closes this dialog and
            // navigates away.
            final Timer timer = new Timer();
            completeTimer = timer;
            completeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    completeTimer = null;

                    Message msg = Message.obtain();
                    msg.what = 7;
                    sendToHandler(msg);
                }
            }, completeDelayMs);
        } else {
            Log2.debug("AirPrintSettingFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Show dialog of "Setting failed". This dialog is used to display
     * while saving setting is failed.
     */
    private void showSettingFailedDialog2() {
        Log2.debug("AirPrintSettingFragment", "showSettingFailedDialog() called.");
        if (resultDialog == null) {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_airprintsetting, container, false);
            }

            ViewGroup root = (ViewGroup)rootView.findViewById(R.id.layout_about_root);
            View complete = inflater.inflate(R.layout.custom_alert, root);
            TextView message = (TextView)complete.findViewById(R.id.message);
            message.setText(R.string.settings_error);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setView(complete);
            dialogBuilder.setCancelable(false);
            // OK only forgets the dialog. The user stays on the screen and can save again, since
            // enabled still differs from savedEnabled.
            dialogBuilder.setNegativeButton(R.string.ok, new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resultDialog = null;
                }
            });
            resultDialog = dialogBuilder.show();
        } else {
            Log2.debug("AirPrintSettingFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Show the error dialog managed by the dialog controller.
     */
    private void showErrorFragmentDialog2() {
        Log2.debug("AirPrintSettingFragment", "showErrorFragmentDialog() called.");
        if (errorDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

            View v = inflater.inflate(R.layout.fragment_error, container, false);

            dialogBuilder.setView(controller.bindViews(v));

            errorDialog = dialogBuilder.create();
            controller.showDialog(errorDialog);
        } else {
            Log2.debug("AirPrintSettingFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Uses the same weak-reference pattern as FragmentHandler for DirectTimer's timeout, and
     * handles only code 1.
     */
    private static class DirectTimerHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<AirPrintSettingFragment> fragmentRef = null;

        DirectTimerHandler(MainActivity activity,
                           AirPrintSettingFragment fragment) {
            super();
            this.activityRef = new WeakReference<MainActivity>(activity);
            this.fragmentRef = new WeakReference<AirPrintSettingFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            final AirPrintSettingFragment fragment = fragmentRef.get();
            if (activity == null || fragment == null) {
                return;
            }
            Log2.debug("AirPrintSettingFragment", "DirectTimerHandler.handleMessage() msg.what="
                    + msg.what);

            switch (msg.what) {
                // direct print time is over
                case 1: {
                    // Stored in timeoutDialog so dismissDialogs can close it; OK finishes the
                    // whole activity, if it still exists, not just this fragment.
                    fragment.timeoutDialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.alert_direct_timeover_title)
                            .setMessage(R.string.alert_direct_timeover_message)
                            .setPositiveButton(activity.getResources()
                                    .getText(R.string.ok),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            final MainActivity activity = activityRef.get();
                                            if (activity != null) {
                                                activity.finish();
                                            }
                                        }
                                    }).show();
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log2.debug("AirPrintSettingFragment", "onCreateView called.");
        activity = getMainActivity();
        settingSender = SettingsManager2.getInstance();
        networkHelper = WifiNetwork.getInstance(activity);
        this.inflater = inflater;
        this.container = container;
        controller = DialogController.getInstance();
        // From here on, controller events reach controllerListener; events that arrive before
        // uiHandler is created below are dropped by sendToHandler.
        controller.setListener(controllerListener);

        rootView = inflater.inflate(R.layout.fragment_airprintsetting, container, false);
        contentView = rootView;

        TextView titleTextView = (TextView) rootView.findViewById(R.id.tv_air_print_title);
        TextView listTitle = (TextView) rootView.findViewById(R.id.tv_air_print_enable_title);
        switchText = (TextView) rootView.findViewById(R.id.tv_air_print_switch);
        settingButtonText = (TextView) rootView.findViewById(R.id.tv_setting_btn);

        titleTextSize = titleTextView.getTextSize() * getScale();

        // Sizes derive from the title's inflated size in pixels. For example, 28 px gives a normal
        // size of 40 px and a small size of 32 px (4/5 of it); each is multiplied by getScale()
        // and applied as raw pixels.
        float normalTextSize = titleTextView.getTextSize() + 12.0f;
        float smallTextSize = 4.0f * normalTextSize / 5.0f;

        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize * getScale());
        listTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * smallTextSize);
        switchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * smallTextSize);
        settingButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());

        AppUtils.applyRoundBorderOnLayout(
                settingButtonText, getResources()
                        .getColor(R.color.brand_trade));

        switchImage = (ImageView)rootView.findViewById(R.id.iv_air_print_switch);
        switchImage.setClickable(true);
        switchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		// A tap only flips the local value and redraws the switch; nothing is sent until
        		// the save button is pressed.
        		enabled = (enabled == true) ? false : true;
        		isPaused();
            }
        });

        uiHandler = new FragmentHandler(activity, this);

        settingButton = (ImageView) rootView.findViewById(R.id.iv_setting_btn);
        settingButton.setClickable(true);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing after releaseResources or when the switch matches the value read.
                // Example: the device reports ENABLED and the user toggles off, so enabled is
                // false and savedEnabled is true; "DISABLED" is saved under key 41 and command 111
                // is queued with flag 0.
                if (printerService == null) return;

                if (enabled == savedEnabled) return;

                int flag = 0;
                if (!enabled) {
                	settingSender.saveString(41, "DISABLED");
                	flag = 0;
                } else {
                	settingSender.saveString(41, "ENABLED");
                	flag = 1;
                }

                // The saving dialog and its timeout start before the command is queued, so
                // response 52 finds them in place.
                showNowSettingDialog2();
                NpaCommand.getInstance().queueNumericCommand(111, flag, getErrorMessage());
            }
        });

        TextView backButton = (TextView) rootView
                .findViewById(R.id.tv_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateWithBundle(null);
            }
        });

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // The root view takes focus so the hardware back key reaches this listener; it leaves the
        // screen the same way the back button does.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    navigateWithBundle(null);
                    return true;
                }
                return false;
            }
        });

        airPrintManager = DirectTimer.getInstance();
        // The timeout only posts message 1. directTimerHandler is created just below, so a timeout
        // arriving before that is ignored.
        airPrintManager.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Runs on the timer's thread: only a message is posted here.
                Message msg = Message.obtain();
                msg.what = 1;
                if (directTimerHandler != null) directTimerHandler.sendMessage(msg);
            }
        });
        directTimerHandler = new DirectTimerHandler(activity, this);

        // The progress dialog and the callback are set up before command 110 is queued, so
        // response 25 can close the dialog. The switch is drawn as disabled until that response
        // arrives.
        showGetSettingDialog2();
        printerService = NpaCommand.getInstance();
        printerService.addCallback(statusListener);
        printerService.queueCommand(110, getErrorMessage());
        isPaused();
        
        return rootView;
    }

    
    /**
     * Translates NPA responses into handler messages after updating the switch fields; response
     * codes other than 25 and 52, and all events, are ignored.
     */
    NpaCommand.NpaCallback statusListener = new NpaCommand.NpaCallback() {
        @Override
        public void onResponse(int commandResponse, String[] returnString,
                               int[] returnValue, boolean[] flg) {
            Message msg;
            switch (commandResponse) {
                // current AirPrint state
                case 25: {
	            	// Any string other than "ENABLED" counts as disabled; returnString must hold
	            	// at least one element.
	            	if (returnString[0].equals("ENABLED")) {
	            		enabled = true;
	            	} else {
	            		enabled = false;
	            	}
	            	
	            	// After a read the two values match, so the save button stays inactive until
	            	// the user toggles.
	            	savedEnabled = enabled;
	            	
                    msg = Message.obtain();
                    msg.what = 4;
                    sendToHandler(msg);
                }
                break;
                // result of saving the setting
                case 52: {
                    msg = Message.obtain();
                    // flg[0] separates success (message 5) from failure (message 6).
                    if (flg[0]) {
                    	msg.what = 5;
                    } else {
                    	msg.what = 6;
                    }

                    sendToHandler(msg);
                }
                break;
            }

        }

        @Override
        public void onEvent(String code, String returnString) {
        }
    };
    
    /**
     * Redraws the switch text and image from enabled. It is called at creation, after each toggle
     * and after the setting is read.
     */
    void isPaused() {
    	if (enabled) {
        	switchText.setText(R.string.enable);
        	switchImage.setImageResource(R.drawable.switch_on);
        } else {
        	switchText.setText(R.string.disable);
        	switchImage.setImageResource(R.drawable.switch_off);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug("AirPrintSettingFragment", "onResume called");
        // Keeps the previous activity reference when getMainActivity returns null.
        if (getMainActivity() != null) {
            activity = getMainActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug("AirPrintSettingFragment", "onPause called");

        // Dialogs close and timers stop whenever the fragment leaves the foreground.
        // statusListener stays registered until onDestroy, so a late response can still post
        // messages.
        dismissDialogs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug("AirPrintSettingFragment", "onDestroy called");
        dismissDialogs();
        // releaseResources must run after dismissDialogs, because dismissDialogs still calls
        // controller.
        releaseResources();
    }
}
