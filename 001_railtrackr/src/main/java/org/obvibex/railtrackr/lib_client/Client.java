package org.obvibex.railtrackr.lib_client;

import org.joda.time.DateTime;

/**
 * Containing object for the layout.
 *
 */
public class Client {
    private final Layout layout;
    private final Receiver receiver;

    /**
     * Receiver is built after Layout because it updates that layout; creating a Client also starts
     * the background connection thread.
     */
    public Client(LayoutConfig lc) {
        layout = new Layout(lc);
        receiver = new Receiver(layout);
    }

    /** Method to obtain the layout object for this client
     *
     * @return the layout
     */
    public Layout getLayout() {
        return layout;
    }

    /** Get the time the last message from the server was received
     *
     * @return time of the last received message
     */
    public DateTime lastUpdateTime() {
        return layout.getLastMessageTstamp();
    }

    /**
     * Method to clear all data (trains and signals) and reconnect to the server
     */
    public void reloadState() {
        // Trains and signals are cleared before reconnecting, so the fresh feed repopulates an
        // empty layout.
        layout.clearData();
        receiver.reconnect();
    }

    public void disconnect() {
        receiver.disconnect();
    }

    public void reconnect() {
        receiver.reconnect();
    }
}
