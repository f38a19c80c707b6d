/*
 * Holds one label's text together with the track it belongs to and its x and y offsets from that
 * track; Labels builds these from configuration lines and returns them in its set.
 */
package org.obvibex.railtrackr.lib_client;

/**
 * Object to hold details of labels on the tracks
 *
 */
public class Label {
    Track track;
    int x_offset;
    int y_offset;
    String label;

    Label (Track track, int x_offset, int y_offset, String label) {
        this.track = track;
        this.x_offset = x_offset;
        this.y_offset = y_offset;
        this.label = label;
    }

    public Track getTrack() {
        return track;
    }

    public int getX_offset() {
        return x_offset;
    }

    public int getY_offset() {
        return y_offset;
    }

    public String getLabel() {
        return label;
    }
}
