/*
 * Hosts the app's single screen: fragments are swapped into R.id.frame_main by pushFragment and
 * popFragment, and a list of fragment classes mirrors what is shown. Printers found by
 * MdnsSearcher reach nsdCallback, which adds them to the static printers list through addPrinter.
 * selectPrinter then picks one, resets the shared status arrays and queues a run of numbered
 * commands on the NpaCommand singleton for its IP. Replies come back through printerCallback,
 * which writes ink levels, counters, pending flags and setup state into static fields that
 * fragments read through the getters. onCreate wires up the idle timer, ping monitor, command
 * queue and receivers; onDestroy sends closing commands, waits for them and releases the same
 * singletons.
 */
package eu.dradelio.mfp1.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.npa.ConnectModel;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.DropboxManager;
import eu.dradelio.mfp1.npa.MdnsSearcher;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.NpaCommand.NpaCallback;
import eu.dradelio.mfp1.npa.PingMonitor;
import eu.dradelio.mfp1.npa.SearchPrinter;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.components.AlertTrayDoorManager;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.FiveStarVoteManager;
import eu.dradelio.mfp1.ui.components.PrintJobStorage;
import eu.dradelio.mfp1.ui.fragments.BaseFragment;
import eu.dradelio.mfp1.ui.fragments.BootFragment;
import eu.dradelio.mfp1.ui.fragments.DialogController;
import eu.dradelio.mfp1.ui.fragments.HomeFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The static fields below are shared by every instance and outlive a destroyed activity within the
 * process. onCreate resets the printer list and the status arrays, so values read before that
 * belong to the previous instance.
 */
public class MainActivity extends FragmentActivity {
    private static boolean launched;

    public static String TAG = MainActivity.class.getSimpleName();

    /**
     * A thin gate over android.util.Log: a message is written only when logLevel is at or below
     * its priority, and 0 is returned when it is filtered. With logLevel at Log.DEBUG (3) both
     * methods write; raising it to Log.ERROR (6) silences debug and keeps error.
     */
    public static class Logger {

        public static int debug(String tag, String msg) {
            if (logLevel <= Log.DEBUG) {
                return Log.d(tag, msg);
            }
            return 0;
        }

        public static int error(String tag, String msg) {
            if (logLevel <= Log.ERROR) {
                return Log.e(tag, msg);
            }
            return 0;
        }

    }

    /**
     * Logger reads this on every call, so a change takes effect with the next message.
     */
    public static int logLevel = Log.DEBUG;

    /**
     * Discovered printers. The list is null until addPrinter first runs and is set back to null by
     * clearPrinters, so every reader checks for null before using the size. Entries are unique by
     * ip, because addPrinter updates an existing entry instead of appending when the ip is already
     * listed.
     */
    static ArrayList<Printer> printers;

    /**
     * Index into printers of the printer chosen by selectPrinter; -1 means none. clearPrinters
     * does not reset it, and getPrinter's range checks turn a stale index into null.
     */
    public static int selectedIndex = -1;

    /**
     * Returns -1 when the list is null or empty, and otherwise selectedIndex as stored, which may
     * still be -1 or out of range. Callers pass the result to getPrinter, which returns null in
     * both of those cases.
     */
    static public int getSelectedPrinterIndex() {
        if (printers == null) return -1;
        if (printers.isEmpty()) return -1;
        else return selectedIndex;
    }

    /**
     * Two-slot status arrays indexed 0 and 1. setInkLevels, setStatusFlags and setCounters fill
     * them from printer replies, copying exactly as many entries as these arrays hold, so each
     * reply array must have at least two entries. inkPresent starts true here, but
     * resetPrinterState sets it to false.
     */
    public static int[] inkLevels = {100, 100};
    public static boolean[] inkPresent = {true, true};
    public static boolean[] inkWarnings = {false, false};

    public static boolean[] statusFlags = {false, false};
    /**
     * Filled from reply 20 through setCounters. getCounter indexes it directly, so only 0 and 1
     * are valid.
     */
    public static int[] counters = {0, 0};

    /**
     * Flags set from reply 12 in onResponse and cleared by sendAlertCommand; fragments poll them
     * through the getters. The setters assign through this, which in Java still writes the one
     * shared static field.
     */
    public static int pendingA = 0;
    public static int pendingB = 0;
    public static int pendingC = 0;
    public static int pendingD = 0;
    public static int pendingE = 0;

    public static boolean flag = false;

    /**
     * Tells setFirmwareVersion how to treat the next reply 21: 1 stores it as firmware text, 2
     * parses it as the maximum copy count and 3 discards it. Each branch resets the value to 0, so
     * a setting consumes exactly one reply.
     */
    public static int fwQueryState = 0;

    /**
     * Setup progress. startAlignment sets 1, and selectPrinter sets 4 before command 145, or 0 for
     * printers that need no setup. Reply 27 moves 4 to 5 or 0 and any other value to 3 or 2, and
     * cancelInitialSetup returns it to 0. sendExitCommands queues the setup-cancel commands only
     * while it is non-zero.
     */
    public static int state = 0;
    /**
     * Set to 1 when requestAlignState queues command 50, and to 2 when reply 20 delivers the
     * counters.
     */
    public static int alignState = 0;
    public static int stepState = 0;
    /**
     * Drives handleParseResult. At 1, the next reply 26 is split into three settings and command
     * 117 is queued. At 2, the following reply is stored whole. The value then returns to 0.
     */
    public static int parseState = 0;

    /**
     * Classes of the fragments shown in frame_main, oldest first; the last entry is the one on
     * screen. Every push and pop method locks on this list, so it must exist, and onCreate creates
     * it before restoreHomeFragment pushes the first fragment.
     */
    private LinkedList<Class<? extends BaseFragment>> backStack;
    private LinkedList<Class<? extends BaseFragment>> forwardStack;

    private FrameLayout frameFront;
    /**
     * Obtained in onCreate. Every key and touch dispatch calls requestReset on it, so its timeout
     * measures time without input.
     */
    private DirectTimer directTimer;

    /**
     * onActivityResult sets this for request codes it does not forward. restoreHomeFragment then
     * skips pushing BootFragment once and clears it, and onDestroy clears it as well.
     */
    private boolean skipBack = false;
    /**
     * While true, onStart reselects the current printer, which restarts the command queue and
     * resends the whole selection sequence. setReady(false) suppresses that until it is set true
     * again.
     */
    private boolean ready = true;

    private boolean skipInit = false;
    /**
     * How the activity was launched: 0 for the launcher icon and for view or share intents, 1 for
     * NFC NDEF discovery, and 2 only through setStartModeQr. savedStartMode keeps the value chosen
     * at launch so that restoreStartMode can undo later changes.
     */
    private int startMode = 0;
    private int savedStartMode = 0;

    private int reconnectRetry = 0;

    private String printerIp = "0.0.0.0";
    private int printerPort = 9100;

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    private String ssidA = null;
    /**
     * The network name that the Wi-Fi watch tries to keep connected. While it is null,
     * isSsidBConnected never matches and the watch handler starts no reconnect.
     */
    private String ssidB = null;

    /**
     * Created in onCreate. Message 0 triggers one check of the target network.
     */
    private WifiWatchHandler wifiWatchHandler = null;
    private BroadcastReceiver wifiReceiver = null;

    /**
     * The watch handler starts a new reconnect loop only while this is null. finishReconnect asks
     * the running loop to stop and clears the field.
     */
    private ReconnectThread reconnectThread = null;

    public void setSsidB(String ssidB) {
        this.ssidB = ssidB;
    }

    /**
     * Fetched again from WifiNetwork.getInstance in selectPrinter and onDestroy. selectPrinter
     * queues command 4 with its SSID.
     */
    WifiNetwork wifiNetwork = null;
    private SearchPrinter searchPrinter = null;

    MdnsSearcher mdnsSearcher = null;

    /**
     * Assigned after the timeout listener that reads it is registered, and before startTimer is
     * called.
     */
    private DirectTimerHandler directTimerHandler = null;
    /**
     * Shared DialogController that receives the alerts from reply 1, state 3 after five ping
     * failures, and the filter chosen in selectPrinter.
     */
    private DialogController errorFragment = null;
    private PingMonitor pingMonitor = null;
    private int fragmentTick = 0;

    private DropboxManager dropboxConnector = null;
    private FiveStarVoteManager voteManager = null;
    private AlertTrayDoorManager alertTrayDoorManager = null;

    /**
     * Mirrors FLAG_KEEP_SCREEN_ON as last set by setKeepScreenOn. onDestroy also clears the window
     * flag directly.
     */
    public boolean keepScreenOn = false;

    /**
     * Printer Class
     */
    public class Printer {
        /**
         * One discovered printer. As an inner, non-static class, each instance refers to the
         * activity that created it. model is the integer id from ConnectModel, -1 while not yet
         * known, and each capability query below is a fixed switch or comparison over that id.
         */
        String name;
        /**
         * The key that addPrinter and hasPrinterWithIp use to find duplicates, and the address
         * every command for this printer goes to.
         */
        String ip;
        int model;
        /**
         * Passed through from discovery. selectPrinter compares it with settings 54 and 56 and
         * hands it to AppState as search text.
         */
        String extra;

        /**
         * Field-by-field copy. selectPrinter works on such a copy, so later changes to the listed
         * entry, such as addPrinter filling in the model, do not reach it.
         */
        public Printer(Printer p) {
            this.name = p.name;
            this.ip = p.ip;
            this.model = p.model;
            this.extra = p.extra;
        }

        public Printer(String name, String ip, int model, String extra) {
            this.name = name;
            this.ip = ip;
            this.model = model;
            this.extra = extra;
        }

        public String getName() {
            return name;
        }

