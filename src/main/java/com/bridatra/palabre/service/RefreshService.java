package com.bridatra.palabre.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.account.Account;
import com.bridatra.palabre.account.AccountManager;
import com.bridatra.palabre.account.ProviderNames;
import com.bridatra.palabre.core.PreferenceKeys;
import com.bridatra.palabre.core.error.FeedlyApiException;
import com.bridatra.palabre.core.event.RefreshCompletedEvent;
import com.bridatra.palabre.core.event.RefreshErrorEvent;
import com.bridatra.palabre.core.event.RefreshProgressEvent;
import com.bridatra.palabre.core.event.RefreshReason;
import com.bridatra.palabre.core.event.UnreadChangedEvent;
import com.bridatra.palabre.core.feedly.FeedlyClient;
import com.bridatra.palabre.core.feedly.data.FeedlyCategory;
import com.bridatra.palabre.core.feedly.data.FeedlyEntry;
import com.bridatra.palabre.core.feedly.data.FeedlyStreamContent;
import com.bridatra.palabre.core.feedly.data.FeedlyStreamWithData;
import com.bridatra.palabre.core.feedly.data.FeedlySubscription;
import com.bridatra.palabre.core.feedly.data.FeedlyTaggedEntry;
import com.bridatra.palabre.core.feedly.data.FeedlyToken;
import com.bridatra.palabre.core.feedly.data.Feeds;
import com.bridatra.palabre.core.feedly.data.LatestRead;
import com.bridatra.palabre.core.feedly.data.Tags;
import com.bridatra.palabre.core.fetch.FeedFetcher;
import com.bridatra.palabre.core.readoutbox.ReadOutboxManager;
import com.bridatra.palabre.data.CategoryData;
import com.bridatra.palabre.data.SourceData;
import com.bridatra.palabre.provider.article.ArticleCursor;
import com.bridatra.palabre.provider.article.ArticleQuery;
import com.bridatra.palabre.provider.article.ArticleUri;
import com.bridatra.palabre.provider.article.ArticleValues;
import com.bridatra.palabre.provider.category.CategoryCursor;
import com.bridatra.palabre.provider.category.CategoryQueryBuilder;
import com.bridatra.palabre.provider.category.CategoryUri;
import com.bridatra.palabre.provider.category.CategoryValues;
import com.bridatra.palabre.provider.categorysource.ArticleFlagCursor;
import com.bridatra.palabre.provider.categorysource.ArticleFlagQueryBuilder;
import com.bridatra.palabre.provider.categorysource.CategorySourceUri;
import com.bridatra.palabre.provider.source.SourceCursor;
import com.bridatra.palabre.provider.source.SourceQueryBuilder;
import com.bridatra.palabre.provider.source.SourceUri;
import com.bridatra.palabre.provider.source.SourceValues;
import com.bridatra.palabre.provider.widgets.widget.WidgetQueryBuilder;
import com.bridatra.palabre.provider.widgets.widget.WidgetValues;
import com.bridatra.palabre.ui.activity.MainActivity;
import com.bridatra.palabre.ui.widgets.Widget44;
import com.bridatra.palabre.ui.widgets.WidgetUpdater;
import com.bridatra.palabre.utils.ArticleQueries;
import com.bridatra.palabre.utils.DebugLog;
import com.bridatra.palabre.utils.FullRefreshIds;
import com.bridatra.palabre.utils.IntentUris;
import com.bridatra.palabre.utils.ListUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;

import retrofit.RetrofitError;

/**
 * Refresh the whole DB
 */
public class RefreshService extends Service {
    static final String TAG = RefreshService.class.getSimpleName();

    private static AtomicBoolean refreshRunning = new AtomicBoolean(false);
    FeedlyToken feedlyToken;
    private int unreadRss;
	private int unreadFeedly;
	private int unreadRssBefore;
	private int unreadFeedlyBefore;
	private ArrayList<CategoryData> categories;
	private ArrayList<SourceData> sources;
	int pendingRefreshes;

    /**
     * Refresh the RSS sources. The given callback is notified when there is nothing to refresh,
     * else through the refresh task callback.
     */
    public void refreshRss(final Context context, final RefreshCallback refreshCallback) {
        broadcastState(ProviderNames.RSS, RefreshState.START);
        WidgetUpdater.update(RefreshService.this, Widget44.class);
        broadcastProgress(ProviderNames.RSS, RefreshState.PROGRESS, 5);

        SourceQueryBuilder sourceQuery = new SourceQueryBuilder();
        sourceQuery.openParen().feedlyId(new String[]{""}).or().feedlyId((String[])null).closeParen().and().urlNot(new String[]{""});
        SourceCursor sourceCursor = new SourceCursor(context.getContentResolver().query(SourceUri.contentUri("com.bridatra.palabre.provider.rss"), SourceUri.ALL_COLUMNS, sourceQuery.sel(), sourceQuery.args(), null));

        if (sourceCursor.getCount() == 0) {
            sourceCursor.close();
            refreshCallback.onRefreshDone();
        } else {

            final RefreshTaskCallback refreshTaskCallback = new RefreshTaskCallback(RefreshService.this, refreshCallback);
            final ProgressTracker progressTracker = new ProgressTracker(RefreshService.this, refreshTaskCallback);
            HashSet<String> fetchUrls = new HashSet<>();

            while (sourceCursor.moveToNext()) {
                final long sourceId = sourceCursor.getId();
                final String iconUrl = sourceCursor.getIconUrl();
                final String sourceName = sourceCursor.getTitle();
                final String baseUrl = sourceCursor.getUrl();
                progressTracker.addTask();

                FeedFetcher.fetch(sourceCursor.getUrl(), true, new FeedFetchCallback(RefreshService.this, baseUrl, context, progressTracker, fetchUrls, sourceId));
            }
            sourceCursor.close();
        }
    }

