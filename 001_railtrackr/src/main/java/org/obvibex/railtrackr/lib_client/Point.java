/*
 * Extends a track with a second, diverging neighbour and works out display state for the straight
 * path and the diverging path separately. Each state method intersects the route-set signal bits
 * from Signals for the tracks on its path: a shared bit gives ROUTE_SET. If the same train is on
 * every track of the path, the result is OCCUPIED instead.
 */
package org.obvibex.railtrackr.lib_client;

import java.util.Set;

/**
 * A Point is of type of track which has an adjacent pathway (so it is turnouts and station crossovers)
 *
 */
public class Point extends Track {
    private Track adjacent;

    Point(Track track, Track adjacent) {
        super(track);
        this.adjacent = adjacent;
    }

    boolean hasAdjacent() { return adjacent != null; }

    public Track getAdjacent() {
        return adjacent;
    }

    void setAdjacent(Track adjacent) {
        this.adjacent = adjacent;
    }

    @Override
    public ConnectionType getConnectionType(Track track) {
        // Compared by identity, and checked before the inherited prev/next test, so a track that
        // is both adjacent and next reports ADJACENT.
        if (adjacent == track) {
            return ConnectionType.ADJACENT;
        } else
            return super.getConnectionType(track);
    }

    @Override
    public TrackState getState() {
        TrackState state = TrackState.CLEAR;
        Signals signals = layout.getSignals();

        // Both checks for the straight path need a prev and a next, so without them the point
        // stays CLEAR.
        if (getNext()!= null && getPrev() != null) {
            Set<SigBit> bitIntersect = signals.getRouteSetBits(this);
            bitIntersect.retainAll(signals.getRouteSetBits(getPrev()));
            bitIntersect.retainAll(signals.getRouteSetBits(getNext()));

            if (!bitIntersect.isEmpty())
                state = TrackState.ROUTE_SET;
        }

        // if occupied by a train
        if (getTrain() != null && getPrev( )!= null && getNext() != null &&
                getPrev().getTrain() == getTrain() && getNext().getTrain() == getTrain())
            state = TrackState.OCCUPIED;

        return state;
    }

    /**
     * The diverging path is this point plus its adjacent track; with no adjacent track set the
     * result is CLEAR.
     */
    public TrackState getDivergentState() {
        Signals signals = layout.getSignals();
        TrackState state = TrackState.CLEAR;

        if (getAdjacent() != null) {
            Set<SigBit> bitIntersect = signals.getRouteSetBits(this);
            Set<SigBit> adjBits = signals.getRouteSetBits(getAdjacent());
            bitIntersect.retainAll(adjBits);

            if (!bitIntersect.isEmpty())
                state = TrackState.ROUTE_SET;

        }

        // if occupied by a train
        if (getTrain() != null && getAdjacent() != null && getAdjacent().getTrain() == getTrain())
            state = TrackState.OCCUPIED;

        return state;
    }
}
