/*
 * Consumes TD feed messages, each a JSON array of entries. Every entry is handed to TdParser,
 * whose callbacks queue database messages and collect changes into a single ClientUpdate. That
 * update is broadcast once, after the whole array has been processed. SignalTracker state persists
 * across messages and is seeded from the database, so after a restart the first byte seen on a
 * channel is still compared against the stored one.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TDlistener implements MessageListener {
    private static final Logger                   LOGGER        = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Keeps the previous data byte per channel between calls to onMessage; handleSignalByte
     * mutates it on every signal entry.
     */
    private final SignalTracker                   signalTracker;

    private final DBHandler                       dbHandler;

    private final Broadcaster                     broadcaster;

    private final MessageCapture                  capture       = MessageCapture.forFeed("td");

    TDlistener(final DBHandler dbHandler, final Broadcaster broadcaster) {
        this.dbHandler = dbHandler;
        this.broadcaster = broadcaster;
        // Seed the tracker with the last-known signal bytes from the database.
        signalTracker = new SignalTracker(this.dbHandler.getSignals());
        LOGGER.info("Signals loaded from db: {}", signalTracker.size());
    }

    public void onMessage(final Message msg) {
        String body;
        try {
            body = msg.getBody(String.class);
            if (body == null) {
                LOGGER.warn("Discarding TD message with no text body");
                return;
            }
            // Recorded before parsing, so bodies that later fail JSON parsing are still captured.
            capture.record(body);
            final JsonReader reader = Json.createReader(new StringReader(body));
            // Throws JsonException when the body is not a JSON array; that case is caught below
            // and the whole message is dropped.
            final JsonArray jsonArray = reader.readArray();

            int sMsgCounter = 0;
            int cMsgCounter = 0;
            // One update per JMS message, so clients get a single broadcast per batch rather than
            // one per entry.
            final ClientUpdate update = new ClientUpdate();
            final TdParser.Handler handler = new TdParser.Handler() {
                @Override
                public void onTrainStep(final TrainStep step) {
                    handleTrainStep(step, update);
                }

                @Override
                public void onSignalByte(final SignalByte signalByte) {
                    handleSignalByte(signalByte, update);
                }
            };
            for (final JsonValue jsonValue : jsonArray) {
                try {
                    // An entry that is not a JSON object, or that lacks an expected field, throws
                    // here and only that entry is skipped. Entries from unwatched areas still
                    // return TRAIN or SIGNAL, so the counters include them.
                    final TdParser.EntryKind kind = TdParser.parseEntry(jsonValue.asJsonObject(),
                            handler);
                    if (kind == TdParser.EntryKind.TRAIN) {
                        cMsgCounter++;
                    } else if (kind == TdParser.EntryKind.SIGNAL) {
                        sMsgCounter++;
                    }
                } catch (final RuntimeException ex) {
                    LOGGER.warn("Skipping malformed TD message: {}", jsonValue, ex);
                }
            }
            LOGGER.debug("C-msg: {}, S-msg: {}", cMsgCounter, sMsgCounter);

            // Only entries that reached a handler add to the update, so a batch of filtered
            // entries broadcasts nothing.
            if (!update.isEmpty()) {
                broadcaster.broadcast(update.toJson());
            }
        } catch (final JsonException e) {
            LOGGER.warn("Discarding unparseable TD message", e);
        } catch (final JMSException e) {
            // This shouldn't happen on a message we received
            throw new RuntimeException(e);
        }
    }

    private void handleTrainStep(final TrainStep step, final ClientUpdate update) {
        final String toc_name = dbHandler.getTOC(step.descr());
        update.addTrainStep(step, toc_name);
        // Queue cmsg in database update queue
        dbHandler.queueDBmsg(new Cmsg(step.descr(), step.areaId(), step.from(), step.to(),
                new Timestamp(step.timestampMs())));
        LOGGER.trace("Cmsg — time: {} : seconds: {},   areaId: {}   from: {}   to: {}"
                + "   headcode: {}   toc: {}", new Timestamp(step.timestampMs()), step.timestampMs(),
                step.areaId(), step.from(), step.to(), step.descr(), toc_name);
    }

    private void handleSignalByte(final SignalByte signalByte, final ClientUpdate update) {
        // The tracker must be updated before the Smsg is built, because it yields the bit diff the
        // message logs. For example, previous byte 0x05 and new byte 0x04 give valueDiff[0] = 0
        // with the rest -1. The stored byte changes even if the later database write fails.
        final int[] valueDiff = signalTracker.update(signalByte);
        dbHandler.queueDBmsg(new Smsg(signalByte.addr(), signalByte.areaId(), signalByte.data(),
                valueDiff, new Timestamp(signalByte.timestampMs())));
        update.addSignalByte(signalByte);
    }
}
