/*
 * Sends screen-view and event hits through the application's app tracker, attaching up to four
 * custom dimensions held in static fields that other code sets before a screen is tracked. Each
 * call casts the activity's application to PalabreApplication to get the tracker, so that cast
 * must hold.
 */
package com.bridatra.palabre.util;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bridatra.palabre.PalabreApplication;

public class AnalyticsTracker {

    /**
     * Static and shared by every screen hit. A null value leaves dimension 1 off the hit, and the
     * same holds for the other three fields.
     */
    public static String customDimension1;

    public static String customDimension2;

    /**
     * App theme. Light if no Palabre theme is set
     */
    public static String customDimension3;

    public static String customDimension4;

    public static void trackScreen(Activity activity, String screenName)
    {
        // Looked up on every call rather than cached, so each hit uses whatever tracker the
        // application currently hands out.
        PalabreApplication application = (PalabreApplication) activity.getApplication();
        Tracker mTracker = application.getTracker(PalabreApplication.TrackerName.APP_TRACKER);
        // The screen name is set on the tracker rather than on the hit, so the tracker keeps it
        // for later hits too.
        mTracker.setScreenName(screenName);
        HitBuilders.AppViewBuilder hitBuilder = new HitBuilders.AppViewBuilder();
        if (customDimension1 != null)
            hitBuilder.setCustomDimension(1, customDimension1);
        if (customDimension2 != null)
            hitBuilder.setCustomDimension(2, customDimension2);
        if (customDimension3 != null)
            hitBuilder.setCustomDimension(3, customDimension3);
        if (customDimension4 != null)
            hitBuilder.setCustomDimension(4, customDimension4);
        mTracker.send(hitBuilder.build());
    }

    /**
     * Event hits carry no custom dimensions, unlike screen hits.
     */
    public static void trackEvent(Activity activity, String category,
                                  String action, String label) {
        PalabreApplication application = (PalabreApplication) activity.getApplication();
        Tracker mTracker = application.getTracker(PalabreApplication.TrackerName.APP_TRACKER);
        // Build and send an Event.
        mTracker.send(new HitBuilders.EventBuilder().setCategory(category)
                .setAction(action).setLabel(label).build());
    }

}
