package com.bridatra.palabre.core.network;

import d.x;

import java.util.concurrent.TimeUnit;

/**
 * A shared client without ApiClient's Authorization hook or retry hook. It is created on the first
 * getInstance call.
 */
public class HttpClient {

    private static final String TAG = HttpClient.class.getSimpleName();

    private static HttpClient instance;

    private x client;

    private HttpClient() {
        x.a_2 builder = new x.a_2();
        builder.a(2, TimeUnit.MINUTES);
        client = builder.b();
    }

    public static HttpClient getInstance() {
        if (instance == null) instance = new HttpClient();
        return instance;
    }

    public x getClient() {
        return client;
    }
}
