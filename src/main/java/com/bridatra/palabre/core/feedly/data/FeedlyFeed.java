/*
 * Wraps the search answer's results list, which is null when the JSON lacks it.
 */
package com.bridatra.palabre.core.feedly.data;

import java.util.List;

/**
 * The answer of search/feeds.
 */
public class FeedlyFeed {

    private List<Results> results;

    public List<Results> getResults() {
        return results;
    }
}
