/*
 * Consumes TM feed messages, each a JSON array of movement entries. Each entry is handed to
 * TmParser. Entries that parse into a Movement are queued to the database as Mvmt messages.
 * Nothing is broadcast to clients. Entries are handled one at a time, so one bad entry is logged
 * and skipped without losing the rest of the batch.
 */
package org.obvibex.railtrackr.server;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.lang.invoke.MethodHandles;
import java.sql.Timestamp;
import java.util.Optional;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TMlistener implements MessageListener {
    private final static Logger LOGGER   = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final DBHandler     dbHandler;

    private final MessageCapture capture = MessageCapture.forFeed("tm");

    TMlistener(final DBHandler dbHandler) {
        this.dbHandler = dbHandler;
    }

    /**
     * Returns true only when a movement was queued. An empty result covers missing fields and
     * stations outside the watched area codes. For example, loc_stanox 12345 gives area code 12,
     * which is watched.
     */
    private boolean queueMovement(final JsonValue js_arr_val) {
        final Optional<Movement> parsed = TmParser.parseMovement(js_arr_val);
        if (parsed.isEmpty()) {
            return false;
        }
        final Movement movement = parsed.get();
        dbHandler.queueDBmsg(new Mvmt(movement.descr(), movement.tocId(), 
                new Timestamp(movement.timestampMs())));
        // The Joda Instant is built only to give the log line a readable time.
        LOGGER.trace("Mvmt — time: {} headcode: {}   TocId: {}",
                new Instant(movement.timestampMs()),movement.descr(),movement.tocId());
        return true;
    }

    public void onMessage(final Message msg) {
        String body;
        try {
            body = msg.getBody(String.class);
            if (body == null) {
                LOGGER.warn("Discarding TM message with no text body");
                return;
            }
            capture.record(body);
            final JsonReader js_msg = Json.createReader(new StringReader(body));
            final JsonArray js_arr = js_msg.readArray();

            // parse the items in the received JsonArray
            int mvmtCounter = 0;
            // An entry without an object body throws inside the parser and falls to the catch
            // below.
            for (final JsonValue js_arr_val : js_arr) {
                try {
                    if (queueMovement(js_arr_val)) {
                        mvmtCounter++;
                    }
                } catch (final RuntimeException ex) {
                    // One malformed entry must not derail the whole batch.
                    LOGGER.warn("Skipping malformed TM message: {}", js_arr_val, ex);
                }
            }
            // Skips the debug line for batches in which no entry was queued.
            if (mvmtCounter > 0) {
                LOGGER.debug("Mvmt: {}", mvmtCounter);
            }
        } catch (final JsonException ex) {
            LOGGER.warn("Discarding unparseable TM message", ex);
        } catch (final JMSException ex) {
            // This shouldn't happen on a message we recieved
            throw new RuntimeException(ex);
        }
    }
}
