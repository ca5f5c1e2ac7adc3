/*
 * Shows the document scan settings screen, where four rows (resolution, color depth, source and
 * save-as type) each open an inline single-choice list, and each pick is saved at once to
 * SettingsManager2 under keys 49 to 52. onCreateView reads the saved indexes, resets any that fall
 * outside their string arrays, builds the four lists, and wires two shared singletons.
 * DialogController events are posted as messages to FragmentHandler, which shows or closes the
 * error dialog. A DirectTimer timeout goes to DirectTimerHandler, which shows a dialog that
 * finishes the activity. onPause closes dialogs, and onDestroy also detaches the singleton
 * listeners and clears the fields, so later events are dropped by null checks and weak references.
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
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

/*
 * Document scan settings screen.
 * User can configure document scan settings in this screen.
*/

public class ScanDocumentSettingFragment extends BaseFragment
{
	/**
	 * Host activity, taken in onCreateView and refreshed in onResume; it is used as the Context
	 * for the adapters and dialogs.
	 */
	private MainActivity activity=null;
	/**
	 * Shared settings store; keys 49, 50, 51 and 52 hold the resolution, color, source and save-as
	 * indexes.
	 */
	private SettingsManager2 preferences=null;
	/**
	 * Printer for the current index; it may be null, and then the default printer image in the
	 * layout stays.
	 */
	private MainActivity.Printer printerInfo=null;

	/**
	 * Inflated screen layout; currentView points to the same view and is used by the item click
	 * handlers to find the labels that show the selection.
	 */
	private View rootView;
	private View currentView=null;

	// variables for selecting resolution
	private LinearLayout resolutionLayout=null;	
	/**
	 * Inflated on its own and added to resolutionLayout only while the list is open; closeOpenList
	 * removes it again.
	 */
	private ListView resolutionList=null;
	/**
	 * Labels from R.array.scan_speed, shown in the resolution row and list; resolutionIndex
	 * indexes into it.
	 */
	private String[] scanSpeeds;
	/**
	 * Kept below scanSpeeds.length by onCreateView, and then set only from list clicks, so it can
	 * be used to index scanSpeeds directly.
	 */
	private int resolutionIndex=0;

	// variables for selecting color depth
	private LinearLayout colorLayout=null;
	private ListView colorList=null;
	private String[] colorDepths;
	private int colorIndex=0;
	
	// variables for selecting source
	private LinearLayout sourceLayout=null;	
	private ListView sourceList=null;
	private String[] scanSources;
	private int sourceIndex=0;
	
	// variables for selecting save as type
	private LinearLayout saveAsLayout=null;	
	private ListView saveAsList=null;
	private String[] saveAsTypes;
	private int saveAsIndex=0;
	
	// scaled text size of list items
	private float listTextSize=0;	
	/**
	 * Which list is attached: 0 none, 1 resolution, 2 color, 3 source, 4 save-as; at most one is
	 * open because each row click closes the open list first.
	 */
	private int openListId=0;

	/**
	 * Posts dialog controller events to the UI thread; it is null before onCreateView and after
	 * releaseViews, and then forwardToHandler drops messages.
	 */
	private FragmentHandler handler=null;
	/**
	 * Non-null while an error dialog exists; showErrorDialog builds no second one while this is
	 * set.
	 */
	private AlertDialog errorDialog=null;
    private AlertDialog timeoutDialog=null;
	/**
	 * Shared DialogController instance; releaseViews removes this fragment's listener from it
	 * before dropping the reference.
	 */
	DialogController dialogHelper=null;
	LayoutInflater layoutInflater=null;
	ViewGroup container=null;
	
	/**
	 * Shared DirectTimer instance; its timeout callback comes through the listener set in
	 * onCreateView.
	 */
	private DirectTimer deviceManager;
	private DirectTimerHandler timerHandler=null;
	
	private TextView printerNameView=null;
	/**
	 * Height in pixels given to each of the four settings rows; computed once in onCreateView.
	 */
	private int rowHeight=0;
 
