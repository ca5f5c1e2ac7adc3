/*
 * Gives fragments a shared base that forwards UI requests and printer state reads and writes to
 * the hosting MainActivity, logs lifecycle callbacks through a level-gated logger, and tracks
 * whether the fragment is paused. Most forwarding methods first check getMainActivity() and, when
 * the fragment is detached, do nothing or return 0, false or null. The paused flag is set in
 * onPause and cleared in onResume, and navigate, navigateWithBundle and startFragment refuse to
 * move between fragments while it is set. onSaveInstanceState and onResume also toggle AppState's
 * finished flag.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

@SuppressWarnings("unused")
public class BaseFragment extends android.support.v4.app.Fragment {

    /**
     * Log tag for the lifecycle log lines here; subclasses overwrite it in their constructor, as
     * BootFragment does, so the base logs carry the subclass name.
     */
    public String tag = "BaseFragment";
    protected ImageView imageView = null;
    /**
     * True between onPause and onResume; read through isPaused to block fragment navigation while
     * the fragment is not in the foreground.
     */
    protected boolean paused = false;

    /**
     * Writes to android.util.Log only when the message priority is at or above the static
     * logLevel; a suppressed call returns 0 instead of Log's byte count. Example: with logLevel
     * set to Log.WARN (5), debug tests 5 <= 3 and drops the message, while warning and error still
     * write.
     */
    public static class Log2 {
        public static int debug(String tag, String msg) {
            if(logLevel <= Log.DEBUG) return Log.d(tag, msg);
            return 0;
        }

        public static int warning(String tag, String msg) {
            if(logLevel <= Log.WARN) return Log.w(tag, msg);
            return 0;
        }

        public static int error(String tag, String msg) {
            if(logLevel <= Log.ERROR) return Log.e(tag, msg);
            return 0;
        }
    }

    /**
     * Shared by all fragments and read on every Log2 call; the default Log.DEBUG lets debug,
     * warning and error through.
     */
    public static int logLevel = Log.DEBUG;

    protected void setActivityFlag(boolean running) {
        if(this.getMainActivity() == null) return;
        this.getMainActivity().setReady(running);
    }

    /**
     * Casts the host activity, so a fragment on this base hosted by anything other than a
     * MainActivity throws ClassCastException; getActivity is null before attach and after detach,
     * which is what the null checks throughout rely on.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public String getFragmentTag() {
        return tag;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log2.debug(tag, "onActivityResult called.");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log2.debug(tag, "onRequestPermissionsResult called");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log2.debug(tag, "onAttach called.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.debug(tag, "onCreate called.");
    }

    protected void connectToPrinter() {
        if(getMainActivity() == null) return;
        getMainActivity().selectPrinter(getCurrentPrinterIndex());
    }

    public void handlePermissions(int[] grantResults) {
        if(getMainActivity() == null) return;
        getMainActivity().setCounters(grantResults);
    }

    /**
     * Returns false without popping when detached or paused; otherwise returns what
     * MainActivity.popFragments reports for the extras and position.
     */
    protected boolean navigate(Bundle extras, int position) {
        if(getMainActivity() == null) return false;
        if(!isPaused()) return getMainActivity().popFragments(extras, position);
        return false;
    }

    /**
     * A call made while paused returns false and is dropped; nothing here queues it for later.
     */
    protected boolean startFragment(Class<? extends BaseFragment> fragmentClass, Bundle bundle) {
        if(getMainActivity() == null) return false;
        if(!isPaused()) return getMainActivity().pushFragment(fragmentClass, bundle);
        return false;
    }

    /**
     * These four getters read MainActivity's pending values A to D and return 0 when detached, so
     * a detached fragment looks the same as a stored 0.
     */
    public int getPaperSize2() {
        if(getMainActivity() == null) return 0;
        return getMainActivity().getPendingA();
    }

    public int getPaperType2() {
        if(getMainActivity() == null) return 0;
        return getMainActivity().getPendingB();
    }

    public int getDuplex2() {
        if(getMainActivity() == null) return 0;
        return getMainActivity().getPendingC();
    }

    public int getOrientation() {
        if(getMainActivity() == null) return 0;
        return getMainActivity().getPendingD();
    }

    public void reset() {
        if(getMainActivity() == null) return;
        getMainActivity().requestAlignState();

    }

    public int getStatus() {
        if(getMainActivity() == null) return 0;
        return getMainActivity().getAlignState();
    }

    public void cancel() {
        if(getMainActivity() == null) return;
        getMainActivity().requestPrinterStatus();
    }

    public int getProgress() {
        if(getMainActivity() == null) return 0;
        return getMainActivity().getState();
    }

    public void refresh() {
        if(getMainActivity() == null) return;
        getMainActivity().cancelInitialSetup();
    }

    public void stop() {
        if(getMainActivity() == null) return;
        getMainActivity().startAlignment();
    }

    public boolean isReady() {
        if(getMainActivity() == null) return false;
        return getMainActivity().isSubscribed();
    }

    /**
     * Looks up the printer at the shared selected index and returns null when that lookup yields
     * no printer.
     */
    protected String getPrinterName() {
        MainActivity.Printer printer = this.getPrinter(this.getCurrentPrinterIndex());
        if(printer == null) return null;

        return printer.getName();
    }

    /**
     * Builds one name per printer in index order; with no printers it returns a one-element array
     * holding an empty string, not an empty array.
     */
    protected String[] getPrinterNames() {
        int count = this.getMainActivity().getPrinterCount();
        if(count == 0) return new String[] { "" };

        String[] strings = new String[count];

        for(int i = 0; i < count; i++) {
            MainActivity.Printer printer = MainActivity.getPrinter(i);
            strings[i] = printer.getName();
        }

        return strings;
    }

    // icon by ink level; no icon without ink data or for printers without a model
    protected int getBlackInkIcon() {
        MainActivity.Printer printer = this.getPrinter(this.getCurrentPrinterIndex());
        if(printer == null) return 0;
        int counter = this.getInkLevel(0);
        if(!this.hasPaper(0)) return 0;
        int id;

        // The checks run in order, so the no-ink flag wins over any level and the low flag wins
        // over the percentage. Example: level 35 with neither flag passes 20 and stops at 50,
        // giving the mid icon; 80 falls through to full; 15 gives low.
        if (this.isInkNone(0)) id = R.drawable.black_ink_none;
        else if (this.isInkLow(0) || counter <= 20) id = R.drawable.black_ink_low;
        else if (counter <= 50) id = R.drawable.black_ink_mid;
        else if (counter <= 75) id = R.drawable.black_ink_normal;
        else id = R.drawable.black_ink_full;

        if(printer.getModel() != -1) return id;

        return 0;
    }

    /**
     * Same thresholds and order as the black icon, applied to channel 1 with the color drawables,
     * and the same 0 results for a missing printer, missing ink data or model -1.
     */
    protected int getColorInkIcon() {
        MainActivity.Printer printer = this.getPrinter(this.getCurrentPrinterIndex());
        if(printer == null) return 0;
        int counter = this.getInkLevel(1);
        if(!this.hasPaper(1)) return 0;
        int id;
        if (this.isInkNone(1)) id = R.drawable.color_ink_none;
        else if (this.isInkLow(1) || counter <= 20) id = R.drawable.color_ink_low;
        else if (counter <= 50) id = R.drawable.color_ink_mid;
        else if (counter <= 75) id = R.drawable.color_ink_normal;
        else id = R.drawable.color_ink_full;

        if(printer.getModel() != -1) return id;

        return 0;
    }

    public float getScale() {
        return getMainActivity().getFontScale();
    }

    public int getRotation() {
        return getMainActivity().getScreenWidth();
    }

    public boolean showCallView() {
        return getMainActivity() != null ? getMainActivity().clearBackStack() : false;
    }

    /**
     * Works on AppState statically, so it runs even when the fragment has no activity.
     */
    public void showProgress() {
        AppState.clearPendingNames();
    }

    public void startScan() {
        if(getMainActivity() == null) return;
        getMainActivity().setStartModeIcon();
    }

    public void stopScan() {
        if(getMainActivity() == null) return;
        getMainActivity().restoreStartMode();
    }

    public String getErrorMessage() {
        if(getMainActivity() == null) return null;
        return getMainActivity().getPrinterIp();
    }

    public int getPageCount() {
        if(getMainActivity() == null) return 0;
        return getMainActivity().getPrinterKind();
    }

    public void clearError() {
        if(getMainActivity() != null) {
            getMainActivity().clearPrinters();
        }
    }

    public int getItemCount() {
        if(getMainActivity() == null) return 0;
        return this.getMainActivity().getPrinterCount();
    }

    /**
     * Static on MainActivity, so it needs no attached activity and all fragments see the same
     * selection.
     */
    public int getCurrentPrinterIndex() {
        return MainActivity.getSelectedPrinterIndex();
    }

    public boolean isBusy() {
        if(getMainActivity() == null) return false;
        return getMainActivity().isBusy();
    }

    /**
     * The error dialog's Exit button: ends the app.
     */
    public void refreshStatus() {
        if(getMainActivity() == null) return;
        getMainActivity().finishActivity();
    }

    public void closeDevice() {
        if(getMainActivity() == null) return;
        getMainActivity().resetDirectTimer();
    }

    public void showMessage(String message) {
        if(getMainActivity() == null) return;
        getMainActivity().setPrinterIp(message);
    }

    public void setLoading(boolean enabled) {
        if(getMainActivity() == null) return;
        getMainActivity().setBusy(enabled);
    }

    /**
     * getPrinterName and the ink icon methods treat a null result from this lookup as no printer.
     */
    public MainActivity.Printer getPrinter(int index) {
        return MainActivity.getPrinter(index);
    }

    protected boolean navigateWithBundle(Bundle extras) {
        if(getMainActivity() == null) return false;
        if(!isPaused()) return getMainActivity().popFragment(extras);
        return false;
    }

    /**
     * The ink accessors below take a channel index, 0 for black and 1 for color as the icon
     * methods use them, and return 0 or false when detached.
     */
    public int getInkLevel(int color) {
        if(getMainActivity() == null) return 0;
        return getMainActivity().getInkLevel(color);
    }

    public boolean hasPaper(int color) {
        if(getMainActivity() == null) return false;
        return getMainActivity().getInkPresent(color);
    }

    public boolean isInkLow(int color) {
        if(getMainActivity() == null) return false;
        return getMainActivity().getStatusFlag(color);
    }

    public boolean isInkNone(int color) {
        if(getMainActivity() == null) return false;
        return getMainActivity().getInkWarning(color);
    }

    /**
     * Reads MainActivity.getCounter, a separate value from getInkLevel, which the icon methods use
     * instead.
     */
    public int getInkPercent(int color) {
        if(getMainActivity() == null) return 0;
        return getMainActivity().getCounter(color);
    }

    public void setProgressBar(boolean enabled) {
        if(getMainActivity() == null) return;
        getMainActivity().setKeepScreenOn(enabled);
    }

    /**
     * Writes pending A, which getPaperSize2 reads back; setCopies and setMode likewise write
     * pending B and C, read by getPaperType2 and getDuplex2.
     */
    public void selectTray(int index) {
        if(getMainActivity() == null) return;
        getMainActivity().setPendingA(index);
    }

    public void setPrinting(boolean enabled) {
        if(getMainActivity() == null) return;
        getMainActivity().setSubscribed(enabled);
    }

    public void setSpeed(int speed) {
        if(getMainActivity() == null) return;
        getMainActivity().sendAlertCommand(speed);
    }

    public void setEnabledState(boolean enabled) {
        if(getMainActivity() == null) return;
        getMainActivity().setPrintServiceEnabled(enabled);
    }

    public void setCopies(int value) {
        if(getMainActivity() == null) return;
        getMainActivity().setPendingB(value);
    }

    public void setMode(int value) {
        if(getMainActivity() == null) return;
        getMainActivity().setPendingC(value);
    }

    /**
     * Writes MainActivity's state, the value getProgress reads back.
     */
    public void setQuality(int value) {
        if(getMainActivity() == null) return;
        getMainActivity().setState(value);
    }

    private boolean isPaused() {
        return this.paused;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log2.debug(tag, "onDetach called.");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log2.debug(tag, "onActivityCreated called.");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log2.debug(tag, "onStart called.");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MainActivity.Logger.debug(tag, "onSaveInstanceState called");
        // Marks AppState finished once the state is saved; onResume clears the mark when the
        // fragment returns.
        AppState.setFinished(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log2.debug(tag, "onStop called.");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log2.debug(tag, "onDestroyView called.");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug(tag, "onResume called.");
        // Clearing the flag here re-enables navigate, navigateWithBundle and startFragment.
        this.paused = false;
        AppState.setFinished(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(tag, "onPause called.");
        this.paused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(tag, "onDestroy called.");
    }

}
