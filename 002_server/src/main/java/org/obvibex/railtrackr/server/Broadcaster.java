package org.obvibex.railtrackr.server;

/**
 * A sink for JSON update messages that are sent to all connected clients.
 * <p>
 * A functional interface so updates can be published without knowing how
 * clients are connected.
 */
@FunctionalInterface
interface Broadcaster {
	/**
	 * Sends the given JSON update to all connected clients.
	 * @param json the update to send
	 */
	void broadcast(String json);
}
