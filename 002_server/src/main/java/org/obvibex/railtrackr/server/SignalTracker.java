package org.obvibex.railtrackr.server;

import java.lang.invoke.MethodHandles;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the last observed data byte for each signalling channel and derives
 * which individual signal aspect bits have changed.
 *
 * <p>Entirely independent of the servlet container, JMS, and the database.
 */
final class SignalTracker {

    /**
     * The tracker keeps no state except this map.
     */
    private static final Logger               LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final Map<String, Integer>        lastData;

    /**
     * Create a tracker seeded with the last-known data byte for each channel.
     *
     * @param initial  map from area/address channel to its last data byte;
     *                 used directly and updated as messages arrive
     */
    SignalTracker(final Map<String, Integer> initial) {
        // The caller's map is stored as is, not copied, so every update here also changes that
        // map.
        lastData = initial;
    }

    /** Number of channels currently being tracked. */
    int size() {
        return lastData.size();
    }

    /**
     * Update the tracker with a new S-msg and return the per-bit change array.
     *
     * @param signalByte the raw signal message from the feed
     * @return an 8-element array where index i is 1 or 0 if bit i changed, or
     *         -1 if it did not change
     */
    int[] update(final SignalByte signalByte) {
        final String areaId = signalByte.areaId();
        final int    addr   = signalByte.addr();
        final int    data   = signalByte.data();

        final String area_addr = areaId + "-" + addr;
        int[] valueDiff = {-1, -1, -1, -1, -1, -1, -1, -1};
        // A channel seen for the first time has no earlier byte, so all eight entries stay -1 and
        // only its byte is stored.
        if (lastData.containsKey(area_addr)) {
            final int dataPrev = lastData.get(area_addr);
            for (int b = 0; b < 8; b++) {
                // For example, previous 0x05 (00000101) and new 0x04 (00000100) differ only in bit
                // 0, giving valueDiff[0] = 0 and -1 everywhere else.
                if ((dataPrev >> b & 1) != (data >> b & 1)) {
                    valueDiff[b] = data >> b & 1;
                    LOGGER.trace("S-Msg - areaId: {}, addr: {}, bit: {}, orig: {},"
                                + " new: {}", areaId, addr, b, dataPrev, data);
                }
            }
        }
        // The byte is stored only after the comparison, so the next message for this channel is
        // compared against this one.
        lastData.put(area_addr, data);
        return valueDiff;
    }
}
