/*
 * Drives the home screen: it inflates fragment_main, binds the printer row, search status, ink,
 * eco mode, print job and custom action views, and routes clicks, search results, command
 * responses, timers and loader events through FragmentHandler. Background sources mostly just
 * build a Message with a numeric what and call sendToHandler, and FragmentHandler.handleMessage
 * then refreshes views, shows or closes one of many dialogs, or starts another fragment.
 * Permission and location-settings requests park their follow-up code in pendingRequestWhat, which
 * the result callbacks post once the request succeeds. Most dialogs live in fields that double as
 * already-shown guards, and onPause closes them. onDestroy detaches the fragment from the shared
 * singletons and drops its view references through releaseResources.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.SearchPrinter;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.FiveStarVoteManager;
import eu.dradelio.mfp1.ui.components.PdfLoader;
import eu.dradelio.mfp1.ui.components.PrintJob;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds both the views of fragment_main and references to process-wide singletons (SearchPrinter,
 * NpaCommand, PrintJob, DialogController, DirectTimer, PdfLoader); the listeners this fragment
 * registers on those singletons are removed again in releaseResources and onDestroy.
 */
public class HomeFragment extends BaseFragment {

	private final int pollIntervalMs = 1000;
	/**
	 * True between onResume and onPause; isAllowFiveStarVoteDialog2 refuses the vote prompt while
	 * it is false, so the prompt never appears on a paused screen.
	 */
	private boolean resumed = false;

	private MainActivity activity = null;
	/**
	 * Created near the end of onCreateView and cleared in releaseResources; before it exists and
	 * after it is gone, sendToHandler drops every message it is given.
	 */
	private FragmentHandler fragmentHandler = null;
	private AlertDialog unusedDialog = null;

	/**
	 * Shared DirectTimer whose timeout listener forwards to directTimerHandler; its listener is
	 * set to null in releaseResources.
	 */
	private DirectTimer eventManager;
	/**
	 * Shared NpaCommand used to queue printer commands; npaCallback is added to it in onCreateView
	 * and removed in onDestroy, and several handler cases stop or restart it around a search.
	 */
	private NpaCommand easySetupManager;
	/**
	 * Shared by several one-shot delays (hiding the help overlay, auto-closing an easy setup
	 * dialog, restarting the search after the SSID cancel); each creates a fresh delayHandler,
	 * assigns a new runnable here, and the runnable removes itself from delayHandler before doing
	 * its work.
	 */
	private Runnable delayedRunnable;

	/**
	 * Set in onCreateView to the printer name text size plus 8 px; showPrinterListDialog uses it
	 * as the base row size and falls back to the row's own size while it is still 0.
	 */
	private float defaultTextSize = 0.0F;

	/**
	 * Handler code to post once a permission or location-settings request succeeds, with 0 meaning
	 * nothing is parked. Every result callback takes it and resets it to 0 first, and puts it back
	 * only when another step, such as location settings after a granted permission, still has to
	 * succeed.
	 */
	private int pendingRequestWhat = 0;
	private String pendingString = null;

	private String pendingLabel = null;
	private final int printerDialogTimeoutMs = 20000;

	private AlertDialog errorDialog = null;
	private AlertDialog permissionDialog = null;
	private AlertDialog easySetupDialog = null;
	private AlertDialog wifiLevelDialog = null;
	private AlertDialog alignmentDialog = null;
	private AlertDialog fiveStarVoteDialog = null;
	private AlertDialog directTimeoutDialog = null;
	/**
	 * The spinner shown while an eco mode change is in flight and its 30-second fallback timer;
	 * hideEcoModeChange always tears both down together, and the spinner field also works as a
	 * busy flag for startEcoModeChange.
	 */
	private ProgressDialog changingEcoModeDialog = null;
	private Timer changingEcoModeTimer = null;
	private ProgressDialog pdfLoadingDialog = null;
	private AlertDialog pdfWarningDialog = null;

	private Thread pollingThread = null;
	private boolean threadStopped = false;
	private Thread pollThread = null;
	/**
	 * Loop condition of PollingRunnable; volatile because stopPolling writes it on the main thread
	 * while the polling thread reads it on every tick.
	 */
	private volatile boolean pollingActive = true;
	private Thread workerThread = null;
	private boolean initialFlag = true;
	private DirectTimerHandler directTimerHandler = null;
	private View rootView = null;

	private TextView printerStatusText = null;

	private ImageView settingButton = null;
	private ImageView printerImage = null;
	private ImageView printerNameButton = null;
	private TextView printerNameText = null;
	private RelativeLayout printerNameLayout = null;

	private ImageView researchButton = null;
	private FrameLayout researchLayout = null;
	private ImageView monitorButton = null;
	private TextView printerNameLabel = null;
	private TextView selectPrinterText = null;
	private TextView inkLevelText = null;
	private TextView monitorStatusText = null;
	private TextView spareText = null;

	private ImageView inkLevelImage = null;

	private ImageView inkColorImage = null;

	private TextView ecoModeText = null;
	private ImageView ecoIcon1 = null;
	private ImageView ecoIcon2 = null;
	private ImageView ecoIcon3 = null;

	/**
	 * Loaded from R.array.ecomode_str; updateEcoModeText reads indices 0 to 4, so the array needs
	 * at least five entries.
	 */
	private String[] ecoModeStrings = null;

	private ImageView checkmarkImage = null;
	private ProgressBar searchProgress = null;
	private ImageView notFoundMark = null;
	private TextView jobCountText = null;
	private RelativeLayout printJobLayout = null;
	private TextView spareLabel = null;

	/**
	 * This list view is inflated once and reused as the content of every printer list dialog;
	 * before a new dialog is built around it, it is removed from any previous parent.
	 */
	private ListView printerListView = null;
	private AlertDialog.Builder printerListBuilder = null;
	private AlertDialog printerListDialog = null;

	/**
	 * Both errorHelper and dialogController are assigned DialogController.getInstance() in
	 * onCreateView; errorHelper is only used by dismissDialogs2.
	 */
	DialogController errorHelper = null;
	WifiLevelView wifiLevelView = null;
	DialogController dialogController = null;

	LayoutInflater inflater = null;
	ViewGroup container = null;
	SearchPrinter searchPrinter = null;

	private String pendingText = null;

	private AlertDialog.Builder ssidDialogBuilder = null;
	private AlertDialog ssidDialog = null;
	private ListView ssidListView = null;
	/**
	 * Set by the SearchPrinter onSsidList callback and read by handler case 6 and by
	 * showSsidSelectDialog and its item listener.
	 */
	ArrayList<String> ssidList = null;
	private boolean unusedFlag = false;
	AlertDialog spareDialog = null;
	private boolean printerListFlag = false;

	private ProgressDialog easySetupProgressDialog = null;
	private Handler delayHandler = null;
	private Timer easySetupTimer = null;
	PrintJob printJob = null;

	private FiveStarVoteManager voteManager = null;

	/**
	 * The three permission sets below are requested with request codes 100, 101 and 102
	 * respectively; onRequestPermissionsResult and showReqPermissionManualDialog2 switch on the
	 * same codes.
	 */
	private final String[] coarseLocationPermissions = new String[] {
			"android.permission.ACCESS_COARSE_LOCATION"
	};

	private final String[] storagePermissions = new String[] {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE"
	};

	private final String[] storageAndAccountPermissions = new String[] {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.GET_ACCOUNTS"
	};

	/**
	 * Kept in fields so the completion listener in requestLocationSetting2 can read the task
	 * result; a second call replaces all three before the first task completes.
	 */
	private LocationRequest locationRequest = null;
	private LocationSettingsRequest locationSettingsRequest = null;
	private Task<LocationSettingsResponse> locationSettingsTask = null;

	/**
	 * While true, ClickListener ignores every click; the wifi level dialog's cancel listener sets
	 * it back to false.
	 */
	private boolean clickBlocked = false;
	private boolean spareFlag = false;

	/**
	 * Number of custom button slots; all four parallel arrays are sized from it, and
	 * setupCustomButtons fills at most indices 0 to 3.
	 */
	private final int customButtonLimit = 4;
	private int[] customButtonIds = null;
	private ImageView[] customButtons = null;
	private TextView[] customButtonLabels = null;
	private ImageView[] customButtonIcons = null;
	private LinearLayout helpView = null;
	private LinearLayout ecoModeLayout = null;

	/**
	 * tag is inherited from BaseFragment; it is set to MainFragment, the same tag every log call
	 * in this class uses.
	 */
	public HomeFragment() {
		tag = "MainFragment";
	}

