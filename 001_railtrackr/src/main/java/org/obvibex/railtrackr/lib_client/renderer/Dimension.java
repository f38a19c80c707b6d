package org.obvibex.railtrackr.lib_client.renderer;

/**
 * Width and height in pixels, as measured or held by an IDrawingTools.
 */
public class Dimension {
    private final int width;
    private final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
