/*
 * A Swing panel that draws a rail layout through a Renderer and lets the user pan, zoom, select
 * track and reload data. The constructor loads a LayoutConfig from bundled resources or from a
 * configured directory, builds the Client, DrawingTools and Renderer, and installs key bindings
 * and mouse listeners. These handlers change scrollX, scale and display flags, then set the shared
 * repaint flag. A single-thread scheduler polls that flag and asks Swing to repaint, and
 * paintComponent recomputes numSec and hands drawing to the Renderer. scrollX() bounds use numSec,
 * so its limits are only tight after the first paint has run.
 */
package org.obvibex.railtrackr.pc;

import static org.obvibex.railtrackr.lib_client.renderer.DisplayConfig.secLen;
import static org.obvibex.railtrackr.lib_client.renderer.DisplayConfig.secWid;
import static org.obvibex.railtrackr.lib_client.renderer.DisplayConfig.targetFps;
import static org.obvibex.railtrackr.lib_client.renderer.DisplayConfig.topOffset;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.nio.file.NotDirectoryException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.obvibex.railtrackr.lib_client.Client;
import org.obvibex.railtrackr.lib_client.LayoutConfig;
import org.obvibex.railtrackr.lib_client.SigBit;
import org.obvibex.railtrackr.lib_client.Track;
import org.obvibex.railtrackr.lib_client.Train;
import org.obvibex.railtrackr.lib_client.renderer.Renderer;

/**
 * Drawing surface for the layout; the ActionListener method it implements has an empty body, so
 * all input is handled by the bindings and listeners set up in the constructor.
 */
public class Surface extends JPanel implements ActionListener {

    private static final Logger LOG = LogManager.getLogger(Surface.class);
    private static final long serialVersionUID = 1L;

    /**
     * Static, yet assigned in the constructor, so each new Surface replaces the formatters shared
     * by all instances.
     */
    private static PeriodFormatter timeFormatter;
    private static PeriodFormatter dateTimeFormatter;

    private final Client client;
    private final DrawingTools drawingTools;
    private final Renderer renderer;

    /**
     * Horizontal offset in unscaled layout pixels; dividing by secLen gives the column at the left
     * edge, as the click mapping in mouseClicked shows.
     */
    private int scrollX = 9400;
    /**
     * Screen pixels divided by scale give layout pixels, so values below 1 zoom out.
     */
    private float scale = 0.75f;

    /**
     * Columns visible at the current width and scale; it stays 0 until the first paint, which
     * makes scrollX()'s upper bound wider until then.
     */
    private int numSec;

    private boolean antialiasing = false;

    private boolean drawPointNames = false;
    /**
     * Set by every handler and cleared by the scheduler after it requests a paint; it is read from
     * the scheduler thread and written from the Swing thread.
     */
    private boolean repaint = true;
    /**
     * Time in milliseconds of the last requested paint, used to force a refresh at least about
     * once a second.
     */
    private long lastPaint = 0;

    /**
     * The train on the most recently clicked track, or null; it is passed on to the renderer so it
     * can be drawn as selected.
     */
    private Train selectedTrain = null;

    private ScheduledExecutorService fpsCounterService;
    private final int frameCount = 0;
    private final long lastFpsTime = 0;
    @SuppressWarnings("unused")
	private final double fpsValue = 0.0;
    private final int fpsMeasurePeriod = 1000;

