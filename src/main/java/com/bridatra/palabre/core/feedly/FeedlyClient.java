/*
 * Wraps the FeedlyApi endpoints in static helpers that callers invoke with a Context. Each helper
 * builds a request body, then either runs the call on the calling thread with execute() or hands
 * it to enqueue(). An unsuccessful HTTP reply becomes a FeedException, except in the three mark
 * helpers, which log it and return false. getService builds the Retrofit service once and caches
 * it in a static field, using the access token stored in default SharedPreferences. When a call
 * fails with an I/O or state error, most helpers drop that cache and reset the shared ApiClient
 * through reloadToken, so the next call rebuilds both from whatever token is then stored.
 */
package com.bridatra.palabre.core.feedly;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.core.errors.FeedException;
import com.bridatra.palabre.core.feedly.data.FeedDescription;
import com.bridatra.palabre.core.feedly.data.FeedlyCategory;
import com.bridatra.palabre.core.feedly.data.FeedlyEntry;
import com.bridatra.palabre.core.feedly.data.FeedlyFeed;
import com.bridatra.palabre.core.feedly.data.FeedlyFeedMetadata;
import com.bridatra.palabre.core.feedly.data.FeedlyProfile;
import com.bridatra.palabre.core.feedly.data.FeedlyStreamContent;
import com.bridatra.palabre.core.feedly.data.FeedlyStreamWithData;
import com.bridatra.palabre.core.feedly.data.FeedlySubscription;
import com.bridatra.palabre.core.feedly.data.FeedlyTaggedEntry;
import com.bridatra.palabre.core.feedly.data.FeedlyToken;
import com.bridatra.palabre.core.feedly.data.LatestRead;
import com.bridatra.palabre.core.feedly.data.requestbody.ArticleRead;
import com.bridatra.palabre.core.feedly.data.requestbody.ArticleReadBefore;
import com.bridatra.palabre.core.feedly.data.requestbody.FeedSaved;
import com.bridatra.palabre.core.feedly.data.requestbody.IdList;
import com.bridatra.palabre.core.feedly.data.requestbody.RefreshTokenBody;
import com.bridatra.palabre.core.feedly.data.requestbody.TokenBody;
import com.bridatra.palabre.core.feedly.data.requestbody.UpdateCategory;
import com.bridatra.palabre.core.feedly.data.requestbody.UpdateSource;
import com.bridatra.palabre.core.feedly.data.requestbody.UpdateSourceCategory;
import com.bridatra.palabre.core.network.ApiClient;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.util.AppLog;

