package com.bridatra.palabre.util;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL helpers.
 */
public class UrlUtils {

    /**
     * Sites that have their own app (social networks, video, app stores): their links open outside the app.
     */
    private static final String[] SOCIAL_OR_STORE_HOSTS = {"twitter.com", "x.com", "facebook.com", "fb.com",
            "instagram.com", "plus.google.com", "youtube.com", "youtu.be", "linkedin.com", "pinterest.com",
            "play.google.com", "itunes.apple.com", "apps.apple.com"};

    /**
     * True when the url's host is one of those sites or a subdomain of one.
     */
    public static boolean isSocialOrStoreLink(String url) {
        String host = android.net.Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        for (String site : SOCIAL_OR_STORE_HOSTS) {
            if (host.equals(site) || host.endsWith("." + site)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves url against base (which may be empty); an absolute url comes back as it is.
     */
    public static String resolveUrl(String url, String base) throws MalformedURLException {
        return new URL(TextUtils.isEmpty(base) ? null : new URL(base), url).toString();
    }
}
