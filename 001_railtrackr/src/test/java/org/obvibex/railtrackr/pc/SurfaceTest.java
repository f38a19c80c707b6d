package org.obvibex.railtrackr.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SurfaceTest {
    private final Surface surface = new Surface();

    /** Runs the key's binding the way Swing does for the focused surface. */
    private int press(int modifiers, int keyCode) throws Exception {
        KeyEvent event = new KeyEvent(surface, KeyEvent.KEY_PRESSED, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
        KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(event);
        SwingUtilities.notifyAction(surface.getActionMap().get(surface.getInputMap().get(stroke)), stroke, event,
                surface, event.getModifiers());
        Field scrollX = Surface.class.getDeclaredField("scrollX");
        scrollX.setAccessible(true);
        return scrollX.getInt(surface);
    }

    @Test
    void arrowKeysScrollTenAndWithCtrlAHundred() throws Exception {
        assertEquals(9410, press(0, KeyEvent.VK_RIGHT));
        assertEquals(9510, press(InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_RIGHT));
        assertEquals(9410, press(InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_LEFT));
    }

    @Test
    void endBringsTheLayoutsRightEndIntoView() throws Exception {
        surface.setSize(1550, 800);
        surface.paintComponent(new BufferedImage(1550, 800, BufferedImage.TYPE_INT_RGB).createGraphics());
        // 49 columns are in view at scale 0.75, so the last track (x 260) stands near the right edge.
        assertEquals((260 - 49 + 4) * 40, press(0, KeyEvent.VK_END));
    }
}
