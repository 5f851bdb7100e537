/*
 * Event carrying two maps keyed by long ids, one of read flags and one of saved flags. Both maps
 * are held by reference, so later changes by the sender show through the getters.
 */
package com.bridatra.palabre.core.event;

import java.util.Map;

public class ArticleStatesEvent extends Event {

	private final Map<Long, Boolean> readStates;
	private final Map<Long, Boolean> savedStates;

	public ArticleStatesEvent(Map<Long, Boolean> readStates, Map<Long, Boolean> savedStates) {
		this.readStates = readStates;
		this.savedStates = savedStates;
	}

	public Map<Long, Boolean> getReadStates() {
		return readStates;
	}

	public Map<Long, Boolean> getSavedStates() {
		return savedStates;
	}
}
