/*
 * Shows an instruction screen with an LED image and two actions: one sets duplex in AppState and
 * navigates back, the other clears the NpaCommand queue and the printer list, resets several
 * stored settings and moves to HomeFragment. Error-dialog handling follows the shared
 * DialogController flow: listener callbacks post messages 3 and 5 to a weak-reference
 * FragmentHandler, which rebuilds, closes or resets the dialog. onResume clears the activity flag
 * and sets the cancelled state in AppState. onDestroy sets the flag again, clears cancelled,
 * resets the column limit, closes dialogs and releases the LED image.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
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
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

public class NewPrinterFragment extends BaseFragment {

    View rootView = null;
    private MainActivity activity = null;
    private FragmentHandler handler = null;
    private Thread waitThread = null;
    private final int timeoutMs = (60000);
    private AlertDialog errorDialog = null;
    private Thread timerThread = null;
    private boolean exiting = false;
    DialogController dialogHelper = null;
    AlertDialog dialog = null;
    LayoutInflater layoutInflater = null;
    ViewGroup container = null;
    TextView titleText = null;
    TextView messageText1 = null;
    TextView messageText2 = null;
    ImageView ledImage = null;

    boolean searchRequested = false;
    boolean waitingForResult = true;
    boolean backPressed = false;
    boolean homePressed = false;

    /**
     * Posts msg to FragmentHandler when one exists; the result is false in every case.
     */
    private boolean sendToHandler(Message msg) {

        if (handler != null) {
            handler.sendMessage(msg);
        }

        return false;
    }

    /**
     * Detaches this fragment's listener from the shared DialogController and clears the LED
     * image's drawable and background before dropping it; requires onCreateView to have run, as
     * ledImage is used unchecked.
     */
    private void releaseViews() {

        if(dialogHelper != null) {
            dialogHelper.setListener(null);
            dialogHelper = null;
        }

        ledImage.setImageDrawable(null);
        ledImage.setBackground(null);
        ledImage = null;
    }

    /**
     * Static handler with weak references, so pending messages do not keep the fragment or
     * activity alive; message 3 reacts to a controller state change and 5 to a button press.
     */
    private static class FragmentHandler extends Handler{

        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<NewPrinterFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, NewPrinterFragment fragment){
            activityRef = new WeakReference<MainActivity>(activity);
            fragmentRef = new WeakReference<NewPrinterFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg){

            MainActivity activity = activityRef.get();
            NewPrinterFragment fragment = fragmentRef.get();

            if(activity == null || fragment == null){
                return;
            };

            Log2.debug("NewPrinerFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

            switch(msg.what){
                case 3:

                    // State 0 only closes a tracked error dialog; other states close any tracked
                    // one and show a fresh one, which needs errorDialog nulled first because
                    // showErrorDialog skips while it is set.
                    if (fragment.dialogHelper != null && fragment.dialogHelper.getState() == 0) {
                        if (fragment.errorDialog != null) {
                            fragment.dialogHelper.dismissDialog();
                            fragment.errorDialog = null;
                        }
                    } else {
                        if (fragment.dialogHelper != null) {
                            if (fragment.errorDialog != null) {
                                fragment.dialogHelper.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            fragment.showErrorDialog();
                        }
                    }
                    break;

                case 5:
                    // After a button press the selected index returns to 0 and the error dialog is
                    // closed; as the last case it needs no break.
                    AppState.setSelectedIndex(0);
                    if (fragment.dialogHelper != null) {
                        fragment.dialogHelper.dismissDialog();
                        fragment.errorDialog = null;
                    }
            }
        }
    }

    /**
     * State changes post message 3; button presses post message 5 to close the dialog before
     * acting.
     */
    DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {

        @Override
        public void onStateChanged() {

            Message msg = Message.obtain();
            msg.what = 3;
            sendToHandler(msg);
        }

        @Override
        public void onButtonClicked(int buttonId, int buttonTag) {

            Message msg = Message.obtain();
            msg.what = 5;
            sendToHandler(msg);

            Class<BootFragment> nextFragment = null;

            // Only tag 1 acts: id 0 runs startScan then stopScan and moves to BootFragment, and id
            // 1 sets the activity flag and calls refreshStatus; anything else only closes the
            // dialog.
            if (buttonTag == 1) {
                switch(buttonId){
                    case 0:
                        startScan();
                        stopScan();
                        nextFragment = BootFragment.class;
                        break;

                    case 1:
                        setActivityFlag(true);
                        refreshStatus();

                        break;
                }
            }

            if(nextFragment != null){
                startFragment(nextFragment, null);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {

        rootView = inflater.inflate(R.layout.fragment_newprinter, parent, false);
        System.gc();
        layoutInflater = inflater;  // used in showErrorDialog()
        container = parent; // used in showErrorDialog()
        activity = getMainActivity();
        dialogHelper = DialogController.getInstance();
        dialogHelper.setListener(dialogListener);
        titleText = (TextView) rootView.findViewById(R.id.wifibutton_title);
        messageText1 = (TextView) rootView.findViewById(R.id.wifibutton_text1);
        messageText2 = (TextView) rootView.findViewById(R.id.wifibutton_text2);
        ledImage = (ImageView) rootView.findViewById(R.id.wifibutton_image);
        // The base size is the title's pixel size plus 12, and the small size is three fifths of
        // it: a 28 px title gives 40 px and 24 px, each times getScale().
        float baseTextSize = titleText.getTextSize() + 12;
        float smallTextSize = baseTextSize * 3 / 5;

        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * getScale());
        messageText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        messageText1.setText(R.string.es_wifi_led_confirm_msg1);

        messageText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        messageText2.setText(R.string.es_wifi_led_confirm_msg2);

        TextView progressText1 = (TextView) rootView.findViewById(R.id.progress_text1);
        TextView progressText2 = (TextView) rootView.findViewById(R.id.progress_text2);
        TextView progressText3 = (TextView) rootView.findViewById(R.id.progress_text3);

        progressText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        progressText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        progressText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        ledImage.setBackgroundResource(R.drawable.es_wifiled_on_big);    // LED ON
        handler = new FragmentHandler(activity, this);

        TextView tvSearch = (TextView) rootView.findViewById(R.id.tv_search);
        tvSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * getScale());
        AppUtils.applyRoundBorderOnLayout(tvSearch, getResources().getColor(R.color.brand_trade));


        ImageView btnSearch = (ImageView) rootView.findViewById(R.id.iv_search);
        btnSearch.setClickable(true);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search marks duplex in AppState before leaving with navigateWithBundle(null).
                AppState.setDuplex(true);
                navigateWithBundle(null);
            }
        });

        TextView tvGotoMain = (TextView) rootView.findViewById(R.id.tv_gotomain);
        // baseTextSize * 3 / 5 equals smallTextSize, so this label matches the other small texts.
        tvGotoMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 3 / 5 * getScale());
        AppUtils.applyRoundBorderOnLayout(tvGotoMain, getResources().getColor(R.color.brand_trade));

        ImageView btnGotoMain = (ImageView) rootView.findViewById(R.id.iv_gotomain);
        btnGotoMain.setClickable(true);
        btnGotoMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pending commands are dropped before the printer list and saved settings are
                // reset.
                NpaCommand.getInstance().clearCommandQueue();
                SettingsManager2 siteConfig = SettingsManager2.getInstance();

                startScan();
                activity.clearPrinters();

                // Stores null under string keys 23 and 24, -1 under int key 24 and false under
                // boolean key 15.
                siteConfig.saveString(23, null);
                siteConfig.saveString(24, null);
                siteConfig.saveInt(24, -1);
                siteConfig.saveBoolean(15, false);
                // The cast picks showMessage's String overload for the null argument.
                showMessage((String) null);

                startScan();

                // Before switching to HomeFragment, AppState gets column limit 0 and connected set
                // to true.
                AppState.setColumnLimit(0);
                AppState.setConnected(true);
                startFragment(HomeFragment.class, null);

            }
        });

        // Focus is needed for the root view to receive keys. Back on ACTION_DOWN clears
        // waitingForResult, sets backPressed and opens HomeFragment, consuming the event; Home
        // sets the same flags and requests gc but returns false, so the event continues.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener( new View.OnKeyListener() {

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {

                if( event.getAction() == KeyEvent.ACTION_DOWN){

                    if(keyCode == KeyEvent.KEYCODE_BACK) {
                        Log2.debug("NewPrinerFragment", "BackKey Event");
                        waitingForResult = false;
                        backPressed = true;
                        startFragment(HomeFragment.class, null);
                        return true;

                    }
                    else if( keyCode == KeyEvent.KEYCODE_HOME ) {
                        backPressed = true;
                        waitingForResult = false;
                        System.gc();
                    }
                }

                return false;
            }
        });

        return rootView;
    }

    /**
     * Inflates the error layout with the saved inflater and container, binds it through
     * dialogHelper and shows it; while errorDialog is set it only logs. Needs onCreateView to have
     * run.
     */
    private void showErrorDialog() {

        Log2.debug("NewPrinerFragment", "showErrorFragmentDialog() called.");

        if (errorDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            View dialogView = layoutInflater.inflate(R.layout.fragment_error, container, false);
            dialogBuilder.setView(dialogHelper.bindViews(dialogView));
            errorDialog = dialogBuilder.create();
            dialogHelper.showDialog(errorDialog);
        } else {
            Log2.debug("NewPrinerFragment", "This dialog is already displayed.");
        }
    }

    /**
     * Closes the controller's dialog and the tracked error dialog, nulling the latter so a later
     * showErrorDialog builds a new one; used on pause and on destroy.
     */
    private void isPaused() {

        if (dialogHelper != null) dialogHelper.dismissDialog();
        if (errorDialog != null) { errorDialog.dismiss(); errorDialog = null; }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug("NewPrinerFragment", "onResume called");

        if (getMainActivity() != null) {
            activity = getMainActivity();
        }

        // While resumed, the activity flag is false and AppState's cancelled state is true;
        // onDestroy sets both back.
        setActivityFlag(false);
        AppState.setCancelled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug("NewPrinerFragment", "onPause called");
        isPaused();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug("NewPrinerFragment", "onDestroy called");
        // Reverses the onResume settings and resets the column limit; isPaused must run before
        // releaseViews, which nulls dialogHelper.
        setActivityFlag(true);
        AppState.setCancelled(false);
        AppState.setColumnLimit(0);
        isPaused();
        releaseViews();
    }
}
