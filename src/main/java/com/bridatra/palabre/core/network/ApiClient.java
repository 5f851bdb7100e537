/*
 * Builds and hands out one OkHttpClient for authenticated API calls. When a token is given, an
 * interceptor adds "Authorization: OAuth <token>" to every request. On an authentication challenge
 * whose body mentions "expired", the authenticator refreshes the token through FeedlyClient and
 * retries with it. The instance is a lazily created static; updateToken and reset clear it, so the
 * next getInstance builds a new client.
 */
package com.bridatra.palabre.core.network;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bridatra.palabre.core.feedly.FeedlyClient;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    private static final String TAG = ApiClient.class.getSimpleName();

    private static ApiClient instance;

    private String token;
    private OkHttpClient client;

    private ApiClient(final Context context, String token) {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        this.token = token;
        // With no token at construction, no interceptor is added, so only requests retried by the
        // authenticator carry the header.
        if (!TextUtils.isEmpty(this.token)) {
            builder.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request.Builder requestBuilder = chain.request().newBuilder();
                    requestBuilder.header("Authorization", "OAuth " + ApiClient.this.token);
                    return chain.proceed(requestBuilder.build());
                }
            });
        }
        builder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) throws IOException {
                // Reading the body consumes it. The count stops retries: the first challenge
                // counts 1 and the retry's challenge counts 2, so both retry, while a third counts
                // 3 and returns null.
                if (response.body().string().contains("expired") && countPriorResponses(response) < 3) {
                    if (FeedlyClient.refreshAccessToken(context)) {
                        // The retry doesn't pass the interceptor again: it carries the new token itself.
                        ApiClient.this.token = PreferenceManager.getDefaultSharedPreferences(context).getString("FEEDLY_TOKEN", "");
                        return response.request().newBuilder().header("Authorization", "OAuth " + ApiClient.this.token).build();
                    }
                }
                return null; // give up
            }
        });
        builder.readTimeout(2, TimeUnit.MINUTES);
        client = builder.build();
    }

    /**
     * The context and token only matter on the first call after the instance is cleared. Later
     * calls return the existing client and ignore both arguments.
     */
    public static ApiClient getInstance(Context context, String token) {
        if (instance == null) instance = new ApiClient(context, token);
        return instance;
    }

    private static int countPriorResponses(Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void updateToken(String token) {
        // Along with storing the token, this clears the static instance, so the next getInstance
        // builds a new client.
        this.token = token;
        instance = null;
    }

    public void reset() {
        instance = null;
    }
}