	/**
	 * The tag is used as the log tag in every Log2 call here and in both handlers.
	 */
	public ScanDocumentSettingFragment() 
	{
		this.tag="ScanDocumentSettingFragment";
	}
	
	/**
	 * Queues msg so FragmentHandler handles it later on the handler's thread instead of inside the
	 * controller callback; it returns false in every case.
	 */
	private boolean forwardToHandler(Message msg) {		
		if(handler != null) {
			handler.sendMessage(msg);				
		}
		return false;
	}
	
	/**
	 * Closes the dialog held by the controller and the local dialogs, then clears the fields so
	 * the next showErrorDialog builds a fresh dialog.
	 */
	private void dismissDialogs()
	{
		if(dialogHelper!=null) dialogHelper.dismissDialog();
		if(errorDialog!=null){			
			errorDialog.dismiss();
			errorDialog=null;
		}  
        if(timeoutDialog!=null) 
        {
            timeoutDialog.dismiss();
            timeoutDialog=null;
        }
	}
	
	/**
	 * Removes this fragment's listeners from the two shared singletons, so they stop calling into
	 * a destroyed fragment, then drops view and data references; onDestroy calls it after
	 * dismissDialogs, which still needs dialogHelper.
	 */
	private void releaseViews(){
		if(dialogHelper !=null){
			dialogHelper.setListener((DialogController.ErrorListener)null);
			dialogHelper =null;
		}
		
		preferences=null;
		currentView = null;
		resolutionLayout=null;
		resolutionList=null;
		scanSpeeds = null;		
		colorLayout=null;
		colorList=null;
		colorDepths = null;
		sourceLayout=null;
		sourceList=null;
		scanSources = null;
		handler = null;
		layoutInflater=null;
		container=null;
		
		if(deviceManager!=null){
			deviceManager.setListener((DirectTimer.TimeoutListener)null);
		}
		deviceManager=null;
		timerHandler=null;
		
		printerNameView=null;
		rootView=null;
	}
	
	/**
	 * Turns controller callbacks into handler messages: a state change sends what=1 and a button
	 * click sends what=3; FragmentHandler acts on both.
	 */
	DialogController.ErrorListener dialogListener=new DialogController.ErrorListener(){

		@Override
		public void onStateChanged() {
			// Message.obtain reuses a pooled Message; only what is set, because FragmentHandler
			// reads nothing else.
			Message m = Message.obtain();
			m.what = 1;
			forwardToHandler(m);
		}

		@Override
		public void onButtonClicked(int index, int status) {
			// Message 3 is sent for every click, so the dialog is closed whatever the status; only
			// status 1 goes on to act on the button index.
			Class<? extends BaseFragment> cFM=null;
			Message m = Message.obtain();
			m.what = 3;			
			forwardToHandler(m);

			// With status 1, index 0 leads to navigation to BootFragment and index 1 sets the
			// activity flag and refreshes status; any other index or status only closes the
			// dialog.
			if(status == 1) {
				
				switch(index) {
				case 0:
					startScan();
					stopScan();
					cFM=BootFragment.class;	
					break;
				case 1:
					setActivityFlag(true);
					refreshStatus();					
					break;
				}
			}
			
			// Navigation runs last, after the close message is queued and the index 0 calls have
			// run.
			if(cFM!=null) {
				startFragment(cFM,null);
			}
		}
	};

	/**
	 * Only one error dialog exists at a time. This needs layoutInflater and dialogHelper, which
	 * are set in onCreateView() and cleared in onDestroy().
	 */
	private void showErrorDialog() {
		Log2.debug(tag,"showErrorFragmentDialog() called.");
		if(errorDialog==null){
			
			// The dialog content comes from fragment_error inflated against the saved container,
			// so layoutInflater and container must still be set.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View dialogView = layoutInflater.inflate(R.layout.fragment_error, container, false);
			
			// The controller binds its own views into the inflated layout and returns the view
			// used as the dialog content, then shows the dialog itself.
			builder.setView(dialogHelper.bindViews(dialogView));			
			errorDialog = builder.create();
			dialogHelper.showDialog(errorDialog);
		}else{
			Log2.debug(tag,"This dialog is already displayed.");
		}
	}

