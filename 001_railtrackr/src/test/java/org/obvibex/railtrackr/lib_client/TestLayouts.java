package org.obvibex.railtrackr.lib_client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;

/**
 * Test helper: the bundled layout's config, and the package-private state updates that the
 * Receiver makes, for tests outside this package.
 */
public final class TestLayouts {
    private TestLayouts() {
    }

    public static LayoutConfig bundled() {
        return new LayoutConfig(resource("tracks/Y1"), resource("signals/Y1"), resource("routes/Y1"),
                resource("labels"));
    }

    private static String resource(String name) {
        try (InputStream in = TestLayouts.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void updateTrain(Layout layout, String descr, String from, String to) {
        layout.getTrains().updateTrain(descr, "Y1", from, to, "Demo Trains", new DateTime());
    }

    public static void setSig(Layout layout, int addr, int data) {
        layout.getSignals().setSig("Y1", addr, data);
    }
}
