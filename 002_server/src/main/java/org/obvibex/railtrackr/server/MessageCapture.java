package org.obvibex.railtrackr.server;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the raw message bodies of one feed, one body per line, appended to a
 * file named after the feed in the folder that the system property
 * {@value #DIR_PROPERTY} names. With the property unset nothing is recorded.
 */
final class MessageCapture {
	/**
	 * Logger for this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * The system property naming the capture folder.
	 */
	static final String DIR_PROPERTY = "org.obvibex.railtrackr.captureDir";

	/**
	 * The capture file, or null when capture is off.
	 */
	private final Path file;

	private MessageCapture(Path file) {
		this.file = file;
	}

	/**
	 * Returns the capture for the given feed, e.g. "td" records to {@code td.log}.
	 */
	static MessageCapture forFeed(String feed) {
		String dir = System.getProperty(DIR_PROPERTY);
		if (dir == null) {
			return new MessageCapture(null);
		}
		try {
			Files.createDirectories(Path.of(dir));
		} catch (IOException e) {
			LOGGER.warn("Failed to create the capture folder {}", dir, e);
		}
		return new MessageCapture(Path.of(dir, feed + ".log"));
	}

	/**
	 * Appends the body as one line; a failure to write is logged, never thrown.
	 */
	synchronized void record(String body) {
		if (file == null) {
			return;
		}
		try {
			Files.writeString(file, body.replace("\n", " ") + System.lineSeparator(), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			LOGGER.warn("Failed to record message to {}", file, e);
		}
	}
}
