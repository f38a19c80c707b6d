package org.obvibex.railtrackr.server;

import jakarta.json.JsonObject;

import java.lang.invoke.MethodHandles;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the entries of a TD feed array into typed train step and signal byte
 * values. Entirely independent of the servlet container, JMS, and the
 * database.
 */
final class TdParser {

    private static final Logger              LOGGER           = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * The declaration order matters. parseEntry checks the keys in this order, so an entry holding
     * several of them is handled only as the first one found.
     */
    private enum MsgType { CA, CB, CC, SF, SG, SH }

    /** The kind of message represented by a parsed feed entry. */
    enum EntryKind { TRAIN, SIGNAL, UNKNOWN }

    /** Receives the typed values parsed out of a feed entry. */
    interface Handler {
        void onTrainStep(TrainStep step);

        void onSignalByte(SignalByte signalByte);
    }

    private TdParser() {
        // not instantiable
    }

    /**
     * Parse a single feed entry, delivering any values to {@code handler}.
     *
     * @param entry   a single element of the TD feed array
     * @param handler receives the parsed values
     * @return what kind of message the entry held
     */
    static EntryKind parseEntry(final JsonObject entry, final Handler handler) {
        for (final MsgType type : MsgType.values()) {
            final String key = type.name() + "_MSG";
            if (entry.containsKey(key)) {
                // SF, SG and SH are signal messages. The remaining types are train steps.
                if (type == MsgType.SF || type == MsgType.SG || type == MsgType.SH) {
                    parseSignalMessage(entry.getJsonObject(key), type, handler);
                    return EntryKind.SIGNAL;
                }
                parseTrainMessage(entry.getJsonObject(key), type, handler);
                return EntryKind.TRAIN;
            }
        }
        return EntryKind.UNKNOWN;
    }

    private static void parseTrainMessage(final JsonObject msg, final MsgType type,
            final Handler handler) {
        final String areaId = msg.getString("area_id");

        if (!WATCHED_AREA_IDS.contains(areaId)) {
            LOGGER.trace("Ignored 'C' message from areaID: {}", areaId);
            return;
        }

        final String  time       = msg.getString("time");
        final String  descr      = msg.getString("descr");
        // A time that is not a number throws NumberFormatException, which the listener catches for
        // each entry.
        final long    timestampMs = Long.parseLong(time);

        // "del" fills whichever side the message lacks: CB reads no "to" and CC reads no "from".
        // CA reads both.
        String from = "del";
        String to = "del";
        if (type != MsgType.CB) {
            to = msg.getString("to");
        }
        if (type != MsgType.CC) {
            from = msg.getString("from");
        }

        // These steps are dropped without calling the handler, but parseEntry still returns TRAIN
        // for them.
        if (to.equals("CLCK")  ||  to.equals("DATE")) {
            return;
        }

        handler.onTrainStep(new TrainStep(descr, areaId, from, to, timestampMs));
    }

    private static void parseSignalMessage(final JsonObject msg,
            final MsgType type, final Handler handler) {
        final String areaId  = msg.getString("area_id");

        if (!WATCHED_AREA_IDS.contains(areaId)) {
            LOGGER.trace("Ignored 'S' message from areaID: {}", areaId);
            return;
        }

        LOGGER.debug("SF_MSG: {}", msg);

        final String time        = msg.getString("time");
        final long   timestampMs = Long.parseLong(time);
        // The address is hex, e.g. "1A" becomes 26.
        final int    addr        = Integer.parseInt(msg.getString("address"),16);
        final String dataString  = msg.getString("data");

        if (type == MsgType.SF) {
            // SF data is a single hex byte, e.g. "0F" becomes 15.
            final int data = Integer.parseInt(msg.getString("data"),16);
            handler.onSignalByte(new SignalByte(areaId, addr, data, timestampMs));
        } else {
            // SG/SH carry four data bytes for consecutive addresses
            final int[] data = new int[4];
            for (int j = 0; j < 4; j++) {
                // Two hex digits per byte, e.g. "01020304" gives 1, 2, 3, 4 for addr to addr+3.
                // All four are parsed before any is delivered, so a bad or short string delivers
                // none.
                data[j] = Integer.parseInt(dataString.substring(2 * j, 2 * (j + 1)), 16);
            }
            for (int j = 0; j < 4; j++) {
                handler.onSignalByte(new SignalByte(areaId, addr + j, data[j],
                        timestampMs));
            }
        }
    }

/** Area ids whose TD feed entries are kept. */
private static final Set<String> WATCHED_AREA_IDS = Set.of(
        "T1", "T2", "T3", "Y1", "Y2", "Y3", "YA", "YB", "MO", "AL", "TW", "DR", "PB", "EA", "EB", "EC", "ED",
        "EE");

}
