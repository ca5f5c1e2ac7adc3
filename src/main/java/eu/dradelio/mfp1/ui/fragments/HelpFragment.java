/*
 * Shows a hint screen, sized by the device scale, while a setup step runs, and turns events from
 * three sources into dialogs on the main thread. Dialog-controller state changes and button
 * presses, NPA events and direct-timer timeouts each become a Message for one of two static
 * handlers. Those handlers show or dismiss the error dialog, queue subscription commands and show
 * the cancel dialog, or show the time-over dialog. onCreateView registers every listener and must
 * run before any message arrives. onPause closes open dialogs, and onDestroy drops the handler
 * first, then closes dialogs and detaches listeners in releaseResources.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

public class HelpFragment extends BaseFragment {

    /**
     * Refreshed in onResume; the error and cancel dialogs are built on it, and the cancel dialog's
     * OK button finishes it.
     */
    private MainActivity activity = null;

    /**
     * Null before onCreateView and after onDestroy; sendToHandler drops messages while it is null,
     * so callbacks that fire late do nothing.
     */
    private FragmentHandler fragmentHandler = null;
    /**
     * Non-null while an error dialog is shown; showErrorFragmentDialog builds a new one only when
     * this is null, so message 3 clears it before asking for a replacement.
     */
    private AlertDialog errorDialog = null;
    private AlertDialog timeoverDialog = null;

    private DirectTimerHandler directTimerHandler = null;
    private DirectTimer directTimer;
    /**
     * Keeps showCancelEndDialog from opening a second copy; the OK button and dismissDialogs reset
     * it to null.
     */
    AlertDialog cancelDialog = null;
    NpaCommand npaCommand = null;

    private View rootView = null;

    DialogController dialogController = null;
    AlertDialog dialog = null;

    /**
     * Kept from onCreateView so dialogs inflated later use the same inflater and parent;
     * releaseResources clears both, after which showCancelEndDialog returns without showing
     * anything.
     */
    LayoutInflater inflater = null;
    ViewGroup container = null;

    private TextView ssidHintText;
    private TextView ssidHintTitle;

    public HelpFragment() {
        tag = "SsidhintFragment";
    }

    /**
     * Posts msg to the main-thread handler, so listener callbacks never touch views from their own
     * thread; with no handler the message is dropped.
     */
    private boolean sendToHandler(Message msg) {
        boolean ret = false;

        if (fragmentHandler != null) {
            fragmentHandler.sendMessage(msg);
        }

        return ret;
    }

    /**
     * Turns dialog-controller callbacks into handler messages: 3 re-checks the error dialog, 5
     * dismisses it, and 9 has no case in FragmentHandler, so the handler ignores it.
     */
    DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {

        @Override
        public void onStateChanged() {
            Message msg = Message.obtain();
            msg.what = 3;
            sendToHandler(msg);

        }

        @Override
        public void onButtonClicked(int stateAtButtonClick, int whichButton) {
            // Worked cases: any button other than 1 sends 5. Button 1 in state 0 starts and stops
            // a scan, then sends 9. Button 1 in state 1 sends 5, sets the activity flag and
            // refreshes status. Button 1 in any other state sends nothing.
            Message msg = Message.obtain();

            if (whichButton != 1) {
                msg.what = 5;
            } else {
                switch (stateAtButtonClick) {
                    case 0:
                        startScan();
                        stopScan();
                        msg.what = 9;
                        break;

                    case 1:
                        msg.what = 5;
                        sendToHandler(msg);
                        setActivityFlag(true);
                        refreshStatus();
                        return;

                    default:
                        return;
                }
            }
            sendToHandler(msg);
        }
    };

    /**
     * Runs on the thread that created it, the main thread in onCreateView, and holds only weak
     * references, so a queued message does not keep the activity or fragment reachable; if either
     * is gone the message is dropped.
     */
    private static class FragmentHandler extends Handler {

        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<HelpFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, HelpFragment fragment) {
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<HelpFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            HelpFragment fragment = fragmentRef.get();

            if (activity == null || fragment == null) {
                return;
            }
            Log2.debug("SsidhintFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

            switch (msg.what) {
                // A non-zero controller state replaces any shown error dialog with a freshly built
                // one that matches the new state; state 0 only dismisses a shown one.
                case 3:
                    if (fragment.dialogController == null)
                        return;
                    if (fragment.dialogController.getState() != 0) {
                        if (fragment.errorDialog != null) {
                            fragment.dialogController.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        fragment.showErrorFragmentDialog();
                        break;
                    } else if (fragment.errorDialog != null) {
                        fragment.dialogController.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;

                case 5:
                    AppState.setSelectedIndex(0); //Reset printer selection
                    // The selection is reset even when the controller has already been released.
                    if (fragment.dialogController == null)
                        return;
                    fragment.dialogController.dismissDialog();
                    fragment.errorDialog = null;
                    break;
                // Sent when an NPA event maps to id 8: limits columns to 5, replaces any queued
                // commands with two subscriptions, then shows the cancel dialog whose OK button
                // ends the activity.
                case 10:
                    AppState.setColumnLimit(5);
                    if (fragment.npaCommand == null) {
                        fragment.npaCommand = NpaCommand.getInstance();
                    }
                    fragment.npaCommand.clearCommandQueue();
                    fragment.npaCommand.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
                    fragment.npaCommand.queueSubscriptionCommand(144, 8, fragment.getErrorMessage());
                    fragment.showCancelEndDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Detaches the listeners registered in onCreateView so the NPA command object, dialog
     * controller and timer stop calling into this fragment, then drops the handler, view and
     * inflater references.
     */
    private void releaseResources() {

        if (npaCommand != null) {
            npaCommand.removeCallback(npaListener);
            npaCommand = null;
        }

        if (dialogController != null) {
            dialogController.setListener(null);
            dialogController = null;
        }

        if (directTimer != null) {
            directTimer.setListener(null);
            directTimer = null;
        }

        if (rootView != null) {
            rootView.setOnKeyListener(null);
        }

        fragmentHandler = null;
        inflater = null;
        container = null;
        rootView = null;
        directTimerHandler = null;
    }

    /**
     * Handles only the timer's timeout message, what 1, so the time-over dialog is created on the
     * main thread; it uses the same weak-reference rule as FragmentHandler.
     */
    private static class DirectTimerHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<HelpFragment> fragmentRef = null;

        DirectTimerHandler(MainActivity activity, HelpFragment fragment) {
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<HelpFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            HelpFragment fragment = fragmentRef.get();

            if (activity == null || fragment == null) {
                return;
            }
            Log2.debug("SsidhintFragment", "DirectTimerHandler.handleMessage() msg.what="
                    + msg.what);

            if (msg.what == 1) {  // event OnTimeout
                fragment.timeoverDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.alert_direct_timeover_title)
                        .setMessage(R.string.alert_direct_timeover_message)
                        .setPositiveButton(activity.getResources().getText(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int sumthin) {
                                        // Reads the activity again through the weak reference,
                                        // since the dialog can outlive the one checked when it was
                                        // shown.
                                        MainActivity activity = activityRef.get();
                                        if (activity != null) {
                                            activity.finish();
                                        }
                                    }
                                }).show();
            }
        }
    }

    NpaCommand.NpaCallback npaListener = new NpaCommand.NpaCallback() {

        @Override
        public void onResponse(int errorCode, String[] cont, int[] id, boolean[] status) {

        }

        @Override
        public void onEvent(String path, String value) {

            // Maps the event path to an id; id 8 becomes message 10, and every other id is
            // ignored.
            int index = ControlPath.pathToId(path);
            Message msg = Message.obtain();

            switch (index) {
                case 8:
                    msg.what = 10;
                    sendToHandler(msg);
                default:
                    break;
            }

        }
    };

    /**
     * Shows the non-cancelable end dialog at most once; OK clears the guard and finishes the
     * activity 500 ms later.
     */
    private void showCancelEndDialog() {
        Log2.debug("SsidhintFragment", "showEasySetupCancelEndDialog() called.");

        if (cancelDialog == null) {
            // After releaseResources the inflater is gone as well, so no dialog is shown. A missing
            // rootView is otherwise inflated again to host the custom alert.
            if (inflater == null) {
                return;
            }
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_ssid_hint, container, false);
            }

            ViewGroup customAlertRoot = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
            // With a non-null root, inflate attaches the custom alert to it and returns that root,
            // so the title and message are looked up inside it.
            View viewCustomAlert = inflater.inflate(R.layout.custom_alert, customAlertRoot);
            TextView cancelTitle = (TextView) viewCustomAlert.findViewById(R.id.title);
            TextView cancelMessage = (TextView) viewCustomAlert.findViewById(R.id.message);

            // The title is 1.25 times the message size in pixels; for example, a 32 px message
            // gives a 40 px title.
            cancelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (cancelMessage.getTextSize() * 1.25));
            cancelTitle.setGravity(Gravity.CENTER);
            cancelTitle.setText(R.string.easy_setup_cancel_title);
            cancelMessage.setGravity(Gravity.LEFT);
            MainActivity.Printer selectedPrinter = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
            // The no-LCD text is used only when a selected printer exists and reports itself
            // unavailable; when no printer is selected, the standard text is shown.
            if (selectedPrinter != null && !selectedPrinter.isAvailable()) {
                cancelMessage.setText(R.string.easy_setup_cancel_msg_no_lcd);
            } else {
                cancelMessage.setText(R.string.easy_setup_cancel_msg);
            }

            cancelDialog = new AlertDialog.Builder(activity).setView(viewCustomAlert).setCancelable(false).setPositiveButton(activity.getResources().getText(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cancelDialog = null;
                            // Created in the click callback on the main thread, this handler
                            // delays finish by 500 ms after the dialog closes.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {

                                    activity.finish();

                                }
                            }, 500);
                        }
                    }).show();

        } else {
            Log2.debug("SsidhintFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Relies on inflater, container and dialogController from onCreateView; the controller binds
     * its views into the inflated error layout and shows the dialog itself.
     */
    private void showErrorFragmentDialog() {
        Log2.debug("SsidhintFragment", "showErrorFragmentDialog() called.");

        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            View view1 = inflater.inflate(R.layout.fragment_error, container, false);

            View dialogLayout = dialogController.bindViews(view1);

            builder.setView(dialogLayout);
            errorDialog = builder.create();

            dialogController.showDialog(errorDialog);
        } else {
            Log2.debug("SsidhintFragment", "This dialog is already displayed.");
        }

    }

    /**
     * Closes every dialog this fragment may show and clears their guards, so the next show call
     * builds a new one; the null checks let it run again when nothing is open.
     */
    private void dismissDialogs() {
        if (dialogController != null) {
            dialogController.dismissDialog();
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (timeoverDialog != null) {
            timeoverDialog.dismiss();
            timeoverDialog = null;
        }
        if (cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug("SsidhintFragment", "onCreateView called.");
        System.gc();
        setProgressBar(true);

        // Stored before any dialog can be requested, since showErrorFragmentDialog and
        // showCancelEndDialog inflate with them.
        this.inflater = inflater;
        this.container = container;

        activity = getMainActivity();
        dialogController = DialogController.getInstance();
        // The listener is attached before fragmentHandler exists, so sendToHandler drops any state
        // change that arrives in between.
        dialogController.setListener(dialogListener);

        rootView = inflater.inflate(R.layout.fragment_ssid_hint, container, false);

        npaCommand = NpaCommand.getInstance();
        npaCommand.addCallback(npaListener);

        ssidHintText = (TextView) rootView.findViewById(R.id.ssid_hint_text);
        ssidHintTitle = (TextView) rootView.findViewById(R.id.ssid_hint_title);
        // The title grows by 12 px and the body text is three fifths of that. For example, a 28 px
        // title gives 40 px and a 24 px body, each then multiplied by getScale().
        float textSize = ssidHintTitle.getTextSize();
        float set_layout_textsize_text = (textSize + 12.0F);
        float addTextSize = set_layout_textsize_text * 3.0F / 5.0F;
        ssidHintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, addTextSize * this.getScale());
        ssidHintTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, set_layout_textsize_text * this.getScale());

        // Offline, the title changes and the progress block is hidden.
        if (!AppState.isOffline()) {
            ssidHintTitle.setText(R.string.easysetup);
        } else {
            ssidHintTitle.setText(R.string.net_and_pass);
            LinearLayout ll_progressbar = (LinearLayout) rootView.findViewById(R.id.ll_easysetup_progress);
            ll_progressbar.setVisibility(View.GONE);
        }

        TextView setup_progress_text1 = (TextView) rootView.findViewById(R.id.progress_text1);
        TextView setup_progress_text2 = (TextView) rootView.findViewById(R.id.progress_text2);
        TextView setup_progress_text3 = (TextView) rootView.findViewById(R.id.progress_text3);

        setup_progress_text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, addTextSize * this.getScale());
        setup_progress_text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, addTextSize * this.getScale());
        setup_progress_text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, addTextSize * this.getScale());


        fragmentHandler = new FragmentHandler(activity, this);

        // Scan mode 0 means not yet set. The posted task runs after onCreateView returns and
        // stores GL_MAX_TEXTURE_SIZE, but keeps 0 if the query reports 0, so a later creation
        // tries again.
        if (AppState.getScanMode() == 0) {
            fragmentHandler.post(new Runnable() {

                @Override
                public void run() {

                    int[] texSize = new int[1];
                    GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, texSize, 0);

                    if (texSize[0] != 0) {
                        AppState.setScanMode(texSize[0]);
                    }
                }
            });
        }

        directTimer = DirectTimer.getInstance();

        directTimer.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Runs on the timer's thread: only a message is posted here.
                Message msg = Message.obtain();
                msg.what = 1;
                if (directTimerHandler != null) directTimerHandler.sendMessage(msg);
            }
        });
        // The timer listener is set before this handler exists; onTimeout checks for null, so a
        // timeout in that gap is dropped. requestResend is called only once both are ready.
        directTimerHandler = new DirectTimerHandler(activity, this);
        directTimer.requestResend();

        TextView backTextView = (TextView) rootView.findViewById(R.id.tv_backbtn);
        // The on-screen back text and the hardware back key take the same path.
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppState.setEnabled(false);
                navigateWithBundle(null);
            }
        });


        // The view must be focusable in touch mode and focused to receive key events such as Back.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acts only on ACTION_DOWN, so a single press navigates once.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        AppState.setEnabled(false);
                        navigateWithBundle(null);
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
        Log2.debug("SsidhintFragment", "onResume called");

        if (getMainActivity() != null) {
            activity = getMainActivity();
        }

        // Online, the activity flag is cleared and the cancelled state set while this screen is
        // visible; onDestroy reverses both.
        if (!AppState.isOffline()) {
            setActivityFlag(false);
            AppState.setCancelled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug("SsidhintFragment", "onPause called.");
        // Dialogs are closed on pause so none outlives the visible screen; the listeners stay
        // registered until onDestroy.
        dismissDialogs();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug("SsidhintFragment", "onDestroy called");

        if (!AppState.isOffline()) {
            setActivityFlag(true);
            AppState.setCancelled(false);
        }

        // The handler is cleared first so callbacks fired during teardown are dropped instead of
        // reopening dialogs.
        fragmentHandler = null;
        dismissDialogs();
        releaseResources();
        System.gc();
    }
}
