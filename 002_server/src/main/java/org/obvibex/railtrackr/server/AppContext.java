package org.obvibex.railtrackr.server;

/**
 * Explicit location of the endpoint configuration bits.
 * <p>
 * One {@link AppContext} is installed while the server runs and cleared when it
 * stops; the endpoints read from it.
 * <p>
 * The single slot is a volatile field, so an installed context is visible to
 * every thread.
 */
record AppContext(DBHandler dbHandler, ClientRegistry clients) {

	/**
	 * The live context, or null when the server isn't running.
	 */
	private static volatile AppContext current;

	/**
	 * Makes the given context available to the endpoints.
	 */
	static void install(AppContext context) {
		current = context;
	}

	/**
	 * Returns the context for the endpoints to use.
	 * @return the installed context
	 * @throws IllegalStateException if no context is installed
	 */
	static AppContext current() {
		// Read the volatile field once so the null check and the return use the same context, even
		// if clear() runs in between.
		AppContext context = current;
		if (context == null) {
			throw new IllegalStateException("The server is not running");
		}
		return context;
	}

	/**
	 * Removes the installed context.
	 */
	static void clear() {
		current = null;
	}
}
