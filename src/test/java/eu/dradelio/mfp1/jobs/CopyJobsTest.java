/*
 * Drives the Copy screen through Phone and reads back what phone.printer recorded: its
 * printed-page counter, the settings string of the last copy and its copy lock. Each test must
 * call openCopy first, since it starts the phone and gets through setup's printer search. Every
 * check polls with phone.until for up to 10 s rather than sleeping a fixed time.
 */
package eu.dradelio.mfp1.jobs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;
import eu.dradelio.mfp1.Phone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CopyJobsTest {
    Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void copiesRunWithTheChosenSettingsAndACancelUnlocksThePrinter() throws Exception {
        openCopy();
        phone.act("type et_copies_edit 2", "tap set2", "tap tv_copy_q_start");
        // Two copies raise the printer's counter from 0 to 2; the wait also needs the progress
        // dialog gone before the next taps.
        phone.until(() -> "2".equals(phone.printer.get("printed")) && phone.topDialog() == null, 10000);
        assertEquals("All 2,MONO,TEXT_GRAPHICS,LETTER,PLAIN,2,100,ONE,NO", phone.printer.get("copy.settings"));

        phone.act("tap set1", "tap set3", "tap ll_copy_quality", "tap Photo", "tap ll_copy_paper_size", "tap A4 (210 x 297 mm)",
                "tap ll_copy_paper_type", "tap Glossy photo paper", "slide sb_copy_brightness 4",
                "tap ll_copy_resize", "tap Custom", "type et_resize 150", "tap tv_copy_start");
        // The second run keeps the count of 2, so the counter goes from 2 to 4.
        phone.until(() -> "4".equals(phone.printer.get("printed")) && phone.topDialog() == null, 10000);
        assertEquals("All 2,COLOR,PHOTO,A4,GLOSSY_PAPER,0,150,ONE,NO", phone.printer.get("copy.settings"));
        // The lock reads empty once the job has ended, and only then does the next block start a
        // new copy.
        phone.until(() -> "".equals(phone.printer.get("copylock")), 10000); // the end unlocks

        // two pages per side: the next page is included (69), then the copy is cancelled (61)
        phone.act("tap ll_page_per_side", "tap 2 pages per side, portrait", "tap tv_copy_start");
        phone.until(() -> message().startsWith("Place the next page"), 10000);
        phone.act("dialog Include");
        phone.until(() -> message().equals("Place the second page on the scanner glass."), 10000);
        phone.act("dialog Cancel");
        phone.until(() -> message().equals("Copying was canceled."), 10000);
        // A cancel after the first page releases the lock just as a finished job does, and nothing
        // more is printed.
        assertEquals("", phone.printer.get("copylock"));
        assertEquals("4", phone.printer.get("printed"));
    }

    @Test
    public void aBusyOrErroringPrinterGetsTheAppsBusyMessage() throws Exception {
        openCopy();
        // Setting the panel button makes the printer busy with its own copy, which it counts as
        // one printed page once done.
        phone.printer.set("button", "copy"); // someone copies at the panel
        phone.act("tap tv_copy_q_start");
        phone.until(() -> message().equals("The printer is busy. See the printer panel."), 10000);
        phone.act("dialog OK");
        // After OK the panel copy finishes and the counter reaches 1.
        phone.until(() -> "1".equals(phone.printer.get("printed")), 10000);

        // With an alert raised, the app refuses the copy with the same busy message, leaves the
        // lock free and prints nothing, so the count stays 1.
        phone.printer.set("alert", "1", "2", "3", "Paper jam");
        phone.act("tap tv_copy_q_start");
        phone.until(() -> message().equals("The printer is busy. See the printer panel."), 10000);
        phone.until(() -> "".equals(phone.printer.get("copylock")), 10000);
        assertEquals("1", phone.printer.get("printed"));
    }

    private void openCopy() throws Exception {
        phone.start();
        // The waits give setup and the printer search time to finish before Copy is tapped.
        phone.act("open", "wait 5000", "tap Search", "wait 16000", "tap Copy", "wait 500");
    }

    private String message() {
        // Empty when no dialog is open or it has no TextView with id message, so polls can compare
        // the result without null checks.
        View v = phone.topDialog() == null ? null : phone.find("message");
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }
}
