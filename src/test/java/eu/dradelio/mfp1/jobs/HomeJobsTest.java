/*
 * Runs the Home screen's jobs through Phone, one user path per test. Most tests start with home(),
 * then issue phone.act commands that tap views or change phone.printer. They wait for the app to
 * react before checking texts, drawables and dialogs. Some tests set app preferences or system
 * properties before home(), so these are in place when the app starts. stop() shuts the phone down
 * and puts back the properties that tests change, so one test's gallery folder, address or
 * discovery endpoint does not carry into the next.
 */
package eu.dradelio.mfp1.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;
import eu.dradelio.mfp1.Phone;
import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.ui.DradelioPrintService;
import eu.dradelio.mfp1.ui.fragments.FolderListFragment;
import eu.dradelio.mfp1.ui.fragments.LicenseFragment;
import eu.dradelio.mfp1.ui.fragments.MonitorFragment;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The jobs on Home, each driven through the app as a user does it, against the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {
    Phone phone = new Phone();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The discovery endpoint in force before the test, kept so stop() can put it back after the
     * rating test overrides it.
     */
    final String mdns = System.getProperty("stubs.mdns");

    @After
    public void stop() {
        phone.stop();
        // Clears the properties the tests set, so the next test starts without them.
        System.clearProperty("gallery");
        System.clearProperty("printer.at");
        // Restored only when it had a value when the test object was built.
        if (mdns != null) {
            System.setProperty("stubs.mdns", mdns);
        }
    }

    /** The first run: setup finds the printer, then Home shows it. */
    private void home() throws Exception {
        phone.start();
        phone.act("open");
        phone.act("wait 5000");
        phone.act("tap Search");
        // Fixed waits rather than polls: 5 s for the first screen and 16 s for setup's search.
        phone.act("wait 16000");
    }

    /** Lets time pass until the view shows this text (a search has ended, say), 40 s at most. */
    private void until(String id, String value) throws Exception {
        // Waits 3 s first, then polls for up to 40 s; the view matches only once it is a TextView
        // showing exactly this value.
        phone.act("wait 3000");
        phone.until(() -> phone.find(id) instanceof TextView && value.equals(text(id)), 40000);
    }

    private String text(String id) {
        // Throws when the view is missing or is not a TextView, which fails the test at that
        // point.
        return ((TextView) phone.find(id)).getText().toString();
    }

    private int drawn(String id) {
        // The resource id the shown drawable was created from, so drawables compare as R.drawable
        // ids.
        return shadowOf(((ImageView) phone.find(id)).getDrawable()).getCreatedFromResId();
    }

    private String dialogTitle() {
        // Null when no dialog is open; otherwise the text of the dialog's errorTitle view.
        return phone.topDialog() == null ? null : ((TextView) phone.topDialog().findViewById(R.id.errorTitle)).getText().toString();
    }

    /** A second printer joins the home network (its colour ink low); Search finds both; the picker selects it. */
    private void pickSecondPrinter() throws Exception {
        phone.act("printer add " + phone.printer.get("ip").replaceAll("\\d+$", "3"));
        // The second value, the colour level of 8, is the low one and gives the "Ink is low"
        // status checked later.
        phone.others.get(0).set("ink", "40", "8");
        phone.act("tap fl_research_btn");
        // Home shows the first printer's name again once the new search has ended, so that name
        // marks the end of the search.
        until("tv_printer_name", phone.printer.get("name"));
        phone.act("tap iv_printer_name_btn");
        // The picker lists printers by name, so tapping the other printer's name selects it.
        phone.act("tap " + phone.others.get(0).get("name"));
        phone.act("wait 3000");
    }

    @Test
    public void pickerSwitchesToTheOtherPrinterThatSearchingAgainFound() throws Exception {
        home();
        pickSecondPrinter();
        assertEquals(phone.others.get(0).get("name"), text("tv_printer_name"));
        // The activity's own printer address must follow the selection, not just the label.
        assertEquals(phone.others.get(0).get("ip"), phone.activity.getPrinterIp());
        assertEquals("Ink is low", text("tv_monitor_status"));
    }

    @Test
    public void pickerOpensAgainAfterTheUserLeftTheAppAndCameBack() throws Exception {
        home();
        pickSecondPrinter();
        // leave sends the app to the background and back before the picker is opened again.
        phone.act("leave", "tap iv_printer_name_btn");
        assertNotNull(phone.topDialog());
        // Finding the first printer's name among the views shows that the list holds both
        // printers, not only the selected one.
        assertNotNull(phone.find(phone.printer.get("name"))); // both printers are listed to choose from
    }

    @Test
    public void inkLevelsAndWarningsFollowThePrinter() throws Exception {
        home();
        // Black 30 and colour 5: Home shows black as mid and colour as low.
        phone.act("printer ink 30 5");
        phone.act("tap iv_monitor"); // leaving Home and coming back reads the printer again
        phone.act("wait 2000");
        phone.act("back");
        phone.act("wait 3000");
        assertEquals("Ink is low", text("tv_monitor_status"));
        assertEquals(R.drawable.black_ink_mid, drawn("ink_level_image"));
        assertEquals(R.drawable.color_ink_low, drawn("ink_color_image"));
        // Both levels at zero change the status text and bring up the Ink empty dialog.
        phone.act("printer ink 0 0");
        phone.act("tap iv_monitor");
        phone.act("wait 2000");
        phone.act("back");
        phone.act("wait 3000");
        assertEquals("Black and color ink are empty", text("tv_monitor_status"));
        assertEquals(R.drawable.black_ink_none, drawn("ink_level_image"));
        assertEquals("Ink empty", dialogTitle());
    }

    @Test
    public void ecoModeIsReadAndChanged() throws Exception {
        home();
        assertEquals("Eco mode: off", text("tv_ecomode_str"));
        // One tap sets eco mode 1 on the printer, which Home shows as low.
        phone.act("tap ll_ecomode");
        phone.act("wait 3000");
        assertEquals("1", phone.printer.get("eco"));
        assertEquals("Eco mode: low", text("tv_ecomode_str"));
        phone.act("printer eco 0"); // changed at the printer's panel
        phone.act("wait 3000");
        // The app reads the value back from the printer within 3 s.
        assertEquals("Eco mode: off", text("tv_ecomode_str"));
    }

    @Test
    public void printerAlertShowsItsDialogUntilCleared() throws Exception {
        home();
        phone.act("open"); // a later start finds the printer again and registers for its alerts
        until("tv_printer_name", phone.printer.get("name"));
        assertEquals(phone.printer.get("name"), text("tv_printer_name"));
        // Raising this alert shows the Paper jam dialog, and clearing it closes the dialog.
        phone.act("printer alert 3 0 8");
        phone.act("wait 2000");
        assertEquals("Paper jam", dialogTitle());
        phone.act("printer clearalert");
        phone.act("wait 2000");
        assertNull(phone.topDialog());
    }

    @Test
    public void monitorShowsStatusCountersAndLicences() throws Exception {
        home();
        // The printer's counters set here must appear unchanged on the Monitor screen.
        phone.act("printer printed 12");
        phone.act("printer scanned 3");
        phone.act("tap iv_monitor");
        phone.act("wait 3000");
        assertTrue(phone.topFragment() instanceof MonitorFragment);
        assertEquals("Ready to print", text("tv_readytoprint"));
        assertEquals("12", text("tv_printedPage"));
        assertEquals("3", text("tv_scanedPage"));
        phone.act("tap iv_infomation");
        phone.act("wait 1000");
        assertTrue(phone.topFragment() instanceof LicenseFragment);
        // Scans every view for the licence text instead of looking up one id.
        assertTrue(phone.views().stream().anyMatch(v -> v instanceof TextView && ((TextView) v).getText().toString().contains("Apache License")));
    }

    @Test
    public void idleTimeOnThePrintersAccessPointEndsInTheTimeOverDialog() throws Exception {
        // Set before home() so the app starts with a 30-second idle limit.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("KEY_TIMEOUT_TIME", 30).commit(); // the idle time the app keeps, in seconds
        home();
        // Waiting 30 s reaches the idle limit; the time-over dialog is then awaited on the Monitor
        // screen for up to 60 s.
        phone.act("open NFC", "wait 30000", "tap iv_monitor"); // the phone touches the printer's tag and joins its access point
        phone.until(() -> phone.topDialog() != null && phone.find("alertTitle") != null, 60000);
        assertTrue(phone.topFragment() instanceof MonitorFragment);
        assertEquals(phone.activity.getString(R.string.alert_direct_timeover_title), text("alertTitle"));
        phone.act("dialog OK");
        // Confirming the time-over dialog finishes the activity.
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void printServiceRunsWhileTheAppIsOpen() throws Exception {
        phone.start();
        phone.act("open");
        phone.act("wait 3000");
        // Services are keyed by class name; the service must be running and its task must have
        // logged its loop.
        assertTrue(phone.services.containsKey(DradelioPrintService.class.getName()));
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("ServiceTask").stream()
                .anyMatch(l -> l.msg.contains("loop background task")));
        // Driving the activity through pause, stop and destroy, then idling 100 ms, must stop the
        // service.
        phone.controller.pause().stop().destroy();
        phone.controller = null;
        phone.idle(100);
        assertFalse(phone.services.containsKey(DradelioPrintService.class.getName()));
    }

    @Test
    public void trayDoorReminderShowsOnceThreeDaysAfterTheLastPrint() throws Exception {
        File photos = folder.newFolder("Camera");
        // One 64 by 48 JPEG in a folder named Camera, which the gallery property points the app
        // at.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(photos, "photo1.jpg"));
        System.setProperty("gallery", photos.getPath());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("KEY_PREV_PRINTED_TIME", System.currentTimeMillis() / 1000 - 4 * 24 * 3600).commit();
        home();
        phone.act("tap Photo print");
        phone.act("wait 2000");
        phone.act("tap tv_folder_name");
        phone.act("wait 2000");
        // Choosing the first photo is what brings up the reminder.
        phone.act("item gv_photo_thumbnail 0");
        phone.act("wait 2000");
        assertEquals(phone.activity.getString(R.string.sw_alert_tray_open_title), dialogTitle());
        phone.act("dialog OK");
        assertNull(phone.topDialog());
        phone.act("back");
        phone.act("wait 2000");
        phone.act("item gv_photo_thumbnail 0");
        phone.act("wait 2000");
        assertNull(phone.topDialog()); // not again until the next print
    }

    @Test
    public void theTenthPrintOnTheHomeNetworkBringsTheRatingPromptWhoseRateButtonOpensTheStore() throws Exception {
        File photos = folder.newFolder("Camera");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(photos, "photo1.jpg"));
        System.setProperty("gallery", photos.getPath());
        String at = System.getProperty("eu.dradelio.mfp1.printer.address", "127.0.0.2").replaceAll("\\d+$", "4");
        System.setProperty("printer.at", at); // on the home network: the prompt is never shown on the printer's access point
        // Discovery goes to port 5353 at that same address; stop() puts back the previous
        // endpoint.
        System.setProperty("stubs.mdns", at + ":5353");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit() // nine prints so far
                .putInt("KEY_VOTE_APP_VER_CODE", 1).putInt("KEY_VOTE_PRT_JOB_COUNT", 9).commit();
        home();
        phone.act("open"); // a later start registers for the printer's events, a job's end among them
        until("tv_printer_name", phone.printer.get("name"));
        // Opens the first folder, picks the first photo and swipes the preview to send it.
        phone.act("tap Photo print", "wait 1000", "item lv_folderlist 0", "wait 1500", "item gv_photo_thumbnail 0", "wait 1500",
                "swipe iv_preview -600");
        // Polls up to 60 s for the folder list, which comes back once the job is sent.
        phone.until(() -> phone.topFragment() instanceof FolderListFragment, 60000); // sent, the list comes back
        phone.act("wait 1000", "back"); // the list settled
        // The prompt comes as a dialog with a message view, awaited for up to 30 s.
        phone.until(() -> phone.topDialog() != null && phone.find("message") != null, 30000);
        assertEquals(phone.activity.getString(R.string.five_star_vote_message1), text("message"));
        // Answering Yes leads to a second dialog, whose Rate now button starts the store activity.
        phone.act("dialog Yes", "wait 1000", "dialog Rate now");
        Intent store = shadowOf(phone.activity).getNextStartedActivity();
        // The store is opened through a market URI for the app's own package.
        assertEquals("market://details?id=eu.dradelio.mfp1", store.getDataString());
    }
}
