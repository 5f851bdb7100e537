/*
 * Read-only holder of one stream article as parsed from JSON, with nested types for the objects
 * Feedly nests: content and summary bodies, alternate links, the origin stream and the visual. Any
 * member absent from the JSON stays null, and crawled stays 0.
 */
package com.bridatra.palabre.core.feedly.data;

/**
 * An article of a stream. unread and engagement arrive as JSON boolean and number and are kept
 * as text ("true", "87").
 */
public class FeedlyEntry {

    private String id;
    private String title;
    private String author;
    private long crawled;
    private Content content;
    private Content summary;
    /**
     * The article's links; null when the JSON has none, so callers must check before taking an
     * href.
     */
    private Link[] alternate;
    private String engagement;
    private Origin origin;
    /**
     * Kept as text, so callers compare it with "true" rather than reading a boolean.
     */
    private String unread;
    private Visual visual;
    private Tags[] tags;

    /**
     * One type serves both content and summary, since each is an object holding one content
     * string.
     */
    public static class Content {
        private String content;

        public String getContent() {
            return content;
        }
    }

    public static class Link {
        private String href;

        public String getHref() {
            return href;
        }
    }

    public static class Origin {
        private String streamId;

        public String getStreamId() {
            return streamId;
        }
    }

    public static class Visual {
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public long getCrawled() {
        return crawled;
    }

    public Content getContent() {
        return content;
    }

    public Content getSummary() {
        return summary;
    }

    public Link[] getAlternate() {
        return alternate;
    }

    public String getEngagement() {
        return engagement;
    }

    public Origin getOrigin() {
        return origin;
    }

    public String getUnread() {
        return unread;
    }

    public Visual getVisual() {
        return visual;
    }

    public Tags[] getTags() {
        return tags;
    }
}
