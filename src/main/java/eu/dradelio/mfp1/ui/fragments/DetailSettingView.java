/*
 * Builds the detail print-settings panel and keeps it in step with a shared PaperSize settings
 * object from DocumentPrintSettings. Each choice is stored as an integer position into a label
 * list: copies in zoom, paper size in offsetX, color in marginLeft, paper type in offsetY, quality
 * in dpi, order in marginRight and duplex in marginTop. createView inflates the layout, builds the
 * label lists for the selected printer, fills the selector texts and attaches listeners. Each
 * selector opens a single-choice list dialog, stores the picked position and saves through the
 * manager. The copies plus and minus buttons start a RepeatTask thread that steps a shared counter
 * and posts messages to MyHandler, which redraws the copies field. createView must run before
 * refresh, because refresh reads the lists and views that createView sets up.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DocumentPrintSettings;
import eu.dradelio.mfp1.core.PaperSize;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 印刷設定画面[詳細設定]画面クラス
 */
public class DetailSettingView {

	// Maximum number of copies.
	private static final int MAXIMUM_NUMBER_COPIES_IS_REACHED = 20;

	// Indicator that values was changed in Copies control
	private static final int PRINT_SETTING_FOR_SHEET = 1;

    /**
     * Shared instance, created lazily by getInstance; it is public and not final, so other code
     * may also assign it.
     */
    public static DetailSettingView instance;

    /**
     * Taken from the host fragment in createView and handed to MyHandler, which holds it only
     * weakly.
     */
    private MainActivity				activity = null;
	Resources					resources;
	/**
	 * Read from AppState.getZoom in createView and multiplied with baseTextSize for every label,
	 * including the rows of the selection dialogs.
	 */
	float						textScale;
	float						baseTextSize;
    DocumentPrintSettings printSettingManager;
    /**
     * Current selections, reread from printSettingManager in initSettings, createView and
     * updateSettings2, so edits made elsewhere through the manager show up on the next refresh.
     */
    PaperSize printSetting;

	/**
	 * ListViewの値リスト
	 */
	ArrayList<String>			paperSizes;
	/**
	 * A stored setting is a position in one of these lists, so each list's order fixes the meaning
	 * of the integers saved for that setting.
	 */
	ArrayList<String>			colorOutputs;
	ArrayList<String>			paperTypes;
	ArrayList<String>			qualities;
	ArrayList<String>			duplexOptions;
	ArrayList<String>			reverseOrders;

	/**
	 * Cleared when a selector opens its dialog and set again on a pick or a cancel, so a second
	 * tap while a dialog is up is ignored.
	 */
	boolean						enabled=true;

	LayoutInflater				inflater=null;
	ViewGroup					parentView=null;
	DocumentPrintSettingFragment	host = null;

	// UI-Parts
	View				rootView;

	ScrollView	scrollView;

	TextView					copiesTitle;
	EditText					copiesEdit;
	ImageButton					copiesMinus;
	ImageButton					copiesPlus;

	TextView					paperSizeTitle;
	TextView					paperSizeSelect;

	TextView					colorOutputTitle;
	TextView					colorOutputSelect;

	TextView					paperTypeTitle;
	TextView					paperTypeSelect;

	TextView					qualityTitle;
	TextView					qualitySelect;

	TextView					reverseOrderTitle;
	TextView					reverseOrderSelect;

	LinearLayout				duplexLayout;
	TextView					duplexTitle;
	TextView					duplexSelect;

	/**
	 * Both hold only the most recent dialog; each item listener dismisses through the dialog
	 * field, which the opening click assigns before show.
	 */
	ListView					listView = null;
	AlertDialog					dialog = null;

	/**
	 * Label resource ids that are looked up in the lists to find the indices below; the duplex
	 * handler also compares the printer's default paper size against letterSizeRes.
	 */
	private int letterSizeRes = R.string.paper_letter;
	private int a4SizeRes = R.string.paper_a4;
	private int plainTypeRes = R.string.papertype_plain;

