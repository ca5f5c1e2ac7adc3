/*
 * Robolectric tests that drive the whole app through a simulated phone and printer to check the
 * scan screens end to end. Each test starts the phone, runs the first-run printer search in
 * home(), picks a scan mode, then scripts taps, typing and printer events through Phone.act and
 * polls with Phone.until for a screen state or dialog message. Results are checked on what the app
 * leaves behind: files in Download, ScannedImages or the cloud folders, the printer's recorded
 * scan request and lock, and the intent handed to a mail app. The helpers return empty strings or
 * zero where a view, dialog or folder is missing, so polling conditions can run before anything
 * appears.
 */
package eu.dradelio.mfp1.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import eu.dradelio.mfp1.Phone;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanJobsTest {
    /**
     * A fresh simulated phone for each test, since JUnit 4 builds a new instance per test method;
     * stop() shuts it down after each one.
     */
    Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void documentPagesAreSavedAsOneNamedPdfAndACancelUnlocksThePrinter() throws Exception {
        home("tap Scan document");
        phone.until(() -> text("tv_scan_num").equals("1/1") && phone.topDialog() == null, 20000); // the first page comes on its own
        phone.act("tap fl_scanBtn");
        // Each page is awaited by the counter reaching n/n with no dialog left open, so the scan
        // has finished and the newest page is shown.
        phone.until(() -> text("tv_scan_num").equals("2/2") && phone.topDialog() == null, 20000);
        phone.printer.set("button", "scan"); // the printer's scan button adds a page
        phone.until(() -> text("tv_scan_num").equals("3/3") && phone.topDialog() == null, 20000);
        // Two steps back from 3/3 and one forward lands on page 2, so the later cancel can show
        // that the shown page is kept.
        phone.act("tap tv_previous", "tap tv_previous", "tap tv_next");
        assertEquals("2/3", text("tv_scan_num"));

        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        int before = count(download);
        phone.act("tap fl_sendBtn", "wait 1000", "tap fl_saveBtn", "type et_saveas_name  . ", "dialog OK", "wait 300");
        assertEquals(before, count(download)); // a name of dots and spaces is empty once cleaned: nothing is saved
        assertEquals(null, phone.topDialog());
        phone.act("tap fl_saveBtn", "type et_saveas_name My/scan?", "dialog OK");
        phone.until(() -> message().equals("The pages were saved as a PDF."), 20000);
        // ISO-8859-1 maps each byte to exactly one char, so binary streams inside the PDF cannot
        // break the regex searches below.
        String pdf = new String(Files.readAllBytes(newest(download).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(newest(download).getName().matches("Myscan(\\(\\d+\\))?\\.pdf"));
        // The [^s] after /Page skips the /Type /Pages tree node, so only leaf page objects are
        // counted; three scans must give three.
        Matcher page = Pattern.compile("/Type\\s*/Page[^s]").matcher(pdf);
        int pages = 0;
        while (page.find()) {
            pages++;
        }
        assertEquals(3, pages);
        Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\S+) (\\S+)\\]").matcher(pdf);
        assertTrue(box.find());
        // MediaBox numbers may be fractional, so both are rounded before comparing: 595.28 would
        // become 595.
        assertEquals("595x842", Math.round(Double.parseDouble(box.group(1))) + "x" + Math.round(Double.parseDouble(box.group(2)))); // A4 at the scan's dpi

        assertFalse(phone.printer.get("scanlock").isEmpty()); // the screen holds the scanner
        // dialog OK closes the saved message; the new scan is then canceled from its dialog, which
        // must release the scanlock and leave the pages as they were.
        phone.act("dialog OK", "tap fl_scanBtn", "dialog Cancel");
        phone.until(() -> message().equals("Scanning was canceled."), 20000);
        assertEquals("", phone.printer.get("scanlock"));
        assertEquals("2/3", text("tv_scan_num")); // no page added; the shown page stays
    }

    @Test
    public void aPhotoIsCutOutOfThePageAndSavedAndItsSettingsChangeTheNextScan() throws Exception {
        home("tap Scan photo"); // its visible label, where a finger lands
        // The photo screen has no page counter, so readiness is taken as no dialog and no
        // tv_scan_touch_title view.
        phone.until(() -> phone.topDialog() == null && phone.find("tv_scan_touch_title") == null, 20000);
        File folder = new File(Environment.getExternalStorageDirectory(), "ScannedImages");
        phone.act("tap fl_sendBtn", "wait 1000", "tap fl_saveBtn");
        phone.until(() -> message().equals("The image was saved."), 20000);
        assertSize(1488, 992, newest(folder)); // the photo on the 300 dpi page, without the white around it

        // Resolution goes to 200 dpi and depth to grayscale before the next scan; the 3 s wait
        // keeps the poll below from passing before the scan's dialog has opened.
        phone.act("dialog OK", "tap fl_sendBtn", "wait 1000", "tap Settings", "tap tv_scan_resolution", "tap Normal (200 dpi)", "tap tv_color_depth", "tap Grayscale",
                "tap tv_backbtn", "wait 500", "tap fl_scanBtn", "wait 3000");
        phone.until(() -> phone.topDialog() == null, 20000);
        // The request string doubles as the failure message, so a mismatch prints what was
        // actually sent.
        assertTrue(phone.printer.get("scan.request"), phone.printer.get("scan.request").contains("DEPTH=8&")
                && phone.printer.get("scan.request").contains("RESOLUTION=200&"));
        phone.act("wait 1000", "tap fl_sendBtn", "wait 1000", "tap fl_saveBtn"); // a second later: a new name
        phone.until(() -> message().equals("The image was saved."), 20000);
        // Two thirds of the 300 dpi size: 1488*200/300 = 992 and 992*200/300 = 661.3, which the
        // saved image holds as 661.
        assertSize(992, 661, newest(folder));
    }

    @Test
    public void thePhotoScanScreenSurvivesTheUserLeavingTheAppTwice() throws Exception {
        home("tap Scan photo");
        // Two leave steps in a row; afterwards the photo screen must still be the top fragment.
        phone.act("leave", "leave");
        assertEquals("ScanPhotoFragment", phone.topFragment().getClass().getSimpleName());
    }

    @Test
    public void documentSettingsAreKeptAndGoIntoTheNextScanRequest() throws Exception {
        home("tap Scan document");
        phone.until(() -> text("tv_scan_num").equals("1/1") && phone.topDialog() == null, 20000);
        // The document settings sit two levels below the scan screen, so two tv_backbtn taps are
        // needed before the summary views are read.
        phone.act("tap Settings", "tap tv_scan_ducument_setting", "tap tv_scan_resolution", "tap Fine (300 dpi)",
                "tap tv_color_depth", "tap Black and white", "tap tv_scan_source", "tap Text",
                "tap tv_scan_saveas_type", "tap JPEG image", "tap tv_backbtn", "wait 300", "tap tv_backbtn", "wait 500");
        assertEquals("Fine (300 dpi)", text("tv_scan_resolution_setting"));
        assertEquals("JPEG image", text("tv_scan_saveastype_setting"));
        phone.act("tap fl_scanBtn");
        phone.until(() -> text("tv_scan_num").equals("2/2") && phone.topDialog() == null, 20000);
        String request = phone.printer.get("scan.request");
        // contains() matches whole key=value runs, so the order of the parameters in the request
        // is checked along with their values.
        assertTrue(request, request.contains("COMPRESSION=RAW&CONTRAST=TEXT&DARKNESS=3&DEPTH=1&"));
        assertTrue(request, request.contains("RESOLUTION=200&SCANSOURCE=7&")); // black and white scans at 200 dpi

        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        int before = count(download);
        phone.act("tap fl_sendBtn", "wait 1000", "tap fl_saveBtn");
        phone.until(() -> message().equals("The pages were saved as images."), 20000);
        // As JPEG each page becomes its own file, so the two pages add two files.
        assertEquals(before + 2, count(download));
        assertSize(1654, 2339, newest(download)); // the 1-bit A4 page at 200 dpi, as a JPEG
    }

    @Test
    public void pagesGoToMailDriveAndOneDriveAndAFailedSignInIsTold() throws Exception {
        home("tap Scan document");
        phone.until(() -> text("tv_scan_num").equals("1/1") && phone.topDialog() == null, 20000);
        phone.act("tap fl_sendBtn", "wait 1000", "tap fl_mail_btn", "wait 300");
        // Robolectric records the activity started for a result without launching it; peek leaves
        // it in the queue.
        Intent mail = shadowOf(phone.activity).peekNextStartedActivityForResult().intent;
        Uri pdf = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND + " application/pdf", mail.getAction() + " " + mail.getType());
        // The stream must come through the app's FileProvider authority and be readable through
        // the content resolver, with over 1000 bytes taken as a real PDF.
        assertEquals("eu.dradelio.mfp1.fileprovider", pdf.getAuthority());
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(pdf)) {
            assertTrue(in.readAllBytes().length > 1000);
        }
        // Returns from the share target so the cloud buttons can be tapped.
        phone.act("leave", "wait 1000");

        File drive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive");
        File oneDrive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "onedrive/me/skydrive");
        int inDrive = count(drive);
        int inOneDrive = count(oneDrive);
        phone.act("tap fl_googledrive_btn");
        phone.until(() -> count(drive) == inDrive + 1 && phone.topDialog() == null, 20000); // stored; the uploading spinner closes
        assertTrue(newest(drive).getName().endsWith(".pdf"));
        phone.act("wait 1000", "tap fl_onedrive_btn");
        phone.until(() -> count(oneDrive) == inOneDrive + 1 && phone.topDialog() == null, 20000);
        assertTrue(newest(oneDrive).length() > 1000);

        // With Wi-Fi off the OneDrive sign-in cannot complete, and the failure must reach the user
        // as a message.
        phone.act("wait 1000", "wifi off", "tap fl_onedrive_btn");
        phone.until(() -> message().equals("Signing in to the cloud service failed."), 20000);
    }

    @Test
    public void pagesSentToOneDriveAsImagesWithOneMissingTellTheUploadFailed() throws Exception {
        home("tap Scan document");
        phone.until(() -> text("tv_scan_num").equals("1/1") && phone.topDialog() == null, 20000);
        phone.act("tap Settings", "tap tv_scan_ducument_setting", "tap tv_scan_saveas_type", "tap JPEG image",
                "tap tv_backbtn", "wait 300", "tap tv_backbtn", "wait 500", "tap fl_scanBtn");
        phone.until(() -> text("tv_scan_num").equals("2/2") && phone.topDialog() == null, 20000);
        // JPEG pages are kept as files under the app's sprint external folder; the one whose name
        // ends in _0.jpg is taken as the first page.
        File pages = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("sprint"), ".scanImage/saveImgPath");
        assertTrue(pages.listFiles((d, n) -> n.endsWith("_0.jpg"))[0].delete()); // the first page's file is lost
        File oneDrive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "onedrive/me/skydrive");
        int inOneDrive = count(oneDrive);
        phone.act("tap fl_sendBtn", "wait 1000", "tap fl_onedrive_btn");
        // Stops on whichever comes first, a finished upload or the failure message; the asserts
        // after it then require the failure, with the surviving page still stored.
        phone.until(() -> count(oneDrive) == inOneDrive + 1 && phone.topDialog() == null || message().equals("The upload failed."), 20000);
        assertEquals("The upload failed.", message()); // one page did not arrive: no success is shown
        assertEquals(inOneDrive + 1, count(oneDrive));
    }

    /**
     * Starts the phone and runs the first-run route: open, let the setup screen come up, search
     * for the printer, then tap the chosen scan tile.
     */
    private void home(String scan) throws Exception {
        phone.start();
        phone.act("open", "wait 5000", "tap Search", "wait 16000", scan, "wait 1000");
    }

    private String text(String id) {
        View v = phone.find(id);
        // Empty string, not null, when the view is absent or not a TextView, so polling conditions
        // can call equals on the result at once.
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    private String message() {
        // Reads the message view only while a dialog is showing, otherwise empty.
        return phone.topDialog() == null ? "" : text("message");
    }

    private static int count(File dir) {
        String[] names = dir.list();
        // A folder that does not exist yet lists as null and counts as 0, so a first save into it
        // reads as a rise from 0.
        return names == null ? 0 : names.length;
    }

    private static File newest(File dir) {
        File newest = null;
        for (File f : dir.listFiles()) {
            // With >=, files sharing one modification time resolve to the one the listing returns
            // last.
            newest = newest == null || f.lastModified() >= newest.lastModified() ? f : newest;
        }
        return newest;
    }

    private static void assertSize(int width, int height, File image) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the image header is decoded, so outWidth and outHeight are filled without loading
        // pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), bounds);
        assertEquals(width + "x" + height, bounds.outWidth + "x" + bounds.outHeight);
    }
}
