/*
 * Event carrying one KeywordType value, fixed at construction and returned unchanged by getState.
 */
package com.bridatra.palabre.core.event;

import com.bridatra.palabre.provider.widgets.keyword.KeywordType;

public class WidgetStateEvent extends Event {

	private final KeywordType state;

	public WidgetStateEvent(KeywordType state) {
		this.state = state;
	}

	public KeywordType getState() {
		return this.state;
	}
}
