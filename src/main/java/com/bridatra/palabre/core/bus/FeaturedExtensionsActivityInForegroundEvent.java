/*
 * Plain event, not an EventBusEvent, carrying one final boolean that reports whether the activity
 * is in the foreground.
 */
package com.bridatra.palabre.core.bus;

public class FeaturedExtensionsActivityInForegroundEvent {

    private final boolean inForeground;

    public FeaturedExtensionsActivityInForegroundEvent(boolean inForeground) {
        this.inForeground = inForeground;
    }

    public boolean isInForeground() {
        return inForeground;
    }
}
