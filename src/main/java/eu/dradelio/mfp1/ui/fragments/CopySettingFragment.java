/*
 * Builds the copy screen and runs copy jobs from it. Three preset tabs and a detailed panel edit
 * one PrintSetting: colour, paper, quality, resize, page-per-side and copy count. A start button
 * then drives the job through the shared NpaCommand queue. onCreateView wires every view and
 * listener and creates CopyHandler, which makes all dialog and state changes on the UI thread. The
 * NpaCommand callback, the hold-to-repeat thread, timer tasks and DialogController callbacks only
 * post messages to it. onPause and onDestroy dismiss every dialog, and onDestroy also detaches
 * listeners and nulls the handlers, so late messages are dropped.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.PrintSetting;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.FiveStarVoteManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CopySettingFragment extends BaseFragment {
  /**
   * Assigned in onCreateView; numberingLabel reads it, so page labels can only be built after the
   * view has been created.
   */
  Resources resources;

  // Member variables

  private NpaCommand    copyService;
  /**
   * DirectTimer singleton; its timeout listener posts message 1 to timeoutHandler, and
   * releaseListeners clears that listener again.
   */
  private DirectTimer      printerStatus;

  /**
   * Row holders of the page-per-side image list, indexed by row position. They are kept so
   * recycleViewHolders can drop their images on destroy; the list stays null until the first row
   * is drawn.
   */
  private ArrayList<ImageItemHolder> viewHolders;

  /**
   * The single settings object every control writes into, queued whole at the COPY_SETTING step.
   * As this class uses it, the paper index slot carries the copy count, the default value slot
   * carries the custom resize percent, and the copies slot carries the seek bar position plus one.
   */
  private PrintSetting copySettings;

  private MainActivity       activity         = null;
  /**
   * Base size in pixels taken from the title text in onCreateView; the large, medium and small
   * sizes below are offsets from it.
   */
  private float           textSizeBase     = 0;
  float                   textSizeLarge;
  float                   textSizeMedium;
  float                   textSizeSmall;
  /**
   * Gate for the tap handlers. It is cleared when a selection dialog opens or a copy starts.
   * DISMISS_SELECTDIALOG, dialog cancel listeners, the busy and canceled OK buttons,
   * DISMISS_COPYDIALOG and the canceling fallback timer set it again; a tap while it is false does
   * nothing.
   */
  private boolean         inputEnabled     = true;
  /**
   * Model index used to fetch the per-model name lists; stays 1 when no printer info is available.
   */
  private int             printerId;

  // Default values
  private int             colorIndex;
  /**
   * Like colorIndex and resizeIndex, found by name lookup in onCreateView and forced to 0 when the
   * name is not in the list. applyDefaultSettings and the preset tabs restore settings from these.
   */
  private int             paperTypeIndex;
  private int             resizeIndex;
  /**
   * Split point in the resize list: a resize index below it shows its label and hides the custom
   * area, while an index at or above it shows the custom percent field.
   */
  private int             resizeDefaultIndex;
  /**
   * String resource ids whose text is searched for in the model lists; a known printer replaces
   * only the paper size one.
   */
  private int             defaultPaperResId     = R.string.paper_letter;
  private int             defaultPaperTypeResId = R.string.papertype_plain;
  private int             defaultResizeResId    = R.string.copy_resize_all_100;
  private String          defaultResizeText     = "";

  private ValueRepeater   repeater;
  private Thread          repeatThread;
  /**
   * Loop condition of ValueRepeater. It is cleared by button release or cancel, by opening any
   * selection dialog or touching the seek bar, by reaching a limit, and in onDestroy.
   */
  private volatile boolean repeating;
  /**
   * True while a repeater thread is inside its loop; ACTION_DOWN checks it to reuse the running
   * thread instead of starting a second one.
   */
  private volatile boolean repeatStarted;
  /**
   * Value being stepped, written by the repeater thread and read by CopyHandler on the UI thread.
   * It is volatile so the handler sees the latest step.
   */
  private volatile int    repeatValue;

  /**
   * Null before onCreateView creates it and after releaseListeners; sendToHandler drops messages
   * while it is null.
   */
  private CopyHandler     handler          = null;
  DialogController        errorHelper      = null;
  /**
   * Each dialog field is non-null only while its dialog is up. The show methods test it to avoid
   * stacking a second copy, and isPaused dismisses and clears all of them.
   */
  private AlertDialog     errorDialog      = null;
  private AlertDialog     selectDialog     = null;
  private AlertDialog     nextCopyDialog   = null;
  private AlertDialog     busyDialog       = null;
  private ProgressDialog  progressDialog   = null;
  private ProgressDialog  cancelingDialog  = null;
  private AlertDialog     canceledDialog   = null;
  private AlertDialog     timeoutDialog    = null;
  /**
   * Fallback timer for the canceling dialog; COPY_CANCELED and isPaused cancel it before it fires.
   */
  private Timer           cancelTimer      = null;
  /**
   * Kept from onCreateView because createChoiceList, createImageChoiceList and showErrorDialog
   * inflate with them later.
   */
  LayoutInflater          inflater         = null;
  ViewGroup               container        = null;

  private TimeoutHandler  timeoutHandler   = null;


  // View elements
  private View            rootView;
  private TextView        titleText        = null;
  /**
   * Set just before the resize watcher rewrites its own field, so the re-entered onTextChanged
   * skips exactly one pass instead of re-validating the corrected text.
   */
  private boolean         ignoreTextChange = false;
  private EditText        resizeEdit       = null;
  private EditText        copiesEdit       = null;
  private TextView        backButton       = null;
  private TextView        resizeTitle      = null;
  private TextView        qualityTitle     = null;

  private TextView        brightnessTitle  = null;
  private SeekBar         brightnessBar    = null;
  /**
   * Mirrors the scroll view visibility chosen by updateSetTabs, so onCreateView can reapply it.
   */
  private boolean         showScroll       = false;
  private LinearLayout    set1Layout       = null;
  private TextView        presetOneText    = null;
  private LinearLayout    set2Layout       = null;
  private TextView        presetTwoText    = null;
  private LinearLayout    set3Layout       = null;
  private TextView        presetThreeText  = null;
  /**
   * Selected preset tab, 1 to 3; tab 3 is the only one that shows the detailed panel and scroll
   * view.
   */
  private int             currentSet       = 1;

  private TextView        colorValue       = null;
  private TextView        paperSizeValue   = null;
  private TextView        paperTypeValue    = null;
  private TextView        qualityValue      = null;
  private TextView        resizeValue       = null;
  private TextView        pageSideLabel     = null;
  private ScrollView      scrollView;

  private LinearLayout    colorLayout       = null;
  private LinearLayout    paperSizeLayout   = null;
  private LinearLayout    paperTypeLayout   = null;
  private LinearLayout    qualityLayout     = null;
  private LinearLayout    resizeLayout      = null;
  private LinearLayout    customLayout      = null;
  private LinearLayout    pageSideLayout    = null;
  private ListView        choiceList        = null;
  private LinearLayout    quickCopyLayout   = null;
  private LinearLayout    detailCopyLayout  = null;
  private TextView        copyStartText     = null;
  private TextView        quickCopyStartText= null;
  private ImageView       copyStartButton   = null;
  private ImageView       quickCopyStartButton = null;
    private ImageButton copiesMinusButton;
    private ImageButton copiesPlusButton;
    private ImageButton resizePlusButton;
    private ImageButton resizeMinusButton;

  // Lists of choices
  String[]                 colorNames;
  String[]                 paperSizeNames;
  String[]                 paperTypeNames;
  String[]                 qualityNames;
  String[]                 resizeOptions;
  String[]                 resizeLabels;
  String[]                 pageSideNames;

  private MainActivity.Printer   printerInfo      = null;
  private FiveStarVoteManager copyDialogHelper= null;
  /**
   * String id of a toast that DISMISS_SELECTDIALOG shows once after the dialog closes, then resets
   * to 0. It is set when choosing a resize or page-per-side option forces the other back to its
   * default.
   */
  private int                toastResId       = 0;
  // Protocol State
  static final int        COPY_INACTIVE = 0;
  static final int        COPY_PREPARE  = 1;
  static final int        COPY_RESUMING = 2;
  static final int        COPY_SETTING  = 3;
  static final int        COPY_STARTED  = 4;
  static final int        COPY_EXIT     = 5;
  private int             copyState     = COPY_INACTIVE;
  /**
   * Zero-based page count for page-per-side copying; startCopy zeroes it and each CONTINUED event
   * adds one.
   */
  private int             copyPage      = 0;
  /**
   * True after a PROCEEDED event, so the progress dialog shows the plain copying message instead
   * of a page prompt; CONTINUED and startCopy clear it.
   */
  private boolean         proceedFlag   = false;

  // Handler messages
  static final int        SHOW_ERROR           = 1;
  static final int        DISMISS_ERROR        = 3;
  static final int        DISMISS_COPYDIALOG   = 4;
  static final int        COPY_BUSY            = 5;
  static final int        DISPLAY_CANCEL       = 6;
  static final int        COPY_CANCELED        = 7;
  static final int        COPY_CMDOK           = 8;
  static final int        COPY_PAUSE           = 9;
  static final int        COPY_RESUME          = 10;
  static final int        COPY_SCANNED         = 11;
  static final int        COPY_CONTINUED       = 12;
  static final int        COPY_PROCEED         = 13;
  static final int        COPY_NEXT            = 14;
  static final int        COPY_SKIP            = 15;
  static final int        DISMISS_SELECTDIALOG = 16;
  static final int        SHOW_PRINT_WARNING   = 17;
  static final int        SHOW_COPYDIALOG      = 18;
  static final int        BUTTON_COPY_UPDATE   = 19;
  static final int        BUTTON_RESIZE_UPDATE = 20;

  public CopySettingFragment() {
    tag = "CopySettingFragment";
  }

  /**
   * Parses text as a decimal int, returning otherwise on any parse failure, null included. For
   * example "12" gives 12, while "" and " 12" give otherwise, since Integer.valueOf does not trim.
   */
  private int parseIntOr(String text, int otherwise){
    int result;
    try{
      result = Integer.valueOf(text);
    }catch ( Exception ex) {
      result = otherwise;
    }
    return result;
  }

  /**
   * Linear search returning the first exact match, so duplicates resolve to the lowest position;
   * null list, null text or no match all give -1.
   */
  private int indexOfString( ArrayList<String> list, String searchText){
    int result = -1;
    if (list != null && searchText != null) {
      for (int index = 0; index < list.size(); index++) {
        if (list.get(index).equals(searchText)) {
          result = index;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Posts msg to the UI-thread handler. When the handler has been released, the message is dropped
   * silently, so callers on background threads need no null check.
   */
  private boolean sendToHandler(Message msg) {
    if (handler != null) {
      handler.sendMessage(msg);
    }
    return false;
  }

  /**
   * Builds a single-choice list of plain text rows for the selection dialogs, with selectIndex
   * pre-checked and scrolled into view.
   */
  private ListView createChoiceList ( Context parent, ArrayList<String> choices,
                                      int selectIndex) {
    ListView listItems = (ListView)inflater.inflate(R.layout.listviewbase, container, false);
    listItems.setAdapter(new ArrayAdapter<String>(
         parent, R.layout.checkedalertselectlist, choices.toArray(new String[0])){
      @Override
      public View getView(int position, View convertView,ViewGroup parent) {
        // The check mark is recomputed from the list's checked position each time a row is drawn,
        // so a recycled row cannot keep the mark of the row it used to show.
        CheckedTextView item = (CheckedTextView)(super.getView(position, convertView, parent));
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium);
        int checkedLocation    = listItems.getCheckedItemPosition();
        int checkmark = checkedLocation==position ?
            R.drawable.checkmark_list :
              R.drawable.checkmark_list_none;
        item.setCheckMarkDrawable(checkmark);
        return(item);
      }
    });
    listItems.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // Checks only selectIndex and clears every other row; an index outside the list leaves nothing
    // checked.
    for(int position=0; position < choices.size(); position++){
      if( position == selectIndex){
        listItems.setItemChecked(position  , true);
      }else{
        listItems.setItemChecked(position  , false);
      }
    }
    listItems.setSelection(selectIndex);

    return(listItems);
  }

  /**
   * One row of the page-per-side picker: its label and its drawable.
   */
  private class ImageItem {
    public String   label;
    public int      imageRes;
    public boolean  selected;

    public ImageItem (String label, int imageRes) {
      this.label    = label;
      this.imageRes = imageRes;
      this.selected = false;
    }
  }

  /**
   * Cached child views of one picker row, stored as the row's tag so a recycled row skips
   * findViewById.
   */
  private class ImageItemHolder {
    View          rowView;
    ImageView     checkImage;
    CheckedTextView checkText;
    ImageItem     item;
  }

    /**
     * Stores holder at position pos, padding the list with empty holders up to pos first. For
     * example, pos 3 on an empty list adds four entries, the first three placeholders, then
     * replaces entry 3.
     */
    private void setViewHolder(ImageItemHolder holder, int pos) {
      if (viewHolders == null) {
        viewHolders = new ArrayList<ImageItemHolder>();
      }
      if (viewHolders.size() <= pos) {
        for (int p = viewHolders.size(); p < pos + 1; p++) {
          viewHolders.add(new ImageItemHolder());
        }
      }
      viewHolders.set(pos, holder);
    }

  /**
   * Adapter for the page-per-side picker. Each row shows an image, a label and a check mark taken
   * from the owning list's checked position.
   */
  public class CheckImageAdapter extends ArrayAdapter<ImageItem> {

    private ArrayList<ImageItem> items;
    private int layoutRes;

    private ListView listView;

    public CheckImageAdapter (Context context, int layoutRes,
                              List<ImageItem> items, ListView listView) {
      super(context, layoutRes, items);
      this.layoutRes = layoutRes;
      // getView reads this private copy, so changes made later to the caller's list do not reach
      // the rows.
      this.items = new ArrayList<ImageItem>();
      this.items.addAll(items);

      this.listView = listView;
    }

    @Override
    public View getView (int pos, View convertView, ViewGroup parent) {
      View view = convertView;
      ImageItemHolder holder;

      // A new row is inflated only when no recycled view is offered; otherwise the holder saved in
      // the recycled view's tag is reused.
      if (view == null) {
        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(layoutRes, null);

        holder = new ImageItemHolder();
        holder.rowView   = view.findViewById(R.id.ll_checkImageList);
        holder.checkImage = (ImageView)view.findViewById(R.id.iv_checkImageList);
        holder.checkText  = (CheckedTextView)view.findViewById(R.id.ct_checkImageList);

      } else {
        holder = (ImageItemHolder)view.getTag();
      }

      ImageItem item = items.get(pos);

      holder.item = item;
      holder.checkText.setText(item.label);
      holder.checkText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium);
      holder.checkImage.setImageResource(item.imageRes);

      // The list's checked item decides the mark, so the check follows setItemChecked rather than
      // ImageItem.selected.
      if (listView.getCheckedItemPosition() == pos) {
        holder.checkText.setCheckMarkDrawable(R.drawable.checkmark_list);
      } else {
        holder.checkText.setCheckMarkDrawable(R.drawable.checkmark_list_none);
      }
      view.setTag(holder);
      // Also records the holder under its position, so onDestroy can release every row image
      // through recycleViewHolders.
      setViewHolder(holder, pos);

      return view;
    }
  }

    /**
     * Image-row counterpart of createChoiceList, using CheckImageAdapter; the adapter needs the
     * ListView itself to read the checked position.
     */
    private ListView createImageChoiceList(Context parent, ArrayList<ImageItem> choices,
                                           int selectIndex) {
      ListView listItems = (ListView) inflater.inflate(R.layout.listviewbase, container, false);
      listItems.setAdapter(new CheckImageAdapter(parent, R.layout.check_mark_image_list_dialog, choices, listItems));
      listItems.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      for(int position=0; position < choices.size(); position++){
        if( position == selectIndex){
          listItems.setItemChecked(position  , true);
        }else{
          listItems.setItemChecked(position  , false);
        }
      }
      listItems.setSelection(selectIndex);

      return (listItems);
    }

  // ----------------------------------------
  // Repeats +/- while a button is held down
  // ----------------------------------------
  class ValueRepeater implements Runnable {
    static final int MODE_COPY_INC   = 0;
    static final int MODE_COPY_DEC   = 1;
    static final int MODE_RESIZE_INC = 2;
    static final int MODE_RESIZE_DEC = 3;

    private int mode;
    private int count;

    public ValueRepeater(int mode) {
      this.mode  = mode;
      this.count = 0;
    }

    /**
     * Restarts the step count and keeps the loop alive when a new press arrives while the thread
     * is still running.
     */
    public void reset() {
      count = 0;
      repeating = true;
    }

    public void setMode(int mode) {
      this.mode = mode;
    }

    @Override
    public void run() {
      // repeating is shared with the UI thread; a release clears it and the loop ends after the
      // current step or sleep.
      while (repeating) {
        repeatStarted = true;
        Message msg = Message.obtain();
        // count drives both the delay schedule and the larger resize step, and it only grows until
        // reset.
        count++;
        switch (mode) {
        case MODE_COPY_INC:
          // Copy count stays within 1 to 99. At a limit the loop stops without posting, so the
          // field keeps the last value sent.
          if (repeatValue >= 99) {
            repeating = false;
            break;
          }
          repeatValue++;
          msg.what = BUTTON_COPY_UPDATE;
          sendToHandler(msg);
          break;
        case MODE_COPY_DEC:
          if (repeatValue <= 1) {
            repeating = false;
            break;
          }
          repeatValue--;
          msg.what = BUTTON_COPY_UPDATE;
          sendToHandler(msg);
          break;
        case MODE_RESIZE_INC:
          if (repeatValue >= 400) {
            repeating = false;
            break;
          }
          // Step faster after a long press
          if (count > 70) {
            repeatValue = repeatValue + 8;
          } else {
            repeatValue++;
          }
          // Clamps the large step. For example, 396 at count 71 becomes 404, is clamped to 400 and
          // posted; the next pass sees 400 and stops.
          if (repeatValue >= 400) {
            repeatValue = 400;
          }
          msg.what = BUTTON_RESIZE_UPDATE;
          sendToHandler(msg);
          break;
        case MODE_RESIZE_DEC:
          // Resize stays within 25 to 400 percent; near the low end an 8 step is clamped to 25 in
          // the same way.
          if (repeatValue <= 25) {
            repeating = false;
            break;
          }
          if (count > 70) {
            repeatValue = repeatValue - 8;
          } else {
            repeatValue--;
          }
          if (repeatValue <= 25) {
            repeatValue = 25;
          }
          msg.what = BUTTON_RESIZE_UPDATE;
          sendToHandler(msg);
          break;
        default:
          break;
        }
        // Delay schedule: counts 1 to 5 wait 500 ms, 6 to 15 wait 100 ms, and after that 50 ms.
        // Holding plus from 1 copy gives 2 at once, then 3 to 6 half a second apart, then rapid
        // steps.
        int delay = 500;
        if (count > 15) {
          delay = 50;
        } else if (count > 5) {
          delay = 100;
        }
        // Leaves before sleeping once a limit or release stopped the loop, so a finished repeat
        // does not linger for the delay.
        if (!repeating) {
          break;
        }
        try {
          Thread.sleep(delay);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // Lets the next ACTION_DOWN start a fresh thread instead of reusing this finished one.
      repeatStarted = false;
    }
  }

  // Message Handler
  private static class CopyHandler extends Handler {
    /**
     * Weak references keep queued messages from holding the activity or fragment alive.
     * handleMessage drops any message once either has been collected.
     */
    private WeakReference<MainActivity>  activityRef  = null;
    private WeakReference<CopySettingFragment> fragmentRef = null;

    CopyHandler( MainActivity act, CopySettingFragment fragment) {
      activityRef  = new WeakReference<MainActivity>(act);
      fragmentRef = new WeakReference<CopySettingFragment>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      MainActivity act = activityRef.get();
      CopySettingFragment fragment = fragmentRef.get();

      if ( act!=null && fragment!=null) {
        Log2.debug( "CopySettingFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);
        switch (msg.what) {
        // ----------------
        // Error dialog
        // ----------------
        case SHOW_ERROR:
          Log2.debug( "CopySettingFragment", "Message received SHOW_ERROR.");
          // When the error helper reports state 0, an open error dialog is only closed. Any other
          // state replaces the open dialog with a freshly built one; with no helper nothing
          // happens.
          if(fragment.errorHelper != null && fragment.errorHelper.getState()== 0) {
            if(fragment.errorDialog != null) {
              fragment.errorHelper.dismissDialog();
              fragment.errorDialog = null;
            }
          }else{
            if( fragment.errorHelper!=null) {
              if( fragment.errorDialog != null){
                fragment.errorHelper.dismissDialog();
                fragment.errorDialog = null;
              }
              fragment.showErrorDialog();
            }
          }
        break;
        case DISMISS_ERROR:
          Log2.debug( "CopySettingFragment", "Message received DISMISS_ERROR.");
          AppState.setSelectedIndex(0);
          if( fragment.errorHelper != null){
            fragment.errorHelper.dismissDialog();
            fragment.errorDialog = null;
          }
          break;
        // -----------------
        // Copy Sequence Fsm
        // -----------------
        case COPY_BUSY:
          // If we are in copy sequence, abort sequence and display error.
          Log2.debug( "CopySettingFragment", "Message received COPY_BUSY.");
          // A busy reply outside a copy sequence is ignored; inside one it closes the progress
          // spinner first.
          if( fragment.copyState==0 ){
            break;
          }
          if( fragment.progressDialog != null){
            fragment.progressDialog.dismiss();
            fragment.progressDialog = null;
          }
          // When the busy dialog is already up, nothing else happens here: the state and the queue
          // stay as they are.
          if( fragment.busyDialog != null){
            break;
          }
          if( fragment.errorDialog == null){
            fragment.showPrinterBusyDialog5();
          }
          // Ends the sequence and queues the same two commands that completion and cancellation
          // queue.
          fragment.copyState = CopySettingFragment.COPY_INACTIVE;
          if ( fragment.copyService!=null) {
            fragment.copyService.queueCommand(61, fragment.getErrorMessage());
            fragment.copyService.queueSubscriptionCommand(68, 2,fragment.getErrorMessage());
          }
          break;
        case COPY_CMDOK:
          // Advance sequence to next state
          Log2.debug( "CopySettingFragment", "Message received COPY_CMDOK.");
          // Each 200 OK moves the job one state and sends that state's command. startCopy sends
          // step 1; replies move it to 2, 3 (settings) and 4 (start); a fourth reply moves it to
          // COPY_EXIT with no command, and later replies change nothing.
          if( fragment.copyState==0 ){
            break;
          } else if( fragment.copyState <  CopySettingFragment.COPY_STARTED){
            fragment.copyState++;
            fragment.sendCopyStep( fragment.copyState);
          }else if( fragment.copyState==CopySettingFragment.COPY_STARTED){
            fragment.copyState++;
          }
          break;
        // A COMPLETED event: closes the spinner, tells the vote manager the print ended
        // successfully, unlocks input and queues the closing commands. copyState is left as it is.
        case DISMISS_COPYDIALOG:
          Log2.debug( "CopySettingFragment", "Message received DISMISS_COPYDIALOG.");
          if( fragment.progressDialog != null){
            fragment.progressDialog.dismiss();
            fragment.progressDialog = null;
          }
          if( fragment.copyDialogHelper != null){
            fragment.copyDialogHelper.notifyPrintEnd3(true);
          }
          fragment.inputEnabled= true;
          if ( fragment.copyService!=null) {
            fragment.copyService.queueCommand(61, fragment.getErrorMessage());
            fragment.copyService.queueSubscriptionCommand(68, 2, fragment.getErrorMessage());
          }
          break;
        // Tears down every copy dialog and the fallback timer, reports an unsuccessful end, queues
        // the closing commands and returns to COPY_INACTIVE. The canceled dialog's OK button then
        // restores input.
        case COPY_CANCELED:
          Log2.debug( "CopySettingFragment", "Message received COPY_CANCELED.");
          if( fragment.progressDialog != null){
            fragment.progressDialog.dismiss();
            fragment.progressDialog = null;
          }
          if( fragment.cancelingDialog != null){
            fragment.cancelingDialog.dismiss();
            fragment.cancelingDialog = null;
          }
          if( fragment.cancelTimer != null){
            fragment.cancelTimer.cancel();
            fragment.cancelTimer = null;
          }
          if( fragment.copyDialogHelper != null){
            fragment.copyDialogHelper.notifyPrintEnd3(false);
          }
          if ( fragment.copyService!=null) {
            fragment.copyService.queueCommand(61, fragment.getErrorMessage());
            fragment.copyService.queueSubscriptionCommand(68, 2, fragment.getErrorMessage());
          }
          fragment.copyState = CopySettingFragment.COPY_INACTIVE;
          fragment.showCopyCanceledDialog2();
          break;
        case COPY_PAUSE:
          Log2.debug( "CopySettingFragment", "Message received COPY_PAUSE.");
          break;
        case COPY_RESUME:
          Log2.debug( "CopySettingFragment", "Message received COPY_RESUME.");
          // Shows the spinner again only if none is up, so repeated RESUMED events do not stack
          // dialogs.
          if( fragment.progressDialog == null){
            fragment.showCopyProgressDialog();
          }
          break;
        case COPY_SCANNED:
          Log2.debug( "CopySettingFragment", "Message received COPY_SCANNED.");
          // The spinner gives way to the next-page prompt, whose buttons post COPY_NEXT or
          // COPY_SKIP.
          if( fragment.progressDialog != null){
            fragment.progressDialog.dismiss();
            fragment.progressDialog = null;
          }
          fragment.showNextCopyDialog2();
          break;
        case COPY_CONTINUED:
          Log2.debug( "CopySettingFragment", "Message received COPY_CONTINUED.");
          if( fragment.nextCopyDialog != null){
            fragment.nextCopyDialog.dismiss();
            fragment.nextCopyDialog = null;
          }
          // Moves to the next page, so the spinner that opens next names the following page.
          fragment.copyPage++;
          fragment.proceedFlag = false;
          if( fragment.progressDialog == null){
            fragment.showCopyProgressDialog();
          }
          break;
        case COPY_PROCEED:
          Log2.debug( "CopySettingFragment", "Message received COPY_PROCEED.");
          if( fragment.nextCopyDialog != null){
            fragment.nextCopyDialog.dismiss();
            fragment.nextCopyDialog = null;
          }
          // Switches the spinner to the plain copying message for the rest of the job.
          fragment.proceedFlag = true;
          if( fragment.progressDialog == null){
            fragment.showCopyProgressDialog();
          }
          break;
        case COPY_NEXT:
          Log2.debug( "CopySettingFragment", "Message received COPY_NEXT.");
          fragment.sendNextOrSkip( false);
          break;
        case COPY_SKIP:
          Log2.debug( "CopySettingFragment", "Message received COPY_SKIP.");
          fragment.sendNextOrSkip( true);
          break;
        case SHOW_COPYDIALOG:
          Log2.debug( "CopySettingFragment", "Message received SHOW_COPYDIALOG.");
          // Posted by startCopy before the first command is queued, so the spinner appears as soon
          // as the sequence begins.
          if( fragment.progressDialog == null){
            fragment.showCopyProgressDialog();
          }
          if( fragment.copyDialogHelper != null){
            fragment.copyDialogHelper.notifyPrintStart3();
          }
          break;
        case SHOW_PRINT_WARNING:
          Log2.debug( "CopySettingFragment", "Message received SHOW_PRINT_WARNING.");
          if( fragment.errorHelper != null){
            fragment.errorHelper.handleAlert(8, 80, 97);
          }
          if( fragment.progressDialog == null){
            fragment.showCopyProgressDialog();
          }
          break;
        case DISPLAY_CANCEL:
          Log2.debug( "CopySettingFragment", "Message received DISPLAY_CANCEL.");
          // Stop dialog, back to idle state.
          if( fragment.progressDialog != null){
            fragment.progressDialog.dismiss();
            fragment.progressDialog = null;
          }
          // Used when the job is already past the resume step: the spinner becomes a canceling
          // spinner until a CANCELED event or its 60 second fallback.
          fragment.showCopyCancelingDialog2();
          break;
        case DISMISS_SELECTDIALOG:
          Log2.debug( "CopySettingFragment", "Message received DISMISS_SELECTDIALOG.");
          // The toast is shown only when a dialog was open. The 100 ms sleep runs on the UI thread
          // before input is unlocked.
          if( fragment.selectDialog != null){
            fragment.selectDialog.dismiss();
            if( fragment.toastResId != 0){
              Toast.makeText( act, fragment.toastResId, Toast.LENGTH_LONG).show();
              fragment.toastResId = 0;
            }
            try {
              Thread.sleep(100);
            }catch(InterruptedException e){
            }
          }
          fragment.inputEnabled= true;
          break;
        case BUTTON_RESIZE_UPDATE:
          Log2.debug( "CopySettingFragment", "Message received BUTTON_RESIZE_UPDATE.");
          // Writing the field also fires the resize watcher, which stores the percent again and
          // resets page-per-side to its first entry.
          fragment.resizeEdit.setText( String.valueOf( fragment.repeatValue));
          fragment.copySettings.setDefaultValue(fragment.repeatValue);
          break;
        case BUTTON_COPY_UPDATE:
          Log2.debug( "CopySettingFragment", "Message received BUTTON_COPY_UPDATE.");
          // The count is stored before the field changes, so the copies watcher sees equal values
          // and does not rewrite the text.
          fragment.copySettings.setPaperIndex(fragment.repeatValue);
          fragment.copiesEdit.setText( String.valueOf( fragment.repeatValue));
          break;
        }
      }
    }
  }

  // -----------------------------
  // Handler for timeout operation
  // -----------------------------

  private static class TimeoutHandler extends Handler {
    /**
     * Same weak-reference pattern as CopyHandler, so the timeout cannot keep a finished screen
     * alive.
     */
    private WeakReference<MainActivity>  activityRef  = null;
    private WeakReference<CopySettingFragment> fragmentRef = null;

    TimeoutHandler( MainActivity act, CopySettingFragment fragment) {
      activityRef  = new WeakReference<MainActivity>(act);
      fragmentRef = new WeakReference<CopySettingFragment>(fragment);
    }

    @Override
    public void handleMessage( Message msg) {
      final MainActivity act = activityRef.get();
      CopySettingFragment fragment = fragmentRef.get();

      if ( act!=null && fragment!=null) {
        Log2.debug( "CopySettingFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
        // Code 1 is posted by the DirectTimer timeout listener; the dialog cannot be dismissed by
        // touch outside, only by OK.
        if(msg.what == 1){
          fragment.timeoutDialog = new AlertDialog.Builder(act)
            .setTitle(R.string.alert_direct_timeover_title)
            .setMessage(R.string.alert_direct_timeover_message)
            .setPositiveButton( act.getResources().getText(R.string.ok)
              , new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialogInterface, int id) {
                  MainActivity act = activityRef.get();
                  if( act!=null){
                    // The activity is read again at click time, because the dialog may outlive the
                    // one captured when it was built.
                    act.finish();
                  }
                }
              }
            )
            .show();
        }
      }
    }
  }

  // ----------------------
  // Update view components
  // ----------------------

  private void applyDefaultSettings() {
    // Restores the preset base settings from the indexes found in onCreateView: the paper size
    // position goes in the paper type slot, the tray position in the tray slot, the resize
    // position in the page slot, quality 1 and seek value 3. The set1 and set2 tabs then override
    // the colour.
    copySettings.setColorIndex(0);
    copySettings.setPaperTypeIndex(colorIndex);
    copySettings.setTrayIndex(paperTypeIndex);
    copySettings.setQualityIndex(0 + 1);
    copySettings.setPageIndex(resizeIndex);
    copySettings.setLayoutIndex(0);
    copySettings.setCopies(3);
  }

  /**
   * Pushes every stored index into its text view and the seek bar; each index must be in range of
   * its name array, or the lookup throws.
   */
  private void refreshSettingViews() {
    colorValue.setText(colorNames[copySettings.getColorIndex()]);
    paperSizeValue.setText(paperSizeNames[copySettings.getPaperTypeIndex()]);
    paperTypeValue.setText(paperTypeNames[copySettings.getTrayIndex()]);
    qualityValue.setText(qualityNames[copySettings.getQualityIndex()]);
    refreshResizeView();
    pageSideText.setText(pageSideNames[copySettings.getLayoutIndex()]);

    // The seek bar is zero-based while the stored value starts at 1, so the default 3 shows as
    // progress 2.
    brightnessBar.setProgress(copySettings.getCopies() - 1 );
  }

  /**
   * Chooses between a fixed resize option and the custom percent field, using resizeDefaultIndex
   * as the boundary.
   */
  private void refreshResizeView() {
    // Resize/Zoom in/out
    if (copySettings.getPageIndex() < resizeDefaultIndex) {
      // Standard resize options
      resizeValue.setText(resizeLabels[copySettings.getPageIndex()]);

      customLayout.setVisibility(View.GONE);
    } else {
      // Display custom resize area
      resizeValue.setText(resizeOptions[copySettings.getPageIndex()]);

      customLayout.setVisibility(View.VISIBLE);
      // Writing the custom field fires the resize watcher, which stores the same percent again and
      // resets page-per-side to its first entry.
      resizeEdit.setText( String.valueOf( copySettings.getPageValue()));
    }
  }

  // ---------------------------------
  // Checkbox/Progress dialog handling
  // ---------------------------------
  private TextView pageSideText;

  /**
   * Builds a fresh spinner each time; callers check progressDialog first so only one is up.
   */
  private void showCopyProgressDialog() {
    final Resources resources = activity.getResources();

    progressDialog = new ProgressDialog( activity);

    // Vary dialog's title and message by page-per-side setting
    if( copySettings.getLayoutIndex()==0){
      progressDialog.setTitle(resources.getText(R.string.copy_copying_title));
      progressDialog.setMessage(resources.getText(R.string.copy_copying_message));
    }else{
      progressDialog.setTitle(resources.getText(R.string.copy_page_per_side_title));
      if(proceedFlag) {
        progressDialog.setMessage(resources.getText(R.string.copy_copying_message));
      }else {
        // With copyPage 0 the message names the first page label, with 1 the second, and so on up
        // to the fourth; beyond that the label is empty.
        progressDialog.setMessage(resources.getString(R.string.copy_page_per_side_message, numberingLabel( copyPage + 1)));
      }
    }
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCanceledOnTouchOutside( false);
    // Both the Cancel button and a back-key cancel route to cancelCopy, so either one stops the
    // job the same way.
    progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, resources.getText(R.string.cancel)
                             , new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int which){
        cancelCopy();
      }
    });
    progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog){
        cancelCopy();
      }
    });
    progressDialog.show();
  }

  /**
   * Answers the next-page prompt: skip queues command 70, include queues 69.
   */
  private void sendNextOrSkip( boolean skip){
    if( skip){
      copyService.queueCommand(70, getErrorMessage());
    }else{
      copyService.queueCommand(69, getErrorMessage());
    }
  }

  /**
   * Maps page 1 to 4 onto the array entries at positions 0 to 3; page 0 or 5 and above gives an
   * empty label.
   */
  private CharSequence numberingLabel( int page) {
    final String numbering[] = resources.getStringArray( R.array.copy_nup_numberling);
    if( page != 0 && page < 5){
      return(numbering[ page - 1]);
    }else{
      return("");
    }
  }

  /**
   * Prompt shown after each scanned page in page-per-side copying. It cannot be cancelled, so the
   * user must pick skip or include.
   */
  private void showNextCopyDialog2() {
    Log2.debug( "CopySettingFragment", "showNextCopyDialog() called.");

    // If this dialog already shown, do nothing
    if( nextCopyDialog != null){
      Log2.debug( "CopySettingFragment", "This dialog is already displayed.");
    }else{
      nextCopyDialog = new AlertDialog.Builder(activity)
        .setTitle(R.string.copy_page_per_side_title)
        .setMessage(R.string.copy_page_per_side_next)
        .setCancelable(false)
        .setNegativeButton(R.string.copy_page_per_side_skip
          , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // The field is cleared before posting, so the next SCANNED event can show a new
              // prompt.
              nextCopyDialog = null;
              Message msg = Message.obtain();
              msg.what = CopySettingFragment.COPY_SKIP;
              sendToHandler(msg);
            }
          } )
        .setPositiveButton(R.string.copy_page_per_side_include
          , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              nextCopyDialog = null;
              Message msg = Message.obtain();
              msg.what = CopySettingFragment.COPY_NEXT;
              sendToHandler(msg);
            }
          } )
        .show();
    }
  }

  /**
   * Spinner shown while waiting for the CANCELED event after a cancel past the resume step; it has
   * no buttons and cannot be closed by touch outside.
   */
  private void showCopyCancelingDialog2() {
    Log2.debug( "CopySettingFragment", "showCopyCancelingDialog() called.");

    // If this dialog already shown
    if( cancelingDialog != null){
      Log2.debug( "CopySettingFragment", "This dialog is already displayed.");
    }else{
      final Resources resources = activity.getResources();

      cancelingDialog = new ProgressDialog( activity);

      cancelingDialog.setMessage(resources.getText(R.string.canceling_message));
      cancelingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      cancelingDialog.setCanceledOnTouchOutside(false);
      cancelingDialog.show();
      // Fallback when no CANCELED event arrives: after 60000 ms the canceling dialog is closed and
      // input is enabled again. The task runs on the Timer's own thread and posts this work to the
      // handler. COPY_CANCELED and isPaused cancel the timer first.
      final Handler uiHandler = handler;
      final Timer timer = new Timer();
      cancelTimer = timer;
      cancelTimer.schedule(
            new TimerTask(){
              @Override
              public void run(){
                // Cancelling the Timer inside its only task ends its thread after this single run.
                timer.cancel();
                if( uiHandler == null){
                  return;
                }
                uiHandler.post( new Runnable(){
                  @Override
                  public void run(){
                    // Runs on the UI thread through the handler captured when the timer was
                    // scheduled, so it still runs if the field handler has since been cleared.
                    cancelTimer = null;
                    if(cancelingDialog != null){
                      cancelingDialog.dismiss();
                      cancelingDialog = null;
                    }
                    inputEnabled= true;
                  }
                });
              }
            }
            , 60000
        );
    }
  }

  /**
   * Final notice after a cancel; its OK button is the step that unlocks input again.
   */
  private void showCopyCanceledDialog2() {
    Log2.debug( "CopySettingFragment", "showCopyCanceledDialog() called.");

    // If this dialog already shown, do nothing
    if( canceledDialog != null){
      Log2.debug( "CopySettingFragment", "This dialog is already displayed.");
    }else{
      canceledDialog = new AlertDialog.Builder( activity)
        .setMessage(R.string.copy_canceled_message)
        .setCancelable(false)
        .setPositiveButton(R.string.ok
          , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              canceledDialog = null;
              inputEnabled = true;
            }
          } )
        .show();
    }
  }

  // -----------------
  // Printer busy page
  // -----------------

  private void showPrinterBusyDialog5() {
    // Busy notice shown when a copy command is refused mid-sequence; its OK button unlocks input.
    Log2.debug( "CopySettingFragment", "showPrinterBusyDialog() called.");

    // If this dialog already shown, do nothing
    if( busyDialog != null){
      Log2.debug( "CopySettingFragment", "This dialog is already displayed.");
    }else{
      // Vary message for printers without LCD.
      int resMessage = R.string.printer_busy_message;

      // Printers reported as not available get the alternate message; with no printer info the
      // standard message stays.
      if( printerInfo != null && printerInfo.isAvailable()==false){
        resMessage = R.string.printer_busy_message_no_lcd;
      }
      busyDialog = new AlertDialog.Builder( activity)
        .setTitle(R.string.printer_busy_title)
        .setCancelable(false)
        .setMessage(resMessage)
        .setPositiveButton(R.string.ok
          , new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                busyDialog = null;
                inputEnabled= true;
              }
            } )
        .show();
    }
  }

  // ------------------------
  // Dialog with fragment_error
  // ------------------------

  private void showErrorDialog() {
    // Builds the error dialog from fragment_error with the views bound by errorHelper, which then
    // shows it; a second call while one is open does nothing.
    Log2.debug( "CopySettingFragment", "showErrorFragmentDialog() called.");

      // If this dialog already shown, do nothing
    if (errorDialog == null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      View layout = inflater.inflate(R.layout.fragment_error, container, false);

      builder.setView(errorHelper.bindViews(layout));

      errorDialog = builder.create();
      errorHelper.showDialog(errorDialog);
    } else {
      Log2.debug( "CopySettingFragment", "This dialog is already displayed.");
    }
  }

  // ----------------------------
  // Send commands to print queue
  // ----------------------------
  private void sendCopyStep( int step) {
    // Sends the one command for the given state. Out-of-range states, such as COPY_INACTIVE or
    // COPY_EXIT, send nothing, which ends the chain.
    switch (step) {
    case CopySettingFragment.COPY_PREPARE:
      copyService.queueCommand(67, getErrorMessage());
      break;
    case CopySettingFragment.COPY_RESUMING:
      copyService.queueCommand(60, getErrorMessage());
      break;
    case CopySettingFragment.COPY_SETTING:
      copyService.queueCopySettings( copySettings, getErrorMessage());
      break;
    case CopySettingFragment.COPY_STARTED:
      copyService.queueCommand(64, getErrorMessage());
      break;
    default:
      break;
    }
  }

  private void startCopy() {
    // The spinner message is handled after this method returns, while the first command is queued
    // right away.
    Message msg = Message.obtain();
    msg.what = SHOW_COPYDIALOG;
    sendToHandler(msg);

    copyPage    = 0;
    proceedFlag = false;
    // The state is set before the first command goes out, so the reply's COPY_CMDOK finds an
    // active sequence to advance.
    copyState   = CopySettingFragment.COPY_PREPARE;
    sendCopyStep( copyState);
  }

  private void cancelCopy() {
    // The cancel command is queued first in every state; only the follow-up message depends on how
    // far the job has gone.
    copyService.queueCommand(61, getErrorMessage());
    Message msg = null;
    // From COPY_SETTING on, the printer has the job, so a canceling spinner waits for its CANCELED
    // event. Before that, the canceled state is posted at once.
    if( copyState > CopySettingFragment.COPY_RESUMING){
      msg = Message.obtain();
      msg.what = DISPLAY_CANCEL;
    }else{
      msg = Message.obtain();
      msg.what = COPY_CANCELED;
    }
    sendToHandler(msg);
  }

  // ----------------
  // NPA Packet Event
  // ----------------

  NpaCommand.NpaCallback  copyListener = new NpaCommand.NpaCallback(){
    // Called by NpaCommand; it only inspects the reply and posts a message, so all dialog and
    // state work happens in CopyHandler.
    @Override
    public void onResponse(int resId, String[] status, int[] param, boolean[] flag){
      // Only replies with id 29 take part in the copy sequence; every other reply is ignored here.
      if( resId== 29){
        if( (status[ 0].equals( "200 OK"))){
          Log2.debug( "CopySettingFragment", "NpaCmd receive 200 OK");
          Message msg = Message.obtain();
          msg.what = CopySettingFragment.COPY_CMDOK;
          sendToHandler( msg);
        }else{
          // Stop sequence if in progress
          if( copyState==CopySettingFragment.COPY_INACTIVE){
            ;
          }else{
            Message msg = Message.obtain();
            msg.what = CopySettingFragment.COPY_BUSY;
            sendToHandler( msg);
          }
        }
      }
    }

    @Override
    public void onEvent( String id, String param) {
      // Only events whose path maps to id 2 are passed to onCopyEvent.
      if( ControlPath.pathToId( id)== 2) {
        onCopyEvent( param);
      }

    }
  };

  /**
   * Strips all double quotes and maps the event name to a CopyHandler message. Names match exactly
   * except SCANNED, which matches as a prefix; BUTTONPRESSED, UNLOCKED and unknown names post
   * nothing.
   */
  public void onCopyEvent(String param){
    param = param.replaceAll( "\"", "");
    Log2.debug( "CopySettingFragment", "Event : "+param);

    Message msg = null;
    if ( param.equals( "COMPLETED")){
      // FSM update
      msg = Message.obtain();
      msg.what = CopySettingFragment.DISMISS_COPYDIALOG;

    }else if ( param.equals( "CANCELED")){
      // FSM update
      msg = Message.obtain();
      msg.what = CopySettingFragment.COPY_CANCELED;

    }else if ( param.equals( "PAUSED")){
      // FSM update
      msg = Message.obtain();
      msg.what = CopySettingFragment.COPY_PAUSE;

    }else if ( param.equals( "BUTTONPRESSED")){
      // No action for this event.

    }else if ( param.equals( "RESUMED")){
      // FSM update
      msg = Message.obtain();
      msg.what = CopySettingFragment.COPY_RESUME;

    }else if ( param.equals( "UNLOCKED")){
      // No action for this event.

    }else if ( param.startsWith( "SCANNED")){
      // FSM update
      msg = Message.obtain();
      // startsWith lets SCANNED carry extra text after the name and still be recognised.
      msg.what = CopySettingFragment.COPY_SCANNED;

    }else if ( param.equals( "CONTINUED")){
      // FSM update
      msg = Message.obtain();
      msg.what = CopySettingFragment.COPY_CONTINUED;

    }else if ( param.equals( "PROCEEDED")){
      // FSM update
      msg = Message.obtain();
      msg.what = CopySettingFragment.COPY_PROCEED;

    }
    // Names without an action leave msg null, so nothing is posted.
    if ( msg != null) {
      sendToHandler(msg);
    }
  }


  // ----------------------------------
  // Fragment implementation of Activity
  // ----------------------------------

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container
                            , Bundle savedInstanceState) {

    // Sets up all state and views in a fixed order. Settings are built first, then the helpers and
    // service, then views, sizes, listeners and the handlers, and finally the defaults are applied
    // and input is unlocked.
    Log2.debug( "CopySettingFragment", "onCreateView called.");
    System.gc();

    activity = getMainActivity();
    resources = getResources();

    setProgressBar( true);

    printerInfo = getPrinter( getCurrentPrinterIndex());

    // Defaults are used when no printer is known; a known printer supplies its model index and its
    // own default paper size resource.
    printerId = 1;
    int defaultPaperSizeIndex = defaultPaperResId;
    int defaultPaperTypeIndex = defaultPaperTypeResId;
    int defaultResizeIndex = defaultResizeResId;

    if (printerInfo != null) {
      printerId = printerInfo.getPrinterIndexInfo();
      defaultPaperSizeIndex = printerInfo.getDefaultPaperSize();
    } else {
      // Use default values if can not get the printer list.
      Log2.warning("CopySettingFragment", "Could not get the printerList.");
    }

    // Create copySettings
    ArrayList<String> resizeNames = PrintSettings.getInstance().copyPaperNamesForModel( printerId);
    // All four name lists come from PrintSettings for this model; positions in them are what
    // copySettings stores.
    ArrayList<String> trayNames = PrintSettings.getInstance().scanPaperNamesForModel( printerId);
    ArrayList<String> resizeOptionList = PrintSettings.getInstance().copyResizeNamesForModel( printerId);
    ArrayList<String> paperTypeKeys = PrintSettings.getInstance().copyResizeLabelsForModel( printerId);

    // Looks up the default paper size text in the copy paper list, falling back to position 0 when
    // the model lacks it.
    colorIndex = indexOfString(resizeNames, resources.getString(defaultPaperSizeIndex));
    if (colorIndex == -1) {
      colorIndex = 0;
    }

    paperTypeIndex = indexOfString(trayNames, resources.getString(defaultPaperTypeIndex));
    if (paperTypeIndex == -1) {
      paperTypeIndex = 0;
    }

    // The default resize label is looked up in the label list, while the dialog shows
    // resizeOptionList, so the two lists must share positions.
    resizeIndex = indexOfString(paperTypeKeys, resources.getString(defaultResizeIndex));
    if (resizeIndex == -1) {
      resizeIndex = 0;
    }

    // defaultResizeText is searched for in the same label list, and a miss gives 0.
    resizeDefaultIndex = indexOfString(paperTypeKeys, defaultResizeText);
    if (resizeDefaultIndex == -1) {
      resizeDefaultIndex = 0;
    }

    // Starts from the looked-up paper, tray and resize positions with value 3.
    copySettings = new PrintSetting(
                          "Default"+1,
                          true, false, 0, 1, 0 ,0, printerId
                          , colorIndex, paperTypeIndex, 3, resizeIndex, 0, false);

    // Popup helper for star dialog popup
    copyDialogHelper = FiveStarVoteManager.getInstance();

    this.inflater  = inflater;
    this.container = container;

    // Create error helper of before inflate fragment_copy
    errorHelper = DialogController.getInstance();
    // The error helper is a shared singleton, so this screen's listener replaces any previous one
    // until releaseListeners clears it.
    errorHelper.setListener( copyCallback);
    repeatThread = null;

    rootView = inflater.inflate( R.layout.fragment_copy, container, false);

    // Get NPA message handler instance
    copyService = NpaCommand.getInstance();
    // Registering here makes copyListener receive replies and events until releaseListeners
    // removes it in onDestroy.
    copyService.addCallback(copyListener);

    scrollView = (ScrollView)rootView.findViewById( R.id.ScrollView);

    // Change title and header
    titleText = (TextView)rootView.findViewById(R.id.tv_copy_setting_title);

    TextView copiesTitle   = (TextView)rootView.findViewById(R.id.tv_copies);
    TextView colorTitle    = (TextView)rootView.findViewById(R.id.tv_copy_color);
    qualityTitle = (TextView)rootView.findViewById(R.id.tv_copy_quality);
    TextView paperSizeTitle= (TextView)rootView.findViewById(R.id.tv_copy_paper_size);
    TextView paperTypeTitle= (TextView)rootView.findViewById(R.id.tv_copy_paper_type);
    TextView brightnessLabel = (TextView)rootView.findViewById(R.id.tv_copy_brightness);
    TextView resizeSettingTitle = (TextView)rootView.findViewById(R.id.tv_copy_resize);
    TextView pageSideTitle = (TextView)rootView.findViewById( R.id.tv_page_per_side);
    copiesEdit      =(EditText)rootView.findViewById(R.id.et_copies_edit);

    presetOneText   = (TextView)rootView.findViewById( R.id.tv_preset1_standard);
    presetTwoText   = (TextView)rootView.findViewById( R.id.tv_preset2_standard);
    presetThreeText = (TextView)rootView.findViewById( R.id.tv_preset3);
    TextView advancedTitle = (TextView)rootView.findViewById( R.id.tv_advanced_title);
    copiesMinusButton    = (ImageButton)rootView.findViewById( R.id.bt_copies_minus);
    copiesPlusButton      = (ImageButton)rootView.findViewById( R.id.bt_copies_plus);
    resizeMinusButton    = (ImageButton)rootView.findViewById(R.id.bt_resize_minus);
    resizePlusButton = (ImageButton)rootView.findViewById(R.id.bt_resize_plus);
    resizeEdit  = (EditText)rootView.findViewById(R.id.et_resize);


    resizeTitle = (TextView)rootView.findViewById(R.id.tv_resize);

    colorLayout      = (LinearLayout)rootView.findViewById(R.id.ll_copy_color);
    paperSizeLayout  = (LinearLayout)rootView.findViewById(R.id.ll_copy_paper_size);
    paperTypeLayout  = (LinearLayout)rootView.findViewById( R.id.ll_copy_paper_type);
    qualityLayout    = (LinearLayout)rootView.findViewById( R.id.ll_copy_quality);
    resizeLayout     = (LinearLayout)rootView.findViewById( R.id.ll_copy_resize);
    customLayout     = (LinearLayout)rootView.findViewById( R.id.ll_custom);
    pageSideLayout = (LinearLayout)rootView.findViewById( R.id.ll_page_per_side);

    colorValue     = (TextView)rootView.findViewById( R.id.tv_copy_color_data);
    paperSizeValue = (TextView)rootView.findViewById( R.id.tv_copy_paper_size_data);
    paperTypeValue = (TextView)rootView.findViewById( R.id.tv_copy_paper_type_data);
    qualityValue   = (TextView)rootView.findViewById( R.id.tv_copy_quality_data);
    resizeValue    = (TextView)rootView.findViewById( R.id.tv_resize_data);

    pageSideText = (TextView)rootView.findViewById( R.id.tv_page_per_side_data);

    quickCopyLayout   = (LinearLayout)rootView.findViewById( R.id.ll_quick_copy);
    quickCopyLayout.setVisibility( View.VISIBLE);
    detailCopyLayout  = (LinearLayout)rootView.findViewById( R.id.ll_detail_copy);
    detailCopyLayout.setVisibility( View.INVISIBLE);

    // All sizes derive from the title's layout size. For example, a 30 px title gives large 38,
    // medium 34 and small 26 px before getScale is applied.
    textSizeLarge  = titleText.getTextSize() + 8;
    textSizeMedium = titleText.getTextSize() + 4;
    textSizeSmall  = titleText.getTextSize() - 4;
    textSizeBase   = titleText.getTextSize();

    // The title itself uses large plus 8, so with a 30 px base it becomes 46 px times the scale.
    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSizeLarge+8) * getScale());
    copiesTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());
    colorTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());
    qualityTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());
    paperSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());
    paperTypeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());
    brightnessLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());
    resizeSettingTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());
    pageSideTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());

    copiesEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSizeMedium-2) * getScale());
    resizeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSizeMedium-4) * getScale());
    resizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());


    presetOneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall * getScale());
    presetTwoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall * getScale());
    presetThreeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall * getScale());
    advancedTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());

    // The first two presets show the same text built from the default paper size name.
    presetOneText.setText(resources.getString(R.string.copy_setting_standard
      , resizeNames.get( colorIndex)));
    presetTwoText.setText(resources.getString(R.string.copy_setting_standard
      , resizeNames.get( colorIndex)));

    colorValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());
    paperSizeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());
    paperTypeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());
    qualityValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());
    resizeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());
    pageSideText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium * getScale());

    colorNames = resources.getStringArray(R.array.copy_color);
    // Each setting row opens a single-choice dialog on the current value. The row stores the
    // choice, updates the label and posts DISMISS_SELECTDIALOG, which closes the dialog and
    // unlocks input.
    colorLayout.setOnClickListener( new View.OnClickListener(){
      @Override
      public void  onClick(View v){
        if( !inputEnabled){
          return;
        }
        // Locking input and stopping any hold-to-repeat keeps a second dialog or a running
        // repeater from acting while this dialog is open.
        inputEnabled= false;
        repeating = false;
        choiceList = createChoiceList( AppState.getMainActivity(), AppUtils.stringArrayToList(colorNames)
                                       , copySettings.getColorIndex());
        choiceList.setOnItemClickListener( new AdapterView.OnItemClickListener(){
          @Override
          public void onItemClick( AdapterView<?> parent, View view, int position, long id){
            copySettings.setColorIndex(position);
            colorValue.setText( colorNames[ position]);
            Message msg = Message.obtain();
            msg.what = CopySettingFragment.DISMISS_SELECTDIALOG;
            sendToHandler(msg);
          }

        });
        selectDialog = new AlertDialog.Builder( AppState.getMainActivity())
                           .setTitle( resources.getText(R.string.copy_color_title))
                           .setView( choiceList).create();
        // Cancelling with back or outside touch picks nothing but still unlocks input.
        selectDialog.setOnCancelListener( new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog) {
            inputEnabled= true;
          }
        });
        selectDialog.show();
      }
    });
    colorValue.setText( colorNames[ copySettings.getColorIndex()]);

    // Paper size names are the per-model copy paper list, matching the positions stored in the
    // paper type slot.
    paperSizeNames = resizeNames.toArray( new String[0]);
    paperSizeLayout.setOnClickListener( new View.OnClickListener(){
      @Override
      public void  onClick(View v){
        if( !inputEnabled){
          return;
        }
        inputEnabled= false;
        repeating = false;
        choiceList = createChoiceList( AppState.getMainActivity(), AppUtils.stringArrayToList(paperSizeNames)
                                       , copySettings.getPaperTypeIndex());
        choiceList.setOnItemClickListener( new AdapterView.OnItemClickListener(){
          @Override
          public void onItemClick( AdapterView<?> parent, View view, int position, long id){
            copySettings.setPaperTypeIndex(position);
            paperSizeValue.setText( paperSizeNames[ position]);
            Message msg = Message.obtain();
            msg.what = CopySettingFragment.DISMISS_SELECTDIALOG;
            sendToHandler(msg);
          }

        });
        selectDialog = new AlertDialog.Builder( AppState.getMainActivity())
                           .setTitle( resources.getText(R.string.copy_paper_size_title))
                           .setView( choiceList).create();
        selectDialog.setOnCancelListener( new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog) {
            inputEnabled= true;
          }
        });
        selectDialog.show();
      }
    });
    paperSizeValue.setText( paperSizeNames[ copySettings.getPaperTypeIndex()]);

    paperTypeNames = trayNames.toArray( new String[0]);
    paperTypeLayout.setOnClickListener( new View.OnClickListener(){
      @Override
      public void  onClick(View v){
        if( !inputEnabled){
          return;
        }
        inputEnabled= false;
        repeating = false;
        choiceList = createChoiceList( AppState.getMainActivity(), AppUtils.stringArrayToList(paperTypeNames)
                                       , copySettings.getTrayIndex());
        choiceList.setOnItemClickListener( new AdapterView.OnItemClickListener(){
          @Override
          public void onItemClick( AdapterView<?> parent, View view, int position, long id){
            copySettings.setTrayIndex(position);
            paperTypeValue.setText( paperTypeNames[ position]);
            Message msg = Message.obtain();
            msg.what = CopySettingFragment.DISMISS_SELECTDIALOG;
            sendToHandler(msg);
          }
        });
        selectDialog = new AlertDialog.Builder( AppState.getMainActivity())
                           .setTitle( resources.getText(R.string.copy_paper_type_title))
                           .setView( choiceList).create();
        selectDialog.setOnCancelListener( new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog) {
            inputEnabled= true;
          }
        });
        selectDialog.show();
      }
    });
    paperTypeValue.setText( paperTypeNames[ copySettings.getTrayIndex()]);

    qualityNames = resources.getStringArray( R.array.copy_quality);
    qualityLayout.setOnClickListener( new View.OnClickListener(){
      @Override
      public void  onClick(View v){
        if( !inputEnabled){
          return;
        }
        inputEnabled= false;
        repeating = false;
        choiceList = createChoiceList( AppState.getMainActivity(), AppUtils.stringArrayToList(qualityNames)
          , copySettings.getQualityIndex());
        choiceList.setOnItemClickListener( new AdapterView.OnItemClickListener(){
          @Override
          public void onItemClick( AdapterView<?> parent, View view, int position, long id){
            copySettings.setQualityIndex( position);
            qualityValue.setText( qualityNames[ position]);
            Message msg = Message.obtain();
            msg.what = CopySettingFragment.DISMISS_SELECTDIALOG;
            sendToHandler(msg);
          }
        });
        selectDialog = new AlertDialog.Builder( AppState.getMainActivity())
          .setTitle( resources.getText(R.string.copy_quality_title))
          .setView( choiceList).create();
        selectDialog.setOnCancelListener( new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog) {
            inputEnabled= true;
          }
        });
        selectDialog.show();
      }
    });
    qualityValue.setText(qualityNames[copySettings.getQualityIndex()]);

    resizeOptions  = resizeOptionList.toArray( new String[0]);
    resizeLabels = paperTypeKeys.toArray( new String[0]);
    // Every label except the one equal to defaultResizeText gets the unit string appended. The
    // lists come fresh from PrintSettings on each call, so the suffix is added once per view
    // creation.
    for( int label = 0; label < resizeLabels.length; label++){
      if(!resizeLabels[ label].equals(defaultResizeText)) {
        resizeLabels[label] += resources.getString(R.string.copy_resize_all_unit);
      }
    }
    resizeLayout.setOnClickListener( new View.OnClickListener(){
      @Override
      public void  onClick(View v){
        if( !inputEnabled){
          return;
        }
        inputEnabled= false;
        repeating = false;
        choiceList = createChoiceList( AppState.getMainActivity(), AppUtils.stringArrayToList(resizeOptions)
                                       , copySettings.getPageIndex());
        choiceList.setOnItemClickListener( new AdapterView.OnItemClickListener(){
          @Override
          public void onItemClick( AdapterView<?> parent, View view, int position, long id){
            // Choosing a different resize entry other than the first, while page-per-side is not
            // at its first entry, forces page-per-side back to it and queues a toast.
            if( copySettings.getPageIndex() != position){
              if( position != 0 && copySettings.getLayoutIndex() != 0) {
                // Reset page-per-side to '1 up'
                copySettings.setLayoutIndex(0);
                pageSideText.setText( pageSideNames[ copySettings.getLayoutIndex()]);
                toastResId = R.string.copy_setting_change_toast_message_nup;
              }
            }
            // Any fixed option resets the custom percent to 100, so leaving and re-entering the
            // custom option starts from 100.
            if( position != resizeDefaultIndex){
              copySettings.setDefaultValue(100);
            }
            copySettings.setPageIndex(position);
            refreshResizeView();
            Message msg = Message.obtain();
            msg.what = CopySettingFragment.DISMISS_SELECTDIALOG;
            sendToHandler(msg);
          }
        });
        selectDialog = new AlertDialog.Builder( AppState.getMainActivity())
                           .setTitle( resources.getText(R.string.copy_resize))
                           .setView( choiceList).create();
        selectDialog.setOnCancelListener( new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog) {
            inputEnabled= true;
          }
        });
        selectDialog.show();
      }
    });
    refreshResizeView();

    brightnessBar = (SeekBar)rootView.findViewById(R.id.sb_copy_brightness);
    // Only the release of the thumb stores a value; dragging updates nothing, and starting a drag
    // stops any hold-to-repeat.
    brightnessBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
      @Override
      public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
      }

      @Override
      public void onStartTrackingTouch (SeekBar seekBar){
        repeating = false;
      }

      @Override
      public void onStopTrackingTouch (SeekBar seekBar){
        // Stores the position plus 1, so the leftmost position 0 is stored as 1.
        copySettings.setCopies( seekBar.getProgress() + 1);
      }
    });

    // Create a list of page layout images and words
    pageSideNames = resources.getStringArray(R.array.copy_page_per_side);
    // Drawables line up with pageSideNames by position; the loop below pairs them index by index.
    int[] pageSideImages = {
      R.drawable.pageperside_one,
      R.drawable.pageperside_2in1p,
      R.drawable.pageperside_2in1l,
      R.drawable.pageperside_4in1p,
      R.drawable.pageperside_4in1l,
    };

    final ArrayList<ImageItem> pageSideList = new ArrayList<ImageItem>();
    for( int index = 0; index < pageSideNames.length; index++){
      pageSideList.add( new ImageItem( pageSideNames[ index], pageSideImages[ index]));
    }

    pageSideLayout.setOnClickListener( new View.OnClickListener(){
      @Override
      public void  onClick(View v){
        if( !inputEnabled){
          return;
        }
        inputEnabled= false;
        repeating = false;
        choiceList = createImageChoiceList( AppState.getMainActivity(), pageSideList
                                       , copySettings.getLayoutIndex());
        choiceList.setOnItemClickListener( new AdapterView.OnItemClickListener(){
          @Override
          public void onItemClick( AdapterView<?> parent, View view, int position, long id){
            // Choosing a page-per-side entry other than the first, while a resize entry other than
            // the first is set, resets resize to its default position and percent 100 and queues a
            // toast.
            if( copySettings.getLayoutIndex() != position){
              if( position != 0 && copySettings.getPageIndex() != 0) {
                // Reset resize to its default
                copySettings.setDefaultValue(100);
                copySettings.setPageIndex( resizeIndex);
                refreshResizeView();
                toastResId = R.string.copy_setting_change_toast_message_resize;
              }
            }
            copySettings.setLayoutIndex( position);
            pageSideText.setText( pageSideNames[ position]);
            Message msg = Message.obtain();
            msg.what = CopySettingFragment.DISMISS_SELECTDIALOG;
            sendToHandler(msg);
          }
        });
        selectDialog = new AlertDialog.Builder( AppState.getMainActivity())
                           .setTitle( resources.getText( R.string.page_per_side))
                           .setView( choiceList).create();
        selectDialog.setOnCancelListener( new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog) {
            inputEnabled= true;
          }
        });
        selectDialog.show();
      }
    });
    pageSideText.setText( pageSideNames[ copySettings.getLayoutIndex()]);

    // Printers reported as not available hide the page-per-side row and drop its click handler.
    if( printerInfo != null && printerInfo.isAvailable()==false){
      pageSideLayout.setVisibility( View.GONE);
      pageSideLayout.setOnClickListener( null);
    }else{
      pageSideLayout.setVisibility( View.VISIBLE);
    }

    // Enter clamps the typed count to 1 to 99, an empty field counting as 1, then hides the caret
    // and moves focus away. Back leaves the screen.
    copiesEdit.setOnKeyListener( new EditText.OnKeyListener(){
      @Override
      public boolean onKey( View v, int keyCode, KeyEvent msg){
        if( msg.getAction() == KeyEvent.ACTION_DOWN){
          if( keyCode == KeyEvent.KEYCODE_ENTER){
            if( copiesEdit.length()==0){
               copiesEdit.setText("1");
            }
            // The field is rewritten with the clamped value, so the text watcher stores the same
            // number.
            int value= Integer.valueOf(copiesEdit.getText().toString());
            if( value < 1){
              value = 1;
            }
            if( value > 99){
              value = 99;
            }
            copiesEdit.setText(String.valueOf(value));
            copiesEdit.setCursorVisible( false);

            // Move cursor to next edit box.
            colorValue.requestFocus();

            return( true);
          }
          if( keyCode == KeyEvent.KEYCODE_BACK){
            navigateWithBundle(null);
            return( true);
          }
        }
        return( false);
      }
    });
    // Keeps the stored count and the field in step. A change is parsed, clamped to 1 to 99 and
    // written back, and the rewrite re-enters here with a matching value, which ends it.
    copiesEdit.addTextChangedListener( new TextWatcher(){
      @Override public void beforeTextChanged(CharSequence charSeq, int arg1, int arg2, int arg3){}
      @Override public void onTextChanged(CharSequence charSeq, int arg1, int arg2, int arg3){}
      @Override
      public void afterTextChanged( Editable field){
        if( field.length()!= 0){
          int value;
          String oldValue= String.valueOf( copySettings.getPaperIndex());
          String newValue= field.toString();
          // For example, typing 150 stores 99 and replaces the text with 99. The second pass sees
          // 99 equal to the stored count and stops.
          if( oldValue.equals(newValue)==false){
            value = Integer.parseInt( newValue);
            if( value < 1){
              value = 1;
            }
            if( value > 99){
              value = 99;
            }
            copySettings.setPaperIndex( value);
            field.replace(0, field.length(), String.valueOf( value));
          }
        }
      }
    });

    // Losing focus hides the soft keyboard and caret; gaining it shows the caret.
    copiesEdit.setOnFocusChangeListener( new View.OnFocusChangeListener(){
      public void onFocusChange( View view, boolean hasFocus){
        if( hasFocus == false ){
          ((InputMethodManager)AppState.getMainActivity().getSystemService(
                                   android.content.Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow
                                   (view.getWindowToken(), 0);
          copiesEdit.setCursorVisible( false);
        }else {
          copiesEdit.setCursorVisible( true);
        }
      }
    } );
    // A press starts the repeater, or re-aims the running one, from the current field value;
    // release or cancel stops it.
    copiesMinusButton.setOnTouchListener( new View.OnTouchListener(){
      @Override
      public boolean onTouch (View view, MotionEvent event){
        // An empty copies field counts as 1
        int value= parseIntOr(copiesEdit.getText().toString(), 1);
        switch( event.getAction()){
        case MotionEvent.ACTION_DOWN:
          Log2.debug( "CopySettingFragment", "onTouch down");
          // When a repeater thread is still inside its loop, it is given the new mode and count
          // instead of starting a second thread.
          if( repeatStarted == false){
            repeater = new ValueRepeater(ValueRepeater.MODE_COPY_DEC);
            repeatThread = new Thread(repeater);
            repeatValue = value;
            repeatStarted = true;
            repeating = true;
            repeatThread.start();
          }else{
            repeater.setMode( ValueRepeater.MODE_COPY_DEC);
            repeater.reset();
          }
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          Log2.debug( "CopySettingFragment", "onTouch up");
          repeating = false;
          break;
        }
        // Returning false leaves the event to the button's own handling, such as its pressed
        // state.
        return( false);
      }
    } );
    copiesPlusButton.setOnTouchListener( new View.OnTouchListener(){
      @Override
      public boolean onTouch (View view, MotionEvent event){
        // An empty copies field counts as 1
        int value= parseIntOr(copiesEdit.getText().toString(), 1);
        switch( event.getAction()){
        case MotionEvent.ACTION_DOWN:
          Log2.debug( "CopySettingFragment", "onTouch down");
          if( repeatStarted == false){
            repeater = new ValueRepeater(ValueRepeater.MODE_COPY_INC);
            repeatThread = new Thread(repeater);
            repeatValue = value;
            repeatStarted = true;
            repeating = true;
            repeatThread.start();
          }else{
            repeater.setMode( ValueRepeater.MODE_COPY_INC);
            repeater.reset();
          }
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          Log2.debug( "CopySettingFragment", "onTouch up");
          repeating = false;
          break;
        }
        return( false);
      }
    } );
    resizeEdit.setOnEditorActionListener( new TextView.OnEditorActionListener(){
      @Override
      public boolean onEditorAction( TextView view, int action, KeyEvent msg){
        return( false);
      }
    });
    resizeEdit.setOnKeyListener( new EditText.OnKeyListener(){
      @Override
      public boolean onKey( View v, int keyCode, KeyEvent msg){
        if( msg.getAction() == KeyEvent.ACTION_DOWN){
          if( keyCode==KeyEvent.KEYCODE_BACK){
            navigateWithBundle(null);
            return( true);
          }
        }
        return( false);
      }
    });
    resizeEdit.addTextChangedListener( new TextWatcher(){
      // Runs on every change, including setText from refreshResizeView, BUTTON_RESIZE_UPDATE and
      // this watcher's own corrections, so each of them resets page-per-side to its first entry.
      @Override
      public void beforeTextChanged(CharSequence charSeq, int arg1, int arg2, int arg3){
        // When user enters value, reset nup(move to '1up')
        copySettings.setLayoutIndex(0);
        pageSideText.setText( pageSideNames[ copySettings.getLayoutIndex()]);
      }
      @Override
      public void onTextChanged(CharSequence charSeq, int arg1, int arg2, int arg3){
        // Consumes the single re-entry caused by a correction written below, so the corrected text
        // is not validated twice.
        if( ignoreTextChange){
          ignoreTextChange = false;
        }else{
          String textValue=resizeEdit.getText().toString();
          int value;
          boolean invalid = false;
          // One leading zero is stripped from text of two or more characters. For example, 050
          // becomes 50 and is written back without the zero; 07 becomes 7, which is then raised to
          // 25.
          if( 2 <= textValue.length() && textValue.charAt(0)=='0'){
            invalid = true;
            textValue = textValue.substring(1);
          }
          value = parseIntOr( textValue, -1);
          // Any typed value switches resize to the custom option.
          copySettings.setPageIndex(resizeDefaultIndex);
          // Empty or unparsable text and values under 25 become 25, with the caret placed after
          // the first digit.
          if( value == -1 || value < 25){
            value = 25;
            ignoreTextChange = true;
            resizeEdit.setText( String.valueOf( value));
            resizeEdit.setSelection( 1);
            copySettings.setDefaultValue( value);
          }else{
            // Values over 400 become 400, with the caret at the end.
            if( 400 < value){
              value = 400;
              ignoreTextChange = true;
              resizeEdit.setText( String.valueOf( value));
              resizeEdit.setSelection( resizeEdit.getText().length());
              copySettings.setDefaultValue( value);
            }else{
              // A valid value only needs rewriting when a leading zero was removed; otherwise the
              // text is already correct.
              if( invalid){
                ignoreTextChange = true;
                resizeEdit.setText( textValue);
                resizeEdit.setSelection( textValue.length());
              }
              copySettings.setDefaultValue( value);
            }
          }
        }
      }
      @Override
      public void afterTextChanged(Editable field){
      }
    });
    // Same press and repeat handling as the copy buttons, stepping the resize percent between 25
    // and 400.
    resizeMinusButton.setOnTouchListener( new View.OnTouchListener(){
      @Override
      public boolean onTouch (View view, MotionEvent event){
        // Reads the current percent from the field before each touch action.
        int value= Integer.parseInt(resizeEdit.getText().toString());
        switch( event.getAction()){
        case MotionEvent.ACTION_DOWN:
          Log2.debug( "CopySettingFragment", "onTouch down");
          if( repeatStarted == false){
            repeater = new ValueRepeater(ValueRepeater.MODE_RESIZE_DEC);
            repeatThread = new Thread(repeater);
            repeatValue = value;
            repeatStarted = true;
            repeating = true;
            repeatThread.start();
          }else{
            repeater.setMode( ValueRepeater.MODE_RESIZE_DEC);
            repeater.reset();
          }
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          Log2.debug( "CopySettingFragment", "onTouch up");
          repeating = false;
          break;
        }
        return( false);
      }
    } );

    resizePlusButton.setOnTouchListener( new View.OnTouchListener(){
      @Override
      public boolean onTouch (View view, MotionEvent event){
        int value= Integer.parseInt(resizeEdit.getText().toString());
        switch( event.getAction()){
        case MotionEvent.ACTION_DOWN:
          Log2.debug( "CopySettingFragment", "onTouch down");
          if( repeatStarted == false){
            repeater = new ValueRepeater(ValueRepeater.MODE_RESIZE_INC);
            repeatThread = new Thread(repeater);
            repeatValue = value;
            repeatStarted = true;
            repeating = true;
            repeatThread.start();
          }else{
            repeater.setMode( ValueRepeater.MODE_RESIZE_INC);
            repeater.reset();
          }
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          Log2.debug( "CopySettingFragment", "onTouch up");
          repeating = false;
          break;
        }
        return( false);
      }
    } );

    copyStartText = (TextView)rootView.findViewById(R.id.tv_copy_start);
    copyStartText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSizeBase+2) * getScale());
    copyStartButton = (ImageView)rootView.findViewById(R.id.iv_copy_start);

    // Both start buttons share the input gate, so a second tap during a running copy or an open
    // dialog is ignored.
    copyStartButton.setOnClickListener( new View.OnClickListener(){
      @Override
      public void  onClick(View v){
        if( !inputEnabled){
          return;
        }
        inputEnabled= false;
        startCopy();
      }
    });
    AppUtils.applyRoundBorderOnLayout( copyStartText, getResources().getColor( R.color.brand_trade));

    quickCopyStartText = (TextView)rootView.findViewById(R.id.tv_copy_q_start);
    quickCopyStartText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSizeBase+2) * getScale());
    quickCopyStartButton = (ImageView)rootView.findViewById(R.id.iv_copy_q_start);

    quickCopyStartButton.setOnClickListener( new View.OnClickListener(){
      @Override
      public void  onClick(View v){
        if( !inputEnabled){
          return;
        }
        inputEnabled= false;
        startCopy();
      }
    });
    AppUtils.applyRoundBorderOnLayout( quickCopyStartText, getResources().getColor( R.color.brand_trade));

    // set1

    set1Layout = (LinearLayout)rootView.findViewById(R.id.set1);
    set1Layout.setClickable( true);

    // Tabs 1 and 2 reapply the base defaults with their own colour index and show the quick panel.
    // Tab 3 shows the detailed panel with the current values.
    set1Layout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if( !inputEnabled) {
          return;
        }
        currentSet = 1;
        updateSetTabs( currentSet);
        applyDefaultSettings();
        copySettings.setColorIndex(0);
        quickCopyLayout.setVisibility(View.VISIBLE);
        detailCopyLayout.setVisibility(View.INVISIBLE);
      }
    });

    // set2

    set2Layout = (LinearLayout)rootView.findViewById(R.id.set2);
    set2Layout.setClickable( true);

    set2Layout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if( !inputEnabled) {
          return;
        }
        currentSet = 2;
        updateSetTabs( currentSet);
        applyDefaultSettings();
        copySettings.setColorIndex(1);
        quickCopyLayout.setVisibility(View.VISIBLE);
        detailCopyLayout.setVisibility(View.INVISIBLE);
      }
    });

    // set3

    set3Layout = (LinearLayout)rootView.findViewById(R.id.set3);
    set3Layout.setClickable( true);

    set3Layout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if( !inputEnabled) {
          return;
        }
        currentSet = 3;
        updateSetTabs( currentSet);
        refreshSettingViews();
        quickCopyLayout.setVisibility(View.INVISIBLE);
        detailCopyLayout.setVisibility(View.VISIBLE);
      }
    });

    // The handler is created on the UI thread here, so every posted message is handled on that
    // thread.
    handler = new CopyHandler( activity, this);
    printerStatus = DirectTimer.getInstance();
    // The listener checks timeoutHandler for null because it is assigned only after this listener
    // is set, and it is cleared again in releaseListeners.
    printerStatus.setListener( new DirectTimer.TimeoutListener() {
      @Override
      public void onTimeout() {
        // Runs on the timer's thread: only a message is posted here.
        Message msg = Message.obtain();
        msg.what = 1;
        if (timeoutHandler != null) timeoutHandler.sendMessage(msg);
      }
    });
    // Handler for timeout operation
    timeoutHandler = new TimeoutHandler( activity, this);

    // Overwrites the constructor's starting values with the preset base, then unlocks input.
    applyDefaultSettings();
    inputEnabled= true;

    // Set back button(on Title)
    backButton = (TextView)rootView.findViewById( R.id.tv_backbtn);
    backButton.setOnClickListener( new View.OnClickListener() {
      public void onClick(View view) {
        navigateWithBundle(null);
      }
    });

    // The root view must hold focus to receive the back key handled below.
    rootView.setFocusableInTouchMode(true);
    rootView.requestFocus();

    // Back key returns to the previous screen
    rootView.setOnKeyListener( new View.OnKeyListener(){
      @Override
      public boolean onKey (View v, int keyCode, KeyEvent msg){
        if( msg.getAction() == KeyEvent.ACTION_DOWN){
          switch( keyCode){
            case KeyEvent.KEYCODE_BACK:
              navigateWithBundle(null);
              return( true);
          }
        }
        return( false);
      }
    });
    // Reapplies scroll visibility for the current tab; updateSetTabs then sets it again together
    // with the tab highlight.
    setScrollVisible( showScroll);
    updateSetTabs( currentSet);
    return rootView;
  }

    /**
     * On every pause the cancel and subscription commands are queued, all dialogs and the fallback
     * timer are dropped, and the keyboard is hidden.
     */
    @Override
  public void onPause(){
    super.onPause();
    Log2.debug( "CopySettingFragment", "onPause called");

    copyService.queueCommand(61, getErrorMessage());
    copyService.queueSubscriptionCommand(68, 2, getErrorMessage());

    // Dialogs are dismissed after the commands are queued, so a running spinner cannot remain over
    // a paused screen.
    isPaused();
    // Hide keyboard on pause.
      InputMethodManager manager = (InputMethodManager)AppState.getMainActivity().getSystemService(
      android.content.Context.INPUT_METHOD_SERVICE);
      manager.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  /**
   * Dismisses and clears every dialog field and the cancel timer, so that each show method can
   * build a new dialog later.
   */
  private void isPaused(){
    // The helper dismisses its own dialog first; the field is then dismissed and cleared as well.
    if( errorHelper != null){
      errorHelper.dismissDialog();
    }
    if( errorDialog != null){
      errorDialog.dismiss();
      errorDialog = null;
    }
    if( timeoutDialog != null){
      timeoutDialog.dismiss();
      timeoutDialog = null;
    }
    if( selectDialog != null){
      selectDialog.dismiss();
      selectDialog = null;
    }
    if( nextCopyDialog != null){
      nextCopyDialog.dismiss();
      nextCopyDialog = null;
    }
    if( busyDialog != null){
      busyDialog.dismiss();
      busyDialog = null;
    }
    if( progressDialog != null){
      progressDialog.dismiss();
      progressDialog = null;
    }
    if( cancelingDialog != null){
      cancelingDialog.dismiss();
      cancelingDialog = null;
    }
    if( cancelTimer != null){
      cancelTimer.cancel();
      cancelTimer = null;
    }
    if( canceledDialog != null){
      canceledDialog.dismiss();
      canceledDialog = null;
    }
  }

  /**
   * Highlights exactly one tab: 1, 2, or any other value as tab 3. The scroll view is shown only
   * for the last case.
   */
  private void updateSetTabs(int current) {
    if(current==1) {
      set1Layout.setSelected(true);
      set2Layout.setSelected(false);
      set3Layout.setSelected(false);
    } else if(current==2) {
      set1Layout.setSelected(false);
      set2Layout.setSelected(true);
      set3Layout.setSelected(false);
    } else {
      set1Layout.setSelected(false);
      set2Layout.setSelected(false);
      set3Layout.setSelected(true);
    }
    if(current==1||current==2) {
      setScrollVisible( false);
      showScroll= false;
    }else{
      setScrollVisible( true);
      showScroll= true;
    }
  }

    private void setScrollVisible(boolean visible) {
        scrollView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Refreshes the cached activity, which may have been recreated, keeping the old one when none
     * is attached.
     */
    @Override
  public void onResume() {
    super.onResume();
    Log2.debug( "CopySettingFragment", "onResume called");
    if( getMainActivity() != null){
        activity = getMainActivity();
    }
  }

  /**
   * Stops any hold-to-repeat, drops the dialogs and detaches everything, in that order.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    Log2.debug( "CopySettingFragment", "onDestroy called");

    setProgressBar( false);
    repeating = false;

    isPaused();
    releaseListeners();
  }

  /**
   * Unregisters from the shared services and detaches each view listener. handler and
   * timeoutHandler are nulled last, so later posts are dropped.
   */
  private void releaseListeners() {
    // copyService becomes null here, so the copy methods that use it must not run after destroy.
    if (copyService != null) {
      copyService.removeCallback(copyListener);
      copyService = null;
    }

    if (printerStatus != null) {
      printerStatus.setListener(null);
      printerStatus = null;
    }

    if (errorHelper != null) {
      errorHelper.setListener((DialogController.ErrorListener) null);
      errorHelper = null;
    }

    if (choiceList != null) {
      choiceList.setAdapter(null);
      choiceList.setOnItemClickListener(null);
      choiceList = null;
    }

    // Drops the images held by picker rows before the list is released.
    if (viewHolders != null) {
      recycleViewHolders();
      viewHolders = null;
    }

    if(set1Layout != null) {
      set1Layout.setOnClickListener(null);
      set1Layout = null;
    }

    if(set2Layout !=null) {
      set2Layout.setOnClickListener(null);
      set2Layout = null;
    }

    if(set3Layout !=null) {
      set3Layout.setOnClickListener(null);
      set3Layout = null;
    }

    if (backButton != null) {
      backButton.setOnClickListener(null);
      backButton = null;
    }

    if (copyStartButton != null) {
      copyStartButton.setOnClickListener(null);
      copyStartButton.setImageDrawable(null);
      copyStartButton.destroyDrawingCache();
      copyStartButton = null;
    }

    if (quickCopyStartButton != null) {
      quickCopyStartButton.setOnClickListener(null);
      quickCopyStartButton.setImageDrawable(null);
      quickCopyStartButton.destroyDrawingCache();
      quickCopyStartButton = null;
    }

    if (colorLayout != null) {
      colorLayout.setOnClickListener(null);
      colorLayout = null;
    }

    if (paperSizeLayout != null) {
      paperSizeLayout.setOnClickListener(null);
      paperSizeLayout = null;
    }

    if (paperTypeLayout != null) {
      paperTypeLayout.setOnClickListener(null);
      paperTypeLayout = null;
    }

    if (qualityLayout != null) {
      qualityLayout.setOnClickListener(null);
      qualityLayout = null;
    }

    if (resizeLayout != null) {
      resizeLayout.setOnClickListener(null);
      resizeLayout = null;
    }

    if (customLayout != null) {
      customLayout.setOnClickListener( null);
      customLayout = null;
    }

    if (pageSideLayout != null) {
      pageSideLayout.setOnClickListener( null);
      pageSideLayout = null;
    }

    if (brightnessBar != null) {
      brightnessBar.setOnSeekBarChangeListener( null);
      brightnessBar = null;
    }

    if (copiesEdit != null) {
      copiesEdit.setOnKeyListener(null);
      copiesEdit.setOnFocusChangeListener(null);
      copiesEdit = null;
    }

    if (copiesMinusButton != null) {
      copiesMinusButton.setOnTouchListener( null);
      copiesMinusButton = null;
    }

    if (copiesPlusButton != null) {
      copiesPlusButton.setOnTouchListener( null);
      copiesPlusButton = null;
    }

    if (resizeEdit != null) {
      resizeEdit.setOnKeyListener(null);
      resizeEdit.setOnEditorActionListener(null);
      resizeEdit = null;
    }

    if (resizeMinusButton != null) {
      resizeMinusButton.setOnTouchListener( null);
      resizeMinusButton = null;
    }

    if (resizePlusButton != null) {
      resizePlusButton.setOnTouchListener( null);
      resizePlusButton = null;
    }

    if (rootView != null) {
      rootView.setOnKeyListener(null);
      rootView = null;
    }

    // With handler null, a repeater thread or NPA callback still running finds sendToHandler a
    // no-op.
    repeater      = null;
    repeatThread  = null;
    handler       = null;
    inflater      = null;
    container     = null;
    timeoutHandler= null;
  }

  /**
   * Clears each row's image and drawing cache, then empties the list; null holders used as padding
   * are skipped.
   */
  private void recycleViewHolders() {
    if (viewHolders != null) {
      for (int index = 0; index < viewHolders.size(); index++) {
        ImageItemHolder holder = viewHolders.get(index);
        if (holder != null && holder.rowView != null) {
          holder.rowView = null;
        }
        if (holder != null && holder.checkImage != null) {
          holder.checkImage.setImageDrawable(null);
          holder.checkImage.destroyDrawingCache();
          holder.checkImage = null;
        }
      }
      viewHolders.clear();
    }
  }


  // Activity's dialog helper callback instance
  //
  DialogController.ErrorListener    copyCallback = new DialogController.ErrorListener() {
    // A DialogController state change is turned into SHOW_ERROR, so the dialog work happens on the
    // UI thread.
    @Override
    public void onStateChanged() {
      Message msg= Message.obtain();
      msg.what= SHOW_ERROR;
      sendToHandler( msg);
    }

    // Every button first posts DISMISS_ERROR, then acts by message id and button. Only message 1
    // with button 0 moves to BootFragment, after calling startScan and stopScan.
    @Override
    public void onButtonClicked( int buttonFunc, int msgId) {
      Message msg= Message.obtain();
      msg.what= DISMISS_ERROR;
      sendToHandler( msg);
      Class<? extends BaseFragment> nextClass= null;
      // Message ids other than 1 and 10 only close the dialog.
      switch( msgId){
      case 1:
        switch( buttonFunc){
        case 0:
          startScan();
          stopScan();
          nextClass= BootFragment.class;
          break;
        case 1:// Close
          setActivityFlag(true);
          refreshStatus();
          break;
        }
        break;

      // For message 10, either button hands an alert built from codes 1, 1 and 5 to the error
      // helper.
      case 10:
        switch( buttonFunc){
        case 0:
        case 1:
          // Display error dialog with message and close button
          errorHelper.containsAlert( 1, 1, 5);
          break;
        }
        break;

      default:
        break;
      }
      // The fragment switch happens only after the dismiss message has been posted.
      if( nextClass!=null){
        startFragment(nextClass, null);
      }
    }
  };


}
