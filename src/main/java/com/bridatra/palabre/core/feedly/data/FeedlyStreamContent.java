package com.bridatra.palabre.core.feedly.data;

import java.util.List;

/**
 * The entry ids of a stream (streams/ids).
 */
public class FeedlyStreamContent {

    private List<String> ids;

    public List<String> getIds() {
        return ids;
    }
}
