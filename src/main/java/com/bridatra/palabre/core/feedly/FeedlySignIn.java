/*
 * Runs the sign-in as a chain of callbacks. handle checks the redirect's code and exchanges it for
 * tokens. The token callback stores the tokens, resets the cached client, and fetches the profile.
 * The profile callback stores the user's details and calls signedIn, which enables Feedly, makes
 * it current and starts a refresh. Every failure on the way ends in failed, which tells the
 * listener false, so each path reports to the listener exactly once.
 */
package com.bridatra.palabre.core.feedly;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.core.bus.OnNewFeedlyAccountEvent;
import com.bridatra.palabre.core.errors.FeedException;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.core.feedly.data.FeedlyProfile;
import com.bridatra.palabre.core.feedly.data.FeedlyToken;
import com.bridatra.palabre.core.network.ApiClient;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.sync.RefreshManager;
import com.bridatra.palabre.util.AppLog;

import org.greenrobot.eventbus.EventBus;

import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Ends the Feedly sign-in that FeedlyClient.buildAuthUri starts: the auth page redirects to
 * palabre://feedlyauth?code=..., which MainActivity hands to handle(). The code is exchanged for
 * the tokens, the client is built again with them, the profile gives the user id, and the app
 * switches to the Feedly extension and refreshes. The listener hears the end of that refresh, or
 * false when the sign-in fails.
 */
public class FeedlySignIn {

    private static final String TAG = "FeedlySignIn";

    public static void handle(Context context, Uri uri, final RefreshManager.RefreshListener listener) {
        // The callbacks outlive this call, so they keep the application context rather than the
        // caller's.
        final Context appContext = context.getApplicationContext();
        String code = uri.getQueryParameter("code");
        // isEmpty covers both a missing parameter (null) and "code=" with no value.
        if (TextUtils.isEmpty(code)) {
            failed("no code in " + uri, null, listener);
            return;
        }
        FeedlyClient.requestAccessToken(appContext, code, new Callback<FeedlyToken>() {
            @Override
            public void onResponse(Call<FeedlyToken> call, Response<FeedlyToken> response) {
                // A success status alone is not enough: the body and a non-empty access token are
                // required too, while the refresh token is stored unchecked.
                if (!response.isSuccessful() || response.body() == null || TextUtils.isEmpty(response.body().getAccess_token())) {
                    failed("token refused: " + response.code(), null, listener);
                    return;
                }
                String accessToken = response.body().getAccess_token();
                PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                        .putString("FEEDLY_TOKEN", accessToken)
                        .putString("FEEDLY_REFRESH_TOKEN", response.body().getRefresh_token())
                        .apply();
                // The HTTP client and the service keep the token they were built with.
                FeedlyClient.clearToken();
                FeedlyClient.clearService();
                // Runs after the caches are cleared, so the profile request below goes out with
                // the new token.
                ApiClient.getInstance(appContext, accessToken).updateToken(accessToken);
                // fetchProfileAsync can throw FeedException before any request is sent; that case
                // fails the same way as a failed request.
                try {
                    FeedlyClient.fetchProfileAsync(appContext, new Callback<FeedlyProfile>() {
                        @Override
                        public void onResponse(Call<FeedlyProfile> call, Response<FeedlyProfile> response) {
                            if (!response.isSuccessful() || response.body() == null) {
                                failed("profile refused: " + response.code(), null, listener);
                                return;
                            }
                            FeedlyProfile profile = response.body();
                            // The profile's id is the user id that later Feedly calls need; the
                            // other three are display details.
                            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                                    .putString("feedly_user_id", profile.getId())
                                    .putString("feedly_name", profile.getFullName())
                                    .putString("feedly_mail", profile.getEmail())
                                    .putString("feedly_avatar", profile.getPicture())
                                    .apply();
                            signedIn(appContext, listener);
                        }

                        @Override
                        public void onFailure(Call<FeedlyProfile> call, Throwable t) {
                            failed("profile not fetched", t, listener);
                        }
                    });
                } catch (FeedException e) {
                    failed("profile not fetched", e, listener);
                }
            }

            @Override
            public void onFailure(Call<FeedlyToken> call, Throwable t) {
                failed("token not fetched", t, listener);
            }
        });
    }

    private static void signedIn(Context context, RefreshManager.RefreshListener listener) {
        ExtensionRegistry registry = ExtensionRegistry.getInstance(context);
        Set<ComponentName> enabled = registry.getEnabledComponents();
        // Added to whatever extensions are already enabled, not replacing them.
        enabled.add(ExtensionComponents.FEEDLY);
        registry.setEnabledComponents(enabled);
        // Made current only after it is enabled.
        PalabreApplication.setCurrentExtension(ExtensionComponents.FEEDLY);
        // MainActivity offers to manage the new account's sources.
        EventBus.getDefault().postSticky(new OnNewFeedlyAccountEvent());
        // The caller's listener is handed on, so after a good sign-in it hears the refresh's own
        // result.
        RefreshManager.getInstance().startRefresh(context, listener, RefreshRegistrationEvent.RefreshType.OTHER);
    }

    private static void failed(String message, Throwable t, RefreshManager.RefreshListener listener) {
        // Logging is skipped while AppLog isn't ready, but the listener is still told.
        if (AppLog.isLoggingReady()) {
            AppLog.errorWithThrowable(TAG, "Feedly sign-in failed: " + message, t);
        }
        listener.onRefreshFinished(false);
    }
}