	/**
	 * Detaches whichever list openListId names from its row layout and marks none open; with
	 * openListId 0 it only resets the id.
	 */
	private void closeOpenList(){
		// If resolution list is open, close the list
		if (openListId == 1) {
			resolutionLayout.removeView(resolutionList);
		}		
		
		// If color list is open, close the list
		if (openListId == 2) {
			colorLayout.removeView(colorList);
		}

		// If source list is open, close the list
		if (openListId == 3) {
			sourceLayout.removeView(sourceList);
		}
		
		// If save as list is open, close the list
		if (openListId == 4) {
			saveAsLayout.removeView(saveAsList);
		}
		openListId = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		Log2.debug(tag, "onCreateView called.");
		
		// Shared objects are fetched first because the settings indexes, dialogs and lists below
		// all depend on them.
		activity = getMainActivity();
		preferences = SettingsManager2.getInstance();

		printerInfo = getPrinter(getCurrentPrinterIndex());
		
		layoutInflater=inflater;
		this.container=container;
		
		dialogHelper=DialogController.getInstance();
		// From here on, controller events reach this fragment through dialogListener and
		// forwardToHandler.
		dialogHelper.setListener(dialogListener);

		scanSpeeds = getResources().getStringArray(R.array.scan_speed);
		colorDepths = getResources().getStringArray(R.array.scan_depth);
		scanSources = getResources().getStringArray(R.array.scan_source_document);
		saveAsTypes = getResources().getStringArray(R.array.scan_saveastype);

		rootView = inflater.inflate(R.layout.fragment_scandocumentsetting,container, false);
		currentView = rootView;
		
		printerNameView=(TextView)rootView.findViewById(R.id.tv_printer_name);
		// getTextSize is in pixels, so the name is enlarged by 8 px before scaling; a 20 px size
		// becomes 28 times getScale().
		float fontSize=printerNameView.getTextSize()+8;
		printerNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize*getScale());
		
		String printerName=getPrinterName();

		// A null printer name is shown as a single space, so the text view still holds text
		// instead of showing nothing.
		if(printerName==null){
			printerNameView.setText(" ");
		}
		else{
			printerNameView.setText(printerName);
		}
		
		int printerImg = 0;
		if (printerInfo != null) {
			printerImg = printerInfo.getIconRes();
		}
		ImageView ivPrinterImg = (ImageView) rootView.findViewById(R.id.iv_printer_img);
		// A zero resource id means no printer icon, so the image in the layout is kept.
		if (printerImg != 0) {
			ivPrinterImg.setImageResource(printerImg);
		}
		
