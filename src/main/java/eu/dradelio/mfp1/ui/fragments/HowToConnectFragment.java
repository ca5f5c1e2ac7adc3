/*
 * Shows a two-step instruction screen with buttons to leave it or open the system Wi-Fi settings,
 * and reacts to two shared singletons: DialogController reports state changes and dialog button
 * presses, and DirectTimer reports a timeout. Their callbacks do no UI work themselves. Instead
 * they post Message codes to FragmentHandler (3 and 5) or DirectTimerHandler (1), which make the
 * dialog changes on the looper of the thread that created them. onCreateView must run first,
 * because it sets up the inflater, container, controllers and handlers that the handlers and
 * showErrorDialog use. onDestroy calls isPaused to detach the listeners from the singletons and
 * drop the fragment's references.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

public class HowToConnectFragment extends BaseFragment {
    /**
     * Shared DirectTimer instance; its timeout listener is cleared in isPaused because the
     * singleton outlives this fragment.
     */
    private DirectTimer connectionManager;
    private MainActivity activity = null;
    /**
     * Target of statusListener's messages; while it is null, before onCreateView or after
     * teardown, postMessage drops them silently.
     */
    private FragmentHandler handler = null;
    /**
     * Non-null while an error dialog built by showErrorDialog is treated as on screen; this is
     * what stops a second one being stacked on top.
     */
    private AlertDialog errorDialog = null;
    /**
     * Kept so isPaused can dismiss the timeout alert if it is still open when the fragment is
     * destroyed.
     */
    private AlertDialog timeoutDialog = null;

    /**
     * Receives the timeout message from the DirectTimer listener; nulled in isPaused so a late
     * timeout is dropped.
     */
    private DirectTimerHandler directTimerHandler = null;
    private View rootView = null;

    DialogController statusManager = null;
    AlertDialog dialog = null;
    /**
     * Saved from onCreateView so showErrorDialog can inflate the error layout later, outside that
     * call.
     */
    LayoutInflater inflater = null;
    ViewGroup container = null;


    /**
     * Callbacks from DialogController; they only post message codes, so the dialog work happens in
     * FragmentHandler.
     */
    DialogController.ErrorListener statusListener = new DialogController.ErrorListener() {

        @Override
        public void onStateChanged() {
            Message m = Message.obtain();
            m.what = 3;
            postMessage(m);
        }

        @Override
        public void onButtonClicked(int i, int dialogType) {
            Message m = Message.obtain();
            // Any dialog type other than 1 maps to code 5, which closes the dialog; for type 1 the
            // button index decides.
            if (dialogType != 1) {
                m.what = 5;
            } else {
                switch (i) {
                    // Button 1 closes the dialog, sets the activity flag and refreshes the status,
                    // then returns so the message is not posted a second time below.
                    case 1:
                        m.what = 5;
                        postMessage(m);
                        setActivityFlag(true);
                        refreshStatus();
                        return;

                    // Button 0 runs startScan and then stopScan in that order; indexes other than
                    // 0 and 1 return without posting anything.
                    case 0:
                        startScan();
                        stopScan();
                        break;
                    default:
                        return;
                }
            }
            postMessage(m);
        }
    };

    public HowToConnectFragment() {
        tag = "HowToConnectFragment";
    }

    /**
     * The boolean result is always false and no caller in this class reads it.
     */
    private boolean postMessage(Message message) {
        if (handler != null) {
            handler.sendMessage(message);
        }
        return false;
    }

    /**
     * Holds weak references so that a message still queued after the fragment or activity is gone
     * does not keep them alive; such a message is ignored.
     */
    private static class FragmentHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<HowToConnectFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, HowToConnectFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            HowToConnectFragment fragment = fragmentRef.get();
            if (activity != null && fragment != null) {
                Log2.debug("HowToConnectFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);
                switch (msg.what) {
                    // Code 5 resets AppState's selected index to 0 even when no status manager is
                    // set, then closes the status dialog and forgets the error dialog.
                    case 5:
                        AppState.setSelectedIndex(0);
                        if (fragment.statusManager == null) {
                            return;
                        }
                        fragment.statusManager.dismissDialog();
                        fragment.errorDialog = null;
                        return;
                    case 3:
                        // Code 3 with state 0 closes the error dialog only if one is recorded.
                        if (fragment.statusManager != null && fragment.statusManager.getState() == 0) {
                            if (fragment.errorDialog == null) {
                                return;
                            }
                            fragment.statusManager.dismissDialog();
                            fragment.errorDialog = null;
                            return;
                        } else if (fragment.statusManager != null) {
                            if (fragment.errorDialog != null) {
                                fragment.statusManager.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            fragment.showErrorDialog();
                            return;
                        } else {
                            return;
                        }
                    default:
                }
            }
        }
    }

    /**
     * Turns the timer's message code 1 into a timeout alert whose OK button finishes the activity;
     * like FragmentHandler it uses weak references and ignores messages once either target is
     * gone.
     */
    private static class DirectTimerHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<HowToConnectFragment> fragmentRef = null;

        DirectTimerHandler(MainActivity activity, HowToConnectFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            HowToConnectFragment fragment = fragmentRef.get();
            if (activity != null && fragment != null) {
                Log2.debug("HowToConnectFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
                if (msg.what == 1) {
                    // The alert is stored so isPaused can dismiss it, and the click listener
                    // fetches the activity again through the weak reference instead of holding it.
                    fragment.timeoutDialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.alert_direct_timeover_title)
                            .setMessage(R.string.alert_direct_timeover_message)
                            .setPositiveButton(activity.getResources().getText(R.string.ok),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MainActivity activity = activityRef.get();
                                            if (activity != null) {
                                                activity.finish();
                                            }
                                        }
                                    }).show();
                }
            }
        }
    }

    private void showErrorDialog() {
        Log2.debug("HowToConnectFragment", "showErrorFragmentDialog() called.");
        // Builds only when no error dialog is recorded, so repeated state-3 messages do not stack
        // dialogs.
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The container supplies layout parameters, but the view is not attached to it because
            // the dialog hosts it.
            View errorView = inflater.inflate(R.layout.fragment_error, container, false);
            // Uses the view that bindViews returns, which need not be the one passed in.
            errorView = statusManager.bindViews(errorView);
            builder.setView(errorView);
            errorDialog = builder.create();
            // Shown through statusManager, so its dismissDialog is what later closes this dialog.
            statusManager.showDialog(errorDialog);

            return;
        }
        Log2.debug("HowToConnectFragment", "This dialog is already displayed.");
    }


    /**
     * Teardown run from onDestroy: detaches the listeners from the shared DialogController and
     * DirectTimer so they no longer call into this fragment, dismisses any open dialogs and clears
     * the references. It dereferences statusManager, connectionManager and rootView without
     * checks, so it expects onCreateView to have run.
     */
    private void isPaused() {
        statusManager.setListener(null);
        connectionManager.setListener(null);
        rootView.setOnKeyListener(null);
        handler = null;
        if (errorDialog != null) {
            statusManager.dismissDialog();
        }
        errorDialog = null;
        connectionManager = null;
        directTimerHandler = null;
        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
        }
        timeoutDialog = null;
        statusManager = null;
        dialog = null;
        inflater = null;
        container = null;
        rootView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log2.debug("HowToConnectFragment", "onCreateView called.");

        System.gc();

        setProgressBar(true);

        this.inflater = inflater;
        this.container = container;

        activity = getMainActivity();
        // Statusmanager
        statusManager = DialogController.getInstance();
        statusManager.setListener(statusListener);

        rootView = inflater.inflate(R.layout.fragment_howtoconnect, container, false);

        TextView tv_mainTitle = (TextView) rootView.findViewById(R.id.tv_main_title);
        TextView tv_msg1 = (TextView) rootView.findViewById(R.id.tv_msg1);
        TextView tv_order1 = (TextView) rootView.findViewById(R.id.tv_list_number_1);
        TextView tv_msg1_1 = (TextView) rootView.findViewById(R.id.tv_msg1_1);
        TextView tv_msg1_2 = (TextView) rootView.findViewById(R.id.tv_msg1_2);
        TextView tv_order2 = (TextView) rootView.findViewById(R.id.tv_list_number_2);
        TextView tv_msg2 = (TextView) rootView.findViewById(R.id.tv_msg2);
        TextView tv_cancel = (TextView) rootView.findViewById(R.id.tv_cancel);
        TextView tv_ok = (TextView) rootView.findViewById(R.id.tv_ok);

        //setting Text(strings.xml)
        String text1_1 = getResources().getString(R.string.howtoconncet_msg1_1);
        String text1_2 = getResources().getString(R.string.howtoconncet_msg1_2);

        // Splits each string after its first period into a list number and the message, e.g. "1.
        // Open settings" gives "1." and " Open settings"; with no period, indexOf returns -1, the
        // end becomes 0, the number is empty and the whole text goes to the message.
        int order1End = text1_1.indexOf(".") + 1;
        int order2End = text1_2.indexOf(".") + 1;

        tv_order1.setText(text1_1.substring(0, order1End));
        tv_msg1_1.setText(text1_1.substring(order1End, text1_1.length()));
        tv_order2.setText(text1_2.substring(0, order2End));
        tv_msg1_2.setText(text1_2.substring(order2End, text1_2.length()));

        //applying round border on buttons
        AppUtils.applyRoundBorderOnLayout(tv_cancel, getResources().getColor(R.color.brand_trade));
        AppUtils.applyRoundBorderOnLayout(tv_ok, getResources().getColor(R.color.brand_trade));

        // Title size is the current size plus 12 px and the body size is three fifths of that,
        // both then multiplied by getScale(); a 24 px title gives 36 px and 21.6 px before
        // scaling.
        float textSize = tv_mainTitle.getTextSize();
        textSize = textSize + (12);

        float backBtnTestSize = textSize * 3 / 5;

        //Text size setting
        tv_mainTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
        tv_msg1.setTextSize(TypedValue.COMPLEX_UNIT_PX, backBtnTestSize * getScale());
        tv_msg1_1.setTextSize(TypedValue.COMPLEX_UNIT_PX, backBtnTestSize * getScale());
        tv_msg1_2.setTextSize(TypedValue.COMPLEX_UNIT_PX, backBtnTestSize * getScale());
        tv_order1.setTextSize(TypedValue.COMPLEX_UNIT_PX, backBtnTestSize * getScale());
        tv_msg2.setTextSize(TypedValue.COMPLEX_UNIT_PX, backBtnTestSize * getScale());
        tv_order2.setTextSize(TypedValue.COMPLEX_UNIT_PX, backBtnTestSize * getScale());
        tv_cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, backBtnTestSize * getScale());
        tv_ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, backBtnTestSize * getScale());

        ImageView imgCancel = (ImageView) rootView.findViewById(R.id.iv_cancel);
        ImageView imgOk = (ImageView) rootView.findViewById(R.id.iv_ok);

        imgCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateWithBundle(null);
            }

        });

        imgOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);

            }

        });

        // ///////////////// Timer ////////////////////////
        handler = new FragmentHandler(activity, this);
        connectionManager = DirectTimer.getInstance();
        connectionManager.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Runs on the timer's thread: only a message is posted here.
                Message msg = Message.obtain();
                msg.what = 1;
                // The null check drops a timeout that fires before directTimerHandler is assigned
                // below or after isPaused has cleared it.
                if (directTimerHandler != null) directTimerHandler.sendMessage(msg);
            }
        });
        directTimerHandler = new DirectTimerHandler(activity, this);
        // Runs only after both the timeout listener and directTimerHandler are in place.
        connectionManager.requestResend();

        TextView cancelBtn = (TextView) rootView
                .findViewById(R.id.tv_backbtn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateWithBundle(null);
            }
        });

        // The root view must be focusable and focused for the key listener below to receive key
        // events.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        // Key Listener
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes back presses on key down, so the back key does not leave this screen
                // while the root view has focus; other keys pass through.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            return true;
                    }
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log2.debug("HowToConnectFragment", "onResume called");

        // Refreshes the cached activity only when one is available, keeping the previous reference
        // otherwise.
        if(getMainActivity() != null){
            activity = getMainActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug("HowToConnectFragment", "onPause called.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug("HowToConnectFragment", "onDestroy called");
        handler = null;
        isPaused();
        System.gc();
    }
}
