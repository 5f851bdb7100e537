/*
 * Sticky event-bus payload naming the URL whose image the service has just written to the cache.
 */
package com.bridatra.palabre.core.bus;

public class BitmapLoadedEvent {

    private final String url;

    public BitmapLoadedEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
