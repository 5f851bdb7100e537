package com.bridatra.palabre.core.network;

import android.content.Context;
import android.text.TextUtils;

import com.bridatra.palabre.core.feedly.FeedlyClient;

import d.aa;
import d.ac;
import d.ae;
import d.u;
import d.x;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * A process-wide singleton. The token passed to the first getInstance call stays in use until
 * updateToken or reset clears the instance.
 */
public class ApiClient {

    private static final String TAG = ApiClient.class.getSimpleName();

    private static ApiClient instance;

    private String token;
    private x client;

    private ApiClient(final Context context, String token) {
        final x.a_2 builder = new x.a_2();
        this.token = token;
        // The Authorization hook is added only if the token is non-empty at construction. It reads
        // the field on every request, so it always sends the current token.
        if (!TextUtils.isEmpty(this.token)) {
            builder.a().add(new u() {
                @Override
                public ac a(u.a_2 chain) throws IOException {
                    aa.a_2 requestBuilder = chain.a().e();
                    requestBuilder.b("Authorization", "OAuth " + ApiClient.this.token);
                    return chain.a(requestBuilder.a());
                }
            });
        }
        builder.a(new d.b_2() {
            @Override
            public aa a(ae route, ac response) throws IOException {
                // Retries only while fewer than 3 responses are chained and only after a token
                // refresh succeeds. Counts 1 and 2 retry and count 3 stops, so there are at most
                // two retries.
                if (response.g().g().contains("expired") && countPriorResponses(response) < 3) {
                    if (FeedlyClient.refreshAccessToken(context)) {
                        return response.a().e().a();
                    }
                }
                return null; // give up
            }
        });
        builder.a(2, TimeUnit.MINUTES);
        client = builder.b();
    }

    public static ApiClient getInstance(Context context, String token) {
        if (instance == null) instance = new ApiClient(context, token);
        return instance;
    }

    /**
     * Counts this response plus every earlier one reached through i(). A lone response gives 1.
     */
    private static int countPriorResponses(ac response) {
        int result = 1;
        while ((response = response.i()) != null) {
            result++;
        }
        return result;
    }

    public x getClient() {
        return client;
    }

    /**
     * Clears the singleton. The next getInstance call builds a fresh instance from the token
     * passed to that call.
     */
    public void updateToken(String token) {
        this.token = token;
        instance = null;
    }

    public void reset() {
        instance = null;
    }
}
