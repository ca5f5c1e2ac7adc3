/*
 * Runs an easy-setup screen that offers to print an alignment sheet, shows a printing view while
 * it runs, and then moves on to another setup fragment. Printer responses and subscription events
 * from NpaCommand, button and state callbacks from DialogController, and a 20-second Timer are
 * each turned into a numbered Message and posted through dispatchMessage to FragmentHandler, which
 * carries out each step. A DirectTimer timeout goes to DirectTimerHandler instead. The view
 * switches between a prompt state and a printing state, keyed on the progress bar's visibility.
 * onCreateView registers every listener; onDestroy queues closing printer commands, saves
 * settings, dismisses dialogs and releases everything, after which posted messages are dropped.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

/**
 * Branch choices below depend on inherited helpers such as getPaperSize2, getStatus, selectTray
 * and setSpeed, whose numeric values select the paths taken.
 */
public class EasySetupPrintFragment extends BaseFragment {

   private final static String TAG = "EasySetupPrintFragment";

   /**
    * Taken from getMainActivity in onCreateView and refreshed in onResume when that returns
    * non-null; dialogs are built with it.
    */
   private MainActivity activity = null;

   /**
    * A null handler means dispatchMessage drops messages; it is created in onCreateView and set to
    * null in onDestroy.
    */
   private FragmentHandler handler = null;

   /**
    * Delay of 20 000 ms = 20 s before the printing-view Timer posts message 32, unless cancelTimer
    * runs first.
    */
   private final int timeoutMs = 20000;
   /**
    * Each dialog field is non-null while that dialog is shown; the show methods test it to avoid
    * stacking duplicates, and click handlers set it back to null.
    */
   private AlertDialog errorDialog = null;
   private AlertDialog busyDialog = null;
   private AlertDialog notRespDialog = null;
   private AlertDialog cancelDialog = null;
   private AlertDialog timeoverDialog = null;

   private Thread worker = null;
   private boolean active = true;
   // Direct Timer
   private DirectTimer alignmentController;
   /**
    * Receives message 1 from the DirectTimer listener; set to null in releaseResources, so a
    * timeout arriving afterwards is dropped by the listener's null check.
    */
   private DirectTimerHandler timerHandler = null;

   private View rootView = null;
   /**
    * Set once an event on path id 8 arrives; afterwards path-5 subscription messages are ignored,
    * so completion or resume handling cannot follow the cancel.
    */
   private boolean initialSetupCancelled = false;

   /**
    * Shared DialogController instance: it fills the error layout, shows the error dialog and
    * reports state changes and button clicks through errorCallback.
    */
   DialogController errorDialogManager = null;
   /**
    * Kept from onCreateView so that dialogs built later can inflate layouts.
    */
   LayoutInflater inflater = null;
   ViewGroup container = null;

   private ProgressBar progressBar = null;
   /**
    * Drawable id for the prompt-state animation, looked up by name from the printer's model
    * suffix; dismissAlignSheetView restores it.
    */
   private int animationResId = 0;
   private ImageView animationImage = null;
   private TextView messageText = null;
   private TextView subText = null;
   private TextView nextButtonText = null;
   private TextView skipButtonText = null;
   private ImageView nextIcon = null;
   private ImageView skipIcon = null;
   /**
    * Selected printer; when it reports not available, the "no_lcd" message variants are used.
    */
   private MainActivity.Printer printerInfo = null;
   private boolean pending = false;

   /**
    * NpaCommand instance on which printerListener is registered in onCreateView and removed in
    * onDestroy and releaseResources.
    */
   NpaCommand printerManager = null;
   private AnimationDrawable animation = null;
   /**
    * Holds a pending 60-second post that fires message 31; the cases that leave this state remove
    * its callbacks and null it.
    */
   private Handler delayHandler = null;
   /**
    * Printing-timeout Timer, or null when none is running.
    */
   private Timer timer = null;

   /**
    * Target fragment remembered when startFragment fails; onResume retries it.
    */
   Class<? extends BaseFragment> pendingFragment = null;

   /**
    * Posts to FragmentHandler so work from the Timer thread or from library callbacks runs on the
    * handler's looper. Messages are dropped once handler is null. The return value is false in
    * every case.
    */
   private boolean dispatchMessage(Message msg) {

      if (handler != null) {
         handler.sendMessage(msg);
      }
      return false;
   }

   /**
    * Reads the field into a local first, so the null test and cancel act on the same Timer even if
    * the timeout task sets the field to null in between.
    */
   private void cancelTimer() {
      Timer pending = timer;
      if (pending != null) {
         pending.cancel();
         timer = null;
      }
   }

