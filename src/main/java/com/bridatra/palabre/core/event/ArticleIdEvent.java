/*
 * Event carrying a single long id, set at construction and read through getId.
 */
package com.bridatra.palabre.core.event;

public class ArticleIdEvent extends Event {

	long id;

	public ArticleIdEvent(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
