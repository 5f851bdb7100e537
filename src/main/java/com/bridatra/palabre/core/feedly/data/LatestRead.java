package com.bridatra.palabre.core.feedly.data;

import java.util.List;

/**
 * The read markers changed since a time (markers/reads): entries read, entries kept unread and
 * feeds marked read up to a time.
 */
public class LatestRead {

    private List<String> entries;
    private List<String> unread;
    private List<Feeds> feeds;

    public List<String> getEntries() {
        return entries;
    }

    public List<String> getUnread() {
        return unread;
    }

    public List<Feeds> getFeeds() {
        return feeds;
    }
}
