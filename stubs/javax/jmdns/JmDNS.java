// Stand-in for the mDNS library's javax.jmdns.JmDNS (real name).
// No run here may send to a multicast group, so it never multicasts: it asks by unicast UDP, in DNS
// message form, at each address:port of the system property stubs.mdns (comma separated, default
// 127.0.0.2:5353) and reports the services that whatever answers there names: added when first
// named, resolved (SRV, TXT and A records) when asked for, removed when it stops naming them.
package javax.jmdns;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class JmDNS implements Closeable {
    private static final int A = 1, PTR = 12, TXT = 16, SRV = 33, ANY = 255;
    private static final long ASK_EVERY_MS = 1000, GONE_AFTER_MS = 3500;

    private final DatagramSocket socket;
    private final List<InetSocketAddress> responders = new ArrayList<>();
    private final Map<String, List<ServiceListener>> listeners = new ConcurrentHashMap<>();
    /** "type\nname" of each service named so far -> time it was last named. */
    private final Map<String, Long> seen = new ConcurrentHashMap<>();
    /** "type\nname" of each service asked to resolve -> deadline. */
    private final Map<String, Long> pending = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public static JmDNS create(InetAddress address) throws IOException {
        return new JmDNS(address);
    }

    private JmDNS(InetAddress address) throws IOException {
        for (String entry : System.getProperty("stubs.mdns", "127.0.0.2:5353").split(",")) {
            String s = entry.trim();
            int colon = s.lastIndexOf(':');
            responders.add(new InetSocketAddress(InetAddress.getByName(s.substring(0, colon)),
                    Integer.parseInt(s.substring(colon + 1))));
        }
        socket = new DatagramSocket(0, address);
        start(this::receive, "mdns-receive");
        start(this::askLoop, "mdns-ask");
    }

    /** Adds a listener for a service type such as "_host-config._udp.local." and asks at once. */
    public void addServiceListener(String type, ServiceListener listener) {
        // Only services named after this call reach the new listener: a type's services already in
        // seen are not reported to a listener added later, whereas the library also tells a new
        // listener of the services it already knows.
        listeners.computeIfAbsent(type.toLowerCase(), k -> new CopyOnWriteArrayList<>()).add(listener);
        ask(labels(type), PTR);
    }

    public void removeServiceListener(String type, ServiceListener listener) {
        List<ServiceListener> list = listeners.get(type.toLowerCase());
        if (list != null) {
            list.remove(listener);
        }
    }

    /** Asks a named service for its details; the listeners hear serviceResolved() if they come within timeout ms. */
    public void requestServiceInfo(String type, String name, long timeout) {
        pending.put(key(type, name), System.currentTimeMillis() + timeout);
        ask(instance(type, name), ANY);
    }

    @Override
    public void close() throws IOException {
        closed = true;
        socket.close();
    }

    private void askLoop() {
        while (!closed) {
            for (String type : listeners.keySet()) {
                ask(labels(type), PTR);
            }
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Long> s : seen.entrySet()) {
                // A service counts as gone 3.5 s after a response last named it, and no record TTL
                // is ever read here, unlike the library, which expires services by their records'
                // TTLs and by goodbye records.
                if (now - s.getValue() > GONE_AFTER_MS && seen.remove(s.getKey()) != null) {
                    String[] tn = s.getKey().split("\n", 2);
                    fire(tn[0], 'b', new ServiceEvent(tn[0], tn[1], null));
                }
            }
            try {
                Thread.sleep(ASK_EVERY_MS);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    private void ask(List<String> name, int qtype) {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        q.write(new byte[] {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 12);
        for (String label : name) {
            byte[] b = label.getBytes(StandardCharsets.UTF_8);
            q.write(b.length);
            q.write(b, 0, b.length);
        }
        // end of name, type, then class IN with the bit that asks for a unicast answer
        q.write(new byte[] {0, 0, (byte) qtype, (byte) 0x80, 1}, 0, 5);
        byte[] b = q.toByteArray();
        for (InetSocketAddress r : responders) {
            try {
                socket.send(new DatagramPacket(b, b.length, r));
            } catch (IOException ex) {
                // nothing answers there: nothing is found there
            }
        }
    }

    private void receive() {
        byte[] buf = new byte[9000];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                answered(Arrays.copyOf(p.getData(), p.getLength()), p.getAddress());
            } catch (IOException | RuntimeException ex) {
                if (closed) {
                    return;
                }
            }
        }
    }

    /** Reads one DNS response and tells the listeners what it names and resolves. */
    private void answered(byte[] m, InetAddress from) throws IOException {
        if (m.length < 12 || (m[2] & 0x80) == 0) {
            return;
        }
        int[] pos = {12};
        for (int i = u16(m, 4); i > 0; i--) {
            name(m, pos);
            pos[0] += 4;
        }
        List<String> ptrTypes = new ArrayList<>();
        List<List<String>> ptrTargets = new ArrayList<>();
        Map<String, Map<String, String>> txts = new HashMap<>();
        Map<String, String> targets = new HashMap<>(), hosts = new HashMap<>();
        for (int i = u16(m, 6) + u16(m, 8) + u16(m, 10); i > 0; i--) {
            String owner = join(name(m, pos));
            int type = u16(m, pos[0]), len = u16(m, pos[0] + 8), start = pos[0] + 10;
            pos[0] = start;
            if (type == PTR) {
                ptrTypes.add(owner);
                ptrTargets.add(name(m, pos));
            } else if (type == SRV) {
                pos[0] = start + 6;
                targets.put(owner, join(name(m, pos)));
            } else if (type == A && len == 4) {
                hosts.put(owner, InetAddress.getByAddress(Arrays.copyOfRange(m, start, start + 4)).getHostAddress());
            } else if (type == TXT) {
                txts.put(owner, txt(m, start, len));
            }
            pos[0] = start + len;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < ptrTypes.size(); i++) {
            String type = ptrTypes.get(i);
            List<String> target = ptrTargets.get(i);
            if (listeners.containsKey(type) && target.size() > 1 && seen.put(key(type, target.get(0)), now) == null) {
                fire(type, 'a', new ServiceEvent(type, target.get(0), null));
            }
        }
        for (Map.Entry<String, Long> p : pending.entrySet()) {
            String[] tn = p.getKey().split("\n", 2);
            String instance = join(instance(tn[0], tn[1]));
            if (p.getValue() < now) {
                pending.remove(p.getKey());
            } else if (txts.containsKey(instance) && pending.remove(p.getKey()) != null) {
                String host = hosts.get(targets.get(instance));
                // Resolution here needs a TXT record for the instance in the same response, and
                // when that response has no A record for the SRV target the sender's address is
                // used instead, unlike the library, which takes the address only from address
                // records.
                fire(tn[0], 'c', new ServiceEvent(tn[0], tn[1], new ServiceInfo(tn[1], host != null ? host : from.getHostAddress(), txts.get(instance))));
            }
        }
    }

    private void fire(String type, char which, ServiceEvent event) {
        for (ServiceListener listener : listeners.getOrDefault(type, new ArrayList<>())) {
            if (which == 'a') {
                listener.serviceAdded(event);
            } else if (which == 'b') {
                listener.serviceRemoved(event);
            } else {
                listener.serviceResolved(event);
            }
        }
    }

    private static List<String> name(byte[] m, int[] pos) {
        List<String> labels = new ArrayList<>();
        int p = pos[0], end = -1;
        for (int hops = 0; hops < 128; hops++) {
            int len = m[p] & 255;
            if (len == 0) {
                p++;
                break;
            } else if ((len & 0xC0) == 0xC0) {
                end = end < 0 ? p + 2 : end;
                p = ((len & 0x3F) << 8) | (m[p + 1] & 255);
            } else {
                labels.add(new String(m, p + 1, len, StandardCharsets.UTF_8));
                p += 1 + len;
            }
        }
        pos[0] = end >= 0 ? end : p;
        return labels;
    }

    private static Map<String, String> txt(byte[] m, int start, int len) {
        Map<String, String> map = new HashMap<>();
        for (int i = start; i < start + len; i += 1 + (m[i] & 255)) {
            String s = new String(m, i + 1, m[i] & 255, StandardCharsets.UTF_8);
            int eq = s.indexOf('=');
            map.put(eq < 0 ? s : s.substring(0, eq), eq < 0 ? "" : s.substring(eq + 1));
        }
        return map;
    }

    private static List<String> labels(String dotted) {
        return new ArrayList<>(Arrays.asList(dotted.split("\\.")));
    }

    private static List<String> instance(String type, String name) {
        List<String> l = labels(type);
        l.add(0, name);
        return l;
    }

    /** Lower-case dotted form with the trailing dot, e.g. "_host-config._udp.local.". */
    private static String join(List<String> labels) {
        return (String.join(".", labels) + ".").toLowerCase();
    }

    private static String key(String type, String name) {
        return type.toLowerCase() + "\n" + name;
    }

    private static int u16(byte[] m, int i) {
        return ((m[i] & 255) << 8) | (m[i + 1] & 255);
    }

    private static void start(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
