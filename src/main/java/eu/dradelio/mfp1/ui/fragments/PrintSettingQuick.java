/*
 * Builds and drives a print-settings panel with a copies counter and four pick-list fields,
 * reading and writing the current DetailSettings through SettingsManager. createView inflates the
 * layout, loads the option lists for the selected printer's model, fills each field from the
 * setting's stored indexes and attaches all listeners. refresh reuses those views and lists, so it
 * can only run after createView. The plus and minus buttons start a RepeatRunnable on a background
 * thread that changes the shared repeatValue and posts message 1 to SettingHandler, which writes
 * the count into the edit field on the main thread and saves the setting. Each pick-list field
 * opens an AlertDialog whose list comes from buildListView.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DetailSettings;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.core.SettingsManager;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One shared panel object is kept in the static instance, and createView rebinds it to a freshly
 * inflated layout each time it is called.
 */
public class PrintSettingQuick{
    
	private MainActivity mainActivity = null;
	float textScale;
	float uiScale;
	/**
	 * Cleared when a pick-list dialog opens and set again when an item is picked or the dialog is
	 * cancelled, so a second tap cannot stack another dialog on top of the first.
	 */
	boolean dialogAllowed = true;
	
	public static PrintSettingQuick instance;
	
	View rootView;Resources resources;
	
    LayoutInflater inflater = null;
    ViewGroup container = null;
    PrintSettingFragment host = null;
    ListView listView = null;
    AlertDialog dialog = null;

    /**
     * Each list holds labels in the order used by the setting's stored indexes, so an index read
     * from the setting is used directly with get().
     */
    ArrayList<String> paperSizes;
    ArrayList<String> colorOutputs;
    ArrayList<String> paperTypes;
    ArrayList<String> printQualities;

    /**
     * Holds both targets through weak references, so a queued message does not keep the activity
     * or the panel alive; the message is dropped if either has been collected.
     */
    private static class SettingHandler extends Handler{
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<PrintSettingQuick> settingRef = null;

        SettingHandler(MainActivity activity, PrintSettingQuick ps) {
            activityRef = new WeakReference<MainActivity>(activity);
            settingRef = new WeakReference<PrintSettingQuick>(ps);
        }

