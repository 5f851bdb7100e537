package com.bridatra.palabre.core.feed;

import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * A source cannot exist without a URL: build returns null when url is empty.
 */
public class FeedSource {

    public final String category;
    public final String feedId;
    public final String title;
    public final String url;

    public static class Builder {
        private String category;
        private String feedId;
        private String title;
        private String url;

        @Nullable
        public FeedSource build() {
            if (TextUtils.isEmpty(url)) return null;
            return new FeedSource(this);
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder setFeedId(String feedId) {
            this.feedId = feedId;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }
    }

    private FeedSource(Builder builder) {
        if (builder.url == null) throw new NullPointerException();
        url = builder.url;
        feedId = builder.feedId;
        title = builder.title;
        // A null or empty category defaults to "alternate".
        if (!TextUtils.isEmpty(builder.category)) category = builder.category;
        else category = "alternate";
    }
}
