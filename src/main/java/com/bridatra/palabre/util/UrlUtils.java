package com.bridatra.palabre.util;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL helpers.
 */
public class UrlUtils {

    /**
     * Resolves url against base (which may be empty); an absolute url comes back as it is.
     */
    public static String resolveUrl(String url, String base) throws MalformedURLException {
        return new URL(TextUtils.isEmpty(base) ? null : new URL(base), url).toString();
    }
}
