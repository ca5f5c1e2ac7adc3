/*
 * Shows the pages held by PdfLoader as a strip of thumbnails with check marks and a large preview,
 * along with the current printer's name and a summary of its paper size, paper type, quality and
 * duplex settings. A scroll-end gesture on the preview sends the checked pages to PrintJob and
 * opens JobListFragment. Printer search, connection and error-monitor singletons report back
 * through listeners that post numbered Messages to FragmentHandler, so the screen is updated from
 * that handler. A direct-timer timeout goes through DirectTimerHandler instead. The printing and
 * ready flags are shared by every click, key and scroll handler, and onCreateView must fill all
 * fields before any of them run.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.DocumentPrintSettings;
import eu.dradelio.mfp1.core.PaperSize;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.SearchPrinter;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.MainActivity.Printer;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.JobOptions;
import eu.dradelio.mfp1.ui.components.PdfLoader;
import eu.dradelio.mfp1.ui.components.PdfLoader.PdfPage;
import eu.dradelio.mfp1.ui.components.PreviewImageView;
import eu.dradelio.mfp1.ui.components.PrintJob;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DocumentPrintFragment extends BaseFragment
{
	private LayoutInflater layoutInflater = null;
	private ViewGroup container = null;

	private View rootView = null; // Top View on this fragment
	private TextView backButton = null;    // Back button
	private LinearLayout thumbnailLayout = null;
	private PreviewImageView previewView = null;
	private ImageView previewImage = null;
	private LinearLayout helpLayout = null;
	private TextView helpTitle = null;
	private TextView helpMessage = null;
	private ImageView printHint = null;
	private ImageView closeButton = null;
	private TextView printerNameView = null;
	private ImageView researchButton = null;
	private ProgressBar searchProgress = null;
	private RelativeLayout settingLayout = null;
	private ImageView settingButton = null;
	private TextView paperSizeTitle = null;
	private TextView paperSizeView = null;
	private TextView paperTypeTitle = null;
	private TextView paperTypeView = null;
	private TextView qualityTitle = null;
	private TextView qualityView = null;
	private LinearLayout duplexLayout = null;
	private TextView duplexTitle = null;
	private TextView duplexView = null;

	private ListView printerListView = null;       // ListView for display Printer List
	private ListView printerListDialogView = null; // ListView for display Printer List (PrinterListDialog)

	private AlertDialog printerDialog = null;       // Dialog for select Printer
	private AlertDialog.Builder printerDialogBuilder = null;
	private AlertDialog timeoutDialog = null;       // Timeout Alert
	private AlertDialog errorDialog = null;	// Error notify dialog

	private FragmentHandler fragmentHandler = null;
	private DirectTimerHandler timerHandler = null;
	private MainActivity activity = null;  // Activity instance of MainActivity
	private SearchPrinter printerSearch = null; // Search Printer
	private NpaCommand printerConnection = null;    // Connection with the printer
	private PrintJob printJobQueue = null;      // PrintJob queue
	private DialogController printJobMonitor = null;   // Error monitor
	private DirectTimer printerDirectory = null;    // For Direct Timer

	private ArrayList<String> printerNames = null;  // Printer name list
	private ArrayList<String> paperSizeNames = null;
	private ArrayList<String> paperTypeNames = null;
	private ArrayList<String> paperSizeLabels = null;
	private ArrayList<String> paperTypeLabels = null;
	private ArrayList<String> qualityLabels = null;
	private ArrayList<String> duplexLabels = null;

	private PaperSize printSettings = null;
	private DocumentPrintSettings printSettingsStore = null;
	private PrintSettings paperCatalog = null;
	private PdfLoader pageSelection = null;
	private List<PdfPage> pages = null;

	/**
	 * Index into pages of the page shown in the preview and highlighted in the strip; restored
	 * from PdfLoader.getStatus() and written back there on each thumbnail or check-mark click.
	 */
	private int selectedIndex = 0;
	/**
	 * Set once a job has been submitted from the preview, or while one is being prepared; while
	 * true, every click handler and the scroll-end handler return early.
	 */
	private boolean printing = false;
	/**
	 * Cleared while a click is handled and from a research request until the search ends (message
	 * 12), so overlapping taps and keys are ignored.
	 */
	private boolean ready = true;
	/**
	 * Pixel text size of the help title as inflated, read once in onCreateView; the other labels
	 * and the printer list rows are sized from it.
	 */
	private float baseTextSize = 0.0f;

	/**
	 * One entry per page, in page order, so isPaused can reach thumbnail i by the page index.
	 */
	private ArrayList<ThumbnailItem> thumbnailItems = null;

	/**
	 * Holds the views built for one page: its container, its thumbnail image and its check-mark
	 * image.
	 */
	public class ThumbnailItem {
		LinearLayout layout;
		ImageView thumbnail;
		ImageView checkBox;

		public ThumbnailItem(LinearLayout layout, ImageView thumbnail, ImageView checkBox)
		{
			setViews(layout, thumbnail, checkBox);
		}

		public LinearLayout getLayout() { return layout; }
		public void setViews(LinearLayout layout, ImageView thumbnail, ImageView checkBox) {	this.layout = layout; this.thumbnail = thumbnail; this.checkBox = checkBox; }
		public ImageView getThumbnail() { return thumbnail; }
	}

	public DocumentPrintFragment()
	{
		// Used as the log tag by this fragment's own log calls.
		tag = "DocumentPrintFragment";
	}

	//-----------------------------------------------------------------------------
	private static class FragmentHandler extends Handler
	//-----------------------------------------------------------------------------
	{
		/**
		 * Weak references let a queued message arrive after the fragment or activity is gone; the
		 * message is then dropped by the null check below.
		 */
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<DocumentPrintFragment> fragmentRef = null;

		FragmentHandler(MainActivity activity, DocumentPrintFragment fragment)
		{
			activityRef = new WeakReference<>(activity);
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			DocumentPrintFragment fragment = fragmentRef.get();

			if ((activity != null) && (fragment != null)) {
				Log2.debug("DocumentPrintFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

				switch (msg.what) {
					// Posted by monitorListener.onStateChanged: any open error dialog is closed
					// first, so the one shown next is rebuilt from the monitor's current state,
					// and it is shown again only while that state is non-zero.
					case 1:
						if (fragment.errorDialog != null) {
							if (fragment.printJobMonitor != null) {
								fragment.printJobMonitor.dismissDialog();
							}
							fragment.errorDialog = null;
						}

						// Show error dialog on current
						if (fragment.printJobMonitor != null) {
							if (fragment.printJobMonitor.getState() != 0) {
								fragment.showErrorDialog();
							}
						}
						break;

					// Posted by monitorListener.onButtonClicked before it navigates: resets the
					// shared selected index to 0 and closes the error dialog.
					case 3:
						AppState.setSelectedIndex(0);
						if (fragment.printJobMonitor != null) {
							fragment.printJobMonitor.dismissDialog();
							fragment.errorDialog = null;
						}
						break;

					// Posted by the research button: the printer connection is stopped for the new
					// search, and ready stays false until message 12 arrives.
					case 11:
						if (fragment.printerConnection != null) {
							if (fragment.printerConnection.isRunning()) {
								fragment.printerConnection.stop();
							}
						}
						fragment.clearError();

						fragment.ready = false;
						fragment.printerSearch.restartSearch();
						fragment.updatePrinterState();
						break;

					// Posted when the search times out or returns a result: restarts the
					// connection that message 11 stopped, refreshes the printer row, then allows
					// input again.
					case 12:
						if (fragment.printerConnection != null) {
							if (!fragment.printerConnection.isRunning()) {
								fragment.printerConnection.start();
							}
						}
						fragment.updatePrinterState();
						fragment.ready = true;
						break;

					// Message 13 from onSsidList has no case here, so it is ignored.
					default:
						break;
				}
			}
		}
	}

	/**
	 * Sends msg to FragmentHandler when it exists and otherwise drops it; the return value is
	 * false in both cases.
	 */
	private boolean postMessage(Message msg)
	{
		if (fragmentHandler != null) {
			fragmentHandler.sendMessage(msg);
		}
		return false;
	}

	//-----------------------------------------------------------------------------
	private void dismissDialogs()
	//-----------------------------------------------------------------------------
	{
		// Called from onPause and onDestroy. errorDialog is set to null after it is dismissed so
		// that showErrorDialog builds a new dialog next time.
		if (printJobMonitor != null) {
			printJobMonitor.dismissDialog();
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

	//-----------------------------------------------------------------------------
	private void releaseMonitors()
	//-----------------------------------------------------------------------------
	{
		// The listeners set on these singletons reference this fragment, so they are cleared here
		// and no longer call into it.
		if (printJobMonitor != null) {
			printJobMonitor.setListener(null);
			printJobMonitor = null;
		}

		if (printerDirectory != null) {
			// release Direct Timer listener
			printerDirectory.setListener(null);
			printerDirectory = null;
		}

		// Later search callbacks post through postMessage, which drops them once this is null.
		if (fragmentHandler != null) {
			// A null token removes every pending message and callback on this handler.
			fragmentHandler.removeCallbacksAndMessages(null);
			fragmentHandler = null;
		}
	}

	//-----------------------------------------------------------------------------
	private static class DirectTimerHandler extends Handler
	//-----------------------------------------------------------------------------
	{
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<DocumentPrintFragment> fragmentRef = null;

		DirectTimerHandler(MainActivity activity, DocumentPrintFragment fragment)
		{
			activityRef = new WeakReference<>(activity);
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			MainActivity activity = activityRef.get();
			DocumentPrintFragment fragment = fragmentRef.get();

			if ((activity != null) && (fragment != null)) {
				Log2.debug("DocumentPrintFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
				switch (msg.what)
				{
					// Sent by the DirectTimer listener on timeout: shows an alert whose OK button
					// finishes the activity.
					case 1:
						fragment.timeoutDialog = new AlertDialog.Builder(activity)
								.setTitle(R.string.alert_direct_timeover_title)
								.setMessage(R.string.alert_direct_timeover_message)
								.setPositiveButton(
										activity.getResources().getText(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
												// The activity is looked up again at click time
												// because the dialog can stay open after the
												// handler's message has been handled.
												MainActivity activity = activityRef.get();
												if (activity != null) {
													activity.finish();
												}
											} })
								.show();
						break;

					default:
						break;
				}
			}
		}
	}

	//-----------------------------------------------------------------------------
	private void showErrorDialog()
	//-----------------------------------------------------------------------------
	{
		Log2.debug(tag, "showErrorFragmentDialog() called.");
		// Guarded so a second state change cannot stack a second dialog. It depends on
		// layoutInflater and container from onCreateView, and on a non-null printJobMonitor, which
		// the message 1 case checks before calling.
		if (errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// printJobMonitor.bindViews fills the inflated fragment_error layout, and the monitor
			// then shows the built dialog itself.
			View errorDialogView = layoutInflater.inflate(R.layout.fragment_error, container, false);
			builder.setView(printJobMonitor.bindViews(errorDialogView));
			errorDialog = builder.create();
			printJobMonitor.showDialog(errorDialog);
		} else {
			Log2.debug(tag, "This dialog is already displayed.");
		}
	}

	//-----------------------------------------------------------------------------
	private void toggleHelpView()
	//-----------------------------------------------------------------------------
	{
		// The close button's selected state means help is on; with no close button the help is
		// shown.
		boolean state = true;

		if (closeButton != null) {
			state = closeButton.isSelected();
		}

		applyHelpState(state);
	}

	//-----------------------------------------------------------------------------
	private void updatePrinterState()
	//-----------------------------------------------------------------------------
	{
		// Three cases: search finished with printers known shows the chosen printer and reloads
		// its settings; search finished with none and nothing saved shows the connection error;
		// otherwise, including no printers while AppState is saved, it shows the searching text
		// and spinner.
		if (!printerSearch.isSearching() && getItemCount() != 0) {
			int idx = getCurrentPrinterIndex();
			Printer pr = getPrinter(idx);
			if (pr != null) {
				printerNameView.setText(pr.getName());
			} else {
				printerNameView.setText(R.string.easy_setup_connection_ng);
			}

			searchProgress.setVisibility(View.INVISIBLE);
			// loadPaperLists has to run before displayPrintSettings2, which indexes the lists it
			// fills.
			loadPaperLists();
			displayPrintSettings2();
			ready = true;
		} else if (!printerSearch.isSearching() && !AppState.isSaved()) {
			printerNameView.setText(R.string.easy_setup_connection_ng);

			searchProgress.setVisibility(View.INVISIBLE);
		} else {
			printerNameView.setText(R.string.search_printer);

			searchProgress.setVisibility(View.VISIBLE);
		}
 	}

	//-----------------------------------------------------------------------------
	private void loadPaperLists()
	//-----------------------------------------------------------------------------
	{
		Log2.debug(tag, "call createDocPrintPaperTable()");
		// Model index 1 is used when no printer can be found.
		int printerIndex = 1;

		Printer pr = getPrinter(getCurrentPrinterIndex());
		if (pr != null) {
			printerIndex = pr.getPrinterIndexInfo();
		} else {
			Log2.warning(tag, "Could not get the printerList.");
		}

		Log2.debug(tag, "PaperModel = " + printerIndex);
		paperSizeNames = paperCatalog.paperSizeNamesForModel(printerIndex);
		paperTypeNames = paperCatalog.paperTypeNamesForModel(printerIndex);
		// paperSizeLabels and paperTypeLabels are filled from the document paper size and type
		// lists. Display and print code read them at the offsetX and offsetY indexes. The print
		// path then looks those strings up in paperSizeNames and paperTypeNames.
		paperSizeLabels = paperCatalog.docPaperLabelsForModel(printerIndex);
		paperTypeLabels = paperCatalog.docPaperNamesForModel(printerIndex);
		qualityLabels = paperCatalog.qualityLabelsForModel(printerIndex);

		// Rebuilt on each call from the duplex_sided resource array.
		duplexLabels = new ArrayList<>();

		Collections.addAll(duplexLabels, AppState.getMainActivity().getResources().getStringArray(R.array.duplex_sided));
	}

	//-----------------------------------------------------------------------------
	private void displayPrintSettings2()
	//-----------------------------------------------------------------------------
	{
		Log2.debug(tag, "call displayPrintSettings()");

		// Get instance for getting paperPresets
		printSettingsStore = DocumentPrintSettings.getInstance();
		// Each label comes from its list at the stored index, so every stored index must lie
		// within its list. The logs show the mapping: offsetX is paper size, offsetY is paper
		// type, dpi is quality and marginTop is duplex.
		printSettingsStore.createPresetTable2();

		// Get print setting
		printSettings = printSettingsStore.getSettingData2();

		paperSizeView.setText(paperSizeLabels.get(printSettings.getOffsetX()));
		paperTypeView.setText(paperTypeLabels.get(printSettings.getOffsetY()));
		qualityView.setText(qualityLabels.get(printSettings.getDpi()));
		duplexView.setText(duplexLabels.get(printSettings.getMarginTop()));

		Log2.debug(tag, "getPaperSize() = " + printSettings.getOffsetX());
		Log2.debug(tag, "getPaperType() = " + printSettings.getOffsetY());
		Log2.debug(tag, "getQuality()   = " + printSettings.getDpi());
		Log2.debug(tag, "getDuplex()    = " + printSettings.getMarginTop());

		Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
		// The duplex row is shown only for printers reporting isModelNine; INVISIBLE still keeps
		// its space in the layout.
		if ((printer != null) && (printer.isModelNine())) {
			duplexLayout.setVisibility(View.VISIBLE);
		} else {
			duplexLayout.setVisibility(View.INVISIBLE);
		}
	}

	//-----------------------------------------------------------------------------
	private void buildPrinterList()
	//-----------------------------------------------------------------------------
	{
		int itemCount = getItemCount();

		// With no printers, no adapter or click listener is set on the dialog list.
		if (itemCount < 1) {    // No connected Printer
			return;
		}

		// PrinterList Initialize
		String[] names = getPrinterNames();

		// array adapter for list display
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				activity, R.layout.check_mark_list_dialog, names)
		{
			// Override getView function for display selected item mark.

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Names are read again for each row; scaling starts from baseTextSize once that is
				// set and from the row's own size before that. For example, a base of 20 px at
				// scale 1.5 gives 30 px.
				String[] pn = getPrinterNames();

				CheckedTextView view = (CheckedTextView)super.getView(position, convertView, parent);

				float textSize = view.getTextSize();
				if (baseTextSize != 0.0f) {
					textSize = baseTextSize;
				}

				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());

				int index = MainActivity.getSelectedPrinterIndex();

				// mark the selected printer
				int drawable = (position == index) ?
						R.drawable.checkmark_list : R.drawable.checkmark_list_none;

				view.setCheckMarkDrawable(drawable);
				return view;
			}
		};

		// set adapter to listView
		printerListDialogView.setAdapter(adapter);

		printerListDialogView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A click on the position equal to the item count is ignored.
				if (getItemCount() != position) {
					// ItemName のアイテムをタッチしたときの処理

					if (printerConnection != null) {
						// Pending commands for the previous printer are cleared, and the
						// connection that showPrinterDialog stopped is restarted before the new
						// printer is selected.
						printerConnection.clearCommandQueue();
					}

					if (printerConnection != null && !printerConnection.isRunning()) {
						printerConnection.start();
					}

					activity.selectPrinter(position);       // select Printer
					updatePrinterState();
					int idx = getCurrentPrinterIndex();
					if (idx != -1) {
						Printer pr = getPrinter(idx);
						// Shows the new printer's IP, or null when no current index can be found.
						showMessage(pr.getIp());
					} else {
						showMessage((String) null);
					}

					printerDialog.dismiss();
				}
			}
		});
	}

	//-----------------------------------------------------------------------------
	private void showPrinterDialog()
	//-----------------------------------------------------------------------------
	{
		// With zero or one printer there is nothing to choose, so no dialog opens.
		if (getItemCount() <= 1) {
			return;
		}

		if (printerDialog != null) {
			if (printerDialog.isShowing()) {
				printerDialog.dismiss();
			}
		}

		// The connection stays stopped while the dialog is open; the cancel button or a row click
		// starts it again.
		if (printerConnection != null) {
			printerConnection.stop();
		}

		// Called every time, so the reused ListView gets a new adapter with the current names.
		buildPrinterList();

		// The builder and dialog are created once and reused, and the same printerListDialogView
		// stays their content view.
		if (printerDialogBuilder == null) {
			printerDialogBuilder = new AlertDialog.Builder(activity);
			printerDialogBuilder.setTitle(R.string.printer_select);
			printerDialogBuilder.setPositiveButton(
					R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if (printerDialog != null) {
								printerDialog.dismiss();
							}

							if (printerConnection != null && !printerConnection.isRunning()) {
								printerConnection.start();
							}
						}
					});

			printerDialogBuilder.setView(printerListDialogView);
			printerDialog = printerDialogBuilder.create();
		}
		printerDialog.show();
	}

	//-----------------------------------------------------------------------------
	private void applyHelpState(boolean helpOn)
	//-----------------------------------------------------------------------------
	{
		// When help is on, the settings block gets a translucent dark background and its rows are
		// shown with the help layout. When help is off, those rows are hidden and the background
		// is transparent.
		int visibility = helpOn ? View.VISIBLE : View.INVISIBLE;
		int closeResId = helpOn ? (R.drawable.close_mark) : (R.drawable.help_mark);
		int transColor = helpOn ? (activity.getResources().getColor(R.color.brand_70_black)) :
				(activity.getResources().getColor(R.color.background_transparent));

		if (helpLayout != null) {
			helpLayout.setVisibility(visibility);
		}

		if (closeButton != null) {
			closeButton.setImageResource(closeResId);
		}

		if (settingLayout != null) {
			settingLayout.setBackgroundColor(transColor);
		}

		if (paperSizeTitle != null) {
			paperSizeTitle.setVisibility(visibility);
		}

		if (paperSizeView != null) {
			paperSizeView.setVisibility(visibility);
		}

		if (paperTypeTitle != null) {
			paperTypeTitle.setVisibility(visibility);
		}

		if (paperTypeView != null) {
			paperTypeView.setVisibility(visibility);
		}

		if (qualityTitle != null) {
			qualityTitle.setVisibility(visibility);
		}

		if (qualityView != null) {
			qualityView.setVisibility(visibility);
		}

		if (duplexTitle != null) {
			duplexTitle.setVisibility(visibility);
		}

		if (duplexView != null) {
			duplexView.setVisibility(visibility);
		}
	}

	DialogController.ErrorListener monitorListener = new DialogController.ErrorListener()
	{
		@Override
		public void onStateChanged()
		{
			// Handled as message 1 on the handler rather than directly, so the dialog work runs
			// there.
			Message msg = Message.obtain();
			msg.what = 1;
			postMessage(msg);
		}

		@Override
		public void onButtonClicked(int id, int type)
		{
			// Message 3 closes the error dialog before any navigation below.
			Message msg = Message.obtain();
			msg.what = 3;
			postMessage(msg);

			Class<BootFragment> fragmentClass = null;

			// Only type 1 buttons act: id 0 scans, stops and returns to BootFragment; id 1 sets
			// the activity flag and refreshes status without leaving this screen.
			if (type == 1) {
				switch (id) {
					case 0:
						// Return to the start up fragment
						startScan();
						stopScan();
						fragmentClass = BootFragment.class;
						break;

					case 1:
						// Show error message again (Current Fragment)
						setActivityFlag(true);
						refreshStatus();
						break;

					default:
						break;
				}
			}

			if (fragmentClass != null) {
				startFragment(fragmentClass, null);
			}
		}
	};

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		thumbnailItems = new ArrayList<>();
		// The listener is set before any view exists, so a state change that comes early is still
		// posted; postMessage drops it until fragmentHandler is created further down.
		printJobMonitor = DialogController.getInstance();
		printJobMonitor.setListener(monitorListener);

		layoutInflater = inflater;
		this.container = container;

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_document_print, container, false);
		// Both list views are inflated unattached; the dialog one becomes the printer dialog's
		// content.
		printerListDialogView = (ListView)inflater.inflate(R.layout.listviewbase, container, false);
		printerListView = (ListView)inflater.inflate(R.layout.listviewbase, container, false);

		thumbnailLayout = rootView.findViewById(R.id.ll_thumb_layout);
		previewView = rootView.findViewById(R.id.iv_preview);
		// Both fields refer to the same view: one is used for the scroll listener, the other for
		// setting the bitmap.
		previewImage = previewView;
		helpLayout = rootView.findViewById(R.id.ll_preview_help);
		helpTitle = rootView.findViewById(R.id.tv_preview_help_title);
		helpMessage = rootView.findViewById(R.id.tv_preview_help_message);
		printHint = rootView.findViewById(R.id.iv_print_hint);
		closeButton = rootView.findViewById(R.id.iv_close_btn);
		printerNameView = rootView.findViewById(R.id.tv_printer_name);
		researchButton = rootView.findViewById(R.id.iv_research_btn);
		searchProgress = rootView.findViewById(R.id.pb_search_printer);

		settingLayout = rootView.findViewById(R.id.rl_setting_layout);
		settingButton = rootView.findViewById(R.id.iv_print_setting_btn);
		paperSizeTitle = rootView.findViewById(R.id.tv_paper_size_title);
		paperSizeView = rootView.findViewById(R.id.tv_paper_size_setting);
		paperTypeTitle = rootView.findViewById(R.id.tv_paper_type_title);
		paperTypeView = rootView.findViewById(R.id.tv_paper_type_setting);
		qualityTitle = rootView.findViewById(R.id.tv_quality_title);
		qualityView = rootView.findViewById(R.id.tv_quality_setting);
		duplexLayout = rootView.findViewById(R.id.ll_setting_duplex);
		duplexTitle = rootView.findViewById(R.id.tv_duplex_title);
		duplexView = rootView.findViewById(R.id.tv_duplex_setting);

		baseTextSize = helpTitle.getTextSize();
		// Sizes are in pixels, derived from the inflated help title size. With a base of 20 px and
		// scale 1: help title (20+8)*1*2 = 56, help message (20-6)*2 = 28, printer name 22,
		// setting rows 14.
		helpTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize + 8) * getScale()*2);
		helpMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 6) * getScale()*2);
		printerNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize + 2) * getScale());
		paperSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 6) * getScale());
		paperSizeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 6) * getScale());
		paperTypeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 6) * getScale());
		paperTypeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 6) * getScale());
		qualityTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 6) * getScale());
		qualityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 6) * getScale());
		duplexTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 6) * getScale());
		duplexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize - 6) * getScale());

		activity = getMainActivity();
		paperCatalog = PrintSettings.getInstance();

		pageSelection = PdfLoader.getInstance();
		pages = pageSelection.getPages();

		printerSearch = SearchPrinter.getInstance();
		printerConnection = NpaCommand.getInstance();
		printJobQueue = PrintJob.getInstance();

		// Requires paperCatalog and the printer state, and must come before displayPrintSettings2.
		loadPaperLists();
		displayPrintSettings2();

		printing = false;
		ready = true;

		// Define callback for searchPrinter
		printerSearch.setCallback(new SearchPrinter.SearchCallback()
		{
			//-----------------------------------------------------------------------------
			@Override
			public void onTimeout()
			//-----------------------------------------------------------------------------
			{
				printerSearch.stopSearch();

				Message msg = Message.obtain();
				msg.what = 12;
				postMessage(msg);
			}

			//-----------------------------------------------------------------------------
			@Override
			public void onSsidList(ArrayList<String> ssidList)
			//-----------------------------------------------------------------------------
			{
				// The SSID list is copied into printerNames; the message posted with it has no
				// handler case.
				printerNames = new ArrayList<>(ssidList);
				Message msg = Message.obtain();
				msg.what = 13;
				postMessage(msg);
			}

			//-----------------------------------------------------------------------------
			@Override
			public void onResult(boolean result)
			//-----------------------------------------------------------------------------
			{
				printerSearch.stopSearch();

				Message msg = Message.obtain();
				msg.what = 12;
				postMessage(msg);
			}
		});


		// Resumes on the page last shown, as stored by PdfLoader.
		selectedIndex = pageSelection.getStatus();

		//get max or min length
		int thumbLength = 0;
		// Each thumbnail's width is a fraction of the stored touch point's x: a sixth when touch
		// is active, otherwise a quarter. For example, x = 1200 gives 200 or 300 px.
		if(AppState.isTouchActive())
			thumbLength = AppState.getTouchPoint().x / 6;
		else
			thumbLength = AppState.getTouchPoint().x / 4;
		Log2.debug(tag, "thumbnail Size : " + thumbLength);
		FrameLayout.LayoutParams images_layout_params = new FrameLayout.LayoutParams(thumbLength, ViewGroup.LayoutParams.MATCH_PARENT);

		Log2.debug(tag, "image Num : " + pages.size());
		for (int i = 0; i < pages.size(); i++) {
			PdfPage currentPage = pages.get(i);
			LinearLayout layout = new LinearLayout(getContext());
			layout.setLayoutParams(images_layout_params);
			layout.setBackgroundColor(Color.BLACK);
			layout.setOrientation(LinearLayout.VERTICAL);
			// Vertical weights of 5: the check row takes 1 and the thumbnail takes 4. Inside the
			// check row, a spacer takes 3 of 4, which pushes the check mark to the right.
			layout.setWeightSum(5);

			LinearLayout topLayout = new LinearLayout(getContext());
			LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
			topLayoutParams.weight = 1;
			topLayout.setLayoutParams(topLayoutParams);
			topLayout.setOrientation(LinearLayout.HORIZONTAL);
			topLayout.setWeightSum(4);
				Space space = new Space(getContext());
				LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
				spaceParams.weight  = 3;
				topLayout.addView(space,spaceParams);
				ImageView checkView = new ImageView(getContext());
				LinearLayout.LayoutParams checkViewParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
				checkViewParams.weight = 1;
				// The initial check state mirrors the page's selection in PdfLoader.
				if (currentPage.isSelected()) {
					checkView.setImageResource(R.drawable.check_mark_blue_on);
					checkView.setSelected(true);
				} else {
					checkView.setImageResource(R.drawable.check_mark_blue_off);
					checkView.setSelected(false);
				}
				checkView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				checkView.setAdjustViewBounds(true);
				checkView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (printing) {
							return;
						}

						if (!ready) {
							return;
						}

						ready = false;
						// The tag set below holds the page index. Toggling the check updates
						// PdfLoader, makes that page current, and redraws the preview through
						// isPaused.
						int selected = (Integer) view.getTag();
						if (checkView.isSelected()) {
							checkView.setSelected(false);
							checkView.setImageResource(R.drawable.check_mark_blue_off);
							pageSelection.setPageSelected(selected, false);
						} else {
							checkView.setSelected(true);
							checkView.setImageResource(R.drawable.check_mark_blue_on);
							pageSelection.setPageSelected(selected, true);
						}
						selectedIndex = selected;
						pageSelection.setStatus(selectedIndex);
						pages = pageSelection.getPages();
						isPaused();

						ready = true;
					}
				});
				checkView.setTag(i);
				topLayout.addView(checkView, checkViewParams);
				layout.addView(topLayout);

			//Add thumbnail(ImageView)
			ImageView thumbnail = new ImageView(getContext());
			LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
			thumbnailParams.weight = 4;
			thumbnailParams.gravity = Gravity.CENTER;
			thumbnailParams.setMargins(4,4,4,4);
			thumbnail.setPadding(8, 8, 8, 8);
			thumbnail.setImageBitmap(currentPage.getBitmap());
			thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			thumbnail.setBackgroundResource(R.drawable.selectable_thumbnail_item);
			thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (printing) {
						return;
					}

					if (!ready) {
						return;
					}

					ready = false;
					// A thumbnail tap only changes the current page; it leaves the selection
					// alone.
					int selected = (Integer) view.getTag();
					selectedIndex = selected;
					pageSelection.setStatus(selectedIndex);
					isPaused();

					ready = true;
				}
			});
			thumbnail.setTag(i);
			layout.addView(thumbnail, thumbnailParams);
			thumbnailLayout.addView(layout);

			thumbnailItems.add(new ThumbnailItem(layout, thumbnail, checkView));
		}

		previewView.setSoundEffectsEnabled(false);
		previewView.setOnScrollListener(new PreviewImageView.ScrollListener() {
			@Override
			public boolean consumeScrollEnd() {
				// Returning false leaves the gesture unconsumed: nothing prints while a job is
				// being prepared, a search is running or no printer is named.
				if (printing) {
					return false;
				}

				if (printerSearch != null) {
					if (printerSearch.isSearching()) {
						return false;
					}
				}

				// 自分のIndex の printer 情報を取得：
				Printer pr = getPrinter(getCurrentPrinterIndex());
				// プリンタがセットされてなかったら、処理しない。
				String name = getPrinterName();
				if ((pr == null) || (name == null)) {
					return false;
				}

				ArrayList<String> PdfFileName = new ArrayList<>();
				List<PdfPage> selectedPages= pageSelection.getPages();
				// With marginRight 0, selected paths are collected from the last page to the
				// first. For example, with pages 0 and 2 checked the list is [page2, page0]; any
				// other value keeps page order.
				if (printSettings.getMarginRight() == 0){
					for (int i = pages.size(); i > 0; i--) {
						if (selectedPages.get(i - 1).isSelected()) {
							PdfFileName.add(pages.get(i - 1).getPath());
						}
					}
				}else {
					for (int i = 0; i < pages.size(); i++) {
						if (selectedPages.get(i).isSelected()) {
							PdfFileName.add(pages.get(i).getPath());
						}
					}
				}
				if (PdfFileName.size() == 0){
					Log2.error(tag, "PDF Print Failed : No select image!!");
					return false;
				}
				// Set before the lookups so that taps are blocked; it is cleared again if a lookup
				// fails.
				printing = true;

				//paperSize option input
				int paperSize, paperType, quality;
				// The stored labels are matched by text against the model's name lists, and the
				// last match wins. Paper size uses the match index minus one, so a match at index
				// 3 gives 2, while a match at index 0 gives -1 and aborts just as no match does.
				// Paper type uses the index unchanged.
				String paper_size = paperSizeLabels.get(printSettings.getOffsetX());
				String paper_type = paperTypeLabels.get(printSettings.getOffsetY());
				paperSize= -1;
				for (int i = 0; i < paperSizeNames.size(); i++) {
					if (paperSizeNames.get(i).equals(paper_size)){
						paperSize=i-1;
					}
				}
				paperType= -1;
				for (int i = 0; i < paperTypeNames.size(); i++) {
					if (paperTypeNames.get(i).equals(paper_type)) {
						paperType = i;
					}
				}
				quality = printSettings.getDpi();
				if(paperSize==-1||paperType==-1){
					printing = false;
					return false;
				}

				//Set JobOption
				JobOptions options = new JobOptions(printSettings.getZoom(),paperSize,paperType,quality,printSettings.getMarginLeft(),printSettings.getMarginTop(),printSettings.getMarginRight());

				// The job is submitted between enableJobAddedWait and disableJobAddedWait.
				printJobQueue.enableJobAddedWait();
				printJobQueue.submitJob(PdfFileName, options, true);
				printJobQueue.disableJobAddedWait();

				Bundle bundle = new Bundle();
				//jobBack = 2
				bundle.putInt("extra_jobback", 2);
				startFragment(JobListFragment.class, bundle);

				// Consumed: the job is queued and the screen has moved to the job list.
				return true;
			}
		});

		// Starts with help shown; toggleHelpView at the end of this method applies it.
		closeButton.setSelected(true);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (printing) {
					return;
				}

				if (!ready) {
					return;
				}

				ready = false;
				// The selected state is flipped before toggleHelpView reads it, so each tap
				// switches the help on or off.
				view.setSelected(!view.isSelected());
				toggleHelpView();

				ready = true;
			}
		});

		backButton = rootView.findViewById(R.id.tv_backbtn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateWithBundle(null);
			}});

		printerNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (printing) {
					return;
				}

				if (printerSearch.isSearching()) {
					return;
				}

				// The printer cannot be changed while jobs are queued.
				if (printJobQueue != null) {
					if (printJobQueue.getJobCount() > 0) {
						return;
					}
				}

				if (!ready) {
					return;
				}

				ready = false;
				showPrinterDialog();
				ready = true;
			}
		});

		researchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (printing) {
					return;
				}

				if (printerSearch.isSearching()) {
					return;
				}

				if (printJobQueue != null && printJobQueue.getJobCount() > 0) {
					return;
				}

				if (!ready) {
					return;
				}

				// ready is not restored here; message 12 does that when the search ends.
				ready = false;
				Message msg = Message.obtain();
				msg.what = 11;
				postMessage(msg);
			}});

		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (printing) {
					return;
				}

				if (printerSearch.isSearching()) {
					return;
				}

				// 自分のIndex の printer 情報を取得：
				Printer pr = getPrinter(getCurrentPrinterIndex());
				// プリンタがセットされてなかったら、処理しない。
				String name = getPrinterName();
				// Settings open only when a printer with a name is known; ready is checked but not
				// changed, since this fragment is being replaced.
				if ((pr == null) || (name == null)) {
					return;
				}

				if (!ready) {
					return;
				}

				startFragment(DocumentPrintSettingFragment.class, null);
			}
		});

		fragmentHandler = new FragmentHandler(activity, this);

		// Initialize onKeyListener For Title Bar
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;

				// Keys are consumed while busy. After Back, ready is left false, so later keys are
				// swallowed until this view is rebuilt.
				if (!ready) {
					return true;
				}
				ready = true;

				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							Log2.debug(tag, "BackKey Event");

							navigateWithBundle(null);

							ready = false;
							ret = true;
							break;

						default:
							break;
					}
				}
				return ret;
			}
		});

		printerDirectory = DirectTimer.getInstance();
		printerDirectory.setListener(new DirectTimer.TimeoutListener() {
			@Override
			public void onTimeout() {
				Message msg = Message.obtain();
				msg.what = 1;
				// The timeout is passed to DirectTimerHandler, which shows the time-over alert.
				timerHandler.sendMessage(msg);
			}
		});

		timerHandler = new DirectTimerHandler(activity, this);

		// Fills the printer row, loads the first preview and applies the initial help state once
		// every field is set.
		updatePrinterState();
		isPaused();
		toggleHelpView();

		return rootView;
	}

	//-----------------------------------------------------------------------------
	public void isPaused()
	//-----------------------------------------------------------------------------
	{
		// Despite its name, this draws the current page: it decodes that page's image file into
		// the preview, shows the print hint only when the page is checked, and highlights its
		// thumbnail. selectedIndex must be within pages.
		pages = pageSelection.getPages();
		String path = pages.get(selectedIndex).getPath();
		Uri uri = Uri.parse("file://" + path);
		Bitmap bmp1 = null;
		try {
			InputStream is1 = activity.getContentResolver().openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The sample size comes from AppUtils for this file; for example, a value of 4 decodes
			// at a quarter of the width and height.
			options.inSampleSize = AppUtils.getImageSampleSize(path);
			options.inJustDecodeBounds = false;
			bmp1 = BitmapFactory.decodeStream(is1, null, options);
			is1.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        // If opening or decoding failed, bmp1 is still null and the preview is cleared.
        previewImage.setImageBitmap(bmp1);
		if(pages.get(selectedIndex).isSelected()){
			helpTitle.setVisibility(View.VISIBLE);
			helpMessage.setVisibility(View.VISIBLE);
			printHint.setVisibility(View.VISIBLE);
		}
		else{
			helpTitle.setVisibility(View.INVISIBLE);
			helpMessage.setVisibility(View.INVISIBLE);
			printHint.setVisibility(View.INVISIBLE);
		}
		// Relies on thumbnailItems having an entry for each page; the selected state drives the
		// thumbnail's selectable background.
		for(int i=0; i<pages.size(); i++){
			thumbnailItems.get(i).getLayout();
			ImageView currentImage = thumbnailItems.get(i).getThumbnail();
			if(i==selectedIndex){
				currentImage.setSelected(true);
			}
			else{
				currentImage.setSelected(false);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log2.debug(tag, "onResume");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log2.debug(tag, "onPause called.");
		// Dialogs are closed whenever the fragment pauses, so none stay attached to a hidden
		// screen.
		dismissDialogs();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log2.debug(tag, "onDestroy called");
		dismissDialogs();

		if (printerConnection == null) {
			printerConnection = NpaCommand.getInstance();
		}

		// The printer dialog or a research request may have left the connection stopped; it is
		// started again before this fragment goes.
		if (printerConnection != null) {
			if (!printerConnection.isRunning()) {
				printerConnection.start();
			}
		}

		// Listeners and pending messages are released last, after the dialogs are closed.
		releaseMonitors();
	}
}
