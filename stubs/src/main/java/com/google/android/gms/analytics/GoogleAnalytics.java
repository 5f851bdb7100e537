// Stand-in for Google Analytics (play-services-analytics, not served): nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
    }

    /**
     * The tracking ID is ignored here, while the real library sets up the returned tracker with
     * it.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
