/*
 * Declares the Retrofit endpoints of the Feedly cloud API that FeedlyClient drives. Each method
 * only describes a request; nothing is sent until FeedlyClient executes or enqueues the returned
 * Call. Paths are relative, so they resolve against the base URL given to the Retrofit builder.
 * Request bodies and replies are mapped to and from the data classes by the Gson converter that
 * builder installs. Some paths are shared: auth/token takes two body types, markers takes three,
 * and streams/ids is reached with two different sets of query parameters.
 */
package com.bridatra.palabre.core.feedly;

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

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

/**
 * FeedlyClient obtains its implementation only through Retrofit.create, so every method here needs
 * an HTTP annotation and a Call return type.
 */
public interface FeedlyApi {

  @GET("categories")
  Call<List<FeedlyCategory>> fetchCategories() throws FeedException;

  @DELETE("categories/{feedlyId}")
  Call<ResponseBody> deleteCategory(@Path("feedlyId") String feedlyid) throws FeedException;

  /**
   * The count is sent as a string query value; FeedlyClient passes "1000" when it lists saved
   * entries.
   */
  @GET("streams/ids")
  Call<FeedlyStreamContent> fetchStreamPage(@Query("count") String count, @Query("streamId") String id) throws FeedException;

  /**
   * The id list itself is the body, so it is posted as a bare JSON array rather than wrapped in an
   * object as fetchEntries is.
   */
  @POST("feeds/.mget")
  Call<List<FeedlyFeedMetadata>> fetchFeedMetadata(@Body List<String> feedIds) throws FeedException;

  /**
   * The value is a millisecond timestamp; FeedlyClient sends 0 when it has no stored time and
   * otherwise the stored time minus one minute.
   */
  @GET("markers/reads")
  Call<LatestRead> fetchLatestRead(@Query("newerThan") long since) throws FeedException;

  @GET("profile")
  Call<FeedlyProfile> fetchProfile() throws FeedException;

  /**
   * Same path as refreshAccessToken; the grant_type field in the body tells the two exchanges
   * apart.
   */
  @POST("auth/token")
  Call<FeedlyToken> requestAccessToken(@Body TokenBody body);

  @POST("auth/token")
  Call<FeedlyToken> refreshAccessToken(@Body RefreshTokenBody body) throws FeedException;

  @GET("feeds/{feed}")
  Call<FeedDescription> fetchFeedDescription(@Path("feed") String feedId) throws FeedException;

  @GET("subscriptions")
  Call<List<FeedlySubscription>> fetchSubscriptions() throws FeedException;

  @POST("entries/.mget")
  Call<List<FeedlyEntry>> fetchEntries(@Body IdList ids) throws FeedException;

  /**
   * The page value goes out as the count query; FeedlyClient always sends "20".
   */
  @GET("search/feeds")
  Call<FeedlyFeed> searchFeeds(@Query("query") String query, @Query("count") String page) throws FeedException;

  /**
   * The unreadOnly flag is a string, so FeedlyClient passes "true" rather than a boolean.
   */
  @GET("streams/contents")
  Call<FeedlyStreamWithData> fetchStreamContents(@Query("unreadOnly") String unreadOnly, @Query("streamId") String streamId) throws FeedException;

  @GET("markers/tags")
  Call<FeedlyTaggedEntry> fetchTaggedEntries() throws FeedException;

  @POST("categories/{feedlyId}")
  Call<ResponseBody> updateCategory(@Path("feedlyId") String feedlyId, @Body UpdateCategory updateCategory) throws FeedException;

  @POST("subscriptions")
  Call<ResponseBody> updateSubscriptions(@Body UpdateSource subscription) throws FeedException;

  /**
   * These three methods share the markers path; the action and type fields that FeedlyClient sets
   * in each body select the operation.
   */
  @POST("markers")
  Call<ResponseBody> markEntriesRead(@Body ArticleRead articleRead) throws FeedException;

  @POST("markers")
  Call<ResponseBody> markReadBefore(@Body ArticleReadBefore articleReadBefore) throws FeedException;

  @POST("markers")
  Call<ResponseBody> markEntriesSaved(@Body FeedSaved feedSaved) throws FeedException;

  /**
   * Same endpoint as fetchStreamPage, with newerThan and unreadOnly added so a sync can ask only
   * for recent unread ids.
   */
  @GET("streams/ids") Call<FeedlyStreamContent> fetchStreamIds(@Query("count") String count, @Query("newerThan") long newerThan,
                                                             @Query("unreadOnly") String unreadOnly,
                                                             @Query("streamId") String id) throws FeedException;

  @DELETE("subscriptions/{feedlyId}")
  Call<ResponseBody> deleteSubscription(@Path("feedlyId") String feedlyId) throws FeedException;
}
