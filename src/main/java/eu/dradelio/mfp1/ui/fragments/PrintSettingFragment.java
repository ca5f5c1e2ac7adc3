/*
 * Runs a print-settings screen with two tabs inside a ViewSwitcher: a preset list built by
 * QuickSettingController and a detail view built by PrintSettingQuick, both driven by the shared
 * SettingsManager preset index. onCreateView wires everything up. It registers a listener with the
 * DialogController singleton, whose callbacks post messages to FragmentHandler so error dialogs
 * are shown or dismissed through the main-thread handler. It also registers a DirectTimer listener
 * whose timeout posts to DirectTimerHandler, which shows a time-over dialog that finishes the
 * activity. A preset index of 0 stands for the detail tab. onPause dismisses open dialogs, and
 * onDestroy also detaches the listeners from the singletons.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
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
import android.widget.ViewSwitcher;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DetailSettings;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

public class PrintSettingFragment extends BaseFragment {

    // Message codes handled by FragmentHandler
    private static final int MSG_STATE_CHANGED = 1;
    private static final int MSG_BUTTON_CLICKED = 3;

    private View quickView;
    private View detailView;
    private ImageView detailCheckmark;

    private TextView titleText;
    private ImageView tabIcon;
    private TextView quickTabText;
    private TextView detailTabText;
    private ViewSwitcher settingSwitcher;

    /**
     * Raw pixel sizes read from the layout in onCreateView; each is multiplied by getScale()
     * whenever it is applied to a view.
     */
    float textSize;
    float titleTextSize;
    float tabTextSize;
    
    /**
     * Both controllers are singletons, so their views and state are rebuilt on each onCreateView.
     */
    QuickSettingController quickController;
    PrintSettingQuick detailController;
    
    /**
     * 0 means the quick list is shown and 1 the detail view, matching the order in which the two
     * views are added to settingSwitcher.
     */
    private int currentTab;
    
    /**
     * Re-read in onResume so dialogs are built on the current activity.
     */
    private MainActivity activity = null;

    private DirectTimer printSettingSource = null;
    private FragmentHandler fragmentHandler = null;
    private DirectTimerHandler directTimerHandler = null;
    private Thread timerThread = null;

    private boolean isBusy = false;

    /**
     * DialogController singleton; set in onCreateView and cleared, with its listener detached, in
     * releaseResources.
     */
    DialogController statusMonitor = null;
    /**
     * Non-null while an error dialog built by showErrorDialog is open; showErrorDialog uses it to
     * avoid building a second one.
     */
    private AlertDialog errorDialog = null;
    private AlertDialog timeoverDialog = null;
    
    /**
     * Kept from onCreateView so showErrorDialog can inflate the error layout later, outside view
     * creation.
     */
    LayoutInflater layoutInflater = null;
    ViewGroup container = null;
    
    SettingsManager settingRepository = null;

    SettingsManager2 selectedSetting = null;
    DetailSettings printSetting;

    public PrintSettingFragment() {
        tag = "Leo2PrintSetting";
    }

    private View rootView = null;
	

    /**
     * Both callbacks only post a message, so the dialog work runs in
     * FragmentHandler.handleMessage; a callback that arrives before the handler exists is dropped.
     */
    DialogController.ErrorListener statusListener = new DialogController.ErrorListener() {
        @Override
        public void onStateChanged() {
            Message msg = Message.obtain();
            msg.what = MSG_STATE_CHANGED;
            sendToFragmentHandler(msg);
        }

        @Override
        public void onButtonClicked(int type, int confirm) {
            Message msg = Message.obtain();
            msg.what = MSG_BUTTON_CLICKED;
            sendToFragmentHandler(msg);
            Class<BootFragment> fragmentClass = null;
            // Only a confirmed click (confirm == 1) acts: type 0 leads to BootFragment and type 1
            // sets the activity flag and refreshes status. Every other type or confirm value just
            // closes the dialog through MSG_BUTTON_CLICKED.
            if (confirm == 1){
                switch (type) {
                    case 0:
                        startScan();
                        stopScan();
                        fragmentClass = BootFragment.class;
                        break;
                    case 1:
                        setActivityFlag(true);
                        refreshStatus();
                        break;
                    default:
                        break;
                }
            }

            // Navigation is done after the switch and only for a confirmed type 0.
            if (fragmentClass != null){
                startFragment(fragmentClass, null);
            }
        }
    };

    /**
     * Holds weak references so queued messages keep neither the fragment nor the activity alive; a
     * message that arrives after either is collected is ignored.
     */
    private static class FragmentHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<PrintSettingFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, PrintSettingFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            PrintSettingFragment fragment = fragmentRef.get();
            if (activity == null || fragment == null) {
                return;
            }

            Log2.debug(fragment.tag, "FragmentHandler.handleMessage() msg.what=" + msg.what);
            switch (msg.what) {
                case MSG_STATE_CHANGED:
                    // State 0 only closes an open error dialog. Any other state closes the open
                    // one and builds a fresh one, because showErrorDialog builds nothing while
                    // errorDialog is non-null.
                    if (fragment.statusMonitor != null && fragment.statusMonitor.getState() == 0) {
                        if (fragment.errorDialog != null) {
                            fragment.statusMonitor.dismissDialog();
                            fragment.errorDialog = null;
                        }
                    }
                    else {
                        if (fragment.statusMonitor != null) {
                            if (fragment.errorDialog != null) {
                                fragment.statusMonitor.dismissDialog();
                                fragment.errorDialog = null;
                            }
                            fragment.showErrorDialog();
                        }
                    }
                    break;
                case MSG_BUTTON_CLICKED:
                    // After any dialog button the app-wide selected index is reset to 0 and the
                    // dialog is closed.
                    AppState.setSelectedIndex(0);
                    if (fragment.statusMonitor != null) {
                        fragment.statusMonitor.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;
            }
        }
    }

    /**
     * Handles message 1, posted by the DirectTimer timeout listener registered in onCreateView.
     */
    private static class DirectTimerHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<PrintSettingFragment> fragmentRef = null;

        DirectTimerHandler(MainActivity activity, PrintSettingFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            PrintSettingFragment fragment = fragmentRef.get();
            if (activity == null || fragment == null) {
                return;
            }

            Log2.debug(fragment.tag, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
            if (msg.what == 1) {
                // The OK button finishes the activity, re-reading the weak reference at click time
                // in case the activity is gone by then.
                fragment.timeoverDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.alert_direct_timeover_title)
                        .setMessage(R.string.alert_direct_timeover_message)
                        .setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity activity = activityRef.get();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Messages sent before onCreateView() creates the handler are silently dropped. The return value
     * is always false.
     */
    private boolean sendToFragmentHandler(Message msg) {
        if (fragmentHandler != null) {
            fragmentHandler.sendMessage(msg);
        }
        return false;
    }

    /**
     * Detaches this fragment's listeners from the shared singletons so they stop calling into a
     * destroyed fragment; the quickController field itself is kept.
     */
    private void releaseResources() {
        if (statusMonitor != null) {
            statusMonitor.setListener(null);
            statusMonitor = null;
        }
        if (printSettingSource != null) {
            printSettingSource.setListener(null);
            printSettingSource = null;
        }
        if (quickController != null) {
            quickController.setListener(null);
        }
    }
    
    /**
     * Shows the detail-tab checkmark only when the preset index is 0. For example, index 2, the
     * second quick preset, hides it.
     */
    private void updateCheckmark(){
    	ImageView check = (ImageView)detailCheckmark;
    	int index = settingRepository.getPresetIndex();
    	int opacity = View.VISIBLE;
    	if (index == 0){
    		opacity = View.VISIBLE;
    	} else {
    		opacity = View.INVISIBLE;
    	}
    	check.setVisibility(opacity);
    }

    private void showErrorDialog() {
        Log2.debug(tag, "showErrorFragmentDialog() called.");
        // Guards against stacking a second error dialog. It relies on onCreateView() having set
        // layoutInflater, container and statusMonitor.
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View root = layoutInflater.inflate(R.layout.fragment_error, container, false);
            // The view returned by statusMonitor.bindViews becomes the dialog content, and
            // statusMonitor shows the dialog so its dismissDialog can close it later.
            builder.setView(statusMonitor.bindViews(root));
            errorDialog = builder.create();
            statusMonitor.showDialog(errorDialog);
        } else {
            Log2.debug(tag, "This dialog is already displayed.");
        }
    }

    /**
     * Closes every dialog this screen may have open; it is called from both onPause and onDestroy,
     * so each field is null-checked and cleared.
     */
    private void isPaused() {

        if (statusMonitor != null)
            statusMonitor.dismissDialog();
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (timeoverDialog != null) {
            timeoverDialog.dismiss();
            timeoverDialog = null;
        }
        if (detailController != null)
        	detailController.dismissDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_leo2printsetting, container, false);
        
        // Stored for showErrorDialog, which inflates into the same container later.
        layoutInflater = inflater;
        this.container = container;

        activity = getMainActivity();
        // The listener is registered before fragmentHandler is created further down, so any state
        // change in between is dropped by sendToFragmentHandler.
        statusMonitor = DialogController.getInstance();
        statusMonitor.setListener(statusListener);
        
        settingRepository = SettingsManager.getInstance();
        printSetting = settingRepository.getCurrentSetting();
        
        TextView backButton = (TextView)rootView.findViewById(R.id.tv_backbtn);
        // The back button's text size is the base size handed to both controllers for their rows.
        textSize = backButton.getTextSize();

        titleText = (TextView)rootView.findViewById(R.id.tv_setting_title);
        tabIcon = (ImageView)rootView.findViewById(R.id.iv_settingtab_img);
        quickTabText = (TextView)rootView.findViewById(R.id.tv_setting_quick_tab);
        detailTabText = (TextView)rootView.findViewById(R.id.tv_setting_detail_tab);
        settingSwitcher = (ViewSwitcher)rootView.findViewById(R.id.vs_setting_switcher);
        detailCheckmark = (ImageView)rootView.findViewById(R.id.iv_setting_detail_checkmark);
        
        titleTextSize = titleText.getTextSize();
        // For example, a 40 px title gives 36 px for the unselected tab, and both are then
        // multiplied by getScale().
        tabTextSize = titleText.getTextSize() - 4;
        
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize *getScale());
        // The initial styling marks the quick tab as selected, which matches currentTab 0 and the
        // switcher showing its first child.
        quickTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * getScale());
        detailTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize * getScale());
        
        quickController = QuickSettingController.getInstance();
        quickView = quickController.createView(layoutInflater, container, textSize, this);        
        // Lets a click on a quick preset row update the detail-tab checkmark on this screen.
        quickController.setListener(
        	new QuickSettingController.QuickSettingListener(){
        		@Override
        		public void onSettingChanged() {
        			updateCheckmark();
        		}
        });
        
        detailController = PrintSettingQuick.getInstance();
        detailView = detailController.createView(layoutInflater, container, textSize, this);
       
        // The add order fixes the children: quick is child 0 and detail is child 1. selectTab
        // relies on showNext toggling between exactly these two.
        settingSwitcher.addView(quickView);
        settingSwitcher.addView(detailView);

        currentTab = 0;
        quickTabText.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		if (currentTab != 0){
        			selectTab(0);
        		}
        	}
        });
        detailTabText.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		// Choosing the detail tab stores preset index 0, which leaves no quick preset row
        		// checked.
        		settingRepository.setPresetIndex(0);
        		if (currentTab != 1){
        			selectTab(1);
        			
        		}
        	}
        });
        
        // The starting tab comes from the stored index. With index 0, selectTab(1) flips the
        // switcher to detail and restyles the tabs. With any other index, selectTab(0) leaves the
        // already styled quick tab in place and only updates the checkmark.
        if (settingRepository.getPresetIndex() != 0){
        	selectTab(0);
        } else {
        	selectTab(1);
        }
        

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateWithBundle(null);
            }
        });

        // directTimerHandler is created only after the timer listener is registered, which is why
        // onTimeout checks it for null.
        fragmentHandler = new FragmentHandler(activity, this);
        printSettingSource = DirectTimer.getInstance();
        printSettingSource.setListener( new DirectTimer.TimeoutListener() {
        	@Override
        	public void onTimeout() {
        		// The idle time is over: the handler shows the time-over dialog.
        		if (directTimerHandler != null) {
        			Message msg = Message.obtain();
        			msg.what = 1;
        			directTimerHandler.sendMessage(msg);
        		}
        	}
        	
        });
        directTimerHandler = new DirectTimerHandler(activity, this);
        
        // The root view must hold focus in touch mode to receive the back-key events handled by
        // the key listener below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    Log2.debug(tag, "BackKey Event 2");
                    navigateWithBundle(null);
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        return rootView;
    }

    /**
     * Mirrors the root view's key listener: only a back-key ACTION_DOWN navigates back and is
     * consumed; everything else returns false.
     */
    public boolean onBackKey(int keyCode, KeyEvent event){
    	if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            Log2.debug(tag, "BackKey Event 2");
            navigateWithBundle(null);
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Because showNext toggles between the two children, this works only for tab 0 or 1 and only
     * when it differs from currentTab. For example, moving from 0 to 1 shows the detail view and
     * swaps colours and sizes. updateCheckmark runs even when the tab does not change.
     */
    public void selectTab(int tab){
    	
    	if (currentTab != tab) {
    		settingSwitcher.showNext();
    	    currentTab = tab;
    		Resources res = AppState.getMainActivity().getResources();
    	    switch (currentTab) {
    	    	case 0: {
    	    		tabIcon.setImageResource(R.drawable.settingtab_left);
    	    		quickTabText.setTextColor(res.getColor(R.color.brand_trade));
    	    		quickTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * getScale());
    	    		detailTabText.setTextColor(res.getColor(R.color.brand_70_white));
    	    		detailTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize * getScale());
    	    		break;
    	    	}
    	    	case 1: {
    	    		tabIcon.setImageResource(R.drawable.settingtab_right);
    	    		quickTabText.setTextColor(res.getColor(R.color.brand_70_white));
    	    		quickTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize * getScale());
    	    		detailTabText.setTextColor(res.getColor(R.color.brand_trade));
    	    		detailTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * getScale());
    	    		break;
    	    	}
    	    }
    	    // After a switch both controllers reload the settings from the repository and redraw.
    	    quickController.refresh();
    	    detailController.refresh();
    	}
    	updateCheckmark();
    	
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug(tag, "onResume called");
        if (getMainActivity() != null) {
            activity = getMainActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(tag, "onPause called");
        isPaused();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(tag, "onDestroy called");
        // Dismisses the dialogs again, then detaches the listeners from the singletons.
        isPaused();
        releaseResources();
    }
}
