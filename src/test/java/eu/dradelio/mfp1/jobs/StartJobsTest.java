/*
 * Robolectric tests of the app's first launch: the setup screen, a search that lands on Home
 * showing the printer's name, and recovery after the printer stops answering. Each step is a
 * Phone.act command, mostly with fixed waits.
 */
package eu.dradelio.mfp1.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import eu.dradelio.mfp1.Phone;
import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.ui.fragments.HomeFragment;
import eu.dradelio.mfp1.ui.fragments.SetupFragment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {
    Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void firstRunSetsUpThePrinterAndShowsItOnHome() throws Exception {
        phone.start();
        phone.act("open");
        phone.act("wait 5000");
        assertTrue(phone.topFragment() instanceof SetupFragment);
        phone.act("tap Search");
        phone.act("wait 16000");
        assertTrue(phone.topFragment() instanceof HomeFragment);
        assertEquals(phone.printer.get("name"), ((TextView) phone.find("tv_printer_name")).getText().toString());
    }

    @Test
    public void aStoppedPrinterBringsTheCommunicationErrorAndSearchFindsItAgain() throws Exception {
        // Reuses the first test as setup, so this one begins on Home with the printer found.
        firstRunSetsUpThePrinterAndShowsItOnHome();
        phone.act("printer stop"); // five failed pings, 5 s apart
        phone.until(() -> phone.find("errorOkBtn") != null, 60000); // the dialog, its OK shown
        assertEquals("Communication error", ((TextView) phone.topDialog().findViewById(R.id.errorTitle)).getText().toString());
        phone.act("tap errorOkBtn", "wait 1000");
        assertNull(phone.topDialog());
        // Once the printer is back, the research button runs a new search; 20 s lets it find the
        // printer.
        phone.act("printer start", "tap fl_research_btn", "wait 20000");
        assertEquals(phone.printer.get("name"), ((TextView) phone.find("tv_printer_name")).getText().toString());
    }
}