		TextView txtViewReadyToPrint = (TextView) rootView.findViewById(R.id.tv_readytoprint);
		fontSize=txtViewReadyToPrint.getTextSize();
		txtViewReadyToPrint.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize*getScale());
		
		// Initialize resolution/color index according to the preference
		resolutionIndex = preferences.getInt(49);
		colorIndex = preferences.getInt(50);
		sourceIndex = preferences.getInt(51);
		saveAsIndex = preferences.getInt(52);

		// each settings row takes 8 percent of the reference size
		rowHeight= 8 *getRotation() / 100;
		
		// rowHeight uses integer division, so a getRotation() of 1250 gives 8*1250/100 = 100 px
		// and 1249 gives 99; the same height is given to all four rows.
		RelativeLayout rlScanResolution=(RelativeLayout) rootView.findViewById(R.id.rl_scan_resolution);
		ViewGroup.LayoutParams params=rlScanResolution.getLayoutParams();
		params.height=rowHeight;
		rlScanResolution.setLayoutParams(params);
		// Each row toggles its own list: a click while another list or none is open closes that
		// one and attaches this one; a second click on the same row closes it.
		rlScanResolution.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (openListId!= 1) {
					closeOpenList();					
					resolutionLayout.addView(resolutionList);
					openListId = 1;
				} else {
					closeOpenList();
				}
			}
		});

		RelativeLayout rlScanColorDepth=(RelativeLayout) rootView.findViewById(R.id.rl_color_depth);
		params=rlScanColorDepth.getLayoutParams();
		params.height=rowHeight;
		rlScanColorDepth.setLayoutParams(params);
		rlScanColorDepth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (openListId!= 2) {					
					closeOpenList();					
					colorLayout.addView(colorList);
					openListId = 2;
				} else {
					closeOpenList();
				}
			}
		});
		
		RelativeLayout rlScanSource=(RelativeLayout) rootView.findViewById(R.id.rl_scan_source);
		params=rlScanSource.getLayoutParams();
		params.height=rowHeight;
		rlScanSource.setLayoutParams(params);
		rlScanSource.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (openListId != 3) {					
					closeOpenList();
					sourceLayout.addView(sourceList);
					openListId = 3;
				} else {
					closeOpenList();
				}
			}
		});
		
		RelativeLayout rlScanSaveAsType=(RelativeLayout) rootView.findViewById(R.id.rl_scan_saveas_type);
		params=rlScanSaveAsType.getLayoutParams();
		params.height=rowHeight;
		rlScanSaveAsType.setLayoutParams(params);
		rlScanSaveAsType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (openListId != 4) {					
					closeOpenList();
					saveAsLayout.addView(saveAsList);
					openListId = 4;
				} else {
					closeOpenList();
				}
			}
		});
		
		TextView txtSpeed=(TextView) rootView.findViewById(R.id.tv_scan_resolution);		
		TextView txtSelSpeed=(TextView) rootView.findViewById(R.id.tv_selected_scan_resolution);
		// A stored index past the end of the array is reset to the first entry and saved back, so
		// later reads are in range.
		if(resolutionIndex >= scanSpeeds.length) {
			resolutionIndex=0;
			preferences.saveInt(49,resolutionIndex);
		}						
		txtSelSpeed.setText(scanSpeeds[resolutionIndex]);
		
		TextView txtColor=(TextView) rootView.findViewById(R.id.tv_color_depth);
		TextView txtSelColor=(TextView) rootView.findViewById(R.id.tv_selected_color_depth);
		if(colorIndex >= colorDepths.length)
		{
			colorIndex=0;
			preferences.saveInt(50,colorIndex);
		}		
		txtSelColor.setText(colorDepths[colorIndex]);
		
		// Two steps clamp the source index: with three sources, a stored 5 becomes 2 and shows the
		// last entry without being saved, while a stored 3 fails the next check, becomes 0 and is
		// saved.
		if(sourceIndex > scanSources.length)
			sourceIndex = scanSources.length-1;
		TextView txtSource= (TextView) rootView.findViewById(R.id.tv_scan_source);
		TextView txtSelSource = (TextView) rootView.findViewById(R.id.tv_selected_scan_source);
		if(sourceIndex >= scanSources.length)
		{
			sourceIndex = 0;
			preferences.saveInt(51,sourceIndex);
		}		
		txtSelSource.setText(scanSources[sourceIndex]);
		
		TextView txtSaveAsType= (TextView) rootView.findViewById(R.id.tv_scan_saveas_type);
		TextView txtSaveAsSource = (TextView) rootView.findViewById(R.id.tv_selected_scan_saveas_type);
		// Out-of-range save-as indexes fall back to the second entry, index 1, not the first, and
		// that value is saved.
		if(saveAsIndex >= saveAsTypes.length)
		{
			saveAsIndex = 1;
			preferences.saveInt(52,saveAsIndex);
		}		
		txtSaveAsSource.setText(saveAsTypes[saveAsIndex]);
		
		
		// Initialize text font size		
		listTextSize = txtSpeed.getTextSize()*getScale();
		// listTextSize is the scaled size of the resolution label; the same value is used for all
		// eight row labels and, through the adapters, for every list item.
		txtSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX, listTextSize);
		txtSelSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX, listTextSize);
		txtColor.setTextSize(TypedValue.COMPLEX_UNIT_PX, listTextSize);
		txtSelColor.setTextSize(TypedValue.COMPLEX_UNIT_PX, listTextSize);
		txtSource.setTextSize(TypedValue.COMPLEX_UNIT_PX, listTextSize);
		txtSelSource.setTextSize(TypedValue.COMPLEX_UNIT_PX, listTextSize);
		txtSaveAsType.setTextSize(TypedValue.COMPLEX_UNIT_PX, listTextSize);
		txtSaveAsSource.setTextSize(TypedValue.COMPLEX_UNIT_PX, listTextSize);

		// Initialize resolution list
		resolutionLayout = (LinearLayout) rootView.findViewById(R.id.ll_scan_resolution);

		// Each item uses the shared scaled text size, and falls back to scaling its own size only
		// while listTextSize is 0; the check mark drawable follows the list's checked position,
		// not the default CheckedTextView state.
		ArrayAdapter<String> resAdapter = new ArrayAdapter<String>(activity,
				R.layout.checkedselectlist, scanSpeeds) {  
	        public View getView(int position, View convertView, ViewGroup parent) {

	            /// Get the current item from ListView
	            View view = super.getView(position,convertView,parent);

	            CheckedTextView checkedTextView = (CheckedTextView) view;
	            if (listTextSize != 0) {
					checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							listTextSize);
				} else {
					checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							checkedTextView.getTextSize() * getScale());
				}
	            // resolutionList is read when getView runs, which is after the assignment below,
	            // so the reference inside the adapter is set by then.
	            int resId = resolutionList.getCheckedItemPosition() == position 
            		? R.drawable.checkmark_list 
            		: R.drawable.checkmark_list_none;
            	checkedTextView.setCheckMarkDrawable(resId);

	            return view;
	        }
	    };

		// The container is passed only to build layout params; attachToRoot is false, so the list
		// stays detached until its row is clicked.
		resolutionList = (ListView) layoutInflater.inflate(R.layout.listviewbase, container, false);
		resolutionList.setAdapter(resAdapter);

		// Single choice mode lets getCheckedItemPosition report the saved index, which getView
		// uses to draw the one check mark.
		resolutionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		for(int i = 0 ; i < scanSpeeds.length ; i++){
			if(i == resolutionIndex)
				resolutionList.setItemChecked(i, true);
			else
				resolutionList.setItemChecked(i, false);
		}
		resolutionList.setSelection(resolutionIndex);
		
		// The list is sized to show all items with no scrolling: row height plus divider height,
		// times the count; 40 px rows, a 1 px divider and 3 entries give 123 px. The divider
		// height read here is the layout's own value, since the 2 px height is set afterward.
		View item = resolutionList.getAdapter().getView(0, null, resolutionList);  
		item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),  
		                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));  
		ViewGroup.LayoutParams layParam = resolutionList.getLayoutParams();   
		layParam.height = (item.getMeasuredHeight()+ resolutionList.getDividerHeight())*scanSpeeds.length;  
		resolutionList.setLayoutParams(layParam);  		
		
		ColorDrawable divColor = new ColorDrawable(activity.getResources().getColor(R.color.border)); 
		resolutionList.setDivider(divColor);
		resolutionList.setDividerHeight(2);

		// A pick updates the label, the index, the check state and the stored setting, then closes
		// the list.
		resolutionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView txtSelSpeed = (TextView) currentView.findViewById(R.id.tv_selected_scan_resolution);				
				txtSelSpeed.setText(scanSpeeds[position]);
				resolutionIndex=position;
				resolutionList.setItemChecked(position, true);
				preferences.saveInt(49,position);
				closeOpenList();
			}
		});

		//Color Depth List
		colorLayout = (LinearLayout) rootView.findViewById(R.id.ll_color_depth);

		// Same as the resolution adapter, using colorList for the checked position.
		ArrayAdapter<String> colAdapter = new ArrayAdapter<String>(activity,
				R.layout.checkedselectlist, colorDepths) {  
	        public View getView(int position, View convertView, ViewGroup parent) {
	            /// Get the current item from ListView
	            View view = super.getView(position,convertView,parent);

	            CheckedTextView checkedTextView = (CheckedTextView) view;
				if (listTextSize != 0) {
					checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							listTextSize);
				} else {
					checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							checkedTextView.getTextSize() * getScale());
				}
				int resId = colorList.getCheckedItemPosition() == position 
					? R.drawable.checkmark_list 
					: R.drawable.checkmark_list_none;
				checkedTextView.setCheckMarkDrawable(resId);

	            return view;
	        }
	    };

		// Detached until the color row is clicked; checked state and height are set the same way
		// as for the resolution list.
		colorList = (ListView) layoutInflater.inflate(R.layout.listviewbase, container, false);
		colorList.setAdapter(colAdapter);

		colorList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		for(int i = 0 ; i < colorDepths.length ; i++){
			if(i == colorIndex)
				colorList.setItemChecked(i, true);
			else
				colorList.setItemChecked(i, false);
		}
		colorList.setSelection(colorIndex);
		
		item = colorList.getAdapter().getView(0, null, colorList);  
		item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),  
		                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));  
		layParam = colorList.getLayoutParams();   
		// Height is one measured item row plus the divider, times the number of color depths.
		layParam.height = (item.getMeasuredHeight()+ colorList.getDividerHeight())*colorDepths.length;  
		colorList.setLayoutParams(layParam);  
		
		divColor = new ColorDrawable(activity.getResources().getColor(R.color.border)); 
		colorList.setDivider(divColor);
		colorList.setDividerHeight(2);

		// Saves a color depth pick under key 50 and closes the list.
		colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView txtSelColor = (TextView) currentView
						.findViewById(R.id.tv_selected_color_depth);
				txtSelColor.setText(colorDepths[position]);
				colorList.setItemChecked(position, true);
				colorIndex=position;
				
				preferences.saveInt(50,position);
				closeOpenList();
			}
		});
		
		//Scan Source List
		sourceLayout = (LinearLayout) rootView.findViewById(R.id.ll_scan_source);

		// Same as the resolution adapter, using sourceList for the checked position.
		ArrayAdapter<String> sourceAdapter = new ArrayAdapter<String>(activity,
				R.layout.checkedselectlist, scanSources) {  
	        public View getView(int position, View convertView, ViewGroup parent) {
	            /// Get the current item from ListView
	            View view = super.getView(position,convertView,parent);

	            CheckedTextView checkedTextView = (CheckedTextView) view;
				if (listTextSize != 0) {
					checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							listTextSize);
				} else {
					checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							checkedTextView.getTextSize() * getScale());
				}
				int resId = sourceList.getCheckedItemPosition() == position 
					? R.drawable.checkmark_list 
					: R.drawable.checkmark_list_none;
				checkedTextView.setCheckMarkDrawable(resId);

	            return view;
	        }
	    };

		// Detached until the source row is clicked; sourceIndex is already in range here.
		sourceList = (ListView) layoutInflater.inflate(R.layout.listviewbase, container, false);
		sourceList.setAdapter(sourceAdapter);

		sourceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		for(int i = 0 ; i < scanSources.length ; i++){
			if(i == sourceIndex)
				sourceList.setItemChecked(i, true);
			else
				sourceList.setItemChecked(i, false);
		}
		sourceList.setSelection(sourceIndex);
		
		item = sourceList.getAdapter().getView(0, null, sourceList);  
		item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),  
		                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));  
		layParam = sourceList.getLayoutParams();   
		// Height is one measured item row plus the divider, times the number of sources.
		layParam.height = (item.getMeasuredHeight()+ sourceList.getDividerHeight())*scanSources.length;  
		sourceList.setLayoutParams(layParam);  
		
		divColor = new ColorDrawable(activity.getResources().getColor(R.color.border)); 
		sourceList.setDivider(divColor);
		sourceList.setDividerHeight(2);

		// Saves a source pick under key 51 and closes the list.
		sourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView txtSelSource = (TextView) currentView
						.findViewById(R.id.tv_selected_scan_source);
				txtSelSource.setText(scanSources[position]);
				sourceList.setItemChecked(position, true);
				sourceIndex=position;
				
				preferences.saveInt(51,position);
				closeOpenList();
			}
		});
		
		//Scan SaveAs List
		saveAsLayout = (LinearLayout) rootView.findViewById(R.id.ll_scan_saveas_type);

		// Same as the resolution adapter, using saveAsList for the checked position.
		ArrayAdapter<String> saveAsAdapter = new ArrayAdapter<String>(activity,
				R.layout.checkedselectlist, saveAsTypes) {  
	        public View getView(int position, View convertView, ViewGroup parent) {
	            /// Get the current item from ListView
	            View view = super.getView(position,convertView,parent);

	            CheckedTextView checkedTextView = (CheckedTextView) view;
				if (listTextSize != 0) {
					checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							listTextSize);
				} else {
					checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							checkedTextView.getTextSize() * getScale());
				}
				int resId = saveAsList.getCheckedItemPosition() == position 
					? R.drawable.checkmark_list 
					: R.drawable.checkmark_list_none;
				checkedTextView.setCheckMarkDrawable(resId);

	            return view;
	        }
	    };

		// Detached until the save-as row is clicked; saveAsIndex is already in range here.
		saveAsList = (ListView) layoutInflater.inflate(R.layout.listviewbase, container, false);
		saveAsList.setAdapter(saveAsAdapter);

		saveAsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		for(int i = 0 ; i < saveAsTypes.length ; i++){
			if(i == saveAsIndex)
				saveAsList.setItemChecked(i, true);
			else
				saveAsList.setItemChecked(i, false);
		}
		saveAsList.setSelection(saveAsIndex);
		
		item = saveAsList.getAdapter().getView(0, null, saveAsList);  
		item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),  
		                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));  
		layParam = saveAsList.getLayoutParams();   
		// Height is one measured item row plus the divider, times the number of save-as types.
		layParam.height = (item.getMeasuredHeight()+ saveAsList.getDividerHeight())*saveAsTypes.length;  
		saveAsList.setLayoutParams(layParam);  
		
		divColor = new ColorDrawable(activity.getResources().getColor(R.color.border)); 
		saveAsList.setDivider(divColor);
		saveAsList.setDividerHeight(2);

		// Saves a save-as pick under key 52 and closes the list.
		saveAsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView txtSelSource = (TextView) currentView
						.findViewById(R.id.tv_selected_scan_saveas_type);
				txtSelSource.setText(saveAsTypes[position]);
				saveAsList.setItemChecked(position, true);
				saveAsIndex=position;
				
				preferences.saveInt(52,position);
				closeOpenList();
			}
		});
		
		// Until this line handler is null, so controller events that arrive earlier are dropped by
		// forwardToHandler.
		handler = new FragmentHandler(activity, this);
		deviceManager = DirectTimer.getInstance();

		// The listener is set before timerHandler exists; a timeout in that gap finds timerHandler
		// null and shows no dialog.
		deviceManager.setListener(new DirectTimer.TimeoutListener(){
			@Override
			public void onTimeout() {
				// Runs on the timer thread; DirectTimerHandler shows the time-over dialog.
				if(timerHandler != null) {
					timerHandler.sendEmptyMessage(1);
				}
			}
		});		
		// A Handler built with no Looper argument uses the current thread's looper, here the UI
		// thread, so the dialog is built on the UI thread even when the timeout comes from another
		// thread.
		timerHandler=new DirectTimerHandler(activity,this);
		
			//Back button
			((TextView)rootView.findViewById(R.id.tv_backbtn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The back button and the back key do the same two steps: clear the thumbnail
					// flag, then navigate with a null bundle.
					AppState.setShowThumbnails(false);
					navigateWithBundle(null);	
				}
			});
			
			
			// The root view must be focusable in touch mode and hold focus, or its key listener
			// does not get the back key.
			rootView.setFocusableInTouchMode(true);
			rootView.requestFocus();
			rootView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only ACTION_DOWN is handled, so one press navigates once; the matching up
					// event returns false.
					if( (event.getAction()==KeyEvent.ACTION_DOWN ) && keyCode ==KeyEvent.KEYCODE_BACK )
					{
						Log2.debug(tag,"BackKey Event 2");
						AppState.setShowThumbnails(false);
						navigateWithBundle(null);							
						return true;
					}
					return false;
				}
			});
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log2.debug(tag,"onResume called");
		// Takes the activity again in case it changed, and keeps the old reference when
		// getMainActivity returns null.
		if(getMainActivity()!=null) activity=getMainActivity();
	}

	/**
	 * This only dismisses dialogs, and view references stay set. onDestroy() also releases them.
	 */
	@Override
	public void onPause() {

		super.onPause();
		Log2.debug(tag,"onDestroy called");
		dismissDialogs();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log2.debug(tag,"onDestroy called");
		
		// Dialogs are closed before releaseViews, because dismissDialogs uses dialogHelper, which
		// releaseViews sets to null.
		dismissDialogs();
		releaseViews();
	}

	/**
	 * Static and holding only weak references, so queued messages do not keep the fragment or
	 * activity in memory; a message is ignored once either is gone.
	 */
	private static class FragmentHandler extends Handler {
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<ScanDocumentSettingFragment> fragmentRef = null;

		FragmentHandler(MainActivity activity, ScanDocumentSettingFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<ScanDocumentSettingFragment>(fragment);
		}

		public void handleMessage(Message msg) {
			MainActivity mainAct = activityRef.get();
			ScanDocumentSettingFragment fragment = fragmentRef.get();		
			if (mainAct == null || fragment == null) return;

			Log2.debug(fragment.tag, "FragmentHandler.handleMessage() msg.what="+msg.what);
			
				//internal messages
				switch(msg.what){
					case 1:
							// Message 1: when the controller state is 0, an existing error dialog
							// is closed and nothing else happens; in any other state the old
							// dialog is closed and a new one is built, so the content matches the
							// current state.
							if(fragment.dialogHelper !=null && fragment.dialogHelper.getState()==0){
								if(fragment.errorDialog!=null){
									fragment.dialogHelper.dismissDialog();
									fragment.errorDialog=null;							
								}
								return;
							}else{								
								if(fragment.dialogHelper !=null){
									if(fragment.errorDialog!=null){
										fragment.dialogHelper.dismissDialog();
										fragment.errorDialog=null;
									}
									fragment.showErrorDialog();
								}
							
							}
						break;
						
					case 3:
							// Message 3, sent on every button click, resets the selected index to
							// 0 and closes the controller's dialog.
							AppState.setSelectedIndex(0);
							if(fragment.dialogHelper !=null){
								fragment.dialogHelper.dismissDialog();
								fragment.errorDialog=null;
							}
						break;
				}

		}


	}
	
	/**
	 * Shows the direct-timeout dialog; it holds weak references in the same way as FragmentHandler
	 * and ignores messages once the fragment or activity is gone.
	 */
	private static class DirectTimerHandler extends Handler {
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<ScanDocumentSettingFragment> fragmentRef = null;

		DirectTimerHandler(MainActivity activity, ScanDocumentSettingFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<ScanDocumentSettingFragment>(fragment);
		}

		public void handleMessage(Message msg) {
			final MainActivity mainAct = activityRef.get();
			ScanDocumentSettingFragment fragment = fragmentRef.get();		
			if (mainAct == null || fragment == null) return; 	
			
			Log2.debug(fragment.tag, "DirectTimerHandler.handleMessage() msg.what="+msg.what);

	        if(msg.what == 1)
	        {
	        	// The dialog is stored in timeoutDialog so dismissDialogs can close it on pause or
	        	// destroy.
	        	fragment.timeoutDialog=new AlertDialog.Builder(mainAct)
	        			.setTitle(R.string.alert_direct_timeover_title)
	   	                .setMessage(R.string.alert_direct_timeover_message)
	   	                .setPositiveButton(mainAct.getResources().getText(R.string.ok),new DialogInterface.OnClickListener()
	   	                {
	   	            		@Override
	   	            		public void onClick(DialogInterface dialog, int which)
	   	            		{
	   	            			// The activity is read again at click time, so a dialog that
	   	            			// outlives its activity does nothing when OK is pressed.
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
	
}
