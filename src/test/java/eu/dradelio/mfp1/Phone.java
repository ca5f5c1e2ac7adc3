/*
 * Plays a scripted user session against MainActivity under Robolectric, with a StandInPrinter
 * answering on the network, and prints what the screen shows. run reads the actions file and hands
 * each line to play through act, while start prepares the printer, its route, the permissions,
 * Wi-Fi, location, storage, memory and the gallery provider before the first action. After every
 * action, time passes through idle, whose 50 ms steps feed the app's Wi-Fi scan, started services,
 * other apps' answers and drawn frames. The fields controller, activity, networks, services and
 * others are shared by all actions, and stop undoes the printer, route and discovery setup
 * afterwards.
 */
package eu.dradelio.mfp1;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import eu.dradelio.mfp1.ui.MainActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import printer.StandInPrinter;

/**
 * The start: the phone's part, under Robolectric (the app's host). It starts the stand-in printer,
 * sets the phone's state (Wi-Fi on with 127.0.0.1, location on, a gallery from -Dgallery), launches
 * MainActivity from its launcher intent and plays the actions file given by -Dactions, one action a
 * line, printing what the screen shows. It is not named *Test, so the test run skips it:
 * mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false -Dactions=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    /**
     * Everything the session prints goes here: each action echoed after "> ", each error after "!
     * ", and observations indented by two spaces.
     */
    public final PrintStream out = System.out;
    /**
     * The printer the app is meant to find. start starts it, the printer action stops and restarts
     * it, and stop stops it.
     */
    public StandInPrinter printer;
    /**
     * Set by open each time MainActivity is launched; open, leave and stop drive the activity's
     * lifecycle through it.
     */
    public ActivityController<MainActivity> controller;
    /**
     * The current controller's activity. It is null until the first open, so actions that read the
     * screen need an open before them.
     */
    public MainActivity activity;

    @Test
    public void run() throws Exception {
        String actions = System.getProperty("actions");
        // Without -Dactions the method returns at once, so this class does nothing when it runs
        // with the other tests.
        if (actions == null) {
            return;
        }
        // With -Dlog=FILE, Robolectric's log output is appended to FILE with autoflush on.
        if (System.getProperty("log") != null) {
            ShadowLog.stream = new PrintStream(new FileOutputStream(System.getProperty("log"), true), true);
        }
        // start runs before the actions file is opened, so the printer and the phone's state exist
        // before the first action.
        start();
        try (BufferedReader reader = new BufferedReader(new FileReader(actions))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped; each other line is echoed
                // before it is played.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                out.println("> " + line);
                try {
                    act(line);
                } catch (Throwable e) {
                    out.println("! " + e);
                    if (System.getProperty("trace") != null) {
                        e.printStackTrace(out);
                    }
                }
            }
        }
    }

    /**
     * The address given to the StandInPrinter and to the unreachable route. It stays null until
     * start runs, and stop checks it before touching the route.
     */
    private String printerAddress;

    /** The printer's address joins the network, or leaves it as a switched-off printer's does (no answer, not even to ping). */
    private void onNetwork(boolean on) throws Exception {
        // on=false adds an unreachable /32 route for the address to the local table, and on=true
        // deletes that route. The command's output is discarded, and waitFor blocks until ip has
        // finished, so the route has changed before the next step.
        new ProcessBuilder("ip", "route", on ? "del" : "add", "unreachable", printerAddress + "/32", "table", "local")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    /** Starts the stand-in printer and sets the phone's state, as the phone would be. */
    public void start() throws Exception {
        // -Dprinter.at: the printer on the home network at another address (else at its own access point's)
        printerAddress = System.getProperty("printer.at", System.getProperty("eu.dradelio.mfp1.printer.address", "127.0.0.2"));
        // Printed jobs go under -Djobs, by default target/printed-jobs; printers added later use
        // the same folder.
        printer = new StandInPrinter(printerAddress, new File(System.getProperty("jobs", "target/printed-jobs")));
        // Deleting any unreachable route before the server starts means the printer's address
        // answers even if an earlier run left such a route in place.
        onNetwork(true);
        printer.start();
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // drawing frames do not move the clock: it runs with real time
        // The permissions the app would ask for are granted up front; the permission action can
        // later take one away or answer a request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        // The home network's key comes from -Dhome.password, by default homepassword. The map
        // keeps insertion order, and radio uses that order for scan order and signal level.
        networks.put("HomeNetwork", System.getProperty("home.password", "homepassword"));
        // The printer's own access point is open (null key) and named after its model and the last
        // four characters of its serial, so a serial ending A1B2 gives MODEL-A1B2. The printer
        // action builds the same name.
        networks.put(printer.get("model") + "-" + printer.get("serial").substring(printer.get("serial").length() - 4), null);
        wifi(System.getProperty("phone.address", "127.0.0.1"), "\"HomeNetwork\"");
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        // the phone's shared storage is mounted (at -Dstorage=DIR, so saved files can be read afterwards)
        if (System.getProperty("storage") != null) {
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("storage")).getAbsoluteFile().toPath());
        }
        // Storage is reported as mounted whether or not -Dstorage is given.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // the phone's memory: 2 GB of 4 GB free
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        // 4L << 30 is 4 × 2^30 = 4294967296 bytes; the long literal keeps the shift from
        // overflowing an int.
        memory.totalMem = 4L << 30;
        memory.availMem = 2L << 30;
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Images come from -Dgallery, by default src/test/resources/gallery; Gallery explains how
        // their ids are given.
        Gallery gallery = new Gallery(new File(System.getProperty("gallery", "src/test/resources/gallery")));
        android.content.pm.ProviderInfo galleryInfo = new android.content.pm.ProviderInfo();
        galleryInfo.authority = MediaStore.AUTHORITY;
        gallery.attachInfo(app, galleryInfo); // the provider gets its context, as the system gives it
        // Registered under MediaStore's authority, so the app's queries on MediaStore uris reach
        // the Gallery.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
    }

    /** Networks in range: SSID -> password (null: open). The home router and the printer's access point. */
    public final java.util.Map<String, String> networks = new java.util.LinkedHashMap<>();
    /**
     * The enableNetwork request that radio handled last. It is compared by identity, so each
     * request is acted on once.
     */
    public android.util.Pair<Integer, Boolean> lastEnabled;

    /** The phone's Wi-Fi: the scan lists the networks in range; a network the app enables is joined if its key fits. */
    public void radio() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        List<android.net.wifi.ScanResult> scan = new ArrayList<>();
        for (java.util.Map.Entry<String, String> n : networks.entrySet()) {
            android.net.wifi.ScanResult r = new android.net.wifi.ScanResult();
            r.SSID = n.getKey();
            // Each network gets a made-up BSSID and a signal level from its place in the map: the
            // first gets 02:00:00:00:00:01 at -50 dBm, the second ...:02 at -60 dBm, and so on.
            r.BSSID = String.format("02:00:00:00:00:%02x", scan.size() + 1);
            // A network with a key is advertised as WPA2-PSK, and an open one with only the ESS
            // flag.
            r.capabilities = n.getValue() == null ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
            r.level = -50 - 10 * scan.size();
            // 2437 MHz is 2.4 GHz channel 6, the same for every network.
            r.frequency = 2437;
            scan.add(r);
        }
        // The scan list is rebuilt on every idle step, so changes to networks show in the app's
        // next scan.
        shadowOf(wifi).setScanResults(scan);
        android.util.Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
        // Nothing happens when nothing was enabled, when this same request was already handled, or
        // when the network was enabled with its second argument false.
        if (enabled == null || enabled == lastEnabled || !enabled.second) { // each enableNetwork call, to connect
            return;
        }
        lastEnabled = enabled;
        for (android.net.wifi.WifiConfiguration c : wifi.getConfiguredNetworks()) {
            // Configured SSIDs carry quotes, as in "HomeNetwork" with its quotes, so every quote
            // is stripped before the lookup in networks.
            String ssid = c.SSID == null ? "" : c.SSID.replace("\"", "");
            if (c.networkId == enabled.first && networks.containsKey(ssid)) {
                String key = networks.get(ssid);
                // An open network is joined with any key. A secured one is joined only when the
                // configuration's preSharedKey is the password in quotes, so homepassword must be
                // saved with quotes around it.
                if (key == null || ("\"" + key + "\"").equals(c.preSharedKey)) {
                    // Joining keeps the same phone address; only the reported SSID changes.
                    wifi(System.getProperty("phone.address", "127.0.0.1"), "\"" + ssid + "\"");
                    out.println("  (the phone joined " + ssid + ")");
                }
            }
        }
    }

    /** The phone joins a Wi-Fi network with this address. */
    public void wifi(String address, String ssid) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on first, so a join after wifi off reports the radio as enabled again.
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(info).setSSID(ssid);
        // Network id 1 and a -55 dBm signal are fixed for every join.
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setRssi(-55);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected Wi-Fi one, which is what the app sees through
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs after run. The lifecycle and route steps are guarded so that a failure in them is
     * printed and the rest of the teardown goes on.
     */
    @After
    public void stop() {
        try {
            if (controller != null) {
                // Winds the activity down through pause, stop and destroy, as the system does when
                // the app closes.
                controller.pause().stop().destroy();
            }
            for (org.robolectric.android.controller.ServiceController<?> s : services.values()) {
                s.destroy();
            }
        } catch (RuntimeException e) {
            out.println("! " + e);
        }
        services.clear();
        if (printer != null) {
            printer.stop();
        }
        try {
            // Removes the unreachable route that a printer stop action may have left, so the
            // address answers again after the session.
            if (printerAddress != null) {
                onNetwork(true);
            }
        } catch (Exception e) {
            out.println("! " + e);
        }
        for (StandInPrinter other : others) {
            other.stop();
        }
        // stubs.mdns is restored only when printers were added, because only printer add changes
        // it; it is cleared again if it was unset before.
        if (!others.isEmpty()) {
            if (mdns == null) {
                System.clearProperty("stubs.mdns");
            } else {
                System.setProperty("stubs.mdns", mdns);
            }
            others.clear();
        }
    }

    /** Printers added with {@code printer add ADDRESS}, and the discovery list as it was before. */
    public final List<StandInPrinter> others = new ArrayList<>();
    /**
     * Read once when the instance is made, before any printer add changes the property, so stop
     * can put the earlier value back.
     */
    private final String mdns = System.getProperty("stubs.mdns");

    /** Plays the actions, one after another. */
    public void act(String... lines) throws Exception {
        // Lines are played exactly as given: unlike run, act does not trim them or skip comments,
        // and a failure stops the remaining lines.
        for (String line : lines) {
            play(line);
        }
    }

    /** Lets time pass until done, printing the screen and failing after ms. */
    public void until(java.util.function.BooleanSupplier done, long ms) throws Exception {
        // The check runs before each 200 ms wait. With ms=1000 it runs at 0, 200, ... 1000 ms, and
        // if done is still false at the sixth check the screen is printed and the call fails.
        for (long t = 0; !done.getAsBoolean(); t += 200) {
            if (t >= ms) {
                screen();
                org.junit.Assert.fail("timed out");
            }
            play("wait 200");
        }
    }

    /** Plays one action. */
    private void play(String line) throws Exception {
        // w holds the whitespace-separated words. rest is everything after the first space, so
        // names and texts of several words stay whole: "tap Print all" gives rest "Print all".
        String[] w = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (w[0]) {
            case "open":
                // open [VIEW|SEND|NFC] [FILE] [MIME]: missing words become null, and a bare open
                // uses the launcher intent.
                open(w.length > 1 ? w[1] : null, w.length > 2 ? w[2] : null, w.length > 3 ? w[3] : null);
                break;
            case "tap": {
                View v = find(rest);
                AdapterView<?> list = null; // a row of a list: the list takes the tap
                // Walks up the parents to the nearest AdapterView that holds the tapped view,
                // stopping at the first one found or at the view root.
                for (android.view.ViewParent p = v == null ? null : v.getParent(); p instanceof View && list == null; p = p.getParent()) {
                    list = p instanceof AdapterView ? (AdapterView<?>) p : null;
                }
                View own = v; // in a list: the row's own view that takes taps, if it has one, else the list
                // Climbs from the view to its first clickable ancestor, but not past the list; if
                // none is clickable, own ends at the list itself.
                while (list != null && own != list && !own.isClickable()) {
                    own = (View) own.getParent();
                }
                if (v == null) {
                    out.println("! no view " + rest);
                } else if (list != null && own == list) {
                    int n = list.getPositionForView(v);
                    list.performItemClick(v, n, list.getItemIdAtPosition(n));
                } else {
                    (list != null ? own : touch(v)).performClick();
                }
                // Each action that changes the screen ends with 100 ms of idle, so posted work,
                // services and animations can run before the next line.
                idle(100);
                break;
            }
            case "item": {
                View v = find(w[1]);
                int n = Integer.parseInt(w[2]);
                // item NAME N: for a Spinner, N becomes the selection without the dropdown being
                // opened.
                if (v instanceof Spinner) {
                    ((Spinner) v).setSelection(n);
                } else if (v instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v;
                    // getChildAt counts only the rows on screen, so the adapter position n is
                    // shifted by the first visible position; a row that is offscreen gives null.
                    View shown = list.getChildAt(n - list.getFirstVisiblePosition());
                    if (shown != null && shown.hasOnClickListeners()) { // the row handles its own tap
                        shown.performClick();
                    } else {
                        // When the row is not on screen or has no click listener of its own, the
                        // adapter makes a fresh row view and the list's item click runs with it.
                        View child = list.getAdapter().getView(n, null, list);
                        list.performItemClick(child, n, list.getItemIdAtPosition(n));
                    }
                } else {
                    out.println("! no list " + w[1]);
                }
                idle(100);
                break;
            }
            case "type": {
                View v = find(w[1]);
                // The text is everything after the field name; "type NAME" with nothing after it
                // clears the field.
                String text = rest.contains(" ") ? rest.substring(rest.indexOf(' ') + 1) : "";
                if (v instanceof EditText) {
                    ((EditText) v).setText(text);
                } else {
                    out.println("! no text field " + w[1]);
                }
                idle(100);
                break;
            }
            case "keys": { // the keyboard: one character at a time at the end of the field (its input filters see each)
                View v = find(w[1]);
                // Appending to the Editable runs the field's input filters and text watchers once
                // for each character. A name that is not an EditText throws, and run prints the
                // error.
                for (char c : (rest.contains(" ") ? rest.substring(rest.indexOf(' ') + 1) : "").toCharArray()) {
                    ((EditText) v).getText().append(c);
                }
                idle(100);
                break;
            }
            case "browser": { // the phone's browser opens the (loopback) web page the app last handed to it
                Intent page = null;
                // Drains every activity start the app has made since the last drain and keeps the
                // last http or https ACTION_VIEW. Starts drained here are no longer seen by
                // screens.
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
                    page = Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null && String.valueOf(i.getData().getScheme()).startsWith("http") ? i : page;
                }
                // Only a page on a loopback host is fetched, so this action never reaches past the
                // machine.
                if (page == null || !InetAddress.getByName(page.getData().getHost()).isLoopbackAddress()) {
                    out.println("! no loopback web page was opened");
                } else {
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(page.getData().toString()).openConnection();
                    // Prints the status code and the whole body; getInputStream throws on an error
                    // status, and run prints that as a failure.
                    out.println("  " + page.getData() + ": " + c.getResponseCode() + " " + new String(c.getInputStream().readAllBytes()));
                }
                idle(100);
                break;
            }
            case "dialog":
                // dialogButton matches the text against the top dialog's buttons and views.
                dialogButton(rest);
                idle(100);
                break;
            case "back":
                // Back is sent as a key down and then a key up, as a real key press is.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                idle(100);
                break;
            case "wait":
                // wait MS lets MS milliseconds pass through idle, in 50 ms steps.
                idle(Long.parseLong(w[1]));
                break;
            case "screen":
                screen();
                break;
            case "shot":
                shot(new File(w[1]));
                break;
            case "result":
                // result FILE [MIME] answers a picker the app opened; result describes how.
                result(new File(w[1]), w.length > 2 ? w[2] : null);
                break;
            case "slide": { // slide NAME N: a finger drags the seek bar to N and lets go
                android.widget.SeekBar bar = (android.widget.SeekBar) find(w[1]);
                // The listener hears the drag start and stop around the new progress, so code that
                // acts only in onStopTrackingTouch sees the final value.
                android.widget.SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
                l.onStartTrackingTouch(bar);
                bar.setProgress(Integer.parseInt(w[2]));
                l.onStopTrackingTouch(bar);
                idle(100);
                break;
            }
            case "press": { // press NAME[/CHILD...] FX FY: a finger at that fraction of the view (or its CHILDth child)
                // press grid/2/0 0.5 0.5 finds the view named grid, takes its child 2 and that
                // child's child 0, then presses at the middle. Each step casts to ViewGroup.
                View v = find(w[1].split("/")[0]);
                for (String c : Arrays.copyOfRange(w[1].split("/"), 1, w[1].split("/").length)) {
                    v = v == null ? null : ((ViewGroup) v).getChildAt(Integer.parseInt(c));
                }
                if (v == null) {
                    out.println("! no view " + w[1]);
                } else {
                    // The click goes to the clickable view under that point, as found by touch.
                    touch(v, Float.parseFloat(w[2]), Float.parseFloat(w[3])).performClick();
                }
                idle(100);
                break;
            }
            case "swipe": { // swipe NAME DY: a finger drags DY px down (negative: up) across the view and lets go
                View v = find(w[1]);
                // The finger starts at the view's middle, and only y moves; x stays at half the
                // width.
                float x = v.getWidth() / 2f, y = v.getHeight() / 2f, dy = Float.parseFloat(w[2]);
                // Event times are built from one uptimeMillis reading, and all the events are
                // dispatched at once rather than over real time.
                long t = android.os.SystemClock.uptimeMillis();
                v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                // Ten moves 20 ms apart each add a tenth of dy: dy=-300 passes through y-30, y-60
                // ... y-300, and the finger lifts at 220 ms at y+dy.
                for (int i = 1; i <= 10; i++) {
                    v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
                }
                v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
                idle(100);
                break;
            }
            case "printer":
                // The same access point name that start puts in networks.
                String ap = printer.get("model") + "-" + printer.get("serial").substring(printer.get("serial").length() - 4);
                if (w[1].equals("stop")) { // switched off: its access point leaves the air too
                    printer.stop();
                    // The printer's server stops, then its address is blocked and its access point
                    // leaves the scan list; start undoes these in the reverse order.
                    onNetwork(false);
                    networks.remove(ap);
                } else if (w[1].equals("start")) {
                    onNetwork(true);
                    printer.start();
                    networks.put(ap, null);
                } else if (w[1].equals("get")) { // reads the printer's panel: what it holds now
                    out.println("  " + w[2] + " = " + printer.get(w[2]));
                } else if (w[1].equals("add")) { // another printer joins the network and answers discovery
                    StandInPrinter other = new StandInPrinter(w[2], new File(System.getProperty("jobs", "target/printed-jobs")));
                    other.start();
                    others.add(other);
                    System.setProperty("stubs.mdns", System.getProperty("stubs.mdns", System.getProperty("eu.dradelio.mfp1.printer.address", "127.0.0.2") + ":5353") + "," + w[2] + ":5353");
                } else {
                    // Any other word is a setting name: printer NAME V1 V2... passes the remaining
                    // words to the printer's set.
                    printer.set(w[1], Arrays.copyOfRange(w, 2, w.length));
                }
                break;
            case "enter": { // enter NAME: the keyboard's action key (Go, Done...) on the text field NAME
                TextView field = (TextView) find(w[1]);
                // IME_MASK_ACTION keeps only the action part of the field's imeOptions, such as
                // actionGo or actionDone, and that is what onEditorAction receives.
                field.onEditorAction(field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                idle(100);
                break;
            }
            case "wifi": // wifi join SSID [KEY]: the user joins in the phone's Wi-Fi settings; wifi out|in SSID [KEY]: leaves or enters range
                // A join happens only when the SSID is in range and the given key equals its
                // password. For an open network no key may be given, since both sides must be
                // null.
                if (w[1].equals("join") && networks.containsKey(w[2]) && java.util.Objects.equals(networks.get(w[2]), w.length > 3 ? w[3] : null)) {
                    wifi(System.getProperty("phone.address", "127.0.0.1"), "\"" + w[2] + "\"");
                } else if (w[1].equals("off")) { // wifi off: the user turns Wi-Fi off; the phone has no connection
                    ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
                    // With no active network info, the app sees no connection at all.
                    shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
                } else if (w[1].matches("out|in")) {
                    // Removing before putting means that in moves the network to the end of the
                    // map, so it is listed last in the next scan, with the weakest level.
                    networks.remove(w[2]);
                    if (w[1].equals("in")) {
                        networks.put(w[2], w.length > 3 ? w[3] : null);
                    }
                } else {
                    // Every other case is reported here without a join, including a wrong key, an
                    // SSID out of range and an unknown subcommand.
                    out.println("! the phone did not join " + w[2]);
                }
                idle(100);
                break;
            case "location": // location on|off: the phone's location setting
                // Any word but on switches location off.
                shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(w[1].equals("on"));
                break;
            case "permission": { // permission off NAME: taken away in the phone's settings; permission yes|no: the user answers the app's request
                Application app = RuntimeEnvironment.getApplication();
                if (w[1].equals("off")) {
                    // NAME is the part after android.permission., as in permission off CAMERA.
                    shadowOf(app).denyPermissions("android.permission." + w[2]);
                    break;
                }
                // The runtime permission request reaches Robolectric as an activity started for a
                // result, whose extras list the permission names.
                ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
                String[] names = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                int[] results = new int[names.length];
                // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED; every name
                // gets the same answer.
                Arrays.fill(results, w[1].equals("yes") ? 0 : -1);
                if (w[1].equals("yes")) {
                    // Permissions are granted before the result is delivered, so checks the app
                    // makes in its result callback already see them.
                    shadowOf(app).grantPermissions(names);
                }
                shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
                idle(100);
                break;
            }
            case "leave": { // the user leaves the other app's screen the app opened (Back there): the app comes to the front again
                ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
                out.println(asked == null ? "  (no other app was open)" : "  (the other app had " + asked.intent + " " + asked.intent.getExtras() + ")");
                // pause, stop and restart take the activity through onPause, onStop, onRestart and
                // onStart. The result is delivered before resume, the order in which Android calls
                // onActivityResult.
                controller.pause().stop().restart();
                if (asked != null) {
                    // RESULT_CANCELED with no data, as when the user backs out of the other
                    // screen.
                    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
                }
                controller.resume();
                idle(100);
                break;
            }
            default:
                out.println("! unknown action " + w[0]);
        }
    }

    /** Launches MainActivity (again), from the launcher or with an intent another app sends. */
    public void open(String how, String file, String mime) {
        // A running activity is taken down first, so only one MainActivity exists at a time.
        if (controller != null) {
            controller.pause().stop().destroy();
            idle(50); // the system carries out what the closed app asked (a service it stopped) before the next launch
        }
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent is the default. VIEW and SEND replace it with one carrying the file
        // as an absolute file uri, and NFC replaces it with an NDEF_DISCOVERED intent that has no
        // data.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, MainActivity.class.getName());
        if ("VIEW".equals(how)) {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file).getAbsoluteFile()), mime);
        } else if ("SEND".equals(how)) {
            intent = new Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file).getAbsoluteFile()));
        } else if ("NFC".equals(how)) {
            intent = new Intent("android.nfc.action.NDEF_DISCOVERED");
        }
        // Every intent is made explicit for MainActivity, so Robolectric builds that activity
        // whatever the action.
        intent.setClassName(context, MainActivity.class.getName());
        // setup runs create, start, post-create and resume and makes the window visible, so the
        // views are laid out before the first action.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(100);
    }

    /** Lets time pass: the main looper's clock in small steps, real time for the network threads. */
    public void idle(long ms) {
        // Each 50 ms step runs the phone's side, moves the main looper's clock 50 ms, draws a
        // frame and sleeps 50 ms of real time for the app's network threads. idle(100) is two
        // steps, and idle(120) is three.
        for (long t = 0; t < ms; t += 50) {
            try {
                radio();
                services();
                screens();
            } catch (Exception e) {
                // A failure on the phone's side is printed, and time still passes.
                out.println("! " + e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            frame();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupted sleep ends idle at once, without the final idle.
                return;
            }
        }
        // Runs whatever is due at the current clock without moving it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's part for services: one the app starts is created and started, one it stops is destroyed. */
    public final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services = new java.util.LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public void services() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every start request is handled: a service class is created once and kept, and each start
        // reaches onStartCommand with flags 0 and startId 1.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), i).create());
            }
            services.get(name).withIntent(i).startCommand(0, 1);
        }
        // A stop request destroys the service and forgets it; a stop for a service that was never
        // started is ignored.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
            if (services.containsKey(i.getComponent().getClassName())) {
                services.remove(i.getComponent().getClassName()).destroy();
            }
        }
        // The running services are published to ActivityManager, so the app's check for running
        // services sees the ones in the map and no others.
        List<android.app.ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
            info.service = new android.content.ComponentName(app, name);
            running.add(info);
        }
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * The IntentSender request answered last. It is compared by identity, so each request is
     * answered once.
     */
    private ShadowActivity.IntentSenderRequest lastSender;

    /** Another app's screen the app opened through an IntentSender (the Drive app's create-file screen) runs and answers. */
    public void screens() {
        ShadowActivity.IntentSenderRequest req = activity == null ? null : shadowOf(activity).getLastIntentSenderRequest();
        if (req == null || req == lastSender) {
            return;
        }
        lastSender = req;
        // Only the Drive create-file screen is handled. It is built and set up like a real
        // activity, and its result code and data go back to the app through onActivityResult under
        // the request's code.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(com.google.android.gms.drive.CreateFileActivity.class.getName())) {
                Activity screen = Robolectric.buildActivity(com.google.android.gms.drive.CreateFileActivity.class, i).setup().get();
                out.println("  (the Drive app's create-file screen answered " + shadowOf(screen).getResultCode() + " " + shadowOf(screen).getResultIntent() + ")");
                shadowOf(activity).callOnActivityResult(req.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                return;
            }
        }
    }

    /** The display draws a frame while a view animates (view animations advance only when drawn). */
    private Bitmap screenBuffer;

    private void frame() {
        View root = activity == null ? null : activity.getWindow().getDecorView();
        // A frame is drawn only when the window is attached and laid out and some view is
        // animating or the root is marked dirty.
        if (root != null && root.isAttachedToWindow() && root.getWidth() > 0 && (animating(root) || root.isDirty())) { // also a view that changed since it was drawn
            // The bitmap is reused across frames and made again only when the window's size
            // changes.
            if (screenBuffer == null || screenBuffer.getWidth() != root.getWidth() || screenBuffer.getHeight() != root.getHeight()) {
                screenBuffer = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // the frame's time, which view animations step by (the window sets it when it draws)
            org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo"),
                    "mDrawingTime", android.os.SystemClock.uptimeMillis());
            // The drawn pixels are not kept; drawing is what moves the animations forward.
            root.draw(new Canvas(screenBuffer));
        }
    }

    /**
     * Searches the tree depth-first for any view whose animation has not ended, and stops at the
     * first one found.
     */
    private boolean animating(View v) {
        if (v.getAnimation() != null && !v.getAnimation().hasEnded()) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (animating(((ViewGroup) v).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shown dialogs are searched from the last shown back to the first, so the newest one still on
     * screen counts as on top; dismissed ones are passed over.
     */
    public Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * The dialog's views come before the activity's, so find, which keeps the first match, picks a
     * view in the dialog over one of the same name behind it.
     */
    public List<View> views() {
        List<View> all = new ArrayList<>();
        Dialog dialog = topDialog();
        if (dialog != null && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), all);
        }
        collect(activity.getWindow().getDecorView(), all);
        return all;
    }

    private void collect(View v, List<View> all) {
        // shown, or invisible but still drawn (and touchable) by its view animation, as Android does
        if (v.getVisibility() != View.VISIBLE && v.getAnimation() == null || !v.isAttachedToWindow()) {
            return;
        }
        // Each parent is added before its children, so the list is in depth-first pre-order.
        all.add(v);
        // A Spinner's children are not collected, so only the Spinner itself is seen; other
        // AdapterViews list their rows.
        if (v instanceof ViewGroup && !(v instanceof AdapterView && v instanceof Spinner)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), all);
            }
        }
    }

    public String idName(View v) {
        // A view without an id, or with an id that has no resource entry (such as one made at
        // runtime), gets an empty name.
        if (v.getId() == View.NO_ID) {
            return "";
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The first shown view whose id entry name or text is this name. */
    public View find(String name) {
        // All ids are tried before any text, so a view whose id is the name wins over an earlier
        // view that shows the name as text.
        for (View v : views()) {
            if (name.equals(idName(v))) {
                return v;
            }
        }
        for (View v : views()) {
            // contentEquals compares the shown CharSequence with the name, whether or not it is
            // styled.
            if (v instanceof TextView && name.contentEquals(((TextView) v).getText())) {
                return v;
            }
        }
        return null;
    }

    /** What a finger on the middle of this view presses: the view, or the clickable view under it. */
    public View touch(View v) {
        return v.isClickable() ? v : touch(v, 0.5f, 0.5f);
    }

    /** What a finger at this fraction of the view's width and height presses: the clickable view there, or the view. */
    public View touch(View v, float fx, float fy) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // The fractions become a screen point: fx=0.5 and fy=0.5 on a 300x80 view at (100, 200)
        // give (250, 240).
        int x = at[0] + (int) (v.getWidth() * fx);
        int y = at[1] + (int) (v.getHeight() * fy);
        View hit = v;
        // The last clickable view in views() order whose bounds hold the point wins. In pre-order
        // a child comes after its parent, so a clickable child beats its clickable parent; with no
        // match, the view itself is returned.
        for (View c : views()) {
            c.getLocationOnScreen(at);
            if (c.isClickable() && x >= at[0] && x < at[0] + c.getWidth() && y >= at[1] && y < at[1] + c.getHeight()) {
                hit = c;
            }
        }
        return hit;
    }

    public void dialogButton(String text) {
        Dialog dialog = topDialog();
        if (dialog == null) {
            out.println("! no dialog");
            return;
        }
        if (dialog instanceof AlertDialog) {
            // AlertDialog buttons are tried first, in positive, negative, neutral order, and each
            // counts only when it is shown and has exactly this text.
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button b = ((AlertDialog) dialog).getButton(which);
                if (b != null && b.isShown() && text.contentEquals(b.getText())) {
                    b.performClick();
                    return;
                }
            }
        }
        List<View> all = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), all);
        // List.sort is stable and false sorts before true, so rows of lists come first and each
        // group keeps its tree order.
        all.sort(java.util.Comparator.comparing(v -> !(v.getParent() instanceof AdapterView))); // a list's row before a title of the same text
        for (View v : all) {
            // Matches by id name or by shown text; only the first match is acted on.
            if (text.equals(idName(v)) || v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) { // a row of a list in the dialog
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int n = list.getPositionForView(v);
                    list.performItemClick(v, n, list.getItemIdAtPosition(n));
                } else {
                    v.performClick();
                }
                return;
            }
        }
        out.println("! no button " + text + " in the dialog");
    }

    public Fragment topFragment() {
        // The fragment held in R.id.frame_main is the one on screen; the result is null when none
        // is attached there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_main);
    }

    /** Prints the current fragment, the texts shown with their ids, and the dialog on top. */
    public void screen() {
        Fragment top = topFragment();
        out.println("[" + (top == null ? "no fragment" : top.getClass().getSimpleName()) + "]");
        List<View> main = new ArrayList<>();
        // Only the main window's views are used here, not views(), so the dialog's views are
        // printed on their own after them.
        collect(activity.getWindow().getDecorView(), main);
        print(main);
        Dialog dialog = topDialog();
        if (dialog != null) {
            out.println("[dialog]");
            List<View> d = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), d);
            print(d);
        }
    }

    private void print(List<View> views) {
        for (View v : views) {
            if (v instanceof TextView) {
                // Newlines become spaces, so each view prints on one line.
                String text = ((TextView) v).getText().toString().replace('\n', ' ');
                String id = idName(v);
                if (text.isEmpty() && id.isEmpty()) {
                    continue;
                }
                // Checkboxes, switches and radio buttons also print [x] or [ ].
                String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
                out.println("  " + (id.isEmpty() ? "" : id + ": ") + text + state);
            } else if (v instanceof AdapterView && !idName(v).isEmpty()) {
                AdapterView<?> list = (AdapterView<?>) v;
                // A named list prints its item count, 0 when it has no adapter; its rows' texts
                // print as separate views.
                out.println("  " + idName(v) + ": " + (list.getAdapter() == null ? 0 : list.getAdapter().getCount()) + " items");
            }
        }
    }

    /** Draws the window and the dialog on top into a PNG. */
    public void shot(File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap is at least 1x1, because Bitmap.createBitmap rejects a zero width or height,
        // as a window has before its first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.save();
            // The dialog is centred on the window: a 900 px wide dialog on a 1080 px window starts
            // 90 px in. save and restore undo the shift.
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out.println("  " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** Answers the last startActivityForResult with RESULT_OK and the file's uri. */
    public void result(File file, String mime) {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the next pending start-for-result from Robolectric's record; the app gets the file
        // as a file uri with the given MIME type, which may be null.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null) {
            out.println("! no activity was started for a result");
            return;
        }
        Intent data = new Intent().setDataAndType(Uri.fromFile(file.getAbsoluteFile()), mime);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data);
        idle(100);
    }

    /** The phone's gallery: the images of a folder and of each of its subfolders (an album each), as MediaStore lists them. */
    public static class Gallery extends ContentProvider {
        /**
         * The gallery's root folder: loose images in it come first, then each subfolder's images.
         */
        private final File folder;

        public Gallery(File folder) {
            this.folder = folder;
        }

        private File[] images() {
            // This order fixes the ids: the root's images sorted by name, then each subfolder in
            // name order with its images sorted. Only one level of subfolders is read.
            List<File> images = new ArrayList<>(Arrays.asList(images(folder)));
            File[] albums = folder.listFiles(File::isDirectory);
            if (albums != null) {
                Arrays.sort(albums);
                for (File album : albums) {
                    images.addAll(Arrays.asList(images(album)));
                }
            }
            return images.toArray(new File[0]);
        }

        private static File[] images(File dir) {
            // Files ending .jpg, .jpeg or .png, in any case, are images; a folder that cannot be
            // listed gives none.
            File[] files = dir.listFiles((d, n) -> n.toLowerCase().matches(".*\\.(jpe?g|png)"));
            if (files == null) {
                return new File[0];
            }
            Arrays.sort(files);
            return files;
        }

        @Override
        public boolean onCreate() {
            // Nothing to prepare, since the images are listed again on every query.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            File[] files = images();
            for (int i = 0; i < files.length; i++) {
                File f = files[i].getAbsoluteFile();
                String id = String.valueOf(i + 1);
                // A uri ending in a number asks for one image. Ids are positions counted from 1,
                // so a uri ending /3 returns only the third image in images() order.
                if (uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+") && !uri.getLastPathSegment().equals(id)) {
                    continue;
                }
                // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, both from the file's
                // modified time. BUCKET_DISPLAY_NAME is the folder's name, and ORIENTATION is 0
                // for every image.
                cursor.addRow(new Object[] {i + 1, f.getPath(), f.getName(), f.getParentFile().getName(),
                    f.lastModified() / 1000, f.lastModified(), f.getName().endsWith(".png") ? "image/png" : "image/jpeg",
                    0, f.length()});
            }
            // Without a projection, every column is returned.
            if (projection == null) {
                return cursor;
            }
            MatrixCursor picked = new MatrixCursor(projection); // only the columns asked for, in their order
            while (cursor.moveToNext()) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < row.length; c++) {
                    int k = cursor.getColumnIndex(projection[c]);
                    // Values are copied as strings, and a column this provider does not know
                    // becomes null rather than an error.
                    row[c] = k < 0 ? null : cursor.getString(k);
                }
                picked.addRow(row);
            }
            cursor.close();
            return picked;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File[] files = images();
            // The last path segment is the id from query, which is the position plus one. An id
            // out of range throws FileNotFoundException, and a non-numeric one throws
            // NumberFormatException.
            int i = Integer.parseInt(uri.getLastPathSegment()) - 1;
            if (i < 0 || i >= files.length) {
                throw new FileNotFoundException(uri.toString());
            }
            // The file is opened read-only, whatever mode the caller asks for.
            return ParcelFileDescriptor.open(files[i], ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The gallery cannot be written to: insert returns no uri, and delete and update
            // change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
