/*
 * Holds ad and notification tuning values in static fields with built-in defaults. applyContainer
 * overwrites them from named string values in a Tag Manager container.
 */
package com.bridatra.palabre.util;

import com.google.android.gms.tagmanager.ContainerHolder;

public class AdConfig {
    private static final String TAG = "ad";

    private static ContainerHolder containerHolder;

    private AdConfig() {}

    /**
     * Returns the default for null or for text that Integer.parseInt rejects. For example, "12"
     * gives 12 and "abc" gives the default.
     */
    private static int getInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The default applies only to null. Any other text that is not "true" (case ignored) gives
     * false, not the default.
     */
    private static boolean getBoolean(String s, boolean defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(s);
    }

    public static int itemsBetweenAds = 40;
    public static int interstitialSessionDelaySeconds = 60;
    public static int interstitialDelayMinutes = 5;
    public static int interstitialSessionCap = 4;
    public static int popularSearchHours = 24;

    public static int popularNotificationHours = 24;
    public static boolean appInvitesEnabled = false;

    /**
     * Keeps the holder. A null holder leaves every value unchanged.
     */
    public static void applyContainer(ContainerHolder container) {
        containerHolder = container;

        if (containerHolder == null) {
            return;
        }

        // Each fallback is the field's current value, so a missing key keeps whatever an earlier
        // call or the initializer set.
        AdConfig.itemsBetweenAds = getInt(container.getContainer().getString("ITEMS_BETWEEN_ADS"), itemsBetweenAds);
        AdConfig.interstitialSessionDelaySeconds = getInt(container.getContainer().getString("SESSION_DELAY_FOR_INTERSTITIAL_SECONDS"), interstitialSessionDelaySeconds);
        AdConfig.interstitialDelayMinutes = getInt(container.getContainer().getString("DELAY_BETWEEN_INTERSTITIALS_MINUTES"), interstitialDelayMinutes);
        AdConfig.interstitialSessionCap = getInt(container.getContainer().getString("INTERSTITIALS_SESSION_CAP"), interstitialSessionCap);
        AdConfig.popularSearchHours = getInt(container.getContainer().getString("POPULAR_ARTICLE_SEARCH_TIMEFRAME_HOURS"), popularSearchHours);

        AdConfig.popularNotificationHours = getInt(container.getContainer().getString("DELAY_BETWEEN_POPULAR_NOTIFICATIONS_HOURS"), popularNotificationHours);

        AdConfig.appInvitesEnabled = getBoolean(container.getContainer().getString("ENABLE_APPINVITES"), appInvitesEnabled);
    }
}
