package org.obvibex.railtrackr.server;

/**
 * One signalling data byte in the TD feed — the result of parsing an 'S'
 * message (SG/SH give four of these, at consecutive addresses). Used by
 * {@link TdParser}.
 */
record SignalByte(String areaId, int addr, int data, long timestampMs) {
}
