/*
 * Draws one frame of the railway layout held by the client onto an abstract drawing surface. draw
 * stores the scroll offset and screen size and works out which model columns are in view. It then
 * draws each visible track's section, signal and train ID, plus the diverging diagonal for points,
 * followed by the visible labels and, when enabled, the text overlays. Model coordinates are whole
 * columns and rows, and realX and realY turn them into pixels using the scroll offset stored by
 * draw. Track colours follow track state, and occupied track of the selected train is shown as
 * SELECTED.
 */
package org.obvibex.railtrackr.lib_client.renderer;

import static org.obvibex.railtrackr.lib_client.renderer.DisplayConfig.secLen;
import static org.obvibex.railtrackr.lib_client.renderer.DisplayConfig.secWid;
import static org.obvibex.railtrackr.lib_client.renderer.DisplayConfig.topOffset;
import static org.obvibex.railtrackr.lib_client.renderer.DisplayConfig.trackWid;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.obvibex.railtrackr.lib_client.Client;
import org.obvibex.railtrackr.lib_client.ConnectionType;
import org.obvibex.railtrackr.lib_client.Label;
import org.obvibex.railtrackr.lib_client.Point;
import org.obvibex.railtrackr.lib_client.Track;
import org.obvibex.railtrackr.lib_client.TrackState;
import org.obvibex.railtrackr.lib_client.Train;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Renderer {
    private final static Logger LOG = LoggerFactory.getLogger(Renderer.class);

    /**
     * Compared by reference with each track's train to pick the SELECTED colour.
     */
    private Train selectedTrain = null;
    private boolean drawPointNames = false;
    /**
     * Gates drawOverlays at the end of draw; it starts false.
     */
    private  boolean draw_overlays = false;

    /**
     * Static but assigned in the constructor, so each new Renderer replaces them.
     */
    private static PeriodFormatter timeFormatter;
    private static PeriodFormatter dateTimeFormatter;

    /**
     * Pixel scroll offset of the view, copied from draw's x and y and subtracted in realX and
     * realY.
     */
    private int scrollX, scrollY;

    /**
     * Frame counting state for calculateFPS; measuredFPS keeps the last computed rate between
     * measurements.
     */
    private int frameCount = 0;
    private long lastFpsTime = 0;
    private double measuredFPS = 0;

    Client client;

    IDrawingTools drawingTools;

    public Renderer(IDrawingTools tools, Client client) {
        this.client = client;
        this.drawingTools = tools;

        // Prints days, then two-digit hours, minutes and seconds, keeping zero fields, so a
        // 3903-second age prints as 0 days, 01:05:03.
        dateTimeFormatter = new PeriodFormatterBuilder().printZeroAlways()
                .appendDays()
                .appendSeparator(" days, ")
                .minimumPrintedDigits(2)
                .appendHours()
                .appendSeparator(":")
                .appendMinutes()
                .appendSeparator(":")
                .appendSeconds().toFormatter();
        // Same layout without days, so 3903 seconds prints as 01:05:03.
        timeFormatter = new PeriodFormatterBuilder().printZeroAlways()
                .minimumPrintedDigits(2)
                .appendHours()
                .appendSeparator(":")
                .appendMinutes()
                .appendSeparator(":")
                .appendSeconds().toFormatter();
    }

    public void draw(int x, int y, int width, int height, float scale) {
        // Screen info is stored on the tools before the surface is prepared and before any drawing
        // call of this frame.
        drawingTools.setScreenInfo(width, height, scale);
        drawingTools.prepareSurface();
        scrollX = x;
        scrollY = y;

        // Calculate area of layout that we need to draw
        int numSec = (int) (width / scale / secLen - 2.5);
        // numSec is how many columns fit on screen less a margin, and the borders are column
        // indices padded on each side. With width 1000, scale 1 and x 400: 1000 / 40 - 2.5 = 22.5,
        // truncated to 22; the left border is 400 / 40 - 2 = 8 and the right border is 10 + 22 + 3
        // = 35.
        int modelBorderLeft = x / secLen - 2, modelBorderRight = x / secLen + numSec + 3;

        // Draw all visible tracks
        for (Track curr : client.getLayout().getRoute().getAllTracks()) {
            Track next = curr.getNext(), prev = curr.getPrev();

            // Should never get a point with no adjacent track, but check anyway
            Track adj = (curr instanceof Point) ? ((Point) curr).getAdjacent() : null;

            // adj is passed so that a point whose only link into view is its diverging track is
            // still drawn.
            if (isTrackVisible(curr, next, prev, adj, modelBorderLeft, modelBorderRight)) {
                // drawSection draws the main line with its signal and train ID; a point's
                // diverging diagonal is drawn separately afterwards.
                drawSection(curr);

                if (curr instanceof Point) {
                    drawPoint((Point) curr);
                }
            }
        }

        // Draw labels
        for (Label label : client.getLayout().getLabels().getAllLabels()) {
            // Labels are drawn after all tracks so they appear on top of them.
            if (isLabelVisible(label, modelBorderLeft, modelBorderRight)) {
                drawLabel(label);
            }
        }



        // Overlays come last so their text sits above the layout.
        if (draw_overlays) {
            drawOverlays(width, height, scale);
        }
    }

    private void drawOverlays(int width, int height, float scale) {
        // Draw selected train info.
        drawingTools.setFont(Enum.Font.OVERLAY);
        drawingTools.setColour(Colour.White());

        if (selectedTrain != null) {
            // Age of the train's last update, measured from its time to now.
            Duration lastUpdate = new Interval(selectedTrain.getTime(), new Instant()).toDuration();

            final String header = " Descr | areaId | from | to   | Last Updated\t |  TOC";
            StringBuilder sb = new StringBuilder();
            sb.append(" ").append(selectedTrain.getDescr()).append("  |   ").append(selectedTrain.getAreaId());
            // The tab substring pads the code: a three-character code gets one tab and a
            // four-character code none.
            sb.append("   | ").append(selectedTrain.getFrom()).append("\t", 0, 4 - selectedTrain.getFrom().length());
            sb.append(" | ").append(selectedTrain.getTo()).append("\t", 0, 4 - selectedTrain.getTo().length());
            sb.append(" | ").append(dateTimeFormatter.print(lastUpdate.toPeriod())).append(" | ");
            sb.append(selectedTrain.getToc());

            // The data row's text height sets how far above it the header is drawn.
            Dimension metrics = drawingTools.getTextSize(sb.toString());
            // Positions are divided by scale. With scale 2 and height 800, the data row is at x 10
            // and y 396, and the header sits one text height higher.
            drawingTools.drawString(header, (int) (20 / scale), (int) (height / scale * 0.99) - metrics.getHeight());
            drawingTools.drawString(sb.toString(), (int) (20 / scale), (int) (height / scale * 0.99));
        }
        // Draw last message received time.
        if (client.lastUpdateTime() != null) {
            // Time since the client's last update. When lastUpdateTime is null, Not Connected is
            // shown in the same place instead.
            Duration lastMessage = new Interval(client.lastUpdateTime(), new DateTime()).toDuration();
            // Placed at 70% of the width, 8 units above the overlay baseline.
            drawingTools.drawString("Last message recieved: " + timeFormatter.print(lastMessage.toPeriod()), (int) (width * 0.7 / scale), (int) (height / scale * 0.99) - 8);
        } else {
            drawingTools.drawString("Not Connected", (int) (width * 0.7 / scale), (int) (height / scale * 0.99) - 8);
        }

        calculateFPS();
        // FPS is drawn at a fixed 20, 20 without dividing by scale, unlike the other overlay text.
        drawingTools.drawString("FPS: " + String.format("%.1f", measuredFPS), 20, 20);
    }

    private void drawLabel(Label label) {
        drawingTools.setFont(Enum.Font.LABEL);
        drawingTools.setColour(Colour.White());
        // The text is centred horizontally on the label's anchor, which is the track position plus
        // the label's offset.
        Dimension textSize = drawingTools.getTextSize(label.getLabel());
        int strWidth = textSize.getWidth();

        drawingTools.drawString(label.getLabel(), realX(label.getTrack().getX() + label.getX_offset()) - strWidth / 2,
            realY(label.getTrack().getY() + label.getY_offset()));
    }

    private void calculateFPS() {
        // Counts frames and, once more than a second has passed since the last measurement,
        // divides the count by the elapsed seconds: 45 frames over 1500 ms gives 30.0. Because
        // lastFpsTime starts at 0, the first call measures against the epoch and reports a rate
        // near zero. It is called only from drawOverlays.
        frameCount++;
        long now = System.currentTimeMillis();
        final int fpsMeasurePeriod = 1000;
        if (now - lastFpsTime > fpsMeasurePeriod) {
            measuredFPS = frameCount / ((now - lastFpsTime) / 1000.0);
            frameCount = 0;
            lastFpsTime = now;
        }
    }

    private boolean isLabelVisible(Label label, int modelBorderLeft, int modelBorderRight) {
        // The LABEL font is set so the measurement matches drawLabel. Half the label's width in
        // columns is rounded up, so the label counts as visible if any part could be in view: 100
        // px gives ceil(100 / 40 / 2) = 2 columns each side.
        drawingTools.setFont(Enum.Font.LABEL);
        Dimension textSize = drawingTools.getTextSize(label.getLabel());
        int strWidth = textSize.getWidth();
        int modelStringWidth = (int) Math.ceil(strWidth / (float) secLen / 2);
        int coord_x = label.getTrack().getX() + label.getX_offset();

        return coord_x + modelStringWidth >= modelBorderLeft && coord_x - modelStringWidth <= modelBorderRight;
    }

    private boolean isTrackVisible(Track curr, Track next, Track prev, Track adj, int modelBorderLeft, int modelBorderRight) {
        // A track is visible in three cases: its column lies within the borders; it lies left of
        // the view with its next or adjacent track right of the left border; or it lies right of
        // the view with its previous or adjacent track left of the right border. This keeps
        // sections and diagonals that cross the edge drawn.
        return ((curr.getX() >= modelBorderLeft) && (curr.getX() <= modelBorderRight)) ||
            ((curr.getX() <= modelBorderLeft) && ((next != null && next.getX() > modelBorderLeft) || (adj != null && adj.getX() > modelBorderLeft))) ||
            ((curr.getX() >= modelBorderRight) && ((prev != null && prev.getX() < modelBorderRight) || (adj != null && adj.getX() < modelBorderRight)));
    }

    private void drawSection(Track curr) {
        int startX, endX;
        Track next = curr.getNext(), prev = curr.getPrev();
        startX = endX = curr.getX();

        if (prev != null) {
            // startX is the first column after prev, moved right by the row difference and moved
            // back one column when prev reaches curr through its diverging side. For example, prev
            // at column 5 row 2 and curr at row 3 give 5 + 1 + 1 = 7, or 6 if ADJACENT.
            startX = prev.getX() + 1;                             // For straight Track any difference?
            int diffY = prev.getY() - curr.getY();
            startX += Math.abs(diffY);                                    // Adjust x for diag Track "next" hidden behind point
            if (prev.getConnectionType(curr) == ConnectionType.ADJACENT) {
                startX--;   // Adjust for diff track occupying same location
            }

            // For a clear left-facing point prev, the diagonal colour comes from its divergent
            // state instead of its main state.
            TrackState prevState = prev.getState();

            // Point handling...
            if (prevState == TrackState.CLEAR && prev instanceof Point && !prev.isFacingRight()) {
                prevState = ((Point) prev).getDivergentState();
            }

            // set color according to train selected or not
            if (prevState == TrackState.OCCUPIED && prev.getTrain() == selectedTrain) {
                prevState = TrackState.SELECTED;
            }

            // draw diag
            drawingTools.setColour(getTrackColour(prevState));
            // The colour set above is used only by this diagonal, and the section is recoloured
            // below. A diagonal is drawn only when the rows differ and prev links to curr as its
            // NEXT track.
            if (diffY != 0) {
                if (prev.getConnectionType(curr) == ConnectionType.NEXT) {
                    drawDiag(prev, curr);
                }
            }
        }

        // Draw 0 center Track (never bothering about the adjacent one since it's drawn with diag in the isPoint case).
        if (next != null && next.getConnectionType(curr) == ConnectionType.ADJACENT) {
            // When next reaches back to curr through its diverging side, the section stops short
            // of next by the row difference.
            int diffY = Math.abs(next.getY() - curr.getY());
            endX = next.getX() - diffY;
        }

        TrackState state = curr.getState();
        // set color according to train selected or not
        if (state == TrackState.OCCUPIED && curr.getTrain() == selectedTrain) {
            state = TrackState.SELECTED;
        }
        drawingTools.setColour(getTrackColour(state));

        // Length of the section in pixels: 40 px per column spanned plus 36, so a one-column
        // section is 36 px and leaves a 4 px gap before the next column. fillRect receives this
        // length and trackWid as its last two arguments.
        int len = (endX - startX) * secLen + 36;
        drawingTools.fillRect(realX(startX), realY(curr.getY()), len, trackWid);

        // The signal is placed from the same start and end columns as the section.
        drawSignal(curr, startX, endX);

        try {
            // Print train id.
            if (curr.isHead()) {
                // A head track gets its train description centred on the section over a black box
                // 15% wider than the text. A 40 px description on a 36 px section gets a 46 px box
                // starting 5 px left of the section.
                drawingTools.setFont(Enum.Font.TRAIN_ID);
                Dimension textSize = drawingTools.getTextSize(curr.getTrain().getDescr());
                final int strWidth = textSize.getWidth(), strHeight = textSize.getHeight();
                final int pad = (int) (strWidth * 0.15F);
                drawingTools.setColour(Colour.Black());
                drawingTools.fillRect(realX(startX) + (len - strWidth - pad) / 2, realY(curr.getY()), strWidth + pad, trackWid);
                drawingTools.setColour(Colour.LightBlue());
                // The baseline sits a third of the text height below the track's middle.
                drawingTools.drawString(curr.getTrain().getDescr(),
                    realX(startX) + (len - strWidth) / 2, realY(curr.getY()) + trackWid / 2 + strHeight / 3);
            }
        } catch (NullPointerException err) {
            // A null train or description on a head track lands here; the track and train details
            // are logged and the frame carries on without the ID.
            LOG.error("Null pointer exception drawing train_id!");
            LOG.error("Curr areaID: [{}], sigID: {}", String.join(", ", curr.getAreaIds()), curr.getId());
            LOG.error("isHead: {}, ", curr.isHead());
            LOG.error("train: {}", curr.getTrain());
            if (curr.getTrain() != null) {
                LOG.error("descr: {}", curr.getTrain().getDescr());
            }
        }
    }

    private void drawSignal(Track curr, int startX, int endX) {
        // Sizes are in pixels; the signal is drawn trackWid above the track's top edge.
        int sigWidth = 8;
        int sigHeight = 3;
        int y_offset = trackWid;

        drawingTools.setFont(Enum.Font.SIGNAL);

        // Only draw signals for non-point tracks.
        if (!(curr instanceof Point) && !curr.isSpacer()) {
            // Points and spacers get no signal. The ID text and the signal body are white, and
            // only the lamp uses the signal colour.
            drawingTools.setColour(Colour.White());
            Dimension textSize = drawingTools.getTextSize(curr.getId());
            int strWidth = textSize.getWidth();

            int y = realY(curr.getY());
            // Signal state is looked up by the track's area IDs and ID. -1 shows red, 1 green, 0 a
            // grey outline, and any other value a filled grey lamp.
            int sigState = client.getLayout().getSignals().getSigState(curr.getAreaIds(), curr.getId());

            Colour sigColour;
            switch (sigState) {
                case -1:
                    sigColour = Colour.Red();
                    break;
                case 0:
                    sigColour = Colour.Grey();
                    break;
                case 1:
                    sigColour = Colour.Green();
                    break;
                default:
                    sigColour = Colour.Grey();
            }

            int pole_length = 7;
            int pole_width = 2;
            int x;
            if (curr.isFacingRight()) {
                // A right-facing track's signal starts 2 px inside the section start. Otherwise it
                // is placed two signal widths back from the pixel position of the column after
                // endX.
                x = realX(startX) + 2;
                drawingTools.drawString(curr.getId(), x + 3, y - y_offset - 5);
                drawingTools.fillRect(x + 10, y - y_offset, sigWidth, sigHeight);
                drawingTools.fillRect(x + 16, y - y_offset, pole_width, pole_length);
            } else {
                x = realX(endX + 1) - sigWidth * 2;
                drawingTools.drawString(curr.getId(), x - strWidth + sigWidth + sigWidth / 2, y - y_offset - 5);
                drawingTools.fillRect(x - sigWidth, y - y_offset, sigWidth, sigHeight);
                drawingTools.fillRect(x - sigWidth, y - y_offset, pole_width, pole_length);
            }

            drawingTools.setColour(sigColour);
            if (sigState == 0) {
                drawingTools.drawOval(x, y - y_offset - sigWidth / 2, sigWidth + sigWidth / 4, sigWidth + sigWidth / 4);
            } else {
                drawingTools.fillOval(x, y - y_offset - sigWidth / 2, sigWidth + sigWidth / 4, sigWidth + sigWidth / 4);
            }
        }
    }

    private void drawPoint(Point p) {
        // A point without a diverging track draws nothing extra.
        Track a = p.getAdjacent();
        if (a == null) return;

        // Same SELECTED override as for sections, but applied to the divergent state.
        TrackState divergentState = p.getDivergentState();

        // set color according to train selected or not
        if (divergentState == TrackState.OCCUPIED && p.getTrain() == selectedTrain) {
            divergentState = TrackState.SELECTED;
        }
        drawingTools.setColour(getTrackColour(divergentState));

        // Right-facing points draw the diagonal from themselves to the adjacent track, and
        // left-facing ones draw it from the adjacent track back to themselves. No diagonal is
        // drawn here when the adjacent track is a point that links back through ADJACENT.
        if (p.isFacingRight()) {
            drawDiag(p, a);
        } else {
            if (!(a instanceof Point) || ((Point) a).getConnectionType(p) != ConnectionType.ADJACENT) {
                drawDiag(a, p);
            }
        }

        // Write label to point, i.e. 79A
        if (drawPointNames) {
            // Point names are drawn in black at the point's column, with the baseline one pixel
            // above the track's bottom edge.
            drawingTools.setColour(Colour.Black());
            drawingTools.setFont(Enum.Font.POINT_NAME);
            drawingTools.drawString(p.getId(), realX(p.getX()), realY(p.getY()) + trackWid - 1);
        }
    }

    private void drawDiag(Track left, Track right) {
        // Draws one column per row of difference, starting in the column after lX.
        int lY = left.getY();
        int lX = left.getX();
        int rY = right.getY();
        int diffY = rY - lY;

        // Adjust x for diff track occupying same location
        if (left.getConnectionType(right) == ConnectionType.ADJACENT) {
            // Same one-column pull-back as in drawSection when left reaches right through its
            // diverging side.
            lX--;
        }

        // When right's diverging track is left, the diagonal is placed to end at right's column,
        // starting |diffY| columns before it.
        if (left.getConnectionType(right) == ConnectionType.NEXT && right.getConnectionType(left) == ConnectionType.ADJACENT) {
            lX = right.getX() - Math.abs(diffY);    // Diag track "next" hidden behind point!
        }

        if (diffY == 0)
            return;     // LR Diag, nothing to do

        // Rows grow downward on screen, since realY adds y times secWid, so positiveDiag means the
        // line rises to the right.
        boolean positiveDiag = lY > rY;

        // Each step draws two half segments in one column spanning two rows. With lY 2 and rY 4,
        // step 0 puts DR in row 2 and UL in row 3 at column lX + 1, and step 1 puts the same pair
        // one row lower at column lX + 2.
        for (int i = 0; i < Math.abs(diffY); i++) {
            // Print diff track
            if (!positiveDiag) {
                // Negative diag
                drawingTools.drawDiagSeg(Enum.DiagSegType.DR, realX(lX + i + 1), realY(lY));
                drawingTools.drawDiagSeg(Enum.DiagSegType.UL, realX(lX + i + 1), realY(lY + 1));
                lY++;
            } else {
                // Positive diag
                drawingTools.drawDiagSeg(Enum.DiagSegType.UR, realX(lX + i + 1), realY(lY));
                drawingTools.drawDiagSeg(Enum.DiagSegType.DL, realX(lX + i + 1), realY(lY - 1));
                lY--;
            }
        }

    }

    private int realX(int x) {
        // Column x maps to pixel (x + 1) * 40 minus the scroll offset, so column 10 with scrollX
        // 400 is at 40 px.
        return ((x + 1) * secLen - scrollX);
    }

    private int realY(int y) {
        // Row y maps to 1 + y * 43 minus the scroll offset, so row 2 with no scroll is at 87 px.
        return topOffset + ((y) * secWid - scrollY);
    }

    private Colour getTrackColour(TrackState state) {
        switch (state) {
            case CLEAR:
                return Colour.White();
            case OCCUPIED:
                return Colour.Red();
            case ROUTE_SET:
                return Colour.Cyan();
            case SELECTED:
                return Colour.Green();
        }
        // Any state not listed above falls back to white.
        return Colour.White();
    }

    /**
     * Turns point name labels on or off for later frames.
     */
    public void setDrawPoints(boolean enabled) {
        this.drawPointNames = enabled;
    }

    /**
     * Sets the train drawn green, or none with null.
     */
    public void setSelectedTrain(Train train) {
        this.selectedTrain = train;
    }
}
