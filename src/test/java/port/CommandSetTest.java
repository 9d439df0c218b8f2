/*
 * Each test looks up a Command of a fresh CommandSet by its request values and hands it a reply.
 * receive tells whether the reply was taken, and a taken reply lands in a field of the set.
 */
package port;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The handlers of the CommandSet$1 table decode their replies into CommandSet's fields. */
class CommandSetTest {

    private final CommandSet set = new CommandSet();

    /**
     * Compares request arrays element by element. orElseThrow fails the test when no command of
     * the set has that request.
     */
    private Command find(int... request) {
        return set.commands.stream().filter(c -> Arrays.equals(c.request, request)).findFirst().orElseThrow();
    }

    @Test
    void aReplyIsDecodedIntoTheFields() {
        // The two values after the reply code form 0x05DC, which is 5 × 256 + 220 = 1500.
        assertTrue(find(0x3D).receive(new int[]{0x66, 0x05, 0xDC}));
        assertEquals(1500, set.pressure);
        assertTrue(find(0x10).receive(new int[]{0x70, 'V', '4', '.', '1', 'B', 0x13}));
        assertEquals("V4.1B", set.firmwareVersion);
    }

    @Test
    void aSharedReplyCodeGoesWhereItsRequestSays() {
        int[] reply = new int[22];
        reply[0] = 0x64;
        reply[2] = 0x13;
        reply[21] = 0x13;
        // The 22-value reply has 0x13 at positions 2 and 21. For request index 3, oscBuffer[20]
        // must take the 0x13 while oscBuffer[0] stays 0.
        assertTrue(find(0x54, 3).receive(reply));
        assertEquals(0x13, set.oscBuffer[20]);
        assertEquals(0, set.oscBuffer[0]);
    }

    @Test
    void aRefusalOrAForeignReplyIsNotTaken() {
        Command pressure = find(0x3D);
        assertFalse(find(0x32).receive(new int[]{0x1F}));
        assertFalse(pressure.receive(new int[]{0x66, 0x05, 0xDC, 0x13}));
        assertFalse(find(0x57, 0x61).receive(new int[]{0x72, 0x71, 0x00, 0x10, 0x13}));
        assertArrayEquals(new int[]{0, 0}, pressure.data);
        assertEquals(0, set.drvDuty);
    }
}
