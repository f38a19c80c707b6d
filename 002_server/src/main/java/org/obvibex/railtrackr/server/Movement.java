package org.obvibex.railtrackr.server;

/**
 * One train movement in the TM feed: the train description and its operating
 * company's id. Used by {@link TmParser}.
 */
record Movement(String descr, int tocId, long timestampMs) {
}
