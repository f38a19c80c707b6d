package org.obvibex.railtrackr.server;

import jakarta.websocket.Session;

import java.lang.invoke.MethodHandles;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The set of connected clients, plus the machinery behind broadcasting.
 * <p>
 * Each connection sends on a shared thread pool (see {@link ClientConnection}).
 * This registry owns that pool, the separate pool for scheduled work (the
 * keep-alives), and their lifecycle.
 */
final class ClientRegistry {
	/**
	 * Logger for this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * How often a keep-alive is sent to all clients, as approximate interval in
	 * milliseconds.
	 */
	static final long DEFAULT_KEEP_ALIVE_MS = 15_000;

	/**
	 * The keep-alive is a real (empty) JSON message rather than a WebSocket ping,
	 * so clients see regular traffic.
	 */
	static final String KEEP_ALIVE_MESSAGE = "{}";

	private final Set<ClientConnection> clients = ConcurrentHashMap.newKeySet();
	private final ExecutorService senders;
	private final ScheduledExecutorService scheduler;
	private final int queueCapacity;
	private final ScheduledFuture<?> keepAlive;

	/**
	 * <em>Friendly</em> constructor taking thread pools, keep-alive interval and the (bounded)
	 * client queue capacity, allowing proper testing of the scheduled keep-alive and the
	 * too-slow client path.
	 * The keep-alive is scheduled as soon as the registry is constructed.
	 * Prefer {@link #create()} in production code.
	 */
	ClientRegistry(ExecutorService senders, ScheduledExecutorService scheduler,
			long keepAliveMs, int queueCapacity) {
		this.senders = senders;
		this.scheduler = scheduler;
		this.queueCapacity = queueCapacity;
		// The first tick runs one interval after construction, e.g. 15000 ms gives ticks at 15 s,
		// 30 s and so on. keepAliveMs must be positive or scheduleAtFixedRate throws
		// IllegalArgumentException. A tick that throws would suppress all later ticks, which is
		// why sendKeepAlive catches.
		this.keepAlive = scheduler.scheduleAtFixedRate(this::sendKeepAlive, keepAliveMs, keepAliveMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Creates a registry backed by daemon threads, using the default keep-alive interval
	 * and client queue capacity (DEFAULT_KEEP_ALIVE_MS and DEFAULT_QUEUE_CAPACITY).
	 */
	static ClientRegistry create() {
		// The cached pool creates drain threads on demand and reuses idle ones. The single-thread
		// scheduler runs keep-alive ticks one at a time.
		return new ClientRegistry(
				Executors.newCachedThreadPool(daemonThreads("ws-send")),
				Executors.newSingleThreadScheduledExecutor(daemonThreads("ws-keepalive")),
				DEFAULT_KEEP_ALIVE_MS, ClientConnection.DEFAULT_QUEUE_CAPACITY);
	}

	/**
	 * A factory for daemon threads, so this never keeps the JVM alive on shutdown.
	 */
	private static ThreadFactory daemonThreads(String name) {
		AtomicInteger count = new AtomicInteger();
		return runnable -> {
			// The counter belongs to each factory, so threads are named "ws-send-1", "ws-send-2",
			// and so on.
			Thread thread = new Thread(runnable,name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}

	/**
	 * Wraps a newly-opened session in a {@link ClientConnection}.
	 */
	ClientConnection newConnection(Session session) {
		return new ClientConnection(session, senders, queueCapacity);
	}

	/**
	 * Registers an open connection
	 */
	void add(ClientConnection connection) {
		clients.add(connection);
		LOGGER.debug("Client connected. Total clients: {}", clients.size());
	}

	/**
	 * Deregisters (if needed) and closes the given connection.
	 */
	void remove(ClientConnection connection) {
		// The connection is closed even if it wasn't registered, so a second remove only repeats
		// the harmless idempotent close. Logging only on real removal keeps the count message from
		// repeating.
		boolean removed = clients.remove(connection);
		connection.close();
		if (removed) {
			LOGGER.debug("Client disconnected. Total clients: {}", clients.size());
		}
	}

	/**
	 * The number of connected clients.
	 */
	int size() {
		return clients.size();
	}

	/**
	 * Broadcasts the given JSON message to all connected clients.
	 * <p>
	 * Never blocks: each client’s message is enqueued for asynchronous drain. Closed
	 * connections and clients that can't keep up are removed.
	 */
	void broadcast(String message) {
		// Iterating a ConcurrentHashMap key set is weakly consistent. Removing during the loop is
		// allowed, and a client added concurrently may or may not get this message.
		for (ClientConnection client : clients) {
			if (!client.send(message)) {
				LOGGER.warn("Dropping client that is closed or can't keep up");
				remove(client);
			}
		}
	}

	/**
	 * Cancels the scheduled keep-alive, closes all currently-connected client
	 * connections, then shuts down the thread pools.
	 * Call once during application shutdown.
	 */
	void shutdown() {
		// With false, a keep-alive tick already in progress finishes rather than being
		// interrupted.
		keepAlive.cancel(false);
		for (ClientConnection connection : clients) {
			remove(connection);
		}
		// The pools are shut down only after every connection is closed, so the session-close
		// tasks submitted by close() are still accepted. shutdown() lets already queued tasks run.
		scheduler.shutdown();
		senders.shutdown();
	}

	/**
	 * Sends a keep-alive to all connected clients, logging (rather than propagating)
	 * any problem so one bad tick doesn’t cancel the periodic schedule.
	 */
	private void sendKeepAlive() {
		try {
			broadcast(KEEP_ALIVE_MESSAGE);
		} catch (RuntimeException e) {
			LOGGER.warn("Keep-alive failed", e);
		}
	}
}
