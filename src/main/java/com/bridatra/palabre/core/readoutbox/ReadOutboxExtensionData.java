/*
 * Collects pending read, unread, saved and unsaved entry ids, plus per-id timestamps. The sets are
 * final and the getters return the live sets, so callers fill them directly.
 */
package com.bridatra.palabre.core.readoutbox;

import android.util.Pair;

import com.google.gson.annotations.Since;

import java.util.HashSet;
import java.util.Set;

public class ReadOutboxExtensionData {
    private final Set<String> readIds = new HashSet<>();
    private final Set<String> unreadIds = new HashSet<>();
    @Since(1.0f) private final Set<String> idsToMarkAsSaved = new HashSet<>();
    @Since(1.0f) private final Set<String> idsToMarkAsUnsaved = new HashSet<>();
    /**
     * Pair's equality compares both the id and the time. The same id with two different times is
     * therefore stored as two entries.
     */
    private final Set<Pair<String, Long>> readTimestamps = new HashSet<>();
    private final Set<Pair<String, Long>> unreadTimestamps = new HashSet<>();
    /**
     * Stays 0 until setTimestamp is called.
     */
    private long timestamp = 0L;

    public Set<String> getReadIds() {
        return readIds;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Set<String> getIdsToMarkAsSaved() {
        return idsToMarkAsSaved;
    }

    public Set<String> getIdsToMarkAsUnsaved() {
        return idsToMarkAsUnsaved;
    }

    public Set<String> getUnreadIds() {
        return unreadIds;
    }

    public Set<Pair<String, Long>> getReadTimestamps() {
        return readTimestamps;
    }

    public Set<Pair<String, Long>> getUnreadTimestamps() {
        return unreadTimestamps;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
