package org.obvibex.railtrackr.server;

import jakarta.websocket.Session;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single connected client, with its own bounded outgoing queue.
 * <p>
 * Broadcasts only enqueue messages; a per-connection drain—which runs on a shared
 * thread pool—does the actual sending. This keeps a slow or stuck client from
 * blocking the broadcaster, and any client that can’t keep up simply has its
 * queue fill up rather than being allowed to backlog.
 * <p>
 * A connection drains one message at a time, so its messages are sent in order.
 * <p>
 * All fields are final and of thread-safe types, and an
 * {@link AtomicBoolean#compareAndSet} flag ensures only one drain runs at a time.
 */
final class ClientConnection {
	/**
	 * Logger for this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Maximum queued messages per client before it’s considered too slow.
	 */
	static final int DEFAULT_QUEUE_CAPACITY = 1000;

	private final Session session;
	private final Executor executor;
	private final BlockingQueue<String> queue;
	private final AtomicBoolean draining = new AtomicBoolean(false);
	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Wraps an open session, using the default queue capacity.
	 */
	ClientConnection(Session session, Executor executor) {
		this(session, executor, DEFAULT_QUEUE_CAPACITY);
	}

	/**
	 * Package-visible constructor taking the queue capacity so a test can exercise the
	 * too-slow path with a small queue.
	 */
	ClientConnection(Session session, Executor executor, int queueCapacity) {
		this.session = session;
		this.executor = executor;
		// ArrayBlockingQueue needs a capacity of at least 1; zero or a negative value throws
		// IllegalArgumentException here.
		this.queue = new ArrayBlockingQueue<>(queueCapacity);
	}

	/**
	 * Queues a message for this client and ensures it’s being drained. Never blocks.
	 * @return false if the client is closed or couldn’t be kept up with (its queue is
	 *         full).
	 */
	boolean send(String message) {
		// offer never waits, so a full queue makes this return false and the registry drops the
		// client. A message offered just after close() may stay queued, but drain never sends it
		// because it checks closed first.
		if (closed.get() || !queue.offer(message)) {
			return false;
		}
		startDrain();
		return true;
	}

	/**
	 * Returns if this connection has been closed.
	 */
	boolean isClosed() {
		return closed.get();
	}

	/**
	 * Closes this connection, discarding anything still queued, and closes its
	 * WebSocket session asynchronously on the executor. Idempotent.
	 */
	void close() {
		// Only the first caller gets past this compareAndSet, so the queue is cleared and the
		// session close is scheduled exactly once.
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		queue.clear();
		try {
			executor.execute(this::closeSession);
		} catch (RejectedExecutionException e) {
			// executor shutting down - no explicit close needed
			LOGGER.debug("Executor shut down, not closing client session explicitly");
		}
	}

	/**
	 * Closes this connection’s WebSocket session, if open (guarded because it can be closed
	 * concurrently along other session close triggers).
	 */
	private void closeSession() {
		try {
			if (session.isOpen()) {
				session.close();
			}
		} catch (IOException | RuntimeException e) {
			LOGGER.debug("Error closing client session", e);
		}
	}

	/**
	 * Starts a drain if one isn’t already running and if tasks can still be accepted.
	 */
	private void startDrain() {
		// Only the caller that flips the latch from false to true submits a drain, so there is at
		// most one drain task per connection.
		if (draining.compareAndSet(false, true)) {
			try {
				executor.execute(this::drain);
			} catch (RejectedExecutionException e) {
				// executor shut down
				// clear the latch, and close, so the connection isn't re-used
				draining.set(false);
				close();
			}
		}
	}

	/**
	 * Sends messages on this client’s behalf until the queue is empty or the connection closed,
	 * then releases the draining latch.
	 */
	private void drain() {
		try {
			String message;
			// check closed per message - close() may complete (and clear the queue) while the remaining messages are still being sent.
			while (!closed.get() && (message = queue.poll()) != null) {
				try {
					// synchronous send
					session.getBasicRemote().sendText(message);
				} catch (IOException | RuntimeException e) {
					LOGGER.debug("Failed to send to client, closing", e);
					close();
					// close() has already cleared the queue. The finally block still releases the
					// latch.
					return;
				}
			}
		} finally {
			// release the latch, then check for anything that arrived during the drain.
			// The CAS in startDrain is a memory barrier, so the latter sees the enqueue we may have just missed.
			draining.set(false);
			// A send() that ran while the latch was still set skipped startDrain. Without this
			// re-check its message would stay queued with no drain running.
			if (!closed.get() && !queue.isEmpty()) {
				startDrain();
			}
		}
	}
}