	/**
	 * DialogController reports here: onStateChanged posts code 3 so the handler can reconcile the
	 * error dialog with the controller state, and onButtonClicked turns the pressed button into a
	 * handler code.
	 */
	DialogController.ErrorListener dialogListener = new DialogController.ErrorListener() {
		@Override
		public void onStateChanged() {
			Message msg = Message.obtain();
			msg.what = 3;
			sendToHandler(msg);
		}

		@Override
		public void onButtonClicked(int buttonId, int state) {
			Message msg = Message.obtain();
			// Any state other than 1 just closes the error dialog through code 5; in state 1,
			// button 0 restarts the search through code 9 and button 1 closes the dialog and
			// refreshes status at once.
			if (state != 1) {
				msg.what = 5;
			} else {
				switch (buttonId) {
					case 0:
						startScan();
						stopScan();
						msg.what = 9;
						break;

					case 1:
						msg.what = 5;
						sendToHandler(msg);
						// This branch posts its own message and returns, so the shared send after
						// the switch is not reached a second time.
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
	 * Reacts to NpaCommand responses and events by writing AppState or settings and posting
	 * handler codes rather than changing views directly.
	 */
	NpaCommand.NpaCallback npaCallback = new NpaCommand.NpaCallback() {
		@Override
		public void onResponse(int id, String[] resultArray, int[] response, boolean[] status) {
			if (id == 30) {
				if (resultArray[0].equals("200 OK")) {
					setLoading(true);
				}
			} else if (id == 22) {
				// Response 22 carries paper labels: resultArray[0] is looked up among the document
				// labels and stored with setPaperWidth, resultArray[1] among the scan paper codes
				// and stored with setPaperHeight, both for the selected printer's model.
				MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
				int printerModel;
				if (printer != null) {
					printerModel = printer.getPrinterIndexInfo();
				} else {
					Log2.error("MainFragment", "Could not get the printerList.");
					// Without a printer entry for the selected index the lookup uses model 1.
					printerModel = 1;
				}

				PrintSettings printSettings = PrintSettings.getInstance();
				ArrayList<String> paperSizeList = printSettings.scanPaperCodesListForModel(printerModel);
				ArrayList<String> docSizeList = printSettings.docPaperLabelsForModel(printerModel);
				String[] scanLabelList = paperSizeList.toArray(new String[paperSizeList.size()]);
				String[] docLabelList = docSizeList.toArray(new String[docSizeList.size()]);
				// Example: with document labels [A4, Letter] and resultArray[0] equal to Letter,
				// setPaperWidth(1) is called; a label that is not in the list leaves the stored
				// value unchanged.
				for (int number = 0; number < docLabelList.length; number++) {
					if (resultArray[0].equals(docLabelList[number])) {
						AppState.setPaperWidth(number);
						break;
					}
				}

				for (int number = 0; number < scanLabelList.length; number++) {
					if (resultArray[1].equals(scanLabelList[number])) {
						AppState.setPaperHeight(number);
						// Returning here only ends the callback early, as nothing follows the
						// loop.
						return;
					}
				}
			}
		}

		@Override
		public void onEvent(String path, String value) {
			// Only events whose path ControlPath maps to id 7 are handled; all others are ignored.
			if (ControlPath.pathToId(path) == 7) {
				// Quotes are stripped first, so a quoted value MODECHANGED 2 becomes MODECHANGED 2
				// and splits into the mode number 2, which is saved under setting 28 for
				// updateEcoModeDisplay and startEcoModeChange to read.
				String printerState = value.replaceAll("\"", "");
				Log2.debug("MainFragment", "Ecomode SubscribeEvent : " + printerState);
				if (printerState.startsWith("MODECHANGED")) {
					String[] values = printerState.split(" ", 0);
					if (values.length > 1) {
						// A second token that is not a number makes Integer.parseInt throw
						// NumberFormatException, which this callback does not catch.
						SettingsManager2.getInstance().saveInt(28, Integer.parseInt(values[1]));

						setLoading(true);
						Message msg = Message.obtain();
						// Code 23 closes the spinner opened by startEcoModeChange, so a mode
						// change reported by the printer ends the wait before the 30-second timer
						// does.
						msg.what = 23;
						sendToHandler(msg);
					}
				}
			}
		}
	};

	/**
	 * Only queue changes matter here: each one posts code 2, whose handler recounts the jobs and
	 * refreshes the printer, ink and eco views.
	 */
	public PrintJob.Listener printJobListener = new PrintJob.Listener() {

		@Override
		public void onQueueChanged() {
			Message msg = Message.obtain();
			msg.what = 2;
			sendToHandler(msg);
		}

		@Override
		public void onProgress() {
		}

		@Override
		public void onQueueEmpty() {
		}
	};

	/**
	 * A null printer leaves the layout untouched; otherwise the scroll height, eco icons and
	 * custom buttons are all set from that printer.
	 */
	private void applyPrinterLayout(MainActivity.Printer printerStatus) {
		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
		LinearLayout printIconView = (LinearLayout) rootView.findViewById(R.id.ll_icon_view3);
		ViewGroup.LayoutParams layoutParameters = scrollView.getLayoutParams();
		int displayHeight = AppState.getTouchPoint().y;
		if (printerStatus != null) {
			// The height base is the y value of AppState.getTouchPoint(), taken in 55ths: 24 of
			// them when the printer has an eco support level, 30 otherwise. Example: 1100 gives
			// 1100/55*24 = 480 or 600; integer division runs first, so 1120 also gives 480.
			layoutParameters.height = printerStatus.getSupportLevel() != 0 ? displayHeight / 55 * 24 : displayHeight / 55 * 30;
			scrollView.setLayoutParams(layoutParameters);
			setEcoIconMargins(printerStatus.getSupportLevel());

			// setupCustomButtons returns the last filled index, 2 without copy and 3 with it, so
			// the extra icon row stays visible only when the copy button is present; the -1 from
			// its guard hides it too.
			int count = setupCustomButtons(printerStatus);

			printIconView.setVisibility(View.VISIBLE);
			if (count < 3) {
				printIconView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Always returns false. When fragmentHandler is null, before onCreateView creates it or after
	 * releaseResources, the message is dropped; otherwise Handler.sendMessage queues it for the
	 * thread the handler was created on.
	 */
	private boolean sendToHandler(Message msg) {
		if (fragmentHandler != null) {
			fragmentHandler.sendMessage(msg);
		}
		return false;
	}

	/**
	 * Stops the polling loop first and then detaches this fragment from the shared singletons
	 * (print job, search, direct timer, dialog controller, PDF loader), which would otherwise keep calling
	 * back into it.
	 */
	private void releaseResources() {
		// Clearing pollingActive ends the polling loop after its current tick and one-second
		// sleep; the thread is not joined.
		stopPolling();
		stopThread();
		if (printJob != null) {
			printJob.setListener(null);
			printJob = null;
		}
		if (searchPrinter != null) {
			searchPrinter.setCallback(null);
			searchPrinter = null;
		}
		if (eventManager != null) {
			eventManager.setListener(null);
			eventManager = null;
		}
		if (dialogController != null) {
			dialogController.setListener(null);
			dialogController = null;
		}
		PdfLoader.getInstance().setListener(null);
		if (printerImage != null) {
			printerImage.setImageDrawable(null);
			printerImage.destroyDrawingCache();
			printerImage = null;
		}
		if (printerNameButton != null) {
			printerNameButton.setOnClickListener(null);
			printerNameButton.setImageDrawable(null);
			printerNameButton.destroyDrawingCache();
			printerNameButton = null;
		}
		if (researchLayout != null) {
			researchLayout.setOnClickListener(null);
			researchLayout = null;
		}
		if (monitorButton != null) {
			monitorButton.setOnClickListener(null);
			monitorButton.setImageDrawable(null);
			monitorButton.destroyDrawingCache();
			monitorButton = null;
		}
		if (settingButton != null) {
			settingButton.setOnClickListener(null);
			settingButton.setImageDrawable(null);
			settingButton.destroyDrawingCache();
			settingButton = null;
		}
		if (ecoModeLayout != null) {
			ecoModeLayout.setOnClickListener(null);
			ecoModeLayout = null;
		}
		if (ecoIcon1 != null) {
			ecoIcon1.setImageDrawable(null);
			ecoIcon1.destroyDrawingCache();
			ecoIcon1 = null;
		}
		if (ecoIcon2 != null) {
			ecoIcon2.setImageDrawable(null);
			ecoIcon2.destroyDrawingCache();
			ecoIcon2 = null;
		}
		if (ecoIcon3 != null) {
			ecoIcon3.setImageDrawable(null);
			ecoIcon3.destroyDrawingCache();
			ecoIcon3 = null;
		}
		// customButtonIds is used without a null check, so onCreateView must have run before this
		// method.
		for (int number = 0; number < customButtonIds.length; number++) {
			if (customButtons[number] != null) {
				customButtons[number].setOnClickListener(null);
				customButtons[number].setImageDrawable(null);
				customButtons[number].destroyDrawingCache();
				customButtons[number] = null;
			}
			if (customButtonIcons[number] != null) {
				customButtonIcons[number].setImageDrawable(null);
				customButtonIcons[number].destroyDrawingCache();
				customButtonIcons[number] = null;
			}
			if (customButtonLabels[number] != null) {
				customButtonLabels[number] = null;
			}
		}
		if (printerNameLayout != null) {
			printerNameLayout.setOnClickListener(null);
			printerNameLayout = null;
		}
		if (printJobLayout != null) {
			printJobLayout.setOnClickListener(null);
			printJobLayout = null;
		}
		if (printerListView != null) {
			printerListView.setAdapter(null);
			printerListView.setOnItemClickListener(null);
			printerListView = null;
		}
		if (ssidListView != null) {
			ssidListView.setAdapter(null);
			ssidListView.setOnItemClickListener(null);
			ssidListView = null;
		}
		if (inkLevelImage != null) {
			inkLevelImage.setImageDrawable(null);
			inkLevelImage.destroyDrawingCache();
			inkLevelImage = null;
		}
		if (inkColorImage != null) {
			inkColorImage.setImageDrawable(null);
			inkColorImage.destroyDrawingCache();
			inkColorImage = null;
		}
		if (notFoundMark != null) {
			notFoundMark.setImageDrawable(null);
			notFoundMark.destroyDrawingCache();
			notFoundMark = null;
		}
		if (checkmarkImage != null) {
			checkmarkImage.setImageDrawable(null);
			checkmarkImage.destroyDrawingCache();
			checkmarkImage = null;
		}
		if (researchButton != null) {
			researchButton.setImageDrawable(null);
			researchButton.destroyDrawingCache();
			researchButton = null;
		}
		if (rootView != null) {
			rootView.setOnKeyListener(null);
			rootView = null;
		}

		// With the handler gone, anything still calling sendToHandler is silently dropped, and so is
		// what it still holds queued (its refresh would reach the views released above).
		if (fragmentHandler != null) {
			fragmentHandler.removeCallbacksAndMessages(null);
		}
		fragmentHandler = null;
		unusedDialog = null;

		// Only the references are dropped here; the polling thread ends by itself once it sees
		// pollingActive false.
		pollingThread = null;
		pollThread = null;
		workerThread = null;

		directTimerHandler = null;
		delayHandler = null;
		delayedRunnable = null;

		printerStatusText = null;
		printerNameText = null;
		printerNameLabel = null;
		selectPrinterText = null;
		inkLevelText = null;
		monitorStatusText = null;
		spareText = null;
		searchProgress = null;
		jobCountText = null;

		printerListBuilder = null;

		inflater = null;
		container = null;
		pendingText = null;
		ssidDialogBuilder = null;
		ssidList = null;
		spareDialog = null;
	}

	/**
	 * Closes every tracked dialog and clears its field so the show methods' already-displayed
	 * guards allow a new one; dialogController keeps its reference because only its dialog is
	 * closed. The last two calls also cancel the easy setup and eco mode timers.
	 */
	private void dismissDialogs2() {
		if (permissionDialog != null) {
			permissionDialog.dismiss();
			permissionDialog = null;
		}
		if (ssidDialog != null) {
			ssidDialog.dismiss();
			ssidDialog = null;
		}
		if (easySetupDialog != null) {
			easySetupDialog.dismiss();
			easySetupDialog = null;
		}
		if (alignmentDialog != null) {
			alignmentDialog.dismiss();
			alignmentDialog = null;
		}
		if (errorHelper != null) {
			errorHelper.dismissDialog();
			errorHelper = null;
		}
		if (wifiLevelView != null) {
			wifiLevelView.dismissDialog();
			wifiLevelView = null;
		}
		if (printerListDialog != null) {
			printerListDialog.dismiss();
			printerListDialog = null;
		}
		if (dialogController != null) {
			dialogController.dismissDialog();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		if (directTimeoutDialog != null) {
			directTimeoutDialog.dismiss();
			directTimeoutDialog = null;
		}
		if (fiveStarVoteDialog != null) {
			fiveStarVoteDialog.dismiss();
			fiveStarVoteDialog = null;
		}
		if (pdfLoadingDialog != null) {
			pdfLoadingDialog.dismiss();
			pdfLoadingDialog = null;
		}
		if (pdfWarningDialog != null) {
			pdfWarningDialog.dismiss();
			pdfWarningDialog = null;
		}
		dismissEasySetupStatus();
		hideEcoModeChange();
	}

	/**
	 * Puts the printer row into one of three states: searching (spinner and search text), printers
	 * known (checkmark and selected text) or nothing found (not-found mark). The early return
	 * while searching skips the icon, name and eco updates.
	 */
	private void refreshPrinterView() {
		if (rootView == null) return;

		String printerName = getPrinterName();
		MainActivity.Printer printer = getPrinter(getCurrentPrinterIndex());

		ImageView selectDirect = (ImageView) rootView.findViewById(R.id.iv_select_direct);
		if (searchPrinter.isSearching()) {
			Log2.debug("MainFragment", "@@@@@@@@@@@@ searching");
			checkmarkImage.setVisibility(View.INVISIBLE);
			searchProgress.setVisibility(View.VISIBLE);
			notFoundMark.setVisibility(View.INVISIBLE);
			selectPrinterText.setText(R.string.search_printer);
			printerNameText.setText(R.string.add_new_printer);
			printerNameLayout.setBackgroundResource(R.drawable.kodak_selectable_textview);
			selectDirect.setVisibility(View.INVISIBLE);
			return;
		}
		int imageId = 0;
		if (printer != null) {
			imageId = printer.getIconRes();
		}
		// Zero means no printer or no icon resource, and the previous image is kept.
		if (imageId != 0) {
			printerImage.setImageResource(imageId);
		}

		if (printerName == null) {
			printerNameText.setText(R.string.add_new_printer);
			printerNameLayout.setBackgroundResource(R.drawable.kodak_selectable_textview);
			selectDirect.setVisibility(View.INVISIBLE);

			// updatePrinterName only re-applies applyPrinterLayout for the current printer, which
			// does nothing when there is none.
			updatePrinterName();
		} else {
			printerNameText.setText(printerName);
			printerNameLayout.setBackgroundResource(0);
			selectDirect.setVisibility(View.INVISIBLE);
		}
		if (getItemCount() != 0) {
			checkmarkImage.setVisibility(View.VISIBLE);
			searchProgress.setVisibility(View.INVISIBLE);
			notFoundMark.setVisibility(View.INVISIBLE);
			selectPrinterText.setText(R.string.selected_printer);

			updatePrinterName();
		} else {
			// The searching case already returned above, so this choice mostly rests on
			// AppState.isSaved().
			if (!searchPrinter.isSearching() &&
					!AppState.isSaved()) {
				checkmarkImage.setVisibility(View.INVISIBLE);
				searchProgress.setVisibility(View.INVISIBLE);
				notFoundMark.setVisibility(View.VISIBLE);
				selectPrinterText.setText(R.string.undefine_printer);
			} else {
				checkmarkImage.setVisibility(View.INVISIBLE);
				searchProgress.setVisibility(View.VISIBLE);
				notFoundMark.setVisibility(View.INVISIBLE);
				selectPrinterText.setText(R.string.search_printer);
			}
		}

		updateEcoModeDisplay();
	}

	private void showSsidSelectDialog() {
		Log2.debug("MainFragment", "ssidSelectDialog() called.");
		// The adapter is rebuilt from the current ssidList on every call, but the builder is
		// created only once and the dialog only when none exists.
		String[] ssidListArray = ssidList.toArray(new String[0]);
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(activity, android.R.layout.simple_expandable_list_item_1, ssidListArray);
		ssidListView.setAdapter(adapter);
		ssidListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log2.debug("MainFragment", "select SSID(" + position + ") : " + ssidList.get(position));
				// Choosing a row hands that SSID to SearchPrinter and closes the dialog.
				searchPrinter.setSsid(ssidList.get(position));
				ssidDialog.dismiss();
			}
		});

		if (ssidDialogBuilder == null) {
			ssidDialogBuilder = new AlertDialog.Builder(activity);
			ssidDialogBuilder.setTitle(R.string.printer_select);
			// The positive button, labelled cancel, abandons the choice: it marks AppState
			// connected, clears setting 15 and the message, stops the search, and when an easy
			// setup SSID is stored posts code 10 after 500 ms to start a new search.
			ssidDialogBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppState.setConnected(true);
					SettingsManager2.getInstance().saveBoolean(15, false);
					showMessage((String) null);
					startScan();
					searchPrinter.stopSearch();
					// getEasySetupSsid must not return null here, because equals is called on its
					// result.
					if (!AppState.getEasySetupSsid().equals("")) {
						delayHandler = new Handler();
						delayedRunnable = new Runnable() {
							@Override
							public void run() {
								if (delayHandler != null) {
									delayHandler.removeCallbacks(delayedRunnable);
								}
								Message msg = Message.obtain();
								msg.what = 10;
								sendToHandler(msg);
							}
						};
						delayHandler.postDelayed(delayedRunnable, 500);
					}
					ssidDialog.dismiss();
				}
			});

			ssidDialogBuilder.setView(ssidListView);
		}
		if (ssidDialog == null) {
			// A view can have only one parent, so the list is detached from the previous dialog
			// before a new dialog is built around it.
			if (ssidListView.getParent() != null) {
				((ViewGroup) ssidListView.getParent()).removeView(ssidListView);
			}
			ssidDialog = ssidDialogBuilder.create();
		}

		if (ssidDialog != null) {
			ssidDialog.show();
		}
	}

	/**
	 * Only fills printerListView with an adapter and an item listener; the dialog is created and
	 * shown by the printer name click. onCreateView also calls it to prepare the list, and it does
	 * nothing when there are no printers.
	 */
	private void showPrinterListDialog() {
		if (activity.getPrinterCount() < 1) {
			return;
		}
		String[] printerNames = getPrinterNames();
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(activity,
				R.layout.check_mark_list_dialog,
				printerNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				getPrinterNames();
				CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);

				// Each row is scaled by getScale(); defaultTextSize is the printer name size plus
				// 8 px, so the rows match the enlarged printer name.
				float defaultSize = (defaultTextSize != 0.0F) ? defaultTextSize : v.getTextSize();
				v.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize * getScale());

				// The check mark follows MainActivity's selected index, not the list's own
				// selection.
				if (position == MainActivity.getSelectedPrinterIndex()) {
					v.setCheckMarkDrawable(R.drawable.checkmark_list);
				} else {
					v.setCheckMarkDrawable(R.drawable.checkmark_list_none);
				}
				return v;
			}
		};
		printerListView.setAdapter(adapter2);

