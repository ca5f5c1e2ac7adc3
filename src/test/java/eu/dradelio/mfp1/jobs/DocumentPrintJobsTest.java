/*
 * Exercises document print end to end. pdf() writes A4 test files with PDFBox, and share() hands
 * one to the app the way another app would. Taps and swipes then set the options and send the job.
 * printed() parses the job file the printer saved into one label per page, giving its colour,
 * orientation and copy count. Tests compare those labels in order, so one assertion checks page
 * choice, page order, duplex backs and copies together. home() must come first, since it starts
 * the phone and finishes setup's printer search.
 */
package eu.dradelio.mfp1.jobs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import eu.dradelio.mfp1.Phone;
import eu.dradelio.mfp1.R;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Document print: another app opens or shares a PDF -> its pages -> document print
 * settings -> the chosen pages go to the printer on 9100 -> job list. The PDFs are made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentPrintJobsTest {
    /**
     * Holds the generated PDFs; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void pagesOneAndThreeOfAnOpenedPdfReachThePrinterWithTheChosenSettings() throws Exception {
        // Red, green and blue pages let printed() tell the three pages apart.
        File pdf = pdf("three.pdf", Color.RED, Color.GREEN, Color.BLUE);
        home();
        share("VIEW", pdf);
        // One thumbnail per page of the file.
        assertEquals(3, ((ViewGroup) phone.find("ll_thumb_layout")).getChildCount());
        // Pressing page 2's check mark unselects it, so only pages 1 and 3 remain; the final swipe
        // on the preview sends the job.
        phone.act("press ll_thumb_layout/1 0.875 0.1", // page 2's check mark
                "tap iv_print_setting_btn", "tap rl_setting_detail_tab", "type et_copies_num 2",
                "tap tv_printquality_select", "dialog Best", "back", "swipe iv_preview -300");
        phone.until(() -> "JobListFragment".equals(screen()), 5000);
        // normal order sends the last page first
        assertEquals(Arrays.asList("blue x2", "red x2"), printed(1));
        // The quality chosen as Best appears in the job's PJL header as HIGH.
        assertTrue(job().contains("@PJL SET PRINTQUALITY=HIGH\n"));
    }

    @Test
    public void filesThatAreNoGoodPdfGetTheAppsMessage() throws Exception {
        File pdf = pdf("three.pdf", Color.RED, Color.GREEN, Color.BLUE);
        File text = dir.newFile("notes.pdf");
        // A file with a PDF name but plain text inside.
        Files.write(text.toPath(), "not a PDF".getBytes(ISO_8859_1));
        File broken = dir.newFile("broken.pdf");
        // The first 600 bytes of a valid PDF, cut off mid-file.
        Files.write(broken.toPath(), Arrays.copyOf(Files.readAllBytes(pdf.toPath()), 600));
        File locked = pdf("locked.pdf", Color.RED);
        try (PDDocument d = org.apache.pdfbox.Loader.loadPDF(locked)) {
            // Encrypted with a user password, so loading it without one fails.
            d.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
            d.save(locked);
        }
        home();
        String[][] cases = {{text.getPath(), "The file could not be opened."}, {broken.getPath(), "The file could not be opened."},
            {locked.getPath(), "The file is password protected and cannot be printed."}};
        // Each case opens the file, waits up to 20 s for its message and dismisses it, so the next
        // case starts with no dialog open.
        for (String[] c : cases) {
            phone.act("open VIEW " + c[0] + " application/pdf");
            phone.until(() -> c[1].equals(message()), 20000);
            phone.act("dialog OK");
        }
    }

    @Test
    public void duplexAndPageOrderShapeTheStreamAndTheSettingsComeBackAfterARestart() throws Exception {
        File pdf = pdf("three.pdf", Color.RED, Color.GREEN, Color.BLUE);
        home();
        // The duplex options need a printer model that prints on both sides.
        phone.act("printer model V65DP"); // the printer that prints on both sides
        share("VIEW", pdf);
        phone.act("tap iv_print_setting_btn", "tap rl_setting_detail_tab", "tap tv_duplex_select", "dialog 2-sided",
                "tap tv_reverse_order_select", "dialog Reverse order", "type et_copies_num 2", "back", "swipe iv_preview -300");
        // three pages on two sheets: the back side is turned, the blank back of the last sheet comes last
        assertEquals(Arrays.asList("red x2", "green turned x2", "blue x2", "blank x2"), printed(1));

        // SEND restarts the app, and the options entered above must come back from storage.
        share("SEND", pdf); // the app starts again
        assertEquals(3, ((ViewGroup) phone.find("ll_thumb_layout")).getChildCount());
        phone.act("tap iv_print_setting_btn");
        assertEquals("2", text("et_copies_num"));
        assertEquals("2-sided", text("tv_duplex_select"));
        assertEquals("Reverse order", text("tv_reverse_order_select"));
        // Picks the second entry on the quick tab and sends at once.
        phone.act("tap tv_setting_quick_tab", "item lv_settinglist 1", "back", "swipe iv_preview -300");
        // the preset "2-sided": normal order sends the last page first, so the blank back comes first; one copy
        assertEquals(Arrays.asList("blank x1", "blue x1", "green turned x1", "red x1"), printed(2));

        share("VIEW", pdf);
        phone.act("tap iv_print_setting_btn");
        // The preset chosen last is the one that shows the check mark.
        ListView presets = (ListView) phone.find("lv_settinglist");
        assertEquals(R.drawable.checkmark_list, shadowOf(((ImageView) presets.getChildAt(1)
                .findViewById(R.id.iv_printsetting_quick_check)).getDrawable()).getCreatedFromResId());
    }

    /** The first run: setup finds the printer, then Home shows it. */
    private void home() throws Exception {
        phone.start();
        phone.act("open", "wait 5000", "tap Search");
        // Waits up to 25 s until Home shows the name of the printer the search found.
        phone.until(() -> "HomeFragment".equals(screen()) && phone.printer.get("name").equals(text("tv_printer_name")), 25000);
    }

    /** Another app opens (VIEW) or shares (SEND) the PDF; its pages show once the search has found the printer. */
    private void share(String how, File pdf) throws Exception {
        phone.act("open " + how + " " + pdf.getPath() + " application/pdf");
        // Up to 40 s, since the page thumbnails show only after the search has found the printer
        // again.
        phone.until(() -> "DocumentPrintFragment".equals(screen()) && phone.printer.get("name").equals(text("tv_printer_name")), 40000);
    }

    /** A4 pages, each with a coloured block and a black bar at its top. */
    private File pdf(String name, Color... colours) throws Exception {
        File f = new File(dir.getRoot(), name);
        try (PDDocument d = new PDDocument()) {
            for (Color c : colours) {
                PDPage p = new PDPage(PDRectangle.A4);
                d.addPage(p);
                try (PDPageContentStream s = new PDPageContentStream(d, p)) {
                    s.setNonStrokingColor(c);
                    // PDF space has its origin at the bottom left. On an 842-point-high page the
                    // block spans y 250 to 550 and the bar y 720 to 760, so the bar lies near the
                    // top and printed() can tell whether a page came out turned.
                    s.addRect(100, 250, 395, 300);
                    s.fill();
                    s.setNonStrokingColor(Color.BLACK);
                    s.addRect(100, 720, 395, 40);
                    s.fill();
                }
            }
            d.save(f);
        }
        return f;
    }

    /**
     * Waits for the printer's Nth job and reads its pages in the order sent: the colour of each
     * ("blank" for a page without image), "turned" when its top bar lies at the bottom, its copies.
     */
    private List<String> printed(int n) throws Exception {
        // Waits up to 60 s for the printer's job counter to reach n, then reads the file of that
        // latest job.
        phone.until(() -> String.valueOf(n).equals(phone.printer.get("jobs")), 60000);
        byte[] d = Files.readAllBytes(new File(phone.printer.get("lastjob")).toPath());
        List<Integer> starts = new ArrayList<>();
        // The bound keeps d[i + 5] and d[i + 6] inside the array. The checks below reject image
        // bytes that merely match the two marker bytes: the length must be over 1, the byte 'C'
        // must follow the name, and the name may hold only capitals, digits and underscores.
        for (int i = 0; i + 6 < d.length; i++) { // a page's setup: C0 tray C1 copies(2) length name 'C'
            int len = d[i + 5] & 255;
            if ((d[i] & 255) == 0xC0 && (d[i + 2] & 255) == 0xC1 && len > 1 && i + 6 + len < d.length && d[i + 6 + len] == 'C'
                    && new String(d, i + 6, len, ISO_8859_1).matches("[A-Z0-9_]+")) {
                starts.add(i);
            }
        }
        // The file's end closes the last page's range, so each page k spans from starts[k] to
        // starts[k + 1].
        starts.add(d.length);
        List<String> pages = new ArrayList<>();
        for (int k = 0; k + 1 < starts.size(); k++) {
            int s = starts.get(k);
            long[] rgb = new long[3];
            long barY = 0, bars = 0, height = 0;
            // Each image band between this page's start and the next page's start is decoded in
            // file order; bands are stacked, so height holds the page's y at the top of the
            // current band.
            for (int p = find(d, "\u00ff\u00d8\u00ff", s); p >= 0 && p < starts.get(k + 1); p = find(d, "\u00ff\u00d8\u00ff", p + 3)) {
                BufferedImage band = ImageIO.read(new ByteArrayInputStream(d, p, find(d, "\u00ff\u00d9", p) + 2 - p));
                // Samples every fourth pixel in each direction, which is enough for blocks
                // hundreds of pixels across.
                for (int y = 0; y < band.getHeight(); y += 4) {
                    for (int x = 0; x < band.getWidth(); x += 4) {
                        int c = band.getRGB(x, y), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                        // Near-black pixels belong to the top bar, and their page y is summed so
                        // it can be averaged later.
                        if (r + g + b < 150) {
                            barY += height + y;
                            bars++;
                        } else if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 100) {
                            rgb[0] += r;
                            rgb[1] += g;
                            rgb[2] += b;
                        }
                    }
                }
                height += band.getHeight();
            }
            // No coloured samples at all gives blank; otherwise the largest channel sum wins, with
            // ties going to red and then green.
            String colour = rgb[0] + rgb[1] + rgb[2] == 0 ? "blank"
                    : rgb[0] >= rgb[1] && rgb[0] >= rgb[2] ? "red" : rgb[1] >= rgb[2] ? "green" : "blue";
            // A page is turned when the bar's mean y lies in its lower half, as on a back side
            // rotated by 180 degrees. Copies are the two bytes after C1, read low byte first, so
            // 02 00 gives x2.
            pages.add(colour + (bars > 0 && barY / bars > height / 2 ? " turned" : "") + " x" + ((d[s + 3] & 255) | (d[s + 4] & 255) << 8));
        }
        return pages;
    }

    private String job() throws Exception {
        // ISO-8859-1 maps each byte to one char, so the binary job can be searched as text for its
        // header lines.
        return new String(Files.readAllBytes(new File(phone.printer.get("lastjob")).toPath()), ISO_8859_1);
    }

    private static int find(byte[] d, String pattern, int from) {
        // ISO-8859-1 turns each char of the pattern into the single byte of the same value.
        byte[] p = pattern.getBytes(ISO_8859_1);
        // Returns the first match at or after from, else -1; it is also -1 when from is already
        // past the last place the pattern could fit.
        for (int i = from; i <= d.length - p.length; i++) {
            int j = 0;
            while (j < p.length && d[i + j] == p[j]) {
                j++;
            }
            if (j == p.length) {
                return i;
            }
        }
        return -1;
    }

    private String screen() {
        // Empty while no activity or fragment exists, so polls compare against a string without
        // null checks.
        return phone.activity == null || phone.topFragment() == null ? "" : phone.topFragment().getClass().getSimpleName();
    }

    private String text(String id) {
        // Empty when the view is missing or is not a TextView.
        return phone.find(id) instanceof TextView ? ((TextView) phone.find(id)).getText().toString() : "";
    }

    private String message() {
        // Empty when no dialog is open, so a message left in a view that is not showing is not
        // read.
        return phone.topDialog() == null ? "" : text("message");
    }
}
