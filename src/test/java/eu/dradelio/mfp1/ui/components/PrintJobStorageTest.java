/*
 * Saves two print jobs through PrintJobStorage.createPrintJob and checks that loadPrintJobs
 * returns them in creation order. Each loaded job must have the same folder, title, data file,
 * image and thumbnail lists and seven settings, and each listed image must exist as a file.
 * deletePrintJobFiles must then report success and leave nothing to load.
 */
package eu.dradelio.mfp1.ui.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.dradelio.mfp1.ui.MainActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A job saved as PrintJob.addTasks saves it loads back as PrintJobRegistry loads it. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobStorageTest {

    @Test
    public void savedJobsLoadBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        AppState.setMainActivity(activity);
        // Clearing first keeps jobs left by an earlier run out of the loaded count of two.
        PrintJobStorage.deletePrintJobFiles(activity);
        ArrayList<String> photos = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File photo = new File(activity.getCacheDir(), "photo" + i + ".jpg");
            // Widths 320 and 321 make the two photos differ; the images are black, as a new
            // BufferedImage is.
            ImageIO.write(new BufferedImage(320 + i, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
            photos.add(photo.getPath());
        }
        PrintJob2 first = PrintJobStorage.createPrintJob(photos, new JobOptions(2, 5, 3, 1, 1, 2, 1));
        // a second job, even in the same second, gets its own folder and loads after the first
        PrintJob2 second = PrintJobStorage.createPrintJob(new ArrayList<>(photos.subList(1, 2)),
                new JobOptions(1, 0, 0, 0, 0, 0, 0));

        ArrayList<PrintJob2> loaded = PrintJobStorage.loadPrintJobs(activity);
        assertEquals(2, loaded.size());
        for (PrintJob2[] pair : new PrintJob2[][] {{first, loaded.get(0)}, {second, loaded.get(1)}}) {
            PrintJob2 saved = pair[0];
            PrintJob2 job = pair[1];
            assertEquals(saved.getJobFolder(), job.getJobFolder());
            assertEquals(saved.getTitle(), job.getTitle());
            assertEquals(saved.getDataFilePath(), job.getDataFilePath());
            assertEquals(saved.getImages(), job.getImages());
            assertEquals(saved.getThumbnails(), job.getThumbnails());
            for (String path : job.getImages()) {
                assertTrue(path, new File(path).isFile());
            }
            assertArrayEquals(options(saved.getSettings()), options(job.getSettings()));
        }
        assertEquals(Arrays.asList(2, 1), Arrays.asList(first.getImages().size(), second.getImages().size()));
        assertTrue(PrintJobStorage.deletePrintJobFiles(activity));
        assertEquals(0, PrintJobStorage.loadPrintJobs(activity).size());
    }

    /**
     * Flattens the seven settings in getter order so saved and loaded options compare as one
     * array.
     */
    static int[] options(JobOptions o) {
        return new int[] {o.getCopies(), o.getPaperSizeIndex(), o.getPaperTypeIndex(), o.getQuality(), o.getColor(),
                o.getDuplexMode(), o.getPageOrder()};
    }
}
