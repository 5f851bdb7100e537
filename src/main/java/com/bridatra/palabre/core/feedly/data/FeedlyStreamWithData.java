package com.bridatra.palabre.core.feedly.data;

import java.util.List;

/**
 * The entries of a stream (streams/contents).
 */
public class FeedlyStreamWithData {

    private List<FeedlyEntry> items;

    public List<FeedlyEntry> getItems() {
        return items;
    }
}
