/*
 * Represents one track section as a node in a doubly linked chain through next and prev, with a
 * drawing position, its area IDs and the train occupying it. getState combines the Signals from
 * layout with the train field, so its answer follows signal data even when this object is
 * unchanged. Tunnel flags are kept per side and are read relative to the current next and prev.
 */
package org.obvibex.railtrackr.lib_client;

import java.util.List;

public class Track {
    private final String id;
    Layout layout; // layout
    private List<String> areaIds;
    // TODO: Rethink next & prev static
    private Track next;  // Er, this should be a list.
    private Track prev;
    private boolean facingRight; // Anotated track direction
    private boolean located;
    private boolean spacer = false;
    private Train train;
    private int x;
    private int y;
    private boolean nextTunnel = false;
    private boolean prevTunnel = false;

    /**
     * new Track.
     * @param layout
     * @param areaIds
     * @param id
     */
    Track(Layout layout, List<String> areaIds, String id) {
        this.areaIds = areaIds;
        this.layout = layout;
        this.id = id;
        // Defaults are position (1, 0), no train and not facing right; next and prev stay null
        // until set.
        this.x = 1;
        this.y = 0;
        this.located = false;
        train = null;
        facingRight = false;
    }

    /**
     * Clone Constructor
     * @param old
     */
    Track(Track old) {
        // areaIds is the same list object as old's, so setAreaIds on either changes both; spacer
        // is not copied and starts false.
        this.areaIds = old.areaIds;
        this.layout = old.layout;
        this.id = old.id;
        this.next = old.next;
        this.prev = old.prev;
        this.x = old.x;
        this.y = old.y;
        this.located = old.located;
        this.train = old.train;
        this.facingRight = old.facingRight;
        this.nextTunnel = old.nextTunnel;
        this.prevTunnel = old.prevTunnel;
    }

    public boolean isSpacer() {
        return this.spacer;
    }

    void setSpacer(boolean blank) {
        this.spacer = blank;
    }

    /**
     * Marks only the side t is attached to, checking next first; an unattached t changes nothing.
     */
    void setTunnel(Track t) {
        if (next == t) {
            nextTunnel = true;
        } else if (prev == t) {
            prevTunnel = true;
        }
    }

    /**
     * Returns 1 or 0 for that side's tunnel flag, or -1 when t is neither next nor prev.
     */
    public int getTunnel(Track t) {
        if (next == t) {
            return nextTunnel ? 1 : 0;
        } else if (prev == t) {
            return prevTunnel ? 1 : 0;
        }
        return -1;
    }

    public List<String> getAreaIds() {
        return areaIds;
    }

    void setAreaIds(List<String> areaIds) {
        // Refills the existing list in place, so holders of the list from getAreaIds see the new
        // contents.
        this.areaIds.clear();
        this.areaIds.addAll(areaIds);
    }

    public String getId() {
        return id;
    }

    boolean hasNext() {
        return next != null;
    }

    boolean hasPrev() {
        return prev != null;
    }

    public Track getNext() {
        return next;
    }

    void setNext(Track next) {
        this.next = next;
    }

    public Track getPrev() {
        return prev;
    }

    void setPrev(Track prev) {
        this.prev = prev;
    }

    public boolean isFacingRight() {
        return facingRight;
    }

    void setFacingRight(boolean facingRight) {
        this.facingRight = facingRight;
    }

    void setCoord(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    void setY(int y) {
        this.y = y;
    }

    boolean isLocated() {
        return located;
    }

    void setLocated() {
        located = true;
    }

    protected boolean isOccupied() {
        return train != null;
    }

    /**
     * True only when the occupying train's To location equals this track's ID.
     */
    public boolean isHead() {
        boolean result = false;
        if (train != null) {
            result = train.getTo().equals(id);
        }
        return result;
    }

    public Train getTrain() {
        return train;
    }

    void setTrain(Train train) {
        this.train = train;
    }

    /**
     * Uses Train.equals, which compares description and area, so another Train object for the same
     * train also clears it.
     */
    boolean removeTrain(Train t) {
        boolean removed = false;
        if (train != null && t != null) {
            if (train.equals(t)) {
                train = null;
                removed = true;
            }
        }
        return removed;
    }

    /**
     * OCCUPIED outranks ROUTE_SET, which outranks CLEAR; SELECTED is never returned here.
     */
    public TrackState getState() {
        TrackState state = TrackState.CLEAR;

        if (layout.getSignals().isRouteSet(areaIds, id)) {
            state = TrackState.ROUTE_SET;
        }
        if (train != null) {
            state = TrackState.OCCUPIED;
        }
        return state;
    }

    /**
     * Return the type of connection between this Track and another
     * Track t.
     * e.g. this.prev == t = ConnectionType.PREV,
     * this.next == t = ConnectionType.NEXT,
     * otherwise NOT_CONNECTED
     * @param t the Track to check
     * @return ConnectionType
     */
    public ConnectionType getConnectionType(Track t) {
        // prev is checked first, so a track that is both next and prev reports PREV.
        if (prev == t) {
            return ConnectionType.PREV;
        }
        if (next == t) {
            return ConnectionType.NEXT;
        }
        return ConnectionType.NOT_CONNECTED;
    }
}
