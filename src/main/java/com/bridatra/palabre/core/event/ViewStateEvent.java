/*
 * Event bundling an ArticleCursor, a ListViewType and two maps keyed by long ids, one of read
 * flags and one of saved flags. All four are final fields fixed at construction, so none can be
 * replaced afterwards. The maps are still held by reference, so a receiver sees any later changes
 * the sender makes to them.
 */
package com.bridatra.palabre.core.event;

import com.bridatra.palabre.core.ListViewType;
import com.bridatra.palabre.cursor.ArticleCursor;

import java.util.Map;

public class ViewStateEvent extends Event {

	private final ArticleCursor mode;
	private final ListViewType viewType;
	private final Map<Long, Boolean> readStates;
	private final Map<Long, Boolean> savedStates;

	public ViewStateEvent(ArticleCursor mode, ListViewType viewType, Map<Long, Boolean> readStates, Map<Long, Boolean> savedStates) {
		this.mode = mode;
		this.viewType = viewType;
		this.readStates = readStates;
		this.savedStates = savedStates;
	}

	public ArticleCursor getMode() {
		return mode;
	}

	public ListViewType getViewType() {
		return viewType;
	}

	public Map<Long, Boolean> getReadStates() {
		return readStates;
	}

	public Map<Long, Boolean> getSavedStates() {
		return savedStates;
	}
}
