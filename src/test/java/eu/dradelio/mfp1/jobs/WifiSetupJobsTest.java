/*
 * Robolectric tests of the app's Wi-Fi paths: the location permission on first run, easy setup
 * with its alignment print and scan, choosing or typing a router network for the printer, WPS, the
 * printer's Wi-Fi button, and the direct connect time. start() boots the simulated phone, works
 * out the printer's access point name into ap and applies any setup commands; firstRun(),
 * homeWithPrinter(), wifiSetup() and networkList() then walk the shared route to the screen under
 * test. Outcomes are read from the top fragment, dialog texts compared with the app's own string
 * resources, the printer's stored values and the phone's current SSID.
 */
package eu.dradelio.mfp1.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import eu.dradelio.mfp1.Phone;
import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.fragments.DirectConnectSettingFragment;
import eu.dradelio.mfp1.ui.fragments.EasySetupPrintFragment;
import eu.dradelio.mfp1.ui.fragments.EasySetupScanFragment;
import eu.dradelio.mfp1.ui.fragments.EasySetupSkipFragment;
import eu.dradelio.mfp1.ui.fragments.EasySetupWifiFragment;
import eu.dradelio.mfp1.ui.fragments.HelpFragment;
import eu.dradelio.mfp1.ui.fragments.HomeFragment;
import eu.dradelio.mfp1.ui.fragments.HowToConnectFragment;
import eu.dradelio.mfp1.ui.fragments.PrivacyPolicyDetailFragment;
import eu.dradelio.mfp1.ui.fragments.PrivacyPolicyFragment;
import eu.dradelio.mfp1.ui.fragments.SsidChangeFragment;
import eu.dradelio.mfp1.ui.fragments.SsidListFragment;
import eu.dradelio.mfp1.ui.fragments.SsidOtherFragment;
import eu.dradelio.mfp1.ui.fragments.SsidSetFragment;
import eu.dradelio.mfp1.ui.fragments.WifiButtonFragment;
import eu.dradelio.mfp1.ui.fragments.WpsFragment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiSetupJobsTest {
    Phone phone = new Phone();
    String ap; // the printer's own access point

    @After
    public void stop() {
        phone.stop();
    }

    private void start(String... before) throws Exception {
        phone.start();
        // The access point name is the model, a dash and the last four characters of the serial: a
        // serial ending in 5678 gives model-5678.
        ap = phone.printer.get("model") + "-" + phone.printer.get("serial").substring(phone.printer.get("serial").length() - 4);
        // The before commands run right after start, so printer and phone state can be set before
        // the app opens.
        phone.act(before);
    }

    /** The first run: Search, then the screen the code routes to. */
    private void firstRun(Class<?> screen) throws Exception {
        phone.act("open", "wait 5000", "tap Search");
        // Polls by type, since the first run branches on printer and network state and the screen
        // it reaches differs per test.
        phone.until(() -> screen.isInstance(phone.topFragment()), 30000);
    }

    private void homeWithPrinter() throws Exception {
        // Home must show the printer's own name, not just be on top, so discovery has finished;
        // the name is the receiver of equals because text can return null.
        phone.until(() -> phone.topFragment() instanceof HomeFragment && phone.printer.get("name").equals(text("tv_printer_name")), 60000);
    }

    /** Home -> Settings -> Device settings -> Wi-Fi setup, then the item: a tap Home ignores while busy is tapped again. */
    private void wifiSetup(String item) throws Exception {
        for (String step : new String[] {"iv_setting_btn SettingMain", "rl_device_setting DeviceSetting", "ll_wifi_setup WifiSetup"}) {
            // Each entry pairs the view to tap with the prefix of the fragment it should open.
            String[] s = step.split(" ");
            // Taps until that fragment is on top, asserting before each tap that fewer than 20
            // were made: at most 20 tries, about 10 s with the 500 ms waits.
            for (int t = 0; !phone.topFragment().getClass().getSimpleName().equals(s[1] + "Fragment"); t++) {
                assertTrue(step, t < 20);
                phone.act("tap " + s[0], "wait 500");
            }
        }
        phone.act("tap " + item, "wait 300");
    }

    /** The list of networks, from the Wi-Fi setup. */
    private void networkList() throws Exception {
        wifiSetup("ll_network_and_pass");
        // The list counts as ready once a row's tv_ssid_name view exists.
        phone.until(() -> phone.find("tv_ssid_name") != null, 20000);
    }

    private String text(String id) {
        View v = phone.find(id);
        // Null, not empty, when the view is missing; callers put the expected string on the left
        // of equals.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    private String string(int id) {
        return phone.activity.getString(id);
    }

    private String phoneSsid() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Android gives a UTF-8 SSID in double quotes, so the quotes are stripped to compare with
        // plain names.
        return wifi.getConnectionInfo().getSSID().replace("\"", "");
    }

    private void printerOn(String ssid, String security, String password) {
        assertEquals(ssid, phone.printer.get("wifi.ssid"));
        assertEquals(security, phone.printer.get("wifi.security"));
        assertEquals(password, phone.printer.get("wifi.password"));
    }

    @Test
    public void firstRunAsksForLocationThenFindsThePrinter() throws Exception {
        // Coarse location is refused and location is off before the app opens; the permission
        // prompt is then answered no.
        start("permission off ACCESS_COARSE_LOCATION", "location off", "open", "wait 5000", "tap Search", "permission no");
        assertEquals(string(R.string.req_pms_location_msg), text("message")); // the refused permission: the app's own message
        // After granting, the app asks for location services by starting the system location
        // settings, seen here as the recorded intent.
        phone.act("dialog OK", "tap Search", "permission yes", "wait 300");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(phone.activity).peekNextStartedActivityForResult().intent.getAction());
        // Turning location on and leaving that screen returns to the app, where a new search must
        // reach Home.
        phone.act("location on", "leave", "tap Search");
        homeWithPrinter();
    }

    @Test
    public void easySetupPrintsAndScansTheAlignmentPageAndTheCancelAtThePrinterEndsIt() throws Exception {
        start("printer setupdone NO");
        firstRun(EasySetupPrintFragment.class);
        phone.act("tap iv_easysetup_next");
        phone.until(() -> phone.topFragment() instanceof EasySetupScanFragment, 10000);
        // The first next prints one alignment page, which the printer counts.
        assertEquals("1", phone.printer.get("printed"));
        phone.act("tap iv_easysetup_next");
        phone.until(() -> phone.topFragment() instanceof SsidListFragment, 15000);
        assertEquals("YES", phone.printer.get("aligned"));
        // A cancel from the printer's own button shows the app's cancel dialog; confirming it
        // closes the activity.
        phone.act("printer button cancel", "wait 1000");
        assertEquals(string(R.string.easy_setup_cancel_title), text("title"));
        phone.act("dialog OK", "wait 1000");
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void anEmptyCartridgeStopsTheAlignmentAndSkipGoesOnToTheNetworks() throws Exception {
        // The ink given here makes the alignment step raise the bkInk error dialog; skipping leads
        // through the skip screen to the network list with nothing printed.
        start("printer setupdone NO", "printer ink 0 70");
        firstRun(EasySetupPrintFragment.class);
        phone.act("wait 1000", "tap iv_easysetup_next");
        phone.until(() -> string(R.string.easysetup_alert_bkInk_error_title).equals(text("errorTitle")), 5000);
        phone.act("dialog OK", "tap iv_easysetup_skip", "wait 300");
        assertTrue(phone.topFragment() instanceof EasySetupSkipFragment);
        assertEquals(string(R.string.easysetup_alignment_skip), text("easysetup_skip_text1"));
        phone.act("tap iv_bt_ok", "wait 300");
        assertTrue(phone.topFragment() instanceof SsidListFragment);
        assertEquals("0", phone.printer.get("printed"));
    }

    @Test
    public void easySetupMovesThePrinterAndThePhoneFromThePrintersNetworkToTheRouter() throws Exception {
        easySetupToTheNetworkList();
        // The printer's access point row, found by its text, must show the connected status, since
        // the phone joined it before the run.
        assertEquals(string(R.string.network_connecte), ((TextView) ((View) phone.find(ap).getParent()).findViewById(R.id.tv_connect_status)).getText().toString());
        phone.act("tap HomeNetwork", "wait 300");
        assertTrue(phone.topFragment() instanceof SsidSetFragment);
        assertEquals("homepassword", text("et_network_password")); // from the printer's list
        phone.act("tap iv_bt_hint", "wait 300");
        assertTrue(phone.topFragment() instanceof HelpFragment);
        // The password is typed again after coming back from help; Enter on the field submits it
        // and opens the privacy policy.
        phone.act("tap tv_backbtn", "wait 300", "type et_network_password homepassword", "enter et_network_password", "wait 300");
        assertTrue(phone.topFragment() instanceof PrivacyPolicyFragment);
        phone.act("tap tv_privacy_link", "wait 300");
        assertTrue(phone.topFragment() instanceof PrivacyPolicyDetailFragment);
        phone.act("tap tv_backbtn", "wait 300", "tap iv_done", "wait 1000");
        assertTrue(phone.topFragment() instanceof SsidChangeFragment);
        homeWithPrinter();
        // The printer's stored SSID, security value and password must match the router's.
        printerOn("HomeNetwork", "4", "homepassword");
        assertEquals("HomeNetwork", phoneSsid());
    }

    @Test
    public void consentLeftOffStaysOffWhenThePrinterNeverAnswersTheDone() throws Exception {
        easySetupToTheNetworkList();
        phone.act("tap HomeNetwork", "wait 300", "type et_network_password homepassword", "enter et_network_password", "wait 300");
        assertTrue(phone.topFragment() instanceof PrivacyPolicyFragment);
        phone.act("tap cb_check_box", "printer stop", "tap iv_done"); // no reply: the app's 20 s wait runs out
        // 40 s covers the app's 20 s wait and the cancel dialog that follows it.
        phone.until(() -> string(R.string.easy_setup_cancel_title).equals(text("title")), 40000);
        assertFalse(SettingsManager2.getInstance().getBoolean(48)); // consent (48) as the user left it
    }

    private void easySetupToTheNetworkList() throws Exception {
        start("printer setupdone NO", "printer wifi.ssid", "printer wifi.password");
        // The phone joins the printer's access point before the app opens, so the network list
        // shows that row as connected.
        phone.act("wifi join " + ap);
        firstRun(EasySetupPrintFragment.class);
        // Skips the alignment at once and confirms the skip screen to reach the network list.
        phone.act("tap iv_easysetup_skip", "wait 300", "tap iv_bt_ok");
        phone.until(() -> phone.find("HomeNetwork") != null, 20000);
    }

    @Test
    public void aNetworkEnteredByHandIsCheckedThenSentToThePrinter() throws Exception {
        start("printer wifi.ssid", "printer wifi.password");
        firstRun(HomeFragment.class);
        homeWithPrinter();
        networkList();
        phone.act("tap iv_manual", "wait 300");
        assertTrue(phone.topFragment() instanceof SsidOtherFragment);
        // Enter with the SSID field still empty must be refused with a message.
        phone.act("enter et_network_ssid", "wait 200");
        assertEquals(string(R.string.easy_setup_ssid_no_select_ssid_msg), text("message")); // an empty SSID
        // Spinner item 1 with a 4-character key and item 3 with a 2-character key each fail a
        // length check; only the 12-character homepassword gets through.
        phone.act("dialog OK", "type et_network_ssid HomeNetwork", "item sequrty_spinner 1", "type et_network_password abcd", "enter et_network_password");
        assertEquals(string(R.string.easy_setup_pass_error_msg1), text("message")); // a WEP key of 4 characters
        phone.act("dialog OK", "item sequrty_spinner 3", "type et_network_password ab", "enter et_network_password");
        assertEquals(string(R.string.easy_setup_pass_error_msg2), text("message")); // a WPA key of 2 characters
        phone.act("dialog OK", "type et_network_password homepassword", "enter et_network_password", "wait 300");
        assertTrue(phone.topFragment() instanceof SsidChangeFragment);
        homeWithPrinter();
        printerOn("HomeNetwork", "4", "homepassword");
    }

    @Test
    public void aWpaKeyOf64CharactersThatAreNotHexPairsIsRefused() throws Exception {
        start("wifi in CafeNetwork cafepassword"); // the phone's scan offers WPA2 and open networks, no WEP
        firstRun(HomeFragment.class);
        homeWithPrinter();
        networkList();
        // 32 repeats of the two-character "+a" give the 64 characters the test name refers to.
        phone.act("tap CafeNetwork", "wait 300", "type et_network_password " + "+a".repeat(32), "enter et_network_password");
        assertEquals(string(R.string.easy_setup_pass_error_msg2), text("message")); // "+a" parses as hex, but is no hex pair
    }

    @Test
    public void wpsPutsThePrinterOnTheRouterAndTheAppFindsItThere() throws Exception {
        start("printer wifi.ssid", "printer wifi.password");
        firstRun(HomeFragment.class);
        homeWithPrinter();
        networkList();
        phone.act("tap iv_wps", "wait 300");
        assertTrue(phone.topFragment() instanceof WpsFragment);
        phone.act("tap iv_find_router");
        // WPS must move the printer to HomeNetwork within 5 s of iv_find_router; the phone must
        // then be on it too.
        phone.until(() -> "HomeNetwork".equals(phone.printer.get("wifi.ssid")), 5000);
        printerOn("HomeNetwork", "4", "homepassword");
        homeWithPrinter();
        assertEquals("HomeNetwork", phoneSsid());
    }

    @Test
    public void theWifiButtonScreenWaitsForThePrintersNetworkThenHomeFindsThePrinter() throws Exception {
        start();
        firstRun(HomeFragment.class);
        homeWithPrinter();
        networkList();
        phone.act("wifi out " + ap, "tap HomeNetwork", "wait 3000"); // the phone's own network: the Wi-Fi button way
        assertTrue(phone.topFragment() instanceof WifiButtonFragment);
        phone.act("wifi in " + ap); // the button at the printer: its network is on the air
        homeWithPrinter();
    }

    @Test
    public void backOnTheWifiButtonScreenKeepsThePrinterHomeFindsNext() throws Exception {
        start();
        firstRun(HomeFragment.class);
        homeWithPrinter();
        networkList();
        phone.act("wifi out " + ap, "tap HomeNetwork");
        phone.until(() -> phone.topFragment() instanceof WifiButtonFragment, 4000);
        phone.act("back", "tap fl_research_btn"); // Back within the 5 s the screen waits before it searches
        phone.until(() -> phone.activity.getPrinterCount() == 1, 4000); // Home's search finds the printer
        phone.act("wait 6000"); // past the end of the screen's 5 s wait, before Home's next discovery round
        // Still one after both waits: the button screen's delayed search, left by Back, must not
        // add a second entry.
        assertEquals(1, phone.activity.getPrinterCount());
    }

    @Test
    public void wifiSettingsFromEasySetupThenTheDirectConnectTime() throws Exception {
        start();
        // This launch leads the app to put the phone on the printer's access point, which the poll
        // below waits for.
        phone.act("open NFC", "wait 5000", "tap Search");
        phone.until(() -> ap.equals(phoneSsid()), 30000); // the app put the phone on the printer's network
        phone.act("wait 2000", "wifi join HomeNetwork homepassword"); // while the app checks it stays there, the phone goes back to its router
        phone.until(() -> phone.topFragment() instanceof EasySetupWifiFragment, 20000);
        phone.act("tap iv_easysetup_ok", "wait 300");
        // The easy setup Wi-Fi screen's OK opens the system Wi-Fi settings, seen as the recorded
        // intent.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(phone.activity).peekNextStartedActivityForResult().intent.getAction());
        // Joining the access point by hand and leaving settings returns to the app, which must
        // then reach Home with the printer.
        phone.act("wifi join " + ap, "leave");
        homeWithPrinter();
        wifiSetup("ll_direct_connect_time");
        // 1.2 s lets the direct connect screen come up and show the printer's value, 10 minutes
        // here.
        phone.act("wait 1200");
        assertTrue(phone.topFragment() instanceof DirectConnectSettingFragment);
        assertEquals("10 minutes", text("tv_time_value"));
        // Choosing 60 minutes and tapping iv_setting must store 60 on the printer.
        phone.act("tap ll_time", "dialog 60 minutes", "tap iv_setting", "wait 1500");
        assertEquals("60", phone.printer.get("directtime"));
    }

    @Test
    public void aWpsThatLeavesNoPrinterLeadsToHowToConnect() throws Exception {
        start();
        firstRun(HomeFragment.class);
        homeWithPrinter();
        networkList();
        // The printer stops just after WPS starts, so it is never found; 120 s lets the app's
        // search run out into the not-found message.
        phone.act("tap iv_wps", "wait 300", "tap iv_find_router", "wait 500", "printer stop");
        phone.until(() -> string(R.string.howtoconnect_notfound_msg).equals(text("message")), 120000);
        // The dialog button is named by the app's own next string, so it matches whatever text the
        // resources hold.
        phone.act("dialog " + string(R.string.next), "wait 300");
        assertTrue(phone.topFragment() instanceof HowToConnectFragment);
        phone.act("tap iv_ok", "wait 300");
        // The how-to-connect OK opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(phone.activity).peekNextStartedActivity().getAction());
        // With the printer back and the phone on its access point, cancel leaves the guide and the
        // research button searches again.
        phone.act("printer start", "wifi join " + ap, "leave", "tap iv_cancel", "wait 300", "tap fl_research_btn");
        homeWithPrinter();
    }
}
