/*
 * Describes one link of a feed or item (rel, type, title, href), built through FeedSource.Builder.
 * build returns null instead of a FeedSource when no non-empty href was set, so callers get either
 * a source with a url or nothing.
 */
package com.bridatra.palabre.core.feed;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public class FeedSource {

    public final String rel;
    public final String type;
    public final String title;
    public final String url;

    public static class Builder {
        private String rel;
        private String type;
        private String title;
        private String url;

        @Nullable
        public FeedSource build() {
            // Because of this check, the null test in the constructor can't fire through build.
            if (TextUtils.isEmpty(url)) return null;
            return new FeedSource(this);
        }

        public Builder setRel(String rel) {
            this.rel = rel;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setHref(String url) {
            this.url = url;
            return this;
        }
    }

    private FeedSource(Builder builder) {
        if (builder.url == null) throw new NullPointerException();
        url = builder.url;
        type = builder.type;
        title = builder.title;
        // A null or empty rel defaults to "alternate".
        if (!TextUtils.isEmpty(builder.rel)) rel = builder.rel;
        else rel = "alternate";
    }
}
