package org.obvibex.railtrackr.lib_client.renderer;

/**
 * One layout column is secLen pixels wide and one layout row is secWid pixels tall.
 */
public class DisplayConfig {
    // Configurable parameters
    public final static int secLen = 40;  // In pixels
    public final static int secWid = 43;    // In pixels
    public final static int trackWid = 10;  // In pixels
    public final static int topOffset = 1;  // In pixels
    public final static int targetFps = 30;
}
