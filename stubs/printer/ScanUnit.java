// Stand-in printer (a device, plain Java): its scanner. It takes the app's POST to /netscan/post
// (npa/ScanClient), answers RESULT=0, connects back to IPADDRESS:TCPPORT and sends each page the
// way ScanClient reads it: a generated page (white, with a coloured "photo" rectangle) sized from
// SIZE and RESOLUTION, as JPEG (DEPTH 24 or 8, carrying the resolution) or packed 1-bit RAW (DEPTH 1);
// SCANTYPE=4 cancels. The last request's body is kept as state "scan.request".
package printer;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;

final class ScanUnit {
    private static final int BLOCK = 65536;
    private final StandInPrinter printer;
    private volatile boolean busy;
    private volatile boolean cancelled;

    ScanUnit(StandInPrinter printer) {
        this.printer = printer;
    }

    void post(HttpExchange x) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String result = "0";
        if ("4".equals(form.get("SCANTYPE"))) {
            cancelled = true;
        } else if (busy) {
            result = "1";
        } else {
            busy = true;
            cancelled = false;
            printer.set("scan.request", body); // the last scan asked for, to be looked at
            StandInPrinter.thread(() -> send(form));
        }
        StandInPrinter.respond(x, "RESULT=" + result);
    }

    void cancel() {
        cancelled = true;
    }

    private void send(Map<String, String> f) {
        try (Socket s = new Socket(InetAddress.getByName(f.get("IPADDRESS")), Integer.parseInt(f.get("TCPPORT")), printer.address, 0);
             OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            int dpi = number(f.get("RESOLUTION"), 300), depth = number(f.get("DEPTH"), 24);
            boolean letter = "LETTER".equalsIgnoreCase(f.get("SIZE"));
            int w = (int) Math.round((letter ? 8.5 : 210 / 25.4) * dpi), h = (int) Math.round((letter ? 11 : 297 / 25.4) * dpi);
            // A real automatic feeder scans however many sheets are loaded, but this stub sends
            // the page count stored in the printer state under "adf" (at least one, and two by
            // default) whenever SCANSOURCE is 0; any other source gives one page.
            int pages = "0".equals(f.get("SCANSOURCE")) ? Math.max(1, number(printer.get("adf"), 1)) : 1;
            for (int page = 0; page < pages; page++) {
                byte[] data = page(w, h, depth, dpi, page, number(f.get("JPEGQUALITY"), 90));
                String options = "WIDTH=" + w + "&HEIGHT=" + h + "&DEPTH=" + depth + "&";
                write(out, String.format("HEADER=%06d     \n", options.length()) + options);
                for (int at = 0; at < data.length; at += BLOCK) {
                    if (cancelled) {
                        write(out, "JOBCANCEL\n");
                        return;
                    }
                    int n = Math.min(BLOCK, data.length - at);
                    write(out, String.format("BLOCK=%06d     \n", n));
                    out.write(data, at, n);
                    out.flush();
                    Thread.sleep(1000L * n / data.length); // the head reads a page in about a second
                }
                printer.add("scanned", 1);
                write(out, page + 1 < pages ? "NEWFILE\n" : "JOBDONE\n");
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            // the app went away or asked with values no page can be made from
        } finally {
            busy = false;
        }
    }

    /** A white page with a landscape "photo" (sky, sun, ground) whose colours change per page. */
    private static byte[] page(int w, int h, int depth, int dpi, int page, int quality) throws IOException {
        int x0 = w * 15 / 100, y0 = h * 12 / 100, rw = w * 60 / 100, rh = rw * 2 / 3, sun = rh / 6;
        int[] gray = new int[w * h];
        BufferedImage img = new BufferedImage(w, h, depth == 24 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = 0xFFFFFF;
                if (x >= x0 && x < x0 + rw && y >= y0 && y < y0 + rh) {
                    int dx = x - x0 - rw * 3 / 4, dy = y - y0 - rh / 4, t = 255 * (y - y0) / rh;
                    rgb = dx * dx + dy * dy < sun * sun ? 0xF0C020
                            : y - y0 < rh * 3 / 5 ? ((40 + page * 60) % 256) << 16 | (90 + t / 3) << 8 | 200
                            : 0x206020 + (t / 4 << 8);
                }
                row[x] = rgb;
                gray[y * w + x] = ((rgb >> 16 & 255) * 30 + (rgb >> 8 & 255) * 59 + (rgb & 255) * 11) / 100;
            }
            if (depth == 24) {
                img.setRGB(0, y, w, 1, row, 0, w);
            }
        }
        if (depth == 1) {
            int stride = (w + 7) / 8;
            byte[] bits = new byte[stride * h];
            for (int i = 0; i < gray.length; i++) {
                if (gray[i] < 128) {
                    bits[i / w * stride + i % w / 8] |= (byte) (0x80 >> (i % w % 8));
                }
            }
            return bits;
        }
        if (depth != 24) {
            img.getRaster().setSamples(0, 0, w, h, 0, gray);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(jpeg)) {
            writer.setOutput(ios);
            IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
            Element tree = (Element) meta.getAsTree("javax_imageio_jpeg_image_1.0"), jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
            jfif.setAttribute("resUnits", "1"); // the scan's resolution in dots per inch, as a scanner's JPEG carries it
            jfif.setAttribute("Xdensity", String.valueOf(dpi));
            jfif.setAttribute("Ydensity", String.valueOf(dpi));
            meta.setFromTree("javax_imageio_jpeg_image_1.0", tree);
            writer.write(null, new IIOImage(img, null, meta), param);
        }
        writer.dispose();
        return jpeg.toByteArray();
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}
