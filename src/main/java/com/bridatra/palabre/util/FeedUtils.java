package com.bridatra.palabre.util;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.core.ArticleState;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.errors.FeedException;
import com.bridatra.palabre.core.event.PurchaseEvent;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.core.event.TagsEvent;
import com.bridatra.palabre.core.feed.IconFetcher;
import com.bridatra.palabre.core.feedly.FeedlyClient;
import com.bridatra.palabre.core.feedly.data.FeedlyFeedMetadata;
import com.bridatra.palabre.core.sort.CategorySort;
import com.bridatra.palabre.core.palabreapi.SourceImageApi;
import com.bridatra.palabre.core.palabreapi.data.SourceImage;
import com.bridatra.palabre.core.readoutbox.FeedlyReadOutbox;
import com.bridatra.palabre.core.readoutbox.ReadOutboxStore;
import com.bridatra.palabre.data.Article2;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.CategoryFilter;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.provider.article.ArticleColumns;
import com.bridatra.palabre.provider.article.ArticleCursor;
import com.bridatra.palabre.provider.article.ArticleSelection;
import com.bridatra.palabre.provider.article.ArticleUpdateBuilder;
import com.bridatra.palabre.provider.category.CategoryColumns;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.category.CategoryCursor;
import com.bridatra.palabre.provider.category.CategorySelection;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContentValues;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContract;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryCursor;
import com.bridatra.palabre.provider.sourcecategory.SourceCategorySelection;
import com.bridatra.palabre.provider.rss.RssProvider;
import com.bridatra.palabre.provider.source.SourceColumns;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.provider.source.SourceCursor;
import com.bridatra.palabre.provider.source.SourceSelection;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeedUtils {

    private static final String LOG_TAG = "h";

    public static ArticleCursor queryUnreadCounts(Context context, ArticleState state) {
        return queryCounts(context, RssProvider.authority, state);
    }

    public static ArticleCursor queryCounts(Context context, String authority, ArticleState state) {
        ArticleSelection where = new ArticleSelection();

        if (state == ArticleState.UNREAD) {
            where.whereRead(false).and().whereSaved(false);
        } else if (state == ArticleState.SAVED) {
            where.whereSaved(true);
        }

        where.setAccount("source_id");

        return where.query(
                authority,
                context.getContentResolver(),
                new String[]{
                        "count(_id) AS count",
                        "source_id"
                }
        );
    }

    public static List<Category2> loadCategories(Context context, ArticleState state, boolean applyUnreadCounts) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean hideEmptyFeeds = sp.getBoolean(PrefKeys.HIDE_EMPTY_FEEDS_KEY, false);

        List<Category2> categories = new ArrayList<>();

        if (PalabreApplication.getCurrentExtension() == null) {
            return categories;
        }

        //Get channels and categories from feedly/default
        SourceCategorySelection selection = new SourceCategorySelection();
        String[] projection = {
                "_id",
                "source__title",
                "icon_url",
                "source__newest_first",
                "source_notification",
                "_id",
                "category_id",
                "source_id",
                "_id",
                "category__feedly_id",
                "category__newest_first",
                "order_index",
                "category__title",
                "category_notification"
        };
        SourceCategoryCursor cursor = selection.query(
                context.getContentResolver(),
                projection
        );

        //place all channels in one list
        List<Source2> sources = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Source2 source = new Source2();
                source.articles = new ArrayList<>();
                source.name = cursor.getSourceTitle();
                source.title = String.valueOf(cursor.getSourceId());
                source.language = cursor.getIconUrl();
                source.lastUpdated = cursor.getCategoryId();
                source.favorite = cursor.getSourceNewestFirst();
                source.hidden = cursor.getSourceNotification();
                source.icon = cursor.getCategoryTitle();
                source.feedUrl = cursor.getCategoryFeedlyId();
                source.enabled = cursor.getCategoryNewestFirst();
                source.sortOrder = cursor.getOrderIndex();
                source.muted = cursor.getCategoryNotification();
                sources.add(source);
            }
            cursor.close();
        }

        Map<Long, Integer> unreadCountList = new HashMap<>();
        if (applyUnreadCounts) {
            ArticleCursor unreadCountCursor = queryUnreadCounts(context, state);
            if (unreadCountCursor != null) {
                while (unreadCountCursor.moveToNext()) {
                    unreadCountList.put(
                            unreadCountCursor.getSourceId(),
                            unreadCountCursor.getInt(0)
                    );
                }
                unreadCountCursor.close();
            }
        }

        List<Source2> sourcesToDelete = new ArrayList<>();
        for (Source2 source : sources) {

            if (applyUnreadCounts) {
                if (unreadCountList.keySet().contains(Long.valueOf(source.title))) {
                    source.priority = unreadCountList.get(Long.valueOf(source.title));
                } else {
                    source.priority = 0;
                }

                if (hideEmptyFeeds && source.priority == 0) {
                    sourcesToDelete.add(source);
                }
            }

            boolean categoryFound = false;
            for (Category2 category : categories) {
                if (category.id == source.lastUpdated) {
                    categoryFound = true;
                    break;
                }
            }

            if (!categoryFound) {
                Category2 category = new Category2();
                category.name = source.icon;
                category.slug = source.feedUrl;

                category.id = source.lastUpdated;
                category.hidden = source.enabled;
                category.position = source.sortOrder;
                category.favorite = source.muted;

                categories.add(category);
            }
        }

        sources.removeAll(sourcesToDelete);

        //Copy sources to the correct categories
        for (Category2 category : categories) {
            for (Source2 source : sources) {
                if (source.lastUpdated == category.id) {
                    category.sources.add(source);
                }
            }

            Collections.sort(category.sources);
        }

        Collections.sort(categories, new Comparator<Category2>() {
            @Override
            public int compare(Category2 item1, Category2 item2) {
                return (item1.position - item2.position);
            }
        });

        for (Category2 category : categories) {
            Collections.sort(category.sources, CategorySort.sortComparator(context));
        }

        if (hideEmptyFeeds) {
            List<Category2> categoriesToDelete = new ArrayList<>();
            for (Category2 category : categories) {
                if (category.getPriorityTotal() == 0) {
                    categoriesToDelete.add(category);
                }
            }
            categories.removeAll(categoriesToDelete);
        }

        return categories;
    }

    public static List<Category2> applyUnreadCounts(Context context, ArticleState state, boolean hideEmptyFeeds, CategoryFilter categories) {
        Map<Long, Integer> unreadCountList = new HashMap<>();

        if (hideEmptyFeeds) {
            ArticleCursor acursor = queryUnreadCounts(context, state);
            while (acursor.moveToNext()) {
                unreadCountList.put(
                        acursor.getSourceId(),
                        acursor.getInt(0)
                );
            }
            acursor.close();
        }

        for (Category2 category : categories.getCategories()) {
            for (Source2 source : category.sources) {
                if (unreadCountList.keySet().contains(Long.valueOf(source.title))) {
                    source.priority = unreadCountList.get(Long.valueOf(source.title));
                } else {
                    source.priority = 0;
                }
            }
        }

        return categories.getCategories();
    }

    public static void syncTopics(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SourceSelection where = new SourceSelection();
                where.excludeFeedlyId("");

                SourceCursor cursor = new SourceCursor(context.getContentResolver().query(
                        SourceColumns.getContentUri(),
                        new String[]{"source__feedly_id"},
                        where.getSelection(),
                        where.getSelectionArgs(),
                        null
                ));

                if (cursor.getCount() == 0) {
                    //No channel to request feedly about
                    return;
                }

                List<String> sourceFeedlyIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    sourceFeedlyIds.add(cursor.getFeedlyId());
                }

                try {
                    List<FeedlyFeedMetadata> feedMetadata = FeedlyClient.fetchFeedMetadata(context, sourceFeedlyIds);

                    HashMap<String, Integer> topicsMap = new HashMap<>();
                    for (FeedlyFeedMetadata feedMetadataItem : feedMetadata) {
                        if (feedMetadataItem.getTopics() != null) {
                            for (String topic : feedMetadataItem.getTopics()) {
                                if (topicsMap.containsKey(topic)) {
                                    topicsMap.put(topic, topicsMap.get(topic) + 1);
                                } else {
                                    topicsMap.put(topic, 1);
                                }
                            }
                        }

                    }

                    topicsMap = IdentityUtils.sortByValue(topicsMap, true);

                    for (Map.Entry<String, Integer> topicEntry : topicsMap.entrySet()) {

                    }

                    TagsEvent event = new TagsEvent();
                    event.setTags(topicsMap.keySet());
                    EventBus.getDefault().post(event);
                } catch (FeedException e) {
                    // ignored
                } catch (IOException e1) {
                    // ignored
                } catch (IllegalStateException e2) {
                    // ignored
                }
            }
        }).start();

    }

    public static void markAsReadFromWear(final Context context, final long articleId, final boolean isSaved, final CompletionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLog.info(LOG_TAG, "Marked as read by wear");

                ArticleSelection where = new ArticleSelection();
                where.whereId(articleId);

                ArticleCursor cursor = new ArticleCursor(context.getContentResolver().query(
                        ArticleColumns.getContentUri(),
                        new String[]{
                                "feedly_id"
                        },
                        where.getSelection(),
                        where.getSelectionArgs(),
                        null
                ));

                if (cursor.getCount() < 1) {
                    return;
                }

                cursor.moveToFirst();
                String articleUrl = cursor.getFeedlyId();

                cursor.close();

                ArticleUpdateBuilder builder = new ArticleUpdateBuilder();
                builder.setRead(isSaved);
                context.getContentResolver().update(
                        ArticleColumns.getContentUri(),
                        builder.getValues(),
                        "_id=?",
                        new String[]{String.valueOf(articleId)}
                );

                if (TextUtils.isEmpty(articleUrl) || !PalabreApplication.hasCurrentExtension()) {
                    return;
                }

                ReadOutboxStore.getInstance(context).addReadArticle(PalabreApplication.getCurrentExtension(), articleUrl);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        FeedlyReadOutbox.getInstance(context).flush();
                    }
                });
            }
        }).start();
    }

    public static void deleteCategory(final Context context, final Category2 category) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SourceCategorySelection sourceCategorySelection = new SourceCategorySelection();
                sourceCategorySelection.whereCategoryId(category.id);

                SourceCategoryCursor sourceCategoryCursor = new SourceCategoryCursor(context.getContentResolver().query(
                            SourceCategoryContract.getContentUri(),
                            SourceCategoryContract.projection,
                            sourceCategorySelection.getSelection(),
                            sourceCategorySelection.getSelectionArgs(),
                            ""
                    )
                );

                context.getContentResolver().delete(
                        CategoryColumns.getContentUri(),
                        "_id=?",
                        new String[]{String.valueOf(category.id)}
                );

                context.getContentResolver().delete(
                        SourceCategoryContract.getContentUri(),
                        "category_id=?",
                        new String[]{String.valueOf(category.id)}
                );

                long uncatId = -1;
                List<Long> idsToNotify = new ArrayList<>();
                while (sourceCategoryCursor.moveToNext()) {
                    idsToNotify.add(sourceCategoryCursor.getSourceId());

                    SourceCategorySelection where = new SourceCategorySelection();
                    where.whereSourceId(sourceCategoryCursor.getSourceId());

                    SourceCategoryCursor cursor = new SourceCategoryCursor(context.getContentResolver().query(
                            SourceCategoryContract.getContentUri(),
                            SourceCategoryContract.projection,
                            where.getSelection(),
                            where.getSelectionArgs(),
                            ""
                    ));

                    // A source left without any category goes to the uncategorized one
                    if (cursor.getCount() == 0) {
                        if (uncatId == -1) {
                            CategorySelection uncategorized = new CategorySelection();
                            uncategorized.whereFeedlyId("uncat");

                            CategoryCursor uncatCursor = new CategoryCursor(context.getContentResolver().query(
                                    CategoryColumns.getContentUri(),
                                    new String[]{
                                            "_id"
                                    },
                                    uncategorized.getSelection(),
                                    uncategorized.getSelectionArgs(),
                                    ""
                            ));

                            if (uncatCursor.getCount() > 0) {
                                uncatCursor.moveToFirst();
                                uncatId = uncatCursor.getId();
                            } else {
                                CategoryContentValues uncategorizedCategory = new CategoryContentValues();
                                uncategorizedCategory.setFeedlyId("uncat");
                                uncategorizedCategory.setTitle(context.getString(R.string.uncategorized));
                                uncategorizedCategory.setOrderIndex(10000);

                                uncatId = ContentUris.parseId(
                                        context.getContentResolver().insert(
                                            CategoryColumns.getContentUri(),
                                                uncategorizedCategory.getValues()
                                        )
                                );
                            }

                            uncatCursor.close();
                        }

                        SourceCategoryContentValues uncategorized = new SourceCategoryContentValues();
                        uncategorized.setCategoryId(uncatId);
                        uncategorized.setSourceId(sourceCategoryCursor.getSourceId());

                        context.getContentResolver().insert(
                                SourceCategoryContract.getContentUri(),
                                uncategorized.getValues()
                        );
                    }

                }

                sourceCategoryCursor.close();

                EventBus.getDefault().post(new RefreshRegistrationEvent(RefreshRegistrationEvent.RefreshType.OTHER));

                if (PalabreApplication.isFeedlyActive() && !TextUtils.isEmpty(category.slug)) {
                    try {
                        FeedlyClient.deleteCategory(context, category.slug);
                    } catch (FeedException e) {
                        EventBus.getDefault().post(new PurchaseEvent());
                    }
                }
            }
        }).start();
    }

    public static void renameCategory(final Context context, final Category2 category, final String name) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CategoryContentValues values = new CategoryContentValues();
                values.setTitle(name);

                context.getContentResolver().update(
                        CategoryColumns.getContentUri(),
                        values.getValues(),
                        "_id=?",
                        new String[]{String.valueOf(category.id)}
                );

                EventBus.getDefault().post(new RefreshRegistrationEvent(RefreshRegistrationEvent.RefreshType.OTHER));

                category.name = name;

                if (PalabreApplication.isFeedlyActive() && !TextUtils.isEmpty(category.slug)) {
                    try {
                        FeedlyClient.updateCategory(context, category);
                    } catch (FeedException e) {
                        EventBus.getDefault().post(new PurchaseEvent());
                    }
                }
            }
        }).start();
    }

    public static void deleteSource(final Context context, final Source2 source) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                context.getContentResolver().delete(
                        SourceColumns.getContentUri(),
                        "_id=?",
                        new String[]{source.title}
                );
                EventBus.getDefault().post(new RefreshRegistrationEvent(RefreshRegistrationEvent.RefreshType.OTHER));

                if (!TextUtils.isEmpty(source.logoUrl)) {
                    try {
                        FeedlyClient.deleteSubscription(context, source.logoUrl);
                    } catch (FeedException e) {
                        // ignored
                    }
                }
            }
        }).start();
    }

    public static void addSourceToCategories(Context context, Source2 source, Set<Category2> addToCategories) {
        List<Source2> sources = new ArrayList<>();
        sources.add(source);
        FeedUtils.saveSourcesToCategories(context, sources, addToCategories);
    }

    public static void saveSourcesToCategories(final Context context, final List<Source2> sources, final Set<Category2> addToCategories) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ComponentName defaultExtension = ExtensionComponents.DEFAULT;
                if (PalabreApplication.isFeedlyDefault()) {
                    defaultExtension = ExtensionComponents.FEEDLY;
                }

                String contentAuthority = ExtensionRegistry.getInstance(context).getExtension(defaultExtension).contentAuthority;

                for (Source2 source : sources) {
                    //Remove all associations between the source and its categories
                    context.getContentResolver().delete(
                            SourceCategoryContract.getContentUri(contentAuthority),
                            "source_id=?",
                            new String[]{source.title}
                    );
                }

                //Create the new categories
                for (Category2 category : addToCategories) {
                    if (category.id < 1) {
                        int newOrderIndex = 0;

                        CategorySelection selection = new CategorySelection();
                        CategoryCursor cursor = new CategoryCursor(
                                selection.query(
                                        contentAuthority,
                                        context.getContentResolver(),
                                        new String[]{ "order_index" },
                                        "order_index DESC LIMIT 1"
                                )
                        );

                        if (cursor.getCount() > 0) {
                            cursor.moveToNext();
                            newOrderIndex = cursor.getOrderIndex();
                        }

                        cursor.close();

                        CategoryContentValues categoryToSave = new CategoryContentValues();

                        String name = category.name;

                        if (PalabreApplication.isFeedlyActive()) {
                            name = category.name.replace("<", "")
                                    .replace("\"", "")
                                    .replace(">", "")
                                    .replace("?", "")
                                    .replace("&", "")
                                    .replace("/", "")
                                    .replace("\\", "")
                                    .replace("^", "");
                        }

                        categoryToSave.setTitle(name);
                        categoryToSave.setOrderIndex(newOrderIndex);

                        category.name = name;

                        if (PalabreApplication.isFeedlyDefault() && TextUtils.isEmpty(category.slug)) {
                            category.slug = "user/" +
                                    PreferenceManager.getDefaultSharedPreferences(context).getString("feedly_user_id", "") +
                                    "/category/" +
                                    name;
                        }
                        categoryToSave.setFeedlyId(category.slug);

                        category.id = ContentUris.parseId(context.getContentResolver().insert(
                                CategoryColumns.getContentUri(contentAuthority),
                                categoryToSave.getValues()
                        ));
                    }
                }

                //Recreate the associations between source and categories
                for (Category2 category : addToCategories) {
                    for (Source2 source : sources) {
                        SourceCategoryContentValues sourceCategories = new SourceCategoryContentValues();
                        sourceCategories.setSourceId(Long.parseLong(source.title));
                        sourceCategories.setCategoryId(category.id);

                        context.getContentResolver().insert(
                                SourceCategoryContract.getContentUri(contentAuthority),
                                sourceCategories.getValues()
                        );
                    }
                }

                EventBus.getDefault().post(new RefreshRegistrationEvent(RefreshRegistrationEvent.RefreshType.OTHER));

                for (Source2 source : sources) {
                    if (!TextUtils.isEmpty(source.logoUrl)) {
                        try {
                            FeedlyClient.updateSourceCategories(context, addToCategories, source.logoUrl);
                        } catch (FeedException e) {
                            // ignored
                        }
                    }
                }
            }
        }).start();

    }

    public static void markArticles(final Context context, final Set<Article2> articles, final boolean isSaved, final CompletionCallback callback) {
        new Thread(new Runnable() {
            public void run() {

                final Handler handler = new Handler(Looper.getMainLooper());

                ArticleUpdateBuilder values = new ArticleUpdateBuilder();
                values.setSaved(isSaved);

                StringBuilder builder = new StringBuilder();
                for (Article2 article: articles) {
                    if (!TextUtils.isEmpty(builder.toString())) {
                        builder.append(" OR ");
                    }

                    builder.append("_id");
                    builder.append(" = '");
                    builder.append(article.rowId);
                    builder.append("'");
                }

                context.getContentResolver().update(
                        ArticleColumns.getContentUri(),
                        values.getValues(),
                        builder.toString(),
                        null
                );

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });

                Set<String> articleUrls = new HashSet<>();
                for (Article2 article : articles) {
                    if (!TextUtils.isEmpty(article.url)) {
                        articleUrls.add(article.url);
                    }
                }

                if (articleUrls.size() > 0) {
                    if (isSaved) {
                        ReadOutboxStore.getInstance(context).addSavedArticles(PalabreApplication.getCurrentExtension(), articleUrls);
                    } else {
                        ReadOutboxStore.getInstance(context).addPendingArticles(PalabreApplication.getCurrentExtension(), articleUrls);
                    }
                    FeedlyReadOutbox.getInstance(context).flush();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });

            }
        }, "sendMarkAsSaved")
        .start();
    }

    public static void resolveImageUrl(final String url, final UrlCallback callback) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        IconFetcher.fetch(url, new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                callback.onError();
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                String iconUrl = IconFetcher.findIconUrl(response, url);
                if (!TextUtils.isEmpty(iconUrl)) {
                    callback.onUrl(iconUrl);
                } else {
                    callback.onError();
                }
            }
        });
    }

    public static void saveImageOnServer(final String dataUrl, final String token, final String pageUrl, final UrlCallback callback) {
        FeedUtils.resolveImageUrl(pageUrl, new UrlCallback() {
            @Override
            public void onError() {
                callback.onError();
            }

            @Override
            public void onUrl(final String url) {
                callback.onUrl(url);

                SourceImageApi.updateSource(dataUrl, url, token, new retrofit2.Callback<okhttp3.ResponseBody>() {

                    @Override
                    public void onResponse(retrofit2.Call<okhttp3.ResponseBody> call, retrofit2.Response<okhttp3.ResponseBody> response) {
                    }

                    @Override
                    public void onFailure(retrofit2.Call<okhttp3.ResponseBody> call, Throwable t) {
                        if (AppLog.isLoggingReady()) {
                            AppLog.errorWithThrowable(LOG_TAG, "Save image on server failed url=" + dataUrl + " imageUrl=" + url, t);
                        }
                    }

                });
            }
        });
    }

    public static void resolveSourceImage(final String dataUrl, final String pageUrl, final UrlCallback callback) {
        SourceImageApi.fetchSourceImage(dataUrl, new retrofit2.Callback<SourceImage>() {

            public void resolveFromPage() {
                FeedUtils.resolveImageUrl(pageUrl, callback);
            }

            @Override
            public void onResponse(retrofit2.Call<SourceImage> call, retrofit2.Response<SourceImage> response) {
                if (!response.isSuccessful()) {
                    resolveFromPage();
                    return;
                }

                SourceImage sourceImage = response.body();

                if (!TextUtils.isEmpty(sourceImage.getToken())) {
                    FeedUtils.saveImageOnServer(sourceImage.getDataUrl(), sourceImage.getToken(), pageUrl, callback);
                } else if (!TextUtils.isEmpty(sourceImage.getImageUrl())) {
                    callback.onUrl(sourceImage.getImageUrl());
                } else {
                    resolveFromPage();

                    IllegalStateException e = new IllegalStateException("Server sent back an erroneous response for: " + dataUrl);
                    if (AppLog.isLoggingReady()) {
                        AppLog.errorWithThrowable(LOG_TAG, e.getMessage(), e);
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<SourceImage> call, Throwable t) {
                resolveFromPage();
            }
        });
    }

    public static void resolveSourceImages(final List<Source2> sources, final ImageCallback callback) {
        SourceImageApi.requestSourceImages(sources, new retrofit2.Callback<List<SourceImage>>() {
            public void resolveFromPages() {
                for (final Source2 source: sources) {
                    FeedUtils.resolveImageUrl(source.description, new UrlCallback() {
                        @Override
                        public void onError() {
                            callback.onEmpty();
                        }

                        @Override
                        public void onUrl(String url) {
                            SourceImage image = new SourceImage();
                            image.setDataUrl(source.siteUrl);
                            image.setImageUrl(url);
                            callback.onImage(image);
                        }
                    });
                }
            }

            @Override
            public void onResponse(retrofit2.Call<List<SourceImage>> call, retrofit2.Response<List<SourceImage>> response) {
                if (!response.isSuccessful()) {
                    resolveFromPages();
                    return;
                }

                List<SourceImage> images = response.body();
                for (final SourceImage image: images) {

                    Source2 sourceToChange = null;

                    for (Source2 source : sources) {
                        if (source.siteUrl.equals(image.getDataUrl())) {
                            sourceToChange = source;
                        }
                    }

                    if (sourceToChange == null) {
                        break;
                    }

                    UrlCallback urlCallback = new UrlCallback() {
                        @Override
                        public void onError() {
                            callback.onEmpty();
                        }

                        @Override
                        public void onUrl(String url) {
                            image.setImageUrl(url);
                            callback.onImage(image);
                        }
                    };

                    if (!TextUtils.isEmpty(image.getToken())) {
                        if (!TextUtils.isEmpty(sourceToChange.description)) {
                            FeedUtils.saveImageOnServer(image.getDataUrl(), image.getToken(), sourceToChange.description, urlCallback);
                        }
                    } else if (!TextUtils.isEmpty(image.getImageUrl())) {
                        callback.onImage(image);
                    } else {
                        FeedUtils.resolveImageUrl(sourceToChange.description, urlCallback);
                        IllegalStateException e = new IllegalStateException("Server sent back an erroneous response for: " + sourceToChange.siteUrl);
                        if (AppLog.isLoggingReady()) {
                            AppLog.errorWithThrowable(LOG_TAG, e.getMessage(), e);
                        }
                    }

                }
            }

            @Override
            public void onFailure(retrofit2.Call<List<SourceImage>> call, Throwable t) {
                resolveFromPages();
            }
        });
    }

    public static int countUnread(Context context, ArticleState state) {
        if (PalabreApplication.getCurrentExtension() == null) {
            return 0;
        }

        ArticleSelection where = new ArticleSelection();
        if (state == ArticleState.UNREAD) {
            where.whereRead(false).and().whereSaved(false);
        } else if (state == ArticleState.SAVED) {
            where.whereSaved(true);
        }

        ArticleCursor cursor = new ArticleCursor(context.getContentResolver().query(
                ArticleColumns.getContentUri(),
                new String[]{
                        "count(*) AS count"
                },
                where.getSelection(),
                where.getSelectionArgs(),
                null
        ));

        cursor.moveToFirst();
        int articleCount = cursor.getInt(0);

        cursor.close();

        return articleCount;
    }

    public static void markAsReadAsync(final Context context, final long articleId, final boolean save, final CompletionCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ArticleSelection where = new ArticleSelection();
                where.whereId(articleId);

                ArticleCursor cursor = new ArticleCursor(context.getContentResolver().query(
                        ArticleColumns.getContentUri(),
                        new String[]{
                                "feedly_id"
                        },
                        where.getSelection(),
                        where.getSelectionArgs(),
                        null
                ));

                if (cursor.getCount() < 1) {
                    //No article to request feedly about
                    return;
                }

                cursor.moveToFirst();
                Set<Article2> articles = new HashSet<>();

                Article2 article2 = new Article2();
                article2.url = cursor.getFeedlyId();
                article2.rowId = articleId;
                articles.add(article2);

                cursor.close();

                markArticles(context, articles, save, callback);
            }
        };

        new Thread(runnable).start();
    }

    public static void insertSource(Context context, Source2 source2, Set<Category2> addToCategories) {
        List<Source2> sources = new ArrayList<>();
        sources.add(source2);

        insertSources(context, sources, addToCategories);
    }

    public static void insertSources(Context context, List<Source2> sources, Set<Category2> addToCategories) {

        ComponentName defaultExtension = ExtensionComponents.DEFAULT;
        if (PalabreApplication.isFeedlyDefault()) {
            defaultExtension = ExtensionComponents.FEEDLY;
        }

        String contentAuthority = ExtensionRegistry.getInstance(context).getExtension(defaultExtension).contentAuthority;

        for (Source2 source2 : sources) {
            SourceContentValues sourceToSave = new SourceContentValues();
            sourceToSave.setIconUrl(source2.language);
            sourceToSave.setUrl(source2.description);
            sourceToSave.setDataUrl(source2.siteUrl);
            sourceToSave.setFeedlyId(source2.logoUrl);
            sourceToSave.setTitle(source2.name);

            //Save source

            source2.title = String.valueOf(
                    ContentUris.parseId(context.getContentResolver().insert(
                            SourceColumns.getContentUri(contentAuthority),
                            sourceToSave.getValues()
                    ))
            );

            if (!TextUtils.isEmpty(source2.logoUrl)) {
                StringListStore.addItem(context, source2.logoUrl);
            }
        }

        saveSourcesToCategories(context, sources, addToCategories);
    }

    public interface CompletionCallback {
        void onSuccess();
        void onFailure();
    }

    public interface UrlCallback {
        void onError();
        void onUrl(String url);
    }

    public interface ImageCallback {
        void onEmpty();
        void onImage(SourceImage image);
    }
}