    /**
     * Do the feedly refresh in this order :
     * - list of categories
     * - subscriptions
     * - streams content
     * - "saved" tag
     * - "read" tag
     */
    public void refreshFeedly(Context context)
    {
        if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Refresh Feedly");
        broadcastState(ProviderNames.FEEDLY, RefreshState.START);
        WidgetUpdater.update(RefreshService.this, Widget44.class);
        broadcastProgress(ProviderNames.FEEDLY, RefreshState.PROGRESS, 2);

        ReadOutboxManager.getInstance(context).sendPending();
        broadcastProgress(ProviderNames.FEEDLY, RefreshState.PROGRESS, 5);
        int position = 0;
        // List of item of ArrayList of operation
        final ArrayList<ContentProviderOperation> providerOperation = new ArrayList<>();
        ArrayList<CategoryData> categoriesData = new ArrayList<>();
        CategoryQueryBuilder urlBuilder = new CategoryQueryBuilder();
        CategoryCursor cursor = new CategoryCursor(context.getContentResolver().query(CategoryUri.contentUri("com.bridatra.palabre.provider.feedly"), new String[]{"_id", "category__feedly_id", "category__title", "order_index"}, urlBuilder.sel(), urlBuilder.args(), "order_index ASC"));
        while (cursor.moveToNext()) {
            CategoryData categoryData = new CategoryData();
            categoryData.id = cursor.getId();
            categoryData.feedlyId = cursor.getFeedlyId();
            categoryData.orderIndex = cursor.getOrderIndex();
			categoryData.title = cursor.getTitle();

            categoriesData.add(categoryData);
        }
        cursor.close();
        int orderIndex = 0;
        if (categoriesData.size()>0) {
            orderIndex = categoriesData.get(categoriesData.size() - 1).orderIndex + 1;
        }
        try {
            List<FeedlyCategory> categories = FeedlyClient.getCategories(RefreshService.this);
            if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Refresh Feedly categories loaded");
            if (categories != null) {
                for (FeedlyCategory category : categories) {
                    if (TextUtils.isEmpty(category.getId()))
                        break;
                    position++;
                    CategoryData finalCategoryData = null;
                    for (CategoryData categoryData : categoriesData) {
                        if (categoryData.feedlyId != null
                                && categoryData.feedlyId.equals(category.getId())) {
                            finalCategoryData = categoryData;
                            break;
                        }
                    }
                    // If no category has this feedly id, we search for a category with the same name:
                    // if found, we update its feedly id, else we add a new category
                    if (finalCategoryData == null) {
                        for (CategoryData categoryData : categoriesData) {
                            if (categoryData.title.equals(category.getLabel())) {
                                finalCategoryData = categoryData;
                                break;
                            }
                        }
                        if (finalCategoryData == null) {
                            providerOperation.add(ContentProviderOperation
                                    .newInsert(CategoryUri.contentUri("com.bridatra.palabre.provider.feedly"))
                                    .withValue("category__title",
                                            category.getLabel())
                                    .withValue("category__feedly_id",
                                            category.getId())
                                    .withValue("order_index", orderIndex)
                                    .build());
                            orderIndex++;
                        } else {
                            CategoryValues categoryValues = new CategoryValues();
                            categoryValues.feedlyId(category.getId());
                            context.getContentResolver()
                                    .update(CategoryUri.contentUri("com.bridatra.palabre.provider.feedly"), categoryValues
                                            .values(), "_id = " + finalCategoryData.id, new String[]{});
                        }
                    } else {
                        CategoryValues categoryValues = new CategoryValues();
                        categoryValues.title(category.getLabel());
                        context.getContentResolver()
                                .update(CategoryUri.contentUri("com.bridatra.palabre.provider.feedly"), categoryValues
                                        .values(), "_id = " + finalCategoryData.id, new String[]{});
                    }
                    broadcastProgress(ProviderNames.FEEDLY, RefreshState.PROGRESS, 5 + position * 5 / categories.size());
                }

                //Propagate category update
                applyFeedlyBatch(context, providerOperation);
                loadFeedlySubscriptions(context);
            } else {
                reportError(new Exception("FeedlyCategory is null"), ProviderNames.FEEDLY);
            }
        } catch (FeedlyApiException | RetrofitError e) {
            reportError(e, ProviderNames.FEEDLY);
        }
    }

    int remainingFeeds;

