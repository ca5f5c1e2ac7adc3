/*
 * Runs the alignment-sheet scan step of a printer setup wizard. It inflates a screen with a
 * model-specific instruction animation, lets the user start a scan, and turns printer events,
 * timer expiries and dialog buttons into numbered messages. A main-thread handler acts on those
 * messages by swapping views, showing dialogs, queueing printer commands and navigating onward.
 * Printer callbacks, Timer tasks and the polling thread reach the UI only through
 * sendToFragmentHandler. onCreateView must run first, because it sets up the views, inflater,
 * dialog controller and handlers that nearly every other method uses. onDestroy dismisses the
 * dialogs before it releases the views, then stops the polling thread.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class EasySetupScanFragment extends BaseFragment {
  /**
   * Set in onCreateView and refreshed in onResume whenever getMainActivity() returns non-null;
   * dialogs are built on it.
   */
  private MainActivity activity = null;
  /**
   * Resource id looked up by name in onCreateView; getIdentifier yields 0 when no resource with
   * the built name exists.
   */
  private int alignScanMsgId;
  private int alignAnimationId;
  /**
   * Singleton whose timeout listener posts code 1 to directTimerHandler, which shows the time-over
   * dialog.
   */
  private DirectTimer deviceManager = null;
  private FragmentHandler fragmentHandler = null;
  /**
   * Started only while null, from onCreateView or startAlignment; isPaused clears it once the
   * thread has ended.
   */
  private Thread pollingThread = null;
  /**
   * Volatile because the polling thread reads it in its loop condition while the main thread
   * clears it in isPaused.
   */
  private volatile boolean polling = true;
  private boolean scanDone = false;
  private MainActivity.Printer printerInfo = null;
  private DirectTimerHandler directTimerHandler = null;
  private View rootView = null;
  /**
   * Once event path 8 sets this, it stays true and later path-5 status events are ignored.
   */
  private boolean fatalErrorFlag = false;
  /**
   * Shared DialogController singleton; it shows and dismisses errorDialog, and its listener is
   * detached in releaseViews.
   */
  DialogController scanController = null;
  /**
   * Kept from onCreateView so dialogs built later can inflate layouts; nulled again in
   * releaseViews.
   */
  LayoutInflater inflater = null;
  ViewGroup container = null;
  private ProgressBar progressBar = null;
  private ImageView animatedImage = null;
  private TextView titleView = null;
  private TextView messageView = null;
  private TextView nextLabel = null;
  private ImageView nextButton = null;
  private ImageView helpButton = null;
  /**
   * The AnimationDrawable currently used as animatedImage's background; every view switch stops it
   * before fetching the new one.
   */
  private AnimationDrawable animation = null;
  /**
   * Appended to resource names to select per-model text and animation; becomes an empty string
   * when the printer or its suffix is unknown.
   */
  private String resourceSuffix = null;
  /**
   * Each dialog field is non-null while its dialog is showing, and the show methods test it so the
   * dialog is not opened twice.
   */
  private AlertDialog errorDialog = null;
  private AlertDialog scanDialog = null;
  private AlertDialog completeDialog = null;
  private AlertDialog cancelDialog = null;
  private AlertDialog timeoutDialog = null;
  private Handler pendingHandler = null;
  /**
   * Created on code 36 to post the 100-second response timeout (code 37); most other handler cases
   * cancel and null it.
   */
  private Handler delayHandler = null;
  /**
   * 20-second watchdog started with the scanning view; its task posts code 39.
   */
  private Timer alignTimer = null;
  /**
   * 4-second timer that posts code 38 to end the step after a successful scan.
   */
  private Timer completeTimer = null;
  private TextView backButton = null;
  private boolean backEnabled = false;
  /**
   * Toggled by the help button; when true, back actions return to the sheet-setting view instead
   * of cancelling.
   */
  boolean helpShown = false;
  /**
   * NpaCommand singleton with printerListener registered; onDestroy and releaseViews remove the
   * callback again.
   */
  NpaCommand printerManager = null;

  public EasySetupScanFragment() {
    tag = "EasySetupScanFragment";
  }

  /**
   * Drops the message when fragmentHandler is null, which is the case before onCreateView and
   * after onDestroy. Returns false in every case, and no caller reads the result.
   */
  private boolean sendToFragmentHandler(Message message) {
    if (fragmentHandler != null) {
      fragmentHandler.sendMessage(message);
    }
    return false;
  }

  private void cancelAlignTimer() {
    // Reads the field once into a local, because the timer's own task also nulls alignTimer from
    // the timer thread.
    Timer pending = alignTimer;
    if (pending != null) {
      pending.cancel();
      alignTimer = null;
    }
  }

  private void cancelCompleteTimer() {
    Timer pending = completeTimer;
    if (pending != null) {
      pending.cancel();
      completeTimer = null;
    }
  }

  /**
   * Detaches from the three singletons so they stop calling into this fragment, then drops view
   * and handler references. rootView must still be non-null here. onDestroy calls this after
   * dismissAllDialogs, which still needs scanController.
   */
  private void releaseViews() {
    if (printerManager != null) {
      printerManager.removeCallback(printerListener);
      printerManager = null;
    }
    if (deviceManager != null) {
      deviceManager.setListener(null);
      deviceManager = null;
    }
    if (scanController != null) {
      scanController.setListener(null);
      scanController = null;
    }
    cancelAlignTimer();
    rootView.setOnKeyListener(null);
    rootView = null;
    inflater = null;
    container = null;
    fragmentHandler = null;
    directTimerHandler = null;
  }

  /**
   * The error dialog is shown through scanController, so the controller dismisses it. Cancelling
   * completeTimer keeps a pending code 38 from firing after its dialog is gone.
   */
  private void dismissAllDialogs() {
    if (scanController != null) {
      scanController.dismissDialog();
    }
    if (errorDialog != null) {
      errorDialog.dismiss();
      errorDialog = null;
    }
    if (timeoutDialog != null) {
      timeoutDialog.dismiss();
      timeoutDialog = null;
    }
    if (scanDialog != null) {
      scanDialog.dismiss();
      scanDialog = null;
    }
    if (completeDialog != null) {
      completeDialog.dismiss();
      completeDialog = null;
    }
    cancelCompleteTimer();
    if (cancelDialog != null) {
      cancelDialog.dismiss();
      cancelDialog = null;
    }
  }

  /**
   * Used on code 20 (status COMPLETED1): it returns to the sheet-setting instructions and stops
   * the scan watchdog.
   */
  private void resetAlignView()
  {
    showAlignSheetSettingView();
    cancelAlignTimer();
  }

  /**
   * Swaps the background to the model's animation and casts it to AnimationDrawable, so
   * alignAnimationId must name an animation drawable. The old animation is stopped before the
   * reference is replaced.
   */
  private void showAlignSheetSettingView()
  {
    Log2.debug("EasySetupScanFragment", "showAlignSheetSettingView() called.");
    progressBar.setVisibility(View.INVISIBLE);
    messageView.setText(alignScanMsgId);
    messageView.setVisibility(View.VISIBLE);
    nextButton.setVisibility(View.VISIBLE);
    nextLabel.setVisibility(View.VISIBLE);
    helpButton.setVisibility(View.VISIBLE);
    // The hint view puts a static image in the foreground; clearing it lets the animated
    // background show again.
    animatedImage.setImageDrawable(null);
    animatedImage.setBackgroundResource(alignAnimationId);
    animation.stop();
    animation = ((AnimationDrawable)animatedImage
      .getBackground());
    animation.start();
  }

  /**
   * Shows a static hint image instead of the animation and hides next and help. The back button
   * stays visible, and with helpShown true, back restores the setting view.
   */
  private void showAlignSetupHintView()
  {
    Log2.debug("EasySetupScanFragment", "showAlignSetupHintView() called.");
    messageView.setText(R.string.alignment_scan_hint);
    messageView.setVisibility(View.VISIBLE);
    nextButton.setVisibility(View.INVISIBLE);
    nextLabel.setVisibility(View.INVISIBLE);
    helpButton.setVisibility(View.INVISIBLE);
    backButton.setVisibility(View.VISIBLE);
    // The background is removed, so the running animation is stopped, and its reference is left
    // for the next view switch to replace.
    animatedImage.setBackground(null);
    animatedImage.setImageResource(R.drawable.alignmentsheet);
    animation.stop();
  }

  /**
   * Shows a spinner and the scan animation, and hides every button, so the back key is swallowed
   * during the scan. With startWatchdog true, it replaces any earlier watchdog with a 20,000 ms
   * (20 s) timer. When that timer fires, it clears the printer command queue and posts code 39,
   * which opens the not-responding dialog.
   */
  private void showNowAlignSheetScanningView(boolean startWatchdog) {
    Log2.debug("EasySetupScanFragment", "showNowAlignSheetScanningView() called.");
    progressBar.setVisibility(View.VISIBLE);
    messageView.setText(R.string.scanning_message);
    messageView.setVisibility(View.VISIBLE);
    nextButton.setVisibility(View.INVISIBLE);
    nextLabel.setVisibility(View.INVISIBLE);
    helpButton.setVisibility(View.INVISIBLE);
    backButton.setVisibility(View.INVISIBLE);
    animatedImage.setImageDrawable(null);
    animatedImage.setBackgroundResource(R.drawable.alignment_scan_animation);
    animation.stop();
    animation = ((AnimationDrawable)animatedImage
      .getBackground());
    animation.start();
    if (startWatchdog)
    {
      cancelAlignTimer();
      alignTimer = new Timer();
      // Final local so the task can cancel its own Timer even after the field has been replaced or
      // nulled; cancel also ends that timer's thread.
      final Timer timer = alignTimer;
      alignTimer.schedule(new TimerTask()
      {
        public void run() {
          timer.cancel();
          alignTimer = null;
          NpaCommand.getInstance().clearCommandQueue();
          Message message = Message.obtain();
          message.what = 39;
          EasySetupScanFragment.this.sendToFragmentHandler(message);
        }
      }
      , 20000L);
    }
  }

  /**
   * On success the finish text is shown; on failure the message is hidden, as the completion
   * dialog carries the news. The image and all buttons are hidden in both cases.
   */
  private void showEasySetupAlignSheetScanFinishView(boolean succeeded)
  {
    Log2.debug("EasySetupScanFragment", "showEasySetupAlignSheetScanFinishView() called.");
    progressBar.setVisibility(View.INVISIBLE);
    if (succeeded) {
      messageView.setText(R.string.alignment_finish);
      messageView.setVisibility(View.VISIBLE);
    } else {
      messageView.setVisibility(View.INVISIBLE);
    }
    nextButton.setVisibility(View.INVISIBLE);
    nextLabel.setVisibility(View.INVISIBLE);
    helpButton.setVisibility(View.INVISIBLE);
    backButton.setVisibility(View.INVISIBLE);

    animatedImage.setVisibility(View.INVISIBLE);

    animatedImage.setImageDrawable(null);
    animation.stop();
  }

  /**
   * Opened on code 31 (status BADCOMPLETED) and offers three choices. Skip posts code 23, reprint
   * selects tray 2 and navigates to id 1, and rescan restarts the scanning view with a fresh
   * watchdog. AlertDialog buttons dismiss the dialog on click, so each handler only nulls
   * scanDialog to allow the next one.
   */
  private void showCartSetupScanFailedDialog()
  {
    Log2.debug("EasySetupScanFragment", "showCartSetupScanFailedDialog() called.");
    if (scanDialog == null) {
      scanDialog = new AlertDialog.Builder(activity)
        .setTitle(R.string.scan_error_title)
        .setCancelable(false)
        .setMessage(R.string.alignment_scan_error_msg)
        .setPositiveButton(R.string.easy_setup_skip, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialogInterface, int n)
          {
            scanDialog = null;
            Message message = Message.obtain();
            message.what = 23;
            EasySetupScanFragment.this.sendToFragmentHandler(message);
          }
        })
        .setNegativeButton(R.string.easy_setup_reprint, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialogInterface, int n) {
            EasySetupScanFragment.this.scanDialog = null;
            selectTray(2);

            navigateToFragmentId(null, 1);
          }
        })
        .setNeutralButton(R.string.easy_setup_rescan, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialogInterface, int n) {
            EasySetupScanFragment.this.scanDialog = null;

            showNowAlignSheetScanningView(true);

            setSpeed(46);
          }
        })
        .show();
    } else
      Log2.debug("EasySetupScanFragment", "This dialog is already displayed.");
  }

  /**
   * Opened on code 37, which fires 100 s after code 36 when nothing else cancelled the delay. OK
   * posts code 32, and its handler dismisses this dialog and nulls scanDialog, then navigates to
   * id 1.
   */
  private void showCartSetupScanToutErrDialog()
  {
    Log2.debug("EasySetupScanFragment", "showCartSetupScanToutErrDialog() called.");
    if (scanDialog == null) {
      ViewGroup root = (ViewGroup)rootView.findViewById(R.id.layout_about_root);
      View alertView = inflater.inflate(
        R.layout.custom_alert, root);
      ((TextView)alertView.findViewById(R.id.message)).setText(R.string.printer_not_resp);

      scanDialog = new AlertDialog.Builder(activity)
        .setView(alertView)
        .setCancelable(false)
        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialogInterface, int n) {
            setSpeed(42);
            Message message = Message.obtain();
            message.what = 32;
            EasySetupScanFragment.this.sendToFragmentHandler(message);
          }
        }).show();
    }
    else {
      Log2.debug("EasySetupScanFragment", "This dialog is already displayed.");
    }
  }

  /**
   * The dialog has no buttons and cannot be cancelled, so it closes only when the 4,000 ms timer
   * posts code 38. Code 38 dismisses it and moves to the next screen. rootView is re-inflated when
   * releaseViews has already nulled it.
   */
  private void showCartSetupCompleteDialog()
  {
    Log2.debug("EasySetupScanFragment", "showCartSetupCompleteDialog() called.");
    if (completeDialog == null) {
      if (rootView == null) {
        rootView = inflater.inflate(R.layout.fragment_easysetup_scan, container, false);
      }
      ViewGroup root = (ViewGroup)rootView.findViewById(R.id.layout_about_root);
      View alertView = inflater.inflate(R.layout.custom_alert, root);

      ((TextView)alertView.findViewById(R.id.message))
        .setText(R.string.cartridge_setup_comp);

      completeDialog = new AlertDialog.Builder(activity)
        .setView(alertView)
        .setCancelable(false)
        .show();

      completeTimer = new Timer();
      final Timer timer = completeTimer;
      completeTimer.schedule(new TimerTask()
      {
        public void run() {
          timer.cancel();
          completeTimer = null;
          Message message = Message.obtain();
          message.what = 38;
          EasySetupScanFragment.this.sendToFragmentHandler(message);
        }
      }
      , 4000L);
    }
    else {
      Log2.debug("EasySetupScanFragment", "This dialog is already displayed.");
    }
  }

  /**
   * Reuses the completeDialog field, so this dialog and the completion dialog never show together.
   * OK posts code 35, which stops the watchdog, queues printer commands and navigates to id 1.
   */
  private void showPrinterNotResponseDialog()
  {
    Log2.debug("EasySetupScanFragment", "showPrinterNotResponseDialog() called.");
    if (completeDialog == null) {
      if (rootView == null) {
        rootView = inflater.inflate(R.layout.fragment_easysetup_scan, container, false);
      }

      ViewGroup root = (ViewGroup)rootView.findViewById(R.id.layout_about_root);
      View alertView = inflater.inflate(R.layout.custom_alert, root);
      ((TextView)alertView.findViewById(R.id.message)).setText(R.string.printer_not_resp);

      completeDialog = new AlertDialog.Builder(activity)
        .setView(alertView)
        .setCancelable(false)
        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialogInterface, int n) {
            completeDialog = null;
            Message message = Message.obtain();
            message.what = 35;
            EasySetupScanFragment.this.sendToFragmentHandler(message);
          }
        }).show();
    }
    else {
      Log2.debug("EasySetupScanFragment", "This dialog is already displayed.");
    }
  }

  /**
   * Shown on code 34 after a fatal printer event; the only way out is OK, which finishes the whole
   * activity.
   */
  private void showEasySetupCancelEndDialog()
  {
    Log2.debug("EasySetupScanFragment", "showEasySetupCancelEndDialog() called.");
    if (cancelDialog == null) {
      if (rootView == null) {
        rootView = inflater.inflate(R.layout.fragment_easysetup_scan, container, false);
      }
      ViewGroup root = (ViewGroup)rootView.findViewById(R.id.layout_about_root);
      View alertView = inflater.inflate(R.layout.custom_alert, root);

      TextView titleText = (TextView)alertView.findViewById(R.id.title);
      TextView messageText = (TextView)alertView.findViewById(R.id.message);

      // Title is 1.25 times the message size in pixels; a 32 px message gives a 40 px title.
      titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(messageText.getTextSize() * 1.25D));
      titleText.setGravity(Gravity.CENTER);

      titleText.setText(R.string.easy_setup_cancel_title);
      messageText.setGravity(Gravity.LEFT);

      // Picks the no-LCD text only when printerInfo exists and isAvailable() returns false; a null
      // printer gets the normal text.
      messageText
        .setText(printerInfo != null && !printerInfo.isAvailable() ? R.string.easy_setup_cancel_msg_no_lcd : R.string.easy_setup_cancel_msg);

      EasySetupScanFragment.this.cancelDialog = new AlertDialog.Builder(activity)
        .setView(alertView)
        .setCancelable(false)
        .setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialogInterface, int n) {
            EasySetupScanFragment.this.cancelDialog = null;
            // The click runs on the main thread, so this Handler posts the 500 ms delayed finish
            // back onto that same looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
              public void run() {
                EasySetupScanFragment.this.activity.finish();
              }
            }
            , 500L);
          }
        }).show();
    }
    else {
      Log2.debug("EasySetupScanFragment", "This dialog is already displayed.");
    }
  }

  /**
   * Shown on code 3 when the controller's state is nonzero. The controller binds the error
   * layout's views and shows the dialog itself, so it can dismiss it again later.
   */
  private void showErrorFragmentDialog()
  {
    Log2.debug("EasySetupScanFragment", "showErrorFragmentDialog() called.");
    if (errorDialog == null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      View alertView = inflater.inflate(
        R.layout.fragment_error, container, false);
      builder.setView(scanController.bindViews(alertView));
      errorDialog = builder.create();
      scanController.showDialog(errorDialog);
    }
    else {
      Log2.debug("EasySetupScanFragment", "This dialog is already displayed.");
    }
  }

  /**
   * Called by the next button. It shows the scanning view with its 20 s watchdog, selects tray 4
   * and sets speed 41. It starts a polling thread only when none is recorded.
   */
  public void startAlignment()
  {
    showNowAlignSheetScanningView(true);
    selectTray(4);
    setSpeed(41);
    if (pollingThread == null) {
      pollingThread = new Thread(new PollingRunnable());
      pollingThread.start();
    }
  }

  /**
   * Controller state changes become code 3, which shows or removes the error dialog based on
   * getState(). Button indices 0 and 1 post code 32 (cancel and go back); other indices do
   * nothing.
   */
  DialogController.ErrorListener scanListener = new DialogController.ErrorListener()
  {
    @Override
    public void onStateChanged()
    {
      Message message = Message.obtain();
      message.what = 3;
      EasySetupScanFragment.this.sendToFragmentHandler(message);
    }

    @Override
    public void onButtonClicked(int n, int arg2) {
      Message message = Message.obtain();
      switch (n) {
      case 0:
      case 1:
        message.what = 32;
        EasySetupScanFragment.this.sendToFragmentHandler(message);
        break;
      }
    }
  };

  /**
   * Printer callbacks only build messages and hand them to the main-thread handler.
   */
  NpaCommand.NpaCallback printerListener = new NpaCommand.NpaCallback()
  {
    @Override
    public void onResponse(int channel, String[] tokens, int[] values, boolean[] bvalues) {
      Message message = Message.obtain();
      int n;
      switch (channel) {
      // Channel 13 posts 36 when bvalues[0] is true and 35 when it is false. It posts only while
      // getPaperSize2() is 4; any other size returns without a message. bvalues needs at least one
      // element.
      case 13:
        if (!bvalues[0]) {
          n = 35;
          if (getPaperSize2() != 4) {
            return;
          }
        } else {
          n = 36;
          if (getPaperSize2() != 4) {
            return;
          }
        }
        message.what = n;
        EasySetupScanFragment.this.sendToFragmentHandler(message);
        break;
      case 20:
        break;
      }
    }

    // Maps the event token to a path id and reacts only to paths 5 and 8.
    @Override
    public void onEvent(String token, String values) {
      int n = ControlPath.pathToId(token);
      Message message = Message.obtain();
      switch (n) {
      // Status strings are matched by substring in this order, and the first hit wins: COMPLETED1
      // gives 20, COMPLETED2 gives 30, BADCOMPLETED gives 31, RESUMED gives 33, CANCELED gives 32.
      // A value with none of these returns without a message.
      case 5:
        if (!fatalErrorFlag) {
          Message statusMessage;
          if (values.indexOf("COMPLETED1") != -1) {
            statusMessage = Message.obtain();
            statusMessage.what = 20;
          } else if (values.indexOf("COMPLETED2") != -1) {
            statusMessage = Message.obtain();
            statusMessage.what = 30;
          } else if (values.indexOf("BADCOMPLETED") != -1) {
            statusMessage = Message.obtain();
            statusMessage.what = 31;
          } else if (values.indexOf("RESUMED") != -1) {
            statusMessage = Message.obtain();
            statusMessage.what = 33;
          } else {
            if (values.indexOf("CANCELED") == -1) {
              return;
            }
            statusMessage = Message.obtain();
            statusMessage.what = 32;
          }

          EasySetupScanFragment.this.sendToFragmentHandler(statusMessage);
        }
        break;
      case 8:
        // The flag is set before posting 34, so path-5 events that arrive while the cancel dialog
        // opens are already blocked.
        fatalErrorFlag = true;
        message.what = 34;
        EasySetupScanFragment.this.sendToFragmentHandler(message);
        break;
      }
    }
  };

  /**
   * Builds the screen, registers with the printer, device-timer and dialog singletons, and starts
   * polling. It also records the inflater and container for later dialogs.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
  {
    Log2.debug("EasySetupScanFragment", "onCreateView called.");
    System.gc();

    setProgressBar(true);

    activity = getMainActivity();

    // May be null; later lines test printerInfo before using it.
    printerInfo = getPrinter(getCurrentPrinterIndex());

    this.inflater = inflater;
    this.container = container;

    scanController = DialogController.getInstance();
    scanController.setListener(scanListener);

    AppState.setGrayscale(true);

    this.rootView = inflater.inflate(
      R.layout.fragment_easysetup_scan,
      container, false);

    this.printerManager = NpaCommand.getInstance();
    this.printerManager.addCallback(printerListener);

    this.progressBar = ((ProgressBar)this.rootView
      .findViewById(R.id.easysetup_progress));
    this.progressBar.setVisibility(View.INVISIBLE);

    this.titleView = ((TextView)this.rootView
      .findViewById(R.id.easysetup_title));
    this.messageView = ((TextView)this.rootView
      .findViewById(R.id.easysetup_text1));

    this.nextLabel = ((TextView)this.rootView
      .findViewById(R.id.tv_easysetup_next));

    if (printerInfo != null) {
      resourceSuffix = printerInfo.getModelSuffix();
    }
    if (resourceSuffix == null) {
      Log2.debug("EasySetupScanFragment", "Could not find to suffix of resource key.");
      resourceSuffix = "";
    }

    // The names are built by plain concatenation, so a suffix of "_b" looks up
    // alignment_scan_msg_b and alignment_paper_set_animation_b.
    String alignResourceSuffix = "alignment_scan_msg" + resourceSuffix;
    this.alignScanMsgId = getResources().getIdentifier(alignResourceSuffix, "string", this.activity
      .getPackageName());
    this.messageView.setText(this.alignScanMsgId);

    String strAnimationFileSuffix = "alignment_paper_set_animation" + resourceSuffix;
    this.alignAnimationId = getResources().getIdentifier(strAnimationFileSuffix, "drawable", this.activity
      .getPackageName());

    this.animatedImage = ((ImageView)this.rootView
      .findViewById(R.id.easysetup_image));
    this.animatedImage.setImageDrawable(null);
    System.gc();
    this.animatedImage.setBackgroundResource(alignAnimationId);

    // The cast requires the looked-up drawable to be an animation; the same reference is stopped
    // and replaced by every view switch.
    animation = ((AnimationDrawable)this.animatedImage
      .getBackground());
    animation.start();

    // Title gets the layout size plus 12 px, and other texts get three fifths of that, both times
    // getScale(). With a 28 px base that is 40 px and 24 px before scaling.
    float resourceTextSize = this.titleView.getTextSize() + 12.0F;

    float defaultTextSize = resourceTextSize * 3.0F / 5.0F;

    this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resourceTextSize * getScale());
    this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * getScale());
    this.nextLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * getScale());

    AppUtils.applyRoundBorderOnLayout(this.nextLabel, getResources().getColor(R.color.brand_trade));
    TextView tv;
    LinearLayout vg;
    // Logged-in users skip the wizard progress strip and see the cartridge-setup title instead.
    if (AppState.isLoggedIn()) {
      vg = (LinearLayout)rootView.findViewById(R.id.ll_easysetup_progress);
      vg.setVisibility(View.GONE);
      this.titleView.setText(R.string.cartridge_setup_title);
    } else {
      this.titleView.setText(R.string.easysetup);
    }

    tv = (TextView)this.rootView.findViewById(R.id.progress_text1);

    TextView tv1 = (TextView)this.rootView.findViewById(R.id.progress_text2);
    TextView tv2 = (TextView)this.rootView.findViewById(R.id.progress_text3);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * getScale());
    tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * getScale());
    tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * getScale());

    this.nextButton = ((ImageView)this.rootView
      .findViewById(R.id.iv_easysetup_next));
    this.nextButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        startAlignment();
      }
    });
    this.helpButton = ((ImageView)this.rootView
      .findViewById(R.id.iv_easysetup_help));
    this.helpButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        if (!helpShown) {
          helpShown = true;

          showAlignSetupHintView();
        }
        else {
          helpShown = false;

          showAlignSheetSettingView();
        }
      }
    });

    // Created on the main thread, so its messages are handled there no matter which thread sends
    // them.
    this.fragmentHandler = new FragmentHandler(this.activity, this);

    // The GL query is posted to run later on the main thread; a nonzero result replaces the scan
    // mode, so the query is repeated only while the stored mode is still 0.
    if (AppState.getScanMode() == 0) {
      fragmentHandler.post(new Runnable()
      {
        public void run() {
          int[] maxTextureSize = new int[1];
          // 3379 = GL_MAX_TEXTURE_SIZE
          GLES10.glGetIntegerv(3379, maxTextureSize, 0);
          if (maxTextureSize[0] != 0)
            AppState.setScanMode(maxTextureSize[0]);
        }
      });
    }
    this.deviceManager = DirectTimer.getInstance();
    // Timeouts that fire before directTimerHandler exists are dropped by the null check instead of
    // throwing.
    this.deviceManager.setListener(new DirectTimer.TimeoutListener() {
      @Override
      public void onTimeout() {
        // Runs on the timer's thread: only a message is posted here.
        Message msg = Message.obtain();
        msg.what = 1;
        if (directTimerHandler != null) directTimerHandler.sendMessage(msg);
      }
    });

    this.directTimerHandler = new DirectTimerHandler(this.activity, this);

    // Called only after both the listener and its handler exist, so a timeout that this request
    // causes is shown.
    this.deviceManager.requestResend();

    this.backButton = ((TextView)this.rootView
      .findViewById(R.id.tv_backbtn));
    this.backButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        if (!helpShown) {
          setSpeed(42);
          Message message = Message.obtain();
          message.what = 32;
          EasySetupScanFragment.this.sendToFragmentHandler(message);
        }
        else {
          helpShown = false;

          showAlignSheetSettingView();
        }
      }
    });
    // The root view must hold focus to receive key events for the back-key listener below.
    this.rootView.setFocusableInTouchMode(true);
    this.rootView.requestFocus();
    this.rootView.setOnKeyListener(new View.OnKeyListener()
    {
      public boolean onKey(View view, int n, KeyEvent keyEvent) {
        // Action 0 is ACTION_DOWN and key 4 is KEYCODE_BACK. When the back button is not VISIBLE
        // (0), the key is consumed and nothing happens, so back is ignored during scanning and on
        // the finish view.
        if ((keyEvent.getAction() == 0) && (n == 4)) {
          if (backButton.getVisibility() != 0) {
            return true;
          }
          Log2.debug("EasySetupScanFragment", "BackKey Event");

          if (!helpShown) {
            setSpeed(42);
            Message message = Message.obtain();
            message.what = 32;
            EasySetupScanFragment.this.sendToFragmentHandler(message);
          }
          else {
            helpShown = false;

            showAlignSheetSettingView();
          }

          return true;
        }
        return false;
      }
    });
    // Tray 3 is selected and polling begins as soon as the screen is built, before the user
    // presses next.
    selectTray(3);
    if (pollingThread == null) {
      pollingThread = new Thread(new PollingRunnable());
      pollingThread.start();
    }
    return rootView;
  }

  /**
   * Id 1 goes through navigateWithBundle and ids above 1 through navigate; id 0 or below does
   * nothing. A failed call stores the id, and clears any pending class, so onResume can retry it.
   */
  void navigateToFragmentId(Bundle bundle, int navId) {
    if (navId == 1 ? !navigateWithBundle(null) : navId > 1 && !navigate((Bundle)null, navId)) {
      pendingNavId = navId;
      nextFragmentClass = null;
    }
  }

  /**
   * A failed start stores the class and clears the id, so onResume retries the class first.
   */
  void navigateToFragment(Class<? extends BaseFragment> fragmentClass, Bundle bundle) {
    if (!startFragment(fragmentClass, bundle)) {
      nextFragmentClass = fragmentClass;
      pendingNavId = 0;
    }
  }

  Class<? extends BaseFragment> nextFragmentClass = null;
  int pendingNavId = 0;

  /**
   * Clears the loop flag, then waits up to 10 rounds of 1 ms for the thread to end, roughly 10 ms
   * in all. If the thread is still alive after that, pollingThread keeps its value.
   */
  public void isPaused() {
    polling = false;
    int retries = 10;
    // Wait briefly for the polling thread to stop
    while (pollingThread != null && retries > 0) {
      if (pollingThread.isAlive()) {
        try {
          Thread.sleep(1L);
        }
        catch (InterruptedException interruptedException) {
        }
        retries--;
      }
      else {
        pollingThread = null;
      }
    }
  }

  /**
   * Only when not logged in, it sets the activity flag and cancelled state. It then retries a
   * navigation that failed earlier, and prefers a stored class over a stored id.
   */
  @Override
  public void onResume() {
    super.onResume();
    Log2.debug("EasySetupScanFragment", "onResume called.");
    if (getMainActivity() != null) {
      activity = getMainActivity();
    }
    if (!AppState.isLoggedIn()) {
      setActivityFlag(false);

      AppState.setCancelled(true);
      if (nextFragmentClass != null) {
        // Pending state is copied and cleared before navigating, so a second failure records
        // itself afresh instead of looping on stale values.
        Class<? extends BaseFragment> fragmentClass = nextFragmentClass;
        nextFragmentClass = null;
        pendingNavId = 0;
        navigateToFragment(fragmentClass, null);
      } else {
        if (pendingNavId == 0) return;
        int navId = pendingNavId;
        nextFragmentClass = null;
        pendingNavId = 0;
        navigateToFragmentId(null, navId);
      }
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    Log2.debug("EasySetupScanFragment", "onPause called.");
  }

  /**
   * Persists the setup result, stops printer work, restores app state and then tears down the
   * views, dialogs, handlers and polling thread.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    Log2.debug("EasySetupScanFragment", "onDestroy called.");

    SettingsManager2 settings = SettingsManager2.getInstance();
    MainActivity.Printer currentPrinter = getPrinter(getCurrentPrinterIndex());
    // Paper size 3 or 4 with a known printer saves the printer's extra under key 54 and true under
    // key 55. Every other case saves false under 55.
    if (((getPaperSize2() == 3) || (getPaperSize2() == 4)) && (currentPrinter != null)) {
      settings
        .saveString(54, currentPrinter
        .getExtra());
      settings.saveBoolean(55, true);
    }
    else {
      settings.saveBoolean(55, false);
    }
    // Any paper size other than 0, 1 or 2 clears the queue, detaches the listener, queues closing
    // commands and selects tray 0. It then blocks the calling thread for 200 ms.
    if ((getPaperSize2() != 0) && (getPaperSize2() != 1) && (getPaperSize2() != 2)) {
      Log2.debug("EasySetupScanFragment", "ALIGNMENT_CANCEL/CALLBACK_CLEAR was posted to the send queue.");

      printerManager.clearCommandQueue();
      printerManager.removeCallback(this.printerListener);
      printerManager.queueCommand(42, getErrorMessage());

      printerManager.queueSubscriptionCommand(45, 5, getErrorMessage());

      selectTray(0);
      try {
        Thread.sleep(200L);
      } catch (InterruptedException interruptedException) {
      }
    }
    if (!AppState.isLoggedIn()) {
      setActivityFlag(true);
      AppState.setCancelled(false);
    }
    if (delayHandler != null) {
      delayHandler.removeCallbacksAndMessages(null);
      delayHandler = null;
    }

    if (animation != null) {
      animation.stop();
      animation = null;
    }
    // animatedImage is assumed non-null here, as onCreateView set it and only this method clears
    // it.
    animatedImage.setImageDrawable(null);
    animatedImage.setBackground(null);
    animatedImage = null;

    if (fragmentHandler != null) fragmentHandler.removeCallbacksAndMessages(null);
    fragmentHandler = null;

    AppState.setGrayscale(false);

    // dismissAllDialogs must run before releaseViews, because it dismisses the error dialog
    // through scanController, which releaseViews nulls.
    dismissAllDialogs();
    releaseViews();

    isPaused();

    System.gc();
  }

  /**
   * Handles every numbered message on the main thread. It holds the activity and fragment weakly,
   * so queued messages do not keep them alive, and it ignores messages once either has been
   * collected.
   */
  private static class FragmentHandler extends Handler
  {
    private WeakReference<MainActivity> activityRef = null;
    private WeakReference<EasySetupScanFragment> fragmentRef = null;

    FragmentHandler(MainActivity activity, EasySetupScanFragment fragment) {
      activityRef = new WeakReference<MainActivity>(activity);
      fragmentRef = new WeakReference<EasySetupScanFragment>(fragment);
    }

    @Override
    public void handleMessage(Message msg)
    {
      final MainActivity activity = activityRef.get();
      EasySetupScanFragment fragment = fragmentRef.get();
      if ((activity == null) || (fragment == null)) {
        return;
      }
      Log2.debug("EasySetupScanFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);
      switch (msg.what)
      {
      // Code 32 (cancel, back or timeout OK) closes dialogs, stops both timers, queues a
      // subscription command, selects tray 1 and navigates to id 1.
      case 32:
        if (fragment.errorDialog != null) {
          if (fragment.scanController != null) {
            fragment.scanController.dismissDialog();
          }
          fragment.errorDialog = null;
        }
        if (fragment.scanDialog != null) {
          fragment.scanDialog.dismiss();
          fragment.scanDialog = null;
        }
        fragment.cancelAlignTimer();
        if (fragment.delayHandler != null) {
          fragment.delayHandler
            .removeCallbacksAndMessages(null);
          fragment.delayHandler = null;
        }
        fragment.printerManager.queueSubscriptionCommand(45, 5, fragment
          .getErrorMessage());
        fragment.selectTray(1);
        fragment.navigateToFragmentId(null, 1);
        break;
      // Code 33 (status RESUMED) only closes the error and scan dialogs and stops the response
      // delay; the screen stays as it is.
      case 33:
        if (fragment.errorDialog != null) {
          if (fragment.scanController != null) {
            fragment.scanController.dismissDialog();
          }
          fragment.errorDialog = null;
        }
        if (fragment.scanDialog != null) {
          fragment.scanDialog.dismiss();
          fragment.scanDialog = null;
        }
        if (fragment.delayHandler != null) {
          fragment.delayHandler
            .removeCallbacksAndMessages(null);
          fragment.delayHandler = null;
        }
        break;
      // Code 34 (fatal event) stops everything and re-fetches the printer singleton if it was
      // released. It replaces the queue with two subscription commands and shows the dialog that
      // finishes the activity.
      case 34:
        if (fragment.errorDialog != null) {
          if (fragment.scanController != null) {
            fragment.scanController.dismissDialog();
          }
          fragment.errorDialog = null;
        }
        fragment.cancelAlignTimer();
        if (fragment.delayHandler != null) {
          fragment.delayHandler
            .removeCallbacksAndMessages(null);
          fragment.delayHandler = null;
        }
        AppState.setColumnLimit(5);
        if (fragment.printerManager == null) {
          fragment.printerManager = NpaCommand.getInstance();
        }
        fragment.printerManager.clearCommandQueue();
        fragment.printerManager.queueSubscriptionCommand(45, 5, fragment
          .getErrorMessage());

        fragment.printerManager.queueSubscriptionCommand(144, 8, fragment
          .getErrorMessage());

        fragment.showEasySetupCancelEndDialog();
        break;
      // Code 38 ends the step: first-time setup goes to SsidListFragment with offline cleared, and
      // logged-in users navigate to id 2.
      case 38:
        if (fragment.completeDialog != null) {
          fragment.completeDialog.dismiss();
          fragment.completeDialog = null;
        }
        fragment.printerManager.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
        fragment.selectTray(0);
        if (!AppState.isLoggedIn()) {
          Class nextClass = SsidListFragment.class;

          AppState.setOffline(false);

          fragment.navigateToFragment(nextClass, null);
        } else {
          fragment.navigateToFragmentId(null, 2);
        }break;
      // Code 30 (status COMPLETED2) leads to code 38 after 4 s in both branches. When not logged
      // in it shows the finish message and starts the timer here; when logged in, the completion
      // dialog starts its own timer.
      case 30:
        if (fragment.delayHandler != null) {
          fragment.delayHandler
            .removeCallbacksAndMessages(null);
          fragment.delayHandler = null;
        }
        if (!AppState.isLoggedIn()) {
          fragment.showEasySetupAlignSheetScanFinishView(true);
          fragment.completeTimer = new Timer();
          final Timer timer = fragment.completeTimer;
          fragment.completeTimer.schedule(
            new TimerTask()
          {
            public void run() {
              timer.cancel();
              // The task runs on the timer thread and reaches the fragment only through the weak
              // reference, skipping the post if it has been collected.
              EasySetupScanFragment fragment = EasySetupScanFragment.FragmentHandler.this.fragmentRef.get();
              if (fragment != null) {
                fragment.completeTimer = null;
                Message message = Message.obtain();
                message.what = 38;
                fragment.sendToFragmentHandler(message);
              }
            }
          }
          , 4000L);
        }
        else
        {
          fragment.showEasySetupAlignSheetScanFinishView(false);
          fragment.showCartSetupCompleteDialog();
        }
        break;
      case 37:
        fragment.showCartSetupScanToutErrDialog();
        break;
      // Code 3 follows the controller: state 0 removes any shown error dialog, and any other state
      // replaces it with a freshly built one. Nothing is shown when scanController is null.
      case 3:
        if ((fragment.scanController != null) && 
          (fragment.scanController.getState() == 0)) {
          if (fragment.errorDialog != null) {
            fragment.scanController.dismissDialog();
            fragment.errorDialog = null;
          }
        }
        else {
          if (fragment.scanController != null) {
            if (fragment.errorDialog != null) {
              fragment.scanController.dismissDialog();
              fragment.errorDialog = null;
            }
            fragment.showErrorFragmentDialog();
          }
        }
        break;
      // Code 5 resets the selected index and closes the controller's dialog.
      case 5:
        AppState.setSelectedIndex(0);
        if (fragment.scanController != null) {
          fragment.scanController.dismissDialog();
          fragment.errorDialog = null;
        }

        break;
      // Code 20 (status COMPLETED1) selects tray 3 and returns to the sheet-setting view for
      // another try.
      case 20:
        if (fragment.delayHandler != null) {
          fragment.delayHandler
            .removeCallbacksAndMessages(null);
          fragment.delayHandler = null;
        }
        fragment.selectTray(3);
        fragment.resetAlignView();
        break;
      // Code 35 (channel 13 false, or the not-responding OK) stops the watchdog, queues two
      // commands, selects tray 1 and navigates to id 1.
      case 35:
        fragment.cancelAlignTimer();
        fragment.setSpeed(42);
        fragment.printerManager.queueSubscriptionCommand(45, 5, fragment
          .getErrorMessage());
        fragment.printerManager.queueCommand(17, fragment
          .getErrorMessage());
        fragment.selectTray(1);
        fragment.navigateToFragmentId(null, 1);
        break;
      // Code 36 starts a single 100,000 ms (100 s) delay that posts 37; repeats are ignored while
      // one is pending. Codes 20, 22, 23, 30, 31, 32, 33 and 34 cancel it.
      case 36:
        fragment.cancelAlignTimer();
        if (fragment.delayHandler == null) {
          fragment.delayHandler = new Handler();
          fragment.delayHandler.postDelayed(
            new Runnable()
          {
            public void run() {
              EasySetupScanFragment fragment = EasySetupScanFragment.FragmentHandler.this.fragmentRef.get();
              if (fragment != null) {
                Message message = Message.obtain();
                message.what = 37;
                fragment.sendToFragmentHandler(message);
              }
            }
          }
          , 100000L);
        }
        break;
      // Code 22 stops the response delay, closes the error dialog and sets speed 43.
      case 22:
        if (fragment.delayHandler != null) {
          fragment.delayHandler
            .removeCallbacksAndMessages(null);
          fragment.delayHandler = null;
        }
        if (fragment.errorDialog != null) {
          if (fragment.scanController != null) {
            fragment.scanController.dismissDialog();
          }
          fragment.errorDialog = null;
        }
        fragment.setSpeed(43);
        break;
      // Code 23 (skip) selects tray 0. First-time setup moves to EasySetupSkipFragment with the
      // enabled flag set and a page limit of 0; logged-in users navigate to id 2.
      case 23:
        if (fragment.delayHandler != null) {
          fragment.delayHandler
            .removeCallbacksAndMessages(null);
          fragment.delayHandler = null;
        }
        if (fragment.errorDialog != null) {
          if (fragment.scanController != null) {
            fragment.scanController.dismissDialog();
          }
          fragment.errorDialog = null;
        }
        fragment.setSpeed(42);

        fragment.printerManager.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
        fragment.selectTray(0);
        if (!AppState.isLoggedIn()) {
          Class nextClass = EasySetupSkipFragment.class;

          AppState.setEnabled(true);
          AppState.setPageLimit(0);

          fragment.navigateToFragment(nextClass, null);
        } else {
          fragment.navigateToFragmentId(null, 2);
        }break;
      // Code 31 (status BADCOMPLETED) stops the response delay and offers skip, reprint or rescan.
      case 31:
        if (fragment.delayHandler != null) {
          fragment.delayHandler
            .removeCallbacksAndMessages(null);
          fragment.delayHandler = null;
        }
        fragment.showCartSetupScanFailedDialog();
        break;
      // Code 39 comes from the 20 s scan watchdog.
      case 39:
        fragment.showPrinterNotResponseDialog();
        break;
      }
    }
  }

  /**
   * Shows the time-over dialog for code 1 from DirectTimer, holding the activity and fragment
   * weakly like FragmentHandler. timeoutDialog is stored so dismissAllDialogs can close it, and OK
   * finishes the activity if it still exists.
   */
  private static class DirectTimerHandler extends Handler
  {
    private WeakReference<MainActivity> activityRef = null;
    private WeakReference<EasySetupScanFragment> fragmentRef = null;

    DirectTimerHandler(MainActivity activity, EasySetupScanFragment fragment) {
      activityRef = new WeakReference<MainActivity>(activity);
      fragmentRef = new WeakReference<EasySetupScanFragment>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      final MainActivity activity = activityRef.get();
      EasySetupScanFragment fragment = fragmentRef.get();
      if ((activity == null) || (fragment == null)) {
        return;
      }
      Log2.debug("EasySetupScanFragment", "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
      switch (msg.what) {
      case 1:
        fragment.timeoutDialog = new AlertDialog.Builder(activity)
          .setTitle(R.string.alert_direct_timeover_title)
          .setMessage(R.string.alert_direct_timeover_message)
          .setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialogInterface, int n) {
              MainActivity activity = EasySetupScanFragment.DirectTimerHandler.this.activityRef.get();
              if (activity != null)
                activity.finish();
            }
          }).show();
      }
    }
  }

  /**
   * Background loop that runs while polling is true. Each pass reads the paper type and duplex
   * state, calls setCopies, selectTray or setMode to match, then sleeps 1 ms. Paper type 2 also
   * checks the dialog controller and sets scanDone when its state is 0. Paper types 1 and 3 both
   * reach setCopies(0). Duplex values 1, 2 and 3 each end in setMode(0), and 3 selects tray 0
   * first.
   */
  class PollingRunnable
  implements Runnable
  {
    PollingRunnable()
    {
    }

    public void run()
    {
      while(polling){
      switch (getPaperType2()) {
      case 2:
        setCopies(0);

        // Copied to a local because the main thread may null scanController in releaseViews while
        // this loop runs.
        DialogController controller = scanController;
        if (controller == null) break;
        if (controller.getState() != 0) {
          Message msg = Message.obtain();
          msg.what = 21;
        } else {
          scanDone = true;
        }
        break;
      case 1:
        Message msg = Message.obtain();
        msg.what = 20;
      case 3:
        setCopies(0);
      }

      switch (getDuplex2()) {
      case 2:
        Message msg = Message.obtain();
        msg.what = 31;
        setMode(0);
        break;
      case 3:
        selectTray(0);
      case 1:
        setMode(0);
      }

      try {
        Thread.sleep(1L);
      } catch (InterruptedException ex) {
      }
      }
    }
  }
}
