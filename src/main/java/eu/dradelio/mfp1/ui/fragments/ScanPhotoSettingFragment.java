/*
 * Builds a scan settings screen with three collapsible single-choice rows for resolution, colour
 * depth and source, whose picks are read from and written to SettingsManager2 under integer keys
 * 9, 10 and 11. onCreateView inflates the layout, scales text and row heights, and creates one
 * ListView per row; at most one of them is attached to its container at a time, tracked by
 * openListId and closed through isPaused. Callbacks from the shared DialogController arrive on
 * scanCallback and are turned into Messages for FragmentHandler, which shows or dismisses the
 * error dialog. Timeouts from the shared DirectTimer go through DirectTimerHandler, which shows a
 * dialog whose OK button finishes the activity. onPause dismisses dialogs, and onDestroy also
 * detaches both listeners and drops the view and helper references.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

public class ScanPhotoSettingFragment extends BaseFragment {

    /**
     * Passed to BaseFragment through tag and used as the log tag here and in both static handlers.
     */
    private static final String TAG = "ScanPhotoSettingFragment";

    private MainActivity activity = null;
    private SettingsManager2 settings = null;
	private WifiNetwork printerRegistry = null;
    private MainActivity.Printer printerModel = null;

	private View rootView;
    private View contentView = null;
    private LinearLayout resolutionContainer = null;
    private ListView resolutionList = null;
    private String[] resolutionNames;
    private ImageView resolutionCheck = null;
    private int resolutionIndex = 0;
    private LinearLayout colorDepthContainer = null;
    private ListView colorDepthList = null;
    private String[] colorDepthNames;
    private ImageView colorDepthCheck = null;
    private int colorDepthIndex = 0;
    private LinearLayout sourceContainer = null;
    private ListView sourceList = null;
    private String[] sourceNames;
    private ImageView sourceCheck = null;
    private int sourceIndex = 0;
    /**
     * Scaled row text size in pixels, set in onCreateView before the adapters are built; the
     * adapters use it when non-zero and otherwise scale each item's own size.
     */
    private float textSize = 0;

    /**
     * Which option list is attached: 0 none, 1 resolution, 2 colour depth, 3 source; isPaused
     * reads it to know which list to remove.
     */
    private int openListId = 0;

    private DirectTimer deviceManager;
    private FragmentHandler fragmentHandler = null;
    private AlertDialog errorDialog = null;
    private AlertDialog timeoutDialog = null;
    private Thread workerThread = null;
    private boolean ready = false;

    /**
     * Shared DialogController; scanCallback is registered on it in onCreateView and removed in
     * releaseViews.
     */
    DialogController scanManager = null;

    /**
     * Kept from onCreateView so showErrorFragmentDialog13 can inflate the error layout later; both
     * are null after onDestroy.
     */
    LayoutInflater inflater = null;
    ViewGroup container = null;

    private DirectTimerHandler directTimerHandler = null;

    private TextView printerNameView = null;
    private int rowHeight = 0;

    public ScanPhotoSettingFragment() {
        tag = TAG;// BaseFragment extension
    }

    /**
     * Routes a message to FragmentHandler so dialog work runs on the handler's thread; once
     * onDestroy has nulled the handler, the message is silently dropped.
     */
    private boolean sendToHandler(Message msg) {
        // The handler is released in onDestroy().
        if (fragmentHandler != null) {
            fragmentHandler.sendMessage(msg);
        }
        return false;
    }

	/**
	 * Closes the DialogController dialog and any local error or timeout dialog, nulling the fields
	 * so the next show builds a new one; called from both onPause and onDestroy.
	 */
	private void dismissDialogs() {
		if (scanManager != null) {
			scanManager.dismissDialog();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		if (timeoutDialog != null) {
			timeoutDialog.dismiss();
			timeoutDialog = null;
		}
	}

    /**
     * Detaches this fragment from the DialogController and DirectTimer singletons so they no
     * longer call back into it, then drops view references; with fragmentHandler and
     * directTimerHandler null, any late callback does nothing.
     */
    private void releaseViews() {
        if(scanManager != null) {
            scanManager.setListener(null);
            scanManager = null;
        }
        settings = null;
        printerRegistry = null;
        resolutionContainer = null;
        resolutionList = null;
        resolutionNames = null;
        resolutionCheck = null;
        colorDepthContainer = null;
        colorDepthList = null;
        colorDepthNames = null;
        colorDepthCheck = null;
        sourceContainer = null;
        sourceList = null;
        sourceNames = null;
        sourceCheck = null;
        fragmentHandler = null;
        workerThread = null;
        inflater = null;
        container = null;
        if (deviceManager != null) {
            deviceManager.setListener(null);
        }
        deviceManager = null;
        directTimerHandler = null;
        printerNameView = null;
        contentView = null;
        rootView = null;
    }
	
	/**
	 * Shows the error dialog only while errorDialog is null, so repeated state changes don't stack
	 * dialogs. It relies on inflater, container and scanManager saved by onCreateView; the
	 * inflated view is filled by scanManager.bindViews and shown through scanManager.showDialog.
	 */
	private void showErrorFragmentDialog13()
	{
		Log2.debug(TAG, "showErrorFragmentDialog() called.");
		if (errorDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View view = inflater.inflate(R.layout.fragment_error, container, false);
			builder.setView(scanManager.bindViews(view));
			errorDialog = builder.create();
			scanManager.showDialog(errorDialog);
		}
		else
		{
			Log2.debug(TAG, "This dialog is already displayed.");
		}
	}

    /**
     * Closes whichever option list is open by removing it from its container, then resets
     * openListId; with openListId already 0 it only resets. Every addView in the row click
     * listeners comes after this call, so at most one list is attached and a list is never added
     * while it still has a parent.
     */
    private void isPaused() {
        // check if list view was added to it's layout parent and remove it
        if (openListId == 1) {
            resolutionContainer.removeView(resolutionList);
        }
        if (openListId == 2) {
            colorDepthContainer.removeView(colorDepthList);
        }
        if (openListId == 3) {
            sourceContainer.removeView(sourceList);
        }
        openListId = 0;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log2.debug(TAG, "onCreateView called.");
		// activity is needed by the adapters, dialogs and both handlers created below.
		activity = getMainActivity();

		settings = SettingsManager2.getInstance();
        printerRegistry = WifiNetwork.getInstance(activity);
        printerModel = getPrinter(getCurrentPrinterIndex());

        this.inflater = inflater;
        this.container = container;

        scanManager = DialogController.getInstance();
        scanManager.setListener(scanCallback);

        resolutionNames = getResources().getStringArray(R.array.scan_speed);
        colorDepthNames = getResources().getStringArray(R.array.scan_depth);
        sourceNames = getResources().getStringArray(R.array.scan_source_photo);

        rootView = inflater.inflate(R.layout.fragment_scansetting, container, false);
        // contentView and rootView are the same view; the item click handlers find the summary
        // texts through contentView.
        contentView = rootView;

        // Printer name
        printerNameView = (TextView) rootView.findViewById(R.id.tv_printer_name);
        // Printer name size gets 8 px added before scaling, e.g. 24 px becomes 32 px and, with
        // getScale() returning 1.5, 48 px.
        float txtSize = printerNameView.getTextSize();
        txtSize += 8;
        txtSize *= getScale();
        printerNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
        String printerName = getPrinterName();
        // A null printer name shows a single space.
        if(printerName == null) {
            printerNameView.setText(" ");
        } else {
            printerNameView.setText(printerName);
        }

        int rid = 0;
        // The layout's icon is kept when there is no printer model or its icon resource is 0.
        if(printerModel != null) rid = printerModel.getIconRes();
        ImageView printerImage = (ImageView) rootView.findViewById(R.id.iv_printer_img);
        if(rid != 0) printerImage.setImageResource(rid);

        // TextView ready to print
        TextView readyText = (TextView) rootView.findViewById(R.id.tv_readytoprint);
        txtSize = readyText.getTextSize();
        txtSize *= getScale();
        readyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);

        // These are the same keys the item click listeners write below; each index is
        // range-checked against its string array before use.
        resolutionIndex = settings.getInt(9);
        colorDepthIndex = settings.getInt(10);
        sourceIndex = settings.getInt(11);

        // resolution
        rowHeight = (getRotation() * 8 / 100);
        RelativeLayout rlResolution = (RelativeLayout) rootView.findViewById(R.id.rl_scan_resolution);
        ViewGroup.LayoutParams parameter = rlResolution.getLayoutParams();
        parameter.height = rowHeight;
        rlResolution.setLayoutParams(parameter);

        // Tapping a row toggles its list: if another list or none is open, that one is closed and
        // this row's list is attached; tapping the open row again only closes it.
        rlResolution.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (openListId != 1) {
                    isPaused();
                    resolutionContainer.addView(resolutionList);
                    openListId = 1;
                } else {
                    isPaused();
                }
            }
        });

        //color depth
        RelativeLayout rlColor = (RelativeLayout) rootView.findViewById(R.id.rl_color_depth);
        parameter = rlColor.getLayoutParams();
        parameter.height = rowHeight;
        rlColor.setLayoutParams(parameter);

        // Same toggle as the resolution row, using list id 2.
        rlColor.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (openListId != 2) {
                    isPaused();
                    colorDepthContainer.addView(colorDepthList);
                    openListId = 2;
                } else {
                    isPaused();
                }
            }
        });

        //source
        RelativeLayout rlScanSource = (RelativeLayout) rootView.findViewById(R.id.rl_scan_source);
        parameter = rlScanSource.getLayoutParams();
        parameter.height = rowHeight;
        rlScanSource.setLayoutParams(parameter);

        // Same toggle as the resolution row, using list id 3.
        rlScanSource.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (openListId != 3) {
                    isPaused();
                    sourceContainer.addView(sourceList);
                    openListId = 3;
                } else {
                    isPaused();
                }
            }
        });

        // ************* Resolution *******************************//

        TextView resolutionText = (TextView) rootView.findViewById(R.id.tv_scan_resolution);
        TextView selectedResolutionText = (TextView) rootView.findViewById(R.id.tv_selected_scan_resolution);
        // An out-of-range saved index falls back to the first entry and is saved back, so the
        // stored value matches what is shown.
        if(resolutionIndex >= resolutionNames.length) {
            resolutionIndex = 0;
            settings.saveInt(9, resolutionIndex);
        }
        // resolution text
        selectedResolutionText.setText(resolutionNames[resolutionIndex]);
        resolutionCheck = (ImageView) rootView.findViewById(R.id.iv_scan_resolution_check);

        // ************* Color Depth *******************************//

        TextView colorDepthText = (TextView) rootView.findViewById(R.id.tv_color_depth);
        TextView selectedColorDepthText = (TextView) rootView.findViewById(R.id.tv_selected_color_depth);
        if(colorDepthIndex >= colorDepthNames.length) {
            colorDepthIndex = 0;
            settings.saveInt(10, colorDepthIndex);
        }
        selectedColorDepthText.setText(colorDepthNames[colorDepthIndex]);
        colorDepthCheck = (ImageView) rootView.findViewById(R.id.iv_color_depth_check);

        // ************* Source *******************************//

        if(sourceIndex > sourceNames.length) {
            sourceIndex = sourceNames.length - 1;
        }

        TextView sourceText = (TextView) rootView.findViewById(R.id.tv_scan_source);
        TextView selectedSourceText = (TextView) rootView.findViewById(R.id.tv_selected_scan_source);
        if(sourceIndex >= sourceNames.length) {
            sourceIndex = 0;
            settings.saveInt(11, sourceIndex);
        }
        selectedSourceText.setText(sourceNames[sourceIndex]);
        sourceCheck = (ImageView) rootView.findViewById(R.id.iv_scan_source_check);

        // One scaled size is shared by all six row labels and is reused by the three list
        // adapters.
        textSize = resolutionText.getTextSize();
        textSize *= getScale();
        resolutionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        selectedResolutionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        colorDepthText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        selectedColorDepthText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        sourceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        selectedSourceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // **************************************************************//
        // RESOLUTION LISTENER
        resolutionContainer = (LinearLayout) rootView.findViewById(R.id.ll_scan_resolution);

        // Each item is a CheckedTextView whose check-mark drawable is picked from the list's
        // checked position, so only the selected entry shows the mark.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                R.layout.checkedselectlist, resolutionNames) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
                if (textSize != 0) {
                    v.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize);
                } else {
                    float txtSize = v.getTextSize();
                    txtSize *= getScale();
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
                }
                if (resolutionList.getCheckedItemPosition() == position) {
                    v.setCheckMarkDrawable(R.drawable.checkmark_list);
                } else {
                    v.setCheckMarkDrawable(R.drawable.checkmark_list_none);
                }
                return v;
            }
        };
        // Inflated but not attached; the resolution row's click listener adds it to
        // resolutionContainer when opened.
        resolutionList = (ListView) inflater.inflate(R.layout.listviewbase,container, false);
        resolutionList.setAdapter(adapter);
        resolutionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Only the saved index is checked, which getView turns into the visible check mark.
        for (int i = 0; i < resolutionNames.length; i++) {
            if (i == resolutionIndex) {
                resolutionList.setItemChecked(i, true);
            } else {
                resolutionList.setItemChecked(i, false);
            }
        }
        resolutionList.setSelection(resolutionIndex);

        // List view height recalculated On the first element
        View listItem = (View) resolutionList.getAdapter().getView(0, null, resolutionList);
        listItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        parameter = resolutionList.getLayoutParams();
        parameter.height = (listItem.getMeasuredHeight() + resolutionList.getDividerHeight())
                * resolutionNames.length;
        resolutionList.setLayoutParams(parameter);

        ColorDrawable sage = new ColorDrawable(activity.getResources().getColor(R.color.border));
        resolutionList.setDivider(sage);
        resolutionList.setDividerHeight(2);

        // Picking an entry updates the summary text, the in-memory index, the checked item and the
        // saved setting under key 9, then closes the list.
        resolutionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> listview, View itemView, int position, long id) {
                TextView resolutionText = (TextView) contentView.findViewById(R.id.tv_selected_scan_resolution);
                resolutionText.setText((String) resolutionNames[position]);
                resolutionIndex = position;
                resolutionList.setItemChecked(position, true);
                settings.saveInt(9, position);

                isPaused();

            }
        });

        // **************************************************************//
        // COLOR DEPTH LISTENER
        colorDepthContainer = (LinearLayout) rootView.findViewById(R.id.ll_color_depth);

        // Same adapter logic as the resolution list, reading colorDepthList's checked position.
        ArrayAdapter<String> adapterc = new ArrayAdapter<String>(activity,
                R.layout.checkedselectlist, colorDepthNames) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
                if (textSize != 0) {
                    v.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize);
                } else {
                    float txtSize = v.getTextSize();
                    txtSize *= getScale();
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
                }
                if (colorDepthList.getCheckedItemPosition() == position) {
                    v.setCheckMarkDrawable(R.drawable.checkmark_list);
                } else {
                    v.setCheckMarkDrawable(R.drawable.checkmark_list_none);
                }
                return v;
            }
        };
        colorDepthList = (ListView) inflater.inflate(R.layout.listviewbase, container, false);
        colorDepthList.setAdapter(adapterc);
        colorDepthList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Only the saved colour depth index is checked.
        for (int i = 0; i < colorDepthNames.length; i++) {
            if (i == colorDepthIndex) {
                colorDepthList.setItemChecked(i, true);
            } else {
                colorDepthList.setItemChecked(i, false);
            }
        }
        colorDepthList.setSelection(colorDepthIndex);

        // List view height recalculated On the first element
        View listcItem = (View) colorDepthList.getAdapter().getView(0, null, colorDepthList);
        listcItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        parameter = colorDepthList.getLayoutParams();
        parameter.height = (listcItem.getMeasuredHeight() + colorDepthList.getDividerHeight())
                * colorDepthNames.length;
        colorDepthList.setLayoutParams(parameter);

        ColorDrawable colordepthDivider = new ColorDrawable(activity.getResources().getColor(R.color.border));
        colorDepthList.setDivider(colordepthDivider);
        colorDepthList.setDividerHeight(2);

        // Same steps as the resolution handler, saving under key 10.
        colorDepthList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> listview, View itemView, int position, long id) {
                TextView color_depthText = (TextView) contentView.findViewById(R.id.tv_selected_color_depth);
                color_depthText.setText((String) colorDepthNames[position]);
                colorDepthList.setItemChecked(position, true);
                colorDepthIndex = position;
                settings.saveInt(10, position);
                isPaused();
            }
        });

        // **************************************************************//
        // SOURCE LISTENER
        sourceContainer = (LinearLayout) rootView.findViewById(R.id.ll_scan_source);

        // Same adapter logic as the resolution list, reading sourceList's checked position.
        ArrayAdapter<String> adapters = new ArrayAdapter<String>(activity,
                R.layout.checkedselectlist, sourceNames) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
                if (textSize != 0) {
                    v.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize);
                } else {
                    float txtSize = v.getTextSize();
                    txtSize *= getScale();
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
                }
                if (sourceList.getCheckedItemPosition() == position) {
                    v.setCheckMarkDrawable(R.drawable.checkmark_list);
                } else {
                    v.setCheckMarkDrawable(R.drawable.checkmark_list_none);
                }
                return v;
            }
        };
        sourceList = (ListView) inflater.inflate(R.layout.listviewbase, container, false);
        sourceList.setAdapter(adapters);
        sourceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Only the saved source index is checked.
        for (int i = 0; i < sourceNames.length; i++) {
            if (i == sourceIndex) {
                sourceList.setItemChecked(i, true);
            } else {
                sourceList.setItemChecked(i, false);
            }
        }
        sourceList.setSelection(sourceIndex);

        // List view height recalculated On the first element
        View listsItem = (View) sourceList.getAdapter().getView(0, null, sourceList);
        listsItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        parameter = sourceList.getLayoutParams();
        parameter.height = (listsItem.getMeasuredHeight() + sourceList.getDividerHeight())
                * sourceNames.length;
        sourceList.setLayoutParams(parameter);

        ColorDrawable mint = new ColorDrawable(activity.getResources().getColor(R.color.border));
        sourceList.setDivider(mint);
        sourceList.setDividerHeight(2);

        // Same steps as the resolution handler, saving under key 11.
        sourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> listview, View itemView, int position, long id) {
                TextView sourceText = (TextView) contentView.findViewById(R.id.tv_selected_scan_source);
                sourceText.setText((String) sourceNames[position]);
                sourceList.setItemChecked(position, true);
                sourceIndex = position;
                settings.saveInt(11, position);
                isPaused();
            }
        });

        // Message handler for dialog callbacks.
        fragmentHandler = new FragmentHandler(activity, this);

        deviceManager = DirectTimer.getInstance();
        // The listener is registered before directTimerHandler is assigned on the statement after
        // it; the null check inside drops a timeout that fires in that window or after
        // releaseViews.
        deviceManager.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Runs on the timer thread; DirectTimerHandler shows the time-over dialog.
                if (directTimerHandler != null) {
                    directTimerHandler.sendEmptyMessage(1);
                }
            }
        });
        directTimerHandler = new DirectTimerHandler(activity, this);

        ((TextView) rootView.findViewById(R.id.tv_backbtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The back label and the hardware back key take the same path: clear the
                // thumbnails flag and navigate with no bundle.
                AppState.setShowThumbnails(false);
                navigateWithBundle(null);
            }
        });

        // The root view has to be focusable and focused for its key listener to receive the back
        // key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of back is consumed; its key-up and every other key return
                // false and pass on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Log2.debug(TAG, "BackKey Event 2");
                        AppState.setShowThumbnails(false);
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
        Log2.debug(TAG, "onResume called");
        // The cached activity is refreshed when one is available and kept otherwise.
        if (getMainActivity() != null) {
            activity = getMainActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(TAG, "onPause called");
        // Open dialogs are closed on every pause; a dialog shown later is built again.
        dismissDialogs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(TAG, "onDestroy called");
        dismissDialogs();
        // Dialogs are dismissed before releaseViews because releaseViews nulls scanManager, which
        // dismissDialogs uses.
        releaseViews();
    }

    /**
     * Turns DialogController callbacks into handler messages: a state change sends what=1, and a
     * button click first sends what=3, which closes the dialog on the handler thread.
     */
    DialogController.ErrorListener scanCallback = new DialogController.ErrorListener() {
        @Override
        public void onStateChanged() {
            Message msg = Message.obtain();
            msg.what = 1;
            sendToHandler(msg);
        }

        @Override
        public void onButtonClicked(int fragmentName, int buttonId)
        {
            Message msg = Message.obtain();
            msg.what = 3;
            sendToHandler(msg);
            Class<? extends BaseFragment> nextFragment = null;
            // Only button id 1 has an action: on dialog 0 it calls startScan then stopScan and
            // navigates to BootFragment; on dialog 1 it sets the activity flag and refreshes
            // status without navigating. Other ids and dialogs only get the dismiss message sent
            // above.
            if (buttonId == 1)
            {
                switch (fragmentName)
                {
                    case 0:
                        startScan();
                        stopScan();
                        nextFragment = BootFragment.class;
                        break;

                    case 1:
                        setActivityFlag(true);
                        refreshStatus();
                        nextFragment = null;
                        break;

                }
            }
            if (nextFragment != null)
            {
                startFragment(nextFragment, null);
            }
        }
    };

    /**
     * Holds weak references so a queued message does not keep the fragment or activity alive; if
     * either has been collected, the message is dropped.
     */
    private static class FragmentHandler extends Handler {

        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<ScanPhotoSettingFragment> fragmentRef = null;

        FragmentHandler(MainActivity activityRef, ScanPhotoSettingFragment fragmentRef) {
            this.activityRef = new WeakReference<MainActivity>(activityRef);
            this.fragmentRef = new WeakReference<ScanPhotoSettingFragment>(fragmentRef);
        }

        @Override
        public void handleMessage(Message msg) {
            ScanPhotoSettingFragment fragment = null;
            MainActivity activity = null;
            if(activityRef != null) {
                activity = this.activityRef.get();
            }
            if(fragmentRef != null) {
                fragment = this.fragmentRef.get();
            }
            if ((activity == null) || (fragment == null)) {
                return;
            }
            Log2.debug(TAG, "FragmentHandler.handleMessage() msg.what=" + msg.what);

            switch (msg.what)
            {
                // what=3 (button clicked): resets the selected index to 0 and closes the dialog;
                // errorDialog is cleared only while scanManager still exists.
                case 3:
                    AppState.setSelectedIndex(0);
                    if (fragment.scanManager != null) {
                        fragment.scanManager.dismissDialog();
                        fragment.errorDialog = null;
                    }
                    break;

                // what=1 (state changed): a non-zero DialogController state replaces any shown
                // error dialog with a fresh one, and state 0 only closes the shown one.
                // errorDialog must be nulled first because showErrorFragmentDialog13 does nothing
                // while it is set.
                case 1:
                    if ((fragment.scanManager != null) && (fragment.scanManager.getState() != 0)) {
                        if (fragment.errorDialog != null) {
                            fragment.scanManager.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        fragment.showErrorFragmentDialog13();
                        return;
                    }
                    if (fragment.scanManager != null) {
                        if (fragment.errorDialog != null) {
                            fragment.scanManager.dismissDialog();
                            fragment.errorDialog = null;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Same weak-reference pattern as FragmentHandler, for the message posted by the timer
     * listener's onTimeout.
     */
    private static class DirectTimerHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<ScanPhotoSettingFragment> fragmentRef = null;

        DirectTimerHandler(MainActivity activityRef, ScanPhotoSettingFragment fragmentRef) {
            this.activityRef = new WeakReference<MainActivity>(activityRef);
            this.fragmentRef = new WeakReference<ScanPhotoSettingFragment>(fragmentRef);
        }

        @Override
        public void handleMessage(Message msg) {
            ScanPhotoSettingFragment fragment = null;
            MainActivity activity = null;
            if (activityRef != null) {
                activity = activityRef.get();
            }
            if (fragmentRef != null) {
                fragment = fragmentRef.get();
            }
            if ((activity == null) || (fragment == null)) {
                return;
            }
            Log2.debug(TAG, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

            switch (msg.what)
            {
                case 1 :
                    if (msg.what == 1) {
                        // The timeout dialog is kept in timeoutDialog so dismissDialogs can close
                        // it; its OK button finishes the activity if the activity still exists.
                        fragment.timeoutDialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.alert_direct_timeover_title)
                                .setMessage(R.string.alert_direct_timeover_message)
                                .setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface
                                                .OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        MainActivity wfActivity = activityRef.get();
                                        if (wfActivity != null) wfActivity.finish();
                                    }
                                }).show();
                    }
            }
        }
    }

}
