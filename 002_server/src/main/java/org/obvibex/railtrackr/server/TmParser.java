package org.obvibex.railtrackr.server;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.Optional;
import java.util.Set;

/**
 * Parses a TM (movement) feed entry into a {@link Movement}. Entirely
 * independent of the servlet container, JMS, and the database.
 */
final class TmParser {

    private TmParser() {
        // not instantiable
    }

    /**
     * Parse a TM feed entry.
     *
     * @param entry a single element of the TM feed array
     * @return the movement, or empty if a required field is missing or the
     *         entry concerns an area we do not watch
     */
    static Optional<Movement> parseMovement(final JsonValue entry) {
        // An entry that is not an object, or has no "body", throws here. The listener catches this
        // per entry.
        final JsonObject body = entry.asJsonObject().getJsonObject("body");
        if (!(body.containsKey("loc_stanox") && body.containsKey("actual_timestamp")
                && body.containsKey("train_id") && body.containsKey("toc_id"))) {
            return Optional.empty();
        }
        final int loc_stanox = Integer.parseInt(body.getString("loc_stanox"));
        // Integer division keeps the thousands, e.g. stanox 12345 becomes area code 12.
        final int areacode = loc_stanox / 1000;
        if (!WATCHED_AREA_CODES.contains(areacode)) {
            return Optional.empty();
        }
        final String time = body.getString("actual_timestamp");
        // Takes characters 2 to 5, e.g. "XY1A23ZZ" becomes "1A23". An id shorter than six
        // characters throws.
        final String descr = body.getString("train_id").substring(2, 6);
        final int tocId = Integer.parseInt(body.getString("toc_id"));
        return Optional.of(new Movement(descr, tocId, Long.parseLong(time)));
    }

    /** Numeric area codes whose movements we process. */
    private static final Set<Integer> WATCHED_AREA_CODES = Set.of(4, 12, 13, 14, 15, 16);
}
