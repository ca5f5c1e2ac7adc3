package eu.dradelio.mfp1.npa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import eu.dradelio.mfp1.ui.MainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Discovered model strings to the model ids the app switches on, and the access points direct mode looks for. */
@RunWith(RobolectricTestRunner.class)
public class ConnectModelTest {

    @Test
    public void modelStringsMapToKnownModels() {
        ConnectModel models = ConnectModel.getInstance();
        // the stand-in printer announces MDNSNAME=[V55EP]; MdnsSearcher strips the brackets
        assertEquals(1, models.getModelId("V55EP"));
        assertEquals(0, models.getModelId("V55"));
        assertEquals(9, models.getModelId("V65DP"));
        assertEquals(-1, models.getModelId("X100"));
        assertEquals(-1, models.getModelId(""));
        assertEquals(-1, models.getModelId(null));
        // every id handed out is one MainActivity.Printer knows (nsdCallback adds only ids != -1)
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        for (ConnectModel.ConnectEntry entry : models.getEntries()) {
            int id = models.getModelId(entry.getSsid());
            assertNotNull(entry.getSsid(), activity.new Printer("p", "127.0.0.2", id, "x").getModelSuffix());
        }
    }

    @Test
    public void accessPointsAreFoundByTheirSsids() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("HomeNet"), scan("\"MFP-v65dp-0042\""), scan("Cafe")));
        ArrayList<String> filters = new ArrayList<>();
        for (ConnectModel.ConnectEntry entry : ConnectModel.getInstance().getEntries()) {
            filters.add(entry.getSsid());
        }
        // SearchPrinter.searchSsid passes the entries' SSIDs to this scan
        assertEquals(Arrays.asList("MFP-v65dp-0042"), WifiNetwork.getInstance(context).scanForSsids(context, filters));
    }

    static ScanResult scan(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }
}
