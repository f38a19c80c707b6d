/*
 * Checks that a train movement at a watched stanox gives a Movement, and that an unwatched stanox
 * or a missing toc_id gives none.
 */
package org.obvibex.railtrackr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;

import java.io.StringReader;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class TmParserTest {
    private static Optional<Movement> parse(String body) {
        // Wraps the given fields under a body key, as the parser reads them from there.
        return TmParser.parseMovement(Json.createReader(
                new StringReader(("{'body':" + body + "}").replace('\'', '"'))).readObject());
    }

    @Test
    void watchedStanoxGivesTheDescrCutFromTrainId() {
        // 1A23 is characters three to six of train_id 121A23MX17.
        assertEquals(Optional.of(new Movement("1A23", 61, 1700000000000L)), parse(
                "{'loc_stanox':'12345','actual_timestamp':'1700000000000','train_id':'121A23MX17','toc_id':'61'}"));
    }

    @Test
    void unwatchedStanoxAndMissingFieldsGiveNothing() {
        assertTrue(parse("{'loc_stanox':'87000','actual_timestamp':'1','train_id':'121A23MX17','toc_id':'61'}")
                .isEmpty());
        assertTrue(parse("{'loc_stanox':'12345','actual_timestamp':'1','train_id':'121A23MX17'}").isEmpty());
    }
}
