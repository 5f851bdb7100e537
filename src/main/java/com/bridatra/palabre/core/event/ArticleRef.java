/*
 * Immutable pairing of a long id with a name, both fixed at construction.
 */
package com.bridatra.palabre.core.event;

public class ArticleRef {

	private final long id;
	private final String name;

	public ArticleRef(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}
}
