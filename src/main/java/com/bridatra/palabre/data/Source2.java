/*
 * Mutable record for a feed source with its settings, counters and articles. Ordering is by
 * descending priority, or by name when both priorities are zero.
 */
package com.bridatra.palabre.data;

import java.util.List;

public class Source2 implements Comparable {
    public int sortOrder;

    public String title;

    public String language;

    public String feedUrl;

    public String name = "";

    public String description;

    public boolean hidden;

    public String siteUrl;

    public String logoUrl;

    public String country;

    public String category;

    public int priority;

    public String icon;

    public int totalCount = 0;

    public int unreadCount = 0;

    public List<Article2> articles;

    public boolean pinned;

    public boolean subscribed;

    public boolean favorite;

    public boolean offline;

    public boolean premium;

    public boolean muted;

    public boolean enabled;

    public String etag;

    public long fetchedAt;

    public int errorCount;

    public long lastUpdated;

    public String authority;

    public Integer subscribers;

    public String summary;

    /**
     * A null argument returns 1, so null sorts before this source.
     */
    public int compareSource(Source2 source) {
        if (source == null) {
            return 1;
        } else {
            // Name order applies only when both priorities are zero. A null name on this source
            // gives -1 even if the other name is also null.
            if (priority == 0 && source.priority == 0) {
                if (name == null) {
                    return -1;
                }
                if (source.name == null) {
                    return 1;
                }
                return name.compareTo(source.name);
            } else {
                // higher priority sorts first
                return source.priority - priority;
            }
        }
    }

    @Override
    public int compareTo(Object object) {
        // The cast throws ClassCastException for anything that is not a Source2.
        return compareSource((Source2) object);
    }

    @Override
    public String toString() {
        return "Source " + title + " - " + name;
    }
}
