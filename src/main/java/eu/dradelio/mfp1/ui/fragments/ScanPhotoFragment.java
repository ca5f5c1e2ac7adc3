package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.DriveUploader;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.OneDriveUploader;
import eu.dradelio.mfp1.npa.ScanClient;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.AutoCrop;
import eu.dradelio.mfp1.ui.components.PdfComponent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields are touched from view listeners, ScanClient and NpaCommand callbacks, a java.util.Timer
 * task and handler messages, with no synchronization. FragmentHandler is built with the default
 * Handler constructor on the thread that runs onCreateView, so work posted to it runs on that
 * thread.
 */
public class ScanPhotoFragment extends BaseFragment{
	private static final String		TAG					= "ScanFragment";
	
	/**
	 * Handler messages
	 */
	private static final int		MSG_DISPIMG						= 1;
	/**
	 * Values of Message.what handled by FragmentHandler.handleMessage; a value with no case falls
	 * into the default branch and is ignored. Background callbacks post most of them, and the
	 * handler itself posts a few again as delayed timeouts.
	 */
	private static final int		MSG_CANCEL						= 2;
	private static final int		MSG_BUSY						= 3;
	private static final int		SHOW_ERROR						= 4;
	private static final int		DISMISS_ERROR					= 6;
	private static final int		MSG_IMGDATA_ERROR				= 7;
	private static final int		MSG_CLOUDUPDATE_START			= 8;
	/**
	 * Posted 30000 ms after MSG_CLOUDUPDATE_START so the upload spinner closes even if no upload
	 * result ever arrives.
	 */
	private static final int		MSG_CLOUDUPDATE_START_TIMEOUT	= 9;
	private static final int		MSG_CLOUDUPDATE_END				= 11;
	private static final int		MSG_CLOUDLOGIN_FAILED			= 12;
	private static final int		MSG_SCANSTART_CMD				= 13;
	private static final int		MSG_SCANSTART_SAVEEND			= 14;
	private static final int		MSG_STARTSCAN					= 15;
	private static final int		MSG_CMDOK						= 16;
	private static final int		MSG_SHOWCANCEL					= 18;
	/**
	 * Posted 60000 ms after MSG_SHOWCANCEL; if the canceling dialog is still up, it is closed and
	 * scanCancelled is cleared.
	 */
	private static final int		MSG_SHOWCANCEL_TIMEOUT			= 19;
	private static final int		MSG_SAVEDSHOW					= 20;
	/**
	 * Posted from the savedDialog Timer task REQUEST_DELAY ms after the saved dialog opens,
	 * closing the dialog if the user has not pressed OK.
	 */
	private static final int		MSG_SAVEDSHOW_TIMEOUT			= 21;
	
	/**
	 * Touch modes of the trimming frame
	 */
	private static final int		TOUCH_NONE			= 0;
	/**
	 * The corner values and TRANS are stored in ScaleTouchListener.touchMode on ACTION_DOWN and
	 * decide how ACTION_MOVE changes the frame margins; TOUCH_NONE is restored on ACTION_UP.
	 */
	private static final int		LEFT_TOP			= 1;
	private static final int		RIGHT_TOP			= 2;
	private static final int		LEFT_BOTTOM			= 3;
	private static final int		RIGHT_BOTTOM		= 4;
	private static final int		TRANS				= 5;
	
	/**
	 * Shared DirectTimer instance; onCreateView sets a timeout listener on it that forwards to
	 * directTimerHandler, and clearData removes that listener.
	 */
	private DirectTimer 			directTimer				= null;
	/**
	 * Shared NpaCommand instance used to queue printer commands; npaCallback is added to it in
	 * onCreateView and receives the scan command response and subscription events.
	 */
	private NpaCommand 				npaCommand				= null;
	
	/**
	 * Steps and Actions, etc.
	 */
	private int						scanStep;	// 0 : waiting, 1 : send lock, 2 : start scan, 3 : scanning
	/**
	 * Set to 1 by the back button and the back and home keys, then consumed and reset to 0 by
	 * handleScanStepDone. While it is nonzero, MSG_CMDOK calls handleScanStepDone instead of
	 * continuing the scan, and a "200 OK" outside step 2 clears cmdAccepted. scanStep above moves
	 * from 1 to 2 in startScan2 after the lock commands and from 2 to 3 when the job starts, or
	 * jumps straight to 3 on printers that are not available; MSG_BUSY and the canceled dialog put
	 * it back to 0.
	 */
	private int						backAction;	// 0 : none, 1 : save and leave
	
	private MainActivity			mainActivity		= null;
	
	private View					rootView			= null;
	private LinearLayout			headerLayout		= null;
	private TextView				backButton			= null;
	private FrameLayout				scanButtonLayout	= null;
	private FrameLayout				saveButtonLayout	= null;
	private FrameLayout				mailButtonLayout	= null;
	private FrameLayout				sendButtonLayout	= null;
	private FrameLayout				trimButtonLayout	= null;
	private FrameLayout				trimingButtonLayout	= null;
	private FrameLayout				trimingCancelButtonLayout	= null;
	private FrameLayout				googleDriveButtonLayout	= null;
	private FrameLayout				oneDriveButtonLayout	= null;
	private FrameLayout				spareFrameLayout	= null;
	private FrameLayout				extraFrameLayout	= null;
	private TextView				rescanText			= null;
	private TextView				sendText			= null;
	private TextView				sendTextAlt			= null;
	private TextView				trimText			= null;
	private TextView				trimingText			= null;
	private TextView				trimingCancelText	= null;
	private ImageView				scanIconView		= null;
	private ImageView				sendIconView		= null;
	private ImageView				sendIconAltView		= null;
	private ImageView				trimIconView		= null;
	private ImageView				scanImageView		= null;
	private ImageView 				settingIconView 	= null;
	private FrameLayout				settingButtonLayout	= null;
	private FrameLayout				reserveFrameLayout	= null;
	private LinearLayout			spareLinearLayout	= null;
	private LinearLayout			extraLinearLayout	= null;
	private LinearLayout			reserveLinearLayout	= null;
	
	private FrameLayout				shareMenuLayout		= null;
	private LinearLayout			shareMenuContainer	= null;
	/**
	 * Flipped only in toggleShareMenu's animation end callbacks, so during the 500 ms slide it
	 * still holds the previous state. The save, mail and cloud buttons act only while it is true.
	 */
	private boolean					shareMenuOpen		= false;
	
	private boolean					pendingImage		= false;
	private int 					pageIndex			= 0;
	
	private TextView				resolutionSettingText = null;
	private TextView				depthSettingText      = null;
	private TextView				sourceSettingText     = null;
	
	/**
	 * True once a scan has finished or a display image has decoded; onCreateView resets it to
	 * false. While it is false, the trim, save and share buttons do nothing and a tap on the
	 * preview starts a scan.
	 */
	private boolean					hasImage			= false;
	/**
	 * Set true when a save's media scan completes or the saved dialog times out, and set false by
	 * a new scan or a trim. onSaveRequested asks whether to save only while it is false.
	 */
	private boolean					saveDone			= false;
	private boolean					imageUpdated		= false;
	/**
	 * Set by cancelScanRequest and by the SHOW_ERROR path. While it is set, onScanCancel stops the
	 * job, onPageReceived drops blocks and onScanFinished returns without touching the files. The
	 * cancel callback, MSG_CANCEL, the canceling timeout and startScan2 step 1 clear it.
	 */
	private boolean					scanCancelled		= false;
	/**
	 * True while the trim frame is shown; the back button and back key then call cancelTrimming
	 * instead of starting the leave-and-save flow.
	 */
	private boolean					trimming			= false;
	
	/**
	 * Set when the scan command response (id 28) reads "200 OK" while scanStep is 2. Only while it
	 * is true does a BUTTONPRESSED event save the current image and then start a new scan through
	 * MSG_SCANSTART_SAVEEND. An UNLOCKED event, a non-OK response and onPause clear it.
	 */
	private boolean					cmdAccepted			= false;
	/**
	 * False until a manual trim is applied. While it is false, the trim button restores the full
	 * read image before showing the frame. Once it is true, trimming continues from the already
	 * cropped display image, which is why the trim handler adds its offsets to cropRect.
	 */
	private boolean					cropChanged			= false;

	/**
	 * Set by onSaveRequested. When the saved dialog closes, by OK or by MSG_SAVEDSHOW_TIMEOUT, the
	 * flag is cleared and navigateWithBundle(null) leaves the screen.
	 */
	private boolean					exitAfterSave  		= false;

	private boolean					resumed				= false;
	
	private View					unusedView			= null;
	private ListView				resolutionListView	= null;
	private ListView				depthListView		= null;
	private ListView				sourceListView		= null;
	
	/**
	 * Prompt shown over an empty preview; setPreviewBitmap and displayCurrentImage show or hide it
	 * according to whether an image is present.
	 */
	private TextView				touchHint			= null;
	/**
	 * Trim frame laid over the image view. Its FrameLayout margins inside the view define the
	 * selection: marginRect holds the margins that fit the whole image, and any larger margin cuts
	 * into the image.
	 */
	private RelativeLayout			scaleLayout			= null;
	private Rect					cropBounds			= null;

	private LinearLayout			settingsLayout 		= null;

	/**
	 * Created near the end of onCreateView and nulled by clearData. postMessage and
	 * postMessageDelayed drop messages while it is null, but several listeners call it directly
	 * and need it to exist.
	 */
	private FragmentHandler			fragmentHandler 	= null;
	/**
	 * Milliseconds the saved dialog stays up before its Timer posts MSG_SAVEDSHOW_TIMEOUT.
	 */
	private final int 				REQUEST_DELAY 		= 3000;
	
	/**
	 * Connection to the printer's scanner, created in onCreateView and rebuilt after the mail app
	 * returns; its listener is scanCallback.
	 */
	private ScanClient				scanClient 				= null;
	
	/**
	 * Scanning / Canceling / CanceledDialog 
	 * 
	 */
	private ProgressDialog 			scanDialog 				= null;
	/**
	 * Each dialog field also serves as a showing flag. The show methods build a dialog only while
	 * the field is null, and button handlers, handler cases and dismissAllDialogs set it back to
	 * null so the next request shows a fresh dialog.
	 */
	private ProgressDialog			cancelingDialog 		= null;
	private AlertDialog 			canceledDialog 			= null;
	private AlertDialog 			scanFailedDialog 		= null;
	private AlertDialog 			storageErrorDialog 		= null;
	
	private AlertDialog 			errorDialog 			= null;
	private AlertDialog 			saveConfirmDialog 		= null;
	private AlertDialog 			printerBusyDialog 		= null;
	private AlertDialog 			savedDialog 			= null;
	private AlertDialog 			directTimeoutDialog 	= null;
	
	/**
	 * Timer behind the saved dialog's automatic close; it is cancelled when OK is pressed or when
	 * dismissAllDialogs closes the dialog.
	 */
	private Timer					savedDialogTimer		= null;
	
	private Thread					pollThread 				= null;
	private boolean					fileProcessing			= false;
	
	/**
	 * 
	 * Class Object Data & States
	 * 
	 */
	DialogController 				dialogController		= null;
	/**
	 * Kept from onCreateView only for showErrorDialog, which uses them to inflate the error
	 * layout.
	 */
	LayoutInflater 					inflater				= null;
	ViewGroup 						container 				= null;
	/**
	 * Receives message 1 from the DirectTimer listener and shows the time-over dialog. The
	 * listener checks it for null because it is created after the listener is set.
	 */
	private DirectTimerHandler 		directTimerHandler		= null;
	private String					pendingName;
	private SettingsManager2 		settingsManager 		= null;
	/**
	 * Printer at the current index, read once in onCreateView. Its isAvailable() chooses the flow:
	 * true uses lock commands and the scanStep states, while false starts the scan directly and
	 * sends the close commands after it finishes. A null printer makes startScan2 and
	 * handleScanStepDone do nothing.
	 */
	private MainActivity.Printer 	printerInfo = null;
	/**
	 * Raw pixel size of the touch hint before scaling. Labels use (baseTextSize - 2) or
	 * (baseTextSize - 4) times getScale(), and the hint uses three times the scaled base. For a
	 * base of 30 px and a scale of 1.5, labels get 42 or 39 px and the hint gets 135 px.
	 */
	private float 					baseTextSize 			= 0.0f;
	/**
	 * Cleared when a save copies the file and set again when the saved dialog closes, so repeated
	 * taps do not write extra copies while the dialog is up.
	 */
	private boolean 				saveEnabled 			= true;
	/**
	 * Debounce flag for the buttons. It is cleared while the share menu animates and for 1000 ms
	 * after a mail or cloud action, and restored by the animation end or by the delayed runnable.
	 */
	private boolean 				buttonsClickable		= true;
	/**
	 * 
	 * unused values
	 * 
	 */
	@SuppressWarnings("unused")
	private AlertDialog.Builder 	unusedBuilder 			= null;
	@SuppressWarnings("unused")
	private AlertDialog 			unusedDialog 			= null;
	@SuppressWarnings("unused")
	private ListView 				unusedListView 			= null;
	
	/**
	 * 
	 * states
	 * 
	 */
	private int 					marginOffset = 0;
	/**
	 * Margins, in view pixels, that letterbox the trim frame onto the displayed image. Null forces
	 * displayCurrentImage to recompute them from the current bitmap. It is also saved to and
	 * restored from AppState around the settings screen.
	 */
	private Rect 					marginRect = null;
	private boolean 				fileSaving = false;
	
	/**
	 * startScanFlow returns at once while this is true; the scan callbacks clear it when a job
	 * ends, is cancelled or is rejected.
	 */
	private boolean 				scanBusy = false;
	/**
	 * Becomes true when the first page block arrives. A cancel sends the stop command only once it
	 * is true, and the cancel callback then deletes the partial read image.
	 */
	private boolean 				dataReceived = false;
	/**
	 * Area of the read image, in its own pixels, that the display image shows. onScanFinished sets
	 * it to the full size, each applied trim narrows it, and the settings button stores it in
	 * AppState so it can be restored.
	 */
	private Rect 					cropRect = null;
	private Point 					imageSize = null;
	
	private DriveUploader 	googleDriveUploader = null;
	private OneDriveUploader 		oneDriveUploader = null;
	
	private AlertDialog 			cloudAlertDialog 		= null;
	private ProgressDialog 			cloudUploadDialog 		= null;
	
	/**
	 * Which cloud service the last upload went to; set from the uploader callbacks and the Drive
	 * button.
	 */
	private int 					cloudTarget = 0x00;
	private final int 				TARGET_GOOGLE_DRIVE		= 0x01;
	private final int 				TARGET_ONE_DRIVE		= 0x02;
	@SuppressWarnings("unused")
	private final int 				TARGET_OTHER			= 0x03;
	
	@SuppressWarnings("unused")
	private int 					unusedCounter = 0;
	/**
	 * Result of the last cloud upload; MSG_CLOUDUPDATE_END shows the failure dialog when it is
	 * false.
	 */
	private boolean 				cloudUploadOk = true;
	
	/**
	 * Taken from AppState.isPrinterReady() in onCreateView. When true, finished scans are
	 * auto-cropped, settings keys 9 to 11 and the photo settings screen are used, and ScanClient
	 * receives false as its third argument. When false, keys 49 to 51 and the document settings
	 * screen are used.
	 */
	private boolean documentMode = true;
	
