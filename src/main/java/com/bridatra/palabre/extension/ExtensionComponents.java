package com.bridatra.palabre.extension;

import android.content.ComponentName;

/**
 * The built-in extensions, named by the content providers that hold their data.
 */
public class ExtensionComponents {
    public static final ComponentName RSS = new ComponentName("com.bridatra.palabre", "com.bridatra.palabre.provider.rss.RssProvider");
    public static final ComponentName FEEDLY = new ComponentName("com.bridatra.palabre", "com.bridatra.palabre.provider.feedly.FeedlyProvider");
    public static final ComponentName DEFAULT = RSS;
}
