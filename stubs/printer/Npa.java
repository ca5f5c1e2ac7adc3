// Stand-in printer (a device, plain Java): the NPA frames it exchanges with the app, laid out the
// way the app's npa/NpaCommandBuilder writes requests and npa/NpaCommand reads replies.
package printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Npa {
    /** TLV sizes: id 1, type 1, count 1, list length 2, value length 1 (the digits at 5, 10, 17, 22, 29). */
    private static final String TLV_HEADER = "IDLEN1 TYP1 COUNT1 LST2 VALUE1 TLV";

    private Npa() {
    }

    /** A request body (after the TCP 05 00 02 seq or UDP 01 00 00 02 seq header). */
    static final class Request {
        final byte[] body;
        final String path;
        final String command;

        Request(byte[] body) {
            this.body = body;
            String p = null, c = null;
            // A5 | len u16 | pathLen u16 | path | cmdLen u16 | command
            if (body.length >= 7 && (body[0] & 255) == 0xA5) {
                int pathLen = u16(body, 3);
                if (pathLen > 0 && 7 + pathLen <= body.length && body[5] == '/') {
                    p = new String(body, 5, pathLen, StandardCharsets.UTF_8);
                    c = new String(body, 7 + pathLen, body.length - 7 - pathLen, StandardCharsets.UTF_8).trim();
                }
            }
            path = p;
            command = c;
        }

        boolean isA5(int len, int b3) {
            return body.length >= 4 && (body[0] & 255) == 0xA5 && u16(body, 1) == len && (b3 < 0 || (body[3] & 255) == b3);
        }
    }

    /** E0 F0 02: path | status | info, each with a u16 length. */
    static byte[] setting(String path, String status, String info) {
        return cat(new byte[] {(byte) 0xE0, (byte) 0xF0, 2}, str16(path), str16(status), str16(info));
    }

    /** E0 B2 02 attribute reply: id at 7..8, type at 14, the value's length at 19 (type 0) or 23 (type 1). */
    static byte[] attribute(int id, int type, String value) {
        byte[] head = new byte[type == 0 ? 19 : 23];
        head[0] = (byte) 0xE0;
        head[1] = (byte) 0xB2;
        head[2] = 2;
        head[7] = (byte) (id >> 8);
        head[8] = (byte) id;
        head[14] = (byte) type;
        return cat(head, str16(value));
    }

    /** E0 B2 03: the IP settings were taken. */
    static byte[] attributeSet() {
        return new byte[] {(byte) 0xE0, (byte) 0xB2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /** E0 21: ink levels, 1[ 2[ 12, 8[ 1[ 1[ 1:inkType, 16:first ] ], 2[ 1[ 16:second ] ] ] ] ]. */
    static byte[] ink(int inkType, int first, int second) {
        byte[] tree = list(1, list(2, num(12, 1), list(8,
                list(1, list(1, num(1, inkType), num(16, first))),
                list(2, list(1, num(16, second))))));
        return cat(new byte[] {(byte) 0xE0, 0x21, 2, 0, 0, 0}, tlv(tree));
    }

    /** E0 73 03: the alert list; each alert is {location, fix, code, text}. No alerts: count 0. */
    static byte[] alerts(List<String[]> alerts) {
        byte[] head = {(byte) 0xE0, 0x73, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        if (alerts.isEmpty()) {
            return cat(head, new byte[1]);
        }
        List<byte[]> items = new ArrayList<>();
        for (int i = 0; i < alerts.size(); i++) {
            String[] a = alerts.get(i);
            items.add(list(i + 1, list(1, num(1, Integer.parseInt(a[0])),
                    list(2, num(1, Integer.parseInt(a[1])), str(3, a[3])), num(3, Integer.parseInt(a[2])))));
        }
        byte[] body = tlv(list(1, num(3, alerts.size()), list(2, items.toArray(new byte[0][]))));
        // count 1, then the container: 2 bytes, flags (bit 0: alerts present), 5 bytes, length, TLV
        byte[] container = {1, 0, 0, 1, 0, 0, 0, 0, 0, (byte) (body.length >> 8), (byte) body.length};
        return cat(head, container, body);
    }

    /** F0 73 01 with bit 0 of byte 5 set: a print job ended. */
    static byte[] jobEnd() {
        return new byte[] {(byte) 0xF0, 0x73, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0};
    }

    /** E0 F0 10: subscribed, "subId,..." in the info. */
    static byte[] subscribed(String path, String subId) {
        return cat(new byte[] {(byte) 0xE0, (byte) 0xF0, 0x10}, str16(path), str16("200 OK"), str16(subId + ",0"));
    }

    /** E0 F0 11: unsubscribed. */
    static byte[] unsubscribed(String path) {
        return cat(new byte[] {(byte) 0xE0, (byte) 0xF0, 0x11}, str16(path), str16("200 OK"));
    }

    /** E0 F0 12: an event "subId,value" on a subscribed path. */
    static byte[] event(String path, String subId, String value) {
        return cat(new byte[] {(byte) 0xE0, (byte) 0xF0, 0x12}, str16(path), str16(subId + "," + value));
    }

    /** E0 63 02, tag 2855: iwlist-style cell text, each byte XORed with the one before (seed first). */
    static byte[] wifiList(String cells, byte seed) {
        byte[] text = cells.getBytes(StandardCharsets.UTF_8);
        byte prev = seed;
        for (int i = 0; i < text.length; i++) {
            text[i] = prev = (byte) (text[i] ^ prev);
        }
        return cat(new byte[] {(byte) 0xE0, 0x63, 2, 0, 0, 0, 0, 0, 0, 0, (byte) 0xE0, (byte) 0xD8, 0, 0x28, 0x55, 0}, text);
    }

    /** Undoes the app's XOR chain (command 130): plain[k] = coded[k] ^ coded[k - 1], seed first. */
    static byte[] unchain(byte[] coded, byte seed) {
        byte[] plain = new byte[coded.length];
        byte prev = seed;
        for (int i = 0; i < coded.length; i++) {
            plain[i] = (byte) (coded[i] ^ prev);
            prev = coded[i];
        }
        return plain;
    }

    /**
     * A TCP reply as the app reads it: 71-byte pieces, the first led by 11 header bytes and each
     * later one by 12, which the app drops (NpaCommand.reassemble).
     */
    static byte[] tcpReply(byte[] frame, byte[] seq) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0, piece = 0; at < frame.length; piece++) {
            int n = Math.min(frame.length - at, piece == 0 ? 60 : 59);
            out.write(new byte[] {5, (byte) 0x80, 2, seq[0], seq[1], seq[2], seq[3],
                    (byte) (frame.length >> 8), (byte) frame.length, 0, (byte) piece}, 0, 11);
            if (piece > 0) {
                out.write(0);
            }
            out.write(frame, at, n);
            at += n;
        }
        return out.toByteArray();
    }

    /**
     * UDP datagrams as the app reads them (80 bytes at most): a 16-byte header (sequence 0 asks
     * for no ack, byte 15 bit 0x20 says more follow), the frame from byte 16, or 17 after the first.
     */
    static List<byte[]> udp(byte[] frame) {
        List<byte[]> out = new ArrayList<>();
        for (int at = 0, piece = 0; at < frame.length || piece == 0; piece++) {
            int skip = piece == 0 ? 16 : 17, n = Math.min(frame.length - at, 80 - skip);
            byte[] d = new byte[skip + n];
            d[0] = 1;
            d[1] = (byte) 0x80;
            d[3] = 2;
            d[6] = (byte) (n >> 8);
            d[7] = (byte) n;
            d[14] = (byte) piece;
            System.arraycopy(frame, at, d, skip, n);
            at += n;
            d[15] = (byte) (at < frame.length ? 0x20 : 0);
            out.add(d);
        }
        return out;
    }

    private static byte[] tlv(byte[] root) {
        return cat(new byte[] {0, 1}, TLV_HEADER.getBytes(StandardCharsets.US_ASCII), root);
    }

    private static byte[] list(int tag, byte[]... children) {
        byte[] all = cat(children);
        return cat(new byte[] {(byte) tag, 0, (byte) children.length, (byte) (all.length >> 8), (byte) all.length}, all);
    }

    private static byte[] num(int tag, int value) {
        return new byte[] {(byte) tag, 1, 2, (byte) (value >> 8), (byte) value};
    }

    private static byte[] str(int tag, String s) {
        byte[] b = Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), Math.min(255, s.getBytes(StandardCharsets.UTF_8).length));
        return cat(new byte[] {(byte) tag, 2, (byte) b.length}, b);
    }

    private static byte[] str16(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return cat(new byte[] {(byte) (b.length >> 8), (byte) b.length}, b);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static int u16(byte[] b, int i) {
        return ((b[i] & 255) << 8) | (b[i + 1] & 255);
    }
}
