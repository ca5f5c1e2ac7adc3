/*
 * Shows the device's image folders as a list and opens a folder's photo list when a row is tapped.
 * onCreateView has the shared ImageScanner scan images and turns each folder group into a
 * FolderItem holding the folder's name, photo count and first image id. It binds these through
 * FolderAdapter, which loads and enlarges a MediaStore micro thumbnail for each row. Callbacks
 * from the shared DialogController and DirectTimer only post Message codes to two Handlers, which
 * hold the fragment weakly and show or dismiss the error and time-over dialogs. onPause dismisses
 * dialogs, and onDestroy also detaches the listeners and empties the list.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.ImageFolder;
import eu.dradelio.mfp1.ui.components.ImageScanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FolderListFragment extends BaseFragment {
	
	private View folderView = null;

	private AlertDialog errorDialog = null;
	private AlertDialog directTimeoverDialog = null;
	
	private MainActivity activity = null;
	private DirectTimerHandler timerHandler = null;
	private FragmentHandler fragmentHandler = null;
	private DirectTimer registry;
    
    private boolean loading = false;
	
	DialogController folderLoader = null;
	AlertDialog progressDialog = null;
	
	LayoutInflater inflater = null;
	ViewGroup container = null;
	
	ContentResolver contentResolver = null;
	SettingsManager2 preferences = null;
	ImageScanner folderScanner = null;
	
	FolderAdapter adapter = null;
	ArrayList<ImageFolder> folderGroups = null;
	ArrayList<FolderItem> folderItems = null;
	ListView listView = null;

	private Thread thread = null;
	
	/**
	 * Listener set on the shared DialogController; it turns controller events into FragmentHandler
	 * codes: 1 for a state change, and 3 at the start of every button press.
	 */
	DialogController.ErrorListener loaderCallback = new DialogController.ErrorListener(){
		@Override
		public void onStateChanged(){
			Message msg = Message.obtain();
			msg.what = 1;
			forwardMessage(msg);
		}

    	@Override
		public void onButtonClicked(int buttonIndex, int buttonType) {
    		Message msg = null;
			Class<BootFragment> destFragment = null;
			
    		msg = Message.obtain();
    		msg.what = 3;
    		forwardMessage(msg);
    		
    		// Only type-1 buttons do more. Index 0 leads to BootFragment, and index 1 sets the
    		// activity flag and refreshes status. Any other type or index only has the effect of
    		// the code-3 message.
    		if(buttonType == 1){
    			switch(buttonIndex){
    			case 0:
    				startScan();
					stopScan();
    				destFragment = BootFragment.class;
    				break;
    			case 1:
    				setActivityFlag(true);
    				refreshStatus();
    				break;
    			default:
    				break;
    			}
    		}
    		if(destFragment != null)
				startFragment(destFragment, null);
		}
	};
	
	/**
	 * Messages are dropped until onCreateView creates fragmentHandler; the result is always false.
	 */
	private boolean forwardMessage(Message msg){
		if(fragmentHandler != null)
			fragmentHandler.sendMessage(msg);
		return false;
	}
	
    /**
     * Each dialog field is nulled after dismissal, so the second call that onDestroy makes after
     * onPause skips the dialogs already released here.
     */
    private void releaseDialogs(){
    	if(folderLoader != null)
    		folderLoader.dismissDialog();
    	if(errorDialog != null){
    		errorDialog.dismiss();
    		errorDialog = null;
    	}
    	if(directTimeoverDialog != null){
			directTimeoverDialog.dismiss();
			directTimeoverDialog = null;
    	}
    }
    
	/**
	 * Row model: folder name, number of photos, and the MediaStore id, as a string, of the
	 * folder's first image, used for the thumbnail.
	 */
	public class FolderItem
	{
		String folderName;
		int photoCount;
		String thumbnailId;
		
		public FolderItem(String n, int c, String id){
			folderName = n;
			photoCount = c;
			thumbnailId = id;
		}
	}

	public class FolderAdapter extends ArrayAdapter<FolderItem> {
		private int layoutRes;
		
        public FolderAdapter(Context context, int resource, List<FolderItem> objects) {
            super(context, resource, objects);
            layoutRes = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(layoutRes, null);
            }

            FolderItem item = folderItems.get(position);

            // The listener reads the row's tag rather than capturing item; the tag is reset to the
            // current item at the end of each getView, so a recycled row opens the folder it now
            // shows.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FolderItem tag = (FolderItem) v.getTag();
                    Log2.debug("FolderListFragment", "selected Folder : " + tag.folderName);

                    // Send folder name as bundle
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_folder", tag.folderName);
                    startFragment(PhotoListFragment.class, bundle);
                }
            });

            ImageView img = (ImageView) rowView.findViewById(R.id.iv_folder_thumbnail);
            Bitmap bmp = loadThumbnail(item.thumbnailId);
            if (bmp == null) {
                img.setImageResource(R.drawable.thumbnail_blank);
            } else {
                img.setImageBitmap(bmp);
            }

            // For example, a folder "Camera" with 12 photos is labelled "Camera (12)".
            final String label = String.format("%s (%d)", item.folderName, item.photoCount);
            TextView txtName = (TextView) rowView.findViewById(R.id.tv_folder_name);
            txtName.setText(label);

            rowView.setTag(item);
            return rowView;
        }
    }

    /**
     * With no scanner set, folderItems is left as it is. Clearing in place keeps the same list
     * object that FolderAdapter is bound to.
     */
    private void loadFolders(){
    	if(folderScanner == null) return;

        // Clear the arrays
        if (folderItems == null)
            folderItems = new ArrayList<FolderItem>();
        else
            folderItems.clear();

        folderScanner.scanImages();
    	folderGroups = folderScanner.getFolders();
    	for(int i=0; i<folderGroups.size(); i++) {
    		ImageFolder grp = folderGroups.get(i);
    		// Each folder group must hold at least one item, because its first item's mediaId
    		// becomes the thumbnail id.
    		folderItems.add(new FolderItem(grp.folderName, grp.items.size(), grp.items.get(0).mediaId));
    	}
	}
	
	/**
	 * Needs activity, inflater, container and folderLoader from onCreateView. While errorDialog is
	 * non-null a call only logs, so at most one error dialog exists at a time.
	 */
	private void showErrorDialog(){
		Log2.debug("FolderListFragment", "showErrorFragmentDialog() called.");
		if(errorDialog == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View dialogView = inflater.inflate(R.layout.fragment_error, container, false);

			builder.setView(folderLoader.bindViews(dialogView));
			
			errorDialog = builder.create();
			folderLoader.showDialog(errorDialog);
		}else{
			Log2.debug("FolderListFragment", "This dialog is already displayed.");
		}
	}
	
    /**
     * Static and holding weak references, so queued messages don't keep the fragment or activity
     * alive. A message arriving after either is collected is ignored.
     */
    private static class FragmentHandler extends Handler{
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<FolderListFragment> fragmentRef = null;
		
		FragmentHandler(MainActivity activity, FolderListFragment fragment){
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<FolderListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg){
			MainActivity activity = activityRef.get();
			FolderListFragment fragment = fragmentRef.get();
			if(activity == null || fragment == null){
				return;
			}
			
			Log2.debug("FolderListFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);
			switch(msg.what){
			// Code 1: a non-zero controller state rebuilds the error dialog from freshly inflated
			// views, dismissing any current one first. State 0 dismisses it if it is shown. With
			// no controller, nothing happens.
			case 1:
				if (fragment.folderLoader == null
						|| fragment.folderLoader.getState() != 0) {
					if (fragment.folderLoader != null) {
						if (fragment.errorDialog != null) {
							fragment.folderLoader.dismissDialog();
							fragment.errorDialog = null;
						}
						fragment.showErrorDialog();
					}
					break;
				}

				if (fragment.errorDialog == null)
					break;
				fragment.folderLoader.dismissDialog();
				fragment.errorDialog = null;
				break;
			// Code 3 resets the selected index to 0 and dismisses the controller's dialog.
			case 3:
				AppState.setSelectedIndex(0);
				if(fragment.folderLoader == null) break;
				fragment.folderLoader.dismissDialog();
				fragment.errorDialog = null;
				break;
			default:
				break;
			}
		}
	}
    
    /**
     * Called from onDestroy. It first removes the listeners from the shared controller and timer
     * so they stop calling into this fragment, then releases the list view, adapter and items.
     */
    private void isPaused(){
    	if(folderLoader != null){
    		folderLoader.setListener(null);
    		folderLoader = null;
    	}

    	if(registry != null){
    		registry.setListener(null);
    		registry = null;
    	}

    	if(listView != null) {
    		listView.setAdapter(null);
    		listView = null;
    	}
    	
    	if(adapter != null) {
    		adapter.clear();
    		adapter = null;
    	}
    	
    	if(folderItems != null) {
    		folderItems.clear();
    		folderItems = null;
    	}
    }
	
	// Override Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log2.debug("FolderListFragment", "onCreateView called.");
    	System.gc();
    	
    	activity = getMainActivity();
    	preferences = SettingsManager2.getInstance();
    	
    	this.inflater = inflater;
    	this.container = container;
        contentResolver = AppState.getMainActivity().getContentResolver();
    	
        // The controller and timer both come from getInstance, so the listeners set on them here
        // are detached again in isPaused.
        folderLoader = DialogController.getInstance();
        folderLoader.setListener(loaderCallback);
        
        folderView = inflater.inflate(R.layout.fragment_folderlist, container, false);

    	AppState.setPendingLabel((String)null);

        // The scanner must be assigned before loadFolders, which otherwise returns early and
        // leaves folderItems null for the adapter.
        folderScanner = ImageScanner.getInstance();
        loadFolders();

        adapter = new FolderAdapter(AppState.getMainActivity(), R.layout.folderlist_cell, folderItems);
        listView = (ListView) folderView.findViewById(R.id.lv_folderlist);
        listView.setAdapter(adapter);

        // Back button
        TextView txtBack = (TextView) folderView.findViewById(R.id.tv_backbtn);
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateWithBundle(null);
            }
        });

        // Handlers for timer events...
    	fragmentHandler = new FragmentHandler(activity, this);

        registry = DirectTimer.getInstance();
        // onTimeout only posts code 1. timerHandler is assigned just below, so a timeout fired
        // before then is dropped by the null check.
        registry.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Runs on the timer's thread: only a message is posted here.
                Message msg = Message.obtain();
                msg.what = 1;
                if (timerHandler != null) timerHandler.sendMessage(msg);
            }
        });

		timerHandler = new DirectTimerHandler(activity, this);

        // Capture Hardware Keyboard input
        folderView.setFocusableInTouchMode(true);
    	folderView.requestFocus(); 
    	folderView.setOnKeyListener( new View.OnKeyListener(){
    		@Override
    		public boolean onKey(View v, int keyCode, KeyEvent event){
    			// Only ACTION_DOWN is handled, so one back press navigates once. Returning true
    			// consumes the event, so it is not passed on for default back handling.
    			if(event.getAction() == KeyEvent.ACTION_DOWN){
    				switch(keyCode){
    				case KeyEvent.KEYCODE_BACK:
    					Log2.debug("FolderListFragment", "BackKey Event 2");
                        navigateWithBundle(null);
    					return true;
    				}
    			}
    			return false;
    		}
    	});
        return folderView;
    }

    /**
     * Returns null for a null or empty id or when MediaStore gives no micro thumbnail. Any other
     * id must parse as a long, or parseLong throws NumberFormatException.
     */
    public Bitmap loadThumbnail(String id){
    	if(id == null) return null;
    	if(id.equals("")) return null;
    	
        Bitmap orgBitmap = MediaStore.Images.Thumbnails.getThumbnail(
                contentResolver,
                Long.parseLong(id),
                MediaStore.Images.Thumbnails.MICRO_KIND,
                null);

        if(orgBitmap == null){
        	Log2.debug("FolderListFragment", "Thumbnail image none!!!");
        	return null;
        }
    
        // Zoom the bitmap
        Matrix matrix = new Matrix();
        // The thumbnail is enlarged 3x in touch mode and 2x otherwise; for example, a 100x100
        // source becomes 300x300 or 200x200.
        float scale = AppState.isTouchActive() ? 3.0f : 2.0f;
        matrix.setScale(scale, scale);
      
        // Recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap( 
                orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, true);

        // Release the old bitmap
        orgBitmap.recycle();

        return resizedBitmap;
    }

    @Override
    public void onResume(){
        super.onResume();
    	Log2.debug("FolderListFragment", "onResume called");
    	
    	// Refreshes the cached activity only when one is attached, keeping the previous reference
    	// otherwise.
    	if (getMainActivity() != null)
    		activity = getMainActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
    	Log2.debug("FolderListFragment", "onPause called");

    	// Dialogs are dismissed on every pause, while the list and listeners stay until onDestroy.
    	releaseDialogs();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    	Log2.debug("FolderListFragment", "onDestroy called");
    	
    	releaseDialogs();
    	// releaseDialogs runs first because it uses folderLoader, which isPaused sets to null.
    	isPaused();
    }
    
    /**
     * Follows the same weak-reference pattern as FragmentHandler, handling DirectTimer timeouts on
     * this handler's looper.
     */
    private static class DirectTimerHandler extends Handler{
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<FolderListFragment> fragmentRef = null;
		
		DirectTimerHandler(MainActivity activity, FolderListFragment fragment){
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<FolderListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg){
			MainActivity activity = activityRef.get();
			FolderListFragment fragment = fragmentRef.get();
			if(activity == null || fragment == null){
				return;
			}
			
			Log2.debug("FolderListFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
			switch(msg.what){
			case 1:
				// Each timeout shows a new time-over dialog and stores it in directTimeoverDialog
				// so that releaseDialogs can dismiss it.
				fragment.directTimeoverDialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.alert_direct_timeover_title)
				.setMessage(R.string.alert_direct_timeover_message)
				.setPositiveButton(activity.getResources().getText(R.string.ok),
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							// The weak reference is read again at click time, so the OK button
							// finishes the activity only if it still exists.
							MainActivity activity = activityRef.get();
							if(activity != null){
								activity.finish();
							}
						}
					})
				.show();
				break;
			}
		}
	}
}
