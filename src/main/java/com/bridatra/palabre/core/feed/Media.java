/*
 * Describes one media attachment (url, link, size, dimensions, type, title, description), built
 * through Media.Builder. build returns null when the url is empty and the constructor rejects a
 * null url, so every Media has a url. Because equals and hashCode use only that url, a HashSet of
 * media, as in FeedItem, holds each url once.
 */
package com.bridatra.palabre.core.feed;

import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * A Media's identity is its url alone: equals and hashCode ignore size, type and title.
 */
public class Media {

    public final String title;
    public final String link;
    /**
     * 0 when setLength was never called; width and height likewise default to 0.
     */
    public final long fileSize;
    public final int height;
    public final String description;
    public final String type;
    public final String url;
    public final int width;

    public static class Builder {
        private String title;
        private String link;
        private long fileSize;
        private int height;
        private String description;
        private String type;
        private String url;
        private int width;

        @Nullable
        public Media build() {
            if (TextUtils.isEmpty(url)) return null;
            return new Media(this);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setLink(String link) {
            this.link = link;
            return this;
        }

        public Builder setLength(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }
    }

    private Media(Builder builder) {
        if (builder.url == null) throw new NullPointerException();
        url = builder.url;
        link = builder.link;
        type = builder.type;
        width = builder.width;
        height = builder.height;
        description = builder.description;
        title = builder.title;
        fileSize = builder.fileSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Media)) return false;
        // TextUtils.equals counts two null urls as equal, but the constructor never lets url be
        // null.
        return TextUtils.equals(((Media) o).url, this.url);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Uses the same url as equals, so equal media hash alike: the result is 31 * 17 +
        // url.hashCode(), that is 527 plus the url's hash.
        result = 31 * result + this.url.hashCode();
        return result;
    }
}