    Surface() {

        // lc is only left null on paths that end in System.exit, so Client always receives a
        // loaded layout.
        LayoutConfig lc = null;
        try {
            lc = loadRoute();
        } catch (java.io.FileNotFoundException err) {
            // A missing layout file is fatal at start-up, unlike the F5 reload, which only logs
            // it.
            LOG.error("File not found: '{}'", err.getMessage());
            System.exit(1);
        } catch (NotDirectoryException err) {
            LOG.error("Path is not a directory: '{}'", err.getMessage());
            System.exit(1);
        }

        client = new Client(lc);

        drawingTools = new DrawingTools(false);
        renderer = new Renderer(drawingTools, client);

        // minimumPrintedDigits(2) applies only to the fields after days, so a period of 1 day 2 h
        // 3 min 4 s prints as "1 days, 02:03:04".
        dateTimeFormatter = new PeriodFormatterBuilder()
        		.printZeroAlways()
        		.appendDays()
        		.appendSeparator(" days, ")
        		.minimumPrintedDigits(2)
        		.appendHours()
        		.appendSeparator(":")
        		.appendMinutes()
        		.appendSeparator(":")
        		.appendSeconds()
        		.toFormatter();

        // Same pattern without days; a period of 5 min 7 s prints as "00:05:07".
        timeFormatter = new PeriodFormatterBuilder()
        		.printZeroAlways()
        		.minimumPrintedDigits(2)
        		.appendHours()
				.appendSeparator(":")
				.appendMinutes()
				.appendSeparator(":")
				.appendSeconds()
				.toFormatter();

        // Plain and Ctrl-modified arrows map to the same action name, and the action inspects the
        // modifiers to choose the step size.
        this
            .getInputMap()
            .put(KeyStroke.getKeyStroke("LEFT"), "LEFT");
        this
            .getInputMap()
            .put(KeyStroke.getKeyStroke("ctrl LEFT"), "LEFT");
        this
            .getActionMap()
            .put(
                "LEFT", new AbstractAction() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Negative steps move the view left; the step is in layout pixels, so its
                        // size on screen depends on scale.
                        int scroll = -10;
                        if ((e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
                            scroll *= 10;
                        }
                        scrollX(scroll);
                        repaint = true;
                    }
                }
            );
        this
            .getInputMap()
            .put(KeyStroke.getKeyStroke("RIGHT"), "RIGHT");
        this
            .getInputMap()
            .put(KeyStroke.getKeyStroke("ctrl RIGHT"), "RIGHT");
        this
            .getActionMap()
            .put(
                "RIGHT", new AbstractAction() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        int scroll = 10;
                        // This holds whenever Ctrl is among the modifiers, and the step becomes 100.
                        if ((e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
                            scroll *= 10;
                        }
                        scrollX(scroll);
                        repaint = true;
                    }
                }
            );
        this
            .getInputMap()
            .put(KeyStroke.getKeyStroke("END"), "END");
        this
            .getActionMap()
            .put(
                "END", new AbstractAction() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Sets scrollX directly, bypassing scrollX(); the result equals max +
                        // secLen as computed there, so from this point only leftward steps are
                        // accepted.
                        scrollX = (client
                                              .getLayout()
                                              .getRoute()
                                              .getMaxX() -
                                   numSec + 4) *
                                  secLen;
                        repaint = true;
                    }
                }
            );
        this
            .getInputMap()
            .put(KeyStroke.getKeyStroke("HOME"), "HOME");
        this
            .getActionMap()
            .put(
                "HOME", new AbstractAction() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Lands exactly on scrollX()'s min - secLen, so from here only rightward
                        // steps are accepted.
                        scrollX = (client
                                              .getLayout()
                                              .getRoute()
                                              .getMinX() -
                                   4) *
                                  secLen;
                        repaint = true;
                    }
                }
            );

        this.addMouseWheelListener(
        	e -> {
                // One wheel notch gives ±0.08; with Ctrl held, scale 0.75 and one notch away from
                // the user (+1), scale becomes 0.75 × 0.92 = 0.69.
                double alterScale = e.getWheelRotation() * 0.08f;
                int scrollAmount = 0;
                if (e.isControlDown()) {
                    // Zooming is allowed inside the range, and outside it only in the direction
                    // that returns towards the range; zooming in multiplies by 1.08.
                    if ((scale > 0.3f && scale < 2f) ||
                        (scale < 0.3f && alterScale < 0) ||
                        (scale > 2f && alterScale > 0)
                    ) {
                        // adjust scale
                        scale = (float) (scale * (1 - alterScale));
                        // scroll offset
                        scrollAmount -= ((getWidth() / scale) * alterScale) /
                                        (getWidth() / Math.max(e.getX(), 1));
                    }
                } else {
                    // A plain wheel scrolls 20 layout pixels per notch.
                    scrollAmount = e.getWheelRotation() * 20;
                }
                // Both wheel paths go through the same bounds check as the keys.
                scrollX(scrollAmount);
                repaint = true;
            }
        );

        MouseListener mouseListener = new MouseAdapter() {

            // Screen x of the previous press or drag event, the anchor for incremental drag
            // scrolling.
            private volatile int lastX = 0;
            private volatile boolean drag = false;

            @Override
            public void mouseClicked(MouseEvent e) {
                // Screen pixels are divided by scale, then shifted by scrollX and divided into
                // grid cells. At scale 0.75, a click at x 300 gives screenX 400, and with scrollX
                // 9400 the column is (9800 - secLen) / secLen, that is 9800/secLen minus one.
                int screenX = (int) (e.getX() / scale);
                int screenY = (int) (e.getY() / scale);
                int x = (screenX - secLen + scrollX) / secLen;
                // Adding half a row height rounds y to the nearest row rather than truncating it.
                int y = (screenY + topOffset + secWid / 2) / secWid;
                Track selectedTrack = client
                    .getLayout()
                    .getRoute()
                    .getTrackAt(x, y);
                // A click on empty space clears the selection in the else branch below.
                if (selectedTrack != null) {
                    LOG.info(
                        "Track areaIds {}, id: {}",
                        selectedTrack.getAreaIds(),
                        selectedTrack.getId()
                    );
                    selectedTrain = selectedTrack.getTrain();
                    if (selectedTrain != null) {
                        // Age of the train's last report, measured from its recorded time to now,
                        // printed with dateTimeFormatter.
                        Duration lastUpdate = new Interval(selectedTrain.getTime(), new Instant()).toDuration();
                        LOG.info(
                            "Train areaId: {}, descr: {}, TOC: {}, Last Updated: {}",
                            selectedTrain.getAreaId(),
                            selectedTrain.getDescr(),
                            selectedTrain.getToc(),
                            dateTimeFormatter.print(lastUpdate.toPeriod())
                        );
                    }

                    // Logs one line per route bit that is set for this track; an empty set logs
                    // nothing.
                    Set<SigBit> activeRoutes = client
                        .getLayout()
                        .getSignals()
                        .getRoutesSet(selectedTrack);
                    for (SigBit routeBit : activeRoutes) {
                        LOG.info(
                            "Selected track: [{}]:{}, active route: (areaId: {}, byte: {}, bit: {})",
                            String.join(", ", selectedTrack.getAreaIds()),
                            selectedTrack.getId(),
                            routeBit.areaId(),
                            routeBit.addr(),
                            routeBit.bit()
                        );
                    }
                } else {
                    selectedTrain = null;
                }
                // Called even when the selection is null, so a cleared selection also reaches the
                // renderer.
                renderer.setSelectedTrain(selectedTrain);
                repaint = true;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Scrolling only happens between a press and a release, while drag is true.
                if (drag) {
                    // Dragging the cursor left scrolls right, so the content follows the cursor;
                    // at scale 0.75 a 30-pixel drag becomes a 40-pixel scroll.
                    int dragDistance = lastX - e.getX();
                    scrollX((int) (dragDistance / scale));
                    // Moving the anchor means each event applies only the movement since the
                    // previous one.
                    lastX = e.getX();
                    repaint = true;
                    e.consume();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Every press starts a drag, so a click without movement scrolls by nothing.
                lastX = e.getX();
                drag = true;
                e.consume();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                drag = false;
            }
        };

        addMouseListener(mouseListener);
        // One adapter serves both roles because MouseAdapter also implements MouseMotionListener,
        // so mouseDragged sees the state set by mousePressed.
        addMouseMotionListener((MouseMotionListener) mouseListener);

        this
            .getInputMap()
            .put(KeyStroke.getKeyStroke("F5"), "f5");
        this
            .getActionMap()
            .put(
                "f5", new AbstractAction() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            // loadRoute runs first, so if it throws, reloadLayout is never called
                            // and the current layout stays in use.
                            client
                                .getLayout()
                                .reloadLayout(loadRoute());
                        } catch (java.io.FileNotFoundException err) {
                            LOG.error("Failed to reload route - File not found: '{}'", err.getMessage());
                        } catch (NotDirectoryException err) {
                            LOG.error("Failed to reload route - Path is not a directory: '{}'", err.getMessage());
                        }
                        repaint = true;
                    }
                }
            );

        this
            .getInputMap()
            .put(KeyStroke.getKeyStroke("F6"), "f6");
        this
            .getActionMap()
            .put(
                "f6", new AbstractAction() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Redraws after the client reloads its state.
                        client.reloadState();
                        repaint = true;
                    }
                }
            );

        this
        	.getInputMap()
        	.put(KeyStroke.getKeyStroke("P"), "p");
        this
        	.getActionMap()
        	.put(
        		"p", new AbstractAction() {
        			private static final long serialVersionUID = 1L;

        			@Override
        			public void actionPerformed(ActionEvent e) {
        				// The flag is kept here and pushed to the renderer on each toggle.
        				drawPointNames = !drawPointNames;
        				renderer.setDrawPoints(drawPointNames);
        				repaint = true;
        			}
                }
            );

        this
        	.getInputMap()
        	.put(KeyStroke.getKeyStroke("A"), "a");
        this
        	.getActionMap()
        	.put(
        		"a", new AbstractAction() {
        			private static final long serialVersionUID = 1L;

        			@Override
        			public void actionPerformed(ActionEvent e) {
        				// Antialiasing is set on DrawingTools, which applies it to the Graphics2D
        				// it is given at each paint.
        				antialiasing = !antialiasing;
        				drawingTools.setAntialiasing(antialiasing);
        				repaint = true;
        			}
                }
            );

        // The period is 1000 / targetFps in whole milliseconds; for example, a targetFps of 25
        // gives 40 ms.
        ScheduledExecutorService repaintService = Executors.newSingleThreadScheduledExecutor();
        repaintService.scheduleAtFixedRate(
            new Runnable() {

                long now;

                @Override
                public void run() {
                    now = System.currentTimeMillis();
                    // Paints when a handler asked for it, when the layout reports a state change,
                    // or when more than a second has passed, so a still view is still refreshed.
                    if (
                        repaint ||
                        client
                            .getLayout()
                            .getStateChanged() ||
                        now - lastPaint > 1000
                    ) {
                        // repaint() only queues a request, so paintComponent runs later on the
                        // Swing event thread, not on this scheduler thread.
                        repaint();
                        repaint = false;
                        lastPaint = now;
                    }
                }
            }, 0, 1000 / targetFps, TimeUnit.MILLISECONDS
        );

    }

    /**
     * Reads three directories, whose files are concatenated, and one labels file. The bundled
     * resources are used when conf_dir is null or empty, and otherwise paths under conf_dir.
     * Exceptions go to the caller, which decides whether they are fatal.
     */
    private LayoutConfig loadRoute() throws java.io.FileNotFoundException, NotDirectoryException {
        String trackStr;
        String sigStr;
        String rtStr;
        String lblStr;

        if (RTmain.conf_dir == null || RTmain.conf_dir.length() == 0) {
            trackStr = IOTools.concatFilesFromResourceDirectory("tracks");
            sigStr = IOTools.concatFilesFromResourceDirectory("signals");
            rtStr = IOTools.concatFilesFromResourceDirectory("routes");
            lblStr = IOTools.readFileFromResource("labels");
        } else {
            LOG.info("Loading layout from {}", RTmain.conf_dir);
            trackStr = IOTools.concatFilesFromFilesystem(
                RTmain.conf_dir +
                "/tracks"
            );
            sigStr = IOTools.concatFilesFromFilesystem(
                RTmain.conf_dir +
                "/signals"
            );
            rtStr = IOTools.concatFilesFromFilesystem(
                RTmain.conf_dir +
                "/routes"
            );
            lblStr = IOTools.readFileFromFilesystem(
                RTmain.conf_dir +
                "/labels"
            );
        }
        // The four strings go to LayoutConfig in a fixed order: tracks, signals, routes, labels.
        return new LayoutConfig(trackStr, sigStr, rtStr, lblStr);
    }

    @Override
    public void paintComponent(Graphics g) {

        // Lets JPanel clear the background before the layout is drawn over it.
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        // The Graphics object is only valid during this call, so DrawingTools is given the new one
        // on every paint.
        drawingTools.setGraphics2D(g2d);
        // The number of columns in view, as Renderer works it out, for END and the scroll bounds.
        numSec = (int) (getWidth() / scale / secLen - 2.5);

        // Draws from the current scroll offset and scale into the panel's full size.
        renderer.draw(scrollX, 0, getWidth(), getHeight(), scale);

    }

	@Override
	public void actionPerformed(ActionEvent e) {
	}

    /**
     * Bounds are min = (minX - 3) × secLen and max = (maxX - numSec + 3) × secLen. A step is
     * accepted when scrollX lies strictly between min - secLen and max + secLen, or when it lies
     * outside and the step moves back towards the range. Steps are not clipped, so one large step
     * can overshoot, after which only steps back are taken.
     */
    private void scrollX(int x) {
        int min = (client
                       .getLayout()
                       .getRoute()
                       .getMinX() -
                   3) *
                  secLen;
        int max = (client
                       .getLayout()
                       .getRoute()
                       .getMaxX() -
                   numSec + 3) *
                  secLen;
        if (
            (scrollX > min - secLen && scrollX < max + secLen) ||
            (scrollX < min && x > 0) ||
            (scrollX > max && x < 0)
        ) {
            scrollX += x;
        }
    }
}