		// -1 means no printer is selected, so the list starts at the top.
		if (getCurrentPrinterIndex() == -1) {
			printerListView.setSelection(0);
		} else {
			printerListView.setSelection(getCurrentPrinterIndex());
		}

		printerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (activity.getPrinterCount() != position) {
					// Before switching printers, NpaCommand's queue is cleared and the manager is
					// started if it is stopped.
					if (easySetupManager != null) {
						easySetupManager.clearCommandQueue();
					}
					if (easySetupManager != null && !easySetupManager.isRunning()) {
						easySetupManager.start();
					}

					activity.selectPrinter(position);

					refreshPrinterView();
					if (getCurrentPrinterIndex() != -1) {
						MainActivity.Printer currentPrinter = getPrinter(getCurrentPrinterIndex());
						showMessage(currentPrinter.getIp());
					} else {
						showMessage((String) null);
					}
					// -1 shows the first eco string with every eco icon off.
					updateEcoModeText(-1);
					// isPaused here refreshes the ink images and status text for the newly
					// selected printer.
					isPaused();

					printerListDialog.dismiss();
				}
			}
		});
	}

	/**
	 * True only when not searching, a printer and its name are known and PrintJob has queued jobs;
	 * several click paths then post code 101 to open the job list instead of their own screen.
	 */
	private boolean shouldShowJobList() {
		SearchPrinter searchPrinter = SearchPrinter.getInstance();
		String printerName = getPrinterName();
		MainActivity.Printer printer = getPrinter(getCurrentPrinterIndex());
		boolean result = false;
		if (searchPrinter != null &&
				printJob != null &&
				!searchPrinter.isSearching() &&
				printer != null &&
				printerName != null &&
				printJob.getJobCount() > 0) {
			Log2.debug("MainFragment", "Detect: need show JobList2Fragment");
			result = true;
		}
		return result;
	}

	/**
	 * Asks the location settings client whether device settings satisfy a balanced-power request,
	 * with setAlwaysShow(true). On success the listener posts the parked pendingRequestWhat; when
	 * the problem can be resolved it starts the system dialog with request code 200.
	 */
	private void requestLocationSetting2() {
		Log2.debug("MainFragment", "requestLocationSetting() called.");
		locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.setAlwaysShow(true)
				.addLocationRequest(locationRequest);
		locationSettingsRequest = builder.build();

		locationSettingsTask = LocationServices.getSettingsClient(activity).checkLocationSettings(locationSettingsRequest);
		locationSettingsTask.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
			@Override
			public void onComplete(Task<LocationSettingsResponse> task) {
				Log2.debug("MainFragment", "LocationSettingsResponse.onComplete() called.");

				Message msg = Message.obtain();
				// The parked code is taken and cleared before the outcome is known, and restored
				// only when a resolution is started.
				msg.what = pendingRequestWhat;
				pendingRequestWhat = 0;
				AppState.setPermissionRequesting(false);
				try {
					locationSettingsTask.getResult(ApiException.class);
					Log2.debug("MainFragment", "LocationSettings is Enabled.");
					// With nothing parked this sends what 0, which the handler's switch ignores.
					sendToHandler(msg);
				} catch (ApiException exception) {
					// 6: the user can resolve the settings in a system dialog
					if (exception.getStatusCode() == 6) {
						try {
							// Request code 200 is the one onActivityResult handles for this
							// resolution; the requesting flag and the parked code are set again
							// before starting it.
							AppState.setPermissionRequesting(true);
							pendingRequestWhat = msg.what;
							((ResolvableApiException) exception).startResolutionForResult(activity, 200);
							return;
						} catch (IntentSender.SendIntentException | ClassCastException ignored) {
						}
					}
					// If the resolution cannot be started, control reaches this log with
					// pendingRequestWhat and the requesting flag still set from the lines above.
					Log2.debug("MainFragment", "LocationSettings is Disabled.");
				}
			}
		});
	}

	/**
	 * Steps to the next eco mode: the current mode comes from setting 28, and when the printer has
	 * a support level, a non-cancelable spinner appears and command 19 is queued with the next
	 * mode. Example: at level 3 modes run 0, 1, 2, 3, 0; at level 2, mode 2 wraps to 0.
	 */
	private void startEcoModeChange() {
		int selectMode = SettingsManager2.getInstance().getInt(28);
		// getSupportLevel is called on the current printer without a null check.
		int maxMode = getPrinter(getCurrentPrinterIndex()).getSupportLevel();

		// The dialog field acts as a busy flag, so a second tap while a change is pending does
		// nothing; a stored mode of -1 also blocks the change.
		if (maxMode != 0 && selectMode != -1 && changingEcoModeDialog == null) {
			Resources r = getResources();
			changingEcoModeDialog = new ProgressDialog(activity);
			changingEcoModeDialog.setMessage(r.getText(R.string.changing_message));
			changingEcoModeDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			changingEcoModeDialog.setCancelable(false);
			changingEcoModeDialog.show();

			changingEcoModeTimer = new Timer();
			// After 30 seconds the TimerTask runs hideEcoModeChange on the Timer's own thread,
			// closing the spinner even when no mode change event arrived.
			changingEcoModeTimer.schedule(
					new TimerTask() {
						@Override
						public void run() {
							hideEcoModeChange();
						}
					},
					30000L
			);

			int nextMode = selectMode < maxMode ? selectMode + 1 : 0;
			easySetupManager.queueNumericCommand(19, nextMode, getErrorMessage());
		}
	}

	/**
	 * Each part is checked for null first, so repeated calls do nothing; the timer reference is
	 * copied to a local so cancel and the clearing act on the same Timer.
	 */
	private void hideEcoModeChange() {
		if (changingEcoModeDialog != null) {
			if (changingEcoModeDialog.isShowing()) {
				changingEcoModeDialog.dismiss();
			}
			changingEcoModeDialog = null;
		}

		Timer t = changingEcoModeTimer;
		if (t != null) {
			t.cancel();
			changingEcoModeTimer = null;
		}
	}

	private boolean canWriteExternalStorage() {
		return AppUtils.isExternalStorageWritable();
	}

	private boolean canReadExternalStorage() {
		return AppUtils.isExternalStorageReadable();
	}

	/** Fills the custom buttons and returns the index of the last used one. */
	private int setupCustomButtons(MainActivity.Printer printerModel) {
		if (printerModel == null ||
				customButtonIds == null ||
				customButtonIcons == null ||
				customButtonLabels == null) {
			return -1;
		}

		// Slot 0 is always photo print; copy takes slot 1 only when the printer has it, and the
		// two scan buttons follow. Example: without copy the order is print, scan document, scan
		// photo at indices 0 to 2 and slot 3 is hidden.
		customButtonIds[0] = R.string.photo_print;
		customButtons[0].setVisibility(View.VISIBLE);
		customButtonIcons[0].setImageResource(R.drawable.icon_print);
		customButtonLabels[0].setText(customButtonIds[0]);

		int index;
		if (printerModel.hasCopyFeature()) {
			customButtonIds[1] = R.string.copy;
			customButtons[1].setVisibility(View.VISIBLE);
			customButtonIcons[1].setImageResource(R.drawable.icon_copy);
			customButtonLabels[1].setText(customButtonIds[1]);
			index = 1;
		} else {
			index = 0;
		}

		index++;
		customButtonIds[index] = R.string.scan_document;
		customButtons[index].setVisibility(View.VISIBLE);
		customButtonIcons[index].setImageResource(R.drawable.icon_scandoc);
		customButtonLabels[index].setText(customButtonIds[index]);

		index++;
		customButtonIds[index] = R.string.scan_photo;
		customButtons[index].setVisibility(View.VISIBLE);
		customButtonIcons[index].setImageResource(R.drawable.icon_scanpic);
		customButtonLabels[index].setText(customButtonIds[index]);

		// Unused slots get id 0, so ClickListener maps them to no action, and they are hidden with
		// their icon and label cleared.
		for (int unused = index + 1; unused < customButtonIds.length; unused++) {
			customButtonIds[unused] = 0;
			customButtons[unused].setVisibility(View.GONE);
			customButtons[unused].destroyDrawingCache();
			customButtonIcons[unused].setImageDrawable(null);
			customButtonIcons[unused].destroyDrawingCache();
			customButtonLabels[unused].setText("");
		}
		return index;
	}

	/**
	 * The saved mode from setting 28 is shown only when idle: not searching, AppState.isSaved()
	 * false and printers known; otherwise the default text with every icon off.
	 */
	private void updateEcoModeDisplay() {
		SettingsManager2 sharedPreference = SettingsManager2.getInstance();
		if (sharedPreference == null) return;
		if (searchPrinter == null) return;

		int ecomodeValue = sharedPreference.getInt(28);
		if (!searchPrinter.isSearching() &&
				!AppState.isSaved() &&
				getItemCount() != 0) {
			updateEcoModeText(ecomodeValue);
		} else {
			updateEcoModeText(-1);
		}
	}

	/**
	 * Re-applies the layout for the current printer; the printer name text is set elsewhere.
	 */
	private void updatePrinterName() {
		applyPrinterLayout(getPrinter(getCurrentPrinterIndex()));
	}

	/**
	 * With no printer selected, the buttons are laid out from a locally built Printer whose third
	 * constructor argument comes from setting 25.
	 */
	private void initHomeScrollButtons() {
		int layoutType = SettingsManager2.getInstance().getInt(25);
		Log2.debug("MainFragment", "initHomeScrollBtnDisplay() called.");
		applyPrinterLayout(activity.new Printer("Dummy", "127.0.0.1", layoutType, "1234567890"));
	}

	/**
	 * Shows an indeterminate, non-cancelable progress dialog with its own timeout; a second call
	 * while one is open returns at once.
	 */
	private void showEasySetupStatusDialog() {
		Log2.debug("MainFragment", "call showGetEasySetupStatusDialog()");

		if (easySetupProgressDialog != null) {
			Log2.debug("MainFragment", "This dialog is already displayed.");
			return;
		}

		easySetupProgressDialog = new ProgressDialog(activity);
		easySetupProgressDialog.setIndeterminate(true);
		easySetupProgressDialog.setMessage(activity.getResources().getText(R.string.easysetup_status_get));
		easySetupProgressDialog.setCancelable(false);
		easySetupProgressDialog.show();

		// The timeout is 20 s plus 200 ms per command still pending in NpaCommand. Example: 5
		// pending commands give 1000 + 20000 = 21000 ms; on timeout setQuality(2) is called and
		// code 24 is posted.
		final long offsetMs = (easySetupManager != null ? easySetupManager.getPendingCount() : 0) * 200;
		Log2.debug("MainFragment", "Set timeout offset = "
				+ String.valueOf(offsetMs) + " [ms]");
		// The task keeps the Timer in a local so it can cancel itself, and clears easySetupTimer
		// so dismissEasySetupStatus does not cancel it a second time.
		final Timer timer = new Timer();
		easySetupTimer = timer;
		easySetupTimer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						Log2.error("MainFragment", "Get EasySetup status timeout error.");
						easySetupTimer = null;
						setQuality(2);
						Message msg = Message.obtain();
						msg.what = 24;
						sendToHandler(msg);
					}
				},
				offsetMs + 20000L
		);
	}

	/**
	 * Either half may already be gone: the dialog and the timer are each checked and cleared on
	 * their own, with the timer copied to a local first.
	 */
	private void dismissEasySetupStatus() {
		if (easySetupProgressDialog != null) {
			easySetupProgressDialog.dismiss();
			easySetupProgressDialog = null;
		}

		Timer t = easySetupTimer;
		if (t != null) {
			t.cancel();
			easySetupTimer = null;
		}
	}

	/**
	 * Shows the connection-complete message and closes it after 4 s through delayHandler; the
	 * easySetupDialog field blocks a second copy while it is open.
	 */
	private void showEasySetupConnectOkDialog2() {
		Log2.debug("MainFragment", "call showEasySetupConnectOkDialog()");
		if (easySetupDialog != null) {
			Log2.debug("MainFragment", "This dialog is already displayed.");
			return;
		}

		// rootView is null after releaseResources, so the layout is inflated again only to supply
		// a parent for the custom_alert view.
		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.fragment_main,
					container,
					false
			);
		}
		ViewGroup root = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
		View view = inflater.inflate(R.layout.custom_alert, root);
		TextView tv = (TextView) view.findViewById(R.id.message);
		tv.setText(R.string.easy_setup_connection_complete);

		easySetupDialog =
				new AlertDialog.Builder(activity)
						.setView(view)
						.setCancelable(false)
						.show();

		delayHandler = new Handler();
		delayedRunnable = new Runnable() {
			@Override
			public void run() {
				if (delayHandler != null) {
					delayHandler.removeCallbacks(delayedRunnable);
				}

				if (easySetupDialog != null) {
					easySetupDialog.dismiss();
					easySetupDialog = null;
				}
			}
		};
		delayHandler.postDelayed(delayedRunnable, 4000);
	}

	/**
	 * Stays open until OK is pressed; the button only clears the field, and the dialog closes
	 * itself.
	 */
	private void showEasySetupConnectNgDialog2() {
		Log2.debug("MainFragment", "call showEasySetupConnectNgDialog()");

		if (easySetupDialog != null) {
			Log2.debug("MainFragment", "This dialog is already displayed.");
			return;
		}

		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.fragment_main,
					container,
					false
			);
		}
		ViewGroup root = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
		View view = inflater.inflate(R.layout.custom_alert, root);
		TextView tv = (TextView) view.findViewById(R.id.message);
		tv.setText(R.string.easy_setup_connection_ng);

		easySetupDialog =
				new AlertDialog.Builder(activity)
						.setView(view)
						.setCancelable(false)
						.setNegativeButton(
								R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										easySetupDialog = null;
									}
								}).show();
	}

	/**
	 * Next clears the field and opens HowToConnectFragment; Cancel has no listener and does not
	 * clear easySetupDialog.
	 */
	private void showHowToConnectDialog2() {
		Log2.debug("MainFragment", "call showHowToConnectDialog()");

		if (easySetupDialog != null) {
			Log2.debug("MainFragment", "This dialog is already displayed.");
			return;
		}

		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.fragment_main,
					container,
					false
			);
		}
		ViewGroup root = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
		View view = inflater.inflate(R.layout.custom_alert, root);

		TextView title = (TextView) view.findViewById(R.id.title);
		TextView message = (TextView) view.findViewById(R.id.message);

		float defaultSize = message.getTextSize();

		title.setText(R.string.howtoconnect_title);
		// The title is drawn at 1.25 times the message text size, for example 40 px for a 32 px
		// message.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultSize * 1.25));
		message.setText(R.string.howtoconnect_notfound_msg);
		message.setGravity(Gravity.LEFT);

		easySetupDialog =
				new AlertDialog.Builder(activity)
						.setView(view)
						.setCancelable(false)
						.setNegativeButton(
								R.string.cancel,
								null)
						.setPositiveButton(
								R.string.next,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										easySetupDialog = null;
										startFragment(HowToConnectFragment.class, null);
									}
								}).show();
	}

	/**
	 * Both buttons record that alignment was requested, so requestAlignmentDialog stops posting
	 * code 25. Skip also queues command 48 when the printer is not available, sets page limit 3
	 * and opens EasySetupSkipFragment; Next opens CartridgeSetupFragment.
	 */
	private void showAlignmentRequestDialog2() {
		Log2.debug("MainFragment", "call showAlignmentRequestDialog()");
		if (alignmentDialog != null) {
			Log2.debug("MainFragment", "This dialog is already displayed.");
			return;
		}

		alignmentDialog =
				new AlertDialog.Builder(activity)
						.setMessage(R.string.alignment_request_message)
						.setTitle(R.string.alignment_request_title)
						.setCancelable(false)
						.setNegativeButton(
								R.string.easy_setup_skip,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										alignmentDialog = null;
										if (!AppState.isAlignmentRequested()) {
											AppState.setAlignmentRequested(true);
										}
										MainActivity.Printer printerModel = getPrinter(getCurrentPrinterIndex());
										if (printerModel != null && !printerModel.isAvailable()) {
											Log2.debug("MainFragment", "Send NPA cmd of Alignment complete.");
											easySetupManager.queueCommand(48, getErrorMessage());
										}
										AppState.setPageLimit(3);
										startFragment(EasySetupSkipFragment.class, null);
									}
								})
						.setPositiveButton(
								R.string.next,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										alignmentDialog = null;
										if (!AppState.isAlignmentRequested()) {
											AppState.setAlignmentRequested(true);
										}
										startFragment(CartridgeSetupFragment.class, null);
									}
								})
						.show();
	}

	/**
	 * Shown below API 21; OK clears the field and AppState's picked URI.
	 */
	private void showPdfNotSupportDialog2() {
		Log2.debug("MainFragment", "call showPdfNotSupportDialog()");
		if (pdfWarningDialog != null) {
			Log2.debug("MainFragment", "This dialog is already displayed.");
			return;
		}

		pdfWarningDialog =
				new AlertDialog.Builder(activity)
						.setMessage(R.string.printdocument_warning_osversion)
						.setNegativeButton(
								R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										pdfWarningDialog = null;
										AppState.setPickedUri((String) null, (Uri) null);
									}
								}).show();
	}

	/**
	 * Built around a fresh fragment_wifilevel view bound by WifiLevelView; cancelling clears the
	 * field and clickBlocked so home clicks work again.
	 */
	private void showWifiLevelDialog2() {
		Log2.debug("MainFragment", "call showWifiLevelDialog()");

		if (wifiLevelDialog != null) {
			Log2.debug("MainFragment", "This dialog is already displayed.");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View view = inflater.inflate(R.layout.fragment_wifilevel, container, false);

		wifiLevelView.setWifiSpeed(getOrientation());
		builder.setView(wifiLevelView.bind(view));
		wifiLevelDialog = builder.create();
		wifiLevelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				wifiLevelDialog = null;
				clickBlocked = false;
			}
		});
		wifiLevelView.showDialog(wifiLevelDialog);
	}

	/**
	 * No leads to the never-ask dialog through code 28 when the vote manager has a previous notify
	 * time, and otherwise records no-thank-you; Yes posts code 27 for the agree dialog. Each step
	 * is checked again by isAllowFiveStarVoteDialog2 in the handler.
	 */
	private void showFiveStarVoteAchieveDialog2() {
		Log2.debug("MainFragment", "call showFiveStarVoteAchieveDialog()");

		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.fragment_main,
					container,
					false
			);
		}
		ViewGroup root = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
		View view = inflater.inflate(R.layout.custom_alert, root);
		TextView tv = (TextView) view.findViewById(R.id.message);
		tv.setText(R.string.five_star_vote_message1);

		fiveStarVoteDialog =
				new AlertDialog.Builder(activity)
						.setView(view)
						.setCancelable(false)
						.setNegativeButton(
								R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										// The field is cleared after posting, but the handler runs
										// later, so the next dialog still passes the not-showing
										// check because this one has closed by then.
										if (voteManager != null
												&& voteManager.getPrevNotifyTime2() != 0L) {
											Message msg = Message.obtain();
											msg.what = 28;
											sendToHandler(msg);
										} else if (voteManager != null) {
											voteManager.setNoThankYou2();
										}
										fiveStarVoteDialog = null;
									}
								})
						.setPositiveButton(
								R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										Message msg = Message.obtain();
										msg.what = 27;
										sendToHandler(msg);
										fiveStarVoteDialog = null;
									}
								}).show();
	}

	/**
	 * No records no-thank-you and Yes opens the vote page through the manager; both clear the
	 * field.
	 */
	private void showFiveStarVoteAgreeDialog2() {
		Log2.debug("MainFragment", "call showFiveStarVoteAgreeDialog()");

		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.fragment_main,
					container,
					false
			);
		}
		ViewGroup root = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
		View view = inflater.inflate(R.layout.custom_alert, root);
		TextView tv = (TextView) view.findViewById(R.id.message);
		tv.setText(R.string.five_star_vote_message2);

		fiveStarVoteDialog =
				new AlertDialog.Builder(activity)
						.setView(view)
						.setCancelable(false)
						.setNegativeButton(
								R.string.five_star_vote_no_btn,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										if (voteManager != null) {
											voteManager.setNoThankYou2();
										}
										fiveStarVoteDialog = null;
									}
								})
						.setPositiveButton(
								R.string.five_star_vote_yes_btn,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										if (voteManager != null) {
											voteManager.showVoteWebPage2();
										}
										fiveStarVoteDialog = null;
									}
								}).show();
	}

	/**
	 * Closing with the checkbox ticked records never-ask, otherwise no-thank-you.
	 */
	private void showFiveStarVoteNeverAskDialog2() {
		Log2.debug("MainFragment", "call showFiveStarVoteNeverAskDialog()");

		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.fragment_main,
					container,
					false
			);
		}
		ViewGroup root = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
		View view = inflater.inflate(R.layout.custom_alert, root);
		TextView tv = (TextView) view.findViewById(R.id.message);
		tv.setText(R.string.five_star_vote_message3);
		tv.setGravity(Gravity.LEFT);
		// Declared final so the close listener can read its checked state.
		final CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
		cb.setVisibility(View.VISIBLE);

		fiveStarVoteDialog =
				new AlertDialog.Builder(activity)
						.setView(view)
						.setCancelable(false)
						.setPositiveButton(
								R.string.close,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										if (cb.isChecked() && voteManager != null) {
											voteManager.setNeverAsk2();
										} else if (voteManager != null) {
											voteManager.setNoThankYou2();
										}
										fiveStarVoteDialog = null;
									}
								}).show();
	}

	/**
	 * errorDialog is the guard: while it is set no second dialog is built. DialogController binds
	 * the views and shows the dialog, and callers close it through the controller before clearing
	 * the field.
	 */
	private void showErrorFragmentDialog8() {
		Log2.debug("MainFragment", "showErrorFragmentDialog() called.");
		if (errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View view = inflater.inflate(R.layout.fragment_error, container, false);
			builder.setView(dialogController.bindViews(view));
			errorDialog = builder.create();
			dialogController.showDialog(errorDialog);
		} else {
			Log2.debug("MainFragment", "This dialog is already displayed.");
		}
	}

	/**
	 * Allows the vote prompt only when resumed and idle: no other tracked dialog showing,
	 * controller state 0, no search, no queued print job, a network that is not reported
	 * disconnected and page count other than 2.
	 */
	private boolean isAllowFiveStarVoteDialog2() {
		Log2.debug("MainFragment", "call isAllowFiveStarVoteDialog()");
		if (activity == null || !resumed) return false;
		if (fiveStarVoteDialog != null && fiveStarVoteDialog.isShowing()) return false;
		if (dialogController != null && dialogController.getState() != 0) return false;
		if (searchPrinter == null) return false;
		if (searchPrinter.isSearching()) return false;
		if (printerListDialog != null && printerListDialog.isShowing()) return false;
		if (ssidDialog != null && ssidDialog.isShowing()) return false;
		if (easySetupDialog != null && easySetupDialog.isShowing()) return false;
		if (alignmentDialog != null && alignmentDialog.isShowing()) return false;
		if (printJob != null && printJob.getJobCount() != 0) return false;
		if (changingEcoModeDialog != null && changingEcoModeDialog.isShowing()) return false;
		if (pdfLoadingDialog != null && pdfLoadingDialog.isShowing()) return false;
		if (pdfWarningDialog != null && pdfWarningDialog.isShowing()) return false;
		ConnectivityManager cm =
				(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A null active network passes this check; only a known but disconnected network blocks
		// the prompt.
		if (activeNetwork != null && !activeNetwork.isConnected()) return false;
		if (getPageCount() == 2) return false;
		Log2.debug("MainFragment", "Result: AllowFiveStarVoteDialog");
		return true;
	}

	/**
	 * Loads the PDF named by AppState through PdfLoader on API 21 and later, and otherwise shows
	 * the unsupported-version dialog. Outcomes arrive two ways, as startLoad's immediate status
	 * and through the listener's onError, and both map 1 or 2 to code 32, 4 to 33 and other
	 * failures to 31.
	 */
	private void openPdfUrl() {
		String uriString = AppState.getPdfUrl();
		if (uriString == null) {
			return;
		}

		Log2.debug("MainFragment", "PDF Open() : OS Version = " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= 21) {
			Log2.debug("MainFragment", "printPdfUrl : " + uriString);

			PdfLoader manager = PdfLoader.getInstance();
			manager.setListener(new PdfLoader.PdfLoadListener() {

				@Override
				public void onProgress(float progress) {
					Log2.debug("MainFragment", "PDF Loading... " + progress + "%");
				}

				@Override
				public void onError(int status) {
					Message msg = Message.obtain();
					switch (status) {
						// In the listener, status 0 posts code 30, whose handler opens
						// DocumentPrintFragment.
						case 0:
							msg.what = 30;
							break;
						case 1:
						case 2:
							msg.what = 32;
							break;
						case 4:
							msg.what = 33;
							break;
						default:
							msg.what = 31;
							break;
					}
					sendToHandler(msg);

					// The URL is cleared after any listener status, so a later onCreateView does
					// not open it again.
					AppState.setPdfUrl((String) null);
				}
			});

			// While a load is running, its path is kept and only the listener is replaced.
			if (!manager.isLoading()) {
				manager.setPdfPath(uriString);
				int status = manager.startLoad();

				Message msg = Message.obtain();
				switch (status) {
					case 0:
						// 0 means loading started; the outcome then comes through the listener.
						return;
					case 1:
					case 2:
						msg.what = 32;
						break;
					case 4:
						msg.what = 33;
						break;
					default:
						msg.what = 31;
						break;
				}
				sendToHandler(msg);
			}
		} else {
			showPdfNotSupportDialog2();
		}
	}

	/**
	 * Level 2 shows two icons with 7 px top and bottom margins, level 3 three icons with 2 px; any
	 * other level hides the whole eco row. The same LayoutParams object is set on all three icons.
	 */
	private void setEcoIconMargins(int layoutType) {
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) ecoIcon1.getLayoutParams();
		int verticalMargin;

		switch (layoutType) {
			case 2:
				ecoIcon1.setVisibility(View.VISIBLE);
				ecoIcon2.setVisibility(View.VISIBLE);
				ecoIcon3.setVisibility(View.GONE);
				verticalMargin = 7;
				break;
			case 3:
				ecoIcon1.setVisibility(View.VISIBLE);
				ecoIcon2.setVisibility(View.VISIBLE);
				ecoIcon3.setVisibility(View.VISIBLE);
				verticalMargin = 2;
				break;
			default:
				ecoModeLayout.setVisibility(View.GONE);
				return;
		}
		marginLayoutParams.setMargins(marginLayoutParams.leftMargin, verticalMargin, marginLayoutParams.rightMargin, verticalMargin);
		ecoIcon1.setLayoutParams(marginLayoutParams);
		ecoIcon2.setLayoutParams(marginLayoutParams);
		ecoIcon3.setLayoutParams(marginLayoutParams);
		ecoModeLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Mode n shows ecoModeStrings[n+1] with n icons lit for n from 0 to 3; -1 or any other value
	 * shows ecoModeStrings[0] with every icon off. Only mode 3 returns early, so every other case
	 * reaches the last line that turns the third icon off.
	 */
	private void updateEcoModeText(int value) {
		switch (value) {
			case 0:
				ecoModeText.setText(ecoModeStrings[1]);
				ecoIcon1.setImageResource(R.drawable.ecoled_off);
				ecoIcon2.setImageResource(R.drawable.ecoled_off);
				break;
			case 1:
				ecoModeText.setText(ecoModeStrings[2]);
				ecoIcon1.setImageResource(R.drawable.ecoled_on);
				ecoIcon2.setImageResource(R.drawable.ecoled_off);
				break;
			case 2:
				ecoModeText.setText(ecoModeStrings[3]);
				ecoIcon1.setImageResource(R.drawable.ecoled_on);
				ecoIcon2.setImageResource(R.drawable.ecoled_on);
				break;
			case 3:
				ecoModeText.setText(ecoModeStrings[4]);
				ecoIcon1.setImageResource(R.drawable.ecoled_on);
				ecoIcon2.setImageResource(R.drawable.ecoled_on);
				ecoIcon3.setImageResource(R.drawable.ecoled_on);
				return;
			default:
				ecoModeText.setText(ecoModeStrings[0]);
				ecoIcon1.setImageResource(R.drawable.ecoled_off);
				ecoIcon2.setImageResource(R.drawable.ecoled_off);
				break;
		}

		ecoIcon3.setImageResource(R.drawable.ecoled_off);
	}

	/**
	 * Shown when a permission is denied and no rationale is to be shown; request codes 100, 101
	 * and 102 pick the location, storage and contacts-with-storage messages, and any other code
	 * logs an error.
	 */
	private void showReqPermissionManualDialog2(int permissionId) {
		Log2.debug("MainFragment", "call showReqPermissionManualDialog()");

		if (permissionDialog != null) {
			Log2.debug("MainFragment", "This dialog is already displayed.");
			return;
		}

		int msgId;

		switch (permissionId) {
			case 100:
				msgId = R.string.req_pms_location_msg;
				break;

			case 101:
				msgId = R.string.req_pms_storage_msg;
				break;

			case 102:
				msgId = R.string.req_pms_contacts_storage_msg;
				break;

			default:
				Log2.error("MainFragment", "Bad arguments.(requestCode)");
				msgId = R.string.nostr;
				break;
		}

		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.fragment_main,
					container,
					false
			);
		}
		ViewGroup root = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
		View view = inflater.inflate(R.layout.custom_alert, root);
		TextView tv = (TextView) view.findViewById(R.id.message);
		tv.setText(msgId);

		permissionDialog =
				new AlertDialog.Builder(activity)
						.setView(view)
						.setCancelable(false)
						.setPositiveButton(
								R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										permissionDialog = null;
									}
								}).show();
	}

	/**
	 * Codes 32 and 33 pick the oversize and file-locked messages, anything else the generic open
	 * error; OK finishes the whole activity.
	 */
	private void showPdfWarningDialog2(int what) {
		Log2.debug("MainFragment", "call showPdfWarningDialog()");
		if (pdfWarningDialog != null) {
			Log2.debug("MainFragment", "This dialog is already displayed.");
			return;
		}

		int msgId;

		switch (what) {
			case 32:
				msgId = R.string.printdocument_oversize_message;
				break;

			case 33:
				msgId = R.string.printdocument_filelocked_message;
				break;

			default:
				msgId = R.string.printdocument_open_error_message;
				break;
		}

		pdfWarningDialog =
				new AlertDialog.Builder(activity)
						.setMessage(msgId)
						.setPositiveButton(activity.getResources().getText(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										pdfWarningDialog = null;
										activity.finish();
									}
								}).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log2.debug("MainFragment", "onCreateView called.");

		System.gc();

		activity = getMainActivity();
		printerListFlag = false;
		pendingRequestWhat = 0;

		showCallView();
		SettingsManager2.getInstance();

		voteManager = FiveStarVoteManager.getInstance();

		setProgressBar(true);

		// Search callbacks post codes: 11 on timeout, 6 with the SSID list stored in ssidList, 7
		// when a printer was found and 8 when none was.
		searchPrinter = SearchPrinter.getInstance();
		searchPrinter.setCallback(new SearchPrinter.SearchCallback() {
			@Override
			public void onTimeout() {
				Message msg = Message.obtain();
				msg.what = 11;
				sendToHandler(msg);
				setLoading(true);
			}

			@Override
			public void onSsidList(ArrayList<String> result) {
				ssidList = result;
				Message msg = Message.obtain();
				msg.what = 6;
				sendToHandler(msg);
			}

			@Override
			public void onResult(boolean isFoundPrinter) {
				// The search is stopped before posting, so the handler sees isSearching() false
				// when it runs.
				SearchPrinter.getInstance().stopSearch();

				Message msg = Message.obtain();
				msg.what = isFoundPrinter ? 7 : 8;
				sendToHandler(msg);

				setLoading(true);
			}
		});

		this.inflater = inflater;
		this.container = container;

		// npaCallback is added here and removed in onDestroy; the manager is started if it is not
		// already running.
		easySetupManager = NpaCommand.getInstance();
		easySetupManager.addCallback(npaCallback);
		if (easySetupManager != null && !easySetupManager.isRunning()) {
			easySetupManager.start();
		}

		dialogController = DialogController.getInstance();
		dialogController.setListener(dialogListener);

		wifiLevelView = WifiLevelView.getInstance();

		errorHelper = DialogController.getInstance();
		rootView = inflater.inflate(R.layout.fragment_main, container, false);
		// Two separate list views from the same layout back the printer list dialog and the SSID
		// dialog.
		printerListView = (ListView) inflater.inflate(R.layout.listviewbase, container, false);
		ssidListView = (ListView) inflater.inflate(R.layout.listviewbase, container, false);

		helpView = (LinearLayout) rootView.findViewById(R.id.ll_help_view);

		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);

		checkmarkImage = (ImageView) rootView.findViewById(R.id.iv_checkmark);
		searchProgress = (ProgressBar) rootView.findViewById(R.id.pb_search_printer);
		notFoundMark = (ImageView) rootView.findViewById(R.id.iv_notfound_mark);
		selectPrinterText = (TextView) rootView.findViewById(R.id.tv_selectprinter);

		// Any touch on the help overlay hides it 500 ms later; returning false leaves the touch
		// unconsumed.
		helpView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				delayHandler = new Handler();
				delayedRunnable = new Runnable() {
					@Override
					public void run() {
						if (delayHandler != null) {
							delayHandler.removeCallbacks(delayedRunnable);
						}

						if (helpView != null) {
							helpView.setVisibility(View.INVISIBLE);
						}
					}
				};
				delayHandler.postDelayed(delayedRunnable, 500);
				return false;
			}
		});

		// While help is visible the scroll view consumes its touches, so it does not scroll under
		// the overlay.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return helpView.getVisibility() == View.VISIBLE;
			}
		});

		// The starting status row uses the same three states as refreshPrinterView: printers
		// known, searching or saved, or nothing found.
		if (getItemCount() != 0) {
			checkmarkImage.setVisibility(View.VISIBLE);
			searchProgress.setVisibility(View.INVISIBLE);
			notFoundMark.setVisibility(View.INVISIBLE);
			selectPrinterText.setText(R.string.selected_printer);
			setProgressBar(false);
		} else {
			if (searchPrinter.isSearching() ||
					AppState.isSaved()) {
				checkmarkImage.setVisibility(View.INVISIBLE);
				searchProgress.setVisibility(View.VISIBLE);
				notFoundMark.setVisibility(View.INVISIBLE);
				selectPrinterText.setText(R.string.search_printer);
				setProgressBar(true);
			} else {
				checkmarkImage.setVisibility(View.INVISIBLE);
				searchProgress.setVisibility(View.INVISIBLE);
				notFoundMark.setVisibility(View.VISIBLE);
				selectPrinterText.setText(R.string.undefine_printer);
				setProgressBar(false);
			}
		}

		// The saved flag is cleared after it has chosen the starting status, so later refreshes
		// treat it as false unless it is set again.
		AppState.setSaved(false);

		// Column limit 4 is reset to 0 here; later branches act on limits 1, 2, 3 and 5.
		if (AppState.getColumnLimit() == 4) {
			AppState.setColumnLimit(0);
		}

		settingButton = (ImageView) rootView.findViewById(R.id.iv_setting_btn);

		printerNameLayout = (RelativeLayout) rootView.findViewById(R.id.rl_printer_name);

		printerImage = (ImageView) rootView.findViewById(R.id.iv_printer_img);
		printerNameButton = (ImageView) rootView.findViewById(R.id.iv_printer_name_btn);
		printerNameText = (TextView) rootView.findViewById(R.id.tv_printer_name);

		researchButton = (ImageView) rootView.findViewById(R.id.iv_research_btn);
		researchLayout = (FrameLayout) rootView.findViewById(R.id.fl_research_btn);
		monitorButton = (ImageView) rootView.findViewById(R.id.iv_monitor);

		inkLevelImage = (ImageView) rootView.findViewById(R.id.ink_level_image);
		inkColorImage = (ImageView) rootView.findViewById(R.id.ink_color_image);

		printJobLayout = (RelativeLayout) rootView.findViewById(R.id.rl_print_job);

		selectPrinterText = (TextView) rootView.findViewById(R.id.tv_selectprinter);
		inkLevelText = (TextView) rootView.findViewById(R.id.tv_inklevel);
		monitorStatusText = (TextView) rootView.findViewById(R.id.tv_monitor_status);

		// Each slot first gets a fresh detached view, then all four are replaced by the layout's
		// views, so no slot is left null unless a lookup finds nothing.
		customButtonIds = new int[customButtonLimit];
		customButtons = new ImageView[customButtonIds.length];
		customButtonLabels = new TextView[customButtonIds.length];
		customButtonIcons = new ImageView[customButtonIds.length];
		for (int i = 0; i < customButtonIds.length; i++) {
			customButtonIds[i] = 0;
			customButtons[i] = new ImageView(activity);
			customButtonLabels[i] = new TextView(activity);
			customButtonIcons[i] = new ImageView(activity);
		}

		customButtons[0] = (ImageView) rootView.findViewById(R.id.iv_custom_button1);
		customButtonLabels[0] = (TextView) rootView.findViewById(R.id.tv_custom_button1);
		customButtonIcons[0] = (ImageView) rootView.findViewById(R.id.iv_custom_1);

		customButtons[1] = (ImageView) rootView.findViewById(R.id.iv_custom_button2);
		customButtonLabels[1] = (TextView) rootView.findViewById(R.id.tv_custom_button2);
		customButtonIcons[1] = (ImageView) rootView.findViewById(R.id.iv_custom_2);

		customButtons[2] = (ImageView) rootView.findViewById(R.id.iv_custom_button3);
		customButtonLabels[2] = (TextView) rootView.findViewById(R.id.tv_custom_button3);
		customButtonIcons[2] = (ImageView) rootView.findViewById(R.id.iv_custom_3);

		customButtons[3] = (ImageView) rootView.findViewById(R.id.iv_custom_button4);
		customButtonLabels[3] = (TextView) rootView.findViewById(R.id.tv_custom_button4);
		customButtonIcons[3] = (ImageView) rootView.findViewById(R.id.iv_custom_4);

		ecoModeLayout = (LinearLayout) rootView.findViewById(R.id.ll_ecomode);

		jobCountText = (TextView) rootView.findViewById(R.id.tv_jobnum);
		ImageView jobCountIcon = (ImageView) rootView.findViewById(R.id.iv_jobnum);
		TextView printJobText = (TextView) rootView.findViewById(R.id.tv_printjob);

		ecoModeText = (TextView) rootView.findViewById(R.id.tv_ecomode_str);
		ecoIcon1 = (ImageView) rootView.findViewById(R.id.iv_ecoicon_1);
		ecoIcon2 = (ImageView) rootView.findViewById(R.id.iv_ecoicon_2);
		ecoIcon3 = (ImageView) rootView.findViewById(R.id.iv_ecoicon_3);

		ecoModeStrings = getResources().getStringArray(R.array.ecomode_str);

		// Three sizes come from the printer name text size: 8 px larger (held in paperWidth), the
		// same, and 2 px smaller, each multiplied by getScale() when applied. Example: a 30 px
		// base at scale 1.0 gives 38, 30 and 28 px.
		float paperWidth = printerNameText.getTextSize() + 8.0F;
		float normalFontSize = printerNameText.getTextSize();
		float smallFontSize = printerNameText.getTextSize() - 2.0F;

		defaultTextSize = paperWidth;
		TextView tv = (TextView) rootView.findViewById(R.id.tv_setting_info);
		TextView tv2 = (TextView) rootView.findViewById(R.id.tv_search_info);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * normalFontSize);
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * normalFontSize);

		printerNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * paperWidth);
		selectPrinterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * normalFontSize);
		inkLevelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * paperWidth);
		monitorStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalFontSize * getScale());

		for (int i = 0; i < customButtonIds.length; i++) {
			customButtonLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * paperWidth);
		}

		jobCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * smallFontSize);
		printJobText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFontSize * getScale());
		ecoModeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, paperWidth * getScale());

		// Registers the queue listener and shows the job count box only when jobs are queued.
		printJob = PrintJob.getInstance();
		printJob.setListener(printJobListener);
		int count = printJob.getJobCount();
		if (count == 0) {
			printJobLayout.setVisibility(View.INVISIBLE);
		} else {
			jobCountText.setText(String.valueOf(count));
			printJobLayout.setVisibility(View.VISIBLE);
		}

		updateEcoModeDisplay();
		// A single ClickListener serves every button and dispatches on the view id.
		ClickListener clicker = new ClickListener();
		printerNameButton.setOnClickListener(clicker);
		researchLayout.setOnClickListener(clicker);
		monitorButton.setOnClickListener(clicker);
		for (int i = 0; i < customButtonIds.length; i++) {
			customButtons[i].setOnClickListener(clicker);
		}
		printerNameLayout.setOnClickListener(clicker);
		printJobLayout.setOnClickListener(clicker);
		settingButton.setOnClickListener(clicker);
		ecoModeLayout.setOnClickListener(clicker);

		// fragmentHandler is created only below, so nothing in these calls may depend on posted
		// messages.
		refreshPrinterView();
		isPaused();
		showPrinterListDialog();
		clearScanImageCache();

		// With no current printer the layout comes from setting 25 through initHomeScrollButtons.
		if (getPrinter(getCurrentPrinterIndex()) == null) {
			initHomeScrollButtons();
		} else {
			updatePrinterName();
		}

		fragmentHandler = new FragmentHandler(activity, this);

		eventManager = DirectTimer.getInstance();
		eventManager.setListener(new DirectTimer.TimeoutListener() {
			@Override
			public void onTimeout() {
				// Runs on the timer thread; DirectTimerHandler shows the time-over dialog.
				if (directTimerHandler != null) {
					directTimerHandler.sendEmptyMessage(1);
				}
			}
		});
		// The timer listener is set before directTimerHandler is assigned; it checks for null, so
		// a timeout in between is dropped.
		directTimerHandler = new DirectTimerHandler(activity, this);
		eventManager.requestResend();

		// The polling thread starts after fragmentHandler exists, so its first messages are
		// delivered.
		pollThread = new Thread(new PollingRunnable());
		pollThread.start();

		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		// Back key presses that reach the root view are consumed here.
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_BACK)) {
					Log2.debug("MainFragment", "BackKey Event 2");
					return true;
				}
				return false;
			}
		});

		helpView.setVisibility(View.INVISIBLE);

		// The startup action depends on AppState: when connected a new search starts; column
		// limits 2 and 3 reset the error controller and tray; any limit other than 1 and 5 queues
		// status commands for an idle, known printer; limits 1 and 5 end an easy setup flow.
		if (AppState.isConnected()) {
			if (AppState.getColumnLimit() == 2 || AppState.getColumnLimit() == 3) {
				dialogController.reset();
				AppState.setSelectedIndex(0);
			}

			// A true result means a search began: the printer list is cleared and the ink and
			// status views are blanked until results arrive.
			if (searchPrinter.startSearch()) {
				setProgressBar(true);
				activity.resetPrinterState();

				AppState.setConnected(false);
				activity.clearPrinters();
				searchProgress.setVisibility(View.VISIBLE);
				checkmarkImage.setVisibility(View.INVISIBLE);
				notFoundMark.setVisibility(View.INVISIBLE);
				selectPrinterText.setText(R.string.search_printer);
				refreshPrinterView();

				inkLevelImage.setImageDrawable(null);
				inkColorImage.setImageDrawable(null);
				monitorStatusText.setText("");
			}
		} else if (AppState.getColumnLimit() == 2) {
			dialogController.reset();
			AppState.setSelectedIndex(0);
			selectTray(0);
		} else if (AppState.getColumnLimit() == 3) {
			dialogController.reset();
			AppState.setSelectedIndex(0);
			selectTray(0);
			AppState.setColumnLimit(0);
		} else if (AppState.getColumnLimit() != 1 && AppState.getColumnLimit() != 5) {
			if (getItemCount() != 0 &&
					!searchPrinter.isSearching() &&
					!AppState.isSaved()) {
				MainActivity.Printer printer = getPrinter(getCurrentPrinterIndex());
				// Commands 17 and 7 are always queued, 18 only for printers with an eco support
				// level and 90 only for printers with copy.
				easySetupManager.queueCommand(17, getErrorMessage());
				easySetupManager.queueCommand(7, getErrorMessage());
				if (printer != null && printer.getSupportLevel() != 0) {
					easySetupManager.queueCommand(18, getErrorMessage());
				}
				if (printer != null && printer.hasCopyFeature()) {
					easySetupManager.queueCommand(90, getErrorMessage());
				}
			}
		} else {
			dialogController.reset();
			if (AppState.getColumnLimit() == 1) {
				AppState.setSelectedIndex(0);
				if (rootView == null) {
					rootView = this.inflater.inflate(
							R.layout.fragment_main,
							this.container,
							false
					);
				}
				ViewGroup root = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
				// Shown with custom_alert's own default message and closed after 4 s, after which
				// command 17 is queued.
				View view = this.inflater.inflate(R.layout.custom_alert, root);
				easySetupDialog =
						new AlertDialog.Builder(activity)
								.setView(view)
								.setCancelable(false)
								.show();

				delayHandler = new Handler();
				delayedRunnable = new Runnable() {
					@Override
					public void run() {
						if (delayHandler != null) {
							delayHandler.removeCallbacks(delayedRunnable);
						}

						if (easySetupDialog != null) {
							easySetupDialog.dismiss();
							easySetupDialog = null;
						}

						if (easySetupManager != null) {
							easySetupManager.queueCommand(17, getErrorMessage());
						}
					}
				};
				delayHandler.postDelayed(delayedRunnable, 4000);
			} else if (AppState.getColumnLimit() == 5) {
				easySetupManager.queueCommand(17, getErrorMessage());
			}
			selectTray(0);
			refresh();
			cancel();
			// The limit goes back to 0 after the easy setup branch, so the next onCreateView takes
			// the normal path.
			AppState.setColumnLimit(0);
		}

		setActivityFlag(true);

		// A pending PDF URL is opened only when the column limit is 0. The spinner is created
		// after openPdfUrl, but any status it posts is handled later on this thread, so cases 31
		// to 33 find the spinner and close it.
		if (AppState.getPdfUrl() != null && AppState.getColumnLimit() == 0) {
			Log2.debug("MainFragment", "PDF Open : OS Version = " + Build.VERSION.SDK_INT);
			if (Build.VERSION.SDK_INT >= 21) {
				openPdfUrl();

				pdfLoadingDialog = new ProgressDialog(activity);
				pdfLoadingDialog.setMessage(getResources().getText(R.string.printdocument_file_loading));
				pdfLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdfLoadingDialog.setCanceledOnTouchOutside(false);
				pdfLoadingDialog.show();
			} else {
				pdfWarningDialog = new AlertDialog.Builder(activity)
						.setMessage(R.string.printdocument_warning_osversion)
						.setNegativeButton(
								R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										AppState.setPickedUri((String) null, (Uri) null);
										AppState.setPdfUrl((String) null);
									}
								}).show();
			}
		}
		return rootView;
	}

	/**
	 * Every result first takes and clears pendingRequestWhat, clears the requesting flag and
	 * resets paused.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log2.debug("MainFragment", "onActivityResult called");
		Log2.debug("MainFragment", "requestCode = " + requestCode);
		Log2.debug("MainFragment", "resultCode = " + resultCode);

		Message msg = Message.obtain();
		msg.what = pendingRequestWhat;
		pendingRequestWhat = 0;
		paused = false;

		setActivityFlag(true);
		AppState.setPermissionRequesting(false);

		// Request 1 opens PreviewFragment with the returned URI, or HomeFragment again when no
		// data came back; data without a URI does nothing.
		switch (requestCode) {
			case 1: {
				setProgressBar(false);
				Class<? extends BaseFragment> fragClass;
				Bundle args;
				if (data == null) {
					fragClass = HomeFragment.class;
					args = null;
				} else {
					Uri uri = data.getData();
					if (uri == null) {
						break;
					}
					Log2.debug("MainFragment", "uri = " + uri);

					args = new Bundle();
					args.putParcelable("extra_uri", uri);
					fragClass = PreviewFragment.class;
				}

				startFragment(fragClass, args);
				break;
			}

			// result of the location settings resolution dialog
			case 200:
				// On RESULT_OK the parked code is posted, for example 9 from the research button,
				// which starts a new search.
				if (resultCode == Activity.RESULT_OK) {
					Log2.debug("MainFragment", "LocationSettings is Enabled.");
					sendToHandler(msg);
				} else {
					Log2.debug("MainFragment", "LocationSettings is Disabled.");
				}
				break;

			default:
				break;
		}
	}

	/**
	 * An empty grantResults array leaves pendingRequestWhat and the requesting flag untouched.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log2.debug("MainFragment", "onRequestPermissionsResult() called.");

		if (grantResults.length > 0) {
			Log2.debug("MainFragment", "requestCode = " + String.valueOf(requestCode));
			Message msg = Message.obtain();
			msg.what = pendingRequestWhat;
			pendingRequestWhat = 0;
			AppState.setPermissionRequesting(false);

			switch (requestCode) {
				case 100:
					// A granted location permission still needs location settings, so the code is
					// parked again and requestLocationSetting2 decides whether to post it.
					if (AppUtils.checkGrantResults2(grantResults)) {
						pendingRequestWhat = msg.what;
						requestLocationSetting2();
					} else {
						// When the system will not show a rationale, a dialog asks the user to
						// grant the permission by hand.
						if (!AppUtils.shouldShowRationale(activity, permissions)) {
							showReqPermissionManualDialog2(requestCode);
						}
					}
					break;

				case 101:
				case 102:
					// Storage permissions post the parked code directly, for example 104, which
					// opens FolderListFragment.
					if (AppUtils.checkGrantResults2(grantResults)) {
						if (msg.what != 0) {
							sendToHandler(msg);
						}
					} else {
						if (!AppUtils.shouldShowRationale(activity, permissions)) {
							showReqPermissionManualDialog2(requestCode);
						}
					}
					break;

				default:
					break;
			}
		}
	}

	public void stopThread() {
		initialFlag = false;
	}

	public void stopPolling() {
		pollingActive = false;
	}

	/**
	 * Posts code 25 unless alignment was already requested; the handler checks again and also
	 * needs no status dialog open and getPaperSize2() equal to 0.
	 */
	public void requestAlignmentDialog() {
		if (!AppState.isAlignmentRequested()) {
			Message msg = Message.obtain();
			msg.what = 25;
			sendToHandler(msg);
		}
	}

	/**
	 * Deletes the files directly inside the .scanImage folder under the app's external sprint
	 * directory, then the folder itself; external storage must be both readable and writable.
	 */
	public void clearScanImageCache() {
		if (canWriteExternalStorage() && canReadExternalStorage()) {
			String path = activity.getExternalFilesDir("sprint").toString() + "/.scanImage";
			File scanImageDir = new File(path);
			if (scanImageDir.exists()) {
				File[] files = scanImageDir.listFiles();
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
				scanImageDir.delete();
			}
		}
	}

	/** Updates the ink level images and the ink status text. */
	public void isPaused() {
		// While searching both ink images are cleared and the status text is left as it is.
		if (searchPrinter.isSearching()) {
			inkLevelImage.setImageDrawable(null);
			inkColorImage.setImageDrawable(null);
			return;
		}

		int icon = getBlackInkIcon();
		if (icon == 0) {
			inkLevelImage.setImageDrawable(null);
		} else {
			inkLevelImage.setImageResource(icon);
		}

		icon = getColorInkIcon();
		if (icon == 0) {
			inkColorImage.setImageDrawable(null);
		} else {
			inkColorImage.setImageResource(icon);
		}

		// The status text starts as inkempty; both inks none gives bothempty, neither none nor low
		// gives ok, neither none but one low gives inklow. Example: ink 0 none and ink 1 present
		// stays inkempty.
		int resourceId = R.string.inkempty;
		if (isInkNone(0)) {
			if (isInkNone(1)) {
				resourceId = R.string.bothempty;
			}
		} else if (!isInkNone(1)) {
			if (!isInkLow(1) && !isInkLow(0)) {
				resourceId = R.string.ok;
			} else {
				resourceId = R.string.inklow;
			}
		}

		// The status shows only when idle with printers known and at least one hasPaper index
		// true; otherwise all ink views are cleared, overriding the images set above.
		if (!searchPrinter.isSearching() &&
				!AppState.isSaved() &&
				getItemCount() != 0 &&
				(hasPaper(0) || hasPaper(1))) {
			monitorStatusText.setText(resourceId);
		} else {
			inkLevelImage.setImageDrawable(null);
			inkColorImage.setImageDrawable(null);
			monitorStatusText.setText("");
		}
	}

	/**
	 * Refreshes the activity reference and eco display, closes any vote dialog so a fresh one can
	 * be offered, and registers printJobListener on the shared PrintJob again.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Log2.debug("MainFragment", "onResume");

		resumed = true;

		if (getMainActivity() != null) {
			activity = getMainActivity();
		}

		if (AppState.hasPending()) {
			AppState.setHasPending(false);
		}

		updateEcoModeDisplay();
		if (fiveStarVoteDialog != null) {
			fiveStarVoteDialog.dismiss();
			fiveStarVoteDialog = null;
		}
		if (printJob == null) {
			printJob = PrintJob.getInstance();
		}
		// releaseResources clears the listener, so it is set again here whenever the fragment
		// resumes.
		printJob.setListener(printJobListener);
	}

	@Override
	public void onPause() {
		super.onPause();

		Log2.debug("MainFragment", "onPause called.");
		resumed = false;
		// Every dialog closes on every pause, and printerListFlag is kept only while
		// AppState.isFinished() is true.
		dismissDialogs2();

		if (!AppState.isFinished()) {
			printerListFlag = false;
		}

		Log2.debug("MainFragment", "onPause -> ui_Update");

		selectTray(0);
		easySetupManager.queueSubscriptionCommand(45, 5, getErrorMessage());
	}

	/**
	 * Starts NpaCommand if it is stopped before removing npaCallback, then closes the dialogs and
	 * releases everything; releaseResources also stops the polling loop.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log2.debug("MainFragment", "onDestroy called");

		if (easySetupManager == null) {
			easySetupManager = NpaCommand.getInstance();
		}
		// easySetupManager is fetched again here because releaseResources is not what cleared it,
		// and removeCallback needs the instance.
		if (easySetupManager != null && !easySetupManager.isRunning()) {
			easySetupManager.start();
		}
		if (npaCallback != null) {
			easySetupManager.removeCallback(npaCallback);
			easySetupManager = null;
		}

		dismissDialogs2();

		releaseResources();
	}

	/**
	 * Runs every posted code on the thread whose looper it was created with in onCreateView. Weak
	 * references let the activity and fragment be collected while messages are queued, and a
	 * collected one turns the message into a no-op. Codes that pick a fragment class start it once
	 * after the switch.
	 */
	private static class FragmentHandler extends Handler {
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<HomeFragment> fragmentRef = null;

		FragmentHandler(MainActivity activity, HomeFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<HomeFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			HomeFragment fragment = fragmentRef.get();
			if (activity == null || fragment == null) {
				return;
			}

			Log2.debug("MainFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

			Class<? extends BaseFragment> fragClass = null;
			switch (msg.what) {
				// Queue change or polling tick: refreshes the printer view, status message, job
				// count, ink and eco views, then sets UI ready 5 s later.
				case 2: {
					fragment.refreshPrinterView();

					if (fragment.getCurrentPrinterIndex() == -1) {
						fragment.showMessage((String) null);
					} else {
						MainActivity.Printer currentPrinter = fragment.getPrinter(fragment.getCurrentPrinterIndex());
						if (currentPrinter != null) {
							// The IP is shown when known, or when there is no error message; a
							// null IP together with an error keeps the error visible.
							if (currentPrinter.getIp() != null || fragment.getErrorMessage() == null) {
								fragment.showMessage(currentPrinter.getIp());
							}
						} else {
							fragment.showMessage((String) null);
						}
					}
					fragment.printJob = PrintJob.getInstance();
					fragment.printJob.setListener(fragment.printJobListener);
					int count = fragment.printJob.getJobCount();
					if (count == 0) {
						fragment.printJobLayout.setVisibility(View.INVISIBLE);
					} else {
						fragment.jobCountText.setText(String.valueOf(count));
						fragment.printJobLayout.setVisibility(View.VISIBLE);
					}

					fragment.isPaused();
					fragment.updateEcoModeDisplay();
					// Each code 2 schedules another delayed setUiReady(true) on a new Handler
					// bound to this thread.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							AppState.setUiReady(true);
						}
					}, 5000);
					break;
				}

				// Reconciles dialogs with DialogController: when getPaperSize2() is 0 and the
				// controller state is 0, the easy setup and error dialogs close; with any other
				// state every competing dialog closes and the error dialog is shown. A non-zero
				// getPaperSize2() only resets the controller state to 0.
				case 3:
					if (fragment.getPaperSize2() == 0) {
						if (fragment.dialogController != null && fragment.dialogController.getState() == 0) {
							if (fragment.easySetupDialog != null) {
								fragment.easySetupDialog.dismiss();
								fragment.easySetupDialog = null;
							}
							if (fragment.errorDialog != null) {
								fragment.dialogController.dismissDialog();
								fragment.errorDialog = null;
							}
						} else {
							if (fragment.alignmentDialog != null) {
								fragment.alignmentDialog.dismiss();
								fragment.alignmentDialog = null;
							}
							if (fragment.easySetupDialog != null) {
								fragment.easySetupDialog.dismiss();
								fragment.easySetupDialog = null;
							}
							if (fragment.fiveStarVoteDialog != null) {
								fragment.fiveStarVoteDialog.dismiss();
								fragment.fiveStarVoteDialog = null;
							}
							if (fragment.errorDialog != null) {
								if (fragment.dialogController != null) {
									fragment.dialogController.dismissDialog();
								}
								fragment.errorDialog = null;
							}
							if (fragment.dialogController != null) {
								fragment.showErrorFragmentDialog8();
							}
						}
					} else {
						if (fragment.dialogController != null) {
							fragment.dialogController.setState(0);
						}
					}
					break;

				// Closes the error dialog and resets the selected index.
				case 5:
					AppState.setSelectedIndex(0);
					if (fragment.dialogController != null) {
						fragment.dialogController.dismissDialog();
						fragment.errorDialog = null;
					}
					break;

				// SSID list from the search: NpaCommand is stopped, a single SSID is used
				// directly, several open a fresh selection dialog, and an empty or null list does
				// nothing.
				case 6: {
					if (fragment.easySetupManager != null && fragment.easySetupManager.isRunning()) {
						fragment.easySetupManager.stop();
					}

					int count = (fragment.ssidList == null) ? 0 : fragment.ssidList.size();
					if (count == 1) {
						if (fragment.searchPrinter != null) {
							fragment.searchPrinter.setSsid(fragment.ssidList.get(0));
						}
					} else if (count > 1) {
						if (fragment.ssidDialog != null) {
							fragment.ssidDialog.dismiss();
							fragment.ssidDialog = null;
						}
						fragment.showSsidSelectDialog();
					}
					break;
				}

				// Printer found: restarts NpaCommand, clears the error state and shows the
				// checkmark, then looks for the printer whose name and IP equal settings 23 and
				// 24.
				case 7: {
					if (fragment.easySetupManager != null && !fragment.easySetupManager.isRunning()) {
						fragment.easySetupManager.start();
					}
					AppState.setSelectedIndex(0);
					if (fragment.dialogController != null) {
						fragment.dialogController.setState(0);
						fragment.dialogController.dismissDialog();
						fragment.errorDialog = null;
					}
					fragment.searchProgress.setVisibility(View.INVISIBLE);
					fragment.notFoundMark.setVisibility(View.INVISIBLE);
					fragment.checkmarkImage.setVisibility(View.VISIBLE);
					fragment.selectPrinterText.setText(R.string.selected_printer);
					SettingsManager2 sharedPreference = SettingsManager2.getInstance();
					String ssid = sharedPreference.getString(23);
					String ipAddr = sharedPreference.getString(24);

					// The loop ends at the first match; with no match nothing is selected or
					// queued.
					for (int i = 0; i < activity.getPrinterCount(); i++) {
						MainActivity.Printer targetPrinter = fragment.getPrinter(i);
						if (targetPrinter.getName().equals(ssid) &&
								targetPrinter.getIp().equals(ipAddr)) {
							// Limits 2 and 3 become 6 on a match, and 2, 3 or 6 then show the
							// connection-complete dialog and reset to 0. Example: limit 2 with a
							// match goes to 6 and then 0; without a match it stays 2, then goes to
							// 0, and the dialog still appears.
							if (AppState.getColumnLimit() == 2 ||
									AppState.getColumnLimit() == 3) {
								AppState.setColumnLimit(6);
							}

							// A different index is selected; when it is already selected, command
							// 7 is queued with ipAddr instead.
							if (MainActivity.getSelectedPrinterIndex() != i) {
								activity.selectPrinter(i);
							} else {
								fragment.easySetupManager.queueCommand(7, ipAddr);
							}
							break;
						}
					}

					fragment.searchPrinter.stopSearch();
					fragment.setProgressBar(false);
					if (AppState.getColumnLimit() == 2 ||
							AppState.getColumnLimit() == 3 ||
							AppState.getColumnLimit() == 6) {
						AppState.setColumnLimit(0);
						fragment.getPrinter(fragment.getCurrentPrinterIndex());
						fragment.showEasySetupConnectOkDialog2();
					}
					break;
				}

				// Not found: clears the easy setup SSID and shows the not-found mark; when
				// AppState reports connected nothing more happens.
				case 8:
					if (fragment.easySetupManager != null && !fragment.easySetupManager.isRunning()) {
						fragment.easySetupManager.start();
					}
					fragment.searchProgress.setVisibility(View.INVISIBLE);
					fragment.checkmarkImage.setVisibility(View.INVISIBLE);
					fragment.notFoundMark.setVisibility(View.VISIBLE);
					fragment.selectPrinterText.setText(R.string.undefine_printer);
					AppState.setEasySetupSsid("");
					fragment.setProgressBar(false);
					fragment.searchPrinter.stopSearch();
					if (AppState.isConnected()) {
						break;
					}
					// Limit 2 shows the connection failure dialog, 3 the how-to-connect dialog,
					// and limit 0 with printers known and auto start opens NewPrinterFragment.
					if (AppState.getColumnLimit() == 2) {
						AppState.setColumnLimit(0);
						fragment.showEasySetupConnectNgDialog2();
					} else if (AppState.getColumnLimit() == 3) {
						AppState.setColumnLimit(0);
						fragment.showHowToConnectDialog2();
					} else if (AppState.getColumnLimit() == 0 && activity.getPrinterCount() != 0
							&& AppState.isAutoStart()) {
						fragment.startScan();
						fragClass = NewPrinterFragment.class;
					}
					break;

				// Code 9 first clears the chosen SSID when not searching, then falls into code 10.
				case 9:
					if (fragment.searchPrinter != null && !fragment.searchPrinter.isSearching()) {
						fragment.searchPrinter.setSsid(null);
					}
					// fall through
				case 10:
					// Starts a new search with NpaCommand stopped and its queue cleared, the
					// printer list emptied and the status, ink and eco views reset; nothing
					// happens while a search is running.
					if (fragment.searchPrinter != null && !fragment.searchPrinter.isSearching()) {
						if (fragment.easySetupManager != null && fragment.easySetupManager.isRunning()) {
							fragment.easySetupManager.clearCommandQueue();
							fragment.easySetupManager.stop();
						}

						activity.clearPrinters();
						fragment.searchPrinter.startSearch();
						AppState.setConnected(false);

						fragment.searchProgress.setVisibility(View.VISIBLE);
						fragment.checkmarkImage.setVisibility(View.INVISIBLE);
						fragment.notFoundMark.setVisibility(View.INVISIBLE);
						fragment.selectPrinterText.setText(R.string.search_printer);

						fragment.refreshPrinterView();

						fragment.updateEcoModeDisplay();
						fragment.monitorStatusText.setText("");
						fragment.inkLevelImage.setImageDrawable(null);
						fragment.inkColorImage.setImageDrawable(null);
						fragment.setProgressBar(true);
					}
					break;

				// Search timeout: closes the SSID dialog and clears the error.
				case 11:
					if (fragment.ssidDialog != null) {
						fragment.ssidDialog.dismiss();
						fragment.ssidDialog = null;
					}
					fragment.clearError();
					break;

				// The current wifi level dialog is closed and its field cleared first, because
				// showWifiLevelDialog2 returns early while the field is set.
				case 21:
					fragment.wifiLevelView.dismissDialog();
					fragment.wifiLevelDialog = null;
					fragment.showWifiLevelDialog2();
					break;

				case 22:
					fragment.startEcoModeChange();
					break;

				case 23:
					fragment.hideEcoModeChange();
					break;

				// Acts on getProgress(): 5 opens the status dialog once and calls stop(); 2 closes
				// it and refreshes, or calls setQuality(0) when none is open; 3 closes it, stores
				// the connected SSID without quotes and opens EasySetupPrintFragment, or likewise
				// calls setQuality(0).
				case 24:
					switch (fragment.getProgress()) {
						case 5:
							if (fragment.easySetupProgressDialog == null) {
								fragment.setProgressBar(true);
								fragment.showEasySetupStatusDialog();
							}
							fragment.stop();
							break;

						case 2:
							if (fragment.easySetupProgressDialog != null) {
								fragment.setProgressBar(false);
								fragment.dismissEasySetupStatus();
								fragment.refresh();
							} else {
								fragment.setQuality(0);
							}
							break;

						case 3:
							if (fragment.easySetupProgressDialog != null) {
								fragment.dismissEasySetupStatus();
								String connectedSsidString = WifiNetwork.getInstance(activity).getConnectedSsid();
								if (connectedSsidString != null) {
									AppState.setEasySetupSsid(connectedSsidString.replace("\"", ""));
								}
								fragClass = EasySetupPrintFragment.class;
							} else {
								fragment.setQuality(0);
							}
							break;

						default:
							break;
					}
					break;

				// The alignment prompt is skipped while the easy setup status dialog is open, when
				// getPaperSize2() is not 0, while one is already open or after it was requested;
				// otherwise the easy setup and error dialogs close first.
				case 25:
					if (fragment.easySetupProgressDialog != null) {
						break;
					}
					if (fragment.getPaperSize2() == 0) {
						if (fragment.alignmentDialog != null) {
							break;
						}
						if (AppState.isAlignmentRequested()) {
							break;
						}
						if (fragment.easySetupDialog != null) {
							fragment.easySetupDialog.dismiss();
							fragment.easySetupDialog = null;
						}
						if (fragment.errorDialog != null) {
							if (fragment.dialogController != null) {
								fragment.dialogController.dismissDialog();
							}
							fragment.errorDialog = null;
						}
						fragment.showAlignmentRequestDialog2();
					}
					break;

				// Each vote step checks isAllowFiveStarVoteDialog2 again when it is handled; the
				// check the poll made before posting 26 ran earlier on the polling thread.
				case 26:
					if (fragment.isAllowFiveStarVoteDialog2()) {
						fragment.showFiveStarVoteAchieveDialog2();
					}
					break;

				case 27:
					if (fragment.isAllowFiveStarVoteDialog2()) {
						fragment.showFiveStarVoteAgreeDialog2();
					}
					break;

				case 28:
					if (fragment.isAllowFiveStarVoteDialog2()) {
						fragment.showFiveStarVoteNeverAskDialog2();
					}
					break;

				// PDF loaded: closes the spinner and any warning, opens DocumentPrintFragment and
				// clears AppState's URI list.
				case 30:
					if (fragment.pdfLoadingDialog != null) {
						fragment.pdfLoadingDialog.dismiss();
						fragment.pdfLoadingDialog = null;
					}
					if (fragment.pdfWarningDialog != null) {
						fragment.pdfWarningDialog.dismiss();
						fragment.pdfWarningDialog = null;
					}
					fragment.startFragment(DocumentPrintFragment.class, null);
					AppState.setUriList(null);
					break;

				// Load failures replace the spinner with the warning chosen by the code.
				case 31:
				case 32:
				case 33:
					if (fragment.pdfLoadingDialog != null) {
						fragment.pdfLoadingDialog.dismiss();
						fragment.pdfLoadingDialog = null;
					}
					if (fragment.pdfWarningDialog != null) {
						fragment.pdfWarningDialog.dismiss();
						fragment.pdfWarningDialog = null;
					}
					fragment.showPdfWarningDialog2(msg.what);
					break;

				// Navigation codes only choose the fragment class, started after the switch; 102,
				// 108 and 109 also set AppState first, and 102 stops the search.
				case 100:
					fragClass = SettingMainFragment.class;
					break;

				case 101:
					fragClass = JobListFragment.class;
					break;

				case 102:
					AppState.setPaperWidth(AppState.getPaperWidth());
					if (fragment.searchPrinter != null) {
						fragment.searchPrinter.stopSearch();
					}
					fragClass = SetupFragment.class;
					break;

				case 103:
					fragClass = MonitorFragment.class;
					break;

				case 104:
					fragClass = FolderListFragment.class;
					break;

				case 108:
					AppState.setShowThumbnails(true);
					AppState.setPrinterReady(false);
					fragClass = ScanDocumentFragment.class;
					break;

				case 109:
					AppState.setShowThumbnails(true);
					AppState.setPrinterReady(true);
					fragClass = ScanPhotoFragment.class;
					break;

				case 110:
					fragClass = CopySettingFragment.class;
					break;

				default:
					break;
			}

			if (fragClass != null) {
				fragment.startFragment(fragClass, null);
			}
		}
	}

	/**
	 * Handles only what 1 from the DirectTimer timeout: shows the time-over alert, whose OK
	 * finishes the activity if it still exists.
	 */
	private static class DirectTimerHandler extends Handler {
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<HomeFragment> fragmentRef = null;

		DirectTimerHandler(MainActivity activity, HomeFragment fragment) {
			activityRef = new WeakReference<MainActivity>(activity);
			fragmentRef = new WeakReference<HomeFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			HomeFragment fragment = fragmentRef.get();
			if (activity == null || fragment == null) {
				return;
			}

			Log2.debug("MainFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

			switch (msg.what) {
				case 1:
					fragment.directTimeoutDialog =
							new AlertDialog.Builder(activity)
									.setTitle(R.string.alert_direct_timeover_title)
									.setMessage(R.string.alert_direct_timeover_message)
									.setPositiveButton(activity.getResources().getText(R.string.ok),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													MainActivity act = activityRef.get();
													if (act != null) {
														act.finish();
													}
												}
											}).show();
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Ticks once per second until pollingActive is false: isBusy() posts code 2 and calls
	 * setLoading(false), and isReady() calls setPrinting(false) and posts 24.
	 */
	class PollingRunnable implements Runnable {
		@Override
		public void run() {
			int cycle = 5;

			while (pollingActive) {
				if (isBusy()) {
					Message message = Message.obtain();
					message.what = 2;
					sendToHandler(message);
					setLoading(false);
				}

				if (isReady()) {
					setPrinting(false);

					Message msg = Message.obtain();
					msg.what = 24;
					sendToHandler(msg);
				}

				// cycle counts down 5, 4, 3, 2, 1, 0 and then resets, so the vote check runs on
				// every sixth tick, first about five seconds after the thread starts.
				if (voteManager != null && activity != null && cycle == 0
						&& voteManager.shouldAskForVote() && fiveStarVoteDialog == null) {
					Message msg = Message.obtain();
					msg.what = 26;
					sendToHandler(msg);
				}

				if (cycle <= 0) {
					cycle = 5;
				} else {
					cycle--;
				}

				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					// An interrupt is only logged and the loop goes on; pollingActive alone ends
					// it.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Clicks are dropped while the help overlay is visible, while clickBlocked is set, or when
	 * getPaperSize2() is non-zero. Each branch either sets a handler code, parks one behind a
	 * permission request, or handles the click itself.
	 */
	class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if (helpView.getVisibility() == View.VISIBLE) {
				return;
			}

			if (clickBlocked) {
				return;
			}

			if (getPaperSize2() != 0) {
				return;
			}

			MainActivity.Printer printerModel = getPrinter(getCurrentPrinterIndex());
			int id = v.getId();

			String printerName = getPrinterName();
			int printerCount = activity.getPrinterCount();

			// During a search the printer, its name and the count are treated as absent, so most
			// buttons do nothing.
			if (searchPrinter.isSearching()) {
				printerModel = null;
				printerName = null;
				printerCount = 0;
			}

			Message msg = Message.obtain();
			msg.what = 0;

			switch (id) {
				// Research opens the job list when jobs are queued; otherwise code 9 is parked and
				// posted once the location permission and location settings succeed.
				case R.id.fl_research_btn:
					if (searchPrinter.isSearching()) {
						return;
					}
					if (shouldShowJobList()) {
						msg.what = 101;
						break;
					}

					AppState.setPermissionRequesting(true);
					pendingRequestWhat = 9;

					if (!AppUtils.hasSelfPermissions2(activity, coarseLocationPermissions)) {
						requestPermissions(coarseLocationPermissions, 100);
						break;
					}

					requestLocationSetting2();
					break;

				case R.id.iv_custom_button1:
				case R.id.iv_custom_button2:
				case R.id.iv_custom_button3:
				case R.id.iv_custom_button4:
					int index;
					// The clicked view's slot maps to the string id setupCustomButtons stored for
					// it, so the action follows the button's current role, not its position.
					// Example: without copy, the second button carries scan_document.
					for (index = 0; index < customButtonIds.length; index++) {
						if (customButtons[index].getId() == id) {
							break;
						}
					}
					id = customButtonIds[index];

					if (id == R.string.copy) {
						if (printerModel != null) {
							// For a printer whose needsSetup() is true, the action is refused
							// while getProgress() is non-zero.
							if (printerModel.needsSetup() && getProgress() != 0) {
								return;
							}
							if (shouldShowJobList()) {
								msg.what = 101;
								break;
							}
							if (printerName != null) {
								msg.what = 110;
							}
						}
					} else if (id == R.string.photo_print) {
						// Photo print skips the job list check and needs storage permission with
						// request 101; once held, code 104 opens FolderListFragment.
						if (printerModel != null) {
							if (printerModel.needsSetup() && getProgress() != 0) {
								return;
							}
							if (printerName != null) {
								if (!AppUtils.hasSelfPermissions2(activity, storagePermissions)) {
									AppState.setPermissionRequesting(true);
									pendingRequestWhat = 104;
									requestPermissions(storagePermissions, 101);
									break;
								}

								msg.what = 104;
							}
						}
					} else if (id == R.string.scan_document) {
						// Both scans need storage and accounts permission with request 102; codes
						// 108 and 109 open the document and photo scan screens.
						if (printerModel != null) {
							if (printerModel.needsSetup() && getProgress() != 0) {
								return;
							}
							if (shouldShowJobList()) {
								msg.what = 101;
								break;
							}
							if (printerName != null) {
								if (!AppUtils.hasSelfPermissions2(activity, storageAndAccountPermissions)) {
									AppState.setPermissionRequesting(true);
									pendingRequestWhat = 108;
									requestPermissions(storageAndAccountPermissions, 102);
									break;
								}

								msg.what = 108;
							}
						}
					} else if (id == R.string.scan_photo) {
						if (printerModel != null) {
							if (printerModel.needsSetup() && getProgress() != 0) {
								return;
							}
							if (shouldShowJobList()) {
								msg.what = 101;
								break;
							}
							if (printerName != null) {
								if (!AppUtils.hasSelfPermissions2(activity, storageAndAccountPermissions)) {
									AppState.setPermissionRequesting(true);
									pendingRequestWhat = 109;
									requestPermissions(storageAndAccountPermissions, 102);
									break;
								}

								msg.what = 109;
							}
						}
					}
					break;

				case R.id.iv_monitor:
					if (printerModel != null) {
						if (printerModel.needsSetup() && getProgress() != 0) {
							return;
						}
						if (printerName != null) {
							msg.what = 103;
						}
					}
					break;

				case R.id.iv_printer_name_btn:
					// The printer chooser opens only with two or more printers; with jobs queued
					// the job list is shown instead.
					if (printerCount < 2) {
						return;
					}
					if (shouldShowJobList()) {
						msg.what = 101;
						break;
					}

					// Refills the list adapter each time; the builder is made once and the dialog
					// is built again only when none exists.
					showPrinterListDialog();
					if (printerListBuilder == null) {
						printerListBuilder = new AlertDialog.Builder(activity);

						printerListBuilder.setTitle(R.string.printer_select);
						printerListBuilder.setPositiveButton(
								R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (printerListDialog != null) {
											printerListDialog.dismiss();
										}
									}
								});
						printerListBuilder.setView(printerListView);
					}
					if (printerListDialog == null) {
						if (printerListView.getParent() != null) {
							((ViewGroup) printerListView.getParent()).removeView(printerListView);
						}
						printerListDialog = printerListBuilder.create();
					}

					printerListDialog.show();
					printerListFlag = false;
					break;

				case R.id.iv_setting_btn:
					if (printerModel != null) {
						if (printerModel.needsSetup() && getProgress() != 0) {
							return;
						}
						if (shouldShowJobList()) {
							msg.what = 101;
							break;
						}
						if (printerName != null) {
							msg.what = 100;
						}
					}
					break;

				// Eco mode posts code 22, which runs startEcoModeChange on the handler; this
				// branch checks only for a printer name, not for a printer model.
				case R.id.ll_ecomode:
					if (shouldShowJobList()) {
						msg.what = 101;
						break;
					}
					if (printerName != null) {
						msg.what = 22;
					}
					break;

				case R.id.rl_print_job:
					if (printerModel != null) {
						if (printerModel.needsSetup() && getProgress() != 0) {
							return;
						}
						msg.what = 101;
					}
					break;

				// The name row acts only when no printer is named: code 102, which opens
				// SetupFragment, is parked behind the location permission and location settings.
				case R.id.rl_printer_name:
					if (printerName == null) {
						AppState.setPermissionRequesting(true);
						pendingRequestWhat = 102;
						if (!AppUtils.hasSelfPermissions2(activity, coarseLocationPermissions)) {
							requestPermissions(coarseLocationPermissions, 100);
							break;
						}

						requestLocationSetting2();
					}
					break;

				default:
					break;
			}

			// Code 0 means the branch chose no action or already handled the click itself.
			if (msg.what != 0) {
				sendToHandler(msg);
			}
		}
	}
}
