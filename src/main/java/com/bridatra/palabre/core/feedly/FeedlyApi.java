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

import d.ad;

import f.b.f_2;
import f.b.o;
import f.b.s;
import f.b.t;

import java.util.List;

/**
 * Paths are relative to FeedlyConfig.baseUrl, which getService sets on the builder.
 */
public interface FeedlyApi {

  @f_2(a = "categories")
  f.b_2<List<FeedlyCategory>> fetchCategories() throws FeedException;

  /**
   * Shares its path pattern with updateCategory; only the annotation and the body differ.
   */
  @f.b.b_2(a = "categories/{feedlyId}")
  f.b_2<ad> deleteCategory(@s(a = "feedlyId") String feedlyid) throws FeedException;

  /**
   * Shares "streams/ids" with fetchStreamIds, but this one sends no newerThan or unreadOnly.
   */
  @f_2(a = "streams/ids")
  f.b_2<FeedlyStreamContent> fetchStreamPage(@t(a = "count") String count, @t(a = "streamId") String id) throws FeedException;

  @o(a = "feeds/.mget")
  f.b_2<List<FeedlyFeedMetadata>> fetchFeedMetadata(@f.b.a_2 List<String> feedIds) throws FeedException;

  /**
   * since is a millisecond time; FeedlyClient sends 0 for a first sync.
   */
  @f_2(a = "markers/reads")
  f.b_2<LatestRead> fetchLatestRead(@t(a = "newerThan") long since) throws FeedException;

  @f_2(a = "profile")
  f.b_2<FeedlyProfile> fetchProfile() throws FeedException;

  /**
   * requestAccessToken and refreshAccessToken share this path and differ only in their body.
   */
  @o(a = "auth/token")
  f.b_2<FeedlyToken> requestAccessToken(@f.b.a_2 TokenBody body);

  @o(a = "auth/token")
  f.b_2<FeedlyToken> refreshAccessToken(@f.b.a_2 RefreshTokenBody body) throws FeedException;

  /**
   * feedId must already include "feed/"; fetchFeedAsync adds it.
   */
  @f_2(a = "feeds/{feed}")
  f.b_2<FeedDescription> fetchFeedDescription(@s(a = "feed") String feedId) throws FeedException;

  @f_2(a = "subscriptions")
  f.b_2<List<FeedlySubscription>> fetchSubscriptions() throws FeedException;

  @o(a = "entries/.mget")
  f.b_2<List<FeedlyEntry>> fetchEntries(@f.b.a_2 IdList ids) throws FeedException;

  /**
   * The second parameter is sent as "count", whatever its name.
   */
  @f_2(a = "search/feeds")
  f.b_2<FeedlyFeed> searchFeeds(@t(a = "query") String query, @t(a = "count") String page) throws FeedException;

  @f_2(a = "streams/contents")
  f.b_2<FeedlyStreamWithData> fetchStreamContents(@t(a = "unreadOnly") String unreadOnly, @t(a = "streamId") String streamId) throws FeedException;

  @f_2(a = "markers/tags")
  f.b_2<FeedlyTaggedEntry> fetchTaggedEntries() throws FeedException;

  @o(a = "categories/{feedlyId}")
  f.b_2<ad> updateCategory(@s(a = "feedlyId") String feedlyId, @f.b.a_2 UpdateCategory updateCategory) throws FeedException;

  @o(a = "subscriptions")
  f.b_2<ad> updateSubscriptions(@f.b.a_2 UpdateSource subscription) throws FeedException;

  /**
   * Three methods post to "markers"; the action and type fields of each body choose the operation.
   */
  @o(a = "markers")
  f.b_2<ad> markEntriesRead(@f.b.a_2 ArticleRead articleRead) throws FeedException;

  @o(a = "markers")
  f.b_2<ad> markReadBefore(@f.b.a_2 ArticleReadBefore articleReadBefore) throws FeedException;

  @o(a = "markers")
  f.b_2<ad> markEntriesSaved(@f.b.a_2 FeedSaved feedSaved) throws FeedException;

  /**
   * count and unreadOnly are strings ("5000", "true"); newerThan is a long.
   */
  @f_2(a = "streams/ids") f.b_2<FeedlyStreamContent> fetchStreamIds(@t(a = "count") String count, @t(a = "newerThan") long newerThan,
                                                             @t(a = "unreadOnly") String unreadOnly,
                                                             @t(a = "streamId") String id) throws FeedException;

  @f.b.b_2(a = "subscriptions/{feedlyId}")
  f.b_2<ad> deleteSubscription(@s(a = "feedlyId") String feedlyId) throws FeedException;
}
