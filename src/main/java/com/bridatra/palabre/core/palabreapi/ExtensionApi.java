package com.bridatra.palabre.core.palabreapi;

import com.bridatra.palabre.core.palabreapi.data.ExtensionResponse;

import retrofit2.Callback;

public class ExtensionApi {

    /**
     * Runs asynchronously; Retrofit calls cb with the result or the failure.
     */
    public static void fetchExtension(Callback<ExtensionResponse> cb) {
        // cache busting the result by adding timestamp to request
        ApiClient.getService().getFeaturedExtension(System.currentTimeMillis()).enqueue(cb);
    }
}
