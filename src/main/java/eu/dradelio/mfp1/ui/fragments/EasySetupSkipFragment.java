/*
 * Shows the easy-setup skip page, whose title, text and progress row depend on
 * AppState.getPageLimit(), and sends the user on from its OK image or back key. While the view
 * exists it listens to the NpaCommand singleton. An event whose path maps to id 8 is posted as
 * MSG_SSID_MODE_CHANGING to a FragmentHandler. That handler resets the command queue, queues two
 * subscriptions and shows a non-cancelable dialog whose OK finishes the activity. On every page
 * except 3, onResume and onDestroy set the activity flag and cancelled state to opposite values.
 * onDestroy also unhooks the listener and drops queued messages.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

public class EasySetupSkipFragment extends BaseFragment {
    private static final String TAG = "EasySetupSkipFragment";
    /**
     * Message code for the only case FragmentHandler acts on; any other what value is ignored.
     */
    private static final int MSG_SSID_MODE_CHANGING = 6;

    View rootView = null;
    LayoutInflater inflater = null;
    ViewGroup container = null;
    TextView titleText = null;
    TextView text1 = null;
    TextView okText = null;
    ImageView okImage = null;
    boolean skipping = false;
    private MainActivity activity = null;
    private FragmentHandler handler = null;
    NpaCommand deviceManager = null;
    private MainActivity.Printer printerInfo = null;
    private AlertDialog alertDialog;
    private Handler timerHandler = null;
    private Runnable hideRunnable;

    /**
     * Touches no views itself; it only forwards a message, so the dialog work runs on the
     * handler's thread.
     */
    NpaCommand.NpaCallback deviceListener = new NpaCommand.NpaCallback() {
        @Override
        public void onResponse(int status, String[] requestPaths, int[] responseCodes, boolean[] responseValues) {

        }

        @Override
        public void onEvent(String valuePath, String value) {
            int valueId = ControlPath.pathToId(valuePath);
            Message msg = Message.obtain();

            // Only a path whose id is 8 leads to a message; all other event paths are ignored.
            if (valueId == 8) {
                msg.what = MSG_SSID_MODE_CHANGING;
                sendToHandler(msg);
            }
        }
    };

    /**
     * Drops the message when handler is null, which holds before onCreateView assigns it and after
     * onDestroy clears it; the result is false either way.
     */
    private boolean sendToHandler(Message msg) {
        if (handler != null)
            handler.sendMessage(msg);

        return false;
    }

    /**
     * Shows the cancel-end dialog at most once at a time. alertDialog stays set while it is shown,
     * so a second call only logs. It is cleared again by the OK button or by dismissDialog.
     */
    private void showCancelEndDialog() {
        Log2.debug(TAG, "showEasySetupCancelEndDialog() called.");
        if (alertDialog == null) {
            // inflater and container are the ones kept from onCreateView, so this must not run
            // before that method.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_easysetup_skip, container, false);
            }

            final ViewGroup nullParent = (ViewGroup) rootView.findViewById(R.id.layout_about_root);

            final View customAlertView = inflater.inflate(R.layout.custom_alert, nullParent);
            final TextView alertTitle = (TextView) customAlertView.findViewById(R.id.title);
            final TextView alertMessage = (TextView) customAlertView.findViewById(R.id.message);

            // Makes the title a quarter larger than the message, e.g. a 32 px message gives a 40
            // px title.
            alertTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (alertMessage.getTextSize() * 1.25));
            alertTitle.setGravity(Gravity.CENTER);
            alertTitle.setText(R.string.easy_setup_cancel_title);
            alertMessage.setGravity(Gravity.LEFT);

            MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
            // A null printer falls to the else branch and gets the normal message; only a known
            // printer that reports itself unavailable gets the no-LCD text.
            if (printer != null && !printer.isAvailable())
                alertMessage.setText(R.string.easy_setup_cancel_msg_no_lcd);

            else
                alertMessage.setText(R.string.easy_setup_cancel_msg);

            // setCancelable(false) leaves the OK button as the only way to close the dialog.
            alertDialog = new android.app.AlertDialog.Builder(activity).setView(customAlertView).setCancelable(false).setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog = null;

                    // Waits 500 ms after the dialog closes before finishing the activity.
                    new Handler().postDelayed(new Runnable() {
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

    private void dismissDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        System.gc();

        rootView = inflater.inflate(R.layout.fragment_easysetup_skip, container, false);
        activity = getMainActivity();
        deviceManager = NpaCommand.getInstance();
        // Registered here and removed in onDestroy; events that arrive before handler is created
        // at the end of this method are dropped by sendToHandler.
        deviceManager.addCallback(deviceListener);
        printerInfo = getPrinter(getCurrentPrinterIndex());
        // Kept so showCancelEndDialog can inflate layouts later.
        this.inflater = inflater;
        this.container = container;

        titleText = (TextView) rootView.findViewById(R.id.easysetup_skip_title);
        text1 = (TextView) rootView.findViewById(R.id.easysetup_skip_text1);
        okText = (TextView) rootView.findViewById(R.id.tv_bt_ok);

        float fontPx = titleText.getTextSize();
        // Sizes derive from the layout's title size. For example, a 48 px title becomes 60 px, and
        // the small size is 3/5 of that, 36 px; both are then multiplied by getScale().
        fontPx = fontPx + 12;
        float smallFontPx = (float) (fontPx * 3) / 5;

        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontPx * getScale()));
        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallFontPx * getScale()));
        okText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallFontPx * getScale()));

        AppUtils.applyRoundBorderOnLayout(okText, getResources().getColor(R.color.brand_trade));

        TextView progressText1 = (TextView) rootView.findViewById(R.id.progress_text1);
        TextView progressText2 = (TextView) rootView.findViewById(R.id.progress_text2);
        TextView progressText3 = (TextView) rootView.findViewById(R.id.progress_text3);

        progressText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallFontPx * getScale()));
        progressText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallFontPx * getScale()));
        progressText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallFontPx * getScale()));

        LinearLayout progressLayout = (LinearLayout) rootView.findViewById(R.id.ll_easysetup_progress);

        // Page 1 keeps the layout's default text, and page 2 shows the network-change error. Any
        // page other than 0 to 2 hides the title, removes the progress row and then, like page 0,
        // shows the alignment-skip text.
        switch (AppState.getPageLimit()) {
            case 1:
                break;

            case 2:
                text1.setText(R.string.easysetup_network_change_error);
                break;

            default:
                titleText.setVisibility(View.INVISIBLE);
                progressLayout.setVisibility(View.GONE);
                // falls through
            case 0:
                text1.setText(R.string.easysetup_alignment_skip);
                break;
        }

        okImage = (ImageView) rootView.findViewById(R.id.iv_bt_ok);
        okImage.setClickable(true);
        okImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 clears the offline flag and goes to the SSID list; every other page uses
                // navigateWithBundle(null).
                switch (AppState.getPageLimit()) {
                    case 0:
                        AppState.setOffline(false);
                        startFragment(SsidListFragment.class, null);
                        break;

                    default:
                        navigateWithBundle(null);
                        break;
                }
            }
        });


        // Lets the root view take focus so its key listener receives the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    // The back key is always consumed; only pages other than 0-2 navigate on.
                    switch (AppState.getPageLimit()) {
                        case 0:
                        case 1:
                        case 2:
                            break;

                        default:
                            navigateWithBundle(null);
                            break;
                    }
                    return true;
                }
                return false;
            }
        });

        // Created last, on the thread running onCreateView, so handleMessage runs on that same
        // thread.
        handler = new FragmentHandler(activity, this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug(TAG, "onResume called.");
        if (getMainActivity() != null) {
            // Takes the current activity when one is attached and keeps the old reference
            // otherwise.
            activity = getMainActivity();
        }

        // Page 3 leaves the activity flag and cancelled state untouched. Other pages mark the
        // setup cancelled while shown, and onDestroy undoes this under the same condition.
        if (AppState.getPageLimit() != 3) {
            setActivityFlag(false);
            AppState.setCancelled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(TAG, "onPause called.");
    }

    @Override
    public void onDestroy() {
        Log2.debug(TAG, "onDestroy called.");
        super.onDestroy();

        if (AppState.getPageLimit() != 3) {
            setActivityFlag(true);
            AppState.setCancelled(false);
        }

        if (deviceManager != null) {
            // Unregisters from the NpaCommand singleton so it no longer calls into this fragment.
            deviceManager.removeCallback(deviceListener);
        }
        deviceManager = null;

        // Drops any device event still queued for this fragment.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;

        // Cancels the pending hide runnable when a timer handler exists.
        if (timerHandler != null)
            timerHandler.removeCallbacks(hideRunnable);
        timerHandler = null;

        // Closes the cancel-end dialog if it is still shown, so it does not outlive the fragment.
        dismissDialog();

        System.gc();
    }

    /**
     * Static with weak references, so a queued message keeps neither the activity nor the fragment
     * alive; when either is gone the message is ignored.
     */
    private static class FragmentHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<EasySetupSkipFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, EasySetupSkipFragment fragment) {
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<EasySetupSkipFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            EasySetupSkipFragment fragment = fragmentRef.get();

            if ((activity != null) && (fragment != null)) {
                Log2.debug(TAG, "FragmentHandler.handleMessage() msg.what=" + msg.what);

                switch (msg.what) {
                    case MSG_SSID_MODE_CHANGING:
                        AppState.setColumnLimit(5);
                        // onDestroy nulls deviceManager, so the singleton is fetched again when
                        // the field is empty.
                        if (fragment.deviceManager == null) {
                            fragment.deviceManager = NpaCommand.getInstance();
                        }

                        // Clear the command queue, then queue the subscription commands
                        fragment.deviceManager.clearCommandQueue();

                        fragment.deviceManager.queueSubscriptionCommand(
                                45, 5, fragment.getErrorMessage());
                        fragment.deviceManager.queueSubscriptionCommand(
                                144, 8, fragment.getErrorMessage());
                        // Shown last, after the new subscriptions are queued.
                        fragment.showCancelEndDialog();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
