package eu.dradelio.mfp1.npa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.JobOptions;
import eu.dradelio.mfp1.ui.components.JpegDivider;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The job options reach the print stream, with the builder driven in PrintJob's order. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobBuilderTest {

    @Test
    public void chosenOptionsAppearInTheStream() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        AppState.setMainActivity(activity);
        SettingsManager2.getOrCreateInstance(activity);
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        BufferedImage image = new BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 600, 900);
        ImageIO.write(image, "jpg", photo);

        // copies 3; size 3 -> list entry 4, "2L" (5x7 in); type 4 -> matte photo, media code 220;
        // quality 3 -> DRAFT (300 dpi) for the default model table 1
        JobOptions options = new JobOptions(3, 3, 4, 3, 0, 0, 0);
        JpegDivider divider = new JpegDivider();
        divider.setMaxBytes(3916800);
        divider.setPrinterInfo(new JobOptions(options));
        PrintJobBuilder builder = new PrintJobBuilder(activity);
        builder.a(new JobOptions(options));
        builder.a("2026/01/02 03:04:05");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.writeBytes(builder.a().getBytes(StandardCharsets.UTF_8));
        stream.writeBytes(builder.c());
        assertTrue(divider.divide(photo.getPath(), 0) > 0);
        builder.a(divider);
        stream.writeBytes(builder.d());
        stream.writeBytes(builder.a(0));
        stream.writeBytes(Files.readAllBytes(new File(divider.getPath(0)).toPath()));
        stream.writeBytes(builder.e());
        stream.writeBytes(builder.f());
        stream.writeBytes(builder.b().getBytes(StandardCharsets.UTF_8));
        String text = new String(stream.toByteArray(), StandardCharsets.ISO_8859_1);

        assertTrue(text, text.contains("@PJL SET JOBNAME=\"2026/01/02 03:04:05\"\n"));
        assertTrue(text, text.contains("@PJL SET PRINTQUALITY=DRAFT\n@"));
        assertTrue(text, text.contains("@PJL SET RESOLUTION=300\n"));
        // PCL XL: resolution 300x300 (little endian) before BeginSession (0x41)
        assertTrue(text, text.contains("HP-PCL XL;2;1;"));
        assertTrue(text, text.contains("\u00D1\u002C\u0001\u002C\u0001\u0041"));
        // page setup: media type code, copies, the media name "2L", then BeginPage (0x43)
        assertTrue(text, text.contains("\u00C0\u00DC\u00C1\u0003\u0000\u00022L\u0043"));
        // the page's block size is that of the JPEG slice that follows it
        int slice = (int) new File(divider.getPath(0)).length();
        assertTrue(text.contains("\u00FA" + new String(new byte[] {(byte) slice, (byte) (slice >> 8),
                (byte) (slice >> 16), (byte) (slice >> 24)}, StandardCharsets.ISO_8859_1) + "\u00FF\u00D8"));
        // EndPage with the copy count, then EndSession and the closing PJL
        assertArrayEquals(new byte[] {(byte) 0xC1, 3, 0, 0x44}, builder.e());
        assertTrue(text, text.endsWith("\u0049\u0042@PJL LPORTROTATE\n"));
    }
}