	/**
	 * Evaluated when the fragment is constructed, so AppState.getMainActivity() must already
	 * return an activity at that point.
	 */
	private final String scanFolderPath = AppState.getMainActivity().getExternalFilesDir( "sprint" ).toString() + "/.scanImage" ;
	/**
	 * Working files. readImage holds the scan as received, and dispImage is what is shown,
	 * trimmed, saved and shared. autocrop holds the auto-crop result and also the pre-trim
	 * snapshot used by cancel, and the two backups keep the previous images while a new scan
	 * overwrites them.
	 */
	private final String displayImagePath = scanFolderPath + "/dispImage.jpg";
	private final String readImagePath = scanFolderPath + "/readImage.jpg";
	private final String autoCropImagePath = scanFolderPath + "/autocrop.jpg";
	private final String scanDispBackupPath = scanFolderPath + "/scanDispBup.jpg";
	private final String scanDataBackupPath = scanFolderPath + "/scanDataBup.jpg";
	
	
	/**
	 * Receives NpaCommand results. Only the scan command response (id 28) and subscription events
	 * on control path 1 are handled; everything else is ignored.
	 */
	NpaCommand.NpaCallback npaCallback = new NpaCommand.NpaCallback() {
		
		@Override
		public void onResponse(int id, String[] responses, int[] paras, boolean[] options) {
			// scan command response
			if ( id == 28 ) {
				// responses[0] carries the status line of the response, which is compared
				// literally with "200 OK".
				String localPath = responses[0];
				Log2.debug( TAG , "npa scan callback : " + responses[0]);
				if ( localPath.equals("200 OK") ) {
					// Only an OK received at step 2, after the lock commands, arms button-press
					// scanning, and an OK while leaving disarms it. MSG_CMDOK is posted in both
					// cases, and the handler decides what follows from backAction.
					if ( scanStep == 2 ) {
						cmdAccepted = true;
					} else if ( backAction != 0 ) {
						cmdAccepted = false;
					}
					Message msg = Message.obtain();
					msg.what = MSG_CMDOK;
					postMessage( msg );
				} else {
					// Any other status counts as busy: MSG_BUSY shows the busy dialog if a scan
					// flow is active and resets the button bar.
					Message msg = Message.obtain();
					msg.what = MSG_BUSY;
					postMessage( msg );
					cmdAccepted = false;
				}
			}
		}
		
		@Override
		public void onEvent(String path, String data) {
			// Events on control path 1 carry text that onSubscribeReceived searches for
			// BUTTONPRESSED or UNLOCKED.
			if ( ControlPath.pathToId( path ) == 1 ) {
				onSubscribeReceived( data );
			}
		}
	};
	
	/**
	 * Sets the tag string held by BaseFragment.
	 */
	public ScanPhotoFragment(){
		super();
		tag = "ScanFragment";
	}
	
	/**
	 * Bitmap currently shown in scanImageView; setPreviewBitmap owns it and recycles it when it is
	 * replaced.
	 */
	private Bitmap currentBitmap = null;
	
	/**
	 * Replaces the preview bitmap and toggles the touch hint; passing null clears the view and
	 * shows the hint.
	 */
	private void setPreviewBitmap(Bitmap bitmap) {
		
        if (currentBitmap != null) {
        	// The drawable is detached before recycle so the view never draws a recycled bitmap.
        	scanImageView.setImageDrawable( null );
            currentBitmap.recycle();
            currentBitmap = null;
            System.gc();
        }
        
        if( bitmap == null ) {
        	scanImageView.setImageDrawable( null );
            touchHint.setVisibility( View.VISIBLE );
        } else {
        	scanImageView.setImageBitmap( bitmap );
            touchHint.setVisibility( View.INVISIBLE );
        }

        currentBitmap = bitmap;
    }
	
	/**
	 * With lock true, queues command 152 and then 150; with lock false, queues 151 and then
	 * subscription command 153 with argument 1. The commands are only queued here, and their
	 * responses return through npaCallback.
	 */
	private void sendScanCommand( boolean lock , boolean clearQueue ) {
		if ( lock ) {
			// lock
			Log2.debug( TAG , "Send Scan Lock Command" );
			npaCommand.queueCommand( 152, getErrorMessage() );
			npaCommand.queueCommand( 150, getErrorMessage() );
		} else {
			// close
			Log2.debug( TAG , "Send Scan Close Command" );
			npaCommand.queueCommand( 151, getErrorMessage() );
			npaCommand.queueSubscriptionCommand( 153, 1, getErrorMessage() );
		}
	}
	
	/**
	 * Returns false and drops the message when fragmentHandler is null, which is the case before
	 * onCreateView creates it and after clearData.
	 */
	private boolean postMessage( Message msg ) {
		boolean result = false;
		if ( fragmentHandler != null )  {
			fragmentHandler.sendMessage( msg );
			result = true;
		}
		return result;
	}
	
	private boolean postMessageDelayed( Message msg , long delay ) {
		boolean result = false;
		if ( fragmentHandler != null )  {
			fragmentHandler.sendMessageDelayed( msg , delay );
			result = true;
		}
		return result;
	}
	
	/**
	 * Handler holding weak references to the activity and the fragment
	 */
	private static class FragmentHandler extends Handler {
		
		private WeakReference<MainActivity> activityRef 		= null;
		private WeakReference<ScanPhotoFragment> fragmentRef = null;
		
		FragmentHandler( MainActivity activity , ScanPhotoFragment fragment ) {
			super();
			this.activityRef = new WeakReference<MainActivity>( activity );
            this.fragmentRef = new WeakReference<ScanPhotoFragment>( fragment );
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			MainActivity activity = activityRef.get();
			ScanPhotoFragment fragment = fragmentRef.get();
			
			if ( activity != null && fragment != null ) {
				Log2.debug( TAG , "FragmentHandler.handleMessage() msg.what=" + msg.what );
				final Resources r = activity.getResources();
				// A spare message used only by the cases that post a follow-up, such as a dismiss
				// or a delayed timeout.
				final Message msgTmp = Message.obtain();
				switch( msg.what ) {
					// Redraws from the display image file and resets the button bar and the
					// spinners.
					case MSG_DISPIMG : // Display Update
						Log2.debug( TAG , "handler: MSG_DISPIMG" );
						fragment.displayCurrentImage();
						break;
					// The cancel has finished: this case closes the canceling spinner, shows the
					// canceled dialog and restores the normal button bar. Because it returns,
					// scanStep is not reset here; the canceled dialog's OK resets it later.
					case MSG_CANCEL : // Canceled
						Log2.debug( TAG , "handler: MSG_CANCEL" );
						if ( fragment.cancelingDialog != null ) {
							fragment.cancelingDialog.dismiss();
							fragment.cancelingDialog = null;
						}
						fragment.dataReceived = false;
						fragment.scanCancelled = false;
						fragment.displayCurrentImage();
						fragment.showCanceledDialog();
						fragment.scanButtonLayout.setVisibility( View.VISIBLE );
						fragment.sendButtonLayout.setVisibility( View.VISIBLE );
						fragment.trimButtonLayout.setVisibility( View.VISIBLE );
						fragment.trimingButtonLayout.setVisibility( View.INVISIBLE );
						fragment.trimingCancelButtonLayout.setVisibility( View.INVISIBLE );
						fragment.scaleLayout.setVisibility( View.INVISIBLE );
						fragment.shareMenuContainer.setVisibility( View.INVISIBLE );
						if ( fragment.hasImage ) {
							fragment.touchHint.setVisibility( View.INVISIBLE );
						} else {
							fragment.touchHint.setVisibility( View.VISIBLE );
						}
						
						fragment.closeDevice();
						return;
					case MSG_BUSY : // printer is busy or data error.
						Log2.debug( TAG , "handler: MSG_BUSY" );
						if ( fragment.cancelingDialog != null ) {
							fragment.cancelingDialog.dismiss();
							fragment.cancelingDialog = null;
						}
						
						// Show busy error dialog
						if ( fragment.scanStep != 0  ) {
							fragment.showPrinterBusyDialog();
						}
						fragment.displayCurrentImage();
						fragment.scanButtonLayout.setVisibility(View.VISIBLE);
						fragment.sendButtonLayout.setVisibility(View.VISIBLE);
						fragment.trimButtonLayout.setVisibility(View.VISIBLE);
						fragment.trimingButtonLayout.setVisibility(View.INVISIBLE);
						fragment.trimingCancelButtonLayout.setVisibility(View.INVISIBLE);
						fragment.scaleLayout.setVisibility( View.INVISIBLE );
						fragment.shareMenuContainer.setVisibility( View.INVISIBLE );
						
						fragment.closeDevice();
						break;
					case SHOW_ERROR : // Show alert
						Log2.debug( TAG , "handler: SHOW_ERROR" );
						// Triggered when dialogController's state changes, through dialogListener;
						// the controller's state decides whether an error is shown or the current
						// one is dismissed.
						if (fragment.dialogController == null) {
							fragment.dialogController = DialogController.getInstance();
						}
						// No error remains: close the error dialog if it is shown
						if (fragment.dialogController.getState() == 0) {
							if (fragment.errorDialog != null) {
								msgTmp.what = DISMISS_ERROR;
								fragment.postMessage( msgTmp );
							}
							return;
						}
						// Stop canceling job if running
						if (fragment.scanCancelled == false) {
							Log2.debug( TAG , "Cancel scan by Alert.");
							fragment.scanCancelled = true;
							fragment.scanStep = 0;
							fragment.stopScanJob();
						}
						
						// Close all dialogs since an error occured.
						fragment.dismissAllDialogs();
						
						// Show alert
						fragment.showErrorDialog();
						return;
					case DISMISS_ERROR : // Dismiss error dialog
						Log2.debug( TAG , "handler: DISMISS_ERROR" );
						if (fragment.dialogController != null) {
							fragment.dialogController.dismissDialog();
							fragment.errorDialog = null;
						}
						// DISMISS_ERROR also resets AppState's selected index to 0.
						AppState.setSelectedIndex( 0 );
						return;
					// Closes both scan spinners and offers a retry, which runs startScanFlow.
					case MSG_IMGDATA_ERROR : // Image data error
						Log2.debug( TAG , "handler: MSG_IMGDATA_ERROR" );
						if ( fragment.scanDialog != null ) {
							fragment.scanDialog.dismiss();
							fragment.scanDialog = null;
						}
						if ( fragment.cancelingDialog != null ) {
							fragment.cancelingDialog.dismiss();
							fragment.cancelingDialog = null;
						}
						fragment.showScanFailedDialog();
						return;
					// Shows the upload spinner and arms a 30 s watchdog in case no result comes
					// back.
					case MSG_CLOUDUPDATE_START : // cloud upload started
						Log2.debug( TAG , "handler: MSG_CLOUDUPDATE_START" );
						fragment.showCloudUploadingDialog();
						msgTmp.what = MSG_CLOUDUPDATE_START_TIMEOUT;
						fragment.postMessageDelayed( msgTmp , 30000 );
						return;
					case MSG_CLOUDUPDATE_START_TIMEOUT: // Uploading Dialog Timeout
						Log2.debug( TAG , "handler: MSG_CLOUDUPDATE_START_TIMEOUT" );
						if ( fragment.cloudUploadDialog != null  ) {
							fragment.cloudUploadDialog.dismiss();
							fragment.cloudUploadDialog = null;
						}
						return;
					// Closes the spinner and shows the failure dialog if cloudUploadOk is false.
					// It then clears the AppState flags that the share buttons set, so onPause can
					// clean up again.
					case MSG_CLOUDUPDATE_END : // cloud upload end
						Log2.debug( TAG , "handler: MSG_CLOUDUPDATE_END" );
						if ( fragment.cloudUploadDialog != null ) {
							fragment.cloudUploadDialog.dismiss();
							fragment.cloudUploadDialog = null;
						}
						if ( ! fragment.cloudUploadOk ) {
							if ( fragment.cloudAlertDialog != null ) {
								fragment.cloudAlertDialog.dismiss();
								fragment.cloudAlertDialog = null;
							}
							fragment.showCloudUploadFailedDialog();
						}
						AppState.setBusy( false );
						AppState.setCancelled( false );
						AppState.setShowThumbnails( false );
						return;
					case MSG_CLOUDLOGIN_FAILED : // Login cloud service failed
						Log2.debug( TAG , "handler: MSG_CLOUDLOGIN_FAILED" );
						if ( fragment.cloudAlertDialog != null ) {
							fragment.cloudAlertDialog.dismiss();
							fragment.cloudAlertDialog = null;
						}
						fragment.showCloudLoginFailedDialog();
						return;
					// Posted after a BUTTONPRESSED event while cmdAccepted is true. The current
					// image is saved first, and scanSaveResult then posts MSG_SCANSTART_SAVEEND to
					// start the next scan.
					case MSG_SCANSTART_CMD:
						Log2.debug( TAG , "handler: MSG_SCANSTART_CMD" );
						fragment.scanSaveResult();
						return;
					case MSG_SCANSTART_SAVEEND:
						Log2.debug( TAG , "handler: MSG_SCANSTART_SAVEEND" );
						fragment.startScanFlow();
						return;
					// Starts the ScanClient job directly, without going through startScan2.
					case MSG_STARTSCAN : // start scan
						Log2.debug( TAG , "handler: MSG_STARTSCAN" );
						fragment.handleJobDone();
						return;
					// A leave request takes priority: handleScanStepDone runs the save prompt
					// instead of advancing the scan steps.
					case MSG_CMDOK	:
						Log2.debug( TAG , "handler: MSG_CMDOK" );
						if ( fragment.backAction != 0 ) {
							fragment.handleScanStepDone();
							return;
						}
						// continue scan flow
						fragment.startScan2();
						return;
					// Shows the non-cancelable spinner and arms a 60 s timeout so the spinner
					// cannot stay up forever if no cancel callback arrives.
					case MSG_SHOWCANCEL: // Start canceling dialog
						Log2.debug( TAG , "handler: MSG_SHOWCANCEL" );
						fragment.showCancelingDialog();
						msgTmp.what = MSG_SHOWCANCEL_TIMEOUT;
						fragment.postMessageDelayed( msgTmp , 60000 );
						return;
					// scanCancelled is cleared only if the spinner was still up, so a new scan can
					// then start normally.
					case MSG_SHOWCANCEL_TIMEOUT: // Canceling Dialog Timeout
						Log2.debug( TAG , "handler: MSG_SHOWCANCEL_TIMEOUT" );
						if ( fragment.cancelingDialog != null ) {
							fragment.cancelingDialog.dismiss();
							fragment.cancelingDialog = null;
							fragment.scanCancelled = false;
						}
						return;
					// Replaces any saved dialog that is still showing with a fresh one and its
					// timer.
					case MSG_SAVEDSHOW :
						Log2.debug( TAG , "handler: MSG_SAVEDSHOW" );
						if ( fragment.savedDialog != null ) {
							fragment.savedDialog.dismiss();
							fragment.savedDialog = null;
						}
						fragment.showSavedDialog();
						return;
					// saveEnabled and saveDone are set only if the dialog was still up, since
					// pressing OK has already set saveEnabled. The exit check runs in both cases.
					case MSG_SAVEDSHOW_TIMEOUT :
						Log2.debug( TAG , "handler: MSG_SAVEDSHOW_TIMEOUT" );
						if ( fragment.savedDialog != null ) {
							fragment.savedDialog.dismiss();
							fragment.savedDialog = null;
							fragment.saveEnabled = true;
							fragment.saveDone = true;
						}
						if ( fragment.exitAfterSave ) {
							fragment.exitAfterSave = false;
							fragment.navigateWithBundle( null );
						}
						return;
					default :
						return;
				}
				// Reached only from MSG_BUSY; every other case returns.
				fragment.scanStep = 0;
			}
		}
	}
	
