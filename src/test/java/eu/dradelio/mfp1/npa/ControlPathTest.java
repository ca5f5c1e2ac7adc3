package eu.dradelio.mfp1.npa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlPathTest {

    @Test
    public void pathsAndIdsMapBothWays() {
        for (int id = 1; id <= 9; id++) {
            String path = new ControlPath(id, null).resolvePath();
            assertEquals(id, ControlPath.pathToId(path));
        }
        assertEquals(0, ControlPath.pathToId("/device/status"));
        assertNull(new ControlPath(10, null).resolvePath());
    }
}
