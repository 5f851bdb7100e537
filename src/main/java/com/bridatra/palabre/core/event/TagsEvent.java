/*
 * Event whose string set is supplied by setter and stays null until setTags is called.
 */
package com.bridatra.palabre.core.event;

import java.util.Set;

public class TagsEvent extends Event {

	Set<String> tags;

	public Set<String> getTags() {
		return tags;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags;
	}
}