	/**
	 * Listener that ScanClient calls as a scan progresses. It writes the received data to files
	 * and hands display work to fragmentHandler, although some branches change dialogs and buttons
	 * directly.
	 */
	ScanClient.ScanListener scanCallback = new ScanClient.ScanListener() {
		
		@Override
		public void onScanCancelled() {
			Log2.debug( TAG , "Scan cancel callback" );
			scanBusy = false;
			if ( dataReceived ) {
				deletePath( readImagePath );
			}
			if ( new File( scanDispBackupPath ).exists() ) {
				Log2.debug( TAG , "backup image Restore" );
				copyFile( scanDispBackupPath , displayImagePath );
			}
			if ( new File( scanDataBackupPath ).exists() ) {
				Log2.debug( TAG , "backup image Restore" );
				copyFile( scanDataBackupPath , readImagePath );
			}
			fileSaving = false;
			dataReceived = false;
			setButtonsEnabled( hasImage );
			if ( scanDialog != null ) {
				scanDialog.dismiss();
				scanDialog = null;
			}
			scanCancelled = false;
			Message msg = Message.obtain();
			msg.what = MSG_CANCEL;
			if ( fragmentHandler != null ) {
				fragmentHandler.sendMessage( msg );
			}
		}
		
		@Override
		public void onScanFinished(ArrayList<Byte> data, int width, int height, int depth) {
			Log2.debug( TAG ,"Scan oncallback" );
    		scanBusy = false;
    		// Same folder as scanFolderPath.
    		String scanPath = AppState.getMainActivity().getExternalFilesDir( "sprint" ).toString() + "/.scanImage";
    		
    		fileSaving = false;
    		dataReceived = false;
    		saveDone = false;
    		
    		// A cancel requested while the last data arrived discards the result here; the files
    		// written by onPageReceived stay as they are.
    		if ( scanCancelled ) {
    			// job canceled
    			return;
    		}
    		
    		// Depth 1 data is packed one bit per pixel, written to scanData.dat by onPageReceived and
    		// expanded here to a bitmap.
    		if ( depth == 1 ) {
    			Log2.debug( TAG , "save Folder Create" );
    			String fileName = scanPath + "/scanData.dat";
    			// RGB_565 uses two bytes per pixel, half of ARGB_8888, which is enough for black
    			// and white.
    			Bitmap convertedBitmap= Bitmap.createBitmap( width , height , Bitmap.Config.RGB_565 );
    			
    			byte bit_data = 0x0;
    			int fraction = width % 8;
    			int Y=0,X=0;
    			
    			FileInputStream inputStream = null;
    			
    			try {
    				inputStream = new FileInputStream( new File( fileName ) );
    				boolean doYet = true;
    				
    				while ( doYet ) {
    					
    					// Reads whatever available() reports in one piece until it reports 0. X
    					// and Y carry over between chunks, so the bits are treated as one
    					// continuous stream.
    					int available = inputStream.available();
    					if( available == 0 ) {
    						doYet = false;
    						continue;
    					}
    					byte[] buffer = new byte[available];
    					
    					Log2.debug( TAG , "read BW Data : " + available );
    					inputStream.read( buffer );
	    				for( int i = 0 ; i < buffer.length ; i++ ) {
	    					bit_data = buffer[ i ];
			    			// most significant bit first
	    					for( int j = 0 ; j < 8 ; j++ ) {
	    						if( X < width ){
	    							// A set bit becomes color 0 (black; RGB_565 drops the alpha)
	    							// and a clear bit becomes -1 (0xFFFFFFFF, white). For the byte
	    							// 0xA0 (10100000), the eight pixels are black, white, black
	    							// and then five white.
	    							if( ( bit_data & ( 1 << ( 7 - j ) ) ) != 0 ) {
	    								convertedBitmap.setPixel( X , Y , 0 );
	    							} else {
	    								convertedBitmap.setPixel( X , Y , -1 );
	    							}
	    						}
	    						X++;
	    					}
			    			
			    			// The row advances only after a whole byte, so each row takes
			    			// ceil(width / 8) bytes and its padding bits are dropped. For width
			    			// 10, the second byte writes X 8 and 9, X reaches 16, and the next
			    			// byte starts row 1.
			    			if( X >= width ) {
			    				X = 0;
			    				Y++;
			    			}
		    			}
    				}
			    	inputStream.close();
    			} catch ( FileNotFoundException fe ) {
					fe.printStackTrace();
				} catch (IOException io) {
					io.printStackTrace();
				} finally {
    				try {
    					if ( inputStream != null ) {
    						inputStream.close();
    					}
    				} catch (IOException io){
    					io.printStackTrace();
    				}
    			}
    			
    			// Written as a quality-100 JPEG to readImagePath, so depth 1 ends up in the same
    			// file as the other depths; on a write error the old read image stays.
    			Log2.debug( TAG , "Save BW Image" );
    			try {
    				FileOutputStream fOut = new FileOutputStream( readImagePath );
		    		convertedBitmap.compress( Bitmap.CompressFormat.JPEG , 100 , fOut );
		    		fOut.close();
	    		} catch( FileNotFoundException fnf ) {
	    			fnf.printStackTrace();
	    		} catch(IOException e) {
	    			e.printStackTrace();
	    		} finally {
	    			convertedBitmap.recycle();
	    		}
    		}
    		
    		// When auto-crop fails, the uncropped read image is shown; outside document mode no
    		// crop is tried.
    		if ( documentMode ) {
    			if ( autoCropImage( readImagePath , autoCropImagePath , false ) ) {
    				copyFile( autoCropImagePath , displayImagePath );
    			} else {
    				copyFile( readImagePath , displayImagePath );
    			}
    		} else {
    			copyFile( readImagePath , displayImagePath );
    		}
    		// cropRect starts as the full reported size, and marginRect is cleared so
    		// displayCurrentImage refits the trim frame to the new image.
    		cropRect = new Rect( 0,0,width,height );
    		marginRect = null;

			// Printers without the lock flow get the close commands here, once the data is
			// complete.
			if( printerInfo != null && ! printerInfo.isAvailable() ) {
				sendScanCommand( false , true );
			}
    		
    		// The new image counts as present but unsaved and uncropped.
    		hasImage = true;
			pendingImage = false;
			cropChanged = false;
			
			Message msg = Message.obtain();
			msg.what = MSG_DISPIMG;
			imageUpdated = true;
			
			if ( fragmentHandler != null ) {
				Log2.debug( TAG , "send Update" );
				fragmentHandler.sendMessage( msg );
			} else {
				Log2.debug( TAG , "mHandler null" );
			}
		}
		
		@Override
		public void onPageReceived(ArrayList<Byte> data, int width, int height, int depth, int block) {
			Log2.debug( TAG , "Scan data callback : " + block );
			if ( mainActivity == null ) {
				Log2.debug( TAG , "parent() null" );
				return;
			}
				
			// Set before onScanCancel so that a pending cancel sees data flowing and sends the
			// stop command now.
			dataReceived = true;
			if (onScanCancel()) {
				// job canceled
				return;
			}
			
			closeDevice();
			
    		Log2.debug( TAG , "save Folder Create" );
    		// Creates the scan folder if cleanupScanFolder or a first run left it missing.
    		String scanPath = mainActivity.getExternalFilesDir( "sprint" ).toString() + "/.scanImage";
    		File scanFolder = new File( scanPath );
    		if ( ! scanFolder.exists() ) {
    			Log2.debug( TAG , "Make Image Dir" );
        		scanFolder.mkdirs();
    		}
    		
    		fileSaving = false;
    		
    		// Before the first block overwrites the files, the current display and read images are
    		// backed up so onScanCancelled can put them back.
    		if ( block == 0 ) {
    			if ( new File( displayImagePath ).exists() ) {
    				Log2.debug( TAG , "old image backup" );
    				copyFile( displayImagePath , scanDispBackupPath );
    				copyFile( readImagePath , scanDataBackupPath );
    				
    				fileSaving = true;
    				Log2.debug( TAG , new File( scanDataBackupPath ).exists() ? "old image backup OK" : "old image backup NG" );
    			} else {
    				Log2.debug( TAG , "old image nothing" );
    				new File( scanDataBackupPath ).exists();
    			}
    		}
    		
    		
    		Log2.debug( TAG , "Scan depth : " + depth );
    		
    		Log2.debug( TAG , "Scan width/height : " + width + "/" + height );
    		File saveFile = null;
    		
    		// 1-bit data goes to a raw file that onScanFinished converts. Other depths are written
    		// straight to the read image.
    		if ( depth == 1 ) {
    			String fileName = scanPath + "/scanData.dat";
    			saveFile = new File( fileName );
    		} else {
    			saveFile = new File( readImagePath );
    		}
    		
    		OutputStream fileStream = null;
    		try {   
    			// Open Stream for writing. 
    			// Block 0 truncates the target file and later blocks append to it. The blocks must
    			// therefore arrive in order starting at 0.
    			if ( block == 0 ) {
    				fileStream = new FileOutputStream( saveFile , false );
    			} else {
    				fileStream = new FileOutputStream( saveFile , true );
    			}
   				
   				// The block list is copied to an array and streamed through a 1024-byte buffer; a
   				// 2500-byte block is written as 1024, 1024 and then 452 bytes.
   				InputStream is = new ByteArrayInputStream( AppUtils.listToByteArray(data) );
   				int read = 0;
   				byte[] buffer = new byte[1024];
   				
   				while( ( read = is.read( buffer , 0 , buffer.length ) ) > 0 ) {
   					fileStream.write( buffer , 0 , read );
   				}
   				is.close();
   				fileStream.close();
    			
				Log2.debug( TAG , "File Saved" );
    		} catch( FileNotFoundException fnf ) {
			    fnf.printStackTrace();
    		} catch(IOException e) {
			    e.printStackTrace();
    		} finally {
    			if ( fileStream != null ) {
    				try {
    					fileStream.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    		System.gc();
		}
		
		@Override
		public void onFileReceived(ArrayList<Byte> data, int page_index, boolean doDisplay) {
			if (mainActivity == null) {
				return;
			}
			
			closeDevice();
			
			Log2.debug( TAG , "Scan callback" );
			String scanPath = mainActivity.getExternalFilesDir( "sprint" ).toString() + "/.scanImage";
			String pdfPath = mainActivity.getExternalFilesDir( "sprint" ).toString() + "/scanADFImage";
			// Three-digit zero-padded index: page_index 7 gives adfscan007.jpg and adfscan007.pdf.
			String index = String.format( "%1$03d" , page_index );
			String imagePath = scanPath + "/scanImage.jpg";
			String jpgPath = pdfPath + "/adfscan" + index + ".jpg";
			String pdfName = pdfPath + "/adfscan" + index + ".pdf";
			
			File scanFolder = new File( scanPath );
			if ( ! scanFolder.exists() ) {
				scanFolder.mkdirs();
			}
			
			File pdfFolder = new File( pdfPath );
			if ( ! pdfFolder.exists() ) {
				pdfFolder.mkdirs();
			}
			
			// Every page overwrites the same scanImage.jpg, so each page's PDF and copy are made
			// from it before the next page arrives.
			File saveFile = new File( imagePath );
			File convertFile = new File( jpgPath );
			
			try {   
				OutputStream os = new FileOutputStream( saveFile );
				InputStream is = new ByteArrayInputStream( AppUtils.listToByteArray(data) );
				int read = 0;
				byte[] buffer = new byte[1024];
			    
				while( ( read = is.read( buffer , 0 , buffer.length ) ) > 0 ) {
			    	os.write( buffer , 0 , read );
			    }
			    is.close();
			    os.close();
				
			    Log2.debug( TAG , "File Saved" );
			    Message msg = Message.obtain();
			    msg.what = MSG_DISPIMG;
			    if ( fragmentHandler != null ) {
			    	if ( doDisplay ) {
			    		fragmentHandler.sendMessage( msg );
			    	}
				}
			} catch( FileNotFoundException fnf ) {
				    fnf.printStackTrace();
			} catch( IOException ioe ) {
				    ioe.printStackTrace();
			}

			FileChannel in = null;
			FileChannel out = null;
		   
			try {
 				// The PDF is made from the file just written, and the channel copy then keeps a
 				// JPEG next to it.
 				PdfComponent.convertImageToPdf( pdfName , imagePath );
			    in = new FileInputStream( saveFile ).getChannel();
				out = new FileOutputStream( convertFile ).getChannel();
				in.transferTo( 0 , in.size() , out );
			} catch ( FileNotFoundException fe ) {
				fe.printStackTrace();
			} catch (IOException io) {
				io.printStackTrace();
			} finally {
				try {
					if ( in != null ) {
						in.close();
					}
					if ( out != null ) {
						out.close();
					}
				} catch (IOException iio){
					iio.printStackTrace();
				}
			}
		}
		
		@Override
		public void onScanRejected() {
			Log2.debug( TAG , "call onBusyback()" );
			scanBusy = false;
			if ( scanDialog != null ) {
				scanDialog.dismiss();
				scanDialog = null;
			}
			
			Message msg = Message.obtain();
			msg.what = MSG_BUSY;
			postMessage( msg );
		}
		
		@Override
		public void onConnectionError() {
			DialogController dc = DialogController.getInstance();
			Log2.debug( "ERRDBG", "ScanCallback onErrorBack" );
			dc.setState( 3 );
		}
	};
	
	/**
	 * Rescan stays enabled, while the trim and send labels follow enable: light with their icons
	 * shown, or dark with their icons hidden. All three button areas are made visible.
	 */
	private void setButtonsEnabled(boolean enable) {
		rescanText.setEnabled( true );
		
		Log2.debug( TAG , "btn enable : " + enable);
		
		trimText.setEnabled( enable );
		
		sendText.setEnabled( enable );
		sendTextAlt.setEnabled( enable );
		
		// Scan Button
		scanButtonLayout.setVisibility( View.VISIBLE );
		
		// Send Button
		sendButtonLayout.setVisibility( View.VISIBLE );
		
		// Trim Button
		trimButtonLayout.setVisibility( View.VISIBLE );
		
		rescanText.setTextColor( mainActivity.getResources().getColor( R.color.brand_70_white ) );
		
		scanIconView.setVisibility( View.VISIBLE );
		
		// Text enabled
		if( enable == true ) {
			trimText.setTextColor( mainActivity.getResources().getColor( R.color.brand_70_white ) );
			sendText.setTextColor( mainActivity.getResources().getColor( R.color.brand_70_white ) );
			sendTextAlt.setTextColor( mainActivity.getResources().getColor( R.color.brand_70_white ) );
			trimIconView.setVisibility( View.VISIBLE );
			sendIconView.setVisibility( View.VISIBLE );
			sendIconAltView.setVisibility( View.VISIBLE );
		} else {
			trimText.setTextColor( mainActivity.getResources().getColor( R.color.brand_70_black ) );
			sendText.setTextColor( mainActivity.getResources().getColor( R.color.brand_70_black ) );
			sendTextAlt.setTextColor( mainActivity.getResources().getColor( R.color.brand_70_black ) );
			trimIconView.setVisibility( View.INVISIBLE );
			sendIconView.setVisibility( View.INVISIBLE );
			sendIconAltView.setVisibility( View.INVISIBLE );
		}
	}
	
	
	/**
	 * Links DialogController to this fragment: state changes become SHOW_ERROR, and button clicks
	 * become DISMISS_ERROR followed by the navigation below.
	 */
	DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {
		
		@Override
		public void onStateChanged() {
			Message msg = Message.obtain();
			msg.what = SHOW_ERROR;
			postMessage( msg );
		}
		
		@Override
		public void onButtonClicked( int buttonId , int state ) {
			Message msg = Message.obtain();
			msg.what = DISMISS_ERROR;
			postMessage( msg );
			
			Class<? extends BaseFragment> fragmentCls = null;
			
			// In state 3, button 0 clears the scan folder and returns home. In state 1, button 0
			// does the same after marking AppState connected, and button 1 shows the progress bar
			// and refreshes the status.
			switch ( state ) {
				case 3 :
					if ( buttonId == 0 ) {
						
						cleanupScanFolder();
						
						System.gc();
						fragmentCls = HomeFragment.class;
					}
					break;
				case 1 :
					switch ( buttonId ) {
						case 0 :
							cleanupScanFolder();
							
							AppState.setConnected( true );
							fragmentCls = HomeFragment.class;
							break;
						case 1 :
							setProgressBar( true );
							refreshStatus();
							break;
						default :
							break;
					}
					break;
				default :
					break;
			}
			if ( fragmentCls != null ) {
				startFragment( fragmentCls , null );
			}
		}
	};
	
	/**
	 * Loads the display image with a sample size from AppUtils, shows it, closes the scan and
	 * canceling spinners, and fits the trim frame to it. If decoding fails, the previous bitmap
	 * and hasImage are kept.
	 */
	private void displayCurrentImage() {
		Log2.debug( TAG , "display update" );
		System.gc();
		File imgFile = new File( displayImagePath );
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = AppUtils.getImageSampleSize( displayImagePath );
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile( imgFile.getAbsolutePath() , options );

		if( bm == null ) {
			Log2.debug( TAG ,"scan bmp null" );
		} else {
			setPreviewBitmap( bm );
			hasImage = true;
		}
		
		if ( hasImage ) {
			touchHint.setVisibility( View.INVISIBLE );
		} else {
			touchHint.setVisibility( View.VISIBLE );
		}
		
		Log2.debug( TAG , "loadBmp" );
		setButtonsEnabled( hasImage );
		
		scanButtonLayout.setVisibility( View.VISIBLE );
		sendButtonLayout.setVisibility( View.VISIBLE );
		trimButtonLayout.setVisibility( View.VISIBLE );
		trimingButtonLayout.setVisibility( View.INVISIBLE );
		trimingCancelButtonLayout.setVisibility( View.INVISIBLE );
		scaleLayout.setVisibility( View.INVISIBLE );
		
		Log2.debug( TAG , "set button" );
		if ( scanDialog != null ) {
			scanDialog.dismiss();
			scanDialog = null;
		} else {
			Log2.debug( TAG , "scanDialog null" );
		}

		if ( cancelingDialog != null ) {
			cancelingDialog.dismiss();
			cancelingDialog = null;
		} else {
			Log2.debug( TAG , "cancelDialog null" );
		}
		
		Log2.debug( TAG , "dialog dissmiss" );
		
		closeDevice();
		
		// marginRect is rebuilt only when it is null, fitting the frame to the image as
		// letterboxed in the view. Example: a 1000x1500 bitmap in a 1080x1200 view gives wscale
		// 1.08 and hscale 0.8, so realWidth = 1200*1000/1500 = 800 and the left and right margins
		// are (1080-800)/2 = 140.
		if(bm != null) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)scaleLayout.getLayoutParams();
			if ( marginRect == null ) {
				int marginSize[] = { 0 , 0 };
				marginSize[0] = bm.getWidth();
				marginSize[1] = bm.getHeight();
				int viewSize[] = { 0 , 0 };
				viewSize[0] = scanImageView.getMeasuredWidth();
				viewSize[1] = scanImageView.getMeasuredHeight();
				Log2.debug( TAG , "marginSize : " + marginSize[0] + ", " + marginSize[1] + " : " + viewSize[0] + ", " + viewSize[1] );
				
				float wscale = (float)viewSize[0] / (float)marginSize[0];
				float hscale = (float)viewSize[1] / (float)marginSize[1];
				Log2.debug( TAG , "scale : " + wscale + ", " + hscale );
				
				if ( wscale > hscale ) {
					int realWidth = viewSize[1] * marginSize[0] / marginSize[1];
					marginOffset = (viewSize[0] - realWidth ) / 2;
					layoutParams.setMargins( marginOffset , 0 , marginOffset , 0 );
					marginRect = new Rect( marginOffset , 0 , marginOffset , 0 );
				} else {
					int realHeight = viewSize[0] * marginSize[1] / marginSize[0];
					marginOffset = ( viewSize[1] - realHeight ) / 2;
					layoutParams.setMargins( 0 , marginOffset , 0 , marginOffset );
					marginRect = new Rect( 0 , marginOffset , 0 , marginOffset );
				}
				Log2.debug( TAG , "marginRect : " + marginRect.left + ", " + marginRect.top + ", " + marginRect.right + ", " + marginRect.bottom );
			} else {
				Log2.debug( TAG , "marginRect +: " + marginRect.left + ", " + marginRect.top + ", " + marginRect.right + ", " + marginRect.bottom );
				layoutParams.setMargins( marginRect.left , marginRect.top , marginRect.right , marginRect.bottom );
			}
			scaleLayout.setLayoutParams( layoutParams );
			Log2.debug( TAG , "triming scale setting" );
		}
		System.gc();
	}
	
	/**
	 * Matches substrings of the event text. BUTTONPRESSED starts the save-then-scan chain only
	 * while cmdAccepted is true, and UNLOCKED disarms it; other events are ignored.
	 */
	public void onSubscribeReceived( String cause ) {
		Log2.debug( TAG , "SubScribe Receive : " + cause) ;
		Message msg = Message.obtain();
		if( cause.indexOf( "BUTTONPRESSED" ) != -1 ) {
			if ( cmdAccepted ) {
				msg.what = MSG_SCANSTART_CMD;
				if ( fragmentHandler != null ) {
					fragmentHandler.sendMessage( msg );
				}
			}
		} else if ( cause.indexOf( "UNLOCKED" ) != -1 ) {
			cmdAccepted = false;
		}
	}

	/**
	 * Fills the three setting labels from string arrays indexed by saved settings. Key 11 is
	 * forced to 0, and key 51 is set to 0 when above 1, before use, so those lookups stay inside
	 * their arrays.
	 */
	private void applySettingLabels() {
		SettingsManager2 sm = SettingsManager2.getInstance(); 
		ArrayList<String> speeds = new ArrayList<String>(Arrays.asList(getResources().getStringArray( R.array.scan_speed)));
		ArrayList<String> depths = new ArrayList<String>(Arrays.asList(getResources().getStringArray( R.array.scan_depth)));
		ArrayList<String> sources_photo = new ArrayList<String>(Arrays.asList(getResources().getStringArray( R.array.scan_source_photo)));
		ArrayList<String> sources_doc = new ArrayList<String>(Arrays.asList(getResources().getStringArray( R.array.scan_source_document)));
	
		TextView resTitle = (TextView)rootView.findViewById(R.id.tv_scan_resolution_title);
		TextView depthTitle = (TextView)rootView.findViewById(R.id.tv_scan_depth_title);
		TextView sourceTitle = (TextView)rootView.findViewById(R.id.tv_scan_source_title);
		
		// Titles and values use the base size minus 2, scaled.
		resTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 2) * getScale());
		depthTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 2) * getScale());
		sourceTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 2) * getScale());
		
		resolutionSettingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 2) * getScale());
		depthSettingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 2) * getScale());
		sourceSettingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 2) * getScale());
		
		if(sm.getInt(11) != 0) {
			sm.saveInt(11, 0);
		}
		
		if(sm.getInt(51) > 1) {
			sm.saveInt(51, 0);
		}
		// Document mode reads keys 9, 10 and 11; otherwise keys 49, 50 and 51 are read.
		if (documentMode) {
			resolutionSettingText.setText( speeds.get( sm.getInt( 9 ) ) );
			depthSettingText.setText(depths.get(sm.getInt(10)));
			sourceSettingText.setText(sources_photo.get(sm.getInt(11)));
		} else {
			resolutionSettingText.setText( speeds.get( sm.getInt( 49 ) ) );
			depthSettingText.setText(depths.get(sm.getInt(50)));
			sourceSettingText.setText(sources_doc.get(sm.getInt(51)));
		}
	}
	
	/**
	 * Saves the display image to ScannedImages under the download base and asks the media scanner
	 * to index it. Each exit posts MSG_SCANSTART_SAVEEND while cmdAccepted is true, so the next
	 * scan starts whether or not a file was saved.
	 */
	private void scanSaveResult() {
		File file = null;
		
		if ( ! ( new File( displayImagePath ).exists() ) ) {
			Log2.debug( TAG , "Scanning File not found" );
			Message msg = Message.obtain();
			if ( cmdAccepted ) {
				msg.what = MSG_SCANSTART_SAVEEND;
				if ( fragmentHandler != null ) {
					fragmentHandler.sendMessage( msg );
				}
			}
			return;
		}
		String timeStamp = getDownloadBase() + "/ScannedImages";
		
		File directory = new File( timeStamp );
		if ( ! directory.exists() ) {
			directory.mkdirs();
		}
		Date date = new Date();
		// kk gives hours 01 to 24, so 14:05:09 becomes _140509; two saves in the same second use
		// the same name.
		SimpleDateFormat format = new SimpleDateFormat( "yyyyMMdd'_'kkmmss" );
		timeStamp += "/" + format.format(date) + ".jpg";
		copyFile( displayImagePath , timeStamp );
		file = new File( timeStamp );
		if ( ! (file.exists() ) ) {
			Log2.debug( TAG , "Upload File not found" );
			Message msg = Message.obtain();
			if ( cmdAccepted ) {
				msg.what = MSG_SCANSTART_SAVEEND;
				if ( fragmentHandler != null ) {
					fragmentHandler.sendMessage( msg );
				}
			}
			return;
		}
		
		String[] files = { timeStamp };
		String[] mimeTypes = { "image/jpeg" };
		
		MediaScannerConnection.scanFile( mainActivity , files , mimeTypes ,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log2.debug( TAG , "Save Complete" );
						Message msg = Message.obtain();
						if ( cmdAccepted ) {
							msg.what = MSG_SCANSTART_SAVEEND;
							if ( fragmentHandler != null ) {
								fragmentHandler.sendMessage( msg );
							}
						}
					}
				});
	}
	
	/**
	 * Advances the scan state machine. With the lock flow, step 1 queues the lock commands and
	 * moves to step 2; the OK response brings MSG_CMDOK back here, and step 2 starts the job and
	 * moves to step 3, while any other step returns unchanged. Without the lock flow, the job
	 * starts at once and the step is set to 3.
	 */
	private void startScan2() {
		
		if ( printerInfo == null ) {
			return;
		}
		if( printerInfo.isAvailable() ) {
			// lcd lock function
			switch( scanStep ) {
				case 1 : // request command
					scanCancelled = false;
					dataReceived = false;
					sendScanCommand( true , false );
					
					break;
				case 2 : // open scan
					
					handleJobDone();
					
					break;
				default :
				
					return;
			}
			// count up scanStep
			scanStep++;
		} else {
			// no lcd / lock scan function
			scanCancelled = false;
			dataReceived = false;
			// start scan
			handleJobDone();
			scanStep = 3;
		}
	}
	
	/**
	 * On lock printers, backAction 1 runs the leave flow, 2 does nothing, and 0 returns without
	 * resetting. Printers without the lock flow go to onSaveRequested whatever backAction holds.
	 * backAction is then reset to 0.
	 */
	private void handleScanStepDone() {
		if ( printerInfo == null ) {
			return;
		}
		if( printerInfo.isAvailable() ) {
			// Has lcd and lock scan function.			
			switch ( backAction ) {
				case 1 :
					onSaveRequested();
					break;
				case 2 : 
					break;
				default :
					return;
			}
		} else {
			onSaveRequested();
		}
		backAction = 0;
	}
	
	/**
	 * Starts the ScanClient job; only a false return is handled, by closing the scan spinner.
	 */
	private void handleJobDone() {
		if ( ! scanClient.startScan() ) {
			if ( scanDialog != null ) {
				scanDialog.dismiss();
				scanDialog = null;
			}
		}
	}
	
	
	/**
	 * Closes every dialog this fragment may be showing and nulls its field; the saved dialog's
	 * timer is cancelled along with that dialog.
	 */
	private void dismissAllDialogs() {
		if ( dialogController != null ) {
			dialogController.dismissDialog();
		}
		if ( errorDialog != null ) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		if ( directTimeoutDialog != null ) {
			directTimeoutDialog.dismiss();
			directTimeoutDialog = null;
		}
		if ( saveConfirmDialog != null ) {
			saveConfirmDialog.dismiss();
			saveConfirmDialog = null;
		}
		if ( cancelingDialog != null ) {
			cancelingDialog.dismiss();
			cancelingDialog = null;
		}
		if ( canceledDialog != null ) {
			canceledDialog.dismiss();
			canceledDialog = null;
		}
		if ( printerBusyDialog != null ) {
			printerBusyDialog.dismiss();
			printerBusyDialog = null;
		}
		if ( scanDialog != null ) {
			scanDialog.dismiss();
			scanDialog = null;
		}
		if ( scanFailedDialog != null ) {
			scanFailedDialog.dismiss();
			scanFailedDialog = null;
		}
		if ( savedDialog != null ) {
			savedDialog.dismiss();
			savedDialog = null;
			if ( savedDialogTimer != null ) {
				savedDialogTimer.cancel();
				savedDialogTimer = null;
			}
		}
		if ( cloudUploadDialog != null ) {
			cloudUploadDialog.dismiss();
			cloudUploadDialog = null;
		}
		if ( cloudAlertDialog != null ) {
			cloudAlertDialog.dismiss();
			cloudAlertDialog = null;
		}
	}
	
	/**
	 * Detaches listeners and drops view and helper references on pause. Afterwards postMessage
	 * ignores messages because fragmentHandler is null.
	 */
	private void clearData() {
		Log2.debug( TAG , "call clearData()" );
		
		// clear Listener
		if ( dialogController != null ) {
			dialogController.setListener( null );
		}
		if ( scanClient != null ) {
			scanClient.setListener( null );
		}
		if ( directTimer != null ) {
			directTimer.setListener( null );
		}
		
		// clear listener
		if ( scanImageView != null ) scanImageView.setOnClickListener( null );
		if ( backButton != null ) backButton.setOnClickListener( null );
		if ( scanButtonLayout != null ) scanButtonLayout.setOnClickListener( null );
		if ( saveButtonLayout != null ) saveButtonLayout.setOnClickListener( null );
		if ( mailButtonLayout != null ) mailButtonLayout.setOnClickListener( null );
		if ( trimButtonLayout != null ) trimButtonLayout.setOnClickListener( null );
		if ( trimingButtonLayout != null ) trimingButtonLayout.setOnClickListener( null );
		if ( trimingCancelButtonLayout != null ) trimingCancelButtonLayout.setOnClickListener( null );
		if ( scaleLayout != null ) scaleLayout.setOnTouchListener( null );
		if ( rootView != null ) rootView.setOnKeyListener( null );
		
		// clear drawable data
		if ( scanIconView != null ) scanIconView.setImageDrawable( null );
		if ( sendIconView != null ) sendIconView.setImageDrawable( null );
		if ( sendIconAltView != null ) sendIconAltView.setImageDrawable( null );
		if ( trimIconView != null ) trimIconView.setImageDrawable( null );
		// setPreviewBitmap(null) must run before scanImageView is nulled below, because it uses
		// that view and touchHint.
		if ( scanImageView != null ) setPreviewBitmap( null );
		
		// clear view
		scanIconView = null;
		sendIconView = null;
		sendIconAltView = null;
		trimIconView = null;
		scanImageView = null;
		rootView = null;
		headerLayout = null;
		backButton = null;
		scanButtonLayout = null;
		saveButtonLayout = null;
		mailButtonLayout = null;
		trimButtonLayout = null;
		sendButtonLayout = null;
		trimingButtonLayout = null;
		trimingCancelButtonLayout = null;
		rescanText = null;
		sendText = null;
		sendTextAlt = null;
		trimText = null;
		trimingText = null;
		trimingCancelText = null;
		reserveFrameLayout = null;
		spareLinearLayout = null;
		extraLinearLayout = null;
		reserveLinearLayout = null;
		resolutionSettingText = null;
		depthSettingText = null;
		sourceSettingText = null;
		unusedView = null;
		resolutionListView = null;
		depthListView = null;
		sourceListView = null;
		touchHint = null;
		scaleLayout = null;
		settingsLayout = null;
		
		// clear object reference
		fragmentHandler = null;
		scanClient = null;
		pollThread = null;
		dialogController = null;
		inflater = null;
		container = null;
		directTimer = null;
		directTimerHandler = null;
		settingsManager = null;
		unusedBuilder = null;
		unusedDialog = null;
		unusedListView = null;
	}

	// Shows the direct connection time-over dialog
	private static class DirectTimerHandler extends Handler {
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<ScanPhotoFragment> fragmentRef = null;

		DirectTimerHandler(MainActivity activity, ScanPhotoFragment fragment) {
			super();
			this.activityRef = new WeakReference<MainActivity>(activity);
			this.fragmentRef = new WeakReference<ScanPhotoFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			final MainActivity activity = activityRef.get();
			final ScanPhotoFragment fragment = fragmentRef.get();
			if ((activity != null) && (fragment != null)) {
				Log2.debug(TAG, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
				if (msg.what == 1) {
					fragment.directTimeoutDialog = new AlertDialog.Builder(activity).setTitle(R.string.alert_direct_timeover_title).setMessage(R.string.alert_direct_timeover_message).setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity activity = (MainActivity)activityRef.get();
							if (activity != null) {
								activity.finish();
							}
						}
					}).show();

				}
			}
		}
	}

	/**
	 * The negative button and a back-key cancel both null the field first and then call
	 * cancelScanRequest.
	 */
	private void showScanDialog() {

		Log2.debug( TAG , "showScanDialog() called." );
		if ( scanDialog == null ) {
			Resources r = mainActivity.getResources();
			scanDialog = new ProgressDialog( mainActivity );
			scanDialog.setTitle( r.getText( R.string.scan_photo_title ) );
			scanDialog.setMessage( r.getText( R.string.scanning_message ) );
			scanDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			scanDialog.setCanceledOnTouchOutside( false );
			scanDialog.setButton( ProgressDialog.BUTTON_NEGATIVE , r.getText(R.string.cancel) , 
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							scanDialog = null;

							cancelScanRequest();
						}
					});
			scanDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					scanDialog = null;

					cancelScanRequest();
				}
			});
			scanDialog.show();
		} else {
			Log2.debug( TAG, "This dialog is already displayed.");
		}
	}
	
	/**
	 * Cannot be cancelled by touch or back. It is closed by the cancel, busy and image-error
	 * cases, by displayCurrentImage, or by the 60 s timeout.
	 */
	private void showCancelingDialog() {

		Log2.debug( TAG, "showScanCancelingDialog() called.");
		if ( cancelingDialog == null ) {
			Resources r = mainActivity.getResources();
			cancelingDialog = new ProgressDialog( mainActivity );
			cancelingDialog.setMessage( r.getText( R.string.canceling_message ) );
			cancelingDialog.setCanceledOnTouchOutside( false );
			cancelingDialog.setCancelable( false );
			cancelingDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			cancelingDialog.show();
			
		} else {
			Log2.debug( TAG, "This dialog is already displayed.");
		}
	}
	
	/**
	 * OK resets scanStep to 0, ending the scan flow that MSG_CANCEL left open.
	 */
	private void showCanceledDialog() {

		Log2.debug( TAG, "showScanCanceledDialog() called." );
		if ( canceledDialog == null ) {
			Resources r = mainActivity.getResources();
			canceledDialog = new AlertDialog.Builder( mainActivity ).setMessage(
					r.getText( R.string.scan_canceled_message ) ).setPositiveButton(
					r.getText( R.string.ok ) , 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							canceledDialog = null;
							scanStep = 0;
						}
					}).show();
		} else {
			Log2.debug( TAG, "This dialog is already displayed." );
		}
	}
	
	private void showScanFailedDialog() {
		Log2.debug( TAG, "showScanFailedDialog() called.");
		if ( scanFailedDialog == null ) {
			scanFailedDialog = new AlertDialog.Builder( mainActivity )
			.setTitle( R.string.scan_error_title )
			.setMessage( R.string.scan_error_message )
			.setPositiveButton( R.string.scan_error_retry ,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							scanFailedDialog = null;
							startScanFlow();
						}
					} )
			.setNegativeButton( R.string.cancel ,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							scanFailedDialog = null;
						}
					} )
			.show();
		} else {
			Log2.debug( TAG, "This dialog is already displayed." );
		}
	}
	
	/**
	 * The dialog cannot be cancelled; OK or the REQUEST_DELAY timer closes it, and in both cases
	 * exitAfterSave decides whether to leave the screen.
	 */
	private void showSavedDialog() {
		Log2.debug( TAG , "showScanFileSavedDialog() called." );
		
		if ( savedDialog == null ) {
			savedDialog = new AlertDialog.Builder( mainActivity )
			.setMessage( R.string.scan_img_saved_msg )
			.setPositiveButton( R.string.ok ,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							savedDialog = null;
							saveEnabled = true;
							if ( savedDialogTimer != null ) {
								savedDialogTimer.cancel();
								savedDialogTimer = null;
							}
							if ( exitAfterSave ) {
								exitAfterSave = false;
								navigateWithBundle( null );
							}
						}
					} ).setCancelable( false ).show();
			final Timer timer = new Timer();
			savedDialogTimer = timer;
			// The TimerTask runs on the Timer's own thread, so it only posts MSG_SAVEDSHOW_TIMEOUT
			// and leaves the dialog work to the handler.
			timer.schedule( new TimerTask() {
				
				@Override
				public void run() {
					timer.cancel();
					savedDialogTimer = null;
					Message msg = Message.obtain();
					msg.what = MSG_SAVEDSHOW_TIMEOUT;
					postMessage( msg );
				}
			}, REQUEST_DELAY);
		} else {
			Log2.debug( TAG , "This dialog is already displayed." );
		}
	}
	
	private void showCloudUploadingDialog() {
		Log2.debug( TAG , "showCloudUploadingDialog() called." );
		if ( cloudUploadDialog == null ) {
			Resources r = mainActivity.getResources();
			cloudUploadDialog  = new ProgressDialog( mainActivity );
			cloudUploadDialog.setMessage( r.getText( R.string.scan_upload_title ) );
			cloudUploadDialog.setCanceledOnTouchOutside( false );
			cloudUploadDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			cloudUploadDialog.show();
		} else {
			Log2.debug( TAG , "This dialog is already displayed." );
		}
	}
	
	private void showCloudLoginFailedDialog() {
		Log2.debug( TAG , "showCloudLoginFailedDialog() called." );
		if ( cloudAlertDialog == null ) {
			cloudAlertDialog = new AlertDialog.Builder( mainActivity )
			.setTitle( R.string.scantocloud_login_error_title )
			.setMessage( R.string.scantocloud_login_error_message )
			.setPositiveButton( R.string.ok ,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cloudAlertDialog = null;
						}
					} ).setCancelable( false ).show();
		} else {
			Log2.debug( TAG , "This dialog is already displayed." );
		}
	}
	
	private void showCloudUploadFailedDialog() {
		Log2.debug( TAG , "showCloudUploadFailedDialog() called." );
		if ( cloudAlertDialog == null ) {
			cloudAlertDialog = new AlertDialog.Builder( mainActivity )
			.setMessage( R.string.scan_upload_failed)
			.setPositiveButton( R.string.ok , 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cloudAlertDialog = null;
						}
					}).show();
		} else {
			Log2.debug( TAG , "This dialog is already displayed." );
		}
	}
	
	private void showStorageErrorDialog() {
		Log2.debug( TAG , "showStorageErrorDialog() called." );
		if ( storageErrorDialog == null ) {
			storageErrorDialog = new AlertDialog.Builder( mainActivity )
			.setTitle( R.string.strage_error_title )
			.setMessage( R.string.strage_error_message )
			.setPositiveButton( R.string.ok ,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							storageErrorDialog = null;
							navigateWithBundle( null );
						}
					} ).show();
		} else {
			Log2.debug( TAG , "This dialog is already displayed." );
		}
	}

	/**
	 * A printer whose isAvailable() is false gets the printer_busy_message_no_lcd text; an
	 * available or null printer gets the normal text.
	 */
	private void showPrinterBusyDialog() {
		Log2.debug( TAG , "showPrinterBusyDialog() called." );
		if ( printerBusyDialog == null ) {
			final int msgId = (printerInfo != null && !printerInfo.isAvailable() ? 
							  R.string.printer_busy_message_no_lcd : R.string.printer_busy_message);
			printerBusyDialog = new AlertDialog.Builder( mainActivity )
			.setTitle( R.string.printer_busy_title )
			.setCancelable( false )
			.setMessage( msgId )
			.setPositiveButton( R.string.ok, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							printerBusyDialog = null;
						}
					}).show();
		} else {
			Log2.debug( TAG , "This dialog is already displayed." );
		}
	}
	
	/**
	 * Builds the dialog from the fragment_error layout bound by dialogController, which also shows
	 * it. It needs inflater, container and dialogController from onCreateView.
	 */
	private void showErrorDialog() {
		Log2.debug( TAG , "showErrorFragmentDialog() called." );
		if ( errorDialog == null ) {
			AlertDialog.Builder builder = new AlertDialog.Builder( mainActivity );
			View layout = inflater.inflate( R.layout.fragment_error, container , false );
			builder.setView( dialogController.bindViews( layout ) );
			errorDialog = builder.create();
			dialogController.showDialog( errorDialog );
		} else {
			Log2.debug( TAG , "This dialog is already displayed." );
		}
	}
	
	private boolean isStorageReady() {
		return AppUtils.isExternalStorageWritable();
	}
	
	private boolean isExternalReady() {
		return AppUtils.isExternalStorageReadable();
	}
	
	/**
	 * Builds the screen and its listeners, connects ScanClient, creates the handlers, and then
	 * either starts a scan or redraws the kept image. Order matters: fragmentHandler and
	 * directTimerHandler are created after the listeners that use them, and an invalid printer
	 * address returns before either exists.
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		Log2.debug( TAG , "onCreateView called." );  
		
		mainActivity = getMainActivity();
		settingsManager = SettingsManager2.getInstance();
		printerInfo = getPrinter( getCurrentPrinterIndex() );
		
		hasImage = false;
		pendingImage = false;
		resumed = false;
		setActivityFlag( true );
		
		npaCommand = NpaCommand.getInstance();
		npaCommand.addCallback( npaCallback );
		AppState.setBusy( false );
		
		documentMode = AppState.isPrinterReady(); 
		
		imageUpdated = false;
		backAction = 0;
		scanStep = 0;
		
		this.inflater = inflater;
		this.container = container;
		dialogController = DialogController.getInstance();
		dialogController.setListener( dialogListener );
		
		googleDriveUploader = new DriveUploader( mainActivity );
		// Upload results are posted straight to fragmentHandler, which exists by the time an
		// upload can start.
		googleDriveUploader.setListener( new DriveUploader.DriveListener() {
			
			@Override
			public void onUploadResult( boolean result ) {
				cloudTarget = TARGET_GOOGLE_DRIVE;
				cloudUploadOk = result;
				Message msg = Message.obtain();
				msg.what = MSG_CLOUDUPDATE_END;
				fragmentHandler.sendMessage( msg );
			}
		} );
		
		oneDriveUploader = new OneDriveUploader( mainActivity );
		oneDriveUploader.initAuthClient();
		oneDriveUploader.setListener( new OnedriveUploaderListener() );
		
		rootView = inflater.inflate( R.layout.fragment_scan , container , false );
		resolutionListView = (ListView)inflater.inflate( R.layout.listviewbase , container , false );
		resolutionListView.setPadding( 20 , 0 , 0 , 0 );
		depthListView = (ListView)inflater.inflate( R.layout.listviewbase , container , false );
		depthListView.setPadding( 20 , 0 , 0 , 0 );
		sourceListView = (ListView)inflater.inflate( R.layout.listviewbase , container , false );
		sourceListView.setPadding( 20 , 0 , 0 , 0 );
		
		touchHint = (TextView)rootView.findViewById( R.id.tv_scan_touch_title );
		baseTextSize = touchHint.getTextSize();
		// The hint text is three times the scaled base size.
		touchHint.setTextSize( TypedValue.COMPLEX_UNIT_PX , baseTextSize * getScale() * 3 );
		touchHint.setVisibility( View.INVISIBLE );
		
		// Without writable storage, the error dialog is shown and its OK leaves the screen; setup
		// still continues underneath.
		if ( ! isStorageReady() ) {
			if ( storageErrorDialog != null ) {
				storageErrorDialog.dismiss();
				storageErrorDialog = null;
			}
			storageErrorDialog = new AlertDialog.Builder( mainActivity ).setTitle(
					mainActivity.getResources().getText( R.string.strage_error_title ) ).setMessage(
					mainActivity.getResources().getText( R.string.strage_error_message ) ).setPositiveButton(
					mainActivity.getResources().getText( R.string.ok ) , 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									navigateWithBundle( null );
								}
							}).show();
			closeDevice();
		}
		
		saveDone = false;
		scanImageView = (ImageView)rootView.findViewById( R.id.scan_image );
		ScanPhotoFragment.this.setPreviewBitmap( null );
		
		// A tap closes the share menu if it is open, and with no image it also starts a scan.
		// buttonsClickable stays false while the menu animates, and toggleShareMenu restores it.
		scanImageView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ( buttonsClickable ) {
					buttonsClickable = false;
					if ( shareMenuOpen ) {
						toggleShareMenu();
					} else {
						buttonsClickable = true;
					}
				}
				if ( ! hasImage ) {
					startScanFlow();
				}
			}
		});
		
		/// back button ///////
		backButton = (TextView)rootView.findViewById( R.id.tv_backbtn );
		// Cancels trimming if it is active; otherwise starts the leave flow with backAction 1.
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				
				if ( trimming ) {
					// Trimming is canceled
					cancelTrimming();
				} else {
					backAction = 1;
					handleScanStepDone();
				}
			}
		});
		
		// settings setting
		settingsLayout = (LinearLayout)rootView.findViewById( R.id.rl_scan_settings );
		resolutionSettingText = (TextView)rootView.findViewById( R.id.tv_scan_resolution_setting );
		depthSettingText      = (TextView)rootView.findViewById( R.id.tv_scan_depth_setting      );
		sourceSettingText     = (TextView)rootView.findViewById( R.id.tv_scan_source_setting);
		
		shareMenuLayout = (FrameLayout)rootView.findViewById( R.id.fl_submenu_share );
		shareMenuContainer = (LinearLayout)rootView.findViewById( R.id.ll_submenu_share );
		shareMenuContainer.setVisibility( View.INVISIBLE );
		
		applySettingLabels();
		
		/**
		 * Scan Button
		 */
		scanButtonLayout = (FrameLayout)rootView.findViewById( R.id.fl_scanBtn );
		rescanText = (TextView)rootView.findViewById( R.id.scan_reScanBtn );
		// Labels are lower-cased and sized at the base minus 4, scaled.
		String text = (String)rescanText.getText();
		rescanText.setText(text.toLowerCase());
		rescanText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4) * getScale());
		
		// Closes the share menu if it is open, then starts a new scan.
		scanButtonLayout.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				
				if ( ! buttonsClickable ) return;
				if ( shareMenuOpen ) {
					toggleShareMenu();
				}
				
				startScanFlow();
			}
			
		});
		scanIconView = (ImageView)rootView.findViewById( R.id.iv_scanicon );
		scanIconView.setVisibility( View.VISIBLE );
		
		saveEnabled = true;
		
		//// Save Button ///
		saveButtonLayout = (FrameLayout)rootView.findViewById( R.id.fl_saveBtn );
		sendText = (TextView)rootView.findViewById( R.id.scan_sendBtn );
		String text1 = (String)sendText.getText();
		sendText.setText(text1.toLowerCase());
		sendText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4) * getScale());
		
		// Acts only with an image and the share menu open. It copies the display image to a
		// timestamped JPEG under ScannedImages, shows the saved dialog and indexes the file;
		// saveEnabled blocks a second copy until the dialog closes.
		saveButtonLayout.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if ( ! buttonsClickable ) return;
				if ( ! hasImage ) return;
				if ( ! shareMenuOpen ) return;
				
				// The menu container is hidden directly here, without the animation.
				settingsLayout.setVisibility( View.VISIBLE );
				shareMenuContainer.setVisibility( View.INVISIBLE );
				
				if ( ! saveEnabled) return;
				File file = null;
				String msg ;
				if ( ! ( new File( displayImagePath ).exists() ) ) {
					msg = "Scanning File not found";
				} else {
		            String timeStamp = getDownloadBase() + "/ScannedImages";
		            
		            File directory = new File( timeStamp );
		            if ( ! directory.exists() ) { 
		            	directory.mkdirs();
		            }
		            Date date = new Date();
		            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'_'kkmmss");
		            timeStamp += "/" + format.format(date) + ".jpg";
		            copyFile( displayImagePath , timeStamp );
		            file = new File( timeStamp );
		            if ( ( file.exists() ) ) {
		            	if ( savedDialog != null ) {
		        			savedDialog.dismiss();
		        			savedDialog = null;
		        		}
		            	showSavedDialog();
		                
		                String[] files = { timeStamp };
		                String[] mimeTypes = { "image/jpeg" };
		                
		                MediaScannerConnection.scanFile( mainActivity , files , mimeTypes ,
		                		new MediaScannerConnection.OnScanCompletedListener() {
		                			@Override
		                            public void onScanCompleted(String path, Uri uri) {
		                				Log2.debug( TAG , "Save Complete" );
		                				saveDone = true;
		                            }
		                        });
		                saveEnabled = false;
		                return;
		            }
		            msg = "Upload File not found";
				}
				Log2.debug( TAG,  msg );
			}
		});

		//// Mail Button ///
		sendIconView = (ImageView)rootView.findViewById( R.id.iv_sendIcon );
		sendIconView.setImageResource( R.drawable.close_icon );
		mailButtonLayout = (FrameLayout)rootView.findViewById( R.id.fl_mail_btn );


		// Sends the close commands and marks AppState busy and cancelled, so onPause skips cleanup
		// while the mail app runs. It then shares a timestamped copy of the display image through
		// a content URI, and the result comes back as request code 2 in onActivityResult.
		mailButtonLayout.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.gc();

				if ( ! hasImage ) return;
				if ( ! shareMenuOpen ) return;
				if ( ! buttonsClickable ) return;

				Log2.debug( TAG , "send To Mail Apps" );
				buttonsClickable = false;
				sendScanCommand( false , true );
				AppState.setBusy( true );
				AppState.setCancelled( true );

				String msg ;
				if ( ! ( new File( displayImagePath ).exists() ) ) {
					msg = "Scanning File not found";
					Log2.debug( TAG,  msg );
					buttonsClickable = true;
					return;
				}

				String path = mainActivity.getExternalFilesDir( "sprint" ).toString() + "/.scanImage" ;
				Date date = new Date();
				SimpleDateFormat format = new SimpleDateFormat( "yyyyMMdd'_'kkmmss" );
				String requestedFileName = String.format( "%s.jpg" , format.format(date) );
				String filePath = String.format( "%s/%s" , path, requestedFileName ); 
				copyFile( displayImagePath , filePath );
				// A null URI means the copy cannot be shared; the click is re-enabled and nothing
				// is sent.
				Uri uri = AppUtils.getContentUri( mainActivity , filePath );
				if ( uri == null ) {
					Log2.debug( TAG , "Upload File not found" );
					buttonsClickable = true;
					return;
				}
				
				Log2.debug( TAG , "FileShared: " + uri.toString() );
				Intent mailIntent = new Intent( "android.intent.action.SEND" );
				mailIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
				mailIntent.setData( Uri.parse( "mailto:" ) );
				mailIntent.putExtra( Intent.EXTRA_SUBJECT, requestedFileName );
				mailIntent.putExtra( Intent.EXTRA_TEXT, "" );
				mailIntent.setType( "image/*" );
				mailIntent.putExtra( Intent.EXTRA_STREAM, uri );
				setProgressBar( false );
				AppState.setShowThumbnails( true );
				startActivityForResult( mailIntent , 2 );
				// Re-enables the buttons after one second.
				fragmentHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						buttonsClickable = true;
					}
				}, 1000 );
			}
		});

		googleDriveButtonLayout = (FrameLayout)rootView.findViewById( R.id.fl_googledrive_btn );
		// Copies the display image to a timestamped file in the scan folder, posts
		// MSG_CLOUDUPDATE_START for the spinner and uploads the file; the uploader listener set in
		// onCreateView posts the end.
		googleDriveButtonLayout.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.gc();

				if ( ! hasImage ) return;
				if ( ! shareMenuOpen ) return;
				if ( ! buttonsClickable ) return;

				Log2.debug( TAG , "send To GoogleDrive Apps" );
				buttonsClickable = false;
				AppState.setBusy( true );
				AppState.setCancelled( true );
				AppState.setShowThumbnails( true );

				setProgressBar( false );
				File file = null;
				String msg ;
				if ( ! ( new File( displayImagePath ).exists() ) ) {
					msg = "Scanning File not found";
					Log2.debug( TAG,  msg );
					buttonsClickable = true;
					return;
				}

				String path = mainActivity.getExternalFilesDir( "sprint" ).toString() + "/.scanImage" ;
				Date date = new Date();
				SimpleDateFormat format = new SimpleDateFormat( "yyyyMMdd'_'kkmmss" );
				String filePath = path + "/" + format.format(date) + ".jpg";
				copyFile( displayImagePath , filePath );
				file = new File( filePath );
				if ( ! (file.exists() ) ) {
					msg = "Upload File not found";
					Log2.debug( TAG,  msg );
					buttonsClickable = true;
					return;
				}
				
				cloudTarget = TARGET_GOOGLE_DRIVE;
				Message statusMsg = Message.obtain();
				statusMsg.what = MSG_CLOUDUPDATE_START;
				fragmentHandler.sendMessage( statusMsg );
				
				String[] pathArr = { filePath };
				googleDriveUploader.setImagePaths( pathArr );
				googleDriveUploader.startUpload();
				fragmentHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						buttonsClickable = true;
					}
				}, 1000 );
			}
		});

		oneDriveButtonLayout = (FrameLayout)rootView.findViewById( R.id.fl_onedrive_btn );
		// Hands the display image to OneDriveUploader. The spinner starts from onLoggedIn, and
		// failures come back as MSG_CLOUDLOGIN_FAILED or as a false upload result.
		oneDriveButtonLayout.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.gc();

				if ( ! hasImage ) return;
				if ( ! shareMenuOpen ) return;
				if ( ! buttonsClickable ) return;

				Log2.debug( TAG , "send To GoogleDrive Apps" );
				buttonsClickable = false;
				AppState.setBusy( true );
				AppState.setCancelled( true );
				AppState.setShowThumbnails( true );

				setProgressBar( false );
				oneDriveUploader.uploadFile( displayImagePath );
				
				fragmentHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						buttonsClickable = true;
					}
				}, 1000 );
			}
		});
		
		sendButtonLayout = (FrameLayout)rootView.findViewById( R.id.fl_sendBtn );
		// Looks up the same scan_sendBtn id as sendText, so both fields refer to the same label.
		sendTextAlt = (TextView)rootView.findViewById( R.id.scan_sendBtn );
		String text2 = (String)sendTextAlt.getText();
		sendTextAlt.setText(text2.toLowerCase());
		sendTextAlt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4) * getScale());
		
		// With an image, opens or closes the share menu; without one, it only closes an open menu.
		sendButtonLayout.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if ( ! buttonsClickable ) return;
				buttonsClickable = false;
				if ( ! hasImage ) {
					if ( shareMenuOpen ) {
						toggleShareMenu();
					} else {
						buttonsClickable = true;
					}
					return;
				}
				
				toggleShareMenu();
				
			}
		});
		// Looks up the same iv_sendIcon id as sendIconView.
		sendIconAltView = (ImageView)rootView.findViewById( R.id.iv_sendIcon );
		
		//// Trim Button ///
		trimButtonLayout = (FrameLayout)rootView.findViewById( R.id.fl_trimBtn );
		trimText = (TextView)rootView.findViewById( R.id.scan_trimBtn );
		String text3 = (String)trimText.getText();
		trimText.setText(text3.toLowerCase());
		trimText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4) * getScale());
		
		// Enters trim mode. The current display image is kept in autocrop.jpg for cancel; before
		// any manual trim the display is reset to the full read image, and marginRect is cleared
		// so displayCurrentImage fits the frame to it.
		trimButtonLayout.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( ! hasImage ) return;
				if ( ! buttonsClickable ) return;
				if ( shareMenuOpen ) {
					toggleShareMenu();
				}
				copyFile( displayImagePath , autoCropImagePath );
				if ( ! cropChanged ) {
					copyFile( readImagePath , displayImagePath );
				}
				marginRect = null;
				displayCurrentImage();
				scanButtonLayout.setVisibility( View.INVISIBLE );
				sendButtonLayout.setVisibility( View.INVISIBLE );
				trimButtonLayout.setVisibility( View.INVISIBLE );
				trimingButtonLayout.setVisibility( View.VISIBLE );
				trimingCancelButtonLayout.setVisibility( View.VISIBLE );
				scaleLayout.setVisibility( View.VISIBLE );
				settingsLayout.setVisibility( View.INVISIBLE );
				shareMenuContainer.setVisibility( View.INVISIBLE );
				
				trimming = true;
			}
		});
		trimIconView = (ImageView)rootView.findViewById( R.id.iv_trimIcon );
		
		//// Triming Button ///
		trimingButtonLayout = (FrameLayout)rootView.findViewById( R.id.fl_trimingBtn );
		trimingText = (TextView)rootView.findViewById( R.id.scan_trimingBtn );
		trimingButtonLayout.setVisibility( View.INVISIBLE );
		String text4 = (String)trimingText.getText();
		trimingText.setText(text4.toLowerCase());
		trimingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4) * getScale());
		
		// Applies the frame if its margins differ from marginRect, then leaves trim mode in either
		// case.
		trimingButtonLayout.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)scaleLayout.getLayoutParams();
				if (layoutParams.leftMargin != marginRect.left || layoutParams.topMargin != marginRect.top ||
					layoutParams.rightMargin != marginRect.right || layoutParams.bottomMargin != marginRect.bottom){
					// marginRect is recomputed from the current bitmap and the view size, in the
					// same way as in displayCurrentImage.
					int w = currentBitmap.getWidth();
					int h = currentBitmap.getHeight();
					
					int vw = scanImageView.getMeasuredWidth();
					int vh = scanImageView.getMeasuredHeight();
					float wscale = (float)vw / (float)w;
					float hscale = (float)vh / (float)h;
					
					if ( wscale > hscale ) {
						int realWidth = vh * w / h;
						marginOffset = (vw - realWidth ) / 2;
						marginRect = new Rect( marginOffset , 0 , marginOffset , 0 );
					} else {
						int realHeight = vw * h / w;
						marginOffset = ( vh - realHeight ) / 2;
						marginRect = new Rect( 0 , marginOffset , 0 , marginOffset );
					}
					
					// Extra margin beyond the fit, in view pixels. left and top become the cut
					// offsets, and pictureWidth and pictureHeight rebuild the size of the whole
					// displayed image.
					int left = layoutParams.leftMargin - marginRect.left;
					int top = layoutParams.topMargin - marginRect.top;
					int right = layoutParams.rightMargin - marginRect.right;
					int bottom = layoutParams.bottomMargin - marginRect.bottom;
					
					int pictureWidth = scaleLayout.getMeasuredWidth() + left + right;
					int pictureHeight = scaleLayout.getMeasuredHeight() + top + bottom;
					
					File imgFile = new File( readImagePath );
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile( imgFile.getAbsolutePath() , options );
					imageSize = new Point( options.outWidth , options.outHeight );
					
					File checkFile = new File( displayImagePath );
					BitmapFactory.Options checkOptions = new BitmapFactory.Options();
					checkOptions.inSampleSize = 1;
					checkOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFile( checkFile.getAbsolutePath() , checkOptions );
					
					int checkWidth = checkOptions.outWidth;
					int checkHeight = checkOptions.outHeight;
					
					// Scale from view pixels to display-image pixels, using the smaller ratio.
					// Example: a 1000x1500 image fitted in 1080x1200 has an 800x1200 frame with
					// margins of 140. Dragging the top-left corner 80 px right and 120 px down
					// gives left 80, top 120, a 720x1080 frame, an 800x1200 picture and level
					// 1.25, so the cut is left 100, top 150, size 900x1350.
					float wlevel = (float)checkWidth / (float)pictureWidth;
					float hlevel = (float)checkHeight / (float)pictureHeight;
					
					float level = Math.min(wlevel, hlevel);
					left = (int)( left * level );
					top = (int)( top * level );
					int width = (int)( scaleLayout.getMeasuredWidth() * level );
					int height = (int)( scaleLayout.getMeasuredHeight() * level );
					
					// Clamps the cut into the display image; a negative offset shrinks the size
					// instead of moving the cut.
					if ( left < 0 ) {
						width += left;
						left = 0;
					}
					if ( top < 0 ) {
						height += top;
						top = 0;
					}
					if ( ( left + width ) > checkWidth ) {
						width = checkWidth - left;
					}
					if ( ( top + height ) > checkHeight ) {
						height = checkHeight - top;
					}
					Rect cutRect = new Rect( left , top , left + width , top + height );
					Log2.debug( TAG , "CutRect : " + left + ", " + top + ", " + (left + width) + ", " + (top + height) );
					Log2.debug( TAG , "old Crop area : " + cropRect.left + ", " + cropRect.top + ", " + cropRect.right + ", " + cropRect.bottom );
					Log2.debug( TAG , "scale " + level);
					
					// The cut is relative to the display image, which starts at cropRect's corner
					// in the read image, so adding the offsets gives read-image coordinates. With
					// the full-size cropRect of the example, the new rect is (100, 150, 1000,
					// 1500).
					int cropLeft = cropRect.left + left;
					int cropTop = cropRect.top + top;
					int cropRight = cropLeft + width;
					// The right and bottom edges are held within the previous crop.
					if ( cropRight > cropRect.right ) {
						cropRight = cropRect.right;
						width = cropRect.right - cropRect.left;
					}
					int cropBottom = cropTop + height;
					if ( cropBottom > cropRect.bottom ) {
						cropBottom = cropRect.bottom;
						height = cropRect.bottom - cropRect.top;
					}
					if ( ( width > 0 ) && ( height > 0 ) ) {
						Rect oldCropRect = cropRect;
						cropRect = new Rect( cropLeft , cropTop , cropRight , cropBottom );
						Bitmap croppedBitmap = null;
						BitmapRegionDecoder decoder = null;
						options = new BitmapFactory.Options();
						options.inSampleSize = 1;
						options.inJustDecodeBounds = false;
						
						try {
							Log2.debug( TAG , "Crop area : " + cropRect.left + ", " + cropRect.top + ", " + cropRect.right + ", " + cropRect.bottom );
							Log2.debug( TAG , "base Image size : " + checkWidth + ", " + checkHeight );
							// Decodes only the crop region from the full read image, so repeated
							// trims keep full resolution.
							decoder = BitmapRegionDecoder.newInstance( readImagePath , false );
							croppedBitmap = decoder.decodeRegion( cropRect , options );
							
							// A failed decode restores the previous cropRect, the frame margins,
							// the button bar and the pre-trim display image, and leaves trim mode.
							if ( croppedBitmap == null ) {
								Log2.debug( TAG , "Crop Error !!" );
								cropRect = oldCropRect;
								layoutParams.setMargins( marginRect.left , marginRect.top , marginRect.right , marginRect.bottom);
								scaleLayout.setLayoutParams( layoutParams );
								scanButtonLayout.setVisibility( View.VISIBLE );
								sendButtonLayout.setVisibility( View.VISIBLE );
								trimButtonLayout.setVisibility( View.VISIBLE );
								trimingButtonLayout.setVisibility( View.INVISIBLE );
								trimingCancelButtonLayout.setVisibility( View.INVISIBLE );
								scaleLayout.setVisibility( View.INVISIBLE );
								settingsLayout.setVisibility( View.VISIBLE );
								shareMenuContainer.setVisibility( View.INVISIBLE );
								
								copyFile( autoCropImagePath , displayImagePath );
								trimming = false;
								return;
							}
							
							// w and h now hold the cropped size, used to refit the frame below.
							w = croppedBitmap.getWidth();
							h = croppedBitmap.getHeight();
							FileOutputStream fOut = new FileOutputStream( displayImagePath );
							croppedBitmap.compress( Bitmap.CompressFormat.JPEG , 100 , fOut );
							fOut.close();
							// The JPEG just written is decoded again with a sample size for the
							// preview.
							options.inSampleSize = AppUtils.getImageSampleSize( displayImagePath );
							
							Bitmap bm = BitmapFactory.decodeFile( displayImagePath , options );
							
							ScanPhotoFragment.this.setPreviewBitmap( bm );
						} catch (IOException ioe) {
							ioe.printStackTrace();
						} finally {
							if ( croppedBitmap != null ) {
								croppedBitmap.recycle();
							}
							if ( decoder != null ) {
								decoder.recycle();
							}
						}
						
						vw = scanImageView.getMeasuredWidth();
						vh = scanImageView.getMeasuredHeight();
						wscale = (float)vw / (float)w;
						hscale = (float)vh / (float)h;
						
						if ( wscale > hscale ) {
							int realWidth = vh * w / h;
							marginOffset = ( vw - realWidth ) / 2;
							marginRect = new Rect( marginOffset , 0 , marginOffset , 0 );
						} else {
							int realHeight = vw * h / w;
							marginOffset = ( vh - realHeight ) / 2;
							marginRect = new Rect( 0 , marginOffset , 0 , marginOffset );
						}
					}
					// cropChanged makes the next trim continue from this crop, and saveDone is
					// cleared because the image has changed.
					cropChanged = true;
					saveDone = false;
				}
				// The frame goes back to the fitted margins and the normal button bar returns.
				layoutParams.setMargins( marginRect.left , marginRect.top , marginRect.right , marginRect.bottom);
				scaleLayout.setLayoutParams( layoutParams );
				scanButtonLayout.setVisibility( View.VISIBLE );
				sendButtonLayout.setVisibility( View.VISIBLE );
				trimButtonLayout.setVisibility( View.VISIBLE );
				trimingButtonLayout.setVisibility( View.INVISIBLE );
				trimingCancelButtonLayout.setVisibility( View.INVISIBLE );
				scaleLayout.setVisibility( View.INVISIBLE );
				settingsLayout.setVisibility( View.VISIBLE );
				shareMenuContainer.setVisibility( View.INVISIBLE );
				
				trimming = false;
			}
		});
		
		//// Triming Cancel Button ///
		trimingCancelButtonLayout = (FrameLayout)rootView.findViewById( R.id.fl_trimingCancelBtn );
		trimingCancelText = (TextView)rootView.findViewById( R.id.scan_trimingCancelBtn );
		trimingCancelButtonLayout.setVisibility( View.INVISIBLE );
		trimingCancelText.setText( R.string.cancel );
		String text5 = (String)trimingCancelText.getText();
		trimingCancelText.setText(text5.toLowerCase());
		trimingCancelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 4) * getScale());
		
		
		trimingCancelButtonLayout.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View view ) {
				cancelTrimming();
			}
		});
		
		ScaleTouchListener scaleTouchListener = new ScaleTouchListener();
		scaleLayout = (RelativeLayout)rootView.findViewById( R.id.rl_scan_scale_layout );
		scaleLayout.setOnTouchListener( scaleTouchListener );
		scaleLayout.setVisibility( View.INVISIBLE );
		
		
		
		setButtonsEnabled( hasImage );
		
		
		rootView.setFocusableInTouchMode( true );
		rootView.requestFocus();
		// Back is swallowed while the canceling spinner shows; otherwise it cancels trimming or
		// starts the leave flow. Home clears the command queue, runs the leave flow, waits 10 ms,
		// clears the scan folder and finishes the activity.
		rootView.setOnKeyListener( new View.OnKeyListener() {
			@Override
			public boolean onKey( View v , int keyCode , KeyEvent event ) {
				boolean result = false;
				if( event.getAction() == KeyEvent.ACTION_DOWN ) {
					if( keyCode == KeyEvent.KEYCODE_BACK ) {
						Log2.debug( TAG , "BackKey Event" );
						if ( cancelingDialog != null ) {
							if ( cancelingDialog.isShowing() ) {
								result = true;
								return result;
							}
						}
						if ( trimming ) {
							// Trimming is canceled
							cancelTrimming();
						} else {
							backAction = 1;
							handleScanStepDone();
						}
						result = true;
					} else if( keyCode == KeyEvent.KEYCODE_HOME ) {
						npaCommand.clearCommandQueue();
						
						backAction = 1;
						handleScanStepDone();
						try {
							Thread.sleep( 10 );
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						cleanupScanFolder();
						
						System.gc();
						mainActivity.finish();
					}
				}
				return result;
			}
		} );
		
		// The address comes from the current printer or, failing that, from stored setting 24.
		MainActivity.Printer printer = null;
		String ipAddress = null;
		if ( ( printer = getPrinter( getCurrentPrinterIndex() )) != null) {
			ipAddress = printer.getIp();
		} else {
			if( settingsManager != null ) {
				Log2.warning( TAG , "Recover from previous printer data." );
				// stored printer address
				ipAddress = settingsManager.getString( 24 );
			}
		}
		
		// For an invalid address, leaves the screen and returns before ScanClient and
		// fragmentHandler are created.
		if( AppUtils.isValidIpAddress( ipAddress ) == false ) {
			Log2.warning( TAG , "Could not recover printer data.--> exit" );
			navigateWithBundle( null );
			return rootView;
		}
		WifiNetwork network = WifiNetwork.getInstance( mainActivity );
		
		/**
		 * Start scan client
		 */
		scanClient = new ScanClient( ipAddress , network.getIpString() , !documentMode );
		scanClient.setListener( scanCallback );
		scanClient.start2();
		
		// handler 
		Log2.debug( TAG , "start handler" );
		// Created after ScanClient starts; messages sent through postMessage before this point are
		// dropped.
		fragmentHandler = new FragmentHandler( mainActivity , this );
		
		// settings setting
		settingIconView = (ImageView)rootView.findViewById( R.id.iv_scan_setting );
		settingButtonLayout = (FrameLayout)rootView.findViewById( R.id.ll_scan_setting_btn );
		settingButtonLayout.setEnabled( true );
		// Ignored while the share menu is open. It stores cropRect and marginRect in AppState and
		// sets the thumbnails flag before opening the photo or document settings screen, then
		// releases the preview bitmap. The flag makes onPause keep the scan folder.
		settingButtonLayout.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( shareMenuOpen ) {
					Log2.debug( TAG , "settingIcon Click !! shareLayoutDisp:display" );
					return;
				}
				if ( ! buttonsClickable ) return;
				
				Log2.debug( TAG , "settingIcon Click !! shareLayoutDisp:no display" );
				
				AppState.setShowThumbnails( true );
				AppState.setCropRect( cropRect );
				AppState.setPreviewRect( marginRect );
				if( documentMode == true ) {
					startFragment( ScanPhotoSettingFragment.class , null );
				} else {
					startFragment( ScanDocumentSettingFragment.class , null );
				}
				setPreviewBitmap( null );
				System.gc();
			}
			
		});
		directTimer = DirectTimer.getInstance();
		directTimer.setListener( new DirectTimer.TimeoutListener() {
			@Override
			public void onTimeout() {
				// Runs on the timer thread; DirectTimerHandler shows the time-over dialog.
				if ( directTimerHandler != null ) {
					directTimerHandler.sendEmptyMessage( 1 );
				}
			}
		} );
		directTimerHandler = new DirectTimerHandler( mainActivity , this );
		
		Log2.debug( TAG , "In->Scan : " + AppState.isShowThumbnails() );
		// A new view starts a scan when the thumbnails flag is set, no image is loaded (hasImage
		// was reset above) and no error dialog is up. Otherwise cropRect and marginRect are
		// restored from AppState and the kept display image is redrawn.
		if ( ( errorDialog == null ) && ( ! hasImage ) && AppState.isShowThumbnails() ) {
			scanStep = 0;
			startScanFlow();
		} else {
			cropRect = AppState.getCropRect();
			marginRect = AppState.getPreviewRect();
			displayCurrentImage();
		}
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode , int resultCode , Intent shared ) {
		Log2.debug( TAG , "onActivityResult() called." );
		super.onActivityResult( requestCode , resultCode , shared );
		
		switch( requestCode ) {
		case 2:
			Log2.debug( TAG , "mail end" );
			MainActivity.Printer printer = null;
			String ipAddress = null;
			if ( ( printer = getPrinter( getCurrentPrinterIndex() )) != null) {
				ipAddress = printer.getIp();
			} else {
				if( settingsManager != null ) {
					Log2.warning( TAG , "Recover from previous printer data." );
					// stored printer address
					ipAddress = settingsManager.getString( 24 );
				}
			}
			
			if( AppUtils.isValidIpAddress( ipAddress ) == false ) {
				Log2.warning( TAG , "Could not recover printer data.--> exit" );
				navigateWithBundle( null );
				return;
			}
			WifiNetwork network = WifiNetwork.getInstance( mainActivity );
			
			/**
			 * Start scan client
			 */
			if ( scanClient != null ) {
				scanClient.setListener( null );
			}
			scanClient = new ScanClient( ipAddress , network.getIpString() , ! documentMode );
			scanClient.setListener( scanCallback );
			scanClient.start2();
			
			Message msg = Message.obtain();
			msg.what = MSG_DISPIMG;
			fragmentHandler.sendMessage( msg );
			
			AppState.setBusy( false );
			AppState.setCancelled( false );
			AppState.setShowThumbnails( false );
			backAction = 0;
			break;
		case 300:
		case 301:
			googleDriveUploader.handleActivityResult( requestCode , resultCode , shared );
			break;
		default:
			break;
		}
	}
	
	public String getDownloadBase() {
		return AppUtils.getExternalStoragePath();
	}

	private boolean deletePath( String path ) {
		return AppUtils.deletePath( path );
	}
	
	private boolean copyFile( String sourceFile , String destinationFile ) {
		return  AppUtils.copyFile( sourceFile , destinationFile );
	}

	/**
	 * Deletes the whole .scanImage folder, but only with readable and writable storage and while
	 * AppState is not busy, so a running mail or cloud share keeps its files.
	 */
	public void cleanupScanFolder() {
		if ( isStorageReady() && isExternalReady() ) {
			if (!AppState.isBusy()) {
				String path = mainActivity.getExternalFilesDir( "sprint" ).toString() + "/.scanImage" ;
				deletePath( path );
			}
		}
		
	}

	
	@Override
	public void onResume() {
		super.onResume();
		Log2.debug( TAG , "onResume called" );
		if(getMainActivity() != null) {
			mainActivity = getMainActivity();
		}
		
	}
	

	@Override
	public void onPause() {
		super.onPause();
		Log2.debug( TAG , "call onPause()" );
		
		dismissAllDialogs();
		
		if ( ! AppState.isBusy() ) {
			if ( ! AppState.isShowThumbnails() ) {
				cleanupScanFolder();
			}
			clearData();
			
			if ( googleDriveUploader != null ) {
				googleDriveUploader.disconnect();
			}
			if ( oneDriveUploader != null ) {
				oneDriveUploader.logout();
			}
			
			// Close commands are sent for available printers and when no printer is known;
			// printers that are not available get none here.
			if ( printerInfo != null && npaCommand != null ) {
				if ( printerInfo.isAvailable() ) {
					npaCommand.clearCommandQueue();
					
					sendScanCommand( false , true );
			    	// Pauses the calling thread for 10 ms after queueing.
			    	try {
						Thread.sleep( 10 );
					} catch ( InterruptedException e ) {
						e.printStackTrace();
					}
				}
			} else if ( npaCommand != null ) {
				npaCommand.clearCommandQueue();
				
				sendScanCommand( false , true );
		    	try {
					Thread.sleep( 10 );
				} catch ( InterruptedException e ) {
					e.printStackTrace();
				}
			}
		}
		System.gc();
		cmdAccepted = false;
		
	}
	
	/**
	 * Drags the trim frame by changing its FrameLayout margins, using raw screen coordinates. The
	 * state from ACTION_DOWN (frame bounds, starting margins, touch point and mode) is kept in
	 * fields for the moves that follow.
	 */
	class ScaleTouchListener implements View.OnTouchListener{
		
		int handleSize;
		Rect layoutBounds = null;
		int touchMode = TOUCH_NONE;
		PointF touchPoint = null;
		Rect startMargins = null;
		
		@Override
		public boolean onTouch( View view , MotionEvent event ) {
			Log2.debug( "TouchEvent" , "getAction : " + event.getAction() );
			int pointerCount = event.getPointerCount();
			boolean result = true;
			// Multi-touch events are refused, except ACTION_UP, which falls through to reset the
			// mode.
			if( pointerCount != 1 ) {
				if ( event.getAction() != MotionEvent.ACTION_UP ) {
					return false;
				}
			} else {
				// The listener is set on rl_scan_scale_layout itself, so this lookup returns the
				// touched view.
				RelativeLayout layout = (RelativeLayout)view.findViewById( R.id.rl_scan_scale_layout );
				float fx = event.getRawX();
				float fy = event.getRawY();
				ImageView topLeft     = (ImageView)view.findViewById( R.id.scan_scale_topleft );
				// The width of the top-left corner image sets the handle size, and a corner counts
				// as touched within handleSize on either side of it. With a frame left edge at 200
				// and handleSize 40, x from 160 to 240 hits the left corners.
				handleSize = topLeft.getWidth();
				
				if ( ! hasImage ) return false;
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)layout.getLayoutParams();
				switch( event.getAction() ) {
					case MotionEvent.ACTION_DOWN :
						int xy[]= {0,0};
						layout.getLocationOnScreen( xy );
						layoutBounds = new Rect( xy[0] , xy[1] , xy[0] + layout.getWidth() , xy[1] + layout.getHeight() );
						startMargins = new Rect( layoutParams.leftMargin , layoutParams.topMargin , layoutParams.rightMargin , layoutParams.bottomMargin);
						
						boolean onHandle = true;
						if ( ( fx >= ( layoutBounds.left - handleSize ) ) && ( fx <= ( layoutBounds.left + handleSize ) ) ) {
							if ( ( fy >= ( layoutBounds.top - handleSize ) ) && ( fy <= ( layoutBounds.top + handleSize ) ) ) {
								Log2.debug( "TouchEvent" , "Left Top Icon" );
								touchMode = LEFT_TOP;
								touchPoint = new PointF( fx , fy );
							} else if ( ( fy >= ( layoutBounds.bottom - handleSize ) ) && ( fy <= ( layoutBounds.bottom + handleSize ) ) ) {
								Log2.debug( "TouchEvent" , "Left Bottom Icon" );
								touchMode = LEFT_BOTTOM;
								touchPoint = new PointF( fx , fy );
							} else {
								onHandle = false;
							}
						} else if ( ( fx >= ( layoutBounds.right - handleSize ) ) && ( fx <= ( layoutBounds.right + handleSize ) ) ) {
							if ( ( fy >= ( layoutBounds.top - handleSize ) ) && ( fy <= ( layoutBounds.top + handleSize ) ) ) {
								Log2.debug( "TouchEvent" , "Right Top Icon" );
								touchMode = RIGHT_TOP;
								touchPoint = new PointF( fx , fy );
							} else if ( ( fy >= ( layoutBounds.bottom - handleSize ) ) && ( fy <= ( layoutBounds.bottom + handleSize ) ) ) {
								Log2.debug( "TouchEvent" , "Right Bottom Icon" );
								touchMode = RIGHT_BOTTOM;
								touchPoint = new PointF( fx , fy );
							} else {
								onHandle = false;
							}
						} else {
							onHandle = false;
						}
						// a corner handle was touched
						if ( onHandle ) {
							scanButtonLayout.setVisibility( View.INVISIBLE );
							sendButtonLayout.setVisibility( View.INVISIBLE );
							trimButtonLayout.setVisibility( View.INVISIBLE );
							trimingButtonLayout.setVisibility( View.VISIBLE );
							trimingCancelButtonLayout.setVisibility( View.VISIBLE );
							settingsLayout.setVisibility( View.INVISIBLE );
							shareMenuContainer.setVisibility( View.INVISIBLE );
						}
						// A touch away from the corners drags the whole frame.
						if ( touchMode == TOUCH_NONE ) {
							touchMode = TRANS;
							touchPoint = new PointF( fx , fy );
						}
						return result;
					case MotionEvent.ACTION_UP :
						break;
					// The corner modes move two edges by the finger's distance from the starting
					// edge, capped so the frame keeps at least handleSize.
					// AppUtils.adjustLayoutMargins then applies the limits from the view size and
					// marginRect. Example: with width 800 and handleSize 40, a finger 900 px past
					// the left edge gives a margin of 760.
					case MotionEvent.ACTION_MOVE :
						Log2.debug( "TouchEvent" , "Scale Move : " + touchMode );
						
						int width = layoutBounds.right - layoutBounds.left;
						int height = layoutBounds.bottom - layoutBounds.top ;
						float margin = 0;
						float vmargin = 0;
						
						int left = startMargins.left;
						int right = startMargins.right;
						int top = startMargins.top;
						int bottom = startMargins.bottom;
						
						switch( touchMode ) {
							case LEFT_TOP :
								margin = fx - layoutBounds.left;
								vmargin = fy - layoutBounds.top;
								
								if ( ( width - handleSize ) < margin ) {
									margin = width - handleSize;
								}
								if ( ( height - handleSize ) < vmargin ) {
									vmargin = height - handleSize;
								}
								left  = (int)( startMargins.left + margin );
								top = (int)( startMargins.top + vmargin );
								right = startMargins.right;
								bottom = startMargins.bottom;
								layoutParams.setMargins( left , top , right , bottom );
								break;
							case RIGHT_TOP :
								margin = layoutBounds.right - fx;
								vmargin = fy  - layoutBounds.top;
								
								if ( ( width - handleSize ) < margin ) {
									margin = width - handleSize;
								}
								if ( ( height - handleSize ) < vmargin ) {
									vmargin = height - handleSize;
								}
								
								left  = startMargins.left;
								top = (int)( startMargins.top + vmargin );
								right = (int)( startMargins.right + margin );
								bottom = startMargins.bottom;
								layoutParams.setMargins( left , top , right , bottom );
								break;
							case LEFT_BOTTOM :
								margin = fx - layoutBounds.left;
								vmargin = layoutBounds.bottom - fy;
								
								if ( ( width - handleSize ) < margin ) {
									margin = width - handleSize;
								}
								if ( ( height - handleSize ) < vmargin ) {
									vmargin = height - handleSize;
								}
								
								left  = (int)( startMargins.left + margin );
								top = startMargins.top;
								right = startMargins.right;
								bottom = (int)( startMargins.bottom + vmargin );
								layoutParams.setMargins( left , top , right , bottom );
								break;
							case RIGHT_BOTTOM :
								margin = layoutBounds.right - fx;
								vmargin = layoutBounds.bottom - fy;
								
								if ( ( width - handleSize ) < margin ) {
									margin = width - handleSize;
								}
								if ( ( height - handleSize ) < vmargin ) {
									vmargin = height - handleSize;
								}
								layoutParams.setMargins( startMargins.left , startMargins.top , (int)( startMargins.right + margin ), (int)( startMargins.bottom + vmargin ) );
								break;
							case TRANS :
								// Adding the same amount to left and top as is taken from right
								// and bottom moves the frame without resizing it: a drag of 30 px
								// to the right adds 30 to left and takes 30 from right.
								float transX = fx - touchPoint.x;
								float transY = fy - touchPoint.y;
								left = (int)( startMargins.left + transX );
								top = (int)( startMargins.top + transY );
								right = (int)( startMargins.right - transX );
								bottom = (int)( startMargins.bottom - transY );
								
								layoutParams.setMargins( left , top , right , bottom );
								
								break;
							default :
								return result;
						}
						layout.setLayoutParams( AppUtils.adjustLayoutMargins(layoutParams, scanImageView.getMeasuredWidth(),
								               scanImageView.getMeasuredHeight(), marginRect, handleSize));
						return result;
					default :
						Log2.debug( "TouchEvent" , "Action :" + event.getAction() );
						return false;
				}
			}
			Log2.debug( "TouchEvent" , "Action Up" );
			touchMode = TOUCH_NONE;
			return result;
		}
	}

	/**
	 * Leave flow. With an unsaved image it asks whether to save. Save copies the display image and
	 * waits for the saved dialog to close, which then leaves because exitAfterSave is set; Discard
	 * clears the folder and leaves. With no image, or one already saved, the folder is cleared and
	 * HomeFragment starts.
	 */
	private void onSaveRequested() {
		exitAfterSave = true;
		if (hasImage && !saveDone) {
			saveConfirmDialog = new AlertDialog.Builder( mainActivity )
			.setMessage( mainActivity.getResources().getText( R.string.scan_img_save_cfm_msg ) )
			.setPositiveButton( mainActivity.getResources().getText( R.string.save ) , 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							File file = null;
							String msg = null;
							
							if ( hasImage ) {
								// If a save is already in progress, the click does nothing more,
								// although the dialog still closes.
								if ( !saveEnabled) return;
								
								if (! (new File( displayImagePath ).exists() ) ) {
									msg = "Scanning File not found";
								} else {
									String timeStamp = getDownloadBase() + "/ScannedImages";
									File directory = new File( timeStamp );
									
						            if ( ! directory.exists() ) { 
						            	directory.mkdirs();
						            }
						            
						            Date date = new Date();
						            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'_'kkmmss");
						            timeStamp += "/" + format.format(date) + ".jpg";
						            copyFile( displayImagePath , timeStamp );
						            file = new File( timeStamp );
						            if ( ( file.exists() )) {
						            	showSavedDialog();
						                
						                String[] files = { timeStamp };
						                String[] mimeTypes = { "image/jpeg" };
						                
						                MediaScannerConnection.scanFile( mainActivity , files , mimeTypes,
						                		new MediaScannerConnection.OnScanCompletedListener() {
											@Override
											public void onScanCompleted(String path, Uri uri) {
								                Log2.debug( TAG , "Save Complete" );
								                
								                saveDone = true;
								                
								                cleanupScanFolder();
								                
								                System.gc();
						                   }
						                });
						                saveEnabled = false;
						                return;
						            }
						            msg = "Upload File not found";
								}
								Log2.debug( TAG,  msg );
							}
							
							cleanupScanFolder();
							
							System.gc();
							navigateWithBundle( null );
						}
		    }).setNegativeButton( mainActivity.getResources().getText( R.string.discard ) , 
		    		new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	
		        	cleanupScanFolder();
		        	
					System.gc();
					navigateWithBundle( null );
		        }
		    }).setCancelable(false).show();
		} else {
			
			cleanupScanFolder();
			
			System.gc();
			startFragment( HomeFragment.class , null );
		}
	}
	
	/**
	 * Available printers, or an unknown printer, are stopped with the close commands; others are
	 * stopped through ScanClient.cancelScan.
	 */
	private void stopScanJob() {
		if ( printerInfo == null || printerInfo.isAvailable() ) {
			sendScanCommand( false , false );
		} else {
			scanClient.cancelScan();
		}
	}
	
	/**
	 * Marks the cancel and lets onScanCancel decide whether to stop now and show the spinner.
	 */
	private void cancelScanRequest() {
		Log2.debug( TAG , "ScanCancel" );
		scanCancelled = true;
		onScanCancel();
	}
	
	/**
	 * Returns true only when a cancel is pending and data has started, after sending the stop;
	 * onPageReceived uses that to drop the block. Any pending cancel also shows the canceling
	 * spinner unless it is already up.
	 */
	private boolean onScanCancel() {
		boolean result = false;
		if ( scanCancelled && dataReceived ) {
			stopScanJob();
			result = true;
		}
		if ( ! scanCancelled ) return result;
		if ( cancelingDialog != null && cancelingDialog.isShowing() ) {
			return result;
		}
		Message msg = Message.obtain();
		msg.what = MSG_SHOWCANCEL;
		postMessage( msg );
		return result;
	}

	/**
	 * Entry point for every new scan. It does nothing while a job runs; otherwise it clears
	 * dialogs and the thumbnails flag, then either shows the scan spinner and starts at step 1 or
	 * reports a storage error.
	 */
	private void startScanFlow() {
		if ( scanBusy == true ) return;
		settingsLayout.setVisibility( View.VISIBLE );
		shareMenuContainer.setVisibility( View.INVISIBLE );
		
		dismissAllDialogs();
		
		closeDevice();
		AppState.setShowThumbnails( false );
		if( isStorageReady() == true ) {
			Log2.debug( TAG , "scan Write true" );
			// Show scan dialog
			showScanDialog();
			// Go scan start!
			scanStep = 1;
			startScan2();
		} else {
			Log2.debug( TAG , "scan Write false" );
			// storage error
			if ( cancelingDialog != null ) {
				cancelingDialog.dismiss();
				cancelingDialog = null;
			}
			if ( storageErrorDialog != null ) {
				storageErrorDialog.dismiss();
				storageErrorDialog = null;
			}
			showStorageErrorDialog();
			closeDevice();
		}
	}
	
	
	/**
	 * Auto-crops inputFile into outputFilePath through AutoCrop. The image is written out as raw
	 * 3-byte pixels, and AutoTrimRect fills getData with a first crop rect (0-3), an angle (4) and
	 * a second rect (5-8). The first crop is cut, rotated and cut again; if the angle or the
	 * second rect is out of range, the first crop is saved as is. Returns false only when the
	 * image or a region cannot be decoded.
	 */
	private boolean autoCropImage( String inputFile , String outputFilePath , boolean isDegree ){
		Log2.debug( TAG , "AutoCrop start" );
		
		float[] getData = new float[9];
		for ( int i = 0 ; i < 9 ; i++ ) {
			getData[i] = 0;
		}
		
		File imgFile = new File( inputFile );
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile( imgFile.getAbsolutePath() , options );
		
		if ( bm == null ) {
			Log2.debug( TAG , "open Image error" );
			return false;
		}
		int width = bm.getWidth();
		int height = bm.getHeight();
		
		// Holds every pixel as a 4-byte int: a 2000x3000 image needs 24 MB here, plus 18 MB in the
		// raw file.
		int[] buffer = new int[ width * height ];
		bm.copyPixelsToBuffer( IntBuffer.wrap( buffer ) );
		bm.recycle();
		
		String fileName = mainActivity.getExternalFilesDir( "sprint" ).toString() + "/autoCrop.dat";
		
		File saveFile = new File( fileName );
		try {
			OutputStream os = new FileOutputStream( saveFile );
			
			for ( int y = 0 ; y < height ; y++  ) {
				byte[] rgb  = new byte[width * 3];
				
				for ( int x = 0 ; x < width ; x++  ) {
					for ( int shift = 0 ; shift < 3 ; shift++ ) { 
						// The three lowest bytes of each int are written lowest first: 0x00FFC080
						// becomes 0x80, 0xC0, 0xFF.
						rgb[ x * 3 + shift ] = (byte)( ( buffer[ x + ( y * width ) ] >> (shift * 8) ) & 0xff );
					}
				}
				/** write line */
				os.write( rgb , 0 , rgb.length );
				os.flush();
			}
			os.close();
		} catch ( FileNotFoundException fe ) {
			fe.printStackTrace();
		} catch ( IOException ioe ) {
			ioe.printStackTrace();
		}
		// Its return value is only logged; success is judged by the decodes below.
		int ret = AutoCrop.AutoTrimRect( saveFile.getAbsolutePath() , getData , 220 , 3 , width , height , 5);
		Log2.debug( TAG , "ret : " + ret);
		
		
		for ( int i = 0 ; i < 9 ; i++ ) {
			Log2.debug( TAG , "receive getData[" + i + "] = " + getData[i]);
		}
		int left = (int)(getData[0]);
		int right = (int)(getData[2]);
		int top = (int)(getData[1]);
		int bottom = (int)(getData[3]);
		
		Log2.debug( TAG , "crop rect = (" + left + ", " + top + ", " + right + ", " + bottom + ")");
		
		options.inSampleSize = 1;
		options.inJustDecodeBounds = false;
		
		BitmapRegionDecoder bmpDecoder = null;
		try {
			bmpDecoder = BitmapRegionDecoder.newInstance( inputFile , false );
		} catch ( IOException ioe) {
			ioe.printStackTrace();
			bmpDecoder = null;
		}
		if ( bmpDecoder == null ) {
			Log2.debug( TAG , "open Image error" );
			return false;
		}
		// getData[0..3] are read as left, top, right and bottom in input-image pixels.
		Rect cropRect = new Rect( left , top , right , bottom );
		
		Log2.debug( TAG , "crop area : " + cropRect.left + ", " + cropRect.top + ", " + cropRect.right + ", " + cropRect.bottom );
		
		Bitmap croppedBitmap = bmpDecoder.decodeRegion( cropRect , options );
		bmpDecoder.recycle();
		// avoid OOM
		System.gc();
		
		if ( croppedBitmap == null ) {
			Log2.debug( TAG , "1st Crop error" );
			return false;
		}
		
		// The angle's sign is flipped unless isDegree is set; with isDegree, the second rect is
		// also divided by 3.
		float degree = ( isDegree ? getData[4] : -getData[4] );
		
		int crop_left = (int)getData[5] / (isDegree? 3 : 1);
		int crop_top = (int)getData[6] / (isDegree? 3 : 1);
		int crop_right = (int)getData[7] / (isDegree? 3 : 1);
		int crop_bottom = (int)getData[8] / (isDegree? 3 : 1);
		
		// For NaN, or more than 360 degrees in either direction, the first crop is saved
		// unrotated.
		if ( ( Float.isNaN( degree ) ) || ( -360 > degree ) || ( degree > 360) ) {
			Log2.debug( TAG , "deg error : " + degree );
			try {
				FileOutputStream fOut = new FileOutputStream( outputFilePath );
				croppedBitmap.compress( Bitmap.CompressFormat.JPEG , 100 , fOut );
				fOut.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				croppedBitmap.recycle();
			}
			return true;
		}
		
		Log2.debug( TAG , "size : " + croppedBitmap.getWidth() + ", " + croppedBitmap.getHeight() );
		
		if ( ( croppedBitmap.getWidth() > 0 ) && ( croppedBitmap.getHeight() > 0 ) ) {
			Matrix matrix = new Matrix();
			matrix.setRotate( degree );
			
			// Rotation enlarges the bitmap to hold the turned image, so the second rect is checked
			// against the rotated size.
			Bitmap rotateBmp = Bitmap.createBitmap( croppedBitmap , 0 , 0 , croppedBitmap.getWidth() , croppedBitmap.getHeight() , matrix , true );
			
			boolean cropError = false;
			// Each edge is tested separately; a right or bottom edge that is not beyond its left
			// or top edge also counts as out of range.
			if ( crop_left < 0 || crop_left >= rotateBmp.getWidth() ) {
				Log2.debug( TAG , "left Error : " + crop_left );
				crop_left = 0;
				cropError = true;
			}
			if ( crop_top < 0 || crop_top >= rotateBmp.getHeight() ) {
				Log2.debug( TAG , "top Error : " + crop_top );
				crop_top = 0;
				cropError = true;
			}
			if ( crop_right <= crop_left || crop_right > rotateBmp.getWidth() ) {
				Log2.debug( TAG , "right Error : " + crop_right );
				crop_right = rotateBmp.getWidth();
				cropError = true;
			}
			if ( crop_bottom <= crop_top || crop_bottom > rotateBmp.getHeight() ) {
				Log2.debug( TAG , "bottom Error : " + crop_bottom );
				crop_bottom = rotateBmp.getHeight();
				cropError = true;
			}
			// out of range: keep the first crop without rotation
			if ( cropError ) {
				try {
					FileOutputStream fOut = new FileOutputStream( outputFilePath );
					croppedBitmap.compress( Bitmap.CompressFormat.JPEG , 100 , fOut );
					fOut.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					croppedBitmap.recycle();
				}
				rotateBmp.recycle();
				return true;
			}
			int crop_width = crop_right - crop_left;
			int crop_height = crop_bottom - crop_top;
			
			Log2.debug( TAG , "rotateBmp : " + rotateBmp.getWidth() + ", " + rotateBmp.getHeight() );
			Log2.debug( TAG , "2nd crop : " + crop_left + ", " + crop_top + ", " + crop_right + ", " + crop_bottom );
			Log2.debug( TAG , "2nd crop : " + crop_width + ", " + crop_height );
			
			// Cut from the rotated bitmap.
			Bitmap autoCropBmp = Bitmap.createBitmap( rotateBmp , crop_left , crop_top , crop_width , crop_height );
			
			try {
				FileOutputStream fOut = new FileOutputStream( outputFilePath );
				autoCropBmp.compress( Bitmap.CompressFormat.JPEG , 100 , fOut );
				fOut.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				autoCropBmp.recycle();
			}
			// recycled only after the save: at 0 degrees with the whole image kept, createBitmap
			// hands back the same bitmap
			rotateBmp.recycle();
		}
		
		croppedBitmap.recycle();
		
		Log2.debug( TAG , "AutoCrop end" );
		return true;
	}
	
	/**
	 * Routes OneDrive events to the handler: login shows the spinner, a failed login shows the
	 * login error, and the upload result ends the upload the same way as the Drive listener.
	 */
	private class OnedriveUploaderListener implements OneDriveUploader.UploadListener {
		@Override
		public void onLoggedIn() {
			cloudTarget = TARGET_ONE_DRIVE;
			Message msg = Message.obtain();
			msg.what = MSG_CLOUDUPDATE_START;
			fragmentHandler.sendMessage( msg );
		}
		
		@Override
		public void onLoginResult( boolean result ) {
			if ( ! result ) {
				Message msg = Message.obtain();
				msg.what = MSG_CLOUDLOGIN_FAILED;
				fragmentHandler.sendMessage( msg );
			}
		}
		@Override
		public void onUploadResult( boolean result ) {
			cloudTarget = TARGET_ONE_DRIVE;
			cloudUploadOk = result;
			Message msg = Message.obtain();
			msg.what = MSG_CLOUDUPDATE_END;
			fragmentHandler.sendMessage( msg );
		}
	}
	
	/**
	 * Leaves trim mode without applying the frame. The frame returns to marginRect and the display
	 * image is restored from the snapshot the trim button wrote to autocrop.jpg; cropRect is left
	 * as it was.
	 */
	private void cancelTrimming() {
		Log2.debug( TAG , "call cropCancel()" );
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)scaleLayout.getLayoutParams();
		layoutParams.setMargins( marginRect.left , marginRect.top , marginRect.right , marginRect.bottom);
		scaleLayout.setLayoutParams( layoutParams );
		copyFile( autoCropImagePath , displayImagePath );
		displayCurrentImage();
		scanButtonLayout.setVisibility( View.VISIBLE );
		sendButtonLayout.setVisibility( View.VISIBLE );
		trimButtonLayout.setVisibility( View.VISIBLE );
		trimingButtonLayout.setVisibility( View.INVISIBLE );
		trimingCancelButtonLayout.setVisibility( View.INVISIBLE );
		scaleLayout.setVisibility( View.INVISIBLE );
		settingsLayout.setVisibility( View.VISIBLE );
		shareMenuContainer.setVisibility( View.INVISIBLE );
		trimming = false;
	}
	
	/**
	 * Slides the share menu by its own height over 500 ms, keeping the end position: opening runs
	 * from +height to 0 and closing from 0 to +height. Clicks are blocked from the start to the
	 * end of the slide, and the open flag and visibility change only at the end. The send icon
	 * switches to the send image when opening and to the close image when closing.
	 */
	private void toggleShareMenu() {
		float height = (float)shareMenuLayout.getHeight();
		shareMenuLayout.setVisibility( View.VISIBLE );
		TranslateAnimation anim = null;
		Animation.AnimationListener listener = null;
		if ( ! shareMenuOpen ) {
			sendIconView.setImageResource( R.drawable.send_icon );
			anim = new TranslateAnimation( 0 , 0 , (float)height , 0 );
			anim.setDuration( 500 );
			anim.setFillAfter( true );
			anim.setFillBefore( true );
			listener = new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					Log2.debug( TAG , "animation End" );
					shareMenuOpen = true;
					shareMenuLayout.setVisibility( View.VISIBLE );
					buttonsClickable = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					buttonsClickable = false;
				}

			};
		} else {
			sendIconView.setImageResource( R.drawable.close_icon );
			anim = new TranslateAnimation( 0 , 0 , 0 , (float)height  );
			anim.setDuration( 500 );
			anim.setFillAfter( true );
			anim.setFillBefore( true );
			listener = new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					Log2.debug( TAG , "animation End" );
					shareMenuOpen = false;
					shareMenuLayout.setVisibility( View.INVISIBLE );
					buttonsClickable = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					buttonsClickable = false;
				}

			};
		}
		anim.setAnimationListener( listener );
		shareMenuContainer.startAnimation( anim );
		
	}

}
