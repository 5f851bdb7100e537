/*
 * Event that collects long ids in its own set. addIds merges them in, so duplicates collapse, and
 * getIds returns the live set.
 */
package com.bridatra.palabre.core.event;

import java.util.HashSet;
import java.util.Set;

public class SelectedIdsEvent extends Event {

	private final Set<Long> ids = new HashSet<>();

	public Set<Long> getIds() {
		return ids;
	}

	public void addIds(Set<Long> ids) {
		this.ids.addAll(ids);
	}

}
