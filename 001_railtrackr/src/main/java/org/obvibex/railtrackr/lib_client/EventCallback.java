package org.obvibex.railtrackr.lib_client;

/**
 * Event callback so that changes in railtrackr state can trigger registered events.
 *
 */

public interface EventCallback {
    /**
     * No event details are passed; handlers read the current state themselves.
     */
    void handleEvent();
}
