package org.obvibex.railtrackr.server;

/**
 * One train step in the TD feed — the result of parsing a 'C' message. Used
 * by {@link TdParser}.
 */
record TrainStep(String descr, String areaId, String from, String to, long timestampMs) {
}
