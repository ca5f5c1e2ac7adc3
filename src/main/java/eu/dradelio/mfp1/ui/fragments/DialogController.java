/*
 * A single shared controller runs the printer alert dialog. It keeps a numeric state, fills the
 * dialog's title, message, image and three buttons from that state, and reports state changes and
 * button presses to an ErrorListener. handleAlert and handleWarning match an incoming (location,
 * fixId, code) triple against PrinterAlerts tables, restricted to the pair given to setFilter;
 * showInkError and setState change the state directly. bindViews must run before refresh or
 * showDialog, because updateView writes to the bound views without checking them. dismissDialog
 * closes the dialog and releases its animation but leaves the state as it is.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import logging.Logger;
import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AlertRegistry;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.core.PrinterAlerts;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.JobOptions;
import eu.dradelio.mfp1.ui.components.PrintJob;

import java.util.ArrayList;

public class DialogController {

    final String tag = "ErrorFragment";
    /**
     * Created by the first getInstance call; any context passed to later calls is ignored.
     */
    private static DialogController instance = null;

    private Context context = null;

    AlertDialog dialog = null;
    /**
     * The triple of the printer alert now shown, stored by handleAlert and reset to zeros when it
     * receives an all-zero triple; isCurrentAlert and the special cases in updateView compare
     * against it.
     */
    private int location = 0;
    private int fixId = 0;
    private int alertCode = 0;
    /**
     * Resource ids for the current alert, where 0 means none. When backgroundRes is non-zero it
     * wins over imageRes, and it is cast to AnimationDrawable, so it must name an animated
     * drawable.
     */
    private int titleRes = 0;
    private int messageRes = 0;
    private int imageRes = 0;
    private int backgroundRes = 0;
    /**
     * Every table lookup requires an entry's low and high codes to equal this pair, so no entry
     * matches until setFilter supplies the values those entries carry, unless an entry has 0 for
     * both.
     */
    private int filterLocation = 0;
    private int filterFixId = 0;
    private MainActivity.Printer printer = null;

    private LinearLayout errorLayout = null;
    private TextView titleView = null;
    /**
     * Raw title size in pixels, read once from the layout so that zooming always scales from the
     * same base.
     */
    private float titleTextSize = 0;
    private ImageView imageView = null;
    private Button okButton = null;
    private Button exitButton = null;
    private Button searchButton = null;
    private TextView messageView = null;

    /**
     * 0 means no alert, 1 to 3 and 100 are registry alerts, 10 is a printer alert from
     * handleAlert, 11 is an ink error, and any other value shows the generic error screen.
     */
    private int state = 0;
    private int previousState = 0;

    private AlertDialog alertDialog = null;

    /**
     * The last animation started by updateView, kept so dismissDialog can stop it.
     */
    private AnimationDrawable animation = null;

    int pendingWarning = 0;
    boolean ready = false;
    Thread worker = null;

    /**
     * Set by showInkError and read only in state 11.
     */
    private int inkErrorTitleRes = 0;
    private int inkErrorType = 0;

    public PrinterAlerts alertManager = null;
    public AlertRegistry errorManager = null;

    public ErrorListener listener = null;

    /**
     * Handles both the OK and the search buttons. It reads the state, clears it to 0, then reports
     * button id 0 with the state read before clearing, so it expects a listener to be set.
     */
    View.OnClickListener okClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int errorCode = getState();

                    if (AppState.isGrayscale()) {
                        PrinterAlerts.getAlerts();

                        if (listener != null) {
                            // In grayscale mode, alert 1/1/5 in state 10 is the case where
                            // updateView shows search and exit in place of OK; pressing search
                            // then reports error 0 rather than 10.
                            if (errorCode == 0x0A) {
                                if (location == 0x01 && fixId == 0x01 && alertCode == 0x05) {
                                    errorCode = 0;
                                }
                            }
                        }
                    }

                    // Clearing first means onStateChanged runs before onButtonClicked whenever the
                    // state was non-zero.
                    setState(0);

                    listener.onButtonClicked(0, errorCode);
                }
            };

    /**
     * Reports button id 1 with the state from before it is cleared; it does nothing without a
     * listener.
     */
    View.OnClickListener exitClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int errorCode = getState();
                        setState(0);

                        listener.onButtonClicked(1, errorCode);
                    }
                }
            };

    /**
     * A null context leaves the field null; reset then resets the counters and fetches the two
     * manager singletons.
     */
    DialogController(Context context) {
        if (context != null) {
            this.context = context;
        }
        reset();
    }

    public static DialogController getInstance() {
        return getInstance(null);
    }

    public static DialogController getInstance(Context context) {
        if (instance == null) {
            instance = new DialogController(context);
        }
        return instance;
    }

    /**
     * Sets every view from the current state and refreshes the selected printer first, because the
     * paper-mismatch branch reads its model index.
     */
    private void updateView() {
        Logger.log(tag, "errorCode : " + getState());

        printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());

        switch (getState()) {
            case 0:
                {
                    titleView.setText("");
                    imageView.setImageDrawable(null);

                    okButton.setVisibility(View.VISIBLE);
                    exitButton.setVisibility(View.INVISIBLE);
                    searchButton.setVisibility(View.INVISIBLE);
                }
                break;

            case 1:
            case 2:
            case 3:
            case 100:
                {
                    // States 1, 2, 3 and 100 are looked up by id in AlertRegistry; if nothing is
                    // found, this branch leaves all views as they were.
                    AlertRegistry.AlertInfo alert = AlertRegistry.findById(getState());
                    if (alert != null) {
                        titleRes = alert.getTitleRes();
                        messageRes = alert.getMessageRes();
                        // Here the registry's secondary resource becomes the static image and its
                        // icon becomes the animated background.
                        imageRes = alert.getSecondaryRes();
                        backgroundRes = alert.getIconRes();

                        titleView.setText(titleRes);
                        messageView.setText(messageRes);

                        // An animated background takes precedence: the static image is cleared so
                        // the animation shows, and the message is recoloured for that layout.
                        if (backgroundRes != 0) {
                            messageView.setTextColor(AppUtils.getColor(R.color.brand_70_white));
                            imageView.setImageDrawable(null);
                            imageView.setBackgroundResource(backgroundRes);
                            animation = (AnimationDrawable) imageView.getBackground();
                            animation.start();
                        } else if (imageRes != 0) {
                            imageView.setBackground(null);
                            imageView.setImageResource(imageRes);
                        } else {
                            imageView.setImageDrawable(null);
                        }

                        okButton.setText(R.string.ok);
                        exitButton.setText(R.string.app_exit);
                        searchButton.setText(R.string.searchBtn);

                        // Only state 1 offers exit and search; the other registry states show just
                        // OK.
                        if (getState() == 1) {
                            okButton.setVisibility(View.INVISIBLE);
                            exitButton.setVisibility(View.VISIBLE);
                            searchButton.setVisibility(View.VISIBLE);

                        } else {
                            okButton.setVisibility(View.VISIBLE);
                            exitButton.setVisibility(View.INVISIBLE);
                            searchButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                break;

            case 10:
                {
                    // Uses the ids that handleAlert copied from the matched alert; a messageRes of
                    // 0 clears the message text.
                    titleView.setText(titleRes);
                    if (messageRes != 0) messageView.setText(messageRes);
                    else messageView.setText(null);

                    if (backgroundRes != 0) {
                        messageView.setTextColor(AppUtils.getColor(R.color.brand_70_white));
                        imageView.setImageDrawable(null);
                        imageView.setBackgroundResource(backgroundRes);
                        animation = (AnimationDrawable) imageView.getBackground();
                        animation.start();
                    } else if (imageRes != 0) {
                        imageView.setBackground(null);
                        imageView.setImageResource(imageRes);
                    } else {
                        imageView.setImageDrawable(null);
                    }

                    if (AppState.isGrayscale()) {
                        okButton.setText(R.string.ok);
                        exitButton.setText(R.string.cancel);
                        searchButton.setText(R.string.ok);

                        // For alert 1/1/5 the exit button reads Cancel and the search button reads
                        // OK. Since search shares the OK listener, both OK labels give the same
                        // handling.
                        if (!(location == 0x01 && fixId == 0x01 && alertCode == 0x05)) {
                            okButton.setVisibility(View.VISIBLE);
                            exitButton.setVisibility(View.INVISIBLE);
                            searchButton.setVisibility(View.INVISIBLE);
                        } else {
                            okButton.setVisibility(View.INVISIBLE);
                            exitButton.setVisibility(View.VISIBLE);
                            searchButton.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // Paper mismatch warnings, location 0x0B with fixId 1 or 2 and code 0x62,
                        // get a message that compares the job's paper with the printer's paper.
                        if ((location == 0x0B && fixId == 0x01 && alertCode == 0x62)
                                || (location == 0x0B && fixId == 0x02 && alertCode == 0x62)) {

                            PrintJob printJob = PrintJob.getInstance();
                            JobOptions jobOptions = null;
                            boolean boolAPAvailable = false;
                            // The detailed message needs the ready job's options; without them a
                            // fixed text is chosen by fixId, where 1 gives the size text and any
                            // other value gives the type text.
                            if (printJob != null) jobOptions = printJob.getReadyPrinter();

                            if (jobOptions != null) {
                                boolAPAvailable = true;
                            }

                            if (boolAPAvailable == true) {
                                // The model index of the selected printer chooses which name lists
                                // index the job and printer settings.
                                int modelIndex = printer.getPrinterIndexInfo();
                                ArrayList<String> sizeList =
                                        PrintSettings.getInstance()
                                                .paperSizeResourceNamesForModel(modelIndex);
                                ArrayList<String> typeList =
                                        PrintSettings.getInstance()
                                                .paperTypeNamesForModel(modelIndex);
                                ArrayList<String> docPaperWidthList =
                                        PrintSettings.getInstance()
                                                .docPaperLabelsForModel(modelIndex);
                                ArrayList<String> docPaperHeightList =
                                        PrintSettings.getInstance()
                                                .scanPaperNamesForModel(modelIndex);
                                int paperWidth = AppState.getPaperWidth();
                                int paperHeight = AppState.getPaperHeight();

                                // Dropping the first size name shifts the job's size index by one.
                                // For example, a job size index of 0 shows what was entry 1 of the
                                // model's list.
                                sizeList.remove(0);

                                // messageRes must be a format string taking four arguments: the
                                // job's size and type, then the printer's paper size and type (the
                                // indexes that response 22 set), in that order. An index past the
                                // end of any list throws.
                                String str =
                                        AppState.getMainActivity()
                                                .getResources()
                                                .getString(
                                                        messageRes,
                                                        sizeList.get(jobOptions.getPaperSizeIndex()),
                                                        typeList.get(jobOptions.getPaperTypeIndex()),
                                                        docPaperWidthList.get(paperWidth),
                                                        docPaperHeightList.get(paperHeight));
                                messageView.setText(str);
                                messageView.setGravity(Gravity.LEFT);

                            } else {
                                // With fixId 1 the text says no size setting is available;
                                // otherwise it says no type setting is available.
                                if (fixId == 0x01) {
                                    messageView.setText(
                                            R.string
                                                    .printer_alert_paper_warning_size_message_no_setting);
                                } else {
                                    messageView.setText(
                                            R.string
                                                    .printer_alert_paper_warning_type_message_no_setting);
                                }
                                messageView.setGravity(Gravity.LEFT);
                            }

                            okButton.setText(R.string.close);
                        } else {
                            // Alert 1/1/0x1F labels its only button Close; other non-paper printer
                            // alerts use OK.
                            if ((location == 0x01 && fixId == 0x01 && alertCode == 0x1F)) {
                                okButton.setText(R.string.close);
                            } else {
                                okButton.setText(R.string.ok);
                            }
                        }

                        okButton.setVisibility(View.VISIBLE);
                        exitButton.setVisibility(View.INVISIBLE);
                        searchButton.setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case 11:
                {
                    // Ink types 1, 2 and 3 select the colour, black and both-ink images. Any other
                    // value leaves title, message and image as they were. The OK button is always
                    // shown.
                    if (inkErrorType == 1) {
                        titleView.setText(inkErrorTitleRes);
                        messageView.setText(R.string.easysetup_alert_clInk_error_message);
                        messageView.setTextColor(AppUtils.getColor(R.color.brand_70_white));
                        imageView.setImageDrawable(null);
                        imageView.setBackgroundResource(R.drawable.error_color_ink_empty);
                        animation = (AnimationDrawable) imageView.getBackground();
                        animation.start();

                    } else if (inkErrorType == 2) {
                        titleView.setText(inkErrorTitleRes);
                        messageView.setText(R.string.easysetup_alert_bkInk_error_message);
                        messageView.setTextColor(AppUtils.getColor(R.color.brand_70_white));
                        imageView.setImageDrawable(null);
                        imageView.setBackgroundResource(R.drawable.error_black_ink_empty);
                        animation = (AnimationDrawable) imageView.getBackground();
                        animation.start();

                    } else if (inkErrorType == 3) {
                        titleView.setText(inkErrorTitleRes);
                        messageView.setText(R.string.easysetup_alert_Ink_error_message);
                        messageView.setTextColor(AppUtils.getColor(R.color.brand_70_white));
                        imageView.setImageDrawable(null);
                        imageView.setBackgroundResource(R.drawable.error_both_ink_empty);
                        animation = (AnimationDrawable) imageView.getBackground();
                        animation.start();
                    }
                    okButton.setText(R.string.ok);

                    okButton.setVisibility(View.VISIBLE);
                    exitButton.setVisibility(View.INVISIBLE);
                    searchButton.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                {
                    // Unknown states get a generic title and a blank image; the message text is
                    // left untouched.
                    titleView.setText(R.string.errorStr);
                    imageView.setBackground(null);
                    imageView.setImageResource(R.drawable.error_blank);

                    okButton.setVisibility(View.VISIBLE);
                    exitButton.setVisibility(View.INVISIBLE);
                    searchButton.setVisibility(View.INVISIBLE);
                }
                break;
        }

        // Hidden buttons get empty text so that stale labels do not linger for the next state.
        if (okButton.getVisibility() != View.VISIBLE) {
            okButton.setText("");
        }
        if (exitButton.getVisibility() != View.VISIBLE) {
            exitButton.setText("");
        }
        if (searchButton.getVisibility() != View.VISIBLE) {
            searchButton.setText("");
        }

        // The zoom is applied to the layout size captured in bindViews, so refreshes do not
        // compound it.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * AppState.getZoom());
        titleView.setGravity(Gravity.CENTER);
    }

    /**
     * Looks up the dialog's views in the inflated layout, records the base title size and attaches
     * the click handlers, and returns the same view. Search shares the OK handler, so both report
     * button id 0.
     */
    public View bindViews(View view) {
        errorLayout = (LinearLayout) view.findViewById(R.id.errorLayout);

        titleView = (TextView) view.findViewById(R.id.errorTitle);
        titleTextSize = titleView.getTextSize();
        imageView = (ImageView) view.findViewById(R.id.errorImage);
        messageView = (TextView) view.findViewById(R.id.errorMessage);

        okButton = (Button) view.findViewById(R.id.errorOkBtn);
        okButton.setOnClickListener(okClickListener);

        exitButton = (Button) view.findViewById(R.id.bt_err_exit_btn);
        exitButton.setOnClickListener(exitClickListener);

        searchButton = (Button) view.findViewById(R.id.bt_err_search_btn);
        searchButton.setOnClickListener(okClickListener);

        // Sets the default message colour and the error background; later states may recolour the
        // message.
        messageView.setTextColor(
                AppState.getMainActivity().getResources().getColor(R.color.brand_70_white));
        errorLayout.setBackgroundColor(
                AppState.getMainActivity().getResources().getColor(R.color.error_background));

        return view;
    }

    /**
     * Notifies only on an actual change, and never when the new state is 11. For example,
     * showInkError moves to 11 silently, but a later change from 11 to 0 does notify.
     */
    public void setState(int errorCode) {
        if (state != errorCode) {
            state = errorCode;
            if (listener != null) {
                if (state != 11) {
                    listener.onStateChanged();
                }
            }
        }
    }

    /**
     * Stores the pair that every table lookup in handleAlert, containsAlert and handleWarning must
     * match.
     */
    public void setFilter(int location, int fixId) {
        filterLocation = location;
        filterFixId = fixId;
    }

    /**
     * Refreshes the views before showing so the dialog opens with the current state. The dialog is
     * made non-cancelable, so only the buttons close it. A null argument clears the stored dialog
     * and shows nothing.
     */
    public void showDialog(AlertDialog dialog) {
        alertDialog = dialog;
        if (dialog != null) {
            refresh();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    public void setListener(ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the same filtered linear match as handleAlert but changes no state; it is true on the
     * first entry that matches the filter pair and the triple.
     */
    public boolean containsAlert(int location, int fixId, int code) {
        ArrayList<PrinterAlerts.Alert> alerts = PrinterAlerts.getAlerts();
        for (int i = 0; i < alerts.size(); i += 1) {
            if (alerts.get(i).getCodeLow() == filterLocation
                    && alerts.get(i).getCodeHigh() == filterFixId
                    && alerts.get(i).getGroup() == location
                    && alerts.get(i).getKind() == fixId
                    && alerts.get(i).getSubcode() == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets only the state, ready flag and pending count, and fetches the managers; the stored
     * alert triple and resource ids remain.
     */
    public void reset() {
        state = 0;
        ready = false;
        pendingWarning = 0;
        alertManager = PrinterAlerts.getInstance();
        errorManager = AlertRegistry.getInstance();
    }

    /**
     * Goes through setState, so moving into state 11 triggers no onStateChanged callback.
     */
    public void showInkError(int title, int code) {
        inkErrorTitleRes = title;
        inkErrorType = code;
        setState(11);
    }

    /**
     * True when the triple equals the alert stored by the last matching handleAlert call.
     */
    public boolean isCurrentAlert(int location, int fixId, int result) {
        return (this.location == location && this.fixId == fixId && this.alertCode == result);
    }

    /**
     * For alert 0x0A/1/1 it first queues command 17 and then command 7 to the printer's address.
     * It then stops the animation, clears the image, and dismisses and drops the dialog, so a
     * second call does nothing.
     */
    public void dismissDialog() {
        if (alertDialog != null) {
            if (isCurrentAlert(0x0A, 0x01, 0x01)) {
                NpaCommand npa = NpaCommand.getInstance();
                npa.queueCommand(17, AppState.getMainActivity().getPrinterIp());
                npa.queueCommand(7, AppState.getMainActivity().getPrinterIp());
            }

            if (animation != null) {
                animation.stop();
                animation = null;
            }
            if (imageView != null) {
                imageView.setBackground(null);
                imageView.setImageDrawable(null);
                imageView.destroyDrawingCache();
            }
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            System.gc();
            alertDialog = null;
        }
    }

    /**
     * A duplicate of the shown alert is ignored only while the dialog is actually showing.
     * Otherwise the first filtered table match is stored and moves the state to 10. An all-zero
     * triple clears the alert, and any other unmatched triple changes nothing.
     */
    public void handleAlert(int location, int fixId, int alertCode) {
        ArrayList<PrinterAlerts.Alert> alerts = PrinterAlerts.getAlerts();

        printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());

        if (isCurrentAlert(location, fixId, alertCode)) {
            if (alertDialog != null && alertDialog.isShowing()) {
                Logger.log(tag, "This AlertCode is now displayed.--> Exit");
                return;
            }
        }

        for (int i = 0; i < alerts.size(); i += 1) {
            if (alerts.get(i).getCodeLow() == filterLocation
                    && alerts.get(i).getCodeHigh() == filterFixId
                    && alerts.get(i).getGroup() == location
                    && alerts.get(i).getKind() == fixId
                    && alerts.get(i).getSubcode() == alertCode) {

                // In grayscale mode alert 3/1/0x15 is dropped without changing the state.
                if (AppState.isGrayscale()) {
                    if ((alerts.get(i).getGroup() == 0x03)
                            && (alerts.get(i).getKind() == 0x01)
                            && (alerts.get(i).getSubcode() == 0x15)) {
                        return;
                    }
                }

                Logger.log(tag, "Alert receive");
                Logger.log(tag, "Location : " + location);
                Logger.log(tag, "FixID : " + fixId);
                Logger.log(tag, "AlertCode : " + alertCode);

                this.location = location;
                this.fixId = fixId;
                this.alertCode = alertCode;
                titleRes = alerts.get(i).getTitleRes();
                messageRes = alerts.get(i).getMessageRes();
                // Here the alert's icon becomes the static image and its secondary icon becomes
                // the animated background.
                imageRes = alerts.get(i).getIconRes();
                backgroundRes = alerts.get(i).getSecondaryIconRes();
                // Writing the field directly skips setState's change check, so the listener is
                // notified even when the state was already 10.
                state = 10;

                if (listener != null) {
                    listener.onStateChanged();
                }
                return;
            }
        }
        // An all-zero triple reports that the printer has no alert.
        if (location == 0x00 && fixId == 0x00 && alertCode == 0x00) {
            {
                // Alert 1/1/0x1F stays up while the selected printer is unavailable; in every
                // other case the stored alert is cleared and the state returns to 0 with a
                // notification.
                if (printer != null
                        && printer.isAvailable() == false
                        && this.location == 0x01
                        && this.fixId == 0x01
                        && this.alertCode == 0x1F) {

                    Logger.log(tag, "Pending to dismiss AlertWinow.");
                } else {
                    Logger.log(tag, "Make to dismiss AlertWinow by clear AlertCode.");
                    this.location = 0x00;
                    this.fixId = 0x00;
                    this.alertCode = 0x00;
                    state = 0;
                    if (listener != null) {
                        listener.onStateChanged();
                    }
                }
            }
        }
    }

    public void refresh() {
        updateView();
    }

    /**
     * Every filtered rule that matches, not just the first, pushes a pair of disable and enable
     * flags to the main activity. The return value is the dismissible flag of the last matching
     * rule, or false when none match.
     */
    public boolean handleWarning(int location, int fixId, int alertCode) {
        PrinterAlerts.ErrorRule[] rules = alertManager.getRules();
        boolean dismissible = false;

        for (int i = 0; i < rules.length; i += 1) {
            if (rules[i].getCodeLow() == filterLocation
                    && rules[i].getCodeHigh() == filterFixId
                    && rules[i].getGroup() == location
                    && rules[i].getKind() == fixId
                    && rules[i].getSubcode() == alertCode) {

                boolean[] disable = new boolean[2];
                boolean[] enable = new boolean[2];

                disable[0] = false;
                disable[1] = false;
                enable[0] = false;
                enable[1] = false;

                dismissible = rules[i].isDismissable();

                Logger.log(tag, "Warning receive");
                Logger.log(tag, "Location : " + location);
                Logger.log(tag, "FixID : " + fixId);
                Logger.log(tag, "AlertCode : " + alertCode);

                // Levels act as bit masks: 1 and 2 enable one flag each, 3 enables both, 4 and 8
                // disable one flag each, and 0x0C disables both. Any other level sends all flags
                // as false.
                switch (rules[i].getLevel()) {
                    case 0x01:
                        enable[0] = true;
                        break;
                    case 0x02:
                        enable[1] = true;
                        break;
                    case 0x03:
                        enable[0] = true;
                        enable[1] = true;
                        break;
                    case 0x04:
                        disable[0] = true;
                        break;
                    case 0x08:
                        disable[1] = true;
                        break;
                    case 0x0C:
                        disable[0] = true;
                        disable[1] = true;
                        break;
                }
                MainActivity main = AppState.getMainActivity();
                main.setStatusFlags(disable, enable);
            }
        }

        return dismissible;
    }

    public int getState() {
        return state;
    }

    /**
     * onButtonClicked receives button id 0 for OK or search and 1 for exit, with the state held
     * before the press, or 0 in the grayscale 1/1/5 case.
     */
    public interface ErrorListener {
        void onStateChanged();

        void onButtonClicked(int id, int error);
    }
}
