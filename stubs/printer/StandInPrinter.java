// Stand-in printer: a plain Java model of the networked inkjet printer/scanner the app drives (a
// device, so no app or Android classes; it runs alone through main or in-process). On one address
// (default 127.0.0.2) it answers NPA on TCP 9500 and UDP 9300, takes raw print jobs on TCP 9100
// (each saved as job-N.prn), scans over HTTP 80 /netscan/post and answers the mDNS stand-in's
// unicast queries on UDP 5353. Every answer comes from a small state table, which the app's set
// commands change and set() changes as a person at the printer would.
package printer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInPrinter {
    public static final int NPA_TCP = 9500, NPA_UDP = 9300, RAW = 9100, HTTP = 80, MDNS = 5353;
    private static final String SCAN = "/scan/control", ECO = "/device/setting/ecomode", INIT = "/device/setting/initsetup";
    private static final String[] KEPT_ON_RESTORE = {"model", "serial", "mac", "printed", "scanned", "jobs", "ink"};

    final InetAddress address;
    private final File jobDir;
    private final Map<String, String> state = new ConcurrentHashMap<>();
    private final List<Sub> subs = new CopyOnWriteArrayList<>();
    private final Set<InetAddress> alertClients = ConcurrentHashMap.newKeySet();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final AtomicInteger printing = new AtomicInteger();
    private final ScanUnit scanner = new ScanUnit(this);
    private DatagramSocket udp;
    private HttpServer http;
    private int nextSub = 1;
    private volatile boolean running;
    private volatile int generation;

    public StandInPrinter(String address, File jobDir) throws IOException {
        this.address = InetAddress.getByName(address);
        this.jobDir = jobDir;
        defaults();
    }

    /** Jobs go to the directory in the system property stubs.printer.jobs (default target/printed-jobs). */
    public StandInPrinter(String address) throws IOException {
        this(address, new File(System.getProperty("stubs.printer.jobs", "target/printed-jobs")));
    }

    private void defaults() {
        int n = address.getAddress()[3] & 255;
        String[][] d = {{"model", "V55EP"}, {"name", "MFP-V55EP-" + n}, {"serial", String.format("DRS%05d", n)},
            {"hostname", "mfp-" + n}, {"mac", String.format("00:1B:A9:00:00:%02X", n)}, {"ink", "80 70"}, {"eco", "0"},
            {"sleep", "5"}, {"inkdry", "0"}, {"paper", "A4,PLAIN"}, {"paperdetect", "ENABLED"}, {"papermismatch", "ENABLED"},
            {"directtime", "10"}, {"proxy", "DISABLED,,8080"}, {"airprint", "ENABLED"}, {"gcp", "DISABLED"},
            {"gcp.status", "UNREGISTERED"}, {"gcp.description", "Stand-in printer"}, {"gcp.email", ""}, {"gcp.url", ""},
            {"fw.version", "1.0.0"}, {"fw.latest", "1.1.0"}, {"autoupdate", "ENABLED"}, {"language", "en"},
            {"ipmode", "Enabled"}, {"ip", address.getHostAddress()}, {"mask", "255.0.0.0"}, {"gateway", "127.0.0.1"},
            {"dns", "127.0.0.1"}, {"signal", "Excellent"}, {"wifi.ssid", "HomeNetwork"}, {"wifi.security", "4"},
            {"wifi.password", "homepassword"}, {"routers", "HomeNetwork:4:homepassword,CafeOpen:0:,OldRouter:1:wepkey1"},
            {"printed", "0"}, {"scanned", "0"}, {"jobs", "0"}, {"lastjob", ""}, {"setupdone", "YES"}, {"aligned", "NO"},
            {"adf", "2"}, {"alerts", ""}, {"scanlock", ""}, {"copylock", ""}, {"copy.settings", ""}};
        for (String[] kv : d) {
            state.put(kv[0], kv[1]);
        }
    }

    public synchronized void start() throws IOException {
        running = true;
        generation++;
        try {
            ServerSocket npa = server(NPA_TCP), raw = server(RAW);
            DatagramSocket mdns = new DatagramSocket(new InetSocketAddress(address, MDNS)), commands;
            open.add(mdns);
            udp = commands = new DatagramSocket(new InetSocketAddress(address, NPA_UDP));
            open.add(udp);
            http = HttpServer.create(new InetSocketAddress(address, HTTP), 0);
            http.createContext("/netscan/post", scanner::post);
            // the page a registering user opens: claims the printer for the cloud print service
            http.createContext("/gcp/claim", x -> {
                signal("claim");
                respond(x, "CLAIMED");
            });
            http.start();
            loop(() -> {
                Socket s = npa.accept();
                thread(() -> npaTcp(s));
            });
            loop(() -> {
                Socket s = raw.accept();
                thread(() -> rawJob(s));
            });
            loop(() -> npaUdp(receive(commands)));
            loop(() -> {
                DatagramPacket p = receive(mdns);
                byte[] a = Mdns.answer(p.getData(), p.getLength(), this);
                if (a != null) {
                    mdns.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
                }
            });
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    /** Switches the printer off: connections, jobs, subscriptions and alert registrations end. */
    public synchronized void stop() {
        running = false;
        for (Job j : jobs.values()) {
            j.cancelled = true;
        }
        scanner.cancel();
        if (http != null) {
            http.stop(0);
            http = null;
        }
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        open.clear();
        subs.clear();
        alertClients.clear();
    }

    /** A state value ("status" is worked out: IDLE, BUSY or ERROR); null for an unknown key. */
    public String get(String key) {
        if (key.equals("status")) {
            return !alerts().isEmpty() ? "ERROR" : printing.get() > 0 || jobs.values().stream().anyMatch(j -> j.engine) ? "BUSY" : "IDLE";
        }
        return state.get(key);
    }

    /**
     * Changes the printer as a person at it would: {@code ink BLACK COLOR}, {@code eco N} (the app
     * hears MODECHANGED), {@code alert LOC FIX CODE [TEXT]}, {@code clearalert [LOC FIX CODE]}
     * (registered apps hear the new alert list; running jobs pause while alerts stand),
     * {@code button scan|copy|cancel}, or any other state key with its new value.
     */
    public synchronized void set(String key, String... values) {
        String v = String.join(" ", values);
        switch (key) {
            case "alert":
                for (int i = 0; i < 3; i++) {
                    Integer.parseInt(values[i]); // LOC FIX CODE are numbers
                }
                putAlerts(get("alerts").isEmpty() ? v : get("alerts") + ";" + v);
                break;
            case "clearalert":
                StringBuilder kept = new StringBuilder();
                for (String[] a : alerts()) {
                    if (values.length >= 3 && !(a[0] + " " + a[1] + " " + a[2]).equals(values[0] + " " + values[1] + " " + values[2])) {
                        kept.append(kept.length() > 0 ? ";" : "").append(String.join(" ", a).trim());
                    }
                }
                putAlerts(kept.toString());
                break;
            case "button":
                if (v.equals("scan")) {
                    signal("scan");
                    event(SCAN, "\"BUTTONPRESSED\"");
                } else if (v.equals("copy")) {
                    startJob("panel", true, j -> {
                        j.step(2000);
                        add("printed", 1);
                    });
                } else if (v.equals("cancel")) {
                    boolean any = false;
                    for (Job j : jobs.values()) {
                        any |= j.engine;
                        j.cancelled |= j.engine;
                    }
                    if (!any) {
                        event(INIT, "\"CANCELED\"");
                    }
                }
                break;
            case "ink":
                state.put(key, Integer.parseInt(values[0]) + " " + Integer.parseInt(values[1]));
                putAlerts(get("alerts")); // a cartridge running low or empty is reported at once
                break;
            case "eco":
                state.put(key, v);
                event(ECO, "\"MODECHANGED " + v + "\"");
                break;
            default:
                state.put(key, v);
        }
    }

    synchronized void add(String key, int delta) {
        state.put(key, String.valueOf(Integer.parseInt(get(key)) + delta));
    }

    // ---- NPA over TCP 9500: one command per connection, the reply in 71-byte pieces, then close

    private void npaTcp(Socket s) {
        try (Socket c = s) {
            byte[] req = readRequest(c);
            // 05 00 02 seq(4) body; commands 1 to 3 send a bare 00 00 00 01, which asks nothing
            if (req.length < 7 || req[0] != 5) {
                return;
            }
            byte[] frame = tcpFrame(new Npa.Request(Arrays.copyOfRange(req, 7, req.length)));
            if (frame != null) {
                c.getOutputStream().write(Npa.tcpReply(frame, Arrays.copyOfRange(req, 3, 7)));
                c.getOutputStream().flush();
            }
        } catch (IOException ignored) {
            // the app gave up on this command
        }
    }

    /** Reads until the A5 body's length is in, or briefly idle for bodies that carry no length. */
    private static byte[] readRequest(Socket c) throws IOException {
        c.setSoTimeout(5000);
        InputStream in = c.getInputStream();
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (true) {
            byte[] r = req.toByteArray();
            if (r.length >= 4 && r[0] != 5 || r.length >= 10 && (r[7] & 255) == 0xA5 && r.length >= 10 + Npa.u16(r, 8)) {
                return r;
            }
            int n;
            try {
                n = in.read(buf);
            } catch (SocketTimeoutException t) {
                return r;
            }
            if (n < 0) {
                return r;
            }
            req.write(buf, 0, n);
            c.setSoTimeout(200);
        }
    }

    private synchronized byte[] tcpFrame(Npa.Request q) {
        if (q.isA5(17, -1) && q.body.length >= 20) {
            return ipSettings(q.body) ? Npa.attributeSet() : null; // 188
        } else if (q.path != null) {
            return command(q.path, q.command);
        } else if (q.isA5(3, 0x50)) {
            return Npa.alerts(reported()); // 7: read the alerts
        } else if (q.isA5(1, 1)) {
            String[] ink = get("ink").split(" ");
            return Npa.ink(get("model").equals("V55") ? 1 : 81, Integer.parseInt(ink[0]), Integer.parseInt(ink[1])); // 17
        } else if (q.isA5(4, 0) && q.body.length >= 7 && q.body[4] == 1) {
            return attribute(Npa.u16(q.body, 5)); // 16: A5 00 04 00 01 id(2)
        }
        return null; // an empty or unknown body names nothing to answer
    }

    private byte[] attribute(int id) {
        String[][] table = {{"2401", "0", "model"}, {"2410", "0", "mac"}, {"2500", "0", "printed"}, {"2600", "0", "scanned"},
            {"6154", "0", "ip"}, {"6155", "0", "mask"}, {"6156", "0", "gateway"}, {"616B", "0", "dns"},
            {"615E", "1", "ipmode"}, {"6365", "1", "security"}, {"636A", "1", "signal"}};
        for (String[] a : table) {
            if (Integer.parseInt(a[0], 16) == id) {
                String value = a[2].equals("security")
                        ? new String[] {"Open", "WEP", "WPA-PSK", "WPA-PSK", "WPA2-PSK"}[Integer.parseInt(get("wifi.security")) % 5]
                        : get(a[2]);
                return Npa.attribute(id, Integer.parseInt(a[1]), value);
            }
        }
        return null;
    }

    /**
     * 188: A5 00 11 | 0 = automatic (DHCP) | ip | mask | gateway | dns. The printer stays on its own
     * address. A fixed address that is its subnet's network or broadcast address is not taken (no answer).
     */
    private boolean ipSettings(byte[] b) {
        int mask = java.nio.ByteBuffer.wrap(b, 8, 4).getInt(), host = java.nio.ByteBuffer.wrap(b, 4, 4).getInt() & ~mask;
        if (b[3] != 0 && (host == 0 || host == ~mask)) {
            return false;
        }
        state.put("ipmode", b[3] == 0 ? "Enabled" : "Disabled");
        String[] keys = {"ip", "mask", "gateway", "dns"};
        for (int k = 0; k < 4 && b[3] != 0; k++) {
            state.put(keys[k], (b[4 + 4 * k] & 255) + "." + (b[5 + 4 * k] & 255) + "." + (b[6 + 4 * k] & 255) + "." + (b[7 + 4 * k] & 255));
        }
        return true;
    }

    /** A text command (path, then verb and arguments) and the E0 F0 02 (or other) frame it answers with. */
    private byte[] command(String path, String cmd) {
        int sp = cmd.indexOf(' ');
        String verb = sp < 0 ? cmd : cmd.substring(0, sp), arg = sp < 0 ? "" : cmd.substring(sp + 1).trim();
        String v = arg.replace("\"", "");
        switch (path + " " + verb) {
            case ECO + " GETMODE": return ok(path, get("eco"));
            case ECO + " SETMODE": set("eco", v); return ok(path, "");
            case "/device/setting/sleep GETDEVSLEEPTIME": return ok(path, get("sleep"));
            case "/device/setting/sleep SETDEVSLEEPTIME": return put(path, "sleep", v);
            case "/device/setting/inkdrying GETPOSTCARDSETTING": return ok(path, get("inkdry"));
            case "/device/setting/inkdrying SETPOSTCARDSETTING": return put(path, "inkdry", v);
            case "/device/setting/paper GETPAPERSETTINGS": return ok(path, get("paper"));
            case "/device/setting/paper SETPAPERSETTINGS": return put(path, "paper", arg);
            case "/device/setting/language SETLANGUAGE": return put(path, "language", v);
            case "/device/setting/paperdetection GETACTIVE": return ok(path, get("paperdetect"));
            case "/device/setting/paperdetection SETACTIVE": return put(path, "paperdetect", onOff(v));
            case "/device/setting/papermismatch GETACTIVE": return ok(path, get("papermismatch"));
            case "/device/setting/papermismatch SETACTIVE": return put(path, "papermismatch", onOff(v));
            case "/airprint/control GETACTIVE": return ok(path, get("airprint"));
            case "/airprint/control SETACTIVE": return put(path, "airprint", onOff(v));
            case "/device/setting/connected GETACTIVE": return ok(path, get("autoupdate"));
            case "/device/setting/connected SETACTIVE": return put(path, "autoupdate", onOff(v));
            case "/device/setting/wifi GETWIFISETTINGS":
                return ok(path, quoted(get("proxy") + "," + get("hostname") + "," + get("directtime") + "," + get("name")));
            case "/device/setting/wifi GETPROXY": return ok(path, quoted(get("proxy")));
            case "/device/setting/wifi SETPROXY": return put(path, "proxy", v);
            case "/device/setting/wifi GETHOSTNAME": return ok(path, quoted(get("hostname")));
            case "/device/setting/wifi SETHOSTNAME": return put(path, "hostname", v);
            case "/device/setting/wifi GETFRIENDLYNAME": return ok(path, quoted(get("name")));
            case "/device/setting/wifi SETFRIENDLYNAME": return put(path, "name", v);
            case "/device/setting/wifi GETDIRECTCONNECTTIME": return ok(path, get("directtime"));
            case "/device/setting/wifi SETDIRECTCONNECTTIME": return put(path, "directtime", v);
            case "/device/setting/wifi GETSSIDLIST": return Npa.wifiList(cells(), seed());
            case "/device/setting/wifi STARTWPS": { // WPS: the router in range first in the list hands over its network and key
                String[] r = (get("routers").split(",")[0] + "::").split(":", -1);
                state.put("wifi.ssid", r[0]);
                state.put("wifi.security", r[1]);
                state.put("wifi.password", r[2]);
                return ok(path, "");
            }
            case "/device/setting/swupdate GETFWVERSION": return ok(path, quoted(get("fw.version")));
            case "/device/setting/swupdate GETLATESTFWVERSION": return ok(path, quoted(get("fw.latest")));
            case "/device/setting/swupdate GETFWUPDATECONFIG": return ok(path, get("autoupdate"));
            case "/device/setting/swupdate STARTFWUPDATE":
                return startJob(path, false, j -> {
                    j.step(3000);
                    // A real firmware update transfers and installs a new image, but here the
                    // update only waits three seconds and then copies "fw.latest" into
                    // "fw.version".
                    state.put("fw.version", get("fw.latest"));
                    event(path, "\"COMPLETED\"");
                });
            case "/gcp/control GETACTIVE": return ok(path, get("gcp"));
            case "/gcp/control SETACTIVE": return put(path, "gcp", onOff(v));
            case "/gcp/control GETSTATUS": return ok(path, get("gcp.status") + "," + get("name") + "," + get("gcp.description"));
            case "/gcp/control GETREGISTRATION": return ok(path, get("gcp.status"));
            case "/gcp/control GETPRINTERNAME": return ok(path, get("name"));
            case "/gcp/control GETGMAILADDRESS": return ok(path, get("gcp.email"));
            case "/gcp/control GETDESCRIPTION": return ok(path, get("gcp.description"));
            case "/gcp/control GETREGISTRATIONURL": return ok(path, get("gcp.url"));
            case "/gcp/control SETREGISTRATION": return gcpRegistration(path, v);
            case "/device/setting/factory RESTORE": restore(); return ok(path, "");
            case INIT + " START": return ok(path, "");
            case INIT + " GETCOMPLETION": return ok(path, get("setupdone"));
            case INIT + " FINISH": return put(path, "setupdone", "YES");
            case INIT + " CANCEL": event(path, "\"CANCELED\""); return ok(path, "");
            case SCAN + " SCANLOCK":
                if (v.startsWith("0")) {
                    scanner.cancel(); // the lock's end stops a page being read
                }
                return lock(path, "scanlock", v);
            case "/copy/control COPYLOCK": return lock(path, "copylock", v);
            case "/copy/control SETTEMPCOPYSETTINGS": return put(path, "copy.settings", v);
            case "/copy/control START": // a standing error (a jam, an open door) lets no copy start
                return alerts().isEmpty() ? startJob(path, true, this::copy) : Npa.setting(path, "503 Service Unavailable", "");
            case "/device/setting/cleaning START":
                return startJob(path, true, j -> {
                    j.step(3000);
                    String[] ink = get("ink").split(" ");
                    state.put("ink", Math.max(0, Integer.parseInt(ink[0]) - 1) + " " + Math.max(0, Integer.parseInt(ink[1]) - 1));
                    event(path, "\"COMPLETED\"");
                });
            case "/device/setting/reports START":
                return startJob(path, true, j -> {
                    j.step(2000);
                    add("printed", 1);
                    event(path, "\"COMPLETED\"");
                });
            case "/device/setting/scanback START": return startJob(path, true, this::alignment);
            case "/device/setting/scanback GETCOMPLETION": return ok(path, get("aligned"));
            case "/device/setting/scanback COMPLETE": signal("complete"); return ok(path, "");
            case "/device/setting/scanback SCAN": signal("scan"); return ok(path, ""); // the page on the glass is read
            case "/copy/control CONTINUE": signal("continue"); return ok(path, "");
            case "/copy/control PROCEED": signal("proceed"); return ok(path, "");
            default:
        }
        if (verb.equals("CANCEL") || verb.equals("RESUME")) { // RESUME: a paused job goes on once its alerts are cleared
            Job j = jobs.get(path);
            if (j != null && verb.equals("CANCEL")) {
                j.cancelled = true;
            }
            return ok(path, "");
        }
        if (path.equals("/device/status")) {
            String[] ink = get("ink").split(" ");
            return ok(path, "{\"STATUS\":\"" + get("status") + "\",\"ECOMODE\":\"" + get("eco")
                    + "\",\"SUPPLIES_STATUS_BLACK\":\"" + supply(ink[0]) + "\",\"SUPPLIES_LEVEL_BLACK\":\"" + ink[0]
                    + "\",\"SUPPLIES_STATUS_COLOR\":\"" + supply(ink[1]) + "\",\"SUPPLIES_LEVEL_COLOR\":\"" + ink[1] + "\"}");
        }
        return Npa.setting(path, "400 Bad Request", "");
    }

    private byte[] ok(String path, String info) {
        return Npa.setting(path, "200 OK", info);
    }

    private byte[] put(String path, String key, String value) {
        state.put(key, value);
        return ok(path, "");
    }

    private byte[] lock(String path, String key, String v) {
        if (v.startsWith("1")) {
            String owner = v.substring(1).trim();
            if (!get(key).isEmpty() && !get(key).equals(owner)) {
                return Npa.setting(path, "409 Conflict", "");
            }
            return put(path, key, owner);
        }
        state.put(key, "");
        Job held = jobs.get(path);
        if (held != null) {
            held.cancelled = true; // the lock's holder let go: its copy ends (CANCELED)
        }
        event(path, "\"UNLOCKED\"");
        return ok(path, "");
    }

    private void restore() {
        Map<String, String> kept = new ConcurrentHashMap<>();
        for (String k : KEPT_ON_RESTORE) {
            kept.put(k, get(k));
        }
        defaults();
        state.put("name", "MFP-" + kept.get("model") + "-" + (address.getAddress()[3] & 255));
        state.putAll(kept);
    }

    private static String onOff(String v) {
        return v.equals("1") ? "ENABLED" : "DISABLED";
    }

    /** "a,b" -> "\"a\",\"b\"" */
    private static String quoted(String csv) {
        return "\"" + csv.replace(",", "\",\"") + "\"";
    }

    private static String supply(String level) {
        int l = Integer.parseInt(level);
        return l <= 0 ? "EMPTY" : l <= 10 ? "LOW" : "INSTALLED";
    }

    private List<String[]> alerts() {
        List<String[]> list = new ArrayList<>();
        for (String a : get("alerts").split(";")) {
            if (!a.isBlank()) {
                list.add(Arrays.copyOf((a.trim() + " ").split(" ", 4), 4));
            }
        }
        for (String[] a : list) {
            a[3] = a[3] == null ? "" : a[3].trim();
        }
        return list;
    }

    /** What the panel reports: the standing alerts, then a low (code 4) or empty (5) cartridge, black 81, colour 80, both 82. */
    private List<String[]> reported() {
        List<String[]> list = alerts();
        String[] ink = get("ink").split(" ");
        String black = supply(ink[0]), color = supply(ink[1]);
        for (String[] c : black.equals(color) ? new String[][] {{"82", black}} : new String[][] {{"81", black}, {"80", color}}) {
            if (!c[1].equals("INSTALLED")) {
                list.add(new String[] {"8", c[0], c[1].equals("EMPTY") ? "5" : "4", ""});
            }
        }
        return list;
    }

    private void putAlerts(String list) {
        state.put("alerts", list);
        byte[] frame = Npa.alerts(reported());
        for (InetAddress c : alertClients) {
            sendUdp(frame, c);
        }
    }

    // ---- jobs the printer runs (copy, cleaning, reports, alignment, firmware, cloud registration)

    private void copy(Job j) throws InterruptedException {
        // "All" copies,colour,quality,paper size,paper type,brightness,resize %,layout,duplex
        String[] f = get("copy.settings").replaceFirst("^\\S+ ", "").split(",");
        String layout = f.length > 7 ? f[7] : "ONE";
        int originals = layout.startsWith("4UP") ? 4 : layout.startsWith("2UP") ? 2 : 1;
        int copies = 1;
        try {
            copies = Math.max(1, Integer.parseInt(f[0].trim()));
        } catch (RuntimeException e) {
            // no count given: one copy
        }
        for (int i = 1; i <= originals; i++) {
            j.step(1000);
            if (i < originals) {
                event(j.path, "\"SCANNED" + i + "\"");
                boolean more = "continue".equals(j.await("continue", "proceed"));
                event(j.path, more ? "\"CONTINUED\"" : "\"PROCEEDED\"");
                if (!more) {
                    break;
                }
            }
        }
        j.step(1500);
        add("printed", copies);
        event(j.path, "\"COMPLETED\"");
    }

    /** Prints the alignment page, then scans it once the page is on the glass and scan is pressed. */
    private void alignment(Job j) throws InterruptedException {
        j.step(1500);
        add("printed", 1);
        event(j.path, "\"COMPLETED1\"");
        if ("scan".equals(j.await("scan", "complete"))) {
            j.step(1500);
            add("scanned", 1);
            // A real alignment uses the pattern it has just scanned, but here the step only counts
            // one scan and sets "aligned" to YES without reading any page.
            state.put("aligned", "YES");
            event(j.path, "\"COMPLETED2\"");
        }
    }

    /**
     * SETREGISTRATION 1 "client": registers (PENDING until /gcp/claim is opened, then REGISTERED and
     * COMPLETED); 0 cancels the registration, pending or done (CANCELED); -1 clears it (COMPLETED).
     */
    private byte[] gcpRegistration(String path, String v) {
        String ask = v.startsWith("1") ? "claim" : v.startsWith("-1") ? "clear" : "cancel";
        Job pending = jobs.get(path);
        if (pending != null) {
            pending.signal = ask;
            return ok(path, "");
        }
        return startJob(path, false, j -> {
            j.step(300);
            event(path, "\"STATUSCHANGED\"");
            String end = ask;
            if (ask.equals("claim")) {
                state.put("gcp.url", "http://" + address.getHostAddress() + "/gcp/claim");
                state.put("gcp.status", "PENDING");
                event(path, "\"URLASSIGNED " + get("gcp.url") + "\"");
                end = j.await("claim", "cancel", "clear"); // null: not claimed within a minute
            } else {
                j.step(500);
            }
            state.put("gcp.status", "claim".equals(end) ? "REGISTERED" : "UNREGISTERED");
            event(path, "cancel".equals(end) || end == null ? "\"CANCELED\"" : "\"COMPLETED\"");
        });
    }

    private interface Body {
        void run(Job j) throws InterruptedException;
    }

    private final class Job {
        final String path;
        final boolean engine;
        volatile boolean cancelled;
        volatile String signal;

        Job(String path, boolean engine) {
            this.path = path;
            this.engine = engine;
        }

        /** Works for ms, held (PAUSED, then RESUMED) while alerts stand; cancel ends the job. */
        void step(long ms) throws InterruptedException {
            boolean paused = false;
            for (long left = ms; left > 0;) {
                if (cancelled) {
                    throw new InterruptedException("canceled");
                }
                boolean hold = engine && !alerts().isEmpty();
                if (hold != paused) {
                    paused = hold;
                    event(path, paused ? "\"PAUSED\"" : "\"RESUMED\"");
                }
                Thread.sleep(50);
                left -= paused ? 0 : 50;
            }
        }

        /** Waits for one of the signals (a button, an app command); after a minute, as a panel prompt does, gives up: null. */
        String await(String... wanted) throws InterruptedException {
            for (int waited = 0; waited < 60000; waited += 50) {
                String s = signal;
                if (s != null && Arrays.asList(wanted).contains(s)) {
                    signal = null;
                    return s;
                }
                step(50);
            }
            return null;
        }
    }

    /** Starts a job, or answers busy while the print engine (or this path) is taken. */
    private byte[] startJob(String path, boolean engine, Body body) {
        if (jobs.containsKey(path) || engine && (printing.get() > 0 || jobs.values().stream().anyMatch(j -> j.engine))) {
            return Npa.setting(path, "503 Service Unavailable", "");
        }
        Job job = new Job(path, engine);
        jobs.put(path, job);
        thread(() -> {
            try {
                body.run(job);
            } catch (InterruptedException e) {
                event(path, "\"CANCELED\"");
            } finally {
                jobs.remove(path);
            }
        });
        return ok(path, "");
    }

    private void signal(String s) {
        for (Job j : jobs.values()) {
            j.signal = s;
        }
    }

    // ---- NPA over UDP 9300: subscriptions, alert registration, events pushed to the app's port 9300

    private static final class Sub {
        final String path;
        final String id;
        final InetAddress client;

        Sub(String path, String id, InetAddress client) {
            this.path = path;
            this.id = id;
            this.client = client;
        }
    }

    private void npaUdp(DatagramPacket p) {
        byte[] d = Arrays.copyOf(p.getData(), p.getLength());
        if (d.length < 8 || d[0] != 1) {
            return; // e.g. the app's 2-byte acks
        }
        byte[] reply = udpFrame(new Npa.Request(Arrays.copyOfRange(d, 8, d.length)), p.getAddress());
        if (reply != null) {
            sendUdp(reply, p.getAddress());
        }
    }

    private synchronized byte[] udpFrame(Npa.Request q, InetAddress from) {
        if (q.path == null) {
            if (q.body.length >= 4 && (q.body[0] & 255) == 0xA5 && q.body[3] == 0x50) {
                if (q.body.length <= 7) {
                    alertClients.add(from); // 5: A5 00 04 50 00 01 00
                } else {
                    alertClients.remove(from); // 6: the same with 8 more bytes
                }
            } else if (q.body.length == 101) {
                wifiSettings(q.body); // 130
            }
            return null;
        } else if (q.command.startsWith("\"")) { // "http://localhost/","0": subscribe
            for (Sub s : subs) {
                if (s.path.equals(q.path) && s.client.equals(from)) {
                    return Npa.subscribed(q.path, s.id);
                }
            }
            String id = (q.path.endsWith("scanback") ? "SCNBCK" : "SUB") + String.format("%04d", nextSub++);
            subs.add(new Sub(q.path, id, from));
            return Npa.subscribed(q.path, id);
        } else if (q.command.startsWith("GET") || q.command.startsWith("START")) {
            return command(q.path, q.command);
        }
        subs.removeIf(s -> s.path.equals(q.path) && s.id.equals(q.command)); // path | subId: unsubscribe
        return Npa.unsubscribed(q.path);
    }

    /** 130: online flag, SSID (34), security (1), password (65), XOR-chained from the serial's last character. */
    private void wifiSettings(byte[] body) {
        byte[] p = Npa.unchain(body, seed());
        state.put("wifi.ssid", new String(p, 1, 34, StandardCharsets.UTF_8).replace("\0", ""));
        state.put("wifi.security", String.valueOf(p[35] & 255));
        state.put("wifi.password", new String(p, 36, 65, StandardCharsets.UTF_8).replace("\0", ""));
    }

    private byte seed() {
        String serial = get("serial");
        return (byte) serial.charAt(serial.length() - 1);
    }

    /** The router list (ssid:security:password,...) as iwlist cells. */
    private String cells() {
        StringBuilder b = new StringBuilder();
        String[] routers = get("routers").split(",");
        for (int i = 0; i < routers.length; i++) {
            String[] r = (routers[i] + "::").split(":", -1);
            int sec = r[1].isEmpty() ? 0 : Integer.parseInt(r[1]);
            b.append(String.format("Cell %02d - Address: 00:1A:2B:00:00:%02X ESSID:\"%s\" ", i + 1, i + 1, r[0]));
            b.append(sec == 0 ? "Encryption key:off " : "Encryption key:on " + (sec == 4 ? "IE: IEEE 802.11i/WPA2 Version 1 "
                    : sec == 2 ? "Extra:wpa_ie=DD " : "") + "WLANkey:" + r[2] + "   ");
        }
        return b.toString();
    }

    void event(String path, String value) {
        for (Sub s : subs) {
            if (s.path.equals(path)) {
                sendUdp(Npa.event(path, s.id, value), s.client);
            }
        }
    }

    private void sendUdp(byte[] frame, InetAddress to) {
        for (byte[] d : Npa.udp(frame)) {
            try {
                udp.send(new DatagramPacket(d, d.length, to, NPA_UDP));
            } catch (IOException | RuntimeException ignored) {
                // the app is gone; a real printer drops it too
            }
        }
    }

    // ---- raw print on TCP 9100: each job saved as it came

    private void rawJob(Socket s) {
        printing.incrementAndGet();
        File f = null;
        try (Socket c = s; InputStream in = c.getInputStream()) {
            f = nextJobFile();
            long size;
            try (OutputStream out = new FileOutputStream(f)) {
                size = take(c, in, out);
            }
            if (size == 0) {
                f.delete(); // a connection that sent nothing is no job
                return;
            }
            add("jobs", 1);
            add("printed", 1);
            state.put("lastjob", f.getPath());
            for (InetAddress a : alertClients) {
                sendUdp(Npa.jobEnd(), a);
            }
        } catch (IOException e) {
            if (f != null && f.length() == 0) {
                f.delete();
            }
        } finally {
            printing.decrementAndGet();
        }
    }

    /** Takes a job's data; with "rawrate" set (bytes a second), no faster than the printer prints it. */
    private long take(Socket c, InputStream in, OutputStream out) throws IOException {
        if (!state.getOrDefault("rawrate", "0").equals("0")) {
            c.setReceiveBufferSize(4096); // a small buffer, so the sender waits on the printer
        }
        byte[] b = new byte[4096];
        long size = 0;
        for (int n; (n = in.read(b)) > 0; size += n) {
            out.write(b, 0, n);
            int rate = Integer.parseInt(state.getOrDefault("rawrate", "0"));
            if (rate > 0) {
                try {
                    Thread.sleep(n * 1000L / rate);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        return size;
    }

    private synchronized File nextJobFile() throws IOException {
        jobDir.mkdirs();
        int n = 0;
        for (String name : jobDir.list()) {
            if (name.matches("job-\\d+\\.prn")) {
                n = Math.max(n, Integer.parseInt(name.replaceAll("\\D", "")));
            }
        }
        File f = new File(jobDir, "job-" + (n + 1) + ".prn");
        f.createNewFile();
        return f;
    }

    // ---- plumbing

    private interface Io {
        void run() throws IOException;
    }

    private ServerSocket server(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(address, port));
        open.add(s);
        return s;
    }

    /** Runs body over and over until stop() (or a later start()) closes what it reads from. */
    private void loop(Io body) {
        int mine = generation;
        thread(() -> {
            while (running && mine == generation) {
                try {
                    body.run();
                } catch (IOException | RuntimeException e) {
                    // a bad datagram or connection; a closed socket ends the loop above
                }
            }
        });
    }

    private static DatagramPacket receive(DatagramSocket s) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        s.receive(p);
        return p;
    }

    static void thread(Runnable r) {
        Thread t = new Thread(r, "stand-in-printer");
        t.setDaemon(true);
        t.start();
    }

    static void respond(HttpExchange x, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/plain");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    /**
     * Runs one printer alone: {@code java printer.StandInPrinter [ADDRESS [JOBDIR]]}. Each line on
     * standard input is a set command ({@code ink 40 10}, {@code button scan}, ...), {@code get KEY}
     * or {@code quit}.
     */
    public static void main(String[] args) throws Exception {
        StandInPrinter p = args.length > 1 ? new StandInPrinter(args[0], new File(args[1]))
                : new StandInPrinter(args.length > 0 ? args[0] : "127.0.0.2");
        p.start();
        System.out.println("stand-in printer " + p.get("name") + " (" + p.get("model") + ") on " + p.address.getHostAddress());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("quit")) {
                p.stop();
                return;
            } else if (w[0].equals("get") && w.length > 1) {
                System.out.println(p.get(w[1]));
            } else if (!w[0].isEmpty()) {
                p.set(w[0], Arrays.copyOfRange(w, 1, w.length));
            }
        }
        Thread.currentThread().join(); // no input: run until killed
    }
}
