/*
 * Immutable wrapper around a CategoryFilter set at construction; it does not extend Event.
 */
package com.bridatra.palabre.core.event;

import com.bridatra.palabre.data.CategoryFilter;

public class RepositoryHolder {

	private final CategoryFilter repository;

	public RepositoryHolder(CategoryFilter repository) {
		this.repository = repository;
	}

	public CategoryFilter getRepository() {
		return repository;
	}
}