        /**
         * Answers only commands 10000 and 10001: 10000 holds for models 0-4, 10, 100 and 101, and
         * 10001 for models 5-9, 11 and 12. Any other command gives false, as does, for example,
         * model 12 asked about 10000. The inner switches fall through to one assignment, so
         * listing a model under a case enables it.
         */
        public boolean supportsCommand(int command) {
            int m = getModel();
            boolean supports = false;
            switch (command) {
                case 10000:
                    switch (m) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 10:
                        case 100:
                        case 101:
                            supports = true;
                    }
                    break;
                case 10001:
                    switch (m) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                        case 12:
                            supports = true;
                    }
            }
            return supports;
        }

        public String getIp() {
            return ip;
        }

        public int getModel() {
            return model;
        }

        public String getExtra() {
            return extra;
        }

        /**
         * False for models 3, 4, 5, 8, 10, 11 and 101, and true for every other id, including -1.
         * Reply 1 opens the alignment dialog only for a false result. selectPrinter sends the
         * setup-cancel commands 143 and 144 only for a true one.
         */
        public boolean isAvailable() {
            int m = getModel();
            switch (m) {
                case 3:
                case 4:
                case 5:
                case 8:
                case 10:
                case 11:
                case 101:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * True for every model except 0 and 100, including the unknown -1. hasCopyFeature,
         * hasScanFeature and hasColor use the same test, so all four always agree.
         */
        public boolean needsSetup() {
            return (getModel() != 0 && getModel() != 100);
        }

        public boolean hasCopyFeature() {
            return (getModel() != 0 && getModel() != 100);
        }

        public boolean hasScanFeature() {
            return (getModel() != 0 && getModel() != 100);
        }

        /**
         * Returns true for every model; the getModel call does not affect the result.
         */
        public boolean isSupported() {
            getModel();
            return true;
        }

        /**
         * The switch has only a default branch, so this is false for every model.
         */
        public boolean isLegacy() {
            switch (getModel()) {
                default:
                    return false;
            }
        }

        /**
         * Returns 2 for models 1-11 and 101, and 0 for 0, 12, 100 and any unlisted id. A non-zero
         * level adds commands 51 and 18 to status requests, and subscription command 52 when the
         * printer is left or the app closes.
         */
        public int getSupportLevel() {
            int m = getModel();
            switch (m) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 101:
                    return 2;
                default:
                    return 0;
            }
        }

        /**
         * True only for models 6, 7, 9 and 12.
         */
        public boolean hasPaperFeed() {
            int m = getModel();
            return (m == 6 || m == 7 || m == 9 || m == 12);
        }

        public boolean isModelNine() {
            int m = getModel();
            return (m == 9);
        }

        /**
         * True only for models 7, 8, 9 and 11.
         */
        public boolean isHighEnd() {
            int m = getModel();
            return (m == 7
                    || m == 8
                    || m == 9
                    || m == 11);
        }

        public boolean hasColor() {
            return (getModel() != 0 && getModel() != 100);
        }

        /**
         * Same model set as supportsCommand(10000): 0-4, 10, 100 and 101.
         */
        public boolean isVariantReady() {
            int m = getModel();
            return (m == 0
                    || m == 1
                    || m == 2
                    || m == 3
                    || m == 4
                    || m == 10
                    || m == 100
                    || m == 101);
        }

        /**
         * Maps the model to the id that PrintSettings uses for its paper tables. Reply 22 looks up
         * its lists with this id and falls back to 1 when no printer is selected.
         */
        public int getPrinterIndexInfo() {
            int model = getModel();
            PrintSettings printSettings = PrintSettings.getInstance();
            int index = printSettings.modelForPaperTypeId(model);
            return index;
        }

        public int getDefaultPaperSize() {
            int model = getModel();
            PrintSettings printSettings = PrintSettings.getInstance();
            int index = printSettings.defaultPaperSizeId(model);
            return index;
        }

        /**
         * Suffix per model. Models 0 and 100 share a suffix, as do 4 and 101. Unlisted ids,
         * including -1, return null.
         */
        public String getModelSuffix() {
            int id = getModel();
            switch (id) {
                case 0:
                    return "_v55";
                case 1:
                    return "_v55ep";
                case 2:
                    return "_v55p";
                case 3:
                    return "_v55e";
                case 4:
                    return "_v55we";
                case 5:
                    return "_v60e";
                case 6:
                    return "_v62p";
                case 7:
                    return "_v65p";
                case 8:
                    return "_v65e";
                case 9:
                    return "_v65dp";
                case 10:
                    return "_v50";
                case 11:
                    return "_v64";
                case 12:
                    return "_vc6";
                case 100:
                    return "_v55";
                case 101:
                    return "_v55we";
                default:
                    return null;
            }

        }

        /**
         * Drawable per model family: 0-4 and 100 share one icon, 5-9 and 11 another, and 10, 12
         * and 101 each have their own. An unlisted id returns 0, which is not a valid resource id.
         */
        public int getIconRes() {
            int model = getModel();
            switch (model) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    return R.drawable.printer_icon_large_verite55;
                case 10:
                    return R.drawable.printer_icon_large_verite55_white;
                case 12:
                    return R.drawable.printer_icon_large_craft6;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                    return R.drawable.printer_icon_large_verite65;
                case 100:
                    return R.drawable.printer_icon_large_verite55;
                case 101:
                    return R.drawable.printer_icon_large_prinkmfp2;
            }
            return 0;
        }
    }

    /**
     * Puts a new instance of the fragment class into the given container.
     */
    private boolean showFragment(Class<? extends BaseFragment> fclass, Bundle prev, int container) {
        // Creates the fragment by reflection, so every BaseFragment subclass used here needs a
        // public no-argument constructor. On failure the error is logged, false is returned and
        // the caller leaves the back stack alone. The bundle becomes the fragment's arguments.
        try {
            FragmentTransaction steps = getSupportFragmentManager().beginTransaction();
            Fragment fragment = fclass.newInstance();
            fragment.setArguments(prev);
            steps.replace(container, fragment);
            // The bundle also picks the commit style. With null, commit() is used, which throws
            // once the activity's state has been saved; any bundle uses commitAllowingStateLoss().
            if (prev == null) {
                steps.commit();
            } else {
                steps.commitAllowingStateLoss();
            }
            return true;
        } catch (InstantiationException e) {
            Logger.error(TAG, "transition e:"+e.toString());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "transition e:"+e.toString());
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Called at the end of onCreate with the launch extras. Unless skipBack is set, BootFragment
     * becomes the first back stack entry. skipBack is cleared either way, so a skip applies once,
     * and false is returned when the push is skipped.
     */
    private boolean restoreHomeFragment(Bundle bundle) {

        boolean result = false;
        if (skipBack) {
        } else {
            result = pushFragment(BootFragment.class, bundle);
        }

        skipBack = false;
        return result;
    }

    /**
     * Static range-checked lookup. A negative index, a missing or empty list, or an index at or
     * past the size gives null; for example, index 2 with two printers returns null.
     */
    public static Printer getPrinter(int index) {
        if (index < 0) return null;
        if (printers == null) return null;
        if (printers.isEmpty()) return null;
        if (printers.size() <= index) return null;
        return printers.get(index);
    }

    public int getPrinterCount() {
        if (printers == null) return 0;
        if (printers.isEmpty()) return 0;
        return printers.size();
    }

    /**
     * Queues a status refresh: command 16 twice, with counts 1 and 2, then 51 and 18 only when the
     * selected printer has a non-zero support level, and finally 90. With no selected printer p is
     * null and only the gated pair is skipped; the other three still go to the current printerIp.
     */
    public void requestPrinterStatus() {
        Printer p = getPrinter(getSelectedPrinterIndex());

        NpaCommand npa = NpaCommand.getInstance();
        npa.queueCommandWithCount(16, getPrinterIp(), 1);
        npa.queueCommandWithCount(16, getPrinterIp(), 2);
        if (p != null && p.getSupportLevel() != 0) {
            npa.queueCommand(51, getPrinterIp());
            npa.queueCommand(18, getPrinterIp());
        }
        npa.queueCommand(90, getPrinterIp());
    }

    /**
     * Clears the status and warning slots but leaves ink levels and counters, then sets busy.
     */
    public void resetStatusFlags() {
        for (int i = 0; i < statusFlags.length; i++) {
            statusFlags[i] = false;
            inkWarnings[i] = false;
        }
        setBusy(true);
    }

    /**
     * Returns the shared status to its no-printer values: levels 100, presence false, and
     * warnings, flags and counters cleared. onCreate and selectPrinter call this before any new
     * reply arrives.
     */
    public void resetPrinterState() {
        inkLevels[0] = 100;
        inkLevels[1] = 100;
        inkPresent[0] = false;
        inkPresent[1] = false;
        inkWarnings[0] = false;
        inkWarnings[1] = false;
        statusFlags[0] = false;
        statusFlags[1] = false;
        counters[0] = 0;
        counters[1] = 0;
    }

    /**
     * Drops the entry on screen and shows the one now last, creating a new instance from its
     * class. With one entry, removeLast empties the list and getLast throws
     * NoSuchElementException; that is caught and logged, false is returned and nothing new is
     * shown.
     */
    public boolean popFragment(Bundle bundle) {
        synchronized (backStack) {
            boolean result = false;

            if (!backStack.isEmpty()) {
                backStack.removeLast();

                try {
                    Class<? extends BaseFragment> pass = backStack.getLast();
                    result = showFragment(pass, bundle, R.id.frame_main);
                } catch (NoSuchElementException e) {
                    Logger.error(TAG, "transitionToBack e:"+e.toString());
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * Removes up to count entries but never the last remaining one, then shows the new top.
     * Example: [Boot, Home, A, B] with count 5 removes three entries and shows Boot, and count 0
     * shows B again. Unlike popFragment it cannot empty the list, and an empty list is caught by
     * the first check.
     */
    public boolean popFragments(Bundle bundle, int count) {
        synchronized (backStack) {
            boolean result = false;

            if (!backStack.isEmpty()) {
                for (int i = 0; i < count; i++) {
                    if (backStack.size() > 1) {
                        backStack.removeLast();
                    }
                }
                try {
                    Class<? extends BaseFragment> pass = backStack.getLast();
                    result = showFragment(pass, bundle, R.id.frame_main);
                } catch (NoSuchElementException e) {
                    Logger.error(TAG, "transitionToBack e:"+e.toString());
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * The class is recorded only after showFragment succeeds, so a failed creation leaves the list
     * unchanged. Pushing the same class twice records it twice.
     */
    public boolean pushFragment(Class<? extends BaseFragment> fclass, Bundle bundle) {
        synchronized (backStack) {
            boolean result = false;
            result = showFragment(fclass, bundle, R.id.frame_main);
            if (result) {
                backStack.addLast(fclass);
            }
            return result;
        }
    }

    /**
     * Removes entries from the head and keeps only the newest one, which is the fragment on
     * screen. An empty list gives removeCount -1, so the loop does nothing. Returns true in every
     * case.
     */
    public boolean clearBackStack() {
        synchronized (backStack) {
            if (backStack != null) {
                // Keep only the last entry
                int removeCount = backStack.size() - 1;
                for (int i = 0; i < removeCount; i++) {
                    backStack.remove();
                }
            }
            return true;
        }
    }

    /**
     * True only when the active network is connected, is Wi-Fi, and its SSID equals
     * getTargetSsid() exactly. The SSID from WifiInfo is compared as returned, without the quote
     * stripping that findNetworkId applies.
     */
    private boolean isSsidBConnected() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        BaseFragment.Log2.debug(TAG, "isDisconnectSsidB called");
        boolean ret = false;

        if (networkInfo != null && networkInfo.isConnected()) {
            int type = networkInfo.getType();

            BaseFragment.Log2.debug(TAG, "network type=" + type);
            if (type == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiMng = (WifiManager) getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
                WifiInfo wInfo = wifiMng.getConnectionInfo();
                String curSsid = wInfo.getSSID();
                String ssidB = getTargetSsid();

                BaseFragment.Log2.debug(TAG, "cur_ssid=" + curSsid
                        + " ssid_b=" + ssidB);

                if (ssidB != null && ssidB.equals(curSsid)) {
                    ret = true;
                }
            }
        }
        BaseFragment.Log2.debug(TAG, "isDisconnectSsidB ret=" + ret);
        return ret;
    }

    /**
     * Removes the ".scanImage" folder under the app's external files directory "sprint": each
     * direct child is deleted, then the folder itself, and the results are ignored. Nothing
     * happens unless external storage is both readable and writable.
     */
    private void deleteScanCache() {
        if (isExternalStorageWritable() && isExternalStorageReadable()) {
            File[] filesInScanImage;
            String extendPath2 = ".scanImage";
            String extendPath = "sprint";
            File zipsDir = this.getExternalFilesDir(extendPath);
            String sdcPath = zipsDir.toString();
            String scanImagePath = sdcPath + "/" + extendPath2;

            File scanImage = new File(scanImagePath);
            if (scanImage.exists()) {
                filesInScanImage = scanImage.listFiles();

                for (int i = 0; i < filesInScanImage.length; i++) {
                    filesInScanImage[i].delete();
                }

                scanImage.delete();
            }

        } else {
            return;
        }
    }

    /* Checks if external storage is mounted and writable */
    private boolean isExternalStorageWritable() {
        // Needs both the MEDIA_MOUNTED state and a writable root. A card mounted read-only reports
        // a different state and fails the first check.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }
        File state_dir = Environment.getExternalStorageDirectory();
        if (state_dir == null) {
            return false;
        }
        if (state_dir.canWrite()) {
            return true;
        }

        return false;
    }

    /* Checks if external storage is mounted and readable */
    private boolean isExternalStorageReadable() {
        // The same checks as the writable test, ending with canRead; deleteScanCache requires both
        // to pass.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }
        File state_dir = Environment.getExternalStorageDirectory();
        if (state_dir == null) {
            return false;
        }
        if (state_dir.canRead()) {
            return true;
        }

        return false;
    }

    /**
     * Scans the saved Wi-Fi configurations for targetSsid and returns the first match's networkId.
     * Returns -1 for a null or empty list or when nothing matches.
     */
    private int findNetworkId(List<WifiConfiguration> wifiConfigList, String targetSsid) {
        BaseFragment.Log2.debug(TAG, "getNetworkIdSsidB called. target=" + targetSsid);
        int ret = -1;

        if (wifiConfigList != null && wifiConfigList.size() > 0) {
            for (WifiConfiguration wifi : wifiConfigList) {
                // Saved configurations keep the SSID wrapped in double quotes, so every quote is
                // removed before comparing with the plain target name.
                String ssid = wifi.SSID.replace("\"", "");
                BaseFragment.Log2.debug(TAG, "serch ssid:" + ssid);
                if (ssid.equals(targetSsid)) {
                    int networkId = wifi.networkId;
                    ret = networkId;
                    BaseFragment.Log2.debug(TAG, "find!! ssid:" + ssid + " networkId:" + networkId);
                    break;
                }
            }
        }

        BaseFragment.Log2.debug(TAG, "getNetworkIdSsidB. networkId=" + ret);
        return ret;

    }

    /**
     * Rounds to two decimals by scaling by 100, rounding to the nearest integer and dividing back.
     * Example: 2.4567 becomes 245.67, rounds to 246 and gives 2.46.
     */
    private float roundToHundredths(float value) {
        return (float) ((Math.round(value * 100)) / 100f);
    }

    /**
     * These getters index the shared arrays directly; only 0 and 1 are valid, and any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    public int getCounter(int index) {
        return counters[index];
    }

    public int getInkLevel(int index) {
        return inkLevels[index];
    }

    public boolean getInkPresent(int index) {
        return inkPresent[index];
    }

    public boolean getStatusFlag(int index) {
        return statusFlags[index];
    }

    public boolean getInkWarning(int index) {
        return inkWarnings[index];
    }

    /**
     * Same effect as setReady(true).
     */
    public void markReady() {
        ready = true;
    }

    /**
     * Keeps forcing the device onto one saved network. Each pass enables every saved network, then
     * enables networkId with disableOthers set, waits about 10 s and counts a retry. The loop ends
     * on requestStop, or after 31 passes once mRetry exceeds 30, about five minutes in total.
     */
    class ReconnectThread extends Thread {
        private boolean stopRequested = false;
        private int mRetry = 0;
        private int networkId = -1;

        public void requestStop() {
            stopRequested = true;
        }

        public ReconnectThread(int networkId) {
            this.networkId = networkId;
        }

        @Override
        public void run() {
            while (!stopRequested) {
                BaseFragment.Log2.debug(TAG, "try to reconnect. networkId=" + networkId + " retry=" + mRetry);

                WifiManager wifiManager = (WifiManager) MainActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                // Enabling every saved network first undoes the previous pass's disableOthers
                // before the preferred network is forced again.
                for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
                    wifiManager.enableNetwork(config.networkId, false);
                }
                wifiManager.enableNetwork(networkId, true);

                // Sleeps in 50 slices of 200 ms, so a stop request is seen within about 200 ms
                // instead of after the full 10 s. An interrupt only cuts the current slice short.
                for (int j = 0; j < 50; j++) {
                    if (stopRequested) {
                        break;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                        BaseFragment.Log2.warning(TAG, "InterruptedException. e=" + ex.toString());
                    }
                }

                mRetry++;
                if (mRetry > 30) {
                    BaseFragment.Log2.debug(TAG, "reach max retry. finish this thread");
                    requestStop();
                }
            }
        }
    }

    /**
     * Reads the installed versionCode of this app's own package; returns 0 if the package manager
     * cannot find it.
     */
    public int getVersionCode() {
        Context context = getApplicationContext();
        PackageManager manager = context.getPackageManager();

        int versionCode;
        try {
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = 0;
        }

        return versionCode;
    }

    public String getAppPackage() {
        Context context = getApplicationContext();
        String pkg = null;
        pkg = context.getPackageName();
        return pkg;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * The same reset that every key and touch dispatch performs.
     */
    public void resetDirectTimer() {
        directTimer.requestReset();
    }

    public int getPendingA() {
        return pendingA;
    }

    public int getPendingB() {
        return pendingB;
    }

    public int getPendingC() {
        return pendingC;
    }

    public int getPendingD() {
        return pendingD;
    }


    /**
     * Queues commands 161, 142 and 141 to the current printer and sets state to 1 between the
     * second and third. selectPrinter calls this for setup-needing printers when the column limit
     * is 4.
     */
    public void startAlignment() {
        NpaCommand npa = NpaCommand.getInstance();
        npa.queueCommand(161, getPrinterIp());
        npa.queueCommand(142, getPrinterIp());

        state = 1;
        npa.queueCommand(141, getPrinterIp());

    }

    public int getState() {
        return state;
    }

    /**
     * Writes the static field through the class name, since the parameter shadows it.
     */
    public void setState(int state) {
        MainActivity.state = state;
    }

    public void setPendingA(int pendingA) {
        this.pendingA = pendingA;
    }

    public void unregisterScreenReceiver() {
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /**
     * Acts only while setup is in progress (state non-zero): state is reset to 0 first, then
     * command 143 and subscription command 144 with argument 8 are queued. A second call finds
     * state 0 and queues nothing, so repeated cancels send the pair once.
     */
    public void cancelInitialSetup() {

        NpaCommand npa = NpaCommand.getInstance();

        if (state != 0) {
            state = 0;
            npa.queueCommand(143, getPrinterIp());
            npa.queueSubscriptionCommand(144, 8, getPrinterIp());
        }
    }

    /**
     * Sets alignState to 1 before queuing command 50; reply 20 later moves it to 2.
     */
    public void requestAlignState() {
        NpaCommand npa = NpaCommand.getInstance();
        alignState = 1;
        npa.queueCommand(50, getPrinterIp());
    }

    public void setPendingB(int pendingB) {
        this.pendingB = pendingB;
    }

    public int getAlignState() {
        return alignState;
    }

    public void setAlignState(int alignState) {
        MainActivity.alignState = alignState;
    }

    public void finishActivity() {
        BaseFragment.Log2.debug(TAG, "finish!!");
        finish();
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setPendingC(int pendingC) {
        this.pendingC = pendingC;
    }

    /**
     * Clears the pending flag that the command answers before queuing it: 40 and 43 clear
     * pendingB, and 41 and 46 clear pendingC. Any other command is queued without a flag change,
     * always to the current printerIp.
     */
    public void sendAlertCommand(int command) {
        NpaCommand npa = NpaCommand.getInstance();
        switch (command) {
            case 43:
                pendingB = 0;
                break;
            case 46:
                pendingC = 0;
                break;
            case 40:
                pendingB = 0;
                break;
            case 41:
                pendingC = 0;
                break;
            default:
        }
        npa.queueCommand(command, getPrinterIp());
    }


    /**
     * Copies a shared or viewed PDF into "sprint/.pdfPrint" under the app's external files
     * directory and stores the copy's path with AppState.setPdfUrl. content URIs are read through
     * the ContentResolver and named after the provider's display name; other URIs are opened as
     * file paths. onCreate and onNewIntent catch and log any Exception thrown here.
     */
    public void handleIntent(Intent intent) {
        BaseFragment.Log2.debug("IntentDisp", "action : " + intent.getAction());
        BaseFragment.Log2.debug("IntentDisp", "dataString : " + intent.getDataString());
        BaseFragment.Log2.debug("IntentDisp", "data : " + intent.getData());
        BaseFragment.Log2.debug("IntentDisp", "package : " + intent.getPackage());
        BaseFragment.Log2.debug("IntentDisp", "scheme : " + intent.getScheme());
        BaseFragment.Log2.debug("IntentDisp", "type : " + intent.getType());
        BaseFragment.Log2.debug("IntentDisp", "string : " + intent.toString());
        BaseFragment.Log2.debug("IntentDisp", "Flag : " + intent.getFlags());

        // Only the declared MIME type is checked; anything other than application/pdf returns
        // before any file work.
        if (!intent.getType().equals("application/pdf")) {
            BaseFragment.Log2.debug("PDF Print", "File is not PDF");
            return;
        }

        Uri uri;
        Context context = getApplicationContext();
        ContentResolver contentResolver = getApplication().getContentResolver();

        Bundle bundle = intent.getExtras();

        String extendPath2 = ".pdfPrint";
        // getExternalFilesDir creates "sprint" if needed, so only the last level is created below.
        File zipsDir = context.getExternalFilesDir("sprint");
        String sdcPath = zipsDir.toString();
        String pdfPrintPath = sdcPath + "/" + extendPath2;

        File pdfPrint = new File(pdfPrintPath);
        if (!pdfPrint.exists()) {
            pdfPrint.mkdir();
        }

        boolean isContent = false;

        // When the intent has extras, only EXTRA_STREAM is read. If it is missing, uri stays null
        // and the key scan in the non-content branch runs; getData is used only when there are no
        // extras.
        if (bundle != null) {
            uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
            if (uri == null || !uri.getScheme().equals("content")) {
                isContent = false;
            } else {
                isContent = true;
            }
        } else {
            uri = intent.getData();
            if (uri == null || !uri.getScheme().equals("content")) {
                isContent = false;
            } else {
                isContent = true;
            }
        }

        if (isContent) {
            BaseFragment.Log2.debug("IntentDisp", "scheme is content");
            // Queries all columns and reads only the display name of the first row.
            Cursor mtmpCursor = contentResolver.query(uri, null, null, null, null);
            if (mtmpCursor != null && mtmpCursor.getCount() > 0) {
                mtmpCursor.moveToFirst();

                int column = mtmpCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (column >= 0) {
                    final String displayName = mtmpCursor.getString(column);
                    // Only the last path segment of the provided name is used for the cache file
                    String safeName = displayName != null ? new File(displayName).getName() : null;
                    // String.format writes a null name as "null", so the cache file would then be
                    // named "null".
                    String documentPathCache = String.format("%s/%s", pdfPrintPath, safeName);


                    BaseFragment.Log2.debug("PDF Print", "inputStream uri : " + uri.toString());

                    InputStream inputStream = null;
                    OutputStream outputstream = null;

                    // Copies in 1 KB chunks until read returns 0 or -1. Both streams are closed in
                    // finally, including when only one of them was opened.
                    try {
                        File file = new File(documentPathCache);
                        outputstream = new FileOutputStream(file);

                        inputStream = contentResolver.openInputStream(uri);

                        byte[] buffer = new byte[1024];
                        int length = 0;

                        while ((length = inputStream.read(buffer, 0, buffer.length)) > 0) {
                            outputstream.write(buffer, 0, length);
                        }
                        outputstream.flush();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (outputstream != null) {
                                outputstream.close();
                            }
                        } catch (IOException e) {
                        }
                    }

                    AppState.setPdfUrl(documentPathCache);
                } else {
                    BaseFragment.Log2.debug("PDF Print", "Cannot find column index of '_display_name'");
                }
            } else {
                BaseFragment.Log2.debug("PDF Print", "Cannot find Files (at Uri) : " + uri.toString());
            }
            if (mtmpCursor != null) {
                mtmpCursor.close();
            }
        } else {
            String documentPathCache3;
            String documentPathOpen3;

            // With no URI at all, the intent is accepted only when its extras hold a fixed module
            // key with the expected label, a "UriParent" Uri and some other string value ending in
            // ".pdf". If any of the three is missing, the method returns without copying.
            if (uri == null) {
                String pathName = null;
                Uri parentUri = null;
                boolean qrFlag = false;

                for (String key : bundle.keySet()) {
                    if (key.equals("flurry_analytics_module")) {
                        String compare = bundle.getString("flurry_analytics_module");
                        if (compare != null && compare.equals("File commander")) {
                            qrFlag = true;
                        }
                    } else if (key.equals("UriParent")) {
                        parentUri = (Uri) bundle.get("UriParent");
                    } else {
                        // Any other key whose string value ends in ".pdf", ignoring case, supplies
                        // the file name, and the last such key in iteration order wins. Example:
                        // "Report.PDF" lowercases to "report.pdf", its text after the last dot is
                        // "pdf", so "Report.PDF" is kept in its original case.
                        String comp = bundle.getString(key);
                        if (comp != null) {
                            comp = comp.toLowerCase();
                            if (comp.lastIndexOf(".") != -1) {
                                if (comp.substring(comp.lastIndexOf(".") + 1).equals("pdf")) {
                                    pathName = bundle.getString(key);
                                }
                            }
                        }
                    }
                }
                if (!qrFlag || pathName == null || parentUri == null) {
                    return;
                }
                String pathParent = parentUri.getPath();
                // Only the last path segment of the provided name is used for the cache file
                documentPathCache3 = String.format("%s/%s", pdfPrintPath, new File(pathName).getName());
                // The source path joins the parent's path with the full pathName, while the cache
                // file uses only its last segment.
                documentPathOpen3 = String.format("%s/%s", pathParent, pathName);
            } else {
                // For a file or other non-content URI, the URI path is opened directly and its
                // last segment names the copy.
                final String displayName = uri.getLastPathSegment();
                // Only the last path segment of the provided name is used for the cache file
                String fileName = displayName != null ? new File(displayName).getName() : null;

                documentPathCache3 = String.format("%s/%s", pdfPrintPath, fileName);
                documentPathOpen3 = uri.getPath();
            }

            // A source that resolves inside the app's own data directory is refused. An
            // IOException while resolving the path also ends the method without copying.
            File sourceFile = new File(documentPathOpen3);
            try {
                if (isInsideAppDataDir(sourceFile)) {
                    BaseFragment.Log2.debug("PDF Print", "File is not accessible : " + documentPathOpen3);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            InputStream inputStream = null;
            OutputStream outputstream = null;

            try {
                File file = new File(documentPathCache3);
                outputstream = new FileOutputStream(file);

                inputStream = new FileInputStream(sourceFile);

                byte[] buffer = new byte[1024];
                int length = 0;

                while ((length = inputStream.read(buffer, 0, buffer.length)) > 0) {
                    outputstream.write(buffer, 0, length);
                }
                outputstream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputstream != null) {
                        outputstream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            AppState.setPdfUrl(documentPathCache3);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The separator
     * suffix keeps a sibling directory whose name only starts with the data directory's name from
     * matching; for example, with /data/data/app, a file under /data/data/app/files matches and
     * one under /data/data/app2 does not.
     */
    private boolean isInsideAppDataDir(File file) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    /**
     * Adds or updates a printer by ip. A new ip appends a Printer. A known ip keeps its entry and
     * only fills gaps: the model is replaced only while it is -1, and the name only while it is
     * empty and the new one is not. Busy is then set and the incoming name is saved to setting 17,
     * even when the stored name was kept.
     */
    public void addPrinter(String name, String ip, int model, String extra) {
        BaseFragment.Log2.debug("MainActivity", "addPrinterName");
        BaseFragment.Log2.debug("MainActivity", "Name : " + name);
        BaseFragment.Log2.debug("MainActivity", "ip : " + ip);
        BaseFragment.Log2.debug("MainActivity", "model : " + model);
        BaseFragment.Log2.debug("pName", "addPrinterName");
        BaseFragment.Log2.debug("pName", "Name : " + name);
        BaseFragment.Log2.debug("pName", "ip : " + ip);
        BaseFragment.Log2.debug("pName", "model : " + model);
        // A name starting with the fixed prefix, compared ignoring case, loses its first six
        // characters.
        if (name.toLowerCase().startsWith("NORDA SAMPLE Printer".toLowerCase())) {
            name = name.substring(6);
        }
        SettingsManager2 settingsManager = SettingsManager2.getOrCreateInstance(getApplicationContext());
        if (printers == null) {
            printers = new ArrayList<>();
        }
        int i;
        for (i = 0; i < printers.size(); i++) {
            if (printers.get(i).ip.equals(ip)) {
                break;
            }
        }
        if (i >= printers.size()) {
            Printer printer = new Printer(name, ip, model, extra);
            printers.add(printer);
            BaseFragment.Log2.debug(TAG, "Add New Printer : " + printer.name + ", Model : " + printer.model);
            BaseFragment.Log2.debug("pName", "Add New Printer : " + printer.name + ", Model : " + printer.model);
            BaseFragment.Log2.debug(TAG, "setupdate addPrinterName");
        } else {
            BaseFragment.Log2.debug(TAG, "Printer Name alrady added");
            Printer printer = printers.get(i);
            // Existing entries keep a known model, so a later discovery with a different id does
            // not change it.
            if (printer.model == -1) {
                printer.model = model;
            }
            if (printer.name.isEmpty() && !name.isEmpty()) {
                printer.name = name;
            }
            printers.set(i, printer);
            BaseFragment.Log2.debug(TAG, "Change Printer(" + i + ") : " + printer.name + ", Model : " + printer.model);
            BaseFragment.Log2.debug("pName", "Change Printer(" + i + ") : " + printer.name + ", Model : " + printer.model);
        }
        setBusy(true);
        settingsManager.saveString(17, name);
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        Window window = getWindow();
        this.keepScreenOn = keepScreenOn;
        if (keepScreenOn) {
            BaseFragment.Log2.debug(TAG, "No Sleep ON");
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            BaseFragment.Log2.debug(TAG, "No Sleep OFF");
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Copies entries 0 and 1. A shorter array throws ArrayIndexOutOfBoundsException, and extra
     * entries are ignored.
     */
    public void setCounters(int[] values) {
        for (int i = 0; i < counters.length; i++) {
            counters[i] = values[i];
        }
    }

    /**
     * Reply 3 calls this with its int and boolean arrays; entries 0 and 1 are copied in pairs,
     * then busy is set.
     */
    public void setInkLevels(int[] levels, boolean[] present) {
        for (int i = 0; i < inkLevels.length; i++) {
            inkLevels[i] = levels[i];
            inkPresent[i] = present[i];
        }
        BaseFragment.Log2.debug(TAG, "setupdate setInkLevel");
        setBusy(true);
    }

    public void setStatusFlags(boolean[] flags, boolean[] warnings) {
        for (int i = 0; i < statusFlags.length; i++) {
            statusFlags[i] = flags[i];
            inkWarnings[i] = warnings[i];
        }
        setBusy(true);
    }

    /**
     * Besides storing the address, passes the same string to WifiNetwork.setSsid.
     */
    public void setPrinterIp(String printerIp) {
        BaseFragment.Log2.debug(TAG, "Set PrinterIP : " + printerIp);
        this.printerIp = printerIp;
        WifiNetwork nt = WifiNetwork.getInstance(this);
        nt.setSsid(this.printerIp);
    }

    /**
     * Starts or stops DradelioPrintService only when its running state differs from the request,
     * as reported by isServiceRunning. onResume enables it and onDestroy disables it.
     */
    public void setPrintServiceEnabled(boolean enable) {
        boolean isServiceRunning = isServiceRunning();
        if (enable) {
            if (!isServiceRunning) {
                Intent intent = new Intent(this, DradelioPrintService.class);
                startService(intent);
            }
        } else {
            if (isServiceRunning) {
                Intent intent = new Intent(this, DradelioPrintService.class);
                stopService(intent);
            }
        }
    }

    public void setPrinterPort(int printerPort) {
        this.printerPort = printerPort;
    }

    public int getPrinterPort() {
        return printerPort;
    }

    /**
     * Exact string match on ip. nsdCallback uses it only to choose a log line; addPrinter does its
     * own lookup.
     */
    public boolean hasPrinterWithIp(String ip) {
        if (printers == null) return false;
        if (printers.isEmpty()) return false;
        for (int i = 0; i < printers.size(); i++) {
            if (printers.get(i).ip.equals(ip)) {
                return true;
            }
        }
        return false;
    }

    public void setReconnectRetry(int reconnectRetry) {
        this.reconnectRetry = reconnectRetry;
    }

    public void restoreStartMode() {
        startMode = savedStartMode;
    }


    public int getPrinterKind() {
        String ip = getPrinterIp();
        int kind = 0;
        if (ip != null) {
            if (ip.equals(eu.dradelio.mfp1.core.Constants.getPrinterAddress())) {
                kind = 2;
            } else {
                kind = 1;
            }
        }
        return kind;
    }

    public int getStartMode() {
        return startMode;
    }

    /**
     * Looks for DradelioPrintService by class name among the running services. On Android 8.0 and
     * later getRunningServices lists only the caller's own services, which still include this
     * app's service.
     */
    public boolean isServiceRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean running = false;
        for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (DradelioPrintService.class.getName().equals(info.service.getClassName())) {
                running = true;
                break;
            }
        }
        Logger.debug(TAG, String.format("DradelioPrintService is '%b'", Boolean.valueOf(running)));
        return running;
    }

    /**
     * Tears down the helpers and singletons that onDestroy has finished with: searches are
     * released, the command queue is cleared, mDNS and the timer are destroyed, and PrintSettings,
     * SettingsManager2 and WifiNetwork are cleared. onDestroy calls this after the exit commands'
     * wait and after NpaCommand.stop.
     */
    protected void releaseInstances() {
        if (searchPrinter != null) {
            searchPrinter.release();
        }
        NpaCommand npa = NpaCommand.getInstance();
        if (npa != null) {
            npa.clear();
        }
        MdnsSearcher searcher = MdnsSearcher.getExisting();
        if (searcher != null) {
            searcher.destroy();
        }
        if (pingMonitor != null) {
            pingMonitor.reset();
        }
        DirectTimer timer = DirectTimer.getInstance();
        if (timer != null) {
            timer.destroy();
        }
        if (voteManager != null) {
            voteManager.release();
        }
        if (alertTrayDoorManager != null) {
            alertTrayDoorManager.release();
        }
        PrintSettings.clearInstance();
        SettingsManager2.clearInstance();
        WifiNetwork.reset();
    }

    /**
     * Holds the activity through a weak reference so a pending message does not keep a destroyed
     * activity alive. Message 1, posted from the timer's timeout callback, shows a dialog whose OK
     * button finishes the activity; other codes are ignored.
     */
    private static class DirectTimerHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;

        DirectTimerHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            BaseFragment.Log2.debug(TAG, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);
            //タイマー切れのメッセージを受信した場合は終了ダイアログ表示
            if (msg.what == 1) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(R.string.alert_direct_timeover_title);
                dialog.setMessage(R.string.alert_direct_timeover_message);
                dialog.setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaseFragment.Log2.debug(TAG, "finish!!");
                        MainActivity activity = activityRef.get();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                });
                dialog.show();
            }
        }
    }

  	/**
  	 * Message 0 runs one check of the target network. If the target is not the active Wi-Fi and no
  	 * reconnect thread exists, the saved configuration for getTargetSsid() is looked up and
  	 * ReconnectThread is started with its id. If the target is active, a running reconnect is
  	 * stopped. A missing configuration list, a null target or an unsaved network starts nothing.
  	 */
  	private static class WifiWatchHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;

        WifiWatchHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            BaseFragment.Log2.debug(TAG, "WifiWatchHandler.handleMessage() msg.what=" + msg.what);
            if (msg.what == 0) {
                // SSID Bが接続されたかどうかを判断
                if (!activity.isSsidBConnected()) {
                    if (activity.reconnectThread == null) {
                        // SSID Bが接続されていない場合、再接続を試みる
                        BaseFragment.Log2.debug(TAG, "ssid b is not connected.");
                        List<WifiConfiguration> ssids = ((WifiManager) activity.getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE))
                                .getConfiguredNetworks();
                        String targetSsid = activity.getTargetSsid();
                        if (ssids != null && targetSsid != null) {
                            Logger.debug(TAG, "success get wifiConfigList and targetSsid");
                            int networkId = activity.findNetworkId(ssids, targetSsid);
                            if (networkId >= 0) {
                                Logger.debug(TAG, "start reconnectThread");
                                activity.reconnectThread = activity.new ReconnectThread(networkId);
                                activity.reconnectThread.start();
                            }
                        }
                    } else {
                        BaseFragment.Log2.debug(TAG, "mReconnectThread already started.");
                    }
                } else {
                    // SSID Bが接続されていれば、再接続処理を終了
                    BaseFragment.Log2.debug(TAG, "ssid b is connecting.");
                    activity.finishReconnect();
                }
            }
        }
    }

    /**
     * Only asks the thread to stop: it leaves its loop at the next check, within about one 200 ms
     * slice, without another enable pass. Clearing the field lets the watch handler start a new
     * loop later.
     */
    public void finishReconnect() {
        BaseFragment.Log2.debug(TAG, "finishReconnect called.");
        if (reconnectThread != null) {
            BaseFragment.Log2.debug(TAG, "end mReconnectThread.");
            reconnectThread.requestStop();
            reconnectThread = null;
        }
    }

    /**
     * Stops watching the printer's network before a new search, as onDestroy does: the Wi-Fi
     * receiver is unregistered, a running reconnect ends and the target SSID is cleared.
     */
    public void disconnectWifi() {
        unregisterScreenReceiver();
        finishReconnect();
        setSsidB(null);
    }

    /**
     * Every key and touch event resets the DirectTimer before normal dispatch, so the time-over
     * dialog appears only after a stretch without input.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        directTimer.requestReset();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        directTimer.requestReset();
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Called by MdnsSearcher for each service it finds. ConnectModel maps the models string to an
     * id; -1 means unsupported and that printer is skipped, but busy is set in every case.
     */
    public MdnsSearcher.DiscoveryListener nsdCallback = new MdnsSearcher.DiscoveryListener() {

        @Override
        public void onServiceFound(String ipAddr, String hostName, String models, String extra) {
            BaseFragment.Log2.debug(TAG, "NSD Callback");

            int modelId = ConnectModel.getInstance().getModelId(models);

            if (modelId != -1) {
                // Only add supported models.
                if (hasPrinterWithIp(ipAddr)) {
                    BaseFragment.Log2.debug(TAG, "IP Search find - Name added : " + hostName);
                    BaseFragment.Log2.debug("pName", "IP Search find - Name added : " + hostName);
                } else {
                    BaseFragment.Log2.debug(TAG, "IP Search not find - new Printer Added :" + hostName);
                    BaseFragment.Log2.debug("pName", "IP Search not find - new Printer Added :" + hostName);
                }
                addPrinter(hostName, ipAddr, modelId, extra);
            }
            setBusy(true);
        }

    };

    /**
     * Added to NpaCommand in onCreate and removed in sendExitCommands. Each reply id has its own
     * case, which writes the shared fields that fragments read. The arrays are indexed without
     * length checks, so each reply must carry at least the entries its case reads.
     */
    public NpaCallback printerCallback = new NpaCallback() {

        @Override
        public void onEvent(String url, String eventData) {
            BaseFragment.Log2.debug(TAG, "SubScribeEvent Callback");
            BaseFragment.Log2.debug(TAG, "   url : " + url);
            BaseFragment.Log2.debug(TAG, "   eventData : " + eventData);

            // Only maps the URL to a path id; no path changes any state.
            int pathId = ControlPath.pathToId(url);

            switch (pathId) {
                case 1:
                    break;
                default:
            }
        }

        @Override
        public void onResponse(int id, String[] strResponse, int[] intResponse, boolean[] boolResponse) {
            switch (id) {
                case 1:

                    // One alert triple (8, 0x52, 0x2f) is kept from the DialogController. When the
                    // selected printer's isAvailable() is false and the fragment on screen has the
                    // tag "MainFragment", requestAlignmentDialog is called on it; on any other
                    // screen the event is only logged. Every other triple goes to
                    // errorFragment.handleAlert.
                    if (intResponse[0] == 8 && intResponse[1] == 0x52 && intResponse[2] == 0x2f) {
                        Printer mCurrentPrinter = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
                        if (mCurrentPrinter != null && mCurrentPrinter.isAvailable() == false) {
                            BaseFragment.Log2.debug("Cartrige", "Alignment Request");
                            Fragment mCompatMainFragment = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.frame_main);
                            if (mCompatMainFragment != null && mCompatMainFragment.isAdded()) {
                                BaseFragment f = (BaseFragment) mCompatMainFragment;
                                String fTag = f.getFragmentTag();
                                if (fTag != null && fTag.equals("MainFragment")) {
                                    BaseFragment.Log2.debug("Cartrige", "goAligmentRequest");
                                    ((HomeFragment) mCompatMainFragment).requestAlignmentDialog();
                                } else {
                                    BaseFragment.Log2.debug("Cartrige", "Now fragment is " + f.getTag());
                                }
                            }
                        }
                    } else {
                        errorFragment.handleAlert(intResponse[0], intResponse[1], intResponse[2]);
                    }
                    break;
                case 2:
                    break;
                case 3:
                    // Ink levels and presence flags for both slots.
                    MainActivity.this.setInkLevels(intResponse, boolResponse);
                    break;
                case 4:
                case 5:
                    MainActivity.this.setBusy(true);
                    break;
                case 6:
                    fragmentTick = 0;
                    break;
                case 10:
                case 11:
                    break;
                case 12:
                    // Maps the first value to pending flags. 0 gives pendingB 1, 1 gives pendingC
                    // 1 and 2 gives pendingC 2. 3 queues command 17 and sets pendingB 2, and 4
                    // changes nothing. 5 sets pendingB and pendingC to 3 and pendingA to 0. Values
                    // above 5 change nothing.
                    if (intResponse[0] == 0) {
                        setPendingB(1);
                    } else if (intResponse[0] == 1) {
                        setPendingC(1);
                    } else if (intResponse[0] == 2) {
                        setPendingC(2);
                    } else if (intResponse[0] == 3) {
                        NpaCommand npadone = NpaCommand.getInstance();
                        npadone.queueCommand(17, MainActivity.this.getPrinterIp());
                        setPendingB(2);
                    } else if (intResponse[0] == 4) {
                    } else if (intResponse[0] == 5) {
                        setPendingB(3);
                        setPendingC(3);
                        setPendingA(0);
                    }
                    break;
                case 20:
                    // The counters arrive and alignState moves to 2, completing the request that
                    // requestAlignState started.
                    MainActivity.this.setCounters(intResponse);
                    MainActivity.this.setAlignState(2);
                    break;
                case 21:
                    MainActivity.this.setFirmwareVersion(strResponse[0]);
                    break;
                // Turns two reply strings into list positions. strResponse[0] is looked up in the
                // model's doc paper labels and its index is stored as the paper width;
                // strResponse[1] is looked up in the scan paper codes and stored as the paper
                // height. A string missing from its list leaves the stored value unchanged.
                // Example: labels ["A","B"] and reply "B" store width 1.
                case 22: {
                    Printer mCurrentPrinter = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
                    int modelPaperType;
                    if (mCurrentPrinter != null) {
                        modelPaperType = mCurrentPrinter.getPrinterIndexInfo();
                    } else {
                        BaseFragment.Log2.error(TAG, "Could not get the printerList.");
                        modelPaperType = 1;
                    }
                    PrintSettings printSettings = PrintSettings.getInstance();
                    ArrayList<String> paperSizeList = printSettings.scanPaperCodesListForModel(modelPaperType);
                    ArrayList<String> paperTypeList = printSettings.docPaperLabelsForModel(modelPaperType);
                    String[] paperSizeArray = new String[paperSizeList.size()];
                    paperSizeArray = paperSizeList.toArray(paperSizeArray);
                    String[] paperTypeArray = new String[paperTypeList.size()];
                    paperTypeArray = paperTypeList.toArray(paperTypeArray);
                    for (int i = 0; i < paperTypeArray.length; i++) {
                        if (strResponse[0].equals(paperTypeArray[i])) {
                            AppState.setPaperWidth(i);
                            break;
                        }
                    }
                    for (int i = 0; i < paperSizeArray.length; i++) {
                        if (strResponse[1].equals(paperSizeArray[i])) {
                            AppState.setPaperHeight(i);
                            break;
                        }
                    }
                    break;
                }
                case 23: {
                    // Replies 23 and 25 store their first string in settings 34 and 41.
                    SettingsManager2 settingsManager = SettingsManager2.getInstance();
                    settingsManager.saveString(34, strResponse[0]);
                    break;
                }
                case 25: {
                    SettingsManager2 settingsManager2 = SettingsManager2.getInstance();
                    settingsManager2.saveString(41, strResponse[0]);
                    break;
                }
                case 26:
                    handleParseResult(strResponse[0]);
                    break;
                case 27:
                    // Result of the setup check. In state 4, set by selectPrinter before command
                    // 145, a reply with a second field decides: "200 OK" with "NO" moves to 5,
                    // anything else to 0, and a reply without a second field is ignored. In any
                    // other state only replies without a second field count: "200 OK" gives 3,
                    // otherwise 2. Only replies that are acted on mark the subscription active.
                    if (getState() == 4) {
                        if (strResponse[1] == null) {
                            break;
                        }
                        if (strResponse[0].equals("200 OK") && strResponse[1].equals("NO")) {
                            setState(5);
                        } else {
                            setState(0);
                        }
                    } else {
                        if (strResponse[1] != null) {
                            break;
                        }
                        if (strResponse[0].equals("200 OK")) {
                            setState(3);
                        } else {
                            setState(2);
                        }
                    }

                    setSubscribed(true);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Codes 200, 300 and 301 are passed to every fragment in the manager, whichever is on screen.
     * Any other code sets skipBack, restarts the command queue if it has stopped, and goes to
     * FragmentActivity's own handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Fragment> frags;

        Logger.debug(TAG, "onActivityResult called");
        Logger.debug(TAG, "requestCode = " + requestCode);
        Logger.debug(TAG, "resultCode = " + resultCode);
        switch (requestCode) {
            case 200:
            case 300:
            case 301:
                frags = getSupportFragmentManager().getFragments();
                for (Fragment frag : frags) {
                    frag.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                skipBack = true;
                NpaCommand npa = NpaCommand.getInstance();
                if (npa != null) {
                    if (!npa.isRunning()) {
                        npa.start();
                    }
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate called");
        Intent intent = getIntent();
        String action = intent.getAction();
        BaseFragment.Log2.debug("IntentDisp", "action : " + intent.getAction());
        BaseFragment.Log2.debug("IntentDisp", "dataString : " + intent.getDataString());
        BaseFragment.Log2.debug("IntentDisp", "package : " + intent.getPackage());
        BaseFragment.Log2.debug("IntentDisp", "scheme : " + intent.getScheme());
        BaseFragment.Log2.debug("IntentDisp", "type : " + intent.getType());
        BaseFragment.Log2.debug("IntentDisp", "string : " + intent.toString());
        BaseFragment.Log2.debug("IntentDisp", "Flag : " + intent.getFlags());

        Context context = getApplicationContext();
        // The same receiver is registered twice on the application context, once per action; the
        // single unregisterReceiver call in onDestroy removes both registrations.
        context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // The launch action sets startMode: NFC NDEF discovery gives 1, while the launcher, VIEW
        // and SEND give 0, with VIEW and SEND first copying a PDF through handleIntent. Any other
        // action keeps the field's current value.
        if (Intent.ACTION_MAIN.equals(action)) {
            BaseFragment.Log2.debug("IntentDisp", "Icon Touch Started");
            startMode = 0;
        } else if ("android.nfc.action.NDEF_DISCOVERED".equals(action)) {
            BaseFragment.Log2.debug("IntentDisp", "NFC(NDEF) Started");
            startMode = 1;
        } else if (Intent.ACTION_VIEW.equals(action)) {
            BaseFragment.Log2.debug("IntentDisp", "QR Code Started");
            try {
                handleIntent(intent);
            } catch (Exception e) {
                BaseFragment.Log2.error("IntentDisp", "Parse error of IntentUri.");
                e.printStackTrace();
            }
            startMode = 0;
        } else if (Intent.ACTION_SEND.equals(action)) {
            BaseFragment.Log2.debug("IntentDisp", "Intent.ACTION_SEND");
            try {
                handleIntent(intent);
            } catch (Exception e) {
                BaseFragment.Log2.error("IntentDisp", "Parse error of IntentUri.");
                e.printStackTrace();
            }
            startMode = 0;
        }
        // Kept so that restoreStartMode can return to the launch mode after setStartModeNfc or
        // setStartModeQr.
        savedStartMode = startMode;

        SettingsManager2.getOrCreateInstance(getApplicationContext());
        errorFragment = DialogController.getInstance(getApplicationContext());
        AppState.setMainActivity(this);
        dropboxConnector = DropboxManager.getInstance(this);
        dropboxConnector.initSession();
        voteManager = FiveStarVoteManager.createInstance(this);
        alertTrayDoorManager = AlertTrayDoorManager.getOrCreateInstance(this);
        setKeepScreenOn(false);
        setContentView(R.layout.activity_main);

        // The back stack must exist before restoreHomeFragment pushes to it at the end of this
        // method.
        backStack = new LinkedList<>();
        backStack.clear();
        forwardStack = new LinkedList<>();
        forwardStack.clear();
        frameFront = (FrameLayout) findViewById(R.id.frame_front);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Logger.debug(TAG, "metrics.density=" + metrics.density);
        Logger.debug(TAG, "metrics.densityDpi=" + metrics.densityDpi);
        Logger.debug(TAG, "metrics.heightPixels=" + metrics.heightPixels);
        Logger.debug(TAG, "metrics.scaledDensity=" + metrics.scaledDensity);
        Logger.debug(TAG, "metrics.widthPixels=" + metrics.widthPixels);
        Logger.debug(TAG, "metrics.xdpi=" + metrics.xdpi);
        Logger.debug(TAG, "metrics.ydpi=" + metrics.ydpi);

        int maxTextureSize = AppUtils.getMaxTextureSize();
        AppState.setScanMode(maxTextureSize);
        BaseFragment.Log2.debug(TAG, String.format("Maximum OpenGL TextureSize: %d", Integer.valueOf(maxTextureSize)));
        BaseFragment.Log2.debug("System data", "metrics : " + metrics.widthPixels + ", " + metrics.heightPixels);
        BaseFragment.Log2.debug("System data", "dpi : " + metrics.xdpi + ", " + metrics.ydpi);

        // Short side of the screen in pixels and the dpi used to convert it to inches
        float width = metrics.widthPixels;
        float height = metrics.heightPixels;
        int shortSidePx;
        float dpi;
        // Portrait: the width is the short side. Screens with a width/height ratio of at most 0.64
        // use xdpi as is, wider ones use xdpi times 1.5; landscape uses the height with ydpi.
        // Example: 1080×1920 at xdpi 480 gives ratio 0.5625, so the short side is 1080/480 = 2.25
        // in.
        if (metrics.heightPixels > metrics.widthPixels) {
            shortSidePx = metrics.widthPixels;
            float ratio = width / height;
            BaseFragment.Log2.debug("System Data", "w/h = " + ratio);
            if (ratio <= 0.64) {
                dpi = metrics.xdpi;
            } else {
                dpi = metrics.xdpi * 3.0F / 2.0F;
            }
        } else {
            shortSidePx = metrics.heightPixels;
            dpi = metrics.ydpi;
        }
        BaseFragment.Log2.debug("System data", "widthPx : " + shortSidePx + ", dpi : " + dpi);
        float widthInch = roundToHundredths(shortSidePx / dpi);
        BaseFragment.Log2.debug("System data", "widthInch : " + widthInch);
        // The font scale is the short side in inches divided by 2.36, so 2.36 in gives 1.0 and
        // 2.25 in gives about 0.953.
        AppState.setZoom(widthInch / 2.36F);
        Logger.debug(TAG, "width=" + widthInch + " mFontScale=" + AppState.getZoom());

        Point point = new Point();
        // API 12 and below use getWidth and getHeight, 13 and above getSize; together the two
        // branches cover every level.
        if (Build.VERSION.SDK_INT <= 12) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        } else if (Build.VERSION.SDK_INT >= 13) {
            display.getSize(point);
        }
        AppState.setTouchPoint(point);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        AppState.setDpi(xdpi, ydpi);
        float widthInches = widthPixels / xdpi;
        float heightInches = heightPixels / ydpi;
        AppState.setDisplayInches(widthInches, heightInches);
        // Diagonal in physical inches; 6.0 in or less counts as a small device. Example: 2.25 ×
        // 4.0 in gives about 4.59, so the device is not large.
        double diagonal = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        BaseFragment.Log2.debug(TAG, "This Device display inch-Size : " + diagonal);
        if (diagonal <= 6.0) {
            AppState.setLargeDevice(false);
        } else {
            AppState.setLargeDevice(true);
        }

        resetPrinterState();
        clearPrinters();
        setPrinterIp("0.0.0.0");
        PrintJobStorage.deletePrintJobFiles(context);

        NpaCommand npa = NpaCommand.getInstance();
        // printerCallback is added here and removed again in sendExitCommands, and the queue is
        // started right after.
        npa.addCallback(printerCallback);
        npa.start();
        MdnsSearcher.getInstance(getApplicationContext()).setListener(nsdCallback);
        searchPrinter = SearchPrinter.getInstance();
        wifiWatchHandler = new WifiWatchHandler(this);

        BaseFragment.Log2.debug("DirectTimer", "Set DirectTimer");
        directTimer = DirectTimer.getInstance();
        directTimer.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // Called on the timer thread; the handler shows the time-over dialog on the main
                // thread.
                directTimerHandler.sendEmptyMessage(1);
            }
        });
        directTimerHandler = new DirectTimerHandler(this);
        directTimer.requestResend();
        directTimer.startTimer();

        pingMonitor = PingMonitor.getInstance();
        // Only result 2 is handled. Failures are logged while the count is at most 5, and exactly
        // at the fifth the DialogController is set to state 3. Later failures pass silently until
        // selectPrinter calls resetFailCount.
        pingMonitor.setListener(new PingMonitor.PingListener() {
            @Override
            public void onResult(int result, String addr) {
                switch (result) {
                    case 2: {
                        long failCount;
                        if (MainActivity.this.pingMonitor != null) {
                            failCount = MainActivity.this.pingMonitor.getFailCount();
                        } else {
                            failCount = 0L;
                        }
                        if (failCount <= 5L) {
                            BaseFragment.Log2.debug(TAG,
                                    "pingResultCallback() Addr:" + addr + ", Ping NG:" + failCount);
                            if (failCount == 5L && MainActivity.this.errorFragment != null) {
                                MainActivity.this.errorFragment.setState(3);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        pingMonitor.startTimer();

        // Pushes BootFragment as the first back stack entry unless an activity result set
        // skipBack.
        restoreHomeFragment(getIntent().getExtras());
    }

    /**
     * Empties the queue and detaches printerCallback, then queues command 6, subscription 52/7 for
     * printers with a support level, and the 146 plus 144/8 pair while setup is in progress. It
     * then blocks the calling thread, the main thread when called from onDestroy, so the queue can
     * send these before NpaCommand.stop.
     */
    private void sendExitCommands() {
        Printer printer = getPrinter(getSelectedPrinterIndex());
        NpaCommand npa = NpaCommand.getInstance();
        npa.clearCommandQueue();
        npa.removeCallback(printerCallback);
        Logger.debug(TAG, "EXTENDED_ALERT_BYTE_CLEAR was posted to the send queue.");
        npa.queueCommand(6, getPrinterIp());
        if (printer != null && printer.getSupportLevel() != 0) {
            Logger.debug(TAG, "ECOMODE_CALLBACK_CLEAR was posted to the send queue.");
            npa.queueSubscriptionCommand(52, 7, getPrinterIp());
        }
        if (printer != null && printer.needsSetup() && getState() != 0) {
            Logger.debug(TAG, "INITIALSETUP_CANCEL/CALLBACK_REMOVE was posted to the send queue.");
            npa.queueCommand(146, getPrinterIp());
            npa.queueSubscriptionCommand(144, 8, getPrinterIp());
        }
        // Give the send queue time to deliver the commands
        long start = System.currentTimeMillis();
        long waitTime = AppState.isFastShutdown() ? 100L : 4000L;
        // Sleeps in 100 ms steps and checks the clock again each time, so the wait lasts at least
        // waitTime: about 40 sleeps for 4000 ms, or one for the 100 ms fast shutdown.
        for (long now = start; now - start < waitTime; now = System.currentTimeMillis()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The exit commands are queued and given time to send before NpaCommand.stop, and
        // releaseInstances runs only after the searches, timers and managers have been stopped.
        // The screen receiver is unregistered last, from the application context it was registered
        // on.
        super.onDestroy();
        Logger.debug(TAG, "onDestroy called");
        setPrintServiceEnabled(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sendExitCommands();
        skipBack = false;
        if (pingMonitor != null) {
            pingMonitor.stopTimer();
        }
        if (searchPrinter != null) {
            searchPrinter.stopSearch();
        }
        mdnsSearcher = MdnsSearcher.getExisting();
        if (mdnsSearcher != null) {
            mdnsSearcher.stopSearch();
        }
        if (voteManager != null) {
            voteManager.notifyPrintEnd3(true);
        }
        if (alertTrayDoorManager != null) {
            alertTrayDoorManager.notifyPrintEnd2();
        }
        // When WifiNetwork reports its flag enabled, Wi-Fi watching stops the same way
        // disconnectWifi does.
        wifiNetwork = WifiNetwork.getInstance(this);
        if (wifiNetwork != null) {
            Logger.debug(TAG, "onPause-Finish EasySimpleMode ended");
            if (wifiNetwork.isEnabledFlag()) {
                Logger.debug(TAG, "onPause-Finish Reconnect");
                unregisterScreenReceiver();
                finishReconnect();
                setSsidB(null);
            }
        }
        setKeepScreenOn(false);
        NpaCommand.getInstance().stop();
        directTimer.stopTimer();
        releaseInstances();
        deleteScanCache();
        System.gc();
        getApplicationContext().unregisterReceiver(screenReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        BaseFragment.Log2.debug(TAG, "onNewIntent");
        // Handles a relaunch while this activity exists: startMode is recomputed as in onCreate,
        // then HomeFragment is pushed and AppState's cancelled flag is set. setIntent is not
        // called, so getIntent still returns the first launch intent.
        boolean iconStarted = false;
        String action = intent.getAction();
        if (Intent.ACTION_MAIN.equals(action)) {
            BaseFragment.Log2.debug("IntentDisp", "Icon Touch Started");
            iconStarted = true;
            startMode = 0;
        } else if ("android.nfc.action.NDEF_DISCOVERED".equals(action)) {
            BaseFragment.Log2.debug("IntentDisp", "NFC(NDEF) Started");
            startMode = 1;
        } else if (Intent.ACTION_VIEW.equals(action)) {
            BaseFragment.Log2.debug("IntentDisp", "new Intent : QR Code Started");
            try {
                handleIntent(intent);
            } catch (Exception e) {
                BaseFragment.Log2.error("IntentDisp", "Parse error of IntentUri.");
                e.printStackTrace();
            }
            startMode = 0;
        } else if (Intent.ACTION_SEND.equals(action)) {
            BaseFragment.Log2.debug("IntentDisp", "new Intent : Intent.ACTION_SEND");
            try {
                handleIntent(intent);
            } catch (Exception e) {
                BaseFragment.Log2.error("IntentDisp", "Parse error of IntentUri.");
                e.printStackTrace();
            }
            startMode = 0;
        }
        // A launcher relaunch while already cancelled returns here, leaving savedStartMode
        // unchanged and pushing nothing.
        if (iconStarted && AppState.isCancelled()) {
            return;
        }
        savedStartMode = startMode;
        pushFragment(HomeFragment.class, null);
        AppState.setCancelled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause called");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment.Log2.debug(TAG, "onRequestPermissionsResult called");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        BaseFragment.Log2.debug(TAG, "onRestart called");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume called");
        // Each resume tries to link the dropbox connector and starts the print service if it is
        // not running.
        if (dropboxConnector.linkAccount()) {
            BaseFragment.Log2.debug(TAG, "DropBox connected");
        }
        if (!isServiceRunning()) {
            Logger.debug(TAG, "Start DradelioPrintService.");
            setPrintServiceEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseFragment.Log2.debug(TAG, "onStart called");
        // Restarts the command queue if it has stopped. When ready is set, reselects the current
        // printer; an out-of-range index there is only logged.
        NpaCommand npa = NpaCommand.getInstance();
        if (!npa.isRunning()) {
            npa.start();
        }
        if (ready) {
            selectPrinter(getSelectedPrinterIndex());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseFragment.Log2.debug(TAG, "onStop called");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        BaseFragment.Log2.debug(TAG, "onUserLeaveHint called");
        // Leaving with the Home key pushes HomeFragment once and sets the cancelled flag, so a
        // later launcher relaunch in onNewIntent returns early. The screen-off branch of
        // screenReceiver does the same.
        if (!AppState.isCancelled()) {
            pushFragment(HomeFragment.class, null);
            AppState.setCancelled(true);
        }
    }

    /**
     * Set true by many update paths, including new printers, status and ink updates, and
     * discovery. Nothing in this class sets it back to false.
     */
    boolean busy = false;

    public boolean isBusy() {
        return busy;
    }

    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen-on is only logged. Screen-off pushes HomeFragment once, guarded by the same
            // cancelled flag as onUserLeaveHint.
            if (action != null) {
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    BaseFragment.Log2.debug(TAG, "Screen ON");
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    BaseFragment.Log2.debug(TAG, "Screen OFF");
                    if (!AppState.isCancelled()) {
                        MainActivity.this.pushFragment(HomeFragment.class, null);
                        AppState.setCancelled(true);
                    }
                }
            }
        }
    };

    /**
     * Set true by reply 27 and read through isSubscribed; nothing in this class sets it back to
     * false.
     */
    private boolean subscribed = false;

    public void setStartModeNfc() {
        startMode = 1;
    }

    public void setStartModeQr() {
        startMode = 2;
    }

    public void setStartModeIcon() {
        startMode = 0;
    }

    public String getPrinterIp() {
        return printerIp;
    }

    public String getTargetSsid() {
        return ssidB;
    }

    public void setFirmwareVersion(String version) {
        String ret;

        // Strips double quotes, then uses fwQueryState to decide where the value goes; with state
        // 0 the value is dropped. In state 2, "400 Bad Request" means 0 copies, and any other text
        // is parsed as an int, e.g. "5" gives 5. Non-numeric text throws NumberFormatException
        // after the state has already been reset.
        if (version == null) {
            BaseFragment.Log2.debug(TAG, "setFwVersion : null");
            return;
        } else {
            ret = version.replace("\"", "");
        }

        if (fwQueryState == 1) {
            fwQueryState = 0;
            AppState.setFirmwareVersionText(ret);
        } else if (fwQueryState == 2) {
            fwQueryState = 0;

            if (ret.equals("400 Bad Request")) {
                AppState.setMaxCopies(0);
            } else {
                AppState.setMaxCopies(Integer.parseInt(ret));
            }
        } else if (fwQueryState == 3) {
            fwQueryState = 0;
        }
    }

    public int getScreenWidth() {
        return AppState.getTouchPoint().y;
    }

    public float getFontScale() {

        return AppState.getZoom();
    }

    public void selectPrinter(int no) {
        // Switches the command queue to printer no; out-of-range input is only logged. If a
        // printer was already selected, the queue is started only to send command 6, plus 52/7
        // when supported, to the old address, given 300 ms on the calling thread, and stopped. The
        // queue is then cleared and restarted for the new printer, the shared status is reset and
        // the selection is saved to settings.
        if (no < 0 || getPrinterCount() <= no) {
            BaseFragment.Log2.debug(TAG, "setSelectPrinter(): Invalid argument. no=" + no);

        } else {
            if (printers == null) return;

            if (printers.size() <= 0) return;

            if (printers.get(no) == null) return;
            // Works on a copy, so the fields read below stay fixed even if addPrinter updates the
            // listed entry meanwhile.
            Printer printer = new Printer(printers.get(no));
            NpaCommand npadone = NpaCommand.getInstance();
            String oldPrinterIP = null, ipStr = null;

            // Reads the previous selection before selectedIndex is overwritten below. Selecting
            // the same index again also takes this path and resends the closing commands to the
            // same address.
            Printer mCurrentPrinter = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());

            if (mCurrentPrinter != null) {
                oldPrinterIP = mCurrentPrinter.getIp();
            }

            if (npadone.isRunning()) {
                npadone.stop();
            }

            if (oldPrinterIP != null) {
                BaseFragment.Log2.debug(TAG, "oldPrinter IP addr: " + oldPrinterIP);
                npadone.clearCommandQueue();
                npadone.start();
                npadone.queueCommand(6, oldPrinterIP);

                if (mCurrentPrinter.getSupportLevel() != 0) {
                    npadone.queueSubscriptionCommand(52, 7, oldPrinterIP);
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {

                }
                npadone.stop();
            }

            npadone.clearCommandQueue();
            npadone.start();

            selectedIndex = no;
            resetPrinterState();
            AppState.setRetryCount(-1);
            AppState.setTimeout(-1);

            ipStr = printer.getIp();
            String extra = printer.getExtra();
            String replaceText = AppState.getReplaceText();
            BaseFragment.Log2.debug(TAG, "SetPrinter IPAddress(" + no + ") : " + ipStr);

            AppState.setDebugMode(false);
            if (pingMonitor != null) {
                pingMonitor.resetFailCount();
            }

            wifiNetwork = WifiNetwork.getInstance(getApplicationContext());
            AppState.setSearchText(extra);
            setPrinterIp(ipStr);

            if (AppState.isColor()) {
                AppState.setColor(false);
            }

            npadone.queueCommand(6, ipStr);

            // From here on getPrinter(getSelectedPrinterIndex()) is the listed entry for no, since
            // selectedIndex was set above. If setting 55 is true and setting 54 matches this
            // printer's extra, command 42 is sent once and both settings are cleared.
            if (printer.needsSetup()) {
                SettingsManager2 sMan = SettingsManager2.getInstance();

                if (sMan.getBoolean(55) && sMan.getString(54) != null && sMan.getString(54).equals(getPrinter(getSelectedPrinterIndex()).getExtra())) {
                    npadone.queueCommand(42, ipStr);
                    sMan.saveBoolean(55, false);
                    sMan.saveString(54, null);
                }

                // Unless the column limit is 6 or 2: with no setting 56, state 4 and command 145
                // start the setup check that reply 27 answers. With 56 matching this printer,
                // command 131 is sent, and for available printers setup is cancelled with 143 and
                // 144/8 and 56 is cleared. With limit 6 or 2 and the replace text matching extra,
                // 131 and cancelInitialSetup run instead.
                if (AppState.getColumnLimit() != 6 && AppState.getColumnLimit() != 2) {
                    if (sMan.getString(56) == null) {
                        setState(4);
                        npadone.queueCommand(145, ipStr);
                    } else if (sMan.getString(56).equals(getPrinter(getSelectedPrinterIndex()).getExtra())) {
                        npadone.queueCommand(131, ipStr);
                        if (getPrinter(getSelectedPrinterIndex()).isAvailable()) {
                            npadone.queueCommand(143, ipStr);
                            npadone.queueSubscriptionCommand(144, 8, ipStr);
                            sMan.saveString(56, null);
                        }
                    }
                } else if (replaceText != null && replaceText.equals(extra)) {
                    BaseFragment.Log2.debug("TEST", "SENDTYPE_EXT_WIFICONNECT_TIMEOUT_CLEAR");
                    npadone.queueCommand(131, ipStr);
                    cancelInitialSetup();
                    sMan.saveString(56, null);
                }
            } else {
                setState(0);
            }

            BaseFragment.Log2.debug(TAG, "NPACMD_SEND PRINTER FOUND NPACMD_SEND");

            SettingsManager2 settingsManager = SettingsManager2.getInstance();
            settingsManager.saveString(21, ipStr);

            BaseFragment.Log2.debug("IPCHK", "SelectPrinter : IP :" + getPrinterIp());

            // Status commands common to all printers: 3, 5, 51 when a support level is set, 7 and
            // 17.
            npadone.queueCommand(3, ipStr);
            npadone.queueCommand(5, ipStr);
            if (printer.getSupportLevel() != 0) {
                npadone.queueCommand(51, ipStr);
            }
            npadone.queueCommand(7, ipStr);
            npadone.queueCommand(17, ipStr);

            // Column limit 4 on a setup-needing printer starts the alignment sequence (161, 142,
            // 141, then 47 and 50) instead of the two command-16 status requests.
            if (printer.needsSetup() && AppState.getColumnLimit() == 4) {
                startAlignment();
                npadone.queueCommand(47, ipStr);
                requestAlignState();
            } else {
                npadone.queueCommandWithCount(16, ipStr, 1);
                npadone.queueCommandWithCount(16, ipStr, 2);
            }

            AppState.setAutoStart(false);

            BaseFragment.Log2.debug(TAG, "selectPrinter");
            BaseFragment.Log2.debug("NpaCommand", "SelectPrinter(ipStr) : " + ipStr);

            // Saves the selection: setting 28 is reset to -1, 23 gets the name, 24 the IP, 54 the
            // extra and 25 the model. The 54 written here is what the 55/54 check above compares
            // against on a later selection.
            settingsManager.saveInt(28, -1);
            settingsManager.saveString(23, printer.getName());
            settingsManager.saveString(24, printer.getIp());
            settingsManager.saveString(54, printer.getExtra());
            settingsManager.saveInt(25, printer.getModel());

            AppState.setReplaceText("");
            // A known model lets the DialogController filter with (1, 32); the unknown model -1
            // uses (0, 0).
            if (printer.getModel() != -1) {
                errorFragment.setFilter(1, 32);
            } else {
                errorFragment.setFilter(0, 0);
            }

            // Command 4 takes wifiNetwork.getSsid() as its argument instead of the printer
            // address.
            npadone.queueCommand(4, wifiNetwork.getSsid());

            if (printer.getSupportLevel() != 0) {
                npadone.queueCommand(18, ipStr);
            }
            if (printer.hasCopyFeature()) {
                npadone.queueCommand(90, getPrinterIp());
            }
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Sets the list to null instead of emptying it; addPrinter creates a new one on the next find.
     */
    public void clearPrinters() {
        printers = null;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }


    public void handleParseResult(String in) {

        String out = in.replace("\"", "");
        SettingsManager2 settingsManager;

        // Quotes are stripped first. In state 1 the reply is split at its first two commas into
        // settings 42, 43 and 44, command 117 is queued and the state moves to 2. In state 2 the
        // whole reply goes to setting 45 and the state returns to 0. Example: "a,b,c,d" splits
        // into "a", "b" and "c,d". Fewer than two commas throws ArrayIndexOutOfBoundsException
        // after the state is already 2 and 117 is queued.
        if (parseState == 1) {
            parseState = 2;

            NpaCommand npadone = NpaCommand.getInstance();
            npadone.queueCommand(117, getPrinterIp());

            String splitStrings[] = out.split(",", 3);
            settingsManager = SettingsManager2.getInstance();
            settingsManager.saveString(42, splitStrings[0]);
            settingsManager.saveString(43, splitStrings[1]);
            settingsManager.saveString(44, splitStrings[2]);
        } else if (parseState == 2) {
            parseState = 0;
            settingsManager = SettingsManager2.getInstance();
            settingsManager.saveString(45, out);
        }
    }
}