    /**
     * Load subscriptions from Feedly, with their categories, then refresh the streams.
     */
    private void loadFeedlySubscriptions(Context context) {
        if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Load Feedly Subscriptions");

        int position = 0;
        boolean fullRefresh;

        // List of item of ArrayList of operation
        final ArrayList<ContentProviderOperation> providerOperation = new ArrayList<>();

        ArrayList<CategoryData> categoriesData = new ArrayList<>();
        CategoryQueryBuilder urlBuilder = new CategoryQueryBuilder();
        CategoryCursor cursor = new CategoryCursor(context.getContentResolver().query(CategoryUri.contentUri("com.bridatra.palabre.provider.feedly"), new String[]{"_id", "category__feedly_id", "order_index"}, urlBuilder.sel(), urlBuilder.args(), "order_index ASC"));
        while (cursor.moveToNext()) {
            CategoryData categoryData = new CategoryData();
            categoryData.id = cursor.getId();
            categoryData.feedlyId = cursor.getFeedlyId();
            categoryData.orderIndex = cursor.getOrderIndex();

            categoriesData.add(categoryData);
        }
        cursor.close();
        int orderIndex = 0;
        if (categoriesData.size()>0) {
            orderIndex = categoriesData.get(categoriesData.size() - 1).orderIndex + 1;
        }

        ArrayList<SourceData> sourcesData = new ArrayList<>();
        SourceQueryBuilder sourceQuery = new SourceQueryBuilder();
        SourceCursor srcCursor = new SourceCursor(context.getContentResolver().query(SourceUri.contentUri("com.bridatra.palabre.provider.feedly"), new String[]{"_id", "source__feedly_id", "icon_url"}, sourceQuery.sel(), sourceQuery.args(), null));
        while (srcCursor.moveToNext()) {
            SourceData sourceData = new SourceData();
            sourceData.id = String.valueOf(srcCursor.getId());
            sourceData.feedlyId = srcCursor.getFeedlyId();
            sourceData.iconUrl = srcCursor.getIconUrl();
            sourcesData.add(sourceData);
        }
        srcCursor.close();

        ArrayList<String> feedlyIdToRemove = new ArrayList<>();

        broadcastProgress(ProviderNames.FEEDLY, RefreshState.PROGRESS, 10);

        try {
            List<FeedlySubscription> subscriptions = FeedlyClient.getSubscriptions(RefreshService.this);

            if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Feedly Subscriptions loaded");

            if (subscriptions == null) {
                reportError(new Exception("FeedlySubscription is null"), ProviderNames.FEEDLY);

            } else {
                List<String> allSourcesIds = FullRefreshIds.getSourceIds(context);
                fullRefresh = PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_FULL_FEEDLY_REFRESH", 0) == -1;
                for (FeedlySubscription subscription : subscriptions) {
                    int progress = position * 5 / subscriptions.size();
                    progress += 10;
                    position++;

                    SourceData finalSourceData = null;
                    for (SourceData sourceData : sourcesData) {
                        if (sourceData.feedlyId != null && sourceData.feedlyId.equals(subscription.getId())) {
                            finalSourceData = sourceData;
                            break;
                        }
                    }

                    String googlefaviconUrl = "";
                    if (TextUtils.isEmpty(subscription.getVisualUrl()) && subscription.getWebsite() != null)
                        googlefaviconUrl = "http://www.google.com/s2/favicons?domain="+subscription.getWebsite();
                    else
                        googlefaviconUrl = subscription.getVisualUrl();
                    if (finalSourceData == null) {

                        String url = subscription.getWebsite();

                        providerOperation.add(ContentProviderOperation.newInsert(SourceUri.contentUri("com.bridatra.palabre.provider.feedly"))
                                .withValue("source__title",
                                        subscription.getTitle())
                                .withValue("source__feedly_id",
                                        subscription.getId())
                                .withValue("icon_url",
                                        googlefaviconUrl)
                                .withValue("url", url)
                                .build());

                        int sourceOperationIndex = providerOperation.size() - 1;
                        if (!fullRefresh) {
                            allSourcesIds.add(subscription.getId());
                        }
						if (subscription.getCategories().length == 0) {
							FeedlyCategory category = new FeedlyCategory();
							category.setId("uncat");
							category.setLabel(context.getResources()
									.getString(R.string.uncategorized));
							subscription
									.setCategories(new FeedlyCategory[]{category});
						}
						for (FeedlyCategory category : subscription.getCategories()) {
							CategoryData finalCategoryData = null;
							for (CategoryData categoryData : categoriesData) {
								if (categoryData.feedlyId != null
										&& categoryData.feedlyId.equals(category.getId())) {
									finalCategoryData = categoryData;
									break;
								}
							}
							if (finalCategoryData == null) {
								// If the category was not already created in the
								// db
								// We create it now, this operation will not be
								// reloaded
								// on next refresh since the categoryData will be
								// created in the ArrayList categoriesData
								CategoryValues categoryValues = new CategoryValues();
								categoryValues.title(category.getLabel());
								categoryValues.feedlyId(category.getId());
                                categoryValues.orderIndex(orderIndex++);
                                Uri uri = context
										.getContentResolver()
										.insert(CategoryUri
                                                .contentUri("com.bridatra.palabre.provider.feedly"),
                                                categoryValues
                                                        .values());
								finalCategoryData = new CategoryData();
								finalCategoryData.id = Long.parseLong(uri
										.getLastPathSegment());
								finalCategoryData.title = category.getLabel();
								finalCategoryData.feedlyId = category.getId();

								categoriesData.add(finalCategoryData); // We add
																		// the
																		// new
																		// category
																		// in
																		// category
																		// list
																		// to be
																		// used
																		// in
																		// next
																		// sources
																		// update
							}
							providerOperation
									.add(ContentProviderOperation
											.newInsert(
													CategorySourceUri
															.contentUri("com.bridatra.palabre.provider.feedly"))
											.withValue(
													"category_id",
													finalCategoryData.id)
											.withValueBackReference(
													"source_id",
													sourceOperationIndex)
											.build());
						}
                    } else {
                        // Source already found

                        if (finalSourceData.iconUrl == null || !finalSourceData.iconUrl.equals(googlefaviconUrl)) {
                            providerOperation.add(ContentProviderOperation.newUpdate(SourceUri.contentUri("com.bridatra.palabre.provider.feedly"))
                                    .withSelection("_id=?", new String[]{finalSourceData.id})
                                    .withValue("source__feedly_id",
                                            subscription.getId())
                                    .withValue("icon_url",
                                            TextUtils.isEmpty(googlefaviconUrl) ? "" : googlefaviconUrl)
                                    .build());
                        }

                        // Source found, we delete its links to categories

                        providerOperation
                                .add(ContentProviderOperation
                                        .newDelete(
                                                CategorySourceUri
                                                        .contentUri("com.bridatra.palabre.provider.feedly"))
                                        .withSelection(
                                                "source_id=?",
                                                new String[]{finalSourceData.id})
                                        .build());

                        // All categories are linked to this source again
                        if (subscription.getCategories().length == 0) {
                            FeedlyCategory category = new FeedlyCategory();
                            category.setId("uncat");
                            category.setLabel(context.getResources()
                                    .getString(R.string.uncategorized));
                            subscription
                                    .setCategories(new FeedlyCategory[]{category});
                        }

                        // Source found, we read the categories
                        for (FeedlyCategory category : subscription.getCategories()) {
                            CategoryData finalCategoryData = null;
                            for (CategoryData categoryData : categoriesData) {
                                if (categoryData.feedlyId != null
                                        && categoryData.feedlyId.equals(category.getId())) {
                                    finalCategoryData = categoryData;
                                    break;
                                }
                            }
                            if (finalCategoryData == null) {
                                // If the category was not already created in the
                                // db
                                // We create it now, this operation will not be
                                // reloaded
                                // on next refresh since the categoryData will be
                                // created in the ArrayList categoriesData
                                CategoryValues categoryValues = new CategoryValues();
                                categoryValues.title(category.getLabel());
                                categoryValues.feedlyId(category.getId());
								categoryValues.orderIndex(orderIndex++);
								Uri uri = context.getContentResolver().insert(CategoryUri.contentUri("com.bridatra.palabre.provider.feedly"), categoryValues.values());

								finalCategoryData = new CategoryData();
								finalCategoryData.id = Long.parseLong(uri.getLastPathSegment());
								finalCategoryData.title = category.getLabel();
								finalCategoryData.feedlyId = category.getId();

								categoriesData.add(finalCategoryData); // We add
																		// the
																		// new
																		// category
																		// in
																		// category
																		// list
																		// to be
																		// used
																		// in
																		// next
																		// sources
																		// update
                            }
                            providerOperation
                                    .add(ContentProviderOperation
                                            .newInsert(
                                                    CategorySourceUri
                                                            .contentUri("com.bridatra.palabre.provider.feedly"))
                                            .withValue(
                                                    "category_id",
                                                    finalCategoryData.id)
                                            .withValue(
                                                    "source_id",
                                                    Long.parseLong(finalSourceData.id))
                                            .build());
                        }
                    }
                    broadcastProgress(ProviderNames.FEEDLY, RefreshState.PROGRESS, progress);
                }

                // We remove sources no more available in feedly
                SourceQueryBuilder urlBuilder3 = new SourceQueryBuilder();
                urlBuilder3.feedlyIdNot(null).and().feedlyIdNot("").and().feedlyIdNot("unsource");

                SourceCursor cursor3 = new SourceCursor(context.getContentResolver()
                        .query(SourceUri.contentUri("com.bridatra.palabre.provider.feedly"), new String[]{
                                        "_id", "source__feedly_id"},

                                urlBuilder3.sel(), urlBuilder3.args(), null));
                while (cursor3.moveToNext()) {
                    boolean found = false;
                    for (FeedlySubscription subscription : subscriptions) {
                        if (subscription.getId().equals(
                                cursor3.getFeedlyId())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {

                        context.getContentResolver().delete(SourceUri
                                .contentUri("com.bridatra.palabre.provider.feedly"), "_id=?",
                                new String[]{String
                                        .valueOf(cursor3
                                                .getId())});
                        context.getContentResolver()
                                .delete(CategorySourceUri
                                                .contentUri("com.bridatra.palabre.provider.feedly"),
                                        "source_id=?",
                                        new String[]{String.valueOf(cursor3
                                                .getId())});
                    }
                }
                cursor3.close();

                applyFeedlyBatch(context, providerOperation);

                refreshFeedlyStreams(context, allSourcesIds);
            }
        } catch (FeedlyApiException | RetrofitError e) {
            reportError(e, ProviderNames.FEEDLY);
        }
    }

    private void refreshFeedlyStreams(final Context context, List<String> allSourcesIds) {
        if (allSourcesIds.size() != 0 && PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_FULL_FEEDLY_REFRESH", 0) != 0) {

            try {
                remainingFeeds = allSourcesIds.size();
                for (String sourceId : allSourcesIds) {
                    FeedlyStreamWithData feedlyStreamWithData = FeedlyClient
                            .getStream(RefreshService.this, sourceId);

                    if (feedlyStreamWithData!= null && feedlyStreamWithData.getItems() != null && feedlyStreamWithData.getItems().size()!=0)
                        storeEntries(context, feedlyStreamWithData.getItems(), new EntryStoreCallback(this, context));
                    remainingFeeds--;
                    if (remainingFeeds==0) {
                        loadStreamContent(context);
                    }
                }
            } catch (FeedlyApiException | RetrofitError e) {
                reportError(e, ProviderNames.FEEDLY);
            }
        } else {
            loadStreamContent(context);
        }
    }

    /**
     * Report that an error was met and finish refresh
     */
    private void reportError(Exception e, ComponentName component)
    {
        if (DebugLog.isEnabled()) DebugLog.debug(TAG, e.getMessage(), e);
        broadcastProgress(component, RefreshState.PROGRESS, 100);
        broadcastState(component, RefreshState.STOP);
        EventBus.a().c(new RefreshErrorEvent());

        pendingRefreshes--;
        finishRefresh(PreferenceManager.getDefaultSharedPreferences(this));
    }

    int batchCount;
    int batchesDone;

    /**
     * Load all IDs of the stream articles, then perform multiple small requests to retrieve their contents.
     */
    final void loadStreamContent(final Context context)
    {
        if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Load Feedly Stream Content");
        broadcastProgress(ProviderNames.FEEDLY, RefreshState.PROGRESS, 16);
        List<String> itemsIds = new ArrayList<>();
        try {
            FeedlyStreamContent feedlyStreamContent = FeedlyClient.getStreamIds(RefreshService.this);

            if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Feedly Stream Content loaded");
            if (feedlyStreamContent != null)
                itemsIds = feedlyStreamContent.getIds();

        } catch (FeedlyApiException | RetrofitError e) {
            reportError(e, ProviderNames.FEEDLY);
            return;
        }

        broadcastProgress(ProviderNames.FEEDLY, RefreshState.PROGRESS, 18);

        if (itemsIds.size()!=0) {// no need to make new requests if no new articles

            List<List<String>> listOfLists = ListUtils.split(itemsIds, 1000);
            batchCount = listOfLists.size();
            if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Launching " + batchCount + " tasks for " + itemsIds.size() + " articles");
            batchesDone = 0;

            int totalCount = itemsIds.size()*2; // we will do 2 loops of this count
            for (int i = 0; i< listOfLists.size(); i++) {
                try {
                    FeedlyClient.getEntriesAsync(RefreshService.this, listOfLists.get(i), new BatchCallback(this, listOfLists, i, context, totalCount));
                } catch (FeedlyApiException e) {
                    reportError(e, ProviderNames.FEEDLY);
                    break;
                }
            }
        } else {
            broadcastProgress(ProviderNames.FEEDLY, RefreshState.PROGRESS, 98);
            loadMarkAsSaved(context);
        }
    }

    /**
     * Insert the new entries in the Feedly DB and update the existing ones, in batches of about 50 operations.
     */
    private void storeEntries(Context context, List<FeedlyEntry> entries, EntryProgressCallback progressCallback)
    {
        ArrayList<ContentProviderOperation> providerOperation = new ArrayList<>();

        ArticleQuery articleQuery = new ArticleQuery();
        ArticleCursor articleCursor = new ArticleCursor(context.getContentResolver()
                .query(ArticleUri.contentUri("com.bridatra.palabre.provider.feedly"),
                        new String[]{"feedly_id"},
                        articleQuery.sel(),
                        articleQuery.args(), null));
        List<String> alreadyStoredFeedlyIds = new ArrayList<>();
        while (articleCursor.moveToNext()) {
            alreadyStoredFeedlyIds.add(articleCursor.getFeedlyId());
        }
        articleCursor.close();

        ArrayList<SourceData> sourcesData = new ArrayList<>();
        SourceQueryBuilder sourceQuery = new SourceQueryBuilder();
        SourceCursor srcCursor = new SourceCursor(context.getContentResolver()
                .query(SourceUri.contentUri("com.bridatra.palabre.provider.feedly"),
                        new String[]{"_id",
                                "source__feedly_id"},
                        sourceQuery.sel(), sourceQuery.args(),
                        null));
        while (srcCursor.moveToNext()) {
            SourceData sourceData = new SourceData();
            sourceData.id = String.valueOf(srcCursor.getId());
            sourceData.feedlyId = srcCursor.getFeedlyId();
            sourcesData.add(sourceData);
        }
        srcCursor.close();

        boolean saved;
        long now = System.currentTimeMillis();
        for (int i = 0; i < entries.size(); i++) {
            FeedlyEntry entry = entries.get(i);
            long date = entry.getCrawled();
            if (date <1L || date>now)
                date = now;
            if (alreadyStoredFeedlyIds.contains(entry.getId())) {
                //this entry already exists in DB, so we update it

                int note = entry.getEngagement()==null?0:Integer.valueOf(entry.getEngagement());

                boolean read = (entry.getUnread().equals("false"));

                saved = false;
                String content = "";
                String fullContent = "";
                try {
                    content = entry.getContent().getContent();
                } catch (NullPointerException e){}
                // the full content is only kept when the entry has a content, not a summary
                if (TextUtils.isEmpty(content)) {
                    try {
                        content = entry.getSummary().getContent();
                    } catch (NullPointerException e){}
                } else {
                    fullContent = content;
                }
                if (content == null)
                    content = "";
                if (entry.getTags() != null) {
                    for (Tags tag : entry.getTags()) {
                        if (tag.getId().endsWith("global.saved"))
                            saved = true;
                    }
                }
                Uri uri = ArticleUri.contentUri("com.bridatra.palabre.provider.feedly");
                ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(uri)
                        .withSelection("feedly_id=?", new
                                String[]{entry.getId()})
                        .withValue("note",
                                note)
                        .withValue("read",
                                read)
                        .withValue("saved",
                                saved)
                        .withValue("feedly_id", entry.getId())
                        .withValue("author", entry.getAuthor())
                        .withValue("title", entry.getTitle())
                        .withValue("date", date)
                        .withValue("content", content)
                        .withValue("full_content", fullContent);
                providerOperation.add(operation.build());
            } else {
                //this entry is new, so we create it with the description, content, title etc...
                int note = entry.getEngagement()==null?0:Integer.valueOf(entry.getEngagement());

                String content = "";
                String fullContent = "";
                try {
                    content = entry.getContent().getContent();
                }catch (NullPointerException e) {}
                // the full content is only kept when the entry has a content, not a summary
                if (TextUtils.isEmpty(content)) {
                    try {
                        content = entry.getSummary().getContent();
                    } catch (NullPointerException e) {}
                } else {
                    fullContent = content;
                }

                if (content == null)
                    content = "";

                String description = "";
                try {
                    description = Jsoup.parse(content).text();
                } catch (NullPointerException e) {}

                String url = "";
                if (entry.getAlternate() != null && entry.getAlternate().length > 0 && entry.getAlternate().length > 0) {
                    url = entry.getAlternate()[0].getHref();
                }

                // Find the source of the entry; if it doesn't exist, the entry is linked to the "unsource"

                SourceData finalSourceData = null;
                for (SourceData sourceData : sourcesData) {
                    if (sourceData.feedlyId != null && sourceData.feedlyId.equals(entry.getOrigin().getStreamId())) {
                        finalSourceData = sourceData;
                        break;
                    }
                }
                if (finalSourceData == null) {

                    if (DebugLog.isEnabled()) DebugLog.warn(TAG, "Unable to find a feed with id: " + entry.getOrigin().getStreamId());
                    if (DebugLog.isEnabled()) DebugLog.info(TAG, "Source not existing. Looking the unsource one.");
                    for (SourceData sourceData : sourcesData) {
                        if (sourceData.feedlyId != null && sourceData.feedlyId.equals("unsource")) {
                            // we found the unsource
                            finalSourceData = sourceData;
                            break;
                        }
                    }
                    if (finalSourceData == null) {
                        if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Source not existing. Creating the unsource one.");
                        // There is no unsource currently, we create one
                        SourceValues unsource = new SourceValues();
                        unsource.feedlyId("unsource");
                        Uri source = unsource.insert("com.bridatra.palabre.provider.feedly", context.getContentResolver());

                        finalSourceData = new SourceData();
                        finalSourceData.id = String.valueOf(ContentUris.parseId(source));
                        finalSourceData.feedlyId = "unsource";
                        sourcesData.add(finalSourceData);

                    }
                }

                //We increment the count if the article is not read
                if ((entry.getUnread().equals("true")))
                    incrementUnread("com.bridatra.palabre.provider.feedly",finalSourceData.id);

                String imageUrl = "";

                if (entry.getVisual()!=null && entry.getVisual().getUrl().contains("http")) {
                    imageUrl = entry.getVisual().getUrl();
                }

                saved = false;
                if (entry.getTags() != null) {
                    for (Tags tag : entry.getTags()) {
                        if (tag.getId().endsWith("global.saved"))
                            saved = true;
                    }
                }

                providerOperation.add(ContentProviderOperation
                        .newInsert(ArticleUri.contentUri("com.bridatra.palabre.provider.feedly"))

                        .withValue("title", entry.getTitle())
                        .withValue("date", date)
                        .withValue("feedly_id", entry.getId())
                        .withValue("author", entry.getAuthor())
                        .withValue("saved", saved)
                        .withValue("image", imageUrl)
                        .withValue("content", content)
                        .withValue("full_content", fullContent)
                        .withValue("summary", description)
                        .withValue("link_url", url)
                        .withValue("note", note)
                        .withValue("source_id", Long.parseLong(finalSourceData.id))
                        .withValue("read",
                                (entry.getUnread().equals("false")))
                        .withYieldAllowed((i==0))
                        .build());
            }

            if (progressCallback != null) {
                progressCallback.onEntryProcessed();
            }

            if (providerOperation.size() > 50) {
                applyFeedlyBatch(context, providerOperation);
                providerOperation.clear();

                if (progressCallback != null) {
                    progressCallback.onEntriesStored(50);
                }
            }
        }

        applyFeedlyBatch(context, providerOperation);
        if (progressCallback != null)
            progressCallback.onEntriesStored(entries.size()%50);
    }

    /**
     * Apply the given ContentProvider batch to the RSS DB. Failures are ignored.
     */
    private void applyRssBatch(final Context context, final ArrayList<ContentProviderOperation> providerOperation) {
        try {
            context.getContentResolver().applyBatch("com.bridatra.palabre.provider.rss", providerOperation);
        } catch (RemoteException | OperationApplicationException e) {
        }
    }

    /**
     * Apply the given ContentProvider batch to the Feedly DB. Failures are ignored.
     */
    private void applyFeedlyBatch(final Context context, final ArrayList<ContentProviderOperation> providerOperation) {
        try {
            context.getContentResolver().applyBatch("com.bridatra.palabre.provider.feedly", providerOperation);
        } catch (RemoteException | OperationApplicationException e) {
        }
    }

    /**
     * Increments the source's unread count, and the one of the categories containing it
     */
    private void incrementUnread(String type, String sourceId) {
        for (SourceData source : sources) {
            if (source.id.equals(sourceId) && source.provider.equals(type)) {
                source.unreadCount ++;
            }
        }

        for (CategoryData cat :  categories) {
            for (SourceData source : cat.sources) {
                if (source.id.equals(sourceId) && source.provider.equals(type)) {
                    cat.unreadCount++;
                }
            }
        }
    }

    /**
     * Remove the articles exceeding 1000 per Feedly source, and the unsaved ones exceeding the DB limit
     */
    private void removeOldArticles(Context context, ComponentName component) {
        final int dbCodeLimitation = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("ARTICLE_DB_LIMIT", "5000"));
        if (DebugLog.isEnabled()) DebugLog.debug(TAG, "removeOldArticles");

        boolean isFeedly = false;
        boolean isRss = false;
        AccountManager allAccounts = AccountManager.getInstance(RefreshService.this);

        for (ComponentName acc : allAccounts.getProviders()) {
            if (acc.equals(ProviderNames.FEEDLY))
                isFeedly = true;
            else if (acc.equals(ProviderNames.RSS))
                isRss = true;
        }
        if (isRss)
            unreadRss = countRows("com.bridatra.palabre.provider.rss", context);
        if (isFeedly)
            unreadFeedly = countRows("com.bridatra.palabre.provider.feedly", context);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ArticleQuery articleQuery = new ArticleQuery();
        ArticleCursor cursor = articleQuery.query(context.getContentResolver(), new String[]{"date"}, "date DESC LIMIT 1");
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            long dateInMs = cursor.getDate().getTime();
            if (sp.getLong("LAST_FULL_FEEDLY_REFRESH", 0) < dateInMs) { // this test is just to protect from an older article coming in later
                sp.edit().putLong("LAST_FULL_FEEDLY_REFRESH", dateInMs).apply();
            }
        }
        cursor.close();
        if (component.equals(ProviderNames.FEEDLY)) {
            ArticleCursor acursor = ArticleQueries.countBySource(context, "com.bridatra.palabre.provider.feedly", null);

            Set<Long> sources = new HashSet<>();
            while (acursor.moveToNext()) {
                if (acursor.getInt(0) > 1000)
                    sources.add(acursor.getLong(1));
            }
            acursor.close();

            // the articles of these sources beyond the 1000th one
            Set<Long> ids = new HashSet<>();
            for (Long source : sources) {
                ArticleQuery select = new ArticleQuery();
                select.sourceId(new long[]{source});
                ArticleCursor cursor2 = select.query(
                        "com.bridatra.palabre.provider.feedly"
                        , getContentResolver()
                        , new String[]{"_id"}
                        , "read ASC, date DESC"
                        );

                cursor2.moveToPosition(999);
                while (cursor2.moveToNext()) {
                    ids.add(cursor2.getId());
                }
                cursor2.close();
            }
            if (ids.size()>0) {
                int count = 0;
                int deleted = 0;
                StringBuilder sb = new StringBuilder();
                for (Long id : ids) {
                    if (count>500) {
                        deleted += getContentResolver().delete(ArticleUri.contentUri("com.bridatra.palabre.provider.feedly"), sb.toString(), null);
                        sb = new StringBuilder();
                        sb.append("_id"+"="+id);
                        count = 0;
                    } else {
                        if (count>0)
                            sb.append(" OR ");
                        sb.append("_id"+"="+id);
                    }
                    count++;
                }
                if (!TextUtils.isEmpty(sb))
                    deleted += getContentResolver().delete(ArticleUri.contentUri("com.bridatra.palabre.provider.feedly"), sb.toString(), null);
            }
        }

        ArticleQuery select = new ArticleQuery();
        select.saved(false);

        ArticleCursor cursor2 = select.query(component.equals(ProviderNames.FEEDLY) ? "com.bridatra.palabre.provider.feedly" : "com.bridatra.palabre.provider.rss", getContentResolver(), new String[]{"_id"}, "date DESC");

        if (cursor2.getCount() > dbCodeLimitation) {
            cursor2.moveToPosition(dbCodeLimitation);

            StringBuilder sb = new StringBuilder();
            sb.append("_id"+"="+cursor2.getId());
            int count = 0;
            while (cursor2.moveToNext()) {
                count++;
                if (count>500) {
                    getContentResolver().delete(ArticleUri.contentUri(component.equals(ProviderNames.FEEDLY) ? "com.bridatra.palabre.provider.feedly" : "com.bridatra.palabre.provider.rss"), sb.toString(), null);
                    sb = new StringBuilder();
                    sb.append("_id"+"="+cursor2.getId());
                    count = 0;
                } else {
                    sb.append(" OR "+"_id"+"="+cursor2.getId());
                }
            }
            getContentResolver().delete(ArticleUri.contentUri(component.equals(ProviderNames.FEEDLY) ? "com.bridatra.palabre.provider.feedly" : "com.bridatra.palabre.provider.rss"), sb.toString(), null);
        }

        // Unread count for the launcher badge
        if (component.equals(PalabreApplication.getCurrentAccount())) {
            try {
                ArticleQuery artQuery = new ArticleQuery();
                artQuery.read(false);
                cursor2.close();
                cursor2 = artQuery.query(component.equals(ProviderNames.FEEDLY) ? "com.bridatra.palabre.provider.feedly" : "com.bridatra.palabre.provider.rss", getContentResolver(), new String[]{"_id"}, "date DESC");
                ContentValues values = new ContentValues();
                String mClass = context.getPackageManager().getLaunchIntentForPackage(
                        context.getPackageName()).getComponent().getClassName();
                values.put("tag", context.getPackageName()+"/"+mClass);
                values.put("count", cursor2.getCount());
                getContentResolver().insert(Uri.parse("content://com.teslacoilsw.notifier/unread_count"), values);

                DebugLog.debug(TAG, "Adding count "+cursor2.getCount()+" to "+context.getPackageName()+"/"+mClass);
            } catch (IllegalArgumentException ignore) {
            } catch (Exception e) {
                DebugLog.error(TAG, e.getMessage(), e);
            }
        }

        broadcastProgress(component, RefreshState.PROGRESS, 100);
        broadcastState(component, RefreshState.STOP);

        cursor2.close();
    }