        @Override
		public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            PrintSettingQuick ps = settingRef.get();
            if(null != activity && null != ps){
                Log2.debug("PrintSettingQuick", "MyHandler.handleMessage() msg.what=" + msg.what);
                switch (msg.what){
					case 1:
						// Setting the text fires the TextWatcher, but the setting already holds
						// this count, so the watcher finds equal strings and skips its own update;
						// the save happens on the next line instead.
						ps.copiesEdit.setText(String.valueOf(ps.setting.getColorMode()));
						ps.printSettingManager.updateSetting(ps.setting);
						break;
				}
            }
		}
    }
    private SettingHandler handler = null;

	private ArrayList<String> getPrintQualities(int index) {
		return PrintSettings.getInstance().qualityLabelsForModel(index);
	}
	
	private ArrayList<String> getPaperTypes(int index) {
		return PrintSettings.getInstance().paperTypeNamesForModel(index);
	}

	private ArrayList<String> getPaperSizes(int index) {
		ArrayList<String> p = PrintSettings.getInstance().paperSizeNamesForModel(index);
		// The model's first paper-size name is dropped, so a stored paper-size index of 0 refers
		// to the second entry of the model's full list.
		p.remove(0);
		return p;
	}
	
	
	/**
	 * Returns a single-choice list whose row at index selected starts checked and scrolled into
	 * view; if selected is outside the list, no row is checked.
	 */
	private ListView buildListView(Context context, ArrayList<String> listitems, final int selected) {
		final ListView listView = (ListView) inflater.inflate(R.layout.listviewbase, container, false);
		
		String[] listarras = listitems.toArray(new String[]{});
		
		listView.setAdapter(new ArrayAdapter<String>(context, R.layout.checkedalertselectlist, listarras) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
				// Rows use the same textScale*uiScale pixel size as the panel's labels, so both
				// fields must be set before a dialog is built.
				v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale*uiScale);
				
		        // The check-mark image follows the list's checked position, so it changes each
		        // time a row is redrawn after the choice changes.
		        if (listView.getCheckedItemPosition() == position)
		            v.setCheckMarkDrawable(R.drawable.checkmark_list);
		        else
		        	v.setCheckMarkDrawable(R.drawable.checkmark_list_none);
				
				return v;
			}
		});
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		for (int i=0; i<listarras.length; i++) {
			if (i == selected) {
				listView.setItemChecked(i, true);
			} else
				listView.setItemChecked(i, false);
		}
		listView.setSelection(selected);
		
		return listView;
	}
	
	private ArrayList<String> loadColorOutputs() {
		ArrayList<String> a = new ArrayList<String>();
		
		// The order of this resource array is the order the stored colour-output index refers to.
		String[] colorOut = AppState.getMainActivity().getResources().getStringArray(R.array.color_output_array);
		Collections.addAll(a, colorOut);
		return a;
	}

	/**
	 * Created on first call; the constructor already reads the presets and the current setting
	 * from SettingsManager.
	 */
	public static PrintSettingQuick getInstance(){
		if (instance == null)
			instance = new PrintSettingQuick();
		return instance;
	}

    /**
     * Before createView has created the handler, the message is simply not sent.
     */
    private boolean sendToHandler(Message msg){
        if(null != handler){
            handler.sendMessage(msg);
        }
        return false;
    }

    public void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * This state is shared between the touch listeners on the main thread and the repeat thread;
     * repeating asks the loop to continue, and repeatActive tells whether a loop is still running.
     */
    private   Thread   repeatThread;
    private   volatile boolean  repeating;
    private   RepeatRunnable repeater;
    /**
     * Working copy of the copies count, taken from the setting on each new press and changed only
     * by the repeat thread.
     */
    private   int repeatValue;
    private   volatile boolean repeatActive;


    /**
     * Steps repeatValue by one per pass (mode 0 adds, mode 1 subtracts), stores it in the setting
     * and asks the handler to show and save it, sleeping between passes.
     */
    class RepeatRunnable implements Runnable{

        private volatile int mode;
        private volatile int count;
        public RepeatRunnable(int mode){
            this.mode = mode;
            count = 0;
        }

        /**
         * Called when a new press arrives while the loop is still alive; resetting count brings
         * the delay back to 500 ms, and setting repeating keeps the same thread going instead of
         * letting it end.
         */
        public void stop(){
            count = 0;
            repeating = true;
        }

        public void setMode(int mode){
            this.mode = mode;
        }

        /**
         * Reads repeating and clears repeatActive under the same lock the touch listeners use, so
         * a new press either revives this loop or sees it finished and starts a fresh thread,
         * never both.
         */
        private boolean keepRunning(){
            synchronized (PrintSettingQuick.this){
                if(!repeating){
                    repeatActive = false;
                }
                return repeating;
            }
        }

        @Override
        public void run() {
            while (keepRunning()){
                repeatActive = true;
                Message msg = Message.obtain();
                count ++;
                switch (mode){
                    case 0://plus
                        // The count stays between 1 and 99, the same range the text field
                        // enforces; at 99 a plus pass only clears repeating.
                        if(repeatValue < 99){
                            repeatValue++;
                            setting.setColorMode(repeatValue);
                            msg.what = 1;
                            sendToHandler(msg);
                        }else {
                            // The break leaves only the switch; the check below then skips the
                            // sleep, so the loop ends at once.
                            repeating = false;
                            break;
                        }
                        break;
                    case 1://minus
                        if(repeatValue > 1){
                            repeatValue--;
                            setting.setColorMode(repeatValue);
                            msg.what = 1;
                            sendToHandler(msg);
                        }else {
                            repeating = false;
                            break;
                        }
                        break;
                }
                // repeat faster the longer the button is held
                int delay = 500;
                // With count 1 to 5 each pass waits 500 ms, 6 to 15 waits 100 ms, and from 16 on
                // 50 ms; holding plus from 1 therefore reaches 6 after about 2.5 s.
                if(count > 5){
                    delay = 100;
                }
                if(count > 15){
                    delay = 50;
                }
                // Once repeating is false there is no sleep, and the next keepRunning call ends
                // the loop and clears repeatActive.
                if(!repeating){
                    continue;
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

	ArrayList<DetailSettings> settingList;
	DetailSettings setting;
	SettingsManager printSettingManager;
	ScrollView detailScroll;
	TextView copiesTitle;
	EditText copiesEdit;
	ImageButton copiesMinus, copiesPlus;
	TextView paperSizeTitle, paperSizeSelect, colorOutputTitle, colorOutputSelect,
	paperTypeTitle, paperTypeSelect, printQualityTitle, printQualitySelect;

    /**
     * Loads the preset list and the current setting; createView and refreshViews fetch the current
     * setting again, so later changes in SettingsManager are picked up.
     */
    private void initSettings(){
        printSettingManager = SettingsManager.getInstance();
		settingList = printSettingManager.getPresets();
        setting = printSettingManager.getCurrentSetting();
    }
	
	public PrintSettingQuick() {
        initSettings();
 	}
	
	public View createView(LayoutInflater inflater, ViewGroup container, float textSize, BaseFragment fragment) {
	    this.textScale = textSize;
	    this.inflater = inflater;
	    this.container = container;
	    host = (PrintSettingFragment)fragment;
		rootView = inflater.inflate(R.layout.leo2_printsetting_detail, container, false);
        setting = printSettingManager.getCurrentSetting();
		mainActivity = host.getMainActivity();
		resources = host.getResources();
		detailScroll = (ScrollView) rootView.findViewById(R.id.sv_printdetailsetting);
		copiesTitle = (TextView) rootView.findViewById(R.id.tv_copies_title);
		copiesEdit = (EditText) rootView.findViewById(R.id.et_copies_num);
		copiesMinus = (ImageButton) rootView.findViewById(R.id.bt_copies_minus);
		copiesPlus = (ImageButton) rootView.findViewById(R.id.bt_copies_plus);
		paperSizeTitle = (TextView) rootView.findViewById(R.id.tv_papersize_title);
		paperSizeSelect = (TextView) rootView.findViewById(R.id.tv_papersize_select);
		colorOutputTitle = (TextView) rootView.findViewById(R.id.tv_coloroutput_title);
		colorOutputSelect = (TextView) rootView.findViewById(R.id.tv_coloroutput_select);
		paperTypeTitle = (TextView) rootView.findViewById(R.id.tv_papertype_title);
		paperTypeSelect = (TextView) rootView.findViewById(R.id.tv_papertype_select);
		printQualityTitle = (TextView) rootView.findViewById(R.id.tv_printquality_title);
		printQualitySelect = (TextView) rootView.findViewById(R.id.tv_printquality_select);

		uiScale = AppState.getZoom();
		copiesTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale*uiScale);
		// The count field is drawn 4 px larger than the labels before scaling, e.g. textScale 20
		// and zoom 1.5 give 36 px against 30 px.
		copiesEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textScale+4)*uiScale);
		paperSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale*uiScale);
		paperSizeSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale*uiScale);
		colorOutputTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale*uiScale);
		colorOutputSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale*uiScale);
		paperTypeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale*uiScale);
		paperTypeSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale*uiScale);
		printQualityTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale*uiScale);
		printQualitySelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale*uiScale);

		MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
		int printerIndex = 1;//default model if no printer found
		if (printer != null) {
			printerIndex = printer.getPrinterIndexInfo();
		} else
			Log2.warning("PrintSettingQuick", "Could not get the printerList.");
		// All four lists must be loaded before the fields below are filled, because each field
		// looks up its label by the setting's stored index.
		paperSizes = getPaperSizes(printerIndex);
		paperTypes = getPaperTypes(printerIndex);
		printQualities = getPrintQualities(printerIndex);
		colorOutputs = loadColorOutputs();

        // This runs before the TextWatcher is attached, so filling the field does not trigger an
        // update of the setting.
        copiesEdit.setText(String.valueOf(setting.getColorMode()));
		paperSizeSelect.setText(paperSizes.get(setting.getPaperSize()));
		colorOutputSelect.setText(colorOutputs.get(setting.getScale()));
		paperTypeSelect.setText(paperTypes.get(setting.getQuality()));
		printQualitySelect.setText(printQualities.get(setting.getDensity()));
        // Created only here, so counter messages from the repeat thread are dropped until the
        // first createView.
        handler = new SettingHandler(mainActivity, this);

		copiesEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN ) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						// Enter commits the typed count: an empty field becomes 1 and the value is
						// clamped to 1..99, e.g. 150 becomes 99.
						if(copiesEdit.length() == 0){
							copiesEdit.setText("1");
						}
						int copiesNum = Integer.valueOf(copiesEdit.getText().toString());
						if(copiesNum < 1 ){
							copiesNum = 1;
						}
						if(copiesNum > 99){
							copiesNum = 99;
						}
						// Rewriting the text fires the TextWatcher, which stores the clamped count
						// in the setting and saves it.
						copiesEdit.setText(String.valueOf(copiesNum));
						copiesEdit.setCursorVisible(false);
						// Moving focus to the title fires the focus listener below, which hides
						// the soft keyboard and saves the setting.
						copiesTitle.requestFocus();
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// Back is handed to the hosting fragment so it still works while the field
						// has focus.
						return host.onBackKey(keyCode, event);
					}
				}
				return false;
			}
		});

		copiesEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field is left alone, so clearing the text does not change the stored
				// count.
				if(!(s.length() == 0)){
					String prevText=String.valueOf(setting.getColorMode());
					String afterText=s.toString();
					if(!prevText.equals(afterText)){
						// Values are clamped to 1..99 as they are typed, e.g. "0" becomes 1.
						int num = Integer.parseInt(afterText);
						if(num < 1 ){
							num = 1;
						}
						if(num > 99){
							num = 99;
						}
						setting.setColorMode(num);
						// Replacing the text calls this method again, but then the stored count
						// equals the new text and the branch is skipped, which ends the recursion.
						s.replace(0,s.length(),String.valueOf(num));
                        printSettingManager.updateSetting(setting);
                    }
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

		copiesEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					// Losing focus hides the soft keyboard and the cursor; gaining focus shows the
					// cursor again.
					InputMethodManager imm = (InputMethodManager) AppState.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    copiesEdit.setCursorVisible(false);
				}else{
                    copiesEdit.setCursorVisible(true);
                }
                // The setting is saved on every focus change, gained or lost.
                printSettingManager.updateSetting(setting);
			}
		});

		copiesMinus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log2.debug("motion", "motionEvent : "+ event.getAction());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press starts a new repeat thread only if none is active; otherwise the
                        // running loop is switched to this direction and revived through stop().
                        int copiesNum = setting.getColorMode();
                        synchronized (PrintSettingQuick.this) {
                        if(!repeatActive)
                        {
                            repeater = new RepeatRunnable(1);
                            repeatThread = new Thread(repeater);
                            // The counter starts from the stored count, which the TextWatcher
                            // keeps up to date with typed values.
                            repeatValue = copiesNum;
                            repeating = true;
                            repeatActive = true;
                            repeatThread.start();
                        }else {
                            repeater.setMode(1);
                            repeater.stop();
                        }
                        }
                        break;
                    // ACTION_UP is when your finger leaves the button
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Log2.debug("PrintSettingQuick","onTouch end");
                        // Lifting or cancelling the touch asks the loop to end after its current
                        // pass; repeatActive is cleared later by the loop itself.
                        if(repeatThread != null) {
                            repeating = false;
                        }
                        break;
                }
                // Returning false lets the button's default touch handling run as well.
                return false;
            }
        });

        // Same as the minus button, but with mode 0, so the count goes up.
        copiesPlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log2.debug("motion", "motionEvent : "+ event.getAction());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int copiesNum = setting.getColorMode();
                        Log2.debug("PrintSettingQuick","onTouch down");
                        synchronized (PrintSettingQuick.this) {
                        if(!repeatActive)
                        {
                            repeater = new RepeatRunnable(0);
                            repeatThread = new Thread(repeater);
                            repeatValue = copiesNum;
                            repeating = true;
                            repeatActive = true;
                            repeatThread.start();
                        }else {
                            repeater.setMode(0);
                            repeater.stop();
                        }
                        }
                        break;
                    // ACTION_UP is when your finger leaves the button
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Log2.debug("PrintSettingQuick","onTouch end");
                        if(repeatThread != null)
                            repeating = false;
                        break;
                }
                return false;
            }
        });

		paperSizeSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps while another pick-list dialog is open.
				if (!dialogAllowed)
					return ;
				dialogAllowed = false;
				listView = buildListView(AppState.getMainActivity(), paperSizes, setting.getPaperSize());
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// The row position is stored directly as the paper-size index and also
						// used to look up the label shown.
						setting.setPaperSize(position);
						paperSizeSelect.setText(paperSizes.get(position));
						dialog.dismiss();
						printSettingManager.updateSetting(setting);
						try {
							// The 100 ms pause runs on the thread that delivers the click, and
							// dialogAllowed stays false until it ends.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						dialogAllowed = true;
					}
				});

				dialog = new AlertDialog.Builder(AppState.getMainActivity())
						.setTitle(resources.getText(R.string.paper_size))
						.setView(listView)
						.create();
				// Cancelling, for example with Back or a tap outside, is the other path that makes
				// dialogs available again.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialogAllowed = true;
					}
				});

				dialog.show();
				

			}
		});

		// Same dialog pattern; the chosen colour-output position is stored with setScale and read
		// back with getScale.
		colorOutputSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!dialogAllowed)
					return ;
				dialogAllowed = false;
				listView = buildListView(AppState.getMainActivity(), colorOutputs, setting.getScale());
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						setting.setScale(position);
						colorOutputSelect.setText(colorOutputs.get(position));
						dialog.dismiss();
						printSettingManager.updateSetting(setting);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						dialogAllowed = true;
					}
				});

				dialog = new AlertDialog.Builder(AppState.getMainActivity())
						.setTitle(resources.getText(R.string.color_output))
						.setView(listView)
						.create();
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialogAllowed = true;
					}
				});

				dialog.show();


			}
		});

		// Same dialog pattern; the chosen paper-type position is stored with setQuality and read
		// back with getQuality.
		paperTypeSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!dialogAllowed)
					return ;
				dialogAllowed = false;
				listView = buildListView(AppState.getMainActivity(), paperTypes, setting.getQuality());
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						setting.setQuality(position);
						paperTypeSelect.setText(paperTypes.get(position));
						dialog.dismiss();
						printSettingManager.updateSetting(setting);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						dialogAllowed = true;
					}
				});

				dialog = new AlertDialog.Builder(AppState.getMainActivity())
						.setTitle(resources.getText(R.string.paper_type))
						.setView(listView)
						.create();
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialogAllowed = true;
					}
				});

				dialog.show();


			}
		});

		// Same dialog pattern; the chosen print-quality position is stored with setDensity and
		// read back with getDensity.
		printQualitySelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!dialogAllowed)
					return ;
				dialogAllowed = false;
				listView = buildListView(AppState.getMainActivity(), printQualities, setting.getDensity());
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						setting.setDensity(position);
						printQualitySelect.setText(printQualities.get(position));
						dialog.dismiss();
						printSettingManager.updateSetting(setting);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						dialogAllowed = true;
					}
				});

				dialog = new AlertDialog.Builder(AppState.getMainActivity())
						.setTitle(resources.getText(R.string.print_quality))
						.setView(listView)
						.create();
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialogAllowed = true;
					}
				});

				dialog.show();


			}
		});

	    // Resets the guard for the new layout, so a dialog left open from an earlier layout cannot
	    // block taps here.
	    dialogAllowed = true;
	    return rootView;
	}

	/**
	 * Only valid after createView, because it writes to the views and label lists created there.
	 */
	public void refresh(){
        refreshViews();
	}

	private void refreshViews(){
        // Re-reads the current setting so that changes made elsewhere in SettingsManager are
        // shown.
        setting = printSettingManager.getCurrentSetting();
        // If the count has not changed, the TextWatcher sees equal strings and saves nothing.
        copiesEdit.setText(String.valueOf(setting.getColorMode()));
        paperSizeSelect.setText(paperSizes.get(setting.getPaperSize()));
        colorOutputSelect.setText(colorOutputs.get(setting.getScale()));
        paperTypeSelect.setText(paperTypes.get(setting.getQuality()));
        printQualitySelect.setText(printQualities.get(setting.getDensity()));
	}
}