	/**
	 * Each index is -1 when its label is not found in the list, and no picked position can then
	 * match it.
	 */
	private int letterSizeIndex;
	private int a4SizeIndex;
	private int plainTypeIndex;
	/**
	 * Created in createView on the thread that builds the view; RepeatTask posts to it through
	 * sendMessage.
	 */
	private MyHandler handler=null;
	private RepeatTask repeatTask;
	private Thread repeatThread;
	/**
	 * True while a RepeatTask loop is active; the touch handlers start a new thread only when it
	 * is false, and otherwise retarget the running task.
	 */
	private volatile boolean running;
	/**
	 * Loop condition for RepeatTask; cleared by ACTION_UP, ACTION_CANCEL or reaching a limit, and
	 * set again by the touch handlers and reset.
	 */
	private volatile boolean repeating;
	private final int maxCopies = 20;
	/**
	 * Counter stepped by the worker thread; it is seeded from the stored copies only when a new
	 * thread starts, so a press that reuses a running task continues from the worker's count.
	 */
	private int currentCopies;

	public DetailSettingView() {
    }

    /**
	 * ListViewの選択項目を取得する。
	 * @param list :値リスト
	 * @param str  :設定値
	 * @return リストインデックス
	 */
	private int indexOf( ArrayList<String> list, String str ) {
		// Linear scan using equals, returning the first match; a null list, a null string or no
		// match gives -1. Example: list ["A4", "Letter"] and "Letter" gives 1.
		if( list != null && str != null ) {
			for( int i=0; i<list.size(); i++ ) {
				if( list.get(i).equals(str) ) {
					return i;
				}
			}
		}
		return -1;
	}
	/**
	 * 選択用のListViewを生成する。
	 */
	private ListView createListView( Context context, ArrayList<String> alist, int select) {
		// Inflated with parentView so layout parameters resolve, but not attached to it; the
		// dialog becomes its parent.
		ListView lv = (ListView)inflater.inflate(R.layout.listviewbase, parentView, false);

		final String[] list = alist.toArray(new String[0]);

		lv.setAdapter(new ArrayAdapter<String>(context, R.layout.checkedalertselectlist, list) {

			@Override
			public View getView( int position, View convertView, ViewGroup parent ) {
				// Rows are recycled, so the check-mark drawable is chosen again for every row from
				// the list's current checked position rather than kept from an earlier use.
				CheckedTextView tv = (CheckedTextView)super.getView(position, convertView, parent);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * baseTextSize );

				if( lv.getCheckedItemPosition() == position ) {
					tv.setCheckMarkDrawable(R.drawable.checkmark_list);
				} else {
					tv.setCheckMarkDrawable(R.drawable.checkmark_list_none);
				}

				return tv;
			}
		});
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Only the row equal to select is checked; when select is -1 or past the end, no row shows
		// a check mark.
		for( int i=0; i<list.length; i++ ) {
			if( i == select ){
				lv.setItemChecked(i, true );
			} else {
				lv.setItemChecked(i, false );
			}
		}
		// Scrolls the stored choice into view when the dialog opens.
		lv.setSelection(select);
		return lv;
	}
	/**
	 * インスタンスを返す。
	 */
	public static DetailSettingView getInstance() {
		// Not synchronized; the first caller creates the instance and later callers share it.
		if(instance == null ) {
			instance = new DetailSettingView();
		}
		return instance;
	}

	private ArrayList<String> getPaperSizes(int modelIndex) {
		// The paper size list comes from docPaperLabelsForModel. A list position is what gets
		// stored, so changing this source changes the meaning of stored indices.
		return PrintSettings.getInstance().docPaperLabelsForModel(modelIndex);
	}

	/**
	 * Posts the message to MyHandler when one exists; the result stays false in every case, and
	 * the callers in this class ignore it.
	 */
	private boolean sendMessage( Message message )
	{
		boolean result = false;
		if( handler != null ) {
			handler.sendMessage(message);
		}
		return result;
	}
	private ArrayList<String> getPaperTypes(int modelIndex) {
		// Same rule as paper sizes: the stored offsetY is a position in this model's list.
		return PrintSettings.getInstance().docPaperNamesForModel(modelIndex);
	}

	private ArrayList<String> getQualities(int modelIndex) {
		return PrintSettings.getInstance().qualityLabelsForModel(modelIndex);
	}

	/**
	 * 印刷設定情報の初期設定
	 */
	private void initSettings() {
		// Must run before anything reads printSetting or calls saveSetting, because both the
		// manager and the settings object are set here.
		printSettingManager = DocumentPrintSettings.getInstance();
		printSetting = printSettingManager.getSettingData2();
	}

	private void updateDuplexVisibility() {
		// INVISIBLE keeps the row's space, so the layout does not shift when the printer
		// changes. Only the duplex model (model 9) shows the row.
		MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
		if( printer != null && printer.isModelNine() ) {
			duplexLayout.setVisibility(View.VISIBLE);
		} else {
			duplexLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void updateSettings2() {
        Log2.debug("PrintSettingQuick", "updateSettings() called.");
		// Rereads the whole settings object and redraws every selector, because the size, type and
		// duplex handlers can change several fields in one pick. Each get indexes a list, so a
		// stored value outside the list's range throws IndexOutOfBoundsException.
		printSetting = printSettingManager.getSettingData2();
		copiesEdit.setText( String.valueOf( printSetting.getZoom()));
		paperSizeSelect.setText( paperSizes.get(printSetting.getOffsetX()));
		colorOutputSelect.setText( colorOutputs.get(printSetting.getMarginLeft()));
		paperTypeSelect.setText( paperTypes.get(printSetting.getOffsetY()));
		qualitySelect.setText( qualities.get(printSetting.getDpi()));
		reverseOrderSelect.setText( reverseOrders.get(printSetting.getMarginRight()));
		duplexSelect.setText( duplexOptions.get(printSetting.getMarginTop()));
        Log2.debug("PrintSettingQuick", "getPaperSize() = " + printSetting.getOffsetX() );
        Log2.debug("PrintSettingQuick", "getPaperType() = " + printSetting.getOffsetY() );
        Log2.debug("PrintSettingQuick", "getQuality()   = " + printSetting.getDpi() );
        Log2.debug("PrintSettingQuick", "getDuplex()    = " + printSetting.getMarginTop() );
	}

	/**
	 * カラー設定の選択値リスト
	 */
	private ArrayList<String> getColorOutputs() {
		// Builds a new mutable list from the string array on each call; the stored marginLeft is a
		// position in it.
		ArrayList<String> modes = new ArrayList<String>();
		Collections.addAll(modes, AppState.getMainActivity().getResources().getStringArray(R.array.color_output_array));
		return modes;
	}

	/**
	 * 片面/両面指定における選択値リスト
	 */
	private ArrayList<String> getDuplexSides() {
		ArrayList<String> duxes = new ArrayList<String>();
		Collections.addAll(duxes, AppState.getMainActivity().getResources().getStringArray(R.array.duplex_sided));
		return duxes;
	}

	/**
	 * 順番における選択値リスト
	 */
	private ArrayList<String> getReverseOrders() {
		ArrayList<String> modes = new ArrayList<String>();
		Collections.addAll(modes, AppState.getMainActivity().getResources().getStringArray(R.array.reverse_print));
		return modes;
	}

	/**
	 * 印刷設定画面を生成する
	 */
	public View createView( LayoutInflater inflater, ViewGroup container,float baseText, BaseFragment fragment ) {

		initSettings();

		baseTextSize = baseText;
		this.inflater = inflater;
		this.parentView = container;
		// The fragment must be a DocumentPrintSettingFragment, or this cast throws
		// ClassCastException.
		host = (DocumentPrintSettingFragment)fragment;

		rootView = inflater.inflate(R.layout.leo2_documentprintsetting_detail, container, false);

		printSetting = printSettingManager.getSettingData2();
		activity = host.getMainActivity();
		resources = host.getResources();

		// UI-Parts
		scrollView = (ScrollView)rootView.findViewById(R.id.sv_printdetailsetting);

		copiesTitle		= (TextView)		rootView.findViewById(R.id.tv_copies_title	);
		copiesEdit		= (EditText)		rootView.findViewById(R.id.et_copies_num	);
		copiesMinus		= (ImageButton)		rootView.findViewById(R.id.bt_copies_minus	);
		copiesPlus		= (ImageButton)		rootView.findViewById(R.id.bt_copies_plus	);

		paperSizeTitle	= (TextView)		rootView.findViewById(R.id.tv_papersize_title	);
		paperSizeSelect	= (TextView)		rootView.findViewById(R.id.tv_papersize_select	);
		colorOutputTitle	= (TextView)rootView.findViewById(R.id.tv_coloroutput_title	);
		colorOutputSelect	= (TextView)rootView.findViewById(R.id.tv_coloroutput_select	);
		paperTypeTitle	= (TextView)		rootView.findViewById(R.id.tv_papertype_title	);
		paperTypeSelect	= (TextView)		rootView.findViewById(R.id.tv_papertype_select	);
		qualityTitle	= (TextView)		rootView.findViewById(R.id.tv_printquality_title );
		qualitySelect	= (TextView)		rootView.findViewById(R.id.tv_printquality_select);
		reverseOrderTitle	= (TextView)	rootView.findViewById(R.id.tv_reverse_order_title );
		reverseOrderSelect	= (TextView)	rootView.findViewById(R.id.tv_reverse_order_select);
		duplexLayout	= (LinearLayout)	rootView.findViewById(R.id.ll_duplex);
		duplexTitle		= (TextView)		rootView.findViewById(R.id.tv_duplex_title );
		duplexSelect	= (TextView)		rootView.findViewById(R.id.tv_duplex_select);

		// フォントの設定
		textScale= AppState.getZoom();

		copiesTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * textScale );
		// The copies field is drawn 4 px larger than the base size before scaling. Example: with a
		// base of 20 and a scale of 1.5, it is 36 px while the other labels are 30 px.
		copiesEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize+4) * textScale );//TODO テキストサイズ調整

		paperSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * textScale );
		paperSizeSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * textScale );

		colorOutputTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * textScale );
		colorOutputSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * textScale );

		paperTypeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * textScale );
		paperTypeSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * textScale );

		qualityTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * textScale );
		qualitySelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * textScale );

		reverseOrderTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * textScale );
		reverseOrderSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * textScale );
		duplexTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * textScale );
		duplexSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * textScale );

		// パラメータ設定
		MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
		// Model index 1 is used for the label lists when no printer is found.
		int printerIndexInfo = 1;
		if(printer != null){
			printerIndexInfo = printer.getPrinterIndexInfo();
		}else{
			Log2.warning("PrintSettingQuick", "Could not get the printerList.");
		}
		paperSizes = getPaperSizes(printerIndexInfo);
		colorOutputs = getColorOutputs();
		paperTypes = getPaperTypes(printerIndexInfo);
		qualities = getQualities(printerIndexInfo);
		duplexOptions = getDuplexSides();
		reverseOrders = getReverseOrders();

		// The indices come from matching translated labels, so they depend on the list holding
		// exactly the text of these string resources.
		letterSizeIndex = indexOf(paperSizes, resources.getString(letterSizeRes));
		a4SizeIndex = indexOf(paperSizes, resources.getString(a4SizeRes));
		plainTypeIndex = indexOf(paperTypes, resources.getString(plainTypeRes));

		// 初期設定表示
		copiesEdit.setText( String.valueOf( printSetting.getZoom()));
		paperSizeSelect.setText( paperSizes.get(printSetting.getOffsetX()));
		colorOutputSelect.setText( colorOutputs.get(printSetting.getMarginLeft()));
		paperTypeSelect.setText( paperTypes.get(printSetting.getOffsetY()));
		qualitySelect.setText( qualities.get(printSetting.getDpi()));
		reverseOrderSelect.setText( reverseOrders.get(printSetting.getMarginRight()));
		duplexSelect.setText( duplexOptions.get(printSetting.getMarginTop()));
		// The duplex row is hidden or shown after its text is set, so the row is filled even while
		// it is invisible.
		updateDuplexVisibility();

		// 枚数表示更新用ハンドラ

		handler= new MyHandler(activity,this);

		// リスナの作成

		// 選択枚数[E]
		copiesEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int arg1, KeyEvent event) {
				// Enter sets empty text to 1 and clamps the parsed number to 1 through 20.
				// Example: "35" becomes "20" and "0" becomes "1". Moving focus to the title then
				// fires the focus listener, which hides the keyboard and saves.
				if( event.getAction() == KeyEvent.ACTION_DOWN) {
					if( arg1 == KeyEvent.KEYCODE_ENTER ) {
						if (copiesEdit.length() == 0) {
							copiesEdit.setText("1");
						}

						int num = Integer.valueOf(copiesEdit.getText().toString());
						if ( num < 1) {
							num = 1;
						}
						if (num > MAXIMUM_NUMBER_COPIES_IS_REACHED) {
							num = MAXIMUM_NUMBER_COPIES_IS_REACHED;
						}
						// This setText also reaches the TextWatcher below, which stores the
						// clamped value when it differs from zoom.
						copiesEdit.setText(String.valueOf(num));
						copiesEdit.setCursorVisible(false);
						copiesTitle.requestFocus();

						return true;
					}
					if( arg1 == KeyEvent.KEYCODE_BACK) {
						// Back is passed to the host fragment so it can handle it as on the rest
						// of the screen.
						return host.handleBackKey( arg1, event );
					}
				}
				// Returning false lets other keys reach the EditText as normal typing.
				return false;
			}
		});

		copiesEdit.addTextChangedListener(new TextWatcher() {
			// テキスト変更イベント
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Empty text is skipped, so clearing the field stores nothing until a digit is
				// typed or Enter fills in 1.
				if(s.length() != 0){
					String shuriSetteiTikColor = String.valueOf(printSetting.getZoom());

					// Matching the stored value ends the loop when s.replace re-enters this
					// listener and skips redraws from MyHandler. Example: typing "25" stores 20
					// and replaces the text with "20"; the re-entry sees "20" equal to zoom and
					// stops.
					if (!shuriSetteiTikColor.equals(s.toString())) {
						int value = Integer.parseInt(s.toString());
						if (value < 1){
							value = 1;
					    }
						if (value > MAXIMUM_NUMBER_COPIES_IS_REACHED){
							value = MAXIMUM_NUMBER_COPIES_IS_REACHED;
					    }
						printSetting.setZoom(value);
						s.replace(0, s.length(), String.valueOf(value));
						printSettingManager.saveSetting(printSetting);
					}
				}
			}
		});

		copiesEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The keyboard is hidden only on focus loss, but the settings are saved on both
				// gain and loss.
				if (hasFocus) {
					copiesEdit.setCursorVisible(true);
				} else {
					InputMethodManager inputMethodManager = (InputMethodManager) AppState.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					copiesEdit.setCursorVisible(false);
				}

				printSettingManager.saveSetting(printSetting);
			}
		});

		// 枚数 -ボタン
		copiesMinus.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
                Log2.debug("motion","motionEvent : " + event.getAction());
				switch( event.getAction() ) {

				// Cancel is handled like a release, so the loop stops when the gesture is taken
				// away from the button.
				case MotionEvent.ACTION_CANCEL:
					Log2.debug("PrintSettingQuick", "onTouch end");
					if(repeatThread != null){
						repeating = false;
					}
					break;

				// The first press starts a decrementing thread. A press while a thread still runs
				// switches its direction and restarts its slow interval instead of starting a
				// second thread.
				case MotionEvent.ACTION_DOWN:
					int current = printSetting.getZoom();
					if(running == false){
						repeatTask = new RepeatTask(1);
						repeatThread = new Thread(repeatTask);
						currentCopies = current; // copy number should be initialized once.
						running = true;
						repeating = true;
						repeatThread.start();
					}else{
						repeatTask.setDirection(1);
						repeatTask.reset();
					}
					break;
				case MotionEvent.ACTION_UP:
					Log2.debug("PrintSettingQuick", "onTouch end");
					if(repeatThread != null){
						repeating=false;
					}
					break;
				}
				// Returning false leaves the event to the button itself, so its pressed state
				// still shows.
				return false;
			}
		});

		// 枚数 +ボタン
		copiesPlus.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
                Log2.debug("motion", "motionEvent : " + event.getAction());
				switch( event.getAction() ) {

				case MotionEvent.ACTION_CANCEL:
					Log2.debug("PrintSettingQuick", "onTouch end");
					if(repeatThread != null){
						repeating=false;
					}
					break;
				// Same steps as the minus button, with direction 0 so the count goes up.
				case MotionEvent.ACTION_DOWN:
					int current = printSetting.getZoom();
					Log2.debug("PrintSettingQuick", "onTouch down");
					if(running == false){
						repeatTask = new RepeatTask(0);
						repeatThread = new Thread(repeatTask);
						currentCopies = current; // copy number should be initialized once.
						running = true;
						repeating = true;
						repeatThread.start();
					}else{
						repeatTask.setDirection(0);
						repeatTask.reset();
					}
					break;
				case MotionEvent.ACTION_UP:
					Log2.debug("PrintSettingQuick", "onTouch end");
					if(repeatThread != null){
						repeating = false;
					}
					break;
				}
				return false;
			}
		});

		// 用紙サイズ[E]
		paperSizeSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Guard shared by all selectors, so only one selection dialog opens at a time.
				if( enabled == false ) {
					return;
				}
				enabled = false;

				// The dialog opens with the stored paper size checked.
				listView = createListView(AppState.getMainActivity(), paperSizes, printSetting.getOffsetX());
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						printSetting.setOffsetX(position);

						dialog.dismiss();

						// Any size other than Letter or A4 turns duplex off (index 0). The warning
						// appears only for the duplex model, but the reset happens either
						// way.
						if ((position != letterSizeIndex) && (position != a4SizeIndex)) {
							int warningMessage = 0;
							if (printSetting.getMarginTop() != 0) {
								warningMessage = R.string.printdocument_setting_warning_paper_duplex;
								printSetting.setMarginTop(0);
							}

							if (warningMessage != 0) {
								MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
								if ((printer != null) && (printer.isModelNine())) {
									Toast.makeText(AppState.getMainActivity(), warningMessage, Toast.LENGTH_LONG).show();
								}
							}
						}

						// All selectors are redrawn after the save because the duplex field may
						// have been reset to 0 above.
						printSettingManager.saveSetting(printSetting);
						updateSettings2();

						try {
							// Blocks the thread that delivered the click for 100 ms before taking
							// new taps again.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						enabled = true;
					}
				});

				final AlertDialog dlg = new AlertDialog.Builder(AppState.getMainActivity())
						.setTitle(resources.getText(R.string.paper_size))
						.setView(listView)
						.create();

				// Assigned before show, because the item listener dismisses through this field.
				dialog = dlg;

				// A pick dismisses the dialog without calling onCancel, so the pick path sets
				// enabled itself and this path covers back and outside taps.
				dlg.setOnCancelListener( new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						enabled = true;
					}
				});

				dlg.show();
			}

		});

		// カラー[E]
		colorOutputSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( enabled == false ) {
					return;
				}
				enabled = false;

				// Only the color text is redrawn after a pick, because no other setting depends on
				// it.
				listView = createListView(AppState.getMainActivity(), colorOutputs, printSetting.getMarginLeft());

				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						printSetting.setMarginLeft(position);
						colorOutputSelect.setText(colorOutputs.get(position));
						dialog.dismiss();

						printSettingManager.saveSetting(printSetting);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						enabled = true;
					}
				});

				final AlertDialog dlg = new AlertDialog.Builder(AppState.getMainActivity())
						.setTitle(resources.getText(R.string.color_output))
						.setView(listView)
						.create();

				dialog = dlg;

				dlg.setOnCancelListener( new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						enabled = true;
					}
				});

				dlg.show();
			}

		});
		paperTypeSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if( enabled == false ) {
					return;
				}
				enabled = false;

				listView = createListView(AppState.getMainActivity(), paperTypes, printSetting.getOffsetY());

				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						printSetting.setOffsetY(position);

						dialog.dismiss();

						// Any type other than plain turns duplex off, as in the size handler. If
						// plainTypeIndex is -1, every pick counts as non-plain.
						if (position != plainTypeIndex) {
							int warningMessage = 0;
							if (printSetting.getMarginTop() != 0) {
								warningMessage = R.string.printdocument_setting_warning_paper_duplex;
								printSetting.setMarginTop(0);
							}

							if (warningMessage != 0) {
								MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
								if ((printer != null) && (printer.isModelNine())) {
									Toast.makeText(AppState.getMainActivity(), warningMessage, Toast.LENGTH_LONG).show();
								}
							}
						}

						printSettingManager.saveSetting(printSetting);
						updateSettings2();

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						enabled = true;
					}
				});

				final AlertDialog dlg = new AlertDialog.Builder(AppState.getMainActivity())
						.setTitle(resources.getText(R.string.paper_type))
						.setView(listView)
						.create();

				dialog = dlg;

				dlg.setOnCancelListener( new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						enabled = true;
					}
				});

				dlg.show();
			}

		});

		// 印刷品質[E]
		qualitySelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( enabled == false ) {
					return;
				}
				enabled = false;

				listView = createListView(AppState.getMainActivity(), qualities, printSetting.getDpi());

				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Quality stands alone like color, so only its own text is updated.
						printSetting.setDpi(position);
						qualitySelect.setText(qualities.get(position));
						dialog.dismiss();

						printSettingManager.saveSetting(printSetting);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						enabled = true;
					}
				});

				final AlertDialog dlg = new AlertDialog.Builder(AppState.getMainActivity())
						.setTitle(resources.getText(R.string.print_quality))
						.setView(listView)
						.create();

				dialog = dlg;
				dlg.setOnCancelListener( new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						enabled = true;
					}
				});

				dlg.show();
			}
		});

		// 順番[E]
		reverseOrderSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if( enabled == false ) {
					return;
				}
				enabled = false;

				listView = createListView(AppState.getMainActivity(), reverseOrders, printSetting.getMarginRight());

				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Order stands alone, so no other field changes here.
						printSetting.setMarginRight(position);
						reverseOrderSelect.setText(reverseOrders.get(position));
						dialog.dismiss();

						printSettingManager.saveSetting(printSetting);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						enabled = true;
					}
				});

				final AlertDialog dlg = new AlertDialog.Builder(AppState.getMainActivity())
						.setTitle(resources.getText(R.string.printdocument_reverse_print))
						.setView(listView)
						.create();

				dialog = dlg;

				dlg.setOnCancelListener( new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						enabled = true;
					}
				});

				dlg.show();
			}

		});

		// 印刷面[E]
		duplexSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (enabled == false){
					return;
				}

				enabled = false;
				
				// The dialog opens with the stored duplex position checked.
				listView = createListView(AppState.getMainActivity(), duplexOptions , printSetting.getMarginTop());

				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						printSetting.setMarginTop(position);
						dialog.dismiss();
						
						// Position 0 is the value the size and type handlers reset to, so it is
						// the one choice that needs no paper checks. Any other position forces
						// Letter or A4 size and plain type.
						if (position != 0) {
                            int oldPaperSize = printSetting.getOffsetX();
                            int oldPaperType = printSetting.getOffsetY();
                            // When no printer is selected this stays letterSizeRes, so the size
                            // falls back to Letter rather than A4. printer.getDefaultPaperSize() is
                            // compared with the resource id, not with a list index.
                            int currentPaperSize = letterSizeRes;
                        
                            MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
                            if( printer != null ) {
                                currentPaperSize = printer.getDefaultPaperSize();
                            }
                            
                            // Four cases: size wrong and type plain sets the default size with a
                            // size warning; both wrong set size and type with a combined warning;
                            // only the type wrong sets plain with a type warning; neither wrong
                            // changes nothing. Example: a non-Letter, non-A4 size with a non-plain
                            // type and a Letter-default printer sets offsetX to letterSizeIndex
                            // and offsetY to plainTypeIndex.
                            boolean isChangedSize = ((oldPaperSize != letterSizeIndex) && (oldPaperSize != a4SizeIndex));
                            boolean isChangedType = (oldPaperType != plainTypeIndex);
                            int warningMessage = 0;

                            if (isChangedSize) {
                                if (!isChangedType) {
                                    if (currentPaperSize == letterSizeRes) {
                                        warningMessage = R.string.printdocument_setting_warning_duplex_size_letter;
                                    	printSetting.setOffsetX(letterSizeIndex);
                                    } else {
                                        warningMessage = R.string.printdocument_setting_warning_duplex_size_a4;
                                        printSetting.setOffsetX(a4SizeIndex);
                                    }
                                } else {
                                    if (currentPaperSize == letterSizeRes) {
                                        warningMessage = R.string.printdocument_setting_warning_duplex_both_letter;
                                        printSetting.setOffsetX(letterSizeIndex);
                                    } else {
                                        warningMessage = R.string.printdocument_setting_warning_duplex_both_a4;
                                        printSetting.setOffsetX(a4SizeIndex);
                                    }

                                    printSetting.setOffsetY(plainTypeIndex);
                                }
                            } else {
                                if (isChangedType) {
                                    warningMessage = R.string.printdocument_setting_warning_duplex_type;
                                    printSetting.setOffsetY(plainTypeIndex);
                                }
                            }

                            // The corrections above are kept even when no toast is shown, as when
                            // the printer is absent or not model nine.
                            if ((warningMessage != 0) && (printer != null) && (printer.isModelNine())) {
                                Toast.makeText(AppState.getMainActivity(), warningMessage, Toast.LENGTH_LONG).show();
                            }
						}
						
						// Saved and redrawn so the forced size and type appear on their selectors
						// at once.
						printSettingManager.saveSetting(printSetting);
						updateSettings2();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						enabled = true;
					}
				});

				final AlertDialog dlg = new AlertDialog.Builder(AppState.getMainActivity())
                	.setTitle(resources.getText(R.string.printdocument_duplex_title))
                	.setView(listView).create();

                dialog = dlg;

                dlg.setOnCancelListener( new OnCancelListener() {
                	@Override
                	public void onCancel(DialogInterface dialog) {
                		enabled = true;
                	}
                });
                dlg.show();
			}
		});

		// Starts each new view unlocked, even if an earlier view was left with a dialog open.
		enabled=true;
        return rootView;
	}

	/**
	 * 表示値を更新する。
	 */
	public void refresh() {
		// Depends on the lists and views from createView; calling it before createView leaves them
		// null.
		updateSettings2();
		updateDuplexVisibility();
	}

	/**
	 * 定期的に実行されるタスク
	 * (direction 0: 枚数を増やす, 1: 枚数を減らす)
	 */
	class RepeatTask implements Runnable {

		/**
		 * Direction 0 counts up and 1 counts down; count is the number of ticks since the start or
		 * the last reset and drives the speed-up.
		 */
		private int direction = 0;
		private int count;

		public RepeatTask( int direction ) {
			this.direction = direction;
			this.count = 0;
		}

		/**
		 * Zeroing count brings back the slow 500 ms interval, and setting repeating keeps a
		 * running loop going for a new press.
		 */
		public void reset() {
			this.count=0;
			repeating=true;
		}

		public void setDirection( int direction ) {
			this.direction = direction;
		}

		@Override
		public void run() {
			while(repeating) {
				// Set on every pass, so the flag stays true while the loop lives even though the
				// touch handler set it earlier.
				running = true;
				Message message = Message.obtain();
		// The label lets a limit hit jump out of the switch without stepping; the later check on
		// repeating then ends the loop.
		addok:
				switch(direction) {

				case 0:
					// At 20 copies the loop stops without stepping or posting, so the shown value
					// stays at the limit.
					if( currentCopies >= MAXIMUM_NUMBER_COPIES_IS_REACHED ) {
						repeating=false;
						break addok;
					}
					// The step is written to the shared settings object on this worker thread; the
					// posted message makes the main thread redraw the field.
					currentCopies ++;
					printSetting.setZoom(currentCopies);

					message.what = PRINT_SETTING_FOR_SHEET;
					sendMessage(message);
					break;

				case 1:
					// At 1 copy, decrementing stops, so the count cannot fall below 1.
					if( currentCopies <= 1 ) {
						repeating=false;
						break addok;
					}
					currentCopies --;
					printSetting.setZoom(currentCopies);

					message.what = PRINT_SETTING_FOR_SHEET;
					sendMessage(message);
					break;
				}

				// Count after the increment sets the pause: ticks 1 to 5 wait 500 ms, ticks 6 to
				// 15 wait 100 ms and later ticks wait 50 ms. Example: holding from 1 copy gives 6
				// copies after about 2.5 s, then about 10 more steps per second.
				count ++;
				// 押し続けるほど間隔を短くする
				int sleep=500;
				if( count > 15 ) {
					sleep=50;
				} else if( count > 5 ) {
					sleep=100;
				}

				// Checked before sleeping, so a release or a limit ends the loop without one more
				// wait.
				if( !repeating ) {
					break;
				}

				try {
					Thread.sleep(sleep);
				} catch( InterruptedException ie ) {
					ie.printStackTrace();
				}
			}
			// Clearing this lets the next ACTION_DOWN start a fresh thread.
			running=false;
		}

	}

	/**
	 * 印刷設定が変更された場合、印刷設定表示部を更新する。
	 */
	private static class MyHandler extends Handler {

		/**
		 * Weak references keep queued messages from holding the activity or view alive; once
		 * either is collected, messages are dropped.
		 */
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<DetailSettingView> printerRef = null;

		MyHandler( MainActivity activity, DetailSettingView printerView ){
			activityRef = new WeakReference<MainActivity>(activity);
			printerRef  = new WeakReference<>(printerView);
		}

		@Override
		public void handleMessage(Message msg) {

			MainActivity activity = activityRef.get();
			DetailSettingView printerView = printerRef.get();

			if( activity == null || printerView == null ) {
				return;
			}

			Log2.debug("PrintSettingQuick", "MyHandler.handleMessage() msg.what=" + msg.what);
			switch( msg.what ) {
			case PRINT_SETTING_FOR_SHEET:
				// Shows the stored zoom rather than currentCopies; the TextWatcher then finds the
				// text equal to zoom and does not save again.
				printerView.copiesEdit.setText( String.valueOf( printerView.printSetting.getZoom()));
				break;

			}
			return;
		}

	}

}
