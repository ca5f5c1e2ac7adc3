// Stand-in printer (a device, plain Java): its answer to the unicast DNS queries of the mDNS
// stand-in (javax.jmdns.JmDNS): PTR for _host-config._udp.local., then SRV, TXT (IPADDRESS, MDNSNAME,
// SERIALNUM in the framing npa/MdnsSearcher strips) and A records, from the printer's state.
package printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the reply from the printer's name, hostname, model, serial and address, with the query's
 * ID, flags 0x84 and only an answer count. A standard mDNS reply to a unicast query repeats the
 * question section, but this one leaves it out. It also sets no cache-flush bit and gives every
 * record a TTL of 120 seconds.
 */
final class Mdns {
    private static final int A = 1, PTR = 12, TXT = 16, SRV = 33, ANY = 255;

    private Mdns() {
    }

    /** The response to one query, or null when it asks for nothing this printer has. */
    static byte[] answer(byte[] q, int len, StandInPrinter p) {
        if (len < 12 || (q[2] & 0x80) != 0) {
            return null;
        }
        List<String> type = Arrays.asList("_host-config", "_udp", "local");
        List<String> instance = new ArrayList<>(type);
        instance.add(0, p.get("name"));
        List<String> host = Arrays.asList(p.get("hostname"), "local");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = 0, pos = 12;
        for (int i = Npa.u16(q, 4); i > 0; i--) {
            List<String> name = new ArrayList<>();
            for (int l; (l = q[pos] & 255) != 0; pos += 1 + l) {
                name.add(new String(q, pos + 1, l, StandardCharsets.UTF_8));
            }
            int qtype = Npa.u16(q, pos + 1);
            pos += 5;
            boolean any = qtype == ANY;
            boolean service = same(name, type) && (any || qtype == PTR);
            boolean details = service || same(name, instance) && (any || qtype == SRV || qtype == TXT);
            if (service) {
                record(out, type, PTR, name(instance));
                count++;
            }
            if (details) {
                record(out, instance, SRV, Npa.cat(new byte[] {0, 0, 0, 0, (byte) (StandInPrinter.NPA_UDP >> 8),
                        (byte) StandInPrinter.NPA_UDP}, name(host)));
                record(out, instance, TXT, txt("IPADDRESS=" + p.address.getHostAddress(), "MDNSNAME=[" + p.get("model") + "]",
                        "SERIALNUM=SN[" + p.get("serial") + "]"));
                count += 2;
            }
            if (details || same(name, host) && (any || qtype == A)) {
                record(out, host, A, p.address.getAddress());
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        byte[] head = {q[0], q[1], (byte) 0x84, 0, 0, 0, (byte) (count >> 8), (byte) count, 0, 0, 0, 0};
        return Npa.cat(head, out.toByteArray());
    }

    private static void record(ByteArrayOutputStream out, List<String> owner, int type, byte[] data) {
        byte[] n = name(owner);
        out.write(n, 0, n.length);
        byte[] fixed = {0, (byte) type, 0, 1, 0, 0, 0, 120, (byte) (data.length >> 8), (byte) data.length};
        out.write(fixed, 0, fixed.length);
        out.write(data, 0, data.length);
    }

    private static byte[] name(List<String> labels) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : labels) {
            byte[] b = label.getBytes(StandardCharsets.UTF_8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
        out.write(0);
        return out.toByteArray();
    }

    private static byte[] txt(String... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String e : entries) {
            byte[] b = e.getBytes(StandardCharsets.UTF_8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    private static boolean same(List<String> a, List<String> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).equalsIgnoreCase(b.get(i))) {
                return false;
            }
        }
        return true;
    }
}
