package org.obvibex.railtrackr.server;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

/**
 * Builder for the JSON update sent to clients.
 * <p>
 * Collects train movements and signal state changes for one update and renders
 * them as a JSON object with "trains" (a map keyed by train description) and
 * "signals" (an array of signal byte objects).
 */
final class ClientUpdate {
	private final JsonObjectBuilder trains = Json.createObjectBuilder();
	private final JsonArrayBuilder signals = Json.createArrayBuilder();
	/**
	 * This flag tracks whether anything was added, because the builders don't report their size.
	 */
	private boolean empty = true;

	/**
	 * Adds a train movement: {@code trains.<descr> = {timestamp, from, to, areaId, toc}}.
	 */
	void addTrainStep(TrainStep step, String tocName) {
		JsonObjectBuilder fromTo = Json.createObjectBuilder();
		fromTo.add("timestamp", step.timestampMs());
		fromTo.add("from", step.from());
		fromTo.add("to", step.to());
		fromTo.add("areaId", step.areaId());
		fromTo.add("toc", tocName);
		// JsonObjectBuilder.add replaces an existing key. Only the last step per train description
		// in one update is kept, while signals keep every change.
		trains.add(step.descr(), fromTo);
		empty = false;
	}

	/**
	 * Adds a signal state change to the {@code signals} array.
	 */
	void addSignalByte(SignalByte b) {
		JsonObjectBuilder signal = Json.createObjectBuilder();
		signal.add("areaId", b.areaId());
		// The address is sent as a decimal string, e.g. 12 becomes "12".
		signal.add("addr", Integer.toString(b.addr()));
		signal.add("data", b.data());
		signal.add("timestamp", b.timestampMs());
		signals.add(signal);
		empty = false;
	}

	/**
	 * Returns true if nothing has been added.
	 */
	boolean isEmpty() {
		return empty;
	}

	/**
	 * Renders the update as a JSON object: {@code {"trains": {...}, "signals": [...]}}.
	 */
	String toJson() {
		return Json.createObjectBuilder()
				.add("trains", trains)
				.add("signals", signals)
				.build()
				.toString();
	}
}
