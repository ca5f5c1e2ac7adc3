/*
 * Drives the app as a user would against a simulated printer, through the Phone harness. Each test
 * uses home() to start the phone with a printer model and reach Home with that printer selected.
 * It then walks the settings menus with go() or utility() and checks both what the screen shows
 * and the state the printer recorded, read through phone.printer.get. go() taps and re-checks the
 * top fragment's class name until the wanted screen is on top. stop() runs after every test, so
 * each test begins with its own phone.
 */
package eu.dradelio.mfp1.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import eu.dradelio.mfp1.Phone;
import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.fragments.CleanPrintheadFragment;
import eu.dradelio.mfp1.ui.fragments.EasySetupScanFragment;
import eu.dradelio.mfp1.ui.fragments.PrinterUtilityFragment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Printer maintenance and the device settings menus, each driven through the app as a
 * user does it. The printer is a V65DP, the model for which the utility menu lists every screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaintenanceJobsTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets its own Phone
     * and simulated printer.
     */
    Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    /** The first run finds the printer; with alerts, a search on Home selects it again, which registers for its alerts. */
    private void home(String model, boolean alerts) throws Exception {
        phone.start();
        // The model is set before "open" so that the search on the first run finds a printer of
        // that model.
        phone.act("printer model " + model, "open", "wait 5000", "tap Search");
        phone.until(() -> "Selected printer".equals(text("tv_selectprinter")), 30000);
        if (alerts) {
            phone.act("tap fl_research_btn", "wait 1000");
            phone.until(() -> "Selected printer".equals(text("tv_selectprinter")), 30000);
        }
    }

    /** Home -> Settings -> Device settings -> Printer utilities -> the item. */
    private void utility(String item) throws Exception {
        // Each step stops only when the named screen is on top, so calling this from any of these
        // screens still ends on Printer utilities.
        go("iv_setting_btn SettingMain", "rl_device_setting DeviceSetting", "ll_utility PrinterUtility");
        phone.act("tap " + item, "wait 1500");
    }

    /** Each step "VIEW SCREEN" (VIEW back: the Back key) leads to the screen SCREEN; a tap Home ignores while busy is tapped again. */
    private void go(String... steps) throws Exception {
        for (String step : steps) {
            String[] s = step.split(" ");
            // The step "ll_utility PrinterUtility" taps ll_utility until the top fragment's simple
            // name equals "PrinterUtilityFragment". If that screen is already on top, nothing is
            // tapped.
            for (int t = 0; !phone.topFragment().getClass().getSimpleName().equals(s[1] + "Fragment"); t++) {
                // The step fails after 20 tries, which is about 10 s of 500 ms waits, and its own
                // text is the failure message.
                assertTrue(step, t < 20);
                // The word "back" sends the Back key; any other word is the id or label to tap.
                phone.act(s[0].equals("back") ? "back" : "tap " + s[0], "wait 500");
            }
        }
    }

    private String text(String id) {
        View v = phone.find(id);
        // A missing view, or one that is not a TextView, gives null, so asserts compare against
        // null instead of throwing.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    @Test
    public void sleepTimeIsReadClampedAndSet() throws Exception {
        home("V65DP", false);
        utility("ll_device_sleep_time");
        // The V65DP printer starts out reporting 5.
        assertEquals("5", text("et_sleep_time"));
        phone.act("type et_sleep_time 300");
        // The field keeps values between 1 and 120: 300 becomes 120 here and 0 becomes 1 below.
        assertEquals("120", text("et_sleep_time"));
        phone.act("type et_sleep_time 0");
        assertEquals("1", text("et_sleep_time"));
        phone.act("type et_sleep_time 15", "tap iv_setting_btn", "wait 1500");
        // The value is only sent when iv_setting_btn is tapped; typing alone does not change the
        // printer.
        assertEquals("15", phone.printer.get("sleep"));
        // About 4 s after saving, the app goes back to the utility list by itself.
        phone.act("wait 4000");
        assertTrue(phone.topFragment() instanceof PrinterUtilityFragment);
    }

    @Test
    public void headCleaningChecksInkRunsResumesAndCancels() throws Exception {
        home("V65DP", true);
        // Both cartridges are empty, so starting a cleaning shows the ink error and the printer
        // stays IDLE.
        phone.act("printer ink 0 0");
        utility("ll_clean_print_head");
        phone.act("tap iv_setting_btn", "wait 1000");
        assertEquals(phone.activity.getString(R.string.clean_printhead_title), text("errorTitle")); // the ink error
        assertEquals("IDLE", phone.printer.get("status"));
        // With ink at 80 and 70 the cleaning starts, and the printer raises alert 1 1 5 while it
        // runs.
        phone.act("tap errorOkBtn", "printer ink 80 70", "tap iv_setting_btn", "wait 800", "printer alert 1 1 5", "wait 1000");
        phone.act("tap bt_err_search_btn", "wait 800", "printer clearalert 1 1 5"); // OK: resume
        phone.until(() -> phone.topFragment() instanceof PrinterUtilityFragment, 8000);
        // A finished cleaning took 1 from each cartridge: 80 to 79 and 70 to 69.
        assertEquals("79 69", phone.printer.get("ink"));
        phone.act("tap ll_clean_print_head", "wait 500", "tap iv_setting_btn", "wait 800", "printer alert 1 1 5", "wait 1000");
        // Cancelling in the alert dialog stops this cleaning: no ink is used, no dialog is left
        // and the cleaning screen stays on top.
        phone.act("tap bt_err_exit_btn", "wait 1000", "printer clearalert 1 1 5", "wait 3500"); // Cancel
        assertTrue(phone.topFragment() instanceof CleanPrintheadFragment);
        assertNull(phone.topDialog());
        assertEquals("79 69", phone.printer.get("ink"));
    }

    @Test
    public void alignmentPrintIsCanceledThenPrintsAndGoesOnToTheScan() throws Exception {
        home("V65DP", true);
        utility("ll_cartridge_setup");
        // The alignment print is cancelled from the alert dialog while it is printing.
        phone.act("tap iv_setting_btn", "wait 700", "printer alert 1 1 5", "wait 1000", "tap bt_err_exit_btn", "wait 1500");
        assertNotNull(phone.find("iv_setting_btn")); // the start button is back
        assertEquals("0", phone.printer.get("printed"));
        // The earlier alert is cleared first, then the print is started again and meets a new
        // alert.
        phone.act("printer clearalert 1 1 5", "wait 300", "tap iv_setting_btn", "wait 700", "printer alert 1 1 5", "wait 1000");
        phone.act("tap bt_err_search_btn", "wait 500", "printer clearalert 1 1 5");
        // Once the alignment page is done, the app moves on to the scan screen of easy setup.
        phone.until(() -> phone.topFragment() instanceof EasySetupScanFragment, 8000);
        assertEquals("1", phone.printer.get("printed"));
    }

    @Test
    public void reportPrintsResumesAndIsCanceledByBack() throws Exception {
        home("V65DP", true);
        phone.act("printer ink 0 50"); // one cartridge empty: only both empty stop a report
        utility("ll_print_reports");
        // With one cartridge still at 50, the report prints without a dialog and the app returns
        // to the list.
        phone.act("tap iv_setting_btn");
        phone.until(() -> phone.topFragment() instanceof PrinterUtilityFragment, 8000);
        assertEquals("1", phone.printer.get("printed"));
        phone.act("tap ll_print_reports", "wait 500", "tap iv_setting_btn", "wait 700", "printer alert 1 1 5", "wait 1000");
        phone.act("tap bt_err_search_btn", "wait 800", "printer clearalert 1 1 5");
        phone.until(() -> phone.topFragment() instanceof PrinterUtilityFragment, 8000);
        assertEquals("2", phone.printer.get("printed"));
        // The back button while the report is printing cancels it: the count stays at 2 and the
        // printer is IDLE again.
        phone.act("tap ll_print_reports", "wait 500", "tap iv_setting_btn", "wait 700", "tap tv_backbtn", "wait 3000");
        assertEquals("IDLE", phone.printer.get("status"));
        assertEquals("2", phone.printer.get("printed"));
    }

    @Test
    public void inkDryWaitPaperWarningsAndMobilePaperAreSet() throws Exception {
        home("V65DP", false);
        utility("ll_ink_drywait_time");
        phone.act("type et_drywait_time 30");
        // The dry-wait field keeps values up to 20, so 30 becomes 20.
        assertEquals("20", text("et_drywait_time"));
        phone.act("type et_drywait_time 12", "tap iv_setting_btn", "wait 1500");
        assertEquals("12", phone.printer.get("inkdry"));
        // Only the mismatch switch is tapped before saving, and the printer then has detection
        // ENABLED and mismatch DISABLED.
        phone.act("wait 4000", "tap ll_paper_warning", "wait 1500", "tap iv_paper_mismatch_sw", "tap iv_setting_btn", "wait 1500");
        assertEquals("ENABLED DISABLED", phone.printer.get("paperdetect") + " " + phone.printer.get("papermismatch"));
        // Items are picked by their position in the select dialog's list: 15 for the size, then 1
        // for the type.
        phone.act("wait 4000", "tap ll_paper_setup", "wait 1500", "tap ll_paper_size", "wait 300", "item select_dialog_listview 15");
        phone.act("tap ll_paper_type", "wait 300", "item select_dialog_listview 1", "tap iv_setting_btn", "wait 1500");
        String letter = phone.activity.getString(R.string.paper_letter);
        assertEquals(letter, text("tv_paper_size_value")); // a size, under the size
        // The printer stores the paper as the size's string, a comma and the quoted type, so item
        // 15 came out as Letter and item 1 as GLOSSY_PAPER.
        assertEquals(letter + ",\"GLOSSY_PAPER\"", phone.printer.get("paper"));
    }

    @Test
    public void factoryDefaultRestoresThePrinterAndTheAppForgetsIt() throws Exception {
        home("V65DP", false);
        SettingsManager2 settings = SettingsManager2.getInstance();
        assertNotNull(settings.getString(23)); // the network the first run joined: later starts go Home
        phone.act("printer sleep 30");
        utility("ll_restore_factory_default");
        // Cancel in the confirmation dialog leaves the sleep time at 30.
        phone.act("tap iv_setting_btn", "wait 300", "dialog Cancel", "wait 1000");
        assertEquals("30", phone.printer.get("sleep"));
        phone.act("tap iv_setting_btn", "wait 300", "dialog Restore", "wait 1500");
        // Restoring brings sleep back to 5, the value a fresh V65DP reports in the sleep-time
        // test.
        assertEquals("5", phone.printer.get("sleep"));
        phone.act("dialog OK", "wait 500");
        // After the OK the activity finishes, and both saved keys are cleared.
        assertTrue(phone.activity.isFinishing());
        assertNull(settings.getString(23)); // the next start is a first run again
        assertNull(settings.getString(24));
    }

    @Test
    public void firmwareIsUpdatedToTheLatest() throws Exception {
        home("V65DP", false);
        go("iv_setting_btn SettingMain", "rl_device_setting DeviceSetting", "ll_update Fwupdate");
        phone.act("wait 1500");
        // The printer runs 1.0.0 and offers 1.1.0.
        assertEquals("1.0.0 1.1.0", text("tv_fwupdate_nowversion_data") + " " + text("tv_fwupdate_latestversion_data"));
        phone.act("tap iv_update_btn", "wait 300", "tap iv_fwupdate_start_btn");
        phone.until(() -> "1.1.0".equals(phone.printer.get("fw.version")), 8000);
        // Once the printer reports the new version, confirming the dialog closes the app.
        phone.act("dialog OK", "wait 300");
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void settingsMenusOpenEachScreenAndBackReturns() throws Exception {
        home("V65DP", false);
        go("iv_setting_btn SettingMain");
        // Every item is opened and left again with Back, ending on Home. go() fails on the first
        // screen that is not reached within its tries.
        String[] steps = {"rl_print_setting PrintSetting", "back SettingMain", "rl_scan_setting ScanSettingMain",
            "ll_scan_document_setting ScanDocumentSetting", "back ScanSettingMain", "ll_scan_photo_setting ScanPhotoSetting",
            "back ScanSettingMain", "back SettingMain", "rl_device_setting DeviceSetting", "ll_network_status NetworkStatus",
            "back DeviceSetting", "ll_wifi_setup WifiSetup", "back DeviceSetting", "ll_gcp GcpSetting", "back DeviceSetting",
            "ll_airprint AirPrintSetting", "back DeviceSetting", "ll_update Fwupdate", "back DeviceSetting",
            "ll_utility PrinterUtility", "ll_device_sleep_time DeviceSleepTime", "back PrinterUtility",
            "ll_clean_print_head CleanPrinthead", "back PrinterUtility", "ll_cartridge_setup CartridgeSetup", "back PrinterUtility",
            "ll_print_reports PrintReport", "back PrinterUtility", "ll_paper_setup MobilePaperSetting", "back PrinterUtility",
            "ll_paper_warning PaperWarningSetup", "back PrinterUtility", "ll_ink_drywait_time InkDryWaitSetting", "back PrinterUtility",
            "ll_restore_factory_default FactoryDefault", "back PrinterUtility", "back DeviceSetting", "back SettingMain", "back Home"};
        go(steps);
    }

    @Test
    public void menusListOnlyTheScreensOfTheModel() throws Exception {
        // The V55EP's utility list has neither the paper warning item nor the ink dry-wait item.
        home("V55EP", false);
        go("iv_setting_btn SettingMain", "rl_device_setting DeviceSetting", "ll_utility PrinterUtility");
        assertNull(phone.find("ll_paper_warning"));
        assertNull(phone.find("ll_ink_drywait_time"));
        go("back DeviceSetting", "back SettingMain", "back Home");
        // After the model changes to V55 and the printer is searched for again, Settings has no
        // Device settings entry at all.
        phone.act("printer model V55", "tap fl_research_btn", "wait 1000");
        phone.until(() -> "Selected printer".equals(text("tv_selectprinter")), 30000);
        go("iv_setting_btn SettingMain");
        assertNull(phone.find("rl_device_setting"));
    }
}
