/*
 * Shows a settings menu with three rows, each opening its own fragment, plus a back button and a
 * back-key handler that navigate away. onCreateView does the wiring. It registers callback with
 * the DialogController instance and a timeout listener with the DirectTimer instance, then creates
 * two Handlers on the thread that runs it. Both listeners only post Messages, and the handlers
 * then show, rebuild or dismiss dialogs, reaching the fragment through weak references. onPause
 * closes every dialog, and onDestroy also detaches both listeners so they stop calling into this
 * fragment.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

public class GcpSettingFragment extends BaseFragment {

    private MainActivity activity;
    private View rootView;

    /**
     * Non-null while the dialog built by showErrorDialog is up; the handler resets it to null so
     * the next error state builds a fresh dialog instead of reusing a stale one.
     */
    private AlertDialog errorDialog;
    private AlertDialog timeoutDialog;
    /**
     * Set in onCreateView and cleared by releaseListeners; the handlers null-check it because
     * queued messages can still be delivered after onDestroy.
     */
    DialogController dialogHelper;
    /**
     * Kept from onCreateView so that showErrorDialog can inflate the error layout later, outside
     * view creation.
     */
    LayoutInflater inflater;
    ViewGroup container;

    private FragmentHandler handler;
    private DirectTimerHandler timerHandler;
    private DirectTimer manager;

    private TextView titleView;
    private RelativeLayout statusLayout;
    private TextView statusText;
    private RelativeLayout registerLayout;
    private TextView registerText;
    private RelativeLayout enableLayout;
    private TextView enableText;

    /**
     * Title size in pixels as read from the layout, before the extra 12 px and the scale factor
     * are applied.
     */
    private float textSize;

    /**
     * Runs on the thread that created it, the one running onCreateView, so dialog changes happen
     * there even when the DialogController listener fires elsewhere. Codes: 1 re-checks the
     * controller state, 2 handles a button press, anything else is ignored.
     */
    private static class FragmentHandler extends Handler {

        /**
         * Weak references let queued messages outlive the fragment without keeping it or the
         * activity alive; once either has been collected, the message is dropped.
         */
        private WeakReference<MainActivity> activityRef;
        private WeakReference<GcpSettingFragment> fragmentRef;

        FragmentHandler(MainActivity activity, GcpSettingFragment fragment) {
            super();
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<GcpSettingFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            GcpSettingFragment fragment = fragmentRef.get();

            if (activity == null || fragment == null) {
                return;
            }

            Log2.debug("GcpSettingFragment", "FragmentHandler.handleMessage() msg.what="+msg.what);

            switch (msg.what) {
                case 1: // dialog state changed
                    if (fragment.dialogHelper != null) {
                        // A non-zero controller state means an error is active: an error dialog
                        // already showing is dismissed and rebuilt, so its views are bound again
                        // for the new state. State 0 only dismisses.
                        if (fragment.dialogHelper.getState() != 0) {
                            if (fragment.errorDialog != null) {
                                fragment.dialogHelper.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            fragment.showErrorDialog();
                        } else {
                            if (fragment.errorDialog != null) {
                                fragment.dialogHelper.dismissDialog();
                                fragment.errorDialog = null;
                            }
                        }
                    }
                    break;
                case 2: // dialog button clicked
                    // Every button press resets the shared selected index to 0, whichever button
                    // it was.
                    AppState.setSelectedIndex(0);
                    if (fragment.dialogHelper != null) {
                        fragment.dialogHelper.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;
                default:
                    // Unknown codes return here and so leave the progress bar as it is.
                    return;
            }

            // Reached only after codes 1 and 2.
            fragment.setProgressBar(false);
        }
    }

    /*
     ****************************************************************
     *
     * Timer Fragment Handler
     *
     ****************************************************************
     */

    private static class DirectTimerHandler extends Handler {

        private WeakReference<MainActivity> activityRef;
        private WeakReference<GcpSettingFragment> fragmentRef;

        DirectTimerHandler(MainActivity activity, GcpSettingFragment fragment) {
            super();
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<GcpSettingFragment>(fragment);
        }

        /**
         * Code 1 shows a modal alert whose OK button finishes the whole activity, not just this
         * fragment; other codes do nothing.
         */
        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = activityRef.get();
            GcpSettingFragment fragment = fragmentRef.get();

            if (activity == null || fragment == null) {
                return;
            }

            Log2.debug("GcpSettingFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

            switch (msg.what) {
                case 1: // direct connection timed out
                    // display error alert
                    fragment.timeoutDialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.alert_direct_timeover_title)
                            .setMessage(R.string.alert_direct_timeover_message)
                            .setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // The activity is read again at click time because the alert
                                    // can stay up long after this message was handled; if it has
                                    // been collected, the click does nothing.
                                    final MainActivity activity = activityRef.get();
                                    if (activity != null) {
                                        // finish activity
                                        activity.finish();
                                    }
                                }
                            })
                            .show();
                    break;
            }
        }
    }

    /*
     ****************************************************************
     *
     * Dialog listener
     *
     ****************************************************************
     */

    DialogController.ErrorListener callback;

    /*
     ****************************************************************
     *
     * Dialog method
     *
     ****************************************************************
     */

    private void showErrorDialog() {
        Log2.debug("GcpSettingFragment", "showErrorFragmentDialog() called.");
        // The null check keeps at most one error dialog. Its content comes from the controller's
        // bindViews, and the controller shows it, which is why the handler closes it through
        // dialogHelper.dismissDialog().
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = inflater.inflate(R.layout.fragment_error, container, false);
            builder.setView(dialogHelper.bindViews(view));
            errorDialog = builder.create();

            dialogHelper.showDialog(errorDialog);
        } else {
            Log2.debug("GcpSettingFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Clears each listener before dropping the reference, so neither instance calls back into this
     * fragment after onDestroy; a second call finds both fields null and does nothing.
     */
    private void releaseListeners() {

        if (dialogHelper != null) {
            dialogHelper.setListener(null);
            dialogHelper = null;
        }

        if (manager != null) {
            manager.setListener(null);
            manager = null;
        }
    }

    /**
     * Closes every dialog this fragment may hold. It runs from onPause and again from onDestroy,
     * where the null checks make the second pass a no-op.
     */
    private void isPaused() {
        if (dialogHelper != null) {
            dialogHelper.dismissDialog();
        }

        // Error Dialog dismiss
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        // Timer Dialog dismiss
        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
            timeoutDialog = null;
        }
    }

    /**
     * Only the dialog callback is built here; the views, handlers and timer listener wait for
     * onCreateView.
     */
    public GcpSettingFragment() {
        tag = "GcpSettingFragment";
        this.activity = null;
        this.errorDialog = null;
        this.timeoutDialog = null;
        dialogHelper = null;
        inflater = null;
        container = null;
        handler = null;
        timerHandler = null;
        titleView = null;
        statusLayout = null;
        statusText = null;
        registerLayout = null;
        registerText = null;
        enableLayout = null;
        enableText = null;
        textSize = 0.0f;

        callback = new DialogController.ErrorListener() {
            @Override
            public void onStateChanged() {
                Message msg = Message.obtain();
                msg.what = 1;
                // Both callback methods only queue a message, so the dialog itself is changed on
                // the handler's thread.
                postMessage(msg);
            }

            @Override
            public void onButtonClicked(int type, int state) {
                Message msg = Message.obtain();
                msg.what = 2;
                // The dismiss is queued, not run here, so the button action below starts before
                // the handler processes it.
                postMessage(msg);

                Class<BootFragment> fragment = null;
                // Only state 1 triggers an action. Type 0 calls startScan and then stopScan and
                // opens BootFragment. Type 1 sets the activity flag and calls refreshStatus
                // without navigating. Any other combination only dismisses.
                if (state == 1) {
                    switch (type) {
                        case 0:
                            startScan();
                            stopScan();
                            fragment = BootFragment.class;
                            break;
                        case 1:
                            setActivityFlag(true);
                            refreshStatus();
                            break;
                        default:
                            break;
                    }
                }
                if (fragment != null) {
                    startFragment(fragment, null);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log2.debug("GcpSettingFragment", "onCreateView called.");

        this.inflater = inflater;
        this.container = container;

        // アクティビティの取得
        activity = getMainActivity();

        // Layoutコントローラの取得
        dialogHelper = DialogController.getInstance();
        // Callbacks can begin as soon as this runs. They only go through postMessage, which drops
        // messages until handler is created further down.
        dialogHelper.setListener(callback);
        // 設定ファイルからLayoutの生成
        rootView = inflater.inflate(R.layout.fragment_gcpsetting, container, false);

        titleView = (TextView) rootView.findViewById(R.id.tv_gcp_main_title);
        statusLayout = (RelativeLayout) rootView.findViewById(R.id.rl_gcpmain_status);
        statusText = (TextView) rootView.findViewById(R.id.tv_gcpmain_status);
        registerLayout = (RelativeLayout) rootView.findViewById(R.id.rl_gcpmain_register);
        registerText = (TextView) rootView.findViewById(R.id.tv_gcpmain_register);
        enableLayout = (RelativeLayout) rootView.findViewById(R.id.rl_gcpmain_enable);
        enableText = (TextView) rootView.findViewById(R.id.tv_gcpmain_enable);

        // sizes in pixels; the items are 4/5 of the title size
        textSize = titleView.getTextSize();
        // Example: a title that reads 24 px gives titleSize 36 px and itemSize 28.8 px, and each
        // is multiplied by getScale() before being applied in pixels.
        float titleSize = textSize + 12.0F;
        float itemSize = 4.0F * titleSize / 5.0F;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize * getScale());
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * itemSize);
        registerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * itemSize);
        enableText.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize * getScale());

        // Each row opens its fragment with no arguments.
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(GcpStatusFragment.class, null);
            }
        });

        registerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(GcpRegistrationFragment.class, null);
            }
        });

        enableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(GcpEnableFragment.class, null);
            }
        });

        handler = new FragmentHandler(activity, this);
        manager = DirectTimer.getInstance();
        // timerHandler is assigned only after this listener is set, so a timeout that fires in
        // between is dropped by the null check in onTimeout.
        manager.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Runs on the timer's thread: only a message is posted here.
                Message msg = Message.obtain();
                msg.what = 1;
                if (timerHandler != null) timerHandler.sendMessage(msg);
            }
        });
        timerHandler = new DirectTimerHandler(activity, this);

        // 戻るボタンタッチ時のイベント設定
        TextView backButton = (TextView) rootView.findViewById(R.id.tv_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            // 戻るボタンタッチ時の処理
            public void onClick(View v) {
                navigateWithBundle(null);
            }
        });

        // The root view must be focusable in touch mode and hold focus, or the key listener below
        // would never receive the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN keeps one press from navigating twice, once on down
                // and once on up; returning true consumes the press.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        navigateWithBundle(null);
                        return true;
                    }
                }
                return false;
            }
        });

        // 作成したViewを登録
        return rootView;
    }

    /**
     * Resume
     */
    @Override
    public void onResume() {
        super.onResume();

        Log2.debug("GcpSettingFragment", "onResume called");

        // Activity再取得
        if (getMainActivity() != null) {
            // Refreshed on each resume because the activity saved in onCreateView may have been
            // replaced; a null result keeps the old reference.
            this.activity = getMainActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log2.debug("GcpSettingFragment", "onPause called");

        isPaused();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log2.debug("GcpSettingFragment", "onDestroy called");

        // Dialogs are closed before listeners are released because isPaused still calls
        // dialogHelper, which releaseListeners sets to null.
        isPaused();
        releaseListeners();
    }

    /**
     * Sends to the handler created in onCreateView and drops the message before that; the return
     * value is false in every case.
     */
    private boolean postMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        }
        return false;
    }
}
