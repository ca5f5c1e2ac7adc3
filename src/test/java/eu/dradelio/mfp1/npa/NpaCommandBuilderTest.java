package eu.dradelio.mfp1.npa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NpaCommandBuilderTest {

    /** Commands 5 (register alerts) and 6 (unregister): the A5 frame's length and count byte match its bytes. */
    @Test
    public void alertFramesCountTheirOwnBytes() {
        for (int command = 5; command <= 6; command++) {
            NpaCommandBuilder builder = new NpaCommandBuilder();
            builder.sendCommand(command, 0);
            byte[] packet = builder.getPacket();
            // 4-byte flag, 4-byte sequence, then A5, length (2 bytes), 50, count, locations, 01 00
            int at = 8;
            assertEquals(0xA5, packet[at] & 0xFF);
            int length = ((packet[at + 1] & 0xFF) << 8) | (packet[at + 2] & 0xFF);
            assertEquals("length of command " + command, packet.length - at - 3, length);
            assertEquals("count of command " + command, packet.length - at - 7, packet[at + 4]);
        }
    }
}
