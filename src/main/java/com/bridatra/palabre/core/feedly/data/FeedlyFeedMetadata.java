package com.bridatra.palabre.core.feedly.data;

import java.util.List;

/**
 * One feed of feeds/.mget; only its topics are read.
 */
public class FeedlyFeedMetadata {

    private List<String> topics;

    public List<String> getTopics() {
        return topics;
    }
}
