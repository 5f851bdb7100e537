/*
 * Event carrying a query string fixed at construction.
 */
package com.bridatra.palabre.core.event;

public class SearchEvent extends Event {

	private final String query;

	public SearchEvent(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}
}
