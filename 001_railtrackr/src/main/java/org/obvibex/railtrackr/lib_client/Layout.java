package org.obvibex.railtrackr.lib_client;

import org.joda.time.DateTime;

/**
 * Layout composition
 *
 */
public class Layout {
    private final Route route;
    private final Signals signals;
    private final Trains trains;
    private final Labels labels;
    private DateTime lastMessageReceived = null;
    /**
     * Starts true so the first poll repaints. Volatile so that a flag set on the websocket thread
     * is seen by the polling thread.
     */
    private volatile boolean stateChanged = true;

    // protected constructor; the layout is created by Client
    protected Layout(LayoutConfig lc) {
        // Route is built first because Signals, Labels and Trains are all given it.
        route = new Route(this, lc);
        signals = new Signals(route, lc);
        labels = new Labels(route, lc);
        trains = new Trains(route);
    }

    /**
     * Method to obtain the Route object for this layout
     *
     * @return the Route
     */
    public Route getRoute() {
        return route;
    }

    /**
     * Method to obtain the Signals object for this layout
     *
     * @return the Signals
     */
    public Signals getSignals() {
        return signals;
    }

    /**
     * Method to obtain the Trains object for this layout
     *
     * @return the Trains
     */
    public Trains getTrains() {
        return trains;
    }

    /**
     * Method to obtain the Labels object for this layout
     *
     * @return the Labels
     */
    public Labels getLabels() {
        return labels;
    }

    /**
     * Method called when the layout has new track or signal configuration.
     *
     * @param lc Layout configuration object which holds track and signal configuration
     */
    public void reloadLayout(LayoutConfig lc) {
        // Route reloads first because signals and labels are given it. Occupied tracks are
        // refreshed last, against the new route.
        route.reload(lc);
        signals.reload(lc);
        labels.reload(lc);
        trains.refreshOccupiedTracks();
    }

    /**
     * Method to clear all data (trains and signals)
     */
    void clearData()  {
        // Route and labels are kept; only live train and signal state is dropped.
        trains.clear();
        signals.clear();
    }

    /**
     * Method to note the time of the last message received from the server
     * @param tstamp
     */
    void setMessageReceived(DateTime tstamp) { this.lastMessageReceived = tstamp; };

    /**
     * Method to return the time the last message was received from the server
     * @return DateTime of the last message recieved
     */
    DateTime getLastMessageTstamp() { return lastMessageReceived; }

    /**
     * Method to set state change (used to drive GUI repainting)
     */
    void setStateChanged() { stateChanged = true; }

    /**
     * Method to reset that a state change happened
     */
    public boolean getStateChanged() {
        // Read-and-reset: returns true once after changes, then false until setStateChanged runs
        // again.
        if (!stateChanged)
            return false;
        else {
            stateChanged = false;
            return true;
        }
    }
}
