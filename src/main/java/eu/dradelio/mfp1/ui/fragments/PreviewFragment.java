/*
 * Shows the chosen image as a print preview shaped like the paper size in the current print
 * settings, and submits it as a print job when the preview is scrolled to its end. onCreateView
 * inflates the layout and calls updatePrinterInfo, which sets borderless and the two paper ratios.
 * It then decodes the image from the URI and either pads it onto a white page or crops it with
 * computeTrimRect. Dialog and timer listeners post Messages to two static handlers that hold weak
 * references, so a fragment that is gone is ignored. onPause dismisses dialogs, and onDestroy also
 * detaches listeners and clears view references through releaseViews. The busy flag, set when
 * printing starts, blocks back navigation and a second submission.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DetailSettings;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.core.SettingsManager;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AlertTrayDoorManager;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.PreviewImageView;
import eu.dradelio.mfp1.ui.components.PrintJob;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PreviewFragment extends BaseFragment 
{
	View rootView = null;
	private MainActivity activity = null;
	SettingsManager2 jobManager = null;
	PreviewImageView previewImage = null;
	LinearLayout helpLayout = null;
	LinearLayout trimButton = null;
	RelativeLayout settingLayout = null;
	TextView paperSizeTitle = null;
	TextView paperSizeText = null;
	TextView paperTypeTitle = null;
	TextView paperTypeText = null;
	TextView qualityTitle = null;
	TextView qualityText = null;
	/**
	 * Label of the current paper size, set by updatePrinterInfo.
	 */
	String paperSizeName = "";
	ImageView printHintView = null;
	private FragmentHandler fragmentHandler = null;
	private AlertDialog errorDialog = null;
	private AlertDialog timerDialog = null;
	DialogController dialogHelper = null;
	private AlertTrayDoorManager doorController = null;
	LayoutInflater inflater = null;
	ViewGroup container = null;
	/**
	 * Set to true once a print submission starts, and reset to false only when the view is created
	 * again; the scroll, back button and back key handlers check it.
	 */
	boolean busy = false;
	/**
	 * Chosen by updatePrinterInfo; in onCreateView it selects between the crop path (true) and the
	 * white padding path (false).
	 */
	boolean borderless = true;

	private DirectTimer printerManager;
	private DirectTimerHandler timerHandler = null;

	/**
	 * Taken from the "extra_uri" argument, or else from the camera URI kept in AppState.
	 */
	Uri imageUri = null;
	ImageView closeButton = null;
	TextView backButton = null;
	ImageView hintButton = null;
	/**
	 * Long side over short side and short side over long side of the selected paper size, so
	 * maxRatio is at least 1 and minRatio at most 1 whatever the table's orientation.
	 */
	float maxRatio, minRatio;

	public PreviewFragment()
	{
		tag = "PreviewFragment";
	}
	
	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column, falling back to
	 * the URI's own path part when the query gives no cursor.
	 */
	private String getPathFromUri(final Context context, final Uri uri)
	{		
		String filePath;
		Cursor c = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (c != null) 
	    {
	        // moveToFirst returns false for an empty result, so a URI with no matching row also
	        // falls back to getPath().
	        filePath = c.moveToFirst() ? c.getString(0) : uri.getPath();
	        c.close();
	    }
		else
		{
			filePath = uri.getPath();
		}
		
		return filePath;
	}
	

	/**
	 * Drops the message once releaseViews has nulled the handler; the result is false in every
	 * case.
	 */
	private boolean sendToHandler(Message msg)
	{
	    if(fragmentHandler != null)
	    {
	    	fragmentHandler.sendMessage(msg);
	    }
	    return false;
	}
	
	/**
	 * Runs dialog work for dialogListener: what=3 after a state change and what=5 after a button
	 * click. Weak references keep queued messages from holding the activity or fragment alive, and
	 * a message that arrives after either is collected is ignored.
	 */
	private static class FragmentHandler extends Handler 
	{		
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<PreviewFragment> fragmentRef = null;

		FragmentHandler(MainActivity activity, PreviewFragment fragment) 
		{
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<PreviewFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			MainActivity activity = activityRef.get();
			PreviewFragment fragment = fragmentRef.get();
			if (activity == null 
					|| fragment == null)
				return;
			
			Log2.debug("PreviewFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);
	        switch (msg.what) 
	        {
	        case 3:
				// For state 0 an open error dialog is only dismissed; for any other state the old
				// dialog is dismissed and a new one built. errorDialog must be nulled first, or
				// showErrorDialog would only log.
				if (fragment.dialogHelper != null
						&& fragment.dialogHelper.getState() == 0) 
				{
					if (fragment.errorDialog != null) 
					{
						fragment.dialogHelper.dismissDialog();
						fragment.errorDialog = null;
					}

				}
				else 
				{
					if (fragment.dialogHelper != null)
					{
						if (fragment.errorDialog != null) 
						{
							fragment.dialogHelper.dismissDialog();
							fragment.errorDialog = null;
						}
						fragment.showErrorDialog();
					}
				}
	            break;
	            
	            
	        case 5:
	        	// Resets the selected index in AppState before closing the dialog, even when there
	        	// is no dialog controller.
	        	AppState.setSelectedIndex(0);
	            if (fragment.dialogHelper == null)
	            {
	            	break;
	            }
	            fragment.dialogHelper.dismissDialog();
	            fragment.errorDialog = null;
	            break;
	        }
		}
	};

	/**
	 * Receives what=1 from the DirectTimer timeout listener and shows the time-over dialog, whose
	 * OK button finishes the activity. The dialog is kept in timerDialog so that isPaused can
	 * dismiss it.
	 */
	private static class DirectTimerHandler extends Handler 
	{
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<PreviewFragment> fragmentRef = null;

		DirectTimerHandler(MainActivity activity, PreviewFragment fragment) 
		{
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<PreviewFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			MainActivity activity = activityRef.get();
			PreviewFragment fragment = fragmentRef.get();
			if (activity == null 
					|| fragment == null)
				return;
			
			Log2.debug("PreviewFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
			if (msg.what == 1) 
			{
				fragment.timerDialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.alert_direct_timeover_title)
						.setMessage(R.string.alert_direct_timeover_message)						
						.setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int arg1)
							{
								// The activity is read again through the weak reference because it
								// may be gone by the time the user taps OK.
								MainActivity activity = activityRef.get();
								if(activity != null)
								{
									activity.finish();	
								}								
							}
						}).show();
			}
		}
	};

	/**
	 * Builds the dialog from the fragment_error layout, using the inflater and container kept by
	 * onCreateView. It must therefore run after onCreateView and before releaseViews nulls them.
	 * The dialog controller binds the views and shows the dialog.
	 */
	private void showErrorDialog() {
		Log2.debug("PreviewFragment", "showErrorFragmentDialog() called.");
		// A non-null errorDialog means one is already showing, so nothing new is built.
		if (errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View dialogLayout = inflater.inflate(R.layout.fragment_error,
					container, false);

			builder.setView(dialogHelper.bindViews(dialogLayout));
			errorDialog = builder.create();

			dialogHelper.showDialog(errorDialog);
		} else {
			Log2.debug("PreviewFragment", "This dialog is already displayed.");

		}
	}

	/**
	 * Detaches listeners from the shared DialogController and DirectTimer instances first, so they
	 * stop calling into this fragment. It then clears drawables and nulls every view and helper
	 * reference. With the handlers nulled, sendToHandler and onTimeout drop any later messages.
	 */
	private void releaseViews()
	{
		if (dialogHelper != null)
		{
			dialogHelper.setListener(null);
		}
		
		if (printerManager != null)
		{
			printerManager.setListener(null);
		}
		
		if(previewImage != null)
		{
			previewImage.setOnScrollListener(null);
			previewImage.setImageDrawable(null);
			previewImage.destroyDrawingCache();
		}
		
		if(closeButton != null)
		{
			closeButton.setOnClickListener(null);
			closeButton.setImageDrawable(null);
			closeButton.destroyDrawingCache();
		}
		
		if(backButton != null)
		{
			backButton.setOnClickListener(null);
		}
		
		if(helpLayout != null)
		{
			helpLayout.setOnTouchListener(null);
		}
		
		if(imageView != null)
		{
			imageView.setImageDrawable(null);
			imageView.destroyDrawingCache();
		}
		
		if(printHintView != null)
		{
			printHintView.setImageDrawable(null);
			printHintView.destroyDrawingCache();
		}
		
		if(hintButton != null)
		{
			hintButton.setOnClickListener(null);
			hintButton.setImageDrawable(null);
			hintButton.destroyDrawingCache();
		}
		
		if(rootView != null)
		{
			rootView.setOnKeyListener(null);
		}
				
		previewImage = null;
		closeButton = null;
		imageView = null;
		hintButton = null;
		jobManager = null;
		helpLayout = null;
		paperSizeTitle = null;
		paperSizeText = null;
		paperTypeTitle = null;
		paperTypeText = null;
		qualityTitle = null;
		qualityText = null;
		printHintView = null;
		fragmentHandler = null;
		dialogHelper = null;
		inflater = null;
		container = null;

		printerManager = null;
		timerHandler = null;
		
		imageUri = null;
		
		rootView = null;
	}

	/**
	 * Dismisses the controller's dialog, the error dialog and the time-over dialog. Nulling the
	 * fields lets showErrorDialog build a fresh dialog later. Called from both onPause and
	 * onDestroy.
	 */
	private void isPaused() {
		if (dialogHelper != null) {
			dialogHelper.dismissDialog();
		}

		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		if (timerDialog != null) 
		{
			timerDialog.dismiss();
			timerDialog = null;
		}
	}

	/**
	 * true shows the help overlay and the settings labels, sets the close icon and a dark
	 * background; false hides them, sets the help icon and a transparent background. Every view is
	 * null-checked before use.
	 */
	private void updateHelpVisibility(boolean isShowing) {

		int newVisibility = View.VISIBLE;
		int btnStatus = R.drawable.close_mark;
		int rlBackground = activity.getResources().getColor(R.color.brand_70_black);

		if (!isShowing) 
		{
			// INVISIBLE rather than GONE, so hiding the overlay and labels leaves the layout sizes
			// unchanged.
			newVisibility = View.INVISIBLE;
			btnStatus = R.drawable.help_mark;
			rlBackground = activity.getResources().getColor(R.color.background_transparent);
		}
		
		if (helpLayout != null) {
			helpLayout.setVisibility(newVisibility);
		}
		if (closeButton != null)
			closeButton.setImageResource(btnStatus);
		if(settingLayout != null)
		{
			settingLayout.setBackgroundColor(rlBackground);
		}
		if(paperSizeTitle != null)
		{
			paperSizeTitle.setVisibility(newVisibility);
		}
		if(paperSizeText != null)
		{
			paperSizeText.setVisibility(newVisibility);
		}
		if(paperTypeTitle != null)
		{
			paperTypeTitle.setVisibility(newVisibility);
		}
		if(paperTypeText != null)
		{
			paperTypeText.setVisibility(newVisibility);
		}
		if(qualityTitle != null)
		{
			qualityTitle.setVisibility(newVisibility);
		}
		if(qualityText != null)
		{
			qualityText.setVisibility(newVisibility);
		}
	}

	/**
	 * Looks up the selected printer's model type, loads that model's labels and size tables, and
	 * picks entries with the indexes from the current DetailSettings. It writes to the setting
	 * TextViews, so it must run after they are found, and it must run before decoding because it
	 * sets borderless, maxRatio and minRatio.
	 */
	private void updatePrinterInfo() 
	{
		int siNetModelType;
		MainActivity.Printer selectedPrinter = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
		if (selectedPrinter != null)
		{
			siNetModelType = selectedPrinter.getPrinterIndexInfo();
		}
		else
		{
			Log2.warning("PreviewFragment", "Could not get the printerList.");
			// Without a selected printer, model type 1 is used for every lookup.
			siNetModelType = 1;
		}
		
		ArrayList<String> paperSizeLabels = getPaperSizes(siNetModelType);
		ArrayList<String> paperTypeLabels = getPaperTypes(siNetModelType);
		ArrayList<String> qualityLabels = getQualities(siNetModelType);

		PrintSettings ps = PrintSettings.getInstance();
		ArrayList<PrintSettings.PaperSize> paperSizeArr = ps.paperSizeSizesForModel(siNetModelType);
		ArrayList<PrintSettings.PaperSize> paperSizeArrBL = ps.paperSizeBorderlessForModel(siNetModelType);
		// Entry 0 is removed from both size tables, as getPaperSizes does for the names, so one
		// index, ds.getPaperSize(), picks matching entries in all three lists.
		paperSizeArr.remove(0);
		paperSizeArrBL.remove(0);
		
		DetailSettings ds = SettingsManager.getInstance().getCurrentSetting();
		paperSizeName = paperSizeLabels.get(ds.getPaperSize());
		PrintSettings.PaperSize ps1 = paperSizeArr.get(ds.getPaperSize());
		PrintSettings.PaperSize ps2 = paperSizeArrBL.get(ds.getPaperSize());
		
		if(ps2.width == 0) // borderless
		{
			borderless = true;
		}
		else
		{
			borderless = false;
		}
		float r1 = ps1.width / ps1.height; 
		float r2 = ps1.height / ps1.width; 
		maxRatio = Math.max(r1, r2);
		minRatio = Math.min(r1, r2);

		// The paper type label is picked with the setting's quality index, and the quality label
		// with its density index.
		paperSizeText.setText(paperSizeLabels.get(ds.getPaperSize()));
		paperTypeText.setText(paperTypeLabels.get(ds.getQuality()));
		qualityText.setText(qualityLabels.get(ds.getDensity()));
	}

	/**
	 * Drops the first name so the labels line up with the size tables trimmed in
	 * updatePrinterInfo.
	 */
	private ArrayList<String> getPaperSizes(int siNetModelType) 
	{
		PrintSettings ps = PrintSettings.getInstance();
		ArrayList<String> paperSizeLabels = ps.paperSizeNamesForModel(siNetModelType);
		paperSizeLabels.remove(0);
		return paperSizeLabels;
	}

	private ArrayList<String> getPaperTypes(int siNetModelType) 
	{
		PrintSettings ps = PrintSettings.getInstance();
		ArrayList<String> paperTypeLabels = ps.paperTypeNamesForModel(siNetModelType);
		return paperTypeLabels;
	}

	private ArrayList<String> getQualities(int siNetModelType) 
	{		
		PrintSettings ps = PrintSettings.getInstance();
		ArrayList<String> qualityLabels = ps.qualityLabelsForModel(siNetModelType);
		return qualityLabels;
	}
	

	/**
	 * Builds the preview screen: it sizes texts from the help title's default size and getScale(),
	 * loads the settings, decodes the image and wires the listeners, creating the two handlers
	 * last.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log2.debug("PreviewFragment", "onCreateView called.");
		System.gc();
		setProgressBar(true);
		
		this.inflater = inflater;
		this.container = container;
		activity = getMainActivity();

		dialogHelper = DialogController.getInstance();
		dialogHelper.setListener(dialogListener);
		jobManager = SettingsManager2.getInstance();
		doorController = AlertTrayDoorManager.getInstance();
		MainActivity.Printer selectedPrinter = getPrinter(getCurrentPrinterIndex());
		busy = false;
		
		rootView = inflater.inflate(R.layout.fragment_preview, container, false);
		TextView helpTitle =(TextView)rootView.findViewById(R.id.tv_preview_help_title);
		float defaultSize = helpTitle.getTextSize();
		// Example: a default size of 20 px at scale 1 gives 56 px for the title, 28 px for the
		// message below and 16 px for the setting labels.
		helpTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (defaultSize + 8) * getScale() * 2);
		
		TextView helpMessage =(TextView)rootView.findViewById(R.id.tv_preview_help_message);
		helpMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (defaultSize - 6) * getScale() * 2);
		
		settingLayout = (RelativeLayout)rootView.findViewById(R.id.rl_setting_layout);
		
		paperSizeTitle = (TextView) rootView.findViewById(R.id.tv_paper_size_title);
		paperSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (defaultSize - 4) * getScale());
		paperSizeTitle.setText(paperSizeTitle.getText() + " : ");
		
		paperSizeText = (TextView) rootView.findViewById(R.id.tv_paper_size_setting);
		paperSizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (defaultSize - 4) * getScale());
		
		paperTypeTitle = (TextView) rootView.findViewById(R.id.tv_paper_type_title);
		paperTypeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (defaultSize - 4) * getScale());
		paperTypeTitle.setText(paperTypeTitle.getText() + " : ");
		
		paperTypeText = (TextView) rootView.findViewById(R.id.tv_paper_type_setting);
		paperTypeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (defaultSize - 4) * getScale());
		
		qualityTitle = (TextView) rootView.findViewById(R.id.tv_quality_title);
		qualityTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (defaultSize - 4) * getScale());
		qualityTitle.setText(qualityTitle.getText() + " : ");
		
		qualityText = (TextView) rootView.findViewById(R.id.tv_quality_setting);
		qualityText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (defaultSize - 4) * getScale());
		
		TextView trimText = (TextView) rootView.findViewById(R.id.tv_trim);
		trimText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (defaultSize - 4) * getScale());
		
		// Placed after the label lookups it writes to and before the image decoding that reads
		// borderless and the ratios.
		updatePrinterInfo();
		
		printHintView = (ImageView)rootView.findViewById(R.id.iv_print_hint);
		// Waits for the first layout so the hint view has a height, then sets the print threshold
		// to 70 percent of it; for example, 200 px gives 140. The listener then removes itself so
		// it runs only once, using the method name that matches the API level.
		printHintView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				if(printHintView != null)
				{
					if(previewImage != null)
					{
						int l = printHintView.getHeight() * 7 / 10;
						previewImage.setPrintThreshold(l);
					}
					
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					{
						printHintView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					else
					{
						printHintView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			}
		});

		previewImage = (PreviewImageView) rootView.findViewById(R.id.iv_preview);
		previewImage.setSoundEffectsEnabled(false);
		// On a scroll to the end it queues NPA command 17 and submits the image's file path as a
		// one-item job between the enable and disable wait calls. It then opens JobListFragment
		// with extra_jobback 3. busy makes a second scroll end return false without submitting
		// again.
		previewImage.setOnScrollListener(new PreviewImageView.ScrollListener()
		{
			@Override
			public boolean consumeScrollEnd()
			{
				if (busy) return false;
				// print
				busy = true;
				NpaCommand.getInstance().queueCommand(17, getErrorMessage());
				PrintJob pj = PrintJob.getInstance();
				pj.enableJobAddedWait();
				String content = getPathFromUri(AppState.getMainActivity(), imageUri);
				
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(content);
				pj.submitJob(paths, true);
				pj.disableJobAddedWait();
	            
				Bundle bundle = new Bundle();
		        bundle.putInt("extra_jobback", 3);
		        startFragment(JobListFragment.class, bundle);
				return true;
			}
		});
		// The inherited imageView field points at the same view, so the decoding below and
		// releaseViews act on the preview.
		imageView = previewImage;

		helpLayout = (LinearLayout) rootView.findViewById(R.id.ll_preview_help);
		helpLayout.setVisibility(View.VISIBLE);
		// Returning false leaves the touch unconsumed by this listener.
		helpLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		trimButton = (LinearLayout) rootView.findViewById(R.id.ll_trim_btn);
		// Opens CropImageFragment on the same image URI.
		trimButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putParcelable("extra_uri", imageUri);
				startFragment(CropImageFragment.class, args);
			}
		});
		// Without a selected printer, or without trim support, the trim button is hidden.
		if(selectedPrinter == null || !selectedPrinter.isSupported())
		{
			trimButton.setVisibility(View.INVISIBLE); 
		}

		closeButton = (ImageView) rootView.findViewById(R.id.iv_close_btn);
		// The help overlay starts in the state stored in AppState, so it stays the same across
		// visits.
		updateHelpVisibility(AppState.isShowPreview());
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (helpLayout != null) {
					boolean isShowing = AppState.isShowPreview();
					// Flips the stored flag and redraws from the stored value.
					AppState.setShowPreview(!isShowing);
					updateHelpVisibility(AppState.isShowPreview());
				}
			}
		});
		
		Bundle bundle;
		bundle = getArguments();
		// An argument URI takes priority over the camera URI. The chosen one is written back to
		// AppState so the preview can reopen without arguments.
		if (bundle != null)
		{
			imageUri = bundle.getParcelable("extra_uri");
		}
		if(imageUri == null)
		{
			imageUri = AppState.getCameraUri();
		}
		if (imageUri != null) 
		{
			Log2.debug("PreviewFragment", "uri=" + imageUri);
			AppState.setCameraUri(imageUri);
			try 
			{
		        BitmapFactory.Options opts = new BitmapFactory.Options();
		        // The first pass reads only the size and MIME type without allocating pixels. That
		        // stream is consumed, so it is closed and a new one opened for the real decode.
		        opts.inJustDecodeBounds = true;
		        InputStream is = activity.getContentResolver().openInputStream(imageUri);
		        
		        BitmapFactory.decodeStream(is, null, opts);
		        int imageHeight = opts.outHeight;
		        int imageWidth = opts.outWidth;
		        String imageType = opts.outMimeType;
		        
		        Log2.debug("PreviewFragment",
						"imageHeight=" + imageHeight 
				  + " imageWidth=" + imageWidth
				  + " imageType=" + imageType);
		        is.close();
		        System.gc();
		        // The sample size comes from AppUtils using the file path; the second decode
		        // scales the image down by that factor.
		        opts.inSampleSize = AppUtils.getImageSampleSize(AppUtils.getPathFromUri(imageUri));
		        opts.inJustDecodeBounds = false;
		        is = activity.getContentResolver().openInputStream(imageUri);
		        
		        Bitmap displayBitmap = null; 
		        // When the selected printer is supported, the preview is shaped to the paper;
		        // otherwise the image is shown as decoded.
		        if(selectedPrinter != null && selectedPrinter.isSupported())
		        {
		        	// CROP IMAGE
			        if(!borderless)
			        {
				        Bitmap inBitmap = BitmapFactory.decodeStream(is, null, opts);
				        
				        int width = 0;
				        int height = 0;
				        int padding = 0;
				        int inputWidth = inBitmap.getWidth();
				        int inputHeight = inBitmap.getHeight();
			        	
				        // Example, portrait with minRatio 0.5 and maxRatio 2: a 300x400 image
				        // gives width 200, which is below 300, so width becomes 300 and height
				        // 600. Padding is 60, so the canvas is 360x660 with the image drawn at
				        // (30,130).
				        if(inputHeight >= inputWidth) // portrait 
				        {
				        	height = inBitmap.getHeight();
				        	width = (int)(height * minRatio);
				        	if(width < inBitmap.getWidth())
				        	{
					        	width = inBitmap.getWidth();
					        	height = (int)(width * maxRatio);
				        	}
				        	padding = height / 10;
				        }
				        else
				        {
				        	// Example, landscape with the same ratios: a 400x300 image gives
				        	// height 200, which is below 300, so height becomes 300 and width 600.
				        	// Padding is 60, giving a 660x360 canvas.
				        	width = inBitmap.getWidth();
				        	height = (int)(width * minRatio);
				        	if(height < inBitmap.getHeight())
				        	{
					        	height = inBitmap.getHeight();
					        	width = (int)(height * maxRatio);
				        	}
				        	padding = width / 10;
				        }
				        
				        width += padding;

				        height += padding;
				        // The white fill makes the padding and any area the image leaves uncovered
				        // show as white paper.
				        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				        Canvas canvas = new Canvas(outputBitmap);
		        	    canvas.drawColor(Color.WHITE);
		        	    int drawLeft = (int)((canvas.getWidth() - inBitmap.getWidth()) / 2);
		        	    int drawTop = (int)((canvas.getHeight() - inBitmap.getHeight()) / 2);
		        	    canvas.drawBitmap(inBitmap, drawLeft, drawTop, null);
		        	    inBitmap.recycle();
		        	    inBitmap = null;
				        
		        	    // The padded page is then scaled down by the factor from
		        	    // calculateInSampleSize. Each intermediate bitmap is recycled as soon as
		        	    // it is no longer needed.
		        	    int inSampleSize = AppUtils.calculateInSampleSize(width, height);
				        Bitmap newBitmap = Bitmap.createScaledBitmap(outputBitmap, width / inSampleSize, height / inSampleSize, false);

				        outputBitmap.recycle();
				        outputBitmap = null;
				        displayBitmap = newBitmap;
			        }
			        else
			        {
				        Bitmap inBitmap = BitmapFactory.decodeStream(is, null, opts);
				        
				        // The original dimensions are divided by the sample size so the trim
				        // rectangle matches the decoded bitmap; for example, 4000x3000 with sample
				        // size 4 gives 1000x750.
				        imageWidth = imageWidth / opts.inSampleSize;
				        imageHeight = imageHeight / opts.inSampleSize;

				        Rect rectangle = computeTrimRect(imageWidth, imageHeight);
					        
		        		Log2.debug("PreviewFragment", "trimRect: (" 
				    	 					  +rectangle.left
					             			 +"," +rectangle.top
					             			 +"," +rectangle.right
					             			 +"," +rectangle.bottom
					             			 +")");
					    Log2.debug("PreviewFragment", "inSampleSize: " + opts.inSampleSize);

						// Cuts the trim rectangle out of the bitmap with a white fill colour.
						Bitmap outBitmap = AppUtils.cropBitmapRegion(inBitmap, rectangle, Color.WHITE);
						if(inBitmap != null)
						{
							inBitmap.recycle();
							inBitmap = null;
						}
				        displayBitmap = outBitmap;
			        }
		        }
		        else
		        {
		        	// This path closes the second stream and decodes from a third one.
		        	is.close();
		        	is = activity.getContentResolver().openInputStream(imageUri);
		        	Bitmap inBitmap = BitmapFactory.decodeStream(is, null, opts);
		        	if(inBitmap != null && inBitmap.hasAlpha())
		        	{
		        		// flatten transparency onto a white background
		        		displayBitmap = AppUtils.cropBitmapRegion(inBitmap, 
		        					new Rect(0, 0, inBitmap.getWidth(), inBitmap.getHeight()), Color.WHITE);
		                inBitmap.recycle();
		                inBitmap = null;
		        	}
		        	else
		        	{
		        		displayBitmap = inBitmap;
		        	}
		        }
		        
		        // The stream is closed after the bitmap is set.
		        imageView.setImageBitmap(displayBitmap);
		        if (is != null)
		        {
		            is.close();
		        }
		        imageView.setVisibility(View.VISIBLE);
	        }
			catch( FileNotFoundException e )
			{
				e.printStackTrace();
			} 
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		else 
		{
			Log2.debug("PreviewFragment", "uri is null");
		}
		
		backButton = (TextView) rootView.findViewById(R.id.tv_backbtn);
		backButton.setText(R.string.title_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while busy. Clearing the camera URI keeps the next preview from
				// reopening this image.
				if (!busy)
				{
					AppState.setCameraUri(null);
					navigateWithBundle(null);
				}
			}
		});

		ImageView printSettingBtn = (ImageView) rootView.findViewById(R.id.iv_print_setting_btn);
		printSettingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startFragment(PrintSettingFragment.class, null);
			}
		});

		// The handlers are created at the end of setup. Until then, sendToHandler drops dialog
		// messages, and onTimeout skips sending while timerHandler is null.
		fragmentHandler = new FragmentHandler(activity, this);

		printerManager = DirectTimer.getInstance();
		// Replaces the listener on the shared DirectTimer; releaseViews clears it again.
		printerManager.setListener(new DirectTimer.TimeoutListener() 
		{
			@Override
			public void onTimeout() {
				// The idle time is over: the handler shows the time-over dialog.
				if (timerHandler != null) {
					Message msg = Message.obtain();
					msg.what = 1;
					timerHandler.sendMessage(msg);
				}
			}
		});

		timerHandler = new DirectTimerHandler(activity, this);
		
		// The root view must be focusable in touch mode and hold focus to receive the back key
		// through its key listener.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				
				if (event.getAction() == KeyEvent.ACTION_DOWN) 
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						if (!busy)
						{
							Log2.debug("PreviewFragment", "BackKey Event");
							AppState.setCameraUri(null);
							navigateWithBundle(null);
						}

						// The back key-down is consumed even while busy, so it never reaches
						// default handling; other keys and key-up events return false.
						return true;
					}
				}
				return false;
			}
		});

		return rootView;
	}
	
	/**
	 * Builds two rectangles centred in a width by height image, both in paper proportions: rect1
	 * with the long side horizontal and rect2 with it vertical. Each is shrunk to fit the image,
	 * and the larger one is returned. Example with minRatio 0.5 and maxRatio 2 on 1000x750: rect1
	 * is 1000x500, area 500000, at (0,125,1000,625); rect2 is 375x750, area 281250; rect1 wins.
	 */
	public Rect computeTrimRect(int width, int height)
	{
		Rect trimRect = new Rect();
		
		Rect rect1 = new Rect();
		Rect rect2 = new Rect();
		
		int paperWidth = width;
		int paperHeight = (int)(width * minRatio);
		if(paperHeight > height)
		{
			// The landscape shape is too tall here, so its height is capped to the image and its
			// width derived from it.
			paperHeight = height;
			paperWidth = (int)(height * maxRatio);
		}

		int centerX = (int)width / 2;
		int centerY = (int)height / 2;
		rect1.set(centerX - paperWidth / 2, centerY - paperHeight / 2, centerX + paperWidth / 2, centerY + paperHeight / 2);
		
		paperWidth = (int)(height * minRatio);
		paperHeight = height;
		if(paperWidth > width)
		{
			// The portrait shape is too wide here, so its width is capped to the image and its
			// height derived from it.
			paperWidth = width;
			paperHeight = (int)(width * maxRatio);
		}
		rect2.set(centerX - paperWidth / 2, centerY - paperHeight / 2, centerX + paperWidth / 2, centerY + paperHeight / 2);
		int area1 = rect1.width() * rect1.height();
		// When the two areas are equal, rect2 is returned.
		int area2 = rect2.width() * rect2.height(); 
		
		// keep the larger of the two centered rectangles
		trimRect = area1 > area2 ? rect1 : rect2;
		
		return trimRect;
	}

	/**
	 * Posts what=3 or what=5 to FragmentHandler instead of touching dialogs directly, so dialog
	 * changes run on the handler's looper.
	 */
	DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() 
	{
		@Override
		public void onStateChanged() 
		{
			Message msg = Message.obtain();
			msg.what = 3;
            sendToHandler(msg);
		}

		@Override
		public void onButtonClicked(int dialogType, int buttonType) 
		{
			Message msg = Message.obtain();
			msg.what = 5;
            sendToHandler(msg);
            
			// Set only for button 1 on dialog type 0; every other case stays on this screen.
			Class<BootFragment> nextFragment = null;
			switch (buttonType) 
			{
			// Button 1 on dialog type 0 calls startScan and then stopScan, then returns to
			// BootFragment. On dialog type 1 it sets the activity flag and refreshes the status.
			case 1:
				switch (dialogType) 
				{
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
				break;
			case 100:
				if(dialogType == 0) // door open
				{
					if(doorController != null)
					{
						doorController.notifyAlertDisplayed2(); 
					}
				}
				// Navigation happens here, after the dismiss message has been queued;
				// FragmentHandler handles that message later.
				break;
			}
			
			if (nextFragment != null) 
				startFragment(nextFragment, null);
		}
	};

	/**
	 * Refreshes the activity reference. If the current printer reports isVariantReady and the door
	 * controller says its alert is needed, it passes state 100 to the dialog controller.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		Log2.debug("PreviewFragment", "onResume called");
		
		if((getMainActivity()) != null)
		{
			activity = getMainActivity();
		}
		
		int selectedIndex = getCurrentPrinterIndex();
		MainActivity.Printer curPrinter = getPrinter(selectedIndex);
		if(curPrinter != null)
		{
			if(curPrinter.isVariantReady() && doorController != null)
			{
				if(doorController.isNeedShowAlertDialog2())
				{
					Log2.debug("PreviewFragment", "Please open the output door!");
					
					if(dialogHelper != null)
					{
						dialogHelper.setState(100);
					}
				}
			}
		}
	}

	/**
	 * Dismisses every dialog so none stays up while the fragment is not visible.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log2.debug("PreviewFragment", "onPause called");
		isPaused();
	}

	/**
	 * Repeats the dialog cleanup, then detaches listeners and drops view references through
	 * releaseViews.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log2.debug("PreviewFragment", "onDestroy called");
		isPaused();
		releaseViews();
	}

}
