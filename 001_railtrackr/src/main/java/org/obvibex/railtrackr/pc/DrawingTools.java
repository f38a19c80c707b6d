/*
 * Renders a railway diagram through the abstract IDrawingTools operations by forwarding each one
 * to a Java2D Graphics2D. The owner must pass in a Graphics2D with setGraphics2D before any
 * drawing call, and then call prepareSurface once per frame before drawing. Colour, font and
 * stroke set on that Graphics2D carry over from call to call, so each shape is drawn with whatever
 * was set last. Diagonal segments are not computed on the fly: fixed polygon templates are built
 * once in the constructor and copied to each drawing position.
 */
package org.obvibex.railtrackr.pc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.Map;

import org.obvibex.railtrackr.lib_client.renderer.Colour;
import org.obvibex.railtrackr.lib_client.renderer.Dimension;
import org.obvibex.railtrackr.lib_client.renderer.Enum;
import org.obvibex.railtrackr.lib_client.renderer.Enum.DiagSegType;
import org.obvibex.railtrackr.lib_client.renderer.IDrawingTools;

public class DrawingTools extends IDrawingTools {
    private Graphics2D g2d;
    private boolean antialiasing;

    /**
     * Holds one polygon template per diagonal segment direction, relative to a local origin; only
     * UR, UL, DL and DR get entries, so any other key gives null.
     */
    private final Map<DiagSegType, Polygon> points = new HashMap<>();

    DrawingTools(boolean antialiasing){
        this.antialiasing = antialiasing;

        createPointPolygons();
    }

    public void setColour(Colour c) {
        g2d.setColor(new java.awt.Color(c.red, c.green, c.blue));
    }
    public void fillRect(int x,  int y, int width, int height) {
        g2d.fillRect(x, y, width, height);
    }
    public void fillOval(int x,  int y, int width, int height) {
        g2d.fillOval(x, y, width, height);
    }
    public void drawOval(int x,  int y, int width, int height) {
        g2d.drawOval(x, y, width, height);
    }
    public void drawString(String str, int x,  int y) {
        g2d.drawString(str, x, y);
    }

    public void setFont(Enum.Font fontType) {
        Font font;
        switch (fontType) {
            case SIGNAL -> font = new Font("Monospaced", Font.PLAIN, 12);
            case POINT_NAME -> font = new Font("Monospaced", Font.PLAIN, 12);
            // Dividing by scale cancels the scale applied in prepareSurface, so overlay text stays
            // near 15 on screen: at scale 1.5 the size is 10, which draws as 15 pixels.
            case OVERLAY -> font = new Font("Monospaced", Font.PLAIN, (int)(15.0F/scale));
            case LABEL -> font = new Font("SansSerif", Font.PLAIN, 35);
            default -> font = new Font("Monospaced", Font.PLAIN, 12);
        }
        g2d.setFont(font);
    }

    public Dimension getTextSize(String str) {
        // The width and height come from the current font, so they depend on the last setFont
        // call.
        FontMetrics metrics = g2d.getFontMetrics(g2d.getFont());
        return new Dimension(metrics.stringWidth(str), metrics.getHeight());
    }

    /* This is called to format the buffer for the start of the drawing process */
    public void prepareSurface() {
        /* re-scale */
        g2d.scale(scale, scale);

        // The scale call composes with the existing transform, so calling this twice on one
        // Graphics2D scales by scale squared.
        g2d.setStroke(new BasicStroke(1));

        RenderingHints rh = new RenderingHints(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The antialiasing flag is only read here, so setAntialiasing takes effect at the next
        // prepareSurface.
        if (antialiasing) {
            rh.put(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON); }
        else {
            rh.put(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
        }
        rh.put(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        g2d.setRenderingHints(rh);

        /* clear background */
        g2d.fillRect(0, 0, (int)(width / scale), (int)(height / scale));

        // White for normal layout drawing
        g2d.setColor(new java.awt.Color(255, 255, 255));
    }

    public void drawDiagSeg(DiagSegType type, int x, int y) {
        Polygon template = points.get(type);
        // A new Polygon is built so that translate moves only this copy and the shared template
        // keeps its origin.
        Polygon poly = new Polygon(template.xpoints, template.ypoints, template.npoints);

        poly.translate(x, y);
        g2d.fillPolygon(poly);
    }

    public void setAntialiasing(boolean aa) {
        antialiasing = aa;
    }

    /**
     * Must be called before any drawing method; until then g2d is null and each one throws
     * NullPointerException.
     */
    void setGraphics2D(Graphics2D g2d) {
        this.g2d = g2d;
    }

    private void createPointPolygons() {
        points.clear();
        // For a 36 wide cell, 0.45 × 36 truncates to 16 and 0.55 × 36 truncates to 19, so each
        // slant runs between x 0 or 36 and an inner edge at 16 or 19.
        int len = 36;
        // The offset pulls each vertex one pixel inward on y, so UR spans (0,9), (16,-10),
        // (16,-20), (0,-1) and does not touch the neighbouring cell edge.
        int offset = 1;

        Polygon point = new Polygon();
        point.addPoint((int) (len * 0.0), 10 - offset);
        point.addPoint((int) (len * 0.45), -11 + offset);
        point.addPoint((int) (len * 0.45), -21 + offset);
        point.addPoint((int) (len * 0.0), -offset);
        points.put(DiagSegType.UR, point);

        point = new Polygon();
        point.addPoint((int) (len * 1.0), -offset);
        point.addPoint((int) (len * 0.55), -21 + offset);
        point.addPoint((int) (len * 0.55), -11 + offset);
        point.addPoint((int) (len * 1.0), 10 - offset);
        // UL mirrors UR about the cell centre: the same y values, with x taken from the right edge
        // at 36 and the inner edge at 19.
        points.put(DiagSegType.UL, point);

        point = new Polygon();
        point.addPoint((int) (len * 1.0), 10 + offset);
        point.addPoint((int) (len * 0.55), 31 - offset);
        point.addPoint((int) (len * 0.55), 21 - offset);
        point.addPoint((int) (len * 1.0), offset);
        // The down shapes lie below the origin, with y from 1 to 30, mirroring the up shapes
        // across the horizontal line.
        points.put(DiagSegType.DL, point);

        point = new Polygon();
        point.addPoint((int) (len * 0.0), offset);
        point.addPoint((int) (len * 0.45), 21 - offset);
        point.addPoint((int) (len * 0.45), 31 - offset);
        point.addPoint((int) (len * 0.0), 10 + offset);
        points.put(DiagSegType.DR, point);
    }
}