   /**
    * Detaches this fragment from the NpaCommand, DialogController and DirectTimer instances so
    * they stop calling into it, stops the animation and drops view references. onDestroy calls it
    * after dismissDialogs, which still needs errorDialogManager.
    */
   private void releaseResources() {

      if (printerManager != null) {
         printerManager.removeCallback(printerListener);
         printerManager = null;
      }

      if (errorDialogManager != null) {
         errorDialogManager.setListener(null);
         errorDialogManager = null;
      }

      cancelTimer();

      if (delayHandler != null) {
         delayHandler.removeCallbacksAndMessages(null);
         delayHandler = null;
      }

      if (alignmentController != null) {
         alignmentController.setListener(null);
         alignmentController = null;
      }

      if (animation != null) {
         animation.stop();
         animation = null;
      }

      // Clearing both drawable slots stops the view from holding the animation frames.
      animationImage.setImageDrawable(null);
      animationImage.setBackground(null);
      animationImage = null;

      rootView.setOnKeyListener(null);

      handler = null;
      timerHandler = null;
      inflater = null;
      container = null;
      rootView = null;
   }

   /**
    * Closes every dialog the fragment may hold and nulls its field; DialogController goes first
    * because it is the one that shows errorDialog.
    */
   private void dismissDialogs() {

      if (errorDialogManager != null) {
         errorDialogManager.dismissDialog();
      }

      if (errorDialog != null) {
         errorDialog.dismiss();
         errorDialog = null;
      }

      if (timeoverDialog != null) {
         timeoverDialog.dismiss();
         timeoverDialog = null;
      }

      if (busyDialog != null) {
         busyDialog.dismiss();
         busyDialog = null;
      }

      if (notRespDialog != null) {
         notRespDialog.dismiss();
         notRespDialog = null;
      }
      if (cancelDialog != null) {
         cancelDialog.dismiss();
         cancelDialog = null;
      }

   }

   /**
    * Returns to the prompt state: hides the progress bar, shows the message and both buttons,
    * restarts the model-specific animation and cancels the timeout Timer. It acts only when the
    * progress bar is visible, so the several message cases that call it repeatedly cause no extra
    * work.
    */
   private void dismissAlignSheetView() {
      Log2.debug(TAG, "dismissNowAlignSheetPrintingView() called.");

      if (progressBar.getVisibility() == View.VISIBLE) {
         progressBar.setVisibility(View.INVISIBLE);
         messageText.setText(R.string.alignment_print_msg);
         subText.setText(R.string.alignment_skip_msg);
         subText.setVisibility(View.VISIBLE);
         nextIcon.setVisibility(View.VISIBLE);
         nextButtonText.setVisibility(View.VISIBLE);
         skipIcon.setVisibility(View.VISIBLE);
         skipButtonText.setVisibility(View.VISIBLE);
         animationImage.setImageDrawable(null);
         animationImage.setBackgroundResource(animationResId);
         this.animation = (AnimationDrawable) animationImage.getBackground();
         this.animation.start();

         cancelTimer();

      } else {
         Log2.debug(TAG, "This view is already hidden.");
      }

   }

