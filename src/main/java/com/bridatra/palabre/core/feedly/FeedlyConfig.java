package com.bridatra.palabre.core.feedly;

/**
 * The fields are package-private, static and mutable, and baseUrl ends with a slash. The system
 * property feedly.url sets baseUrl (the stand-in server of stubs/, say).
 */
public class FeedlyConfig {
    static String appId = "YOUR_FEEDLY_CLIENT_ID";
    static String clientKey = "YOUR_FEEDLY_CLIENT_SECRET";
    static String baseUrl = System.getProperty("feedly.url", "https://feedly.com/v3/");
}
