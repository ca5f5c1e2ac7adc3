/*
 * Runs the printer's network settings screens through the app as a user would, and checks the
 * values the simulated printer stores. Before each test, system properties move the printer to an
 * address whose last octet is 4, and the mDNS stub is pointed at port 5353 there. After each test
 * those properties are put back. home() starts the phone only once, so a test can reopen the app
 * after a setting closes it and still see the printer's changed state. open() walks Settings and
 * Device settings to the chosen item. Most tests save a value and then reopen the screen to check
 * that the value is read back.
 */
package eu.dradelio.mfp1.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;
import eu.dradelio.mfp1.Phone;
import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.ui.fragments.DeviceSettingFragment;
import eu.dradelio.mfp1.ui.fragments.HomeFragment;
import eu.dradelio.mfp1.ui.fragments.NetworkStatusFragment;
import eu.dradelio.mfp1.ui.fragments.WifiSetupFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The printer's network settings, each driven through the app as a user does it. The
 * printer is on the home network (not at its own access point's address), where the app allows
 * the IP, host name and printer name screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkSettingsJobsTest {
    Phone phone = new Phone();
    /**
     * The value stubs.mdns had before the test, so that stop() can put it back or clear it.
     */
    final String mdns = System.getProperty("stubs.mdns");

    @Before
    public void printerOnTheHomeNetwork() {
        String at = System.getProperty("eu.dradelio.mfp1.printer.address", "127.0.0.2").replaceAll("\\d+$", "4");
        System.setProperty("printer.at", at);
        System.setProperty("stubs.mdns", at + ":5353");
    }

    @After
    public void stop() {
        phone.stop();
        System.clearProperty("printer.at");
        // With no earlier value the property is removed, so it does not carry into later tests.
        if (mdns == null) {
            System.clearProperty("stubs.mdns");
        } else {
            System.setProperty("stubs.mdns", mdns);
        }
    }

    /** Opens the app (the first time: the phone too) and reaches Home with the printer found. */
    private void home() throws Exception {
        // The printer is null only before the first start. Later calls reopen the app on the same
        // phone and keep the printer's state.
        if (phone.printer == null) {
            phone.start();
        }
        phone.act("open");
        phone.act("wait 5000");
        phone.act("tap Search");
        // The 16 s wait leaves room for the search to finish before Home is checked.
        phone.act("wait 16000");
        assertTrue(phone.topFragment() instanceof HomeFragment);
    }

    /** Home -> Settings -> Device settings -> the menu item. */
    private void open(String item) throws Exception {
        phone.act("tap iv_setting_btn");
        phone.act("wait 1000");
        phone.act("tap tv_device_setting");
        phone.act("wait 1000");
        phone.act("tap " + item);
        phone.act("wait 1000");
    }

    private String text(String id) {
        // A missing view, or one that is not a TextView, makes the cast or the call throw, which
        // ends the test with an exception.
        return ((TextView) phone.find(id)).getText().toString();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Also the job of the attribute replies: 6154, 2410, 6365 and 636A each reach their place. */
    @Test
    public void networkStatusShowsWhatThePrinterReports() throws Exception {
        home();
        // Signal "Fair" is expected to show the signal_3 drawable, and security 0 the open text.
        phone.act("printer signal Fair", "printer wifi.security 0");
        open("tv_network_status");
        phone.act("wait 1000");
        assertTrue(phone.topFragment() instanceof NetworkStatusFragment);
        assertEquals(phone.printer.get("ip"), text("tv_ip_address"));
        assertEquals(phone.printer.get("mac"), text("tv_mac_address"));
        assertEquals(string(R.string.security_open), text("tv_security_status"));
        // The check compares the resource id the drawable was created from, not the image itself.
        assertEquals(R.drawable.signal_3, shadowOf(((ImageView) phone.find("iv_signal_quality")).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void ipSettingsAreSentAndReadBackAfterTheAppRestarts() throws Exception {
        home();
        open("tv_wifi_setup_title");
        phone.act("tap tv_ip_address", "wait 2000");
        assertEquals(string(R.string.ip_set_auto), text("tv_ip_switch"));
        // Switching to manual fills the fields from the printer's current address, so the fourth
        // field holds its last octet.
        phone.act("tap iv_ip_switch");
        assertEquals(phone.printer.get("ip").split("\\.")[3], text("et_ip4"));
        // an octet over 255 is kept at 255; with mask 255.255.255.0 that is the broadcast address,
        // which the printer does not take: the app's message after its 20 s wait
        phone.act("type et_ip4 300", "type et_sub2 255", "type et_sub3 255");
        assertEquals("255", text("et_ip4"));
        // The 21 s wait outlasts the app's 20 s wait for the printer, so its error message is
        // showing.
        phone.act("tap iv_setting", "dialog OK", "wait 21000");
        assertEquals(string(R.string.settings_error), text("message"));
        // The refused setting leaves the printer's mode at "Enabled".
        assertEquals("Enabled", phone.printer.get("ipmode"));
        // The real last octet is put back, with .254 as the gateway and .53 as the DNS server.
        phone.act("dialog OK", "type et_ip4 " + phone.printer.get("ip").split("\\.")[3], "type et_def4 254", "type et_dns4 53");
        phone.act("tap iv_setting", "dialog OK", "wait 2000");
        assertTrue(phone.activity.isFinishing()); // the app closes once the printer took its new address
        assertEquals("Disabled", phone.printer.get("ipmode"));
        // The mask fields that were left alone, together with the 255s typed into the second and
        // third, give 255.255.255.0.
        assertEquals("255.255.255.0", phone.printer.get("mask"));
        assertEquals("127.0.0.254", phone.printer.get("gateway"));
        assertEquals("127.0.0.53", phone.printer.get("dns"));
        // The app closed itself, so home() reopens it on the same printer to read the saved
        // values.
        home();
        open("tv_wifi_setup_title");
        phone.act("tap tv_ip_address", "wait 2000");
        assertEquals(string(R.string.ip_set_manual), text("tv_ip_switch"));
        assertEquals("255", text("et_sub3"));
        assertEquals("254", text("et_def4"));
        assertEquals("53", text("et_dns4"));
    }

    @Test
    public void ipSettingsWithTheDnsFieldsEmptySendNoDnsServer() throws Exception {
        home();
        // A property set with no value makes the printer report no DNS server.
        phone.act("printer dns"); // the printer reports no DNS server: the app leaves the DNS fields empty
        open("tv_wifi_setup_title");
        phone.act("tap tv_ip_address", "wait 2000", "tap iv_ip_switch", "type et_def4 254");
        assertEquals("", text("et_dns1") + text("et_dns2") + text("et_dns3") + text("et_dns4"));
        phone.act("tap iv_setting", "dialog OK", "wait 2000");
        assertTrue(phone.activity.isFinishing()); // the app closes once the printer took its new address
        assertEquals("Disabled", phone.printer.get("ipmode"));
        assertEquals("255.0.0.0", phone.printer.get("mask"));
        assertEquals("127.0.0.254", phone.printer.get("gateway"));
        // Empty DNS fields are sent as 0.0.0.0.
        assertEquals("0.0.0.0", phone.printer.get("dns"));
    }

    @Test
    public void hostNameProxyAndPrinterNameAreSentAndReadBack() throws Exception {
        home();
        open("tv_wifi_setup_title");
        phone.act("tap tv_host_name", "wait 2000");
        assertEquals(phone.printer.get("hostname"), text("et_hostname"));
        // "type" with no text empties the field. "keys" then enters 1abc, which is refused with
        // the message below.
        phone.act("type et_hostname", "keys et_hostname 1abc", "tap iv_setting");
        assertEquals(string(R.string.host_name_incorrect_first), text("message"));
        phone.act("dialog OK", "type et_hostname", "keys et_hostname office-mfp", "tap iv_setting", "wait 5000");
        assertEquals("office-mfp", phone.printer.get("hostname"));
        assertTrue(phone.topFragment() instanceof WifiSetupFragment);
        phone.act("tap tv_host_name", "wait 2000");
        assertEquals("office-mfp", text("et_hostname"));
        phone.act("back", "wait 500", "tap tv_proxy", "wait 2000", "tap iv_proxy_switch", "type et_pro1 proxy.example",
                "type et_port1 3128", "tap iv_setting", "wait 5000");
        // The printer stores the proxy as its state, the host and the port, separated by commas.
        assertEquals("ENABLED,proxy.example,3128", phone.printer.get("proxy"));
        phone.act("tap tv_proxy", "wait 2000");
        assertEquals(string(R.string.proxy_on), text("tv_proxy_switch"));
        assertEquals("proxy.example", text("et_pro1"));
        assertEquals("3128", text("et_port1"));
        // The printer name screen reuses the et_hostname field.
        phone.act("back", "wait 500", "tap tv_friendly_name", "wait 2000");
        assertEquals(phone.printer.get("name"), text("et_hostname"));
        phone.act("type et_hostname", "keys et_hostname Office Printer", "tap iv_setting", "wait 5000");
        assertEquals("Office Printer", phone.printer.get("name"));
        // the app leaves for Home and finds the printer again, under its new name
        phone.act("wait 16000");
        assertTrue(phone.topFragment() instanceof HomeFragment);
        assertEquals("Office Printer", text("tv_printer_name"));
    }

    @Test
    public void airPrintIsToggledAndReadBack() throws Exception {
        home();
        open("tv_air_title");
        phone.act("wait 1000");
        // AirPrint starts out enabled, so one tap of the switch and a save disable it.
        assertEquals(string(R.string.enable), text("tv_air_print_switch"));
        phone.act("tap iv_air_print_switch", "tap iv_setting_btn", "wait 5000");
        assertEquals("DISABLED", phone.printer.get("airprint"));
        // After saving, the app returns to the Device settings list.
        assertTrue(phone.topFragment() instanceof DeviceSettingFragment);
        phone.act("tap tv_air_title", "wait 2000");
        assertEquals(string(R.string.disable), text("tv_air_print_switch"));
    }

    @Test
    public void cloudPrintRegistersThenEnablesThenUnregisters() throws Exception {
        home();
        open("tv_gcp_title");
        // not registered: the app refuses to enable it
        phone.act("tap tv_gcpmain_enable", "wait 2000", "tap sw_enable", "tap gcp_enable_setup_btn", "wait 1000");
        assertEquals("DISABLED", phone.printer.get("gcp"));
        phone.act("dialog OK", "wait 500", "tap tv_gcpmain_register", "wait 2000", "tap iv_gcp_registration_button", "wait 2000");
        // the app hands the printer's registration page to the browser and closes
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(phone.printer.get("gcp.url"), page.getData().toString());
        assertTrue(phone.activity.isFinishing());
        assertEquals("PENDING", phone.printer.get("gcp.status"));
        // The "browser" step completes the registration on the printer's side, which moves its
        // status from PENDING to REGISTERED.
        phone.act("browser", "wait 1000");
        assertEquals("REGISTERED", phone.printer.get("gcp.status"));
        // The app closed when it handed the page to the browser, so it is reopened on the same
        // printer.
        home();
        open("tv_gcp_title");
        phone.act("tap tv_gcpmain_enable", "wait 2000", "tap sw_enable", "tap gcp_enable_setup_btn", "wait 5000");
        assertEquals("ENABLED", phone.printer.get("gcp"));
        phone.act("tap tv_gcpmain_status", "wait 2000");
        assertEquals("Registered", text("tv_gcpstatus_status_data"));
        assertEquals(phone.printer.get("name"), text("tv_gcpstatus_printername_data"));
        assertEquals(phone.printer.get("gcp.description"), text("tv_gcpstatus_description_data"));
        assertEquals(string(R.string.enable), text("tv_gcpstatus_enable_data"));
        // On a registered printer, the same registration button unregisters it.
        phone.act("back", "wait 500", "tap tv_gcpmain_register", "wait 2000", "tap iv_gcp_registration_button", "wait 5000");
        assertEquals("UNREGISTERED", phone.printer.get("gcp.status"));
        phone.act("tap tv_gcpmain_status", "wait 2000");
        assertEquals("Not registered", text("tv_gcpstatus_status_data"));
    }

    @Test
    public void cloudPrintStatusShowsAnEmptyDescription() throws Exception {
        home();
        // A property set with no value gives an empty description, which is shown as empty text.
        phone.act("printer gcp.description");
        open("tv_gcp_title");
        phone.act("tap tv_gcpmain_status", "wait 2000");
        assertEquals("Not registered", text("tv_gcpstatus_status_data"));
        assertEquals("", text("tv_gcpstatus_description_data"));
    }
}
