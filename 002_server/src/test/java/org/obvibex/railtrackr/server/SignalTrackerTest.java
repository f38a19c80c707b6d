/*
 * Checks per-bit change reporting: -1 marks an unchanged bit, otherwise the bit's new value.
 */
package org.obvibex.railtrackr.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class SignalTrackerTest {
    @Test
    void firstSightingGivesNoChangesThenOnlyChangedBits() {
        SignalTracker tracker = new SignalTracker(new HashMap<>());
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1, -1},
                tracker.update(new SignalByte("Y1", 4, 0x05, 1)));
        // 0x05 to 0x86 clears bit 0 and sets bits 1 and 7; bit 2 stays set.
        assertArrayEquals(new int[] {0, 1, -1, -1, -1, -1, -1, 1},
                tracker.update(new SignalByte("Y1", 4, 0x86, 2)));
    }
}
