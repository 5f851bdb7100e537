/*
 * Event carrying a map from long ids to Article2 objects, stored by reference and returned
 * unchanged.
 */
package com.bridatra.palabre.core.event;

import com.bridatra.palabre.data.Article2;

import java.util.Map;

public class FeedsLoadedEvent extends Event {

	private Map<Long, Article2> feeds;

	public FeedsLoadedEvent(Map<Long, Article2> feeds) {
		this.feeds = feeds;
	}

	public Map<Long, Article2> getFeeds() {
		return feeds;
	}
}
