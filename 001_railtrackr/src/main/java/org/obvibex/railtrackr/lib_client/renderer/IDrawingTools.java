/*
 * Defines the drawing surface the renderer paints through. Colour, font, rectangles, ovals, text,
 * text measurement and diagonal track segments are left to a subclass, while screen width, height
 * and scale are stored here.
 */
package org.obvibex.railtrackr.lib_client.renderer;

public abstract class IDrawingTools {
    protected float scale = 1f;

    // misc
    protected int width = 1000;
    protected int height = 1000;

    public abstract void setColour(Colour c);

    public abstract void fillRect(int x1, int y1, int x2, int y2);

    public abstract void fillOval(int x1, int y1, int x2, int y2);

    public abstract void drawOval(int x1, int y1, int x2, int y2);

    public abstract void drawString(String string, int x, int y);

    public abstract void setFont(Enum.Font font);

    public abstract Dimension getTextSize(String string);

    public abstract void prepareSurface();

    /**
     * The renderer calls this at the start of each frame; until then the values are 1000 by 1000
     * at scale 1.
     */
    public void setScreenInfo(int w, int h, float s) {
        width = w;
        height = h;
        this.scale = s;
    }

    public Dimension getScreenInfo() {
        return new Dimension(width, height);
    }
    public float getScale() {return scale;}

    public abstract void drawDiagSeg(Enum.DiagSegType dst, int x, int y);
}
