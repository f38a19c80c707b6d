/*
 * Checks that a capture opened while the directory property is set writes each body as one line of
 * td.log there, newlines becoming spaces.
 */
package org.obvibex.railtrackr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageCaptureTest {
    @Test
    void recordsEachBodyAsOneLineInTheFeedsFile(@TempDir Path dir) throws Exception {
        // Recorded before the property is set, so it must not appear in the file.
        MessageCapture.forFeed("td").record("[1]");
        System.setProperty(MessageCapture.DIR_PROPERTY, dir.toString());
        try {
            MessageCapture capture = MessageCapture.forFeed("td");
            capture.record("[{\"a\":1}]");
            capture.record("[\n2]");
        } finally {
            System.clearProperty(MessageCapture.DIR_PROPERTY);
        }
        assertEquals(List.of("[{\"a\":1}]", "[ 2]"), Files.readAllLines(dir.resolve("td.log")));
    }
}