    private void showSyncNotification(final Context context, final SharedPreferences sp)
    {
        for (CategoryData category : categories) {
            CategoryValues categoryValues = new CategoryValues();
            categoryValues.unreadCount(category.unreadCount);
            CategoryQueryBuilder builder = new CategoryQueryBuilder();
            builder.id(new long[]{category.id});
            categoryValues.update(context.getContentResolver(), builder);
        }

        for (SourceData source : sources) {
            SourceValues categoryValues = new SourceValues();
            categoryValues.unreadCount(source.unreadCount);
            SourceQueryBuilder builder = new SourceQueryBuilder();
            builder.id(new long[] {Long.parseLong(source.id)});
            categoryValues.update(context.getContentResolver(), builder);
        }

        int totalUnreadRss = unreadRss - unreadRssBefore;
        if (unreadRssBefore == -1)
            totalUnreadRss = 0;
        sp.edit().putInt("NB_UNREAD_SINCE_LAST_OPEN_RSS", sp.getInt("NB_UNREAD_SINCE_LAST_OPEN_RSS", 0) + totalUnreadRss).apply();

        int totalUnreadFeedly = unreadFeedly - unreadFeedlyBefore;
        if (unreadFeedlyBefore == -1)
            totalUnreadFeedly = 0;

            sp.edit().putInt("NB_UNREAD_SINCE_LAST_OPEN_FEEDLY", sp.getInt("NB_UNREAD_SINCE_LAST_OPEN_FEEDLY", 0) + totalUnreadFeedly).apply();
        if (totalUnreadRss > 0 || totalUnreadFeedly > 0) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setData(IntentUris.getUnreadUri());
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder n  =
                    new NotificationCompat.Builder(context)
                            .setTicker(context.getString(R.string.sync_nb_feed, String.valueOf(totalUnreadRss + totalUnreadFeedly)))
                            .setContentTitle(context.getString(R.string.sync_ended))
                            .setContentText(context.getString(R.string.sync_nb_feed, String.valueOf(totalUnreadRss + totalUnreadFeedly)))
                            .setSmallIcon(R.drawable.ic_ab_logo)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setSound(Uri.parse(
                                    PreferenceManager.getDefaultSharedPreferences(context)
                                            .getString("NOTIFICATION_SOUND", "")));

            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
            int nb = 0;
            if (totalUnreadRss>0 && sp.getBoolean(PreferenceKeys.NOTIFY_RSS, false)) {
                nb++;
                inbox.addLine(context.getString(R.string.sync_nb_feed_for_cat,
                        String.valueOf(totalUnreadRss), "Rss"));
            }

            if (totalUnreadFeedly>0 && sp.getBoolean(PreferenceKeys.NOTIFY_FEEDLY, false)) {
                nb++;
                inbox.addLine(context.getString(R.string.sync_nb_feed_for_cat,
                        String.valueOf(totalUnreadFeedly), "Feedly"));
            }
            for (CategoryData categoryData : categories) {
                if (categoryData.unreadCount!= 0) {
                    nb++;
                    String type = context.getString(R.string.rss);
                    if (categoryData.provider.equals("com.bridatra.palabre.provider.feedly")) {
                        type =  context.getString(R.string.feedly);
                    }
                    inbox.addLine(context.getString(R.string.sync_nb_feed_for_cat, String.valueOf(categoryData.unreadCount), type+ " - " + categoryData.title));
                }
            }
            for (SourceData sourceData : sources){
                if (sourceData.unreadCount != 0){
                    nb++;
                    String type = context.getString(R.string.rss);
                    if (sourceData.provider.equals("com.bridatra.palabre.provider.feedly")) {
                        type =  context.getString(R.string.feedly);
                    }
                    inbox.addLine(context.getString(R.string.sync_nb_feed_for_cat, String.valueOf(sourceData.unreadCount), type + " - " + sourceData.title));
                }
            }
            if (nb>0) {
                inbox.setSummaryText(context.getString(R.string.app_name));
                n.setStyle(inbox);
                n.setColor(getResources().getColor(R.color.teal));
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                // 2 mean unread notification
                notificationManager.notify(2, n.build());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	public int countRows(String provider, Context context) {
        int rows = 0;
        ArticleQuery articleQuery = new ArticleQuery();
        ArticleCursor cursor = articleQuery.query(provider, context.getContentResolver(), new String[]{"COUNT(*)"});
        if (cursor != null) {
            cursor.moveToFirst();
            rows = cursor.getInt(0);
            cursor.close();
        }
        return rows;
    }

    @Override
    public void onDestroy() {
        refreshRunning.set(false);
        super.onDestroy();
    }

    /**
     * Broadcast to the screen the progress of the synchro of the current account
     */
    private void broadcastProgress(ComponentName component, RefreshState state, int progress) {
        if (component.equals(PalabreApplication.getCurrentAccount())) {
            if (progress > 100) {
                Log.e(TAG, "Progress: "+progress, new NullPointerException());
            }

            RefreshProgressEvent progressEvent = new RefreshProgressEvent(component, state, progress);
            EventBus.a().c(progressEvent);
        }
    }

    private void broadcastState(ComponentName component, RefreshState state) {
        if (component.equals(PalabreApplication.getCurrentAccount())) {
            RefreshProgressEvent progressEvent = new RefreshProgressEvent(component, state, -1);
            EventBus.a().d(progressEvent);
        }
    }

    /**
     * Store the unread counts before the refresh, and list for each account the categories and
     * sources with their unread counts
     */
    public void computeUnreadBaseline(){
        boolean isRss = false;
        boolean isFeedly=false;

        AccountManager allAccounts = AccountManager.getInstance(RefreshService.this);
        for (ComponentName acc : allAccounts.getProviders()) {
            if (acc.equals(ProviderNames.FEEDLY))
                isFeedly = true;
            else if (acc.equals(ProviderNames.RSS))
                isRss = true;
        }

        if (isRss)
            unreadRssBefore = countRows("com.bridatra.palabre.provider.rss", this);
        else
            unreadRssBefore = -1;
        if (isFeedly)
            unreadFeedlyBefore = countRows("com.bridatra.palabre.provider.feedly", this);
        else
            unreadFeedlyBefore = -1;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // 2 mean unread notification
        notificationManager.cancel(2);

        categories = new ArrayList<>();
        sources = new ArrayList<>();

        for (Account account : AccountManager.getInstance(this).getAccounts()) {
            String type = account.provider.authority;

            ArticleFlagQueryBuilder urlBuilder = new ArticleFlagQueryBuilder();
            urlBuilder.notifyCategory(true).or().notifySource(true);

            ArticleFlagCursor articleFlagCursor = urlBuilder.query(type, getContentResolver(), null);
            if (articleFlagCursor != null) {
                while (articleFlagCursor.moveToNext()) {

                    if (articleFlagCursor.getNotifyCategory()) {

                        CategoryData finalCategoryData = null;
                        //Find the category corresponding to this source
                        for (CategoryData categoryData : categories) {
                            if (categoryData.id== articleFlagCursor.getCategoryId() && categoryData.provider.equals(type)) {
                                finalCategoryData = categoryData;
                                break;
                            }
                        }
                        if (finalCategoryData == null) {
                            finalCategoryData = new CategoryData();
                            finalCategoryData.id = articleFlagCursor.getCategoryId();
                            finalCategoryData.title = articleFlagCursor.getCategoryTitle();
                            finalCategoryData.unreadCount = articleFlagCursor.getCategoryUnreadCount();
                            finalCategoryData.provider = type;
                            categories.add(finalCategoryData);
                        }
                        SourceData sourceData = new SourceData();
                        sourceData.id = String.valueOf(articleFlagCursor.getSourceId());
                        sourceData.provider = type;
						finalCategoryData.sources.add(sourceData);
                    }
					if (articleFlagCursor.getNotifySource()) {
                        SourceData sourceData = new SourceData();
                        sourceData.id = String.valueOf(articleFlagCursor.getSourceId());
                        sourceData.unreadCount = articleFlagCursor.getSourceUnreadCount();
						sourceData.title = articleFlagCursor.getSourceTitle();
                        sourceData.provider = type;
                        sources.add(sourceData);
					}
                }
                articleFlagCursor.close();
            }
        }
        for (CategoryData category : categories) {
        }
        for (SourceData source : sources) {
        }
    }

    /**
     * Launch the refresh asynchronously, unless one is already running
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (DebugLog.isEnabled()) DebugLog.debug(TAG, "RefreshService created");
        if (refreshRunning.compareAndSet(false, true)) {
            if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Start refresh service");
            new Thread(new RefreshRunnable(this), "refresh").start();
        } else if (DebugLog.isEnabled())
            DebugLog.debug(TAG, "Refresh service already launched");
    }

    /**
     * Called by each refresh callback when they are done.
     */
    public void finishRefresh(SharedPreferences sharedPreferences) {
        if (pendingRefreshes == 0) {
            showSyncNotification(this, sharedPreferences);
            sharedPreferences.edit().putLong("last_updated", System.currentTimeMillis()).apply();
            refreshRunning.set(false);
            PalabreApplication.onRefreshEnded(this);
            WidgetValues values = new WidgetValues();
            values.articlePosition(-1L);
            WidgetQueryBuilder builder = new WidgetQueryBuilder();
            values.update(getContentResolver(), builder);
            WidgetUpdater.updateAll(this);
            stopSelf();
            if (DebugLog.isEnabled()) DebugLog.debug(TAG, "End of refresh service");
        }
    }

    public static void startRefresh(Context context, RefreshReason reason) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LAST_REFRESH_MANUAL", reason != RefreshReason.BACKGROUND_REFRESH).apply();
        context.startService(new Intent(context, RefreshService.class));
    }

	private void loadMarkAsRead(Context context) {
        if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Load Mark As Read");
		ArrayList<ContentProviderOperation> providerOperation = new ArrayList<>();
        if (PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_READ_UPDATED", 0)!=0) {
            try {
                LatestRead latestRead = FeedlyClient.getLatestRead(context);

                if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Mark As Read loaded");
                if (latestRead == null) {
                    if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Read from feedly: null");
                } else {

                    if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Read from feedly: " + latestRead.getEntries().size()+" unread: " +latestRead.getUnread().size()+" feeds: "+latestRead.getFeeds().size());
                }

                //Query to select all the entries marked read in our local feedly cache
                ArticleQuery urlBuilder = new ArticleQuery();
                urlBuilder.read(true);
                ArticleCursor articleCursorRead = urlBuilder.query(context.getContentResolver(), new String[]{"feedly_id"});
                List<String> readExistingEntries = new ArrayList<>();
                while (articleCursorRead.moveToNext()) {
                    readExistingEntries.add(articleCursorRead.getFeedlyId());
                }
                articleCursorRead.close();

                if (latestRead != null) {
                    List<String> idsFromFeedly = latestRead.getEntries();

                    for (String entryId : idsFromFeedly) {
                        // the ids already flagged as read are skipped
                        if (!readExistingEntries.contains(entryId)) {
                            providerOperation.add(ContentProviderOperation.newUpdate(ArticleUri.contentUri("com.bridatra.palabre.provider.feedly"))
                                    .withSelection("feedly_id" + "=?", new
                                            String[]{entryId})
                                    .withValue("read", true)
                                    .build());
                        }
                    }

                    //The articles marked as unread in Feedly
                    List<String> unread = latestRead.getUnread();

                    for (String unreadString : unread) {
                        providerOperation.add(ContentProviderOperation.newUpdate(ArticleUri.contentUri("com.bridatra.palabre.provider.feedly"))
                                .withSelection("feedly_id"+"=?", new
                                        String[]{unreadString})
                                .withValue("read", false)
                                .build());
                    }
                    for (Feeds feed : latestRead.getFeeds()) {
                        SourceQueryBuilder queryBuilder = new SourceQueryBuilder();
                        queryBuilder.feedlyId(new String[] {feed.getId()});
                        Cursor cursor = context.getContentResolver().query(SourceUri.contentUri("com.bridatra.palabre.provider.feedly"), new String[]{"_id"}, queryBuilder.sel(), queryBuilder.args(), "");
                        SourceCursor sourceCursor = new SourceCursor(cursor);
                        if (sourceCursor.getCount() > 0) {
                            sourceCursor.moveToFirst();
                            long sourceId = sourceCursor.getId();
                            providerOperation.add(ContentProviderOperation.newUpdate(ArticleUri.contentUri("com.bridatra.palabre.provider.feedly"))
                                    .withSelection("source_id"+"=? AND "+"date"+"<=?", new
                                            String[]{String.valueOf(sourceId), feed.getAsOf()})
                                    .withValue("read", true)
                                    .build());
                        }
                        sourceCursor.close();
                    }
                }

                broadcastProgress(ProviderNames.FEEDLY, RefreshState.PROGRESS, 99);
                applyFeedlyBatch(context, providerOperation);
            } catch (FeedlyApiException | RetrofitError e) {
                reportError(e, ProviderNames.FEEDLY);
                return;
            }
        }
        else {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LAST_READ_UPDATED", System.currentTimeMillis()).apply();
        }

        removeOldArticles(context, ProviderNames.FEEDLY);

        context.startService(new Intent(context, RetrieveImagesService.class));

        if (PalabreApplication.isAppVisible()) {
            boolean manual = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LAST_REFRESH_MANUAL", false);

            RefreshReason reason = manual
                    ? RefreshReason.OTHER
                    : RefreshReason.BACKGROUND_REFRESH;
            RefreshCompletedEvent completedEvent = new RefreshCompletedEvent(reason);
            completedEvent.setFinished(true);
            EventBus.a() .d(completedEvent);

        }

        pendingRefreshes--;
        updateCounters(context);
    }

    /**
     * Post the event telling there is no Feedly category nor source, or remove it, then finish the refresh
     */
    private void updateCounters(Context context) {
        CategoryCursor categoryCountCursor = new CategoryQueryBuilder()
                .query("com.bridatra.palabre.provider.feedly", context.getContentResolver(), new String[]{"count(*) as count"});
        SourceCursor sourceCountCursor = new SourceQueryBuilder()
                .query("com.bridatra.palabre.provider.feedly", context.getContentResolver(), new String[]{"count(*) as count"});
        categoryCountCursor.moveToFirst();
        sourceCountCursor.moveToFirst();
        if (categoryCountCursor.getInt(0) == 0 && sourceCountCursor.getInt(0) == 0) {
            EventBus.a().d(new UnreadChangedEvent());
        } else {
            EventBus.a().b(UnreadChangedEvent.class);
        }
        categoryCountCursor.close();
        sourceCountCursor.close();
        finishRefresh(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Launch Mark As Saved loading, then Mark As Read loading
     */
    public void loadMarkAsSaved(final Context context) {
        try {
            if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Load Mark As Saved");
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            //Initial part: import the articles marked as saved in Feedly
            if (!sp.getBoolean("MARK_AS_SAVED_INITIAL_IMPORT_DONE", false)) { // flag never synced
                try {
                    FeedlyStreamContent full = FeedlyClient.getSavedIds(context);

                    if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Mark As Saved ids loaded");
                    List<FeedlyEntry> markedAsSavedEntries = FeedlyClient.getEntries(context, full.getIds());

                    if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Mark As Saved entries loaded");

                    if (DebugLog.isEnabled()) DebugLog.info(TAG, "Found " + full.getIds().size() + " saved articles for the first import");
                    storeEntries(context, markedAsSavedEntries, null);
                    sp.edit().putBoolean("MARK_AS_SAVED_INITIAL_IMPORT_DONE", true).apply();
                } catch (FeedlyApiException | RetrofitError e) {
                    reportError(e, ProviderNames.FEEDLY);
                    return;
                }
            } else {
                try {
                    FeedlyTaggedEntry tags = FeedlyClient.getTags(this);
                    if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Mark As Saved ids loaded");
                    if (tags == null || tags.getTaggedEntries() == null) {
                        loadMarkAsRead(context);
                        return;
                    }
                    Map<String, String[]> taggedEntries = tags.getTaggedEntries();
                    Set<String> saved = new HashSet<>();
                    Set<String> unsaved = new HashSet<>();

                    for (Map.Entry payload : taggedEntries.entrySet()) {
                        if (((String) payload.getKey()).endsWith("global.saved") || ((String)
                                payload.getKey()).endsWith("global.unsaved")) {
                            for (String id : (String[]) payload.getValue()) {
                                if (((String) payload.getKey()).endsWith("global.saved"))
                                    saved.add(id);
                                else
                                    unsaved.add(id);
                            }
                        }
                    }
                    ArticleQuery articleQuery = new ArticleQuery();
                    ArticleValues savedValues = new ArticleValues();
                    savedValues.saved(false);
                    int count = 0;
                    //mark the unsaved articles as not saved, by batches
                    for (String unsavedId : unsaved) {
                        if (count > 0)
                            articleQuery.or();
                        articleQuery.feedlyId(new String[]{unsavedId});
                        count++;
                        if (count > 500) {
                            savedValues.update(context.getContentResolver(), articleQuery);
                            articleQuery = new ArticleQuery();
                            count = 0;
                        }
                    }
                    if (count > 0)
                        savedValues.update(context.getContentResolver(), articleQuery);
                    if (DebugLog.isEnabled()) DebugLog.debug(TAG, saved.size() + " saved articles");
                    if (DebugLog.isEnabled()) DebugLog.debug(TAG, unsaved.size() + " unsaved articles");

                    List<String> savedList;
                    if (saved.size()>1000) {
                        savedList = new ArrayList(saved).subList(0,1000);
                        } else {
                        savedList = new ArrayList(saved);
                    }

                    List<FeedlyEntry> entries = FeedlyClient.getEntries(context, savedList);
                    storeEntries(context, entries, null);
                } catch (FeedlyApiException | RetrofitError e) {
                    reportError(e, ProviderNames.FEEDLY);
                    return;
                }
            }
            loadMarkAsRead(context);
        } catch (SQLiteFullException e) {
            reportError(e, ProviderNames.FEEDLY);
        }
    }
}
