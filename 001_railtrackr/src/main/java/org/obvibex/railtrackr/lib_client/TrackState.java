package org.obvibex.railtrackr.lib_client;

/**
 * Track display states; Track.getState never returns SELECTED.
 */
public enum TrackState {
    CLEAR, ROUTE_SET, OCCUPIED, SELECTED
}
