package com.bridatra.palabre.core.feedly;

/**
 * The fields are package-private, static and mutable, and baseUrl ends with a slash. The
 * palabre.feedly.baseUrl setting (a system property) points it at another server.
 */
public class FeedlyConfig {
    static String appId = "YOUR_FEEDLY_CLIENT_ID";
    static String clientKey = "YOUR_FEEDLY_CLIENT_SECRET";
    static String baseUrl = System.getProperty("palabre.feedly.baseUrl", "https://feedly.com/v3/");
}
