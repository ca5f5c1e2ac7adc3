package eu.dradelio.mfp1.jobs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;
import eu.dradelio.mfp1.Phone;
import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DetailSettings;
import eu.dradelio.mfp1.core.SettingsManager;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Photo print: Home -> photo folders -> photos -> preview (crop) -> print settings ->
 * the job on 9100 -> job list. The gallery's photos are made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPrintJobsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    Phone phone = new Phone();
    File jobs;

    @After
    public void stop() {
        phone.stop();
        System.clearProperty("gallery");
        System.clearProperty("jobs");
    }

    @Test
    public void twoPhotosReachThePrinterWithTheirOwnSettings() throws Exception {
        home();
        phone.act("tap Photo print", "wait 1000");
        assertEquals(2, ((ListView) phone.find("lv_folderlist")).getCount()); // an album a folder: Camera, Trips
        phone.act("item lv_folderlist 0", "wait 1500", "item gv_photo_thumbnail 0", "wait 1500",
                "tap iv_print_setting_btn", "tap tv_setting_detail_tab", "tap tv_papersize_select", "dialog 5 x 7 in",
                "tap tv_printquality_select", "dialog Normal", "tap tv_papertype_select", "dialog Plain paper",
                "type et_copies_num 2", "back", "swipe iv_preview -600", "wait 1500");
        assertEquals(1, ((ListView) phone.find("lv_joblist")).getCount());
        assertEquals("PRINTQUALITY=NORMAL RESOLUTION=600 2L type 255 x2", printed(1));
        phone.until(() -> ((ListView) phone.find("lv_joblist")).getCount() == 0, 10000); // sent: off the list
        phone.until(() -> "FolderListFragment".equals(screen()) && ((ListView) phone.find("lv_folderlist")).getChildCount() > 0,
                10000); // back by itself, the folder's row shown

        // the second photo from the grid's selection, a preset changed in the details
        phone.act("item lv_folderlist 0", "wait 1500", "tap iv_multi_print", "item gv_photo_thumbnail 1", "tap iv_print_icon",
                "tap iv_print_setting_btn", "tap tv_setting_quick_tab", "item lv_settinglist 2", "tap tv_setting_detail_tab",
                "tap tv_printquality_select", "dialog Draft", "type et_copies_num 3", "back", "tap tv_select_print");
        assertEquals("PRINTQUALITY=DRAFT RESOLUTION=300 LETTER type 255 x3", printed(2));
    }

    @Test
    public void aCroppedPhotoPrintsTheCroppedArea() throws Exception {
        home();
        phone.act("tap Photo print", "wait 1000", "item lv_folderlist 0", "wait 1500", "item gv_photo_thumbnail 0", "wait 1500",
                "tap iv_print_setting_btn", "tap tv_setting_quick_tab", "item lv_settinglist 0", "back", // 4 x 6 in borderless
                "tap ll_trim_btn", "wait 1000", "tap ll_trim_hint", "tap ll_option_btn", "tap ll_ok_btn", "wait 1000",
                "swipe iv_preview -600");
        printed(1);
        // the upright 2:3 frame in the middle of the 1200 x 800 photo: x 335..865, of which 335..400 is red
        Matcher name = Pattern.compile("JOBNAME=\"([^\"]+)\"").matcher(job());
        assertTrue(name.find());
        BufferedImage sent = ImageIO.read(new File(name.group(1)));
        assertEquals(2f / 3f, (float) sent.getWidth() / sent.getHeight(), 0.01f);
        assertEquals(65f / 530f, redShare(), 0.03f); // the whole photo would be a third red
    }

    @Test
    public void aRefusedPermissionGetsItsMessageAndACancelStopsTheJobBeingSent() throws Exception {
        home();
        phone.act("permission off READ_EXTERNAL_STORAGE", "tap Photo print", "permission no");
        assertEquals(phone.activity.getString(R.string.req_pms_storage_msg), text("message"));
        phone.act("dialog OK", "tap Photo print", "permission yes", "wait 1000");
        assertEquals("FolderListFragment", screen());

        phone.printer.set("rawrate", "1000000"); // a printer that takes the job in no less than seconds
        phone.act("item lv_folderlist 1", "wait 1500", "item gv_photo_thumbnail 0", "wait 1500", "swipe iv_preview -600");
        phone.until(() -> text("tv_jobprogress").startsWith("Sending"), 40000);
        phone.act("wait 1000", "tap iv_jobcancel");
        phone.until(() -> ((ListView) phone.find("lv_joblist")).getCount() == 0, 10000);
        File[] got = jobs.listFiles();
        long[] size = {-1};
        phone.until(() -> size[0] == (size[0] = got[0].length()), 20000); // what was on its way has arrived
        // cut short: no end of the PCL XL session, no closing PJL
        assertFalse(new String(Files.readAllBytes(got[0].toPath()), ISO_8859_1).contains("@PJL LPORTROTATE"));
    }

    @Test
    public void aJobBeingSentCanStillBeCancelledAfterTheUserLeftTheAppAndCameBack() throws Exception {
        home();
        phone.printer.set("rawrate", "1000000"); // the large photo's job is still on its way
        phone.act("tap Photo print", "wait 1000", "item lv_folderlist 1", "wait 1500", "item gv_photo_thumbnail 0", "wait 1500",
                "swipe iv_preview -600");
        phone.until(() -> text("tv_jobprogress").startsWith("Sending"), 40000);
        phone.act("leave", "tap iv_jobcancel");
        phone.until(() -> ((ListView) phone.find("lv_joblist")).getCount() == 0, 10000);
        File[] got = jobs.listFiles();
        long[] size = {-1};
        phone.until(() -> size[0] == (size[0] = got[0].length()), 20000); // the job stopped coming
    }

    @Test
    public void savedPrintSettingsComeBackAfterARestart() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        AppState.setMainActivity(activity);
        SettingsManager2.getOrCreateInstance(activity);
        restart(activity);
        DetailSettings setting = SettingsManager.getInstance().getCurrentSetting();
        setting.setPaperSize(3);
        setting.setQuality(0);
        setting.setDensity(1);
        setting.setColorMode(4);
        SettingsManager.getInstance().updateSetting(setting);
        restart(activity);
        DetailSettings back = SettingsManager.getInstance().getCurrentSetting();
        assertEquals(0, SettingsManager.getInstance().getPresetIndex());
        assertEquals("3 0 1 4", back.getPaperSize() + " " + back.getQuality() + " " + back.getDensity() + " " + back.getColorMode());

        SettingsManager.getInstance().setPresetIndex(2);
        restart(activity);
        assertEquals(2, SettingsManager.getInstance().getPresetIndex());
        assertEquals(SettingsManager.getInstance().getPresets().get(1).getPaperSize(),
                SettingsManager.getInstance().getCurrentSetting().getPaperSize());
    }

    /** A new process: the settings in memory are gone, the saved ones are read again. */
    private static void restart(MainActivity activity) throws Exception {
        Field instance = SettingsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SettingsManager2.clearInstance();
        SettingsManager2.getOrCreateInstance(activity);
    }

    /** The gallery holds three photos, two in Camera, one in Trips; the first run's setup finds the printer, then Home shows it. */
    private void home() throws Exception {
        File root = dir.newFolder("gallery");
        File gallery = new File(root, "Camera");
        gallery.mkdir();
        BufferedImage a = new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = a.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 1200, 800);
        g.setColor(Color.RED);
        g.fillRect(0, 0, 400, 800);
        ImageIO.write(a, "jpg", new File(gallery, "a.jpg"));
        BufferedImage b = new BufferedImage(800, 1200, BufferedImage.TYPE_INT_RGB);
        Graphics2D h = b.createGraphics();
        h.setColor(Color.GREEN);
        h.fillRect(0, 0, 800, 1200);
        ImageIO.write(b, "jpg", new File(gallery, "b.jpg"));
        BufferedImage c = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB); // noise: a large job
        Random noise = new Random(1);
        for (int y = 0; y < c.getHeight(); y++) {
            for (int x = 0; x < c.getWidth(); x++) {
                c.setRGB(x, y, noise.nextInt());
            }
        }
        File trips = new File(root, "Trips");
        trips.mkdir();
        ImageIO.write(c, "jpg", new File(trips, "c.jpg"));
        System.setProperty("gallery", root.getPath());
        jobs = dir.newFolder("jobs");
        System.setProperty("jobs", jobs.getPath());
        phone.start();
        phone.act("open", "wait 5000", "tap Search");
        phone.until(() -> "HomeFragment".equals(screen()) && phone.printer.get("name").equals(text("tv_printer_name")), 25000);
        phone.act("wait 2000");
    }

    /**
     * Waits for the printer's Nth job and reads its settings: PJL quality and resolution, then the
     * page setup (C0 type C1 copies, media name). Each image block declares the size of its JPEG.
     */
    private String printed(int n) throws Exception {
        phone.until(() -> String.valueOf(n).equals(phone.printer.get("jobs")), 40000);
        byte[] d = Files.readAllBytes(new File(phone.printer.get("lastjob")).toPath());
        String s = new String(d, ISO_8859_1);
        Matcher pjl = Pattern.compile("@PJL SET (PRINTQUALITY=\\w+)\n[\\s\\S]*@PJL SET (RESOLUTION=\\d+)\n").matcher(s);
        assertTrue(pjl.find());
        Matcher page = Pattern.compile("\u00C0([\\s\\S])\u00C1([\\s\\S])\u0000([\\s\\S])").matcher(s);
        assertTrue(page.find(s.indexOf("HP-PCL XL")));
        String media = s.substring(page.end(), page.end() + page.group(3).charAt(0));
        assertEquals('C', s.charAt(page.end() + media.length()));
        int blocks = 0;
        for (int p = s.indexOf("\u00B1\u00FA"); p >= 0; p = s.indexOf("\u00B1\u00FA", p + 6 + size(d, p))) {
            BufferedImage band = ImageIO.read(new ByteArrayInputStream(d, p + 6, size(d, p)));
            // BeginImage: the source width just after its D1; the block height just before ReadImage (B1)
            assertEquals("width declared for block " + blocks, u16(d, p - 8), band.getWidth());
            assertEquals(u16(d, p - 2), band.getHeight());
            blocks++;
        }
        assertTrue(blocks > 0);
        return pjl.group(1) + " " + pjl.group(2) + " " + media + " type " + (int) page.group(1).charAt(0)
                + " x" + (int) page.group(2).charAt(0);
    }

    /** The share of clearly red pixels in the printed image. */
    private float redShare() throws Exception {
        byte[] d = Files.readAllBytes(new File(phone.printer.get("lastjob")).toPath());
        String s = new String(d, ISO_8859_1);
        long red = 0, all = 0;
        for (int p = s.indexOf("\u00B1\u00FA"); p >= 0; p = s.indexOf("\u00B1\u00FA", p + 6 + size(d, p))) {
            BufferedImage band = ImageIO.read(new ByteArrayInputStream(d, p + 6, size(d, p)));
            for (int y = 0; y < band.getHeight(); y += 4) {
                for (int x = 0; x < band.getWidth(); x += 4) {
                    int c = band.getRGB(x, y);
                    red += (c >> 16 & 255) > 150 && (c & 255) < 100 ? 1 : 0;
                    all++;
                }
            }
        }
        return (float) red / all;
    }

    /** The size of the JPEG after ReadImage (B1) at p: FA, then four bytes, low first. */
    private static int size(byte[] d, int p) {
        return u16(d, p + 2) | u16(d, p + 4) << 16;
    }

    private static int u16(byte[] d, int at) {
        return (d[at] & 255) | (d[at + 1] & 255) << 8;
    }

    private String job() throws Exception {
        return new String(Files.readAllBytes(new File(phone.printer.get("lastjob")).toPath()), ISO_8859_1);
    }

    private String screen() {
        return phone.activity == null || phone.topFragment() == null ? "" : phone.topFragment().getClass().getSimpleName();
    }

    private String text(String id) {
        return phone.find(id) instanceof TextView ? ((TextView) phone.find(id)).getText().toString() : "";
    }
}