   /**
    * Reached from onNextClick when getPaperSize2 returns 2. A null printerInfo keeps the default
    * message; an unavailable printer switches to the no-LCD text.
    */
   private void showPrinterBusyDialog() {
      Log2.debug(TAG, "showPrinterBusyDialog() called.");

      int resid = R.string.printer_busy_message;
      if (printerInfo != null) {
         if (!printerInfo.isAvailable()) {
            resid = R.string.printer_busy_message_no_lcd;
         }
      }
      if (busyDialog == null) {
         busyDialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.printer_busy_title)
            .setCancelable(false)
            .setMessage(resid)
            .setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {

                  // Clearing the field lets the dialog be shown again on the next Next click.
                  busyDialog = null;
               }
            })
            .show();
      } else {
         Log2.debug(TAG, "This dialog is already displayed.");
      }
   }

   /**
    * Shown by message 32 after the 20-second timeout. The root view is inflated again if
    * releaseResources already cleared it. inflate with a root attaches custom_alert to
    * layout_about_root and returns that group, in which the message view is then looked up.
    */
   private void showPrinterNotResponseDialog() {
      Log2.debug(TAG, "showPrinterNotResponseDialog() called.");

      if (notRespDialog == null) {
         if (rootView == null) {
            rootView = this.inflater.inflate(
               R.layout.fragment_easysetup_print, this.container, false
            );
         }

         ViewGroup alertGroup
            = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
         View dialogView = this.inflater.inflate(
            R.layout.custom_alert, alertGroup
         );
         TextView msg = (TextView) dialogView.findViewById(R.id.message);
         msg.setText(R.string.printer_not_resp);

         notRespDialog = new AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(false)
            .setNegativeButton(
               R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  // Returning to the prompt state brings back the Next and Skip buttons so the
                  // user can try again.
                  notRespDialog = null;
                  dismissAlignSheetView();
               }
            })
            .show();
      } else {
         Log2.debug(TAG, "This dialog is already displayed.");
      }
   }

   /**
    * Shown by message 28. The title is sized at 1.25 times the message text, e.g. a 32 px message
    * gives a 40 px title. OK finishes the activity.
    */
   private void showEasySetupCancelEndDialog() {
      Log2.debug(TAG, "showEasySetupCancelEndDialog() called.");

      if (cancelDialog == null) {
         if (rootView == null) {
            rootView = this.inflater.inflate(
               R.layout.fragment_easysetup_print, this.container, false
            );
         }

         ViewGroup alertGroup
            = (ViewGroup) rootView.findViewById(R.id.layout_about_root);
         View dialogView = this.inflater.inflate(
            R.layout.custom_alert, alertGroup
         );
         TextView ttl = (TextView) dialogView.findViewById(R.id.title);
         TextView msg = (TextView) dialogView.findViewById(R.id.message);
         ttl.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (msg.getTextSize() * 1.25));
         ttl.setGravity(Gravity.CENTER);
         ttl.setText(R.string.easy_setup_cancel_title);
         msg.setGravity(Gravity.LEFT);
         if (printerInfo != null && !printerInfo.isAvailable()) {
            msg.setText(R.string.easy_setup_cancel_msg_no_lcd);
         } else {
            msg.setText(R.string.easy_setup_cancel_msg);
         }
         cancelDialog = new AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(false)
            .setPositiveButton(
               activity.getResources().getText(R.string.ok),
               new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     cancelDialog = null;
                     // The Handler binds to the looper of the click callback, and finish is posted
                     // 500 ms later rather than called inside the callback.
                     new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           activity.finish();
                        }
                     }, 500);
                  }
               }
            )
            .show();
      } else {
         Log2.debug(TAG, "This dialog is already displayed.");
      }
   }

   /**
    * Builds the dialog from the fragment_error layout, lets DialogController bind and fill its
    * views, and leaves the showing to DialogController. Both callers reach it only with
    * errorDialogManager non-null: case 3 returns earlier when it is null, and case 25 tests for
    * it.
    */
   private void showErrorFragmentDialog() {
      Log2.debug(TAG, "showErrorFragmentDialog() called.");

      if (errorDialog == null) {
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         View view = inflater.inflate(R.layout.fragment_error, container, false);
         View layout = errorDialogManager.bindViews(view);

         builder.setView(layout);
         errorDialog = builder.create();
         errorDialogManager.showDialog(errorDialog);

      } else {
         Log2.debug(TAG, "This dialog is already displayed.");
      }
   }

   /**
    * Switches to the printing state: progress bar, printing text, buttons hidden, and the printing
    * animation. It acts only while the progress bar is invisible, so it cannot start a second
    * Timer while one is running. Every caller passes true.
    */
   private void showAlignSheetPrintingView(final boolean isTimerStart) {

      Log2.debug(TAG, "showNowAlignSheetPrintingView() called.");
      if (progressBar.getVisibility() == View.INVISIBLE) {
         progressBar.setVisibility(View.VISIBLE);
         messageText.setText(R.string.printing_message);
         subText.setText(R.string.alignment_skip_msg);
         subText.setVisibility(View.INVISIBLE);
         nextIcon.setVisibility(View.INVISIBLE);
         nextButtonText.setVisibility(View.INVISIBLE);
         skipIcon.setVisibility(View.INVISIBLE);
         skipButtonText.setVisibility(View.INVISIBLE);
         if (animation != null) {
            animation.stop();
            animation = null;
         }
         animationImage.setImageDrawable(null);
         animationImage.setBackgroundResource(R.drawable.es_alignmentprint_animation);
         animation = (AnimationDrawable) animationImage.getBackground();
         animation.start();

         if (isTimerStart) {
            // firingTimer captures this Timer so the task cancels its own thread even if the field
            // has changed. The task runs on the Timer thread, clears the printer command queue and
            // posts message 32 to reach the UI.
            timer = new Timer();
            final Timer firingTimer = timer;
            timer.schedule(new TimerTask() {
                                  @Override
                                  public void run() {
                                     firingTimer.cancel();
                                     timer = null;
                                     // Pending printer commands are discarded so they are not sent
                                     // after the timeout.
                                     NpaCommand.getInstance().clearCommandQueue();
                                     Message msg = Message.obtain();
                                     msg.what = 32;
                                     dispatchMessage(msg);
                                  }
                               },
               timeoutMs
            );
         }
      } else {
         Log2.debug(TAG, "This view is already displayed.");
      }
   }

   /**
    * Sets the inherited tag field to this class's log tag.
    */
   public EasySetupPrintFragment() {
      tag = TAG;

   }

   /**
    * Sets up the screen in order: stores inflater and container, gets the printer and
    * DialogController, inflates the layout, registers printerListener, finds and sizes the views,
    * wires the buttons, creates both handlers and the DirectTimer listener, and traps Back. When
    * getPaperSize2 returns 2, it then goes straight to the printing state.
    */
   @Override
   public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
   ) {
      Log2.debug(TAG, "onCreateView called.");
      System.gc();

      setProgressBar(true);

      this.inflater = inflater;
      this.container = container;

      activity = getMainActivity();
      printerInfo = getPrinter(MainActivity.getSelectedPrinterIndex());

      errorDialogManager = DialogController.getInstance();
      errorDialogManager.setListener(errorCallback);

      AppState.setGrayscale(true);

      rootView = inflater.inflate(
         R.layout.fragment_easysetup_print, container, false
      );

      printerManager = NpaCommand.getInstance();
      printerManager.addCallback(printerListener);

      progressBar
         = (ProgressBar) rootView.findViewById(R.id.easysetup_progress);
      progressBar.setVisibility(View.INVISIBLE);
      // The suffix is appended to the drawable name, e.g. suffix "X" gives
      // "alignment_print_prepare_animationX"; a missing suffix uses "", which gives the bare name.
      String resourceKey = (printerInfo != null ? printerInfo.getModelSuffix() : null);
      if (resourceKey == null) {
         Log2.debug(TAG, "Could not find to suffix of resource key.");
         resourceKey = "";
      }
      String resourceName = "alignment_print_prepare_animation" + resourceKey;
      animationResId
         = getResources().getIdentifier(
         resourceName, "drawable", activity.getPackageName());
      animationImage
         = (ImageView) rootView.findViewById(R.id.easysetup_image);
      animationImage.setImageDrawable(null);
      System.gc();
      animationImage.setBackgroundResource(animationResId);
      animation = (AnimationDrawable) animationImage.getBackground();
      animation.start();

      messageText = (TextView) rootView.findViewById(R.id.easysetup_text1);
      subText = (TextView) rootView.findViewById(R.id.easysetup_text2);
      nextButtonText = (TextView) rootView.findViewById(R.id.tv_easysetup_next);
      skipButtonText = (TextView) rootView.findViewById(R.id.tv_easysetup_skip);
      TextView title = (TextView) rootView.findViewById(R.id.easysetup_title);
      // Title size is its layout size plus 12 px, and body text is 3/5 of that: a 28 px title
      // becomes 40 px and the text 24 px, and each is then multiplied by getScale().
      float ttlSize = 12.0f + title.getTextSize();
      float textSize = (float) ttlSize * 3 / 5;
      messageText.setText(R.string.alignment_print_msg);
      subText.setText(R.string.alignment_skip_msg);

      title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ttlSize * getScale());
      messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
      subText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
      nextButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
      AppUtils.applyRoundBorderOnLayout(nextButtonText, getResources().getColor(R.color.brand_trade));
      skipButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
      AppUtils.applyRoundBorderOnLayout(skipButtonText, getResources().getColor(R.color.brand_trade));
      TextView progressText1 = (TextView) rootView.findViewById(R.id.progress_text1);
      TextView progressText2 = (TextView) rootView.findViewById(R.id.progress_text2);
      TextView progressText3 = (TextView) rootView.findViewById(R.id.progress_text3);
      progressText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
      progressText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
      progressText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());

      nextIcon = (ImageView) rootView.findViewById(R.id.iv_easysetup_next);
      nextIcon.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onNextClick();
         }
      });

      // Skip leaves alignment: it enables app state, sets page limit 0, selects tray 0 and
      // navigates to EasySetupSkipFragment.
      skipIcon = (ImageView) rootView.findViewById(R.id.iv_easysetup_skip);
      skipIcon.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            AppState.setEnabled(true);
            AppState.setPageLimit(0);
            selectTray(0);
            navigateTo(EasySetupSkipFragment.class, null);
         }
      });

      // Handler初期化
      handler = new FragmentHandler(activity, this);

      // Query the GL maximum texture size once
      if (AppState.getScanMode() == 0) {
         // The GL query is posted to the handler rather than run inline. A zero result leaves scan
         // mode at 0, so the query is tried again the next time the view is created.
         handler.post(new Runnable() {
            @Override
            public void run() {
               int[] maxScanMode = new int[1];
               GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxScanMode, 0);
               if (maxScanMode[0] != 0) {
                  AppState.setScanMode(maxScanMode[0]);
               }
            }
         });
      }

      alignmentController = DirectTimer.getInstance();
      alignmentController.setListener(
         new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
               // Runs on the timer's thread: only a message is posted here.
               Message msg = Message.obtain();
               msg.what = 1;
               if (timerHandler != null) timerHandler.sendMessage(msg);
            }
         }
      );
      timerHandler = new DirectTimerHandler(activity, this);
      alignmentController.requestResend();

      rootView.setFocusableInTouchMode(true);
      rootView.requestFocus();
      // Consumes only the ACTION_DOWN of the Back key, so Back does nothing on this screen; all
      // other key events pass through.
      rootView.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public boolean onKey(View view, int i, KeyEvent keyEvent) {

            if (
               (keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                  (i == KeyEvent.KEYCODE_BACK)
               ) {
               Log2.debug(TAG, "BackKey Event");
               return true;
            }

            return false;
         }
      });
      // With paper size 2, the printing view and its 20-second Timer start at once, together with
      // setSpeed(40).
      if (getPaperSize2() == 2) {
         showAlignSheetPrintingView(true);
         setSpeed(40);
      }
      return rootView;

   }

   /**
    * With paper size 2, only the busy dialog is shown. Otherwise it selects tray 1, enters the
    * printing state with a Timer, and calls reset unless getStatus returns 1.
    */
   public void onNextClick() {
      if (getPaperSize2() == 2) {
         showPrinterBusyDialog();
      } else {
         selectTray(1);
         showAlignSheetPrintingView(true);
         if (getStatus() != 1) {  //本体状態がエンドするを除外する。
            reset();
         }
      }
   }

   /**
    * Reached through messages 20 and 31. It clears the logged-in flag, selects tray 3 and moves to
    * EasySetupScanFragment.
    */
   public void onSkipAlignment() {

      AppState.setLoggedIn(false);
      selectTray(3);
      navigateTo(EasySetupScanFragment.class, null);
   }

   /**
    * If startFragment reports failure, the class is kept for onResume to retry. The bundle is not
    * kept, so a retry passes null, as every caller already does.
    */
   void navigateTo(
      Class<? extends BaseFragment> cls, Bundle bundle
   ) {
      boolean succeeded = startFragment(cls, bundle);
      if (!succeeded) {
         pendingFragment = cls;
      }
   }

   public void isPaused() {

      active = false;
   }

   /**
    * Matches substrings in order, so a message containing both "COMPLETED1" and "CANCELED" maps to
    * 20. Text that matches none of the three is ignored.
    */
   public void onSubscribeMessage(String message) {
      Log2.debug(TAG, "SubScribe Receive : " + message);

      Message msg;
      if (message.indexOf("COMPLETED1") != -1) {
         msg = Message.obtain();
         msg.what = 20;
      } else if (message.indexOf("RESUMED") != -1) {
         msg = Message.obtain();
         msg.what = 22;
      } else if (message.indexOf("CANCELED") != -1) {
         msg = Message.obtain();
         msg.what = 27;
      } else {
         return;
      }
      dispatchMessage(msg);
   }

   /**
    * Each resume clears the activity flag, sets the cancelled state and retries any navigation
    * that failed while the fragment could not start another one.
    */
   @Override
   public void onResume() {
      super.onResume();
      Log2.debug(TAG, "onResume called.");
      if (getMainActivity() != null) {
         activity = getMainActivity();
      }
      setActivityFlag(false);

      AppState.setCancelled(true);

      if (pendingFragment != null) {
         navigateTo(pendingFragment, null);
         pendingFragment = null;
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      Log2.debug(TAG, "onPause called.");
   }

   /**
    * Saves the current printer's extra under setting 54 with flag 55 true when the paper size is 1
    * or 2 and a printer is known; otherwise flag 55 is false. For paper sizes other than 0 and 3,
    * it clears the printer queue, detaches the listener, queues commands 42 and 45, selects tray 0
    * and pauses 200 ms before the rest of the teardown.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      Log2.debug(TAG, "onDestroy called.");
      SettingsManager2 settingsManager = SettingsManager2.getInstance();
      MainActivity.Printer currentPrinter = getPrinter(getCurrentPrinterIndex());
      // Uses getCurrentPrinterIndex, whereas onCreateView looked up the printer with
      // MainActivity.getSelectedPrinterIndex.
      if (((getPaperSize2() == 2) || (getPaperSize2() == 1)) && (currentPrinter != null)) {
         settingsManager.saveString(54, currentPrinter.getExtra());
         settingsManager.saveBoolean(55, true);
      } else {
         settingsManager.saveBoolean(55, false);
      }

      if ((getPaperSize2() != 0) && (getPaperSize2() != 3)) {
         Log2.debug(TAG, "ALIGNMENT_CANCEL/CALLBACK_CLEAR was posted to the send queue.");
         printerManager.clearCommandQueue();
         printerManager.removeCallback(printerListener);
         printerManager.queueCommand(42, getErrorMessage());
         printerManager.queueSubscriptionCommand(45, 5, getErrorMessage());
         selectTray(0);
         try {
            Thread.sleep(200);
         } catch (InterruptedException e) {
         }
      }

      setActivityFlag(true);

      AppState.setCancelled(false);

      // Dialogs are dismissed before releaseResources, because dismissal needs errorDialogManager,
      // which releaseResources sets to null.
      dismissDialogs();

      // Queued messages are removed, and from here on dispatchMessage drops every message,
      // including late ones from the timeout timer or the delay handler, so none of them reaches a
      // fragment being torn down.
      if (handler != null) handler.removeCallbacksAndMessages(null);
      handler = null;

      AppState.setGrayscale(false);

      releaseResources();

      isPaused();

      System.gc();
   }

   /*********************************************************
    * MFPハンドラー<br>
    * 本クラスはメインUIのメッセージループで呼び出されるのでUIスレッドで実行される
    * ************************************************************
    */
   private static class FragmentHandler extends Handler {

      private WeakReference<MainActivity> activityRef = null;
      private WeakReference<EasySetupPrintFragment> fragmentRef = null;

      FragmentHandler(MainActivity activity, EasySetupPrintFragment fragment) {

         activityRef = new WeakReference<>(activity);
         fragmentRef = new WeakReference<>(fragment);
      }

      @Override
      public void handleMessage(final Message msg) {

         MainActivity activity = activityRef.get();
         EasySetupPrintFragment fragment = fragmentRef.get();

         if ((activity == null) || (fragment == null)) {
            return;
         }
         Log2.debug(TAG, "FragmentHandler.handleMessage() msg.what=" + msg.what);

         switch (msg.what) {
            // Posted when DialogController's state changes. State 0, or no manager, only dismisses
            // an open error dialog. Any other state dismisses the old dialog and builds a fresh
            // one for the new content.
            case 3: // Alert dismiss
               // 以下の表示取り消し処理
               if ((fragment.errorDialogManager == null) || (fragment.errorDialogManager.getState() == 0)) {
                  if ((fragment.errorDialogManager != null) && (fragment.errorDialog != null)) {
                     fragment.errorDialogManager.dismissDialog();
                     fragment.errorDialog = null;
                  }
                  return;
               }
               if (fragment.errorDialog != null) {
                  fragment.errorDialogManager.dismissDialog();
                  fragment.errorDialog = null;
               }
               fragment.showErrorFragmentDialog();
               break;
            // Posted for any error-dialog button when the paper size is 0: resets the selected
            // index to 0 and closes the error dialog.
            case 5:
               AppState.setSelectedIndex(0);

               if (fragment.errorDialogManager == null) {
                  return;
               }

               fragment.errorDialogManager.dismissDialog();
               fragment.errorDialog = null;
               break;

            // A "COMPLETED1" subscription message cancels the pending 60-second fallback so
            // message 31 cannot skip a second time, then moves on to scanning.
            case 20:
               if (fragment.delayHandler != null) {
                  fragment.delayHandler.removeCallbacksAndMessages(null);
                  fragment.delayHandler = null;
               }
               fragment.onSkipAlignment();
               break;
            // A "RESUMED" message stops the 20-second Timer, closes any error dialog and replaces
            // any pending fallback with a fresh one, so the 60 seconds restart from this message.
            case 22:
               fragment.cancelTimer();
               if (fragment.delayHandler != null) {
                  fragment.delayHandler.removeCallbacksAndMessages(null);
                  fragment.delayHandler = null;
               }
               if (fragment.errorDialog != null) {
                  if (fragment.errorDialogManager != null) {
                     fragment.errorDialogManager.dismissDialog();
                  }
                  fragment.errorDialog = null;
               }
               fragment.delayHandler = new Handler();
               fragment.delayHandler.postDelayed(
                  new Runnable() {
                     @Override
                     public void run() {

                        // The fragment is looked up again when the post fires; if it is gone, or
                        // its handler is null, message 31 is dropped.
                        EasySetupPrintFragment fragment = (EasySetupPrintFragment) FragmentHandler.this.fragmentRef.get();
                        if (fragment != null) {
                           Message msg = Message.obtain();
                           msg.what = 31;
                           fragment.dispatchMessage(msg);
                        }
                     }
                  }, 60000
               );
               break;
            // Cancels the fallback, sends setSpeed(42) and subscription command 45 when a printer
            // manager exists, resets the app state flags and navigates to SsidListFragment.
            case 23:
               if (fragment.delayHandler != null) {
                  fragment.delayHandler.removeCallbacksAndMessages(null);
                  fragment.delayHandler = null;
               }
               if (fragment.printerManager != null) {
                  fragment.setSpeed(42);
                  fragment.printerManager.queueSubscriptionCommand(
                     45, 5, fragment.getErrorMessage());
               }

               AppState.setEnabled(true);
               AppState.setOffline(false);
               AppState.setPageLimit(0);
               fragment.navigateTo(SsidListFragment.class, null);
               break;
            case 25: // Alignment Start
               // Each ink level alerts when it is between 2 and 4 inclusive. For example, index 0
               // at 3 and index 1 at 10 alert only for index 0, giving type 2 with the bkInk
               // title; both in range give type 3, index 1 alone gives type 1.
               int rInk = fragment.getInkPercent(0);
               int gInk = fragment.getInkPercent(1);
               final int rAlertLevel = 2;
               final int rAlertLevel2 = 4;
               final int gAlertLevel = 2;
               final int gAlertLevel2 = 4;
               boolean alertgInk = false;
               boolean alertrInk = false;
               int inkAlertTitleId = R.string.easysetup;
               int inkAlertType = 0;
               if ((gInk >= gAlertLevel) && (gInk <= gAlertLevel2)) {
                  alertgInk = true;
               }
               if ((rInk >= rAlertLevel) && (rInk <= rAlertLevel2)) {
                  alertrInk = true;
               }
               if (alertgInk && alertrInk) {
                  inkAlertTitleId = R.string.easysetup_alert_Ink_error_title;
                  inkAlertType = 3;
               } else if (alertrInk) {
                  inkAlertTitleId = R.string.easysetup_alert_bkInk_error_title;
                  inkAlertType = 2;
               } else if (alertgInk) {
                  inkAlertTitleId = R.string.easysetup_alert_clInk_error_title;
                  inkAlertType = 1;
               }
               // On an ink alert, the error dialog shows the ink error and the view returns to the
               // prompt state. Without an alert, tray 2 is selected and speeds 44 and then 40 are
               // sent, but only when printerManager is still set.
               if (inkAlertType != 0) {
                  if (fragment.errorDialogManager != null) {
                     fragment.errorDialogManager.dismissDialog();
                     fragment.errorDialog = null;

                     fragment.errorDialogManager.showInkError(inkAlertTitleId, inkAlertType);
                     fragment.showErrorFragmentDialog();
                  }
                  fragment.dismissAlignSheetView();
                  return;
               } else {
                  fragment.selectTray(2);
                  if (fragment.printerManager != null) {
                     fragment.setSpeed(44);
                     fragment.setSpeed(40);

                  } else {
                     return;
                  }
               }
               break;
            // Posted for button 0 with event 0. dismissAlignSheetView first makes the progress bar
            // invisible; without that, showAlignSheetPrintingView's visibility check would skip
            // the restart, its new 20-second Timer and setSpeed(43).
            case 26: //AlignmentError Retry
               fragment.dismissAlignSheetView();

               if (fragment.errorDialog != null) {
                  if (fragment.errorDialogManager != null) {
                     fragment.errorDialogManager.dismissDialog();
                  }
                  fragment.errorDialog = null;
               }
               if (fragment.delayHandler != null) {
                  fragment.delayHandler.removeCallbacksAndMessages(null);
                  fragment.delayHandler = null;
               }
               fragment.showAlignSheetPrintingView(true);
               fragment.setSpeed(43);
               break;
            // Posted for a "CANCELED" message or for the error-dialog cancel path, which has
            // already queued command 42. It closes the error dialog, drops the fallback, returns
            // to the prompt and selects tray 1.
            case 27: //Alignment Cancel
               if (fragment.errorDialog != null) {
                  if (fragment.errorDialogManager != null) {
                     fragment.errorDialogManager.dismissDialog();
                  }
                  fragment.errorDialog = null;
               }
               if (fragment.delayHandler != null) {
                  fragment.delayHandler.removeCallbacksAndMessages(null);
                  fragment.delayHandler = null;
               }
               fragment.dismissAlignSheetView();
               fragment.selectTray(1);
               break;
            // Posted when the path-8 event arrives. It stops every pending timer and post, sets
            // column limit 5, queues subscription commands 45 and 144, and shows the dialog whose
            // OK finishes the activity.
            case 28: //Initial setup cancel
               if (fragment.errorDialog != null) {
                  if (fragment.errorDialogManager != null) {
                     fragment.errorDialogManager.dismissDialog();
                  }
                  fragment.errorDialog = null;
               }
               fragment.cancelTimer();
               if (fragment.delayHandler != null) {
                  fragment.delayHandler.removeCallbacksAndMessages(null);
                  fragment.delayHandler = null;
               }
               AppState.setColumnLimit(5);
               if (fragment.printerManager != null) {
                  fragment.printerManager.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
                  fragment.printerManager.queueSubscriptionCommand(
                     144, 8, fragment.getErrorMessage());
               }
               fragment.showEasySetupCancelEndDialog();

               break;
            // Posted when command 13 fails while the paper size is 2: returns to the prompt with
            // tray 1, then queues subscription command 45 and command 17.
            case 29:
               fragment.selectTray(1);
               fragment.dismissAlignSheetView();

               if (fragment.printerManager != null) {
                  fragment.printerManager.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
                  fragment.printerManager.queueCommand(17, fragment.getErrorMessage());
               }
               break;
            // Posted when command 13 succeeds while the paper size is 2. It stops the 20-second
            // Timer and starts the 60-second fallback only if none is pending, so repeated
            // successes do not push it back, unlike case 22.
            case 30:
               fragment.cancelTimer();
               if (fragment.delayHandler == null) {
                  fragment.delayHandler = new Handler();
                  fragment.delayHandler.postDelayed(
                     new Runnable() {
                        @Override
                        public void run() {

                           EasySetupPrintFragment fragment = (EasySetupPrintFragment) FragmentHandler.this.fragmentRef.get();
                           if (fragment != null) {
                              Message msg = Message.obtain();
                              msg.what = 31;
                              fragment.dispatchMessage(msg);
                           }
                        }
                     }, 60000
                  );
               }
               break;
            // The 60-second fallback fired: it sends setSpeed(44) when a printer manager exists,
            // then skips to scanning.
            case 31:
               if (fragment.printerManager != null) {
                  fragment.setSpeed(44);
               }
               fragment.onSkipAlignment();
               break;
            // The 20-second Timer fired: it selects tray 1 and shows the not-responding dialog,
            // whose OK returns to the prompt.
            case 32:
               fragment.selectTray(1);
               fragment.showPrinterNotResponseDialog();
               break;

            default:
               break;
         }
      }
   }

   /*********************************************************
    * ダイアクトタイマーハンドラー
    * ************************************************************
    */
   private static class DirectTimerHandler extends Handler {

      private WeakReference<MainActivity> activityRef = null;
      private WeakReference<EasySetupPrintFragment> fragmentRef = null;

      DirectTimerHandler(MainActivity activity, EasySetupPrintFragment fragment) {

         activityRef = new WeakReference<MainActivity>(activity);
         fragmentRef = new WeakReference<EasySetupPrintFragment>(fragment);
      }

      @Override
      public void handleMessage(Message msg) {

         MainActivity activity = activityRef.get();
         EasySetupPrintFragment fragment = fragmentRef.get();

         if ((activity == null) || (fragment == null)) {
            return;
         }
         Log2.debug(TAG, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

         switch (msg.what) {
            case 1:
            /*****************************************************
             * ダイレクト接続タイムアウト
             * ***************************************************
             */
               fragment.timeoverDialog = new AlertDialog.Builder(activity)
                  .setTitle(R.string.alert_direct_timeover_title)
                  .setMessage(R.string.alert_direct_timeover_message)
                  .setPositiveButton(
                     activity.getResources().getText(R.string.ok),
                     new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           // The activity is read again at click time, since it may have been
                           // collected while the dialog was open.
                           MainActivity mainActivity = activityRef.get();
                           if (mainActivity != null) {
                              mainActivity.finish();
                           }
                        }
                     }
                  )
                  .show();
               break;
            default:
               break;
         }
      }
   }

   /**
    * Turns DialogController callbacks into messages: a state change posts 3. For a button click
    * with paper size 0, every button posts 5. Otherwise button 0 with event 0 posts 26, button 0
    * with another event and button 1 queue command 42 and post 27, and other buttons are ignored.
    */
   DialogController.ErrorListener errorCallback = new DialogController.ErrorListener() {

      @Override
      public void onStateChanged() {

         Message msg = Message.obtain();
         msg.what = 3;
         dispatchMessage(msg);
      }

      @Override
      public void onButtonClicked(int button, int event) {

         Message msg = Message.obtain();

         if (getPaperSize2() != 0) {
            switch (button) {
               case 0:
                  if (event == 0) {
                     msg.what = 26;
                     dispatchMessage(msg);
                     return;
                  }
                  break;
               case 1:
                  break;
               default:
                  return;
            }

            printerManager.queueCommand(42, getErrorMessage());
            msg.what = 27;
            dispatchMessage(msg);

            return;
         }

         msg.what = 5;
         dispatchMessage(msg);
      }
   };

   /**
    * Only two commands matter: command 20 applies the permission values, then posts 25 for the ink
    * check. Command 13 posts 29 on failure or 30 on success, but only while the paper size is 2;
    * every other case is ignored.
    */
   NpaCommand.NpaCallback printerListener = new NpaCommand.NpaCallback() {
      @Override
      public void onResponse(int command, String[] properties,
                             int[] values, boolean[] results) {
         Message msg;

         if (command == 20) {
            handlePermissions(values);

            msg = Message.obtain();
            msg.what = 25;
            dispatchMessage(msg);
         } else if (command == 13) {
            if (!results[0]) {
               if (getPaperSize2() != 2) {
                  return;
               }
               msg = Message.obtain();
               msg.what = 29;
               dispatchMessage(msg);
            } else {
               if (getPaperSize2() != 2) {
                  return;
               }
               msg = Message.obtain();
               msg.what = 30;
               dispatchMessage(msg);
            }
         }
      }

      @Override
      public void onEvent(String subscribe, String message) {
         Message msg;

         // Subscription paths are mapped to ids: id 5 carries status text for onSubscribeMessage
         // and id 8 signals the initial-setup cancel; other ids are ignored.
         int action = ControlPath.pathToId(subscribe);
         switch (action) {
            case 5:
               if (initialSetupCancelled == true) {
                  return;
               }
               onSubscribeMessage(message);
               break;
            case 8:
               // The flag is set before message 28 is posted, so path-5 messages that arrive
               // before the handler runs are already ignored.
               initialSetupCancelled = true;
               Log2.debug(TAG, "Initial_setup_cancel.");

               msg = Message.obtain();
               msg.what = 28;
               dispatchMessage(msg);
               break;
            default:
               break;
         }

      }

   };

}
