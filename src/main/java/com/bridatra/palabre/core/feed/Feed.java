/*
 * Holds a parsed feed, built through Feed.Builder: a parser sets channel fields one at a time,
 * adds items, then calls build, which copies every field into the Feed. The item list is handed
 * over, not copied, so items added to the builder after build also show up in that Feed. Only
 * image stays assignable after construction.
 */
package com.bridatra.palabre.core.feed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Feed {

    private static final String TAG = Feed.class.getSimpleName();

    public final long expiresAt;
    public final List<FeedItem> items;
    public final String description;
    public Media image;
    public final FeedSource source;
    public final String title;
    public final String url;
    public final long updated;

    public static class Builder {

        private final List<FeedItem> items = new ArrayList<>();
        private long updated;
        /**
         * -1 means no TTL was given, and only setTtl changes it.
         */
        private long expiresAt = -1;
        private String title;
        private FeedSource source;
        private Media image;
        private String url;
        private String description;

        public Feed build() {
            return new Feed(this);
        }

        public void addItem(FeedItem item) {
            items.add(item);
        }

        public Builder setDescription(String feedDescription) {
            description = feedDescription;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setImage(Media media) {
            image = media;
            return this;
        }

        public Builder setSource(FeedSource feedSource) {
            source = feedSource;
            return this;
        }

        public FeedSource getSource() {
            return source;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public String getLabel() {
            return title;
        }

        /**
         * Parses with FeedDates. An empty or unparseable string leaves updated as it was (0 by
         * default). A date later than now is clamped to the current time, so a feed never claims
         * an update in the future.
         */
        public Builder setDate(String dateString) {
            Date date = FeedDates.parse(dateString);
            if (date != null) {
                if (date.getTime() > System.currentTimeMillis()) {
                    updated = System.currentTimeMillis();
                } else {
                    updated = date.getTime();
                }
            }
            return this;
        }

        public Builder setTtl(String minutes) {
            try {
                // Minutes become an absolute expiry: "60" at time T gives T + 3,600,000 ms. The
                // long literal makes the product a long, so a large minute count can't overflow
                // int. A non-numeric value is printed and leaves expiresAt unchanged.
                expiresAt = System.currentTimeMillis() + Integer.parseInt(minutes) * 60000L;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return this;
        }
    }

    private Feed(Builder builder) {
        updated = builder.updated;
        expiresAt = builder.expiresAt;
        title = builder.title;
        source = builder.source;
        url = builder.url;
        description = builder.description;
        items = builder.items;
        image = builder.image;
    }
}
