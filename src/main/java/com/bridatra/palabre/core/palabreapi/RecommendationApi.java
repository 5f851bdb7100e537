/*
 * Enqueues an asynchronous request for recommendations in the given display language. The callback
 * receives the result or the failure.
 */
package com.bridatra.palabre.core.palabreapi;

import com.bridatra.palabre.core.palabreapi.data.RecommendationResponse;

import retrofit2.Callback;

public class RecommendationApi {

    public static void fetchRecommendations(String displayLanguage, Callback<RecommendationResponse> cb) {
        ApiClient.getService().getRecommendations(displayLanguage).enqueue(cb);
    }

}
