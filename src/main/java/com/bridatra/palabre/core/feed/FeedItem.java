/*
 * Holds one feed entry, assembled through FeedItem.Builder and fixed on build. Categories and
 * media go into sets created on first add. When no media was added, build asks ArticleImageFinder
 * for an image in the content and, if one is found, adds it as the only Media. The constructor
 * replaces missing sets with empty ones, so categories and media are never null on a FeedItem.
 */
package com.bridatra.palabre.core.feed;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class FeedItem {

    public final String content;
    public final String author;
    public final long publishedAt;
    public final FeedSource source;
    public final String title;
    @NonNull public final Set<String> categories;
    @NonNull public final Set<Media> media;

    public static class Builder {

        private String author;
        private String content;
        private Set<String> categories;
        private long publishedAt;
        private FeedSource source;
        private Set<Media> media;
        private String title;

        public FeedItem build() {
            // The lookup runs before the constructor, so a found image ends up in media. It reads
            // content and the link's url, so setContent and setLink must come before build.
            if (media == null || media.isEmpty()) {
                //try to extract an article image from the content
                String image = ArticleImageFinder.findImage(content, source != null ? source.url : null);
                if (!TextUtils.isEmpty(image)) addMedia(new Media.Builder().setUrl(image).build());
            }
            return new FeedItem(this);
        }

        public Builder addCategory(String category) {
            if (categories == null) categories = new HashSet<>(1);
            categories.add(category);
            return this;
        }

        public Builder addMedia(Media media) {
            if (this.media == null) this.media = new HashSet<>(1);
            // Media equality is by url alone, and HashSet.add keeps the existing element, so a
            // second Media with the same url is dropped.
            this.media.add(media);
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setLink(FeedSource feedSource) {
            this.source = feedSource;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * An unparseable date leaves publishedAt at 0. Unlike Feed.Builder.setDate, a future date
         * is kept as given.
         */
        public Builder setDate(String dateString) {
            Date date = FeedDates.parse(dateString);
            if (date != null) {
                publishedAt = date.getTime();
            }
            return this;
        }

        public Builder setAuthor(String author) {
            this.author = author;
            return this;
        }
    }

    private FeedItem(Builder builder) {
        author = builder.author;
        content = builder.content;
        source = builder.source;
        publishedAt = builder.publishedAt;
        title = builder.title;
        // The builder's sets are handed over as they are, and Collections.emptySet can't be added
        // to, so callers must not rely on modifying these sets.
        if (builder.categories == null) categories = Collections.emptySet();
        else categories = builder.categories;
        if (builder.media == null) media = Collections.emptySet();
        else media = builder.media;
    }
}
