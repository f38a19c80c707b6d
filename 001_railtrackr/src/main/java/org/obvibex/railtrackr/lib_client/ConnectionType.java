package org.obvibex.railtrackr.lib_client;

/**
 * Different types of route connections in the layout
 *
 * NOT_CONNECTED - Tracks are not connected
 * PREV          - Previous track
 * NEXT          - Next track
 * ADJACENT      - Adjacent track (turnout diverging route)
 *
 */
public enum ConnectionType {
    /**
     * Point.getConnectionType returns ADJACENT when given its diverging track.
     */
    NOT_CONNECTED,
    PREV,
    NEXT,
    ADJACENT}
