/*
 * Hands out one shared OkHttpClient, whose read timeout is set to two minutes when the holder is
 * first created.
 */
package com.bridatra.palabre.core.http;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class HttpClientHolder {

    private static HttpClientHolder instance;

    private OkHttpClient client = new OkHttpClient();

    private HttpClientHolder() {
    }

    public static HttpClientHolder getInstance() {
        // The timeout is set only here, at creation, so later callers get the same already
        // configured client.
        if (instance == null) {
            instance = new HttpClientHolder();
            instance.getClient().setReadTimeout(2, TimeUnit.MINUTES);
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
