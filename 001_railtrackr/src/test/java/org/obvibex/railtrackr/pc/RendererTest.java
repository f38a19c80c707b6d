package org.obvibex.railtrackr.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.obvibex.railtrackr.lib_client.Client;
import org.obvibex.railtrackr.lib_client.Layout;
import org.obvibex.railtrackr.lib_client.TestLayouts;
import org.obvibex.railtrackr.lib_client.Track;
import org.obvibex.railtrackr.lib_client.renderer.Renderer;

class RendererTest {
    private static final int SCROLL_X = 9400;
    private static final int RED = 0xFF4040, CYAN = 0x64FFFF, GREEN = 0x40FF40, WHITE = 0xFFFFFF;

    private final Client client = new Client(TestLayouts.bundled());
    private final Layout layout = client.getLayout();
    private final DrawingTools tools = new DrawingTools(false);
    private final Renderer renderer = new Renderer(tools, client);

    @AfterEach
    void disconnect() {
        client.disconnect();
    }

    private BufferedImage draw() {
        BufferedImage image = new BufferedImage(1550, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = image.createGraphics();
        tools.setGraphics2D(g2d);
        renderer.draw(SCROLL_X, 0, image.getWidth(), image.getHeight(), 1f);
        g2d.dispose();
        return image;
    }

    /** The colour 5 px into the track's own column, halfway down the track. */
    private static int colourOf(BufferedImage image, Track track) {
        return image.getRGB((track.getX() + 1) * 40 - SCROLL_X + 5, 1 + track.getY() * 43 + 5) & 0xFFFFFF;
    }

    private Track track(String id) {
        return layout.getRoute().getTrack("Y1", id);
    }

    @Test
    void drawsOccupiedRedRouteCyanAndTheSelectedTrainGreen() {
        assertEquals(WHITE, colourOf(draw(), track("12")));

        TestLayouts.updateTrain(layout, "1A23", "0012", "0014");
        TestLayouts.setSig(layout, 4, 0b1);
        BufferedImage image = draw();
        assertEquals(RED, colourOf(image, track("12")));
        assertEquals(CYAN, colourOf(image, track("30")));
        assertEquals(WHITE, colourOf(image, track("18")));

        renderer.setSelectedTrain(track("12").getTrain());
        assertEquals(GREEN, colourOf(draw(), track("12")));
        renderer.setSelectedTrain(null);
        assertEquals(RED, colourOf(draw(), track("12")));
    }
}
