/*
 * Holds one lazily created OkHttpClient with a two-minute read timeout and no authorization
 * header. IconFetcher.fetch sends its downloads through it.
 */
package com.bridatra.palabre.core.network;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class HttpClient {

    private static final String TAG = HttpClient.class.getSimpleName();

    private static HttpClient instance;

    private OkHttpClient client;

    private HttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(2, TimeUnit.MINUTES);
        client = builder.build();
    }

    public static HttpClient getInstance() {
        if (instance == null) instance = new HttpClient();
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
