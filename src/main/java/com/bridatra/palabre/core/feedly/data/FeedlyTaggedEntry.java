/*
 * Holds a map from string keys to string arrays, stored and returned exactly as given through a
 * plain getter and setter.
 */
package com.bridatra.palabre.core.feedly.data;

import java.util.Map;

public class FeedlyTaggedEntry {

    private Map<String, String[]> taggedEntries;

    public Map<String, String[]> getTaggedEntries() {
        return taggedEntries;
    }

    public void setTaggedEntries(Map<String, String[]> taggedEntries) {
        this.taggedEntries = taggedEntries;
    }
}