import okhttp3.ResponseBody;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class FeedlyClient {

    private static final String TAG = "b";

    /**
     * Only unread items are requested, because "true" is sent as unreadOnly. execute() blocks, so
     * callers must be off the main thread, where Android refuses network access.
     */
    public static FeedlyStreamWithData fetchStreamContents(Context context, String streamId) throws FeedException, IOException {

        try {
            Response<FeedlyStreamWithData> response = getService(context)
                    .fetchStreamContents("true", streamId)
                    .execute();
            if (!response.isSuccessful()) {
                // The whole error body becomes the message. FeedException is not one of the caught
                // types, so an HTTP error leaves without a reset; only transport or state failures
                // reach the catch block below.
                throw new FeedException(response.errorBody().string());
            }

            return  response.body();
        } catch (IllegalStateException | IOException e) {
            // Clearing the service and resetting the client makes the next getService rebuild from
            // the token then in preferences; this is how a token saved by refreshAccessToken gets
            // used.
            clearService();
            reloadToken();
            throw new FeedException(e);
        }

    }

    /**
     * Unlike the other helpers, an HTTP failure here is reported with the reply's status message,
     * not its error body.
     */
    public static List<FeedlyCategory> fetchCategories(Context context) throws FeedException {
        try {
            Response<List<FeedlyCategory>> categoryResponse = getService(context)
                    .fetchCategories().execute();
            if (!categoryResponse.isSuccessful()) {
                throw new FeedException(new Exception(categoryResponse.message()));
            }
            return categoryResponse.body();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    @NonNull
    public static List<FeedlyEntry> fetchEntries(Context context, List<String> ids) throws FeedException, IOException {
        IdList idList = new IdList();
        idList.ids = ids;
        try {
            Response<List<FeedlyEntry>> entriesResponse = getService(context)
                    .fetchEntries(idList)
                    .execute();
            if (!entriesResponse.isSuccessful()) {
                throw new FeedException(entriesResponse.errorBody().string());
            }
            return entriesResponse.body();
        } catch (IllegalStateException | IOException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    /**
     * The category is addressed by its slug, and its name is sent as the new label.
     */
    public static void updateCategory(Context context, Category2 item) throws FeedException {

        UpdateCategory updateCategory = new UpdateCategory();
        updateCategory.label = item.name;

        try {
            Response<ResponseBody> updateResponse = getService(context).updateCategory(item.slug, updateCategory).execute();

            if (!updateResponse.isSuccessful()) {
                throw new FeedException(updateResponse.errorBody().string());
            }
        } catch (IllegalStateException | IOException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    /**
     * enqueue returns at once, and the callback later gets the profile or the failure on the main
     * thread through the executor set in getService. Only IllegalStateException is caught, because
     * no I/O happens before the call is queued.
     */
    public static void fetchProfileAsync(Context context, Callback<FeedlyProfile> callback) throws FeedException {
        try {
            getService(context)
                    .fetchProfile().enqueue(callback);
        } catch (IllegalStateException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    public static void fetchFeedAsync(Context context, String id, Callback<FeedDescription> callback) throws FeedException {
        try {
            getService(context)
                    .fetchFeedDescription("feed/" + id).enqueue(callback);
        } catch (IllegalStateException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    public static void fetchEntriesAsync(Context context, List<String> ids, Callback<List<FeedlyEntry>> callback) throws FeedException {
        IdList idList = new IdList();
        idList.ids = ids;
        try {
            getService(context)
                    .fetchEntries(idList).enqueue(callback);
        } catch (IllegalStateException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    /**
     * One call posts all the categories for source id. Each category is sent as a slug/name pair;
     * for example, two categories produce a list of two entries.
     */
    public static void updateSourceCategories(Context context, Set<Category2> categories, String id) throws FeedException {

        // An empty set returns without sending any request.
        if (categories.size() == 0) {
            return;
        }
        List<UpdateSourceCategory> updateSourceCategories = new ArrayList<>();

        UpdateSourceCategory updateSourceCategory;
        for (Category2 category2 : categories) {
            updateSourceCategory = new UpdateSourceCategory();
            updateSourceCategory.id = category2.slug;
            updateSourceCategory.label = category2.name;
            updateSourceCategories.add(updateSourceCategory);
        }
        UpdateSource updateSource = new UpdateSource();

        updateSource.categories = updateSourceCategories;
        updateSource.id = id;

        try {
            Response<ResponseBody> updateSourceResponse = getService(context).updateSubscriptions(updateSource).execute();
            if (!updateSourceResponse.isSuccessful()) {
                throw new FeedException(updateSourceResponse.errorBody().string());
            }
        } catch (IllegalStateException | IOException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    /**
     * Marks everything older than timestamp as read. A type of "feeds" puts the ids in feedIds;
     * any other type puts them in categoryIds. It returns true only for a 2xx reply and never
     * throws for request failures.
     */
    public static boolean markReadBefore(Context context, String type, long timestamp, List<String> feedIds) {

        ArticleReadBefore articleReadBefore = new ArticleReadBefore();
        articleReadBefore.action = "markAsRead";
        articleReadBefore.type = type;
        articleReadBefore.asOf = timestamp;
        if (type.equals("feeds")) {
            articleReadBefore.feedIds = feedIds;
        } else {
            articleReadBefore.categoryIds = feedIds;
        }

        try {
            Response<ResponseBody> markReadResponse = getService(context).markReadBefore(articleReadBefore).execute();

            if (!markReadResponse.isSuccessful()) {
                // Logging is skipped while AppLog is not ready, so failures before that point go
                // unrecorded.
                if(AppLog.isLoggingReady()){
                    AppLog.warn(TAG, markReadResponse.errorBody().string());
                }
            }
            return markReadResponse.isSuccessful();
        } catch (FeedException | IOException | IllegalStateException e) {
            if(AppLog.isLoggingReady()){
                AppLog.errorWithThrowable(TAG, e.getMessage(), e);
            }
            clearService();
            reloadToken();
            return false;
        }
    }

    /**
     * A read value of true sends "markAsRead"; false sends "keepUnread", which returns the entries
     * to unread.
     */
    public static boolean markEntriesRead(Context context, Set<String> entriesId, boolean read) {
        ArticleRead articleRead = new ArticleRead();
        articleRead.entryIds = entriesId;
        if (read) {
            articleRead.action = "markAsRead";
        } else {
            articleRead.action = "keepUnread";
        }
        articleRead.type = "entries";
        try {
            Response<ResponseBody> markReadResponse = getService(context).markEntriesRead(articleRead).execute();
            if (!markReadResponse.isSuccessful()) {
                if(AppLog.isLoggingReady()){
                    AppLog.warn(TAG, markReadResponse.errorBody().string());
                }
            }
            return markReadResponse.isSuccessful();
        } catch (FeedException | IOException | IllegalStateException e) {
            if(AppLog.isLoggingReady()){
                AppLog.errorWithThrowable(TAG, e.getMessage(), e);
            }
            clearService();
            reloadToken();
            return false;
        }
    }

    /**
     * save chooses between "markAsSaved" and "markAsUnsaved" for the given entry ids. The result
     * and failure handling match markEntriesRead.
     */
    public static boolean markEntriesSaved(Context context, boolean save, Set<String> saved) {
        FeedSaved feedSaved = new FeedSaved();

        feedSaved.entryIds = saved;
        if (save) {
            feedSaved.action = "markAsSaved";
        } else {
            feedSaved.action = "markAsUnsaved";
        }
        feedSaved.type = "entries";

        try {
            Response<ResponseBody> markSavedResponse = getService(context).markEntriesSaved(feedSaved).execute();
            if (!markSavedResponse.isSuccessful()) {
                if(AppLog.isLoggingReady()){
                    AppLog.warn(TAG, markSavedResponse.errorBody().string());
                }
            }
            return markSavedResponse.isSuccessful();
        } catch (FeedException | IOException | IllegalStateException e) {
            clearService();
            reloadToken();
            if(AppLog.isLoggingReady()){
                AppLog.errorWithThrowable(TAG, e.getMessage(), e);
            }
            return false;
        }
    }

    public static FeedlyFeed searchFeeds(Context context, String query) throws FeedException, IOException {
        try {
            // The result count is fixed at 20 and sent as a string.
            Response<FeedlyFeed> feedlyFeeds = getService(context).searchFeeds(query, String.valueOf(20)).execute();
            if (!feedlyFeeds.isSuccessful()) {
                throw new FeedException(feedlyFeeds.errorBody().string());
            }
            return feedlyFeeds.body();
        } catch (IllegalStateException | IOException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    /**
     * Fetches read markers newer than the last successful fetch. For example, a stored
     * LAST_READ_UPDATED of 1,000,000 ms gives newerThan 940,000, a one-minute overlap; a missing
     * value sends 0 and asks for all. The current time is saved only after a successful reply, so
     * a failed fetch retries from the older point.
     */
    public static LatestRead fetchLatestRead(Context context) throws FeedException, IOException {
        try {
            long lastRefresh = PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_READ_UPDATED", 0) != 0 ?
                    PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_READ_UPDATED", 0) - TimeUnit.MINUTES.toMillis(1) :
                    0;

            Response<LatestRead> readsResponse = getService(context).fetchLatestRead(lastRefresh).execute();
            if (!readsResponse.isSuccessful()) {
                throw new FeedException(readsResponse.errorBody().string());
            }
            //save last refresh time
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LAST_READ_UPDATED", System.currentTimeMillis()).apply();
            return readsResponse.body();
        } catch (IllegalStateException | IOException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    public static List<FeedlyFeedMetadata> fetchFeedMetadata(Context context, List<String> feedIds) throws FeedException, IOException {
        try {
            Response<List<FeedlyFeedMetadata>> feedsResponse = getService(context)
                    .fetchFeedMetadata(feedIds).execute();
            if (!feedsResponse.isSuccessful()) {
                throw new FeedException(feedsResponse.errorBody().string());
            }
            return feedsResponse.body();
        } catch (IllegalStateException | IOException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    /**
     * Only loadToken reads the cached token, so after this the next loadToken reads it again from
     * preferences.
     */
    public static void clearToken() {
        token = null;
    }

    /**
     * Built by loadToken from preferences; getService builds the service from the accessToken
     * field instead.
     */
    private static FeedlyToken token;

    /**
     * The cache is filled only when an access token is stored. With none stored, the field stays
     * null and the next call checks preferences again.
     */
    private static void loadToken(Context context) {
        if (token == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            String accessToken = preferences.getString("FEEDLY_TOKEN", "");
            String refreshToken = preferences.getString("FEEDLY_REFRESH_TOKEN", "");

            if (!TextUtils.isEmpty(accessToken)) {
                token = new FeedlyToken();
                token.setAccess_token(accessToken);
                token.setRefresh_token(refreshToken);
            }
        }

    }

    /**
     * Builds the URL that starts the OAuth code flow. Its redirect_uri must equal the one
     * requestAccessToken sends, as OAuth 2.0 requires for the code exchange.
     */
    public static Uri buildAuthUri() {
        Uri.Builder builder = Uri.parse(FeedlyConfig.baseUrl + "auth/auth").buildUpon();

        builder.appendQueryParameter("response_type", "code");
        builder.appendQueryParameter("client_id", FeedlyConfig.appId);
        builder.appendQueryParameter("redirect_uri", "palabre://feedlyauth");
        builder.appendQueryParameter("scope", "https://cloud.feedly.com/subscriptions");

        return builder.build();
    }

    public static void requestAccessToken(Context context, String authCode, final Callback<FeedlyToken> callback) {
        final TokenBody body = new TokenBody();
        body.code = authCode;
        body.client_id = FeedlyConfig.appId;
        body.client_secret = FeedlyConfig.clientKey;
        body.redirect_uri = "palabre://feedlyauth";
        body.grant_type = "authorization_code";
        getService(context)
                .requestAccessToken(body).enqueue(callback);
    }

    public static List<FeedlySubscription> fetchSubscriptions(Context context) throws FeedException, IOException {

        try {
            Response<List<FeedlySubscription>> subscriptionsResponse = getService(context)
                    .fetchSubscriptions().execute();
            if (!subscriptionsResponse.isSuccessful()) {
                throw new FeedException(subscriptionsResponse.errorBody().string());
            }
            return subscriptionsResponse.body();
        } catch (IllegalStateException | IOException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    /**
     * Cached service shared by every helper; null means getService rebuilds it on its next call.
     */
    private static FeedlyApi service;
    /**
     * The last token read from preferences; getService and reloadToken both overwrite it.
     */
    private static String accessToken;

    public static void clearService() {
        service = null;
    }

    public static void deleteSubscription(Context context, String feedlyId) throws FeedException {

        try {
            Response<ResponseBody> deleteResponse = getService(context)
                    .deleteSubscription(feedlyId).execute();
            if (!deleteResponse.isSuccessful()) {
                throw new FeedException(deleteResponse.errorBody().string());
            }
        } catch (IllegalStateException | IOException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    public static FeedlyTaggedEntry fetchTaggedEntries(Context context) throws FeedException, IOException {

        try {
            Response<FeedlyTaggedEntry> taggedResponse = getService(context)
                    .fetchTaggedEntries().execute();
            if (!taggedResponse.isSuccessful()) {
                throw new FeedException(taggedResponse.errorBody().string());
            }
            return taggedResponse.body();
        } catch (IllegalStateException | IOException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    // Reads the stored access token again and resets the shared HTTP client with it
    private static void reloadToken() {
        // Uses the application instance, so it can run from catch blocks without the caller's
        // Context.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PalabreApplication.getInstance());
        accessToken = preferences.getString("FEEDLY_TOKEN", "");
        // Resets the ApiClient that getService draws its HTTP client from, so a rebuilt service
        // gets a fresh client.
        ApiClient.getInstance(PalabreApplication.getInstance(), accessToken).reset();
    }

    public static void deleteCategory(Context context, String feedlyId) throws FeedException {

        try {
            Response<ResponseBody> deleteResponse = getService(context)
                    .deleteCategory(feedlyId).execute();
            if (!deleteResponse.isSuccessful()) {
                throw new FeedException(deleteResponse.errorBody().string());
            }
        } catch (IllegalStateException | IOException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    /**
     * Lists up to 1000 saved entry ids from the global.saved tag stream of the user id stored in
     * preferences.
     */
    public static FeedlyStreamContent fetchSavedEntries(Context context) throws FeedException, IOException {
        String id;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        id = "user/" + preferences.getString("feedly_user_id", "") + "/tag/global.saved";
        try {
            Response<FeedlyStreamContent> entriesIdsResponse = getService(context)
                    .fetchStreamPage("1000", id).execute();
            if (!entriesIdsResponse.isSuccessful()) {
                throw new FeedException(entriesIdsResponse.errorBody().string());
            }
            return entriesIdsResponse.body();
        } catch (IllegalStateException | IOException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    /**
     * Lists unread ids in the user's global.all stream. With no stored LAST_FULL_FEEDLY_REFRESH it
     * asks for 5000 ids and sends newerThan 0. With a stored 1,000,000 it asks for 10000 ids newer
     * than 940,000. This method only reads that timestamp and never stores it.
     */
    public static FeedlyStreamContent fetchAllEntries(Context context) throws FeedException, IOException {
        // Fills the token cache before the request, if a token is stored.
        loadToken(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long lastRefresh = preferences
                .getLong("LAST_FULL_FEEDLY_REFRESH", 0) - TimeUnit.MINUTES.toMillis(1);
        String count = preferences
                .getLong("LAST_FULL_FEEDLY_REFRESH", 0) == 0 ? "5000" : "10000";
        long newerThan = preferences
                .getLong("LAST_FULL_FEEDLY_REFRESH", 0) == 0 ? 0 : lastRefresh;
        String id;
        id = "user/" + preferences.getString("feedly_user_id", "") + "/category/global.all";
        try {
            Response<FeedlyStreamContent> entriesIdsResponse = getService(context).fetchStreamIds(count, newerThan, "true", id)
                    .execute();
            if (!entriesIdsResponse.isSuccessful()) {
                throw new FeedException(entriesIdsResponse.errorBody().string());
            }

            return entriesIdsResponse.body();
        } catch (IllegalStateException | IOException e) {
            clearService();
            reloadToken();
            throw new FeedException(e);
        }
    }

    /**
     * Uses the stored refresh token to get a new access token. On success it stores the new token
     * and returns true; on any caught failure it resets the client and returns false. The refresh
     * request itself goes through the current service and its old token.
     */
    public static boolean refreshAccessToken(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String tokenRefresh = preferences
                .getString("FEEDLY_REFRESH_TOKEN", "");
        RefreshTokenBody body = new RefreshTokenBody();
        body.refresh_token = tokenRefresh;
        body.client_id = FeedlyConfig.appId;
        body.client_secret = FeedlyConfig.clientKey;
        body.grant_type = "refresh_token";

        try {
            Response<FeedlyToken> tokenResponse = getService(context)
                    .refreshAccessToken(body).execute();
            if (tokenResponse.isSuccessful()) {
                // Only the access token is replaced; the stored refresh token is kept for later
                // refreshes.
                preferences.edit().putString("FEEDLY_TOKEN", tokenResponse.body().getAccess_token()).apply();
            } else {
                throw new FeedException(tokenResponse.errorBody().string());
            }
            // Dropping the service makes the next getService rebuild it with the token just saved.
            service = null;
            return true;
        } catch (FeedException | IOException e) {
            clearService();
            reloadToken();
            return false;
        }
    }

    // Builds the Feedly service lazily with the stored access token
    private static FeedlyApi getService(Context context) {
        // The token is read only here, when the service is null. A token saved later takes effect
        // only after clearService or refreshAccessToken nulls the service.
        if (service == null) {

            accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("FEEDLY_TOKEN", "");
            // Replies are parsed with Gson. The callback executor posts to a main-looper Handler,
            // so callbacks of enqueued calls run on the main thread.
            Retrofit.Builder restAdapter = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(FeedlyConfig.baseUrl)
                    .client(ApiClient.getInstance(context, accessToken).getClient())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post);
            service = restAdapter.build().create(FeedlyApi.class);
        }
        return service;
    }
}
