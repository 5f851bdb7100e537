package com.bridatra.palabre.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.api.SyncStatus;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.errors.FeedException;
import com.bridatra.palabre.core.event.ExtensionLoadedEvent;
import com.bridatra.palabre.core.event.PurchaseEvent;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.core.event.SearchClosedEvent;
import com.bridatra.palabre.core.feed.Feed;
import com.bridatra.palabre.core.feed.FeedItem;
import com.bridatra.palabre.core.feed.FeedParser;
import com.bridatra.palabre.core.feed.Media;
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
import com.bridatra.palabre.core.readoutbox.FeedlyReadOutbox;
import com.bridatra.palabre.core.readoutbox.ReadOutboxStore;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.data.WidgetItem;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.article.ArticleColumns;
import com.bridatra.palabre.provider.article.ArticleCursor;
import com.bridatra.palabre.provider.article.ArticleSelection;
import com.bridatra.palabre.provider.article.ArticleUpdateBuilder;
import com.bridatra.palabre.provider.category.CategoryColumns;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.category.CategoryCursor;
import com.bridatra.palabre.provider.category.CategorySelection;
import com.bridatra.palabre.provider.source.SourceColumns;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.provider.source.SourceCursor;
import com.bridatra.palabre.provider.source.SourceSelection;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContract;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryCursor;
import com.bridatra.palabre.provider.sourcecategory.SourceCategorySelection;
import com.bridatra.palabre.provider.widgets.keyword.KeywordCursor;
import com.bridatra.palabre.provider.widgets.keyword.KeywordQuery;
import com.bridatra.palabre.provider.widgets.keyword.KeywordType;
import com.bridatra.palabre.provider.widgets.model.WidgetQuery;
import com.bridatra.palabre.provider.widgets.model.WidgetUpdater;
import com.bridatra.palabre.service.ExtensionService;
import com.bridatra.palabre.ui.activity.MainActivity;
import com.bridatra.palabre.ui.widgets.BaseWidgetProvider;
import com.bridatra.palabre.ui.widgets.Widget44;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.FeedUtils;
import com.bridatra.palabre.util.ListChunker;
import com.bridatra.palabre.util.ShareIntents;
import com.bridatra.palabre.util.StringListStore;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.UrlUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;

/**
 * A single shared instance, so every field below carries state from one step of a refresh to the
 * steps that follow it, across the refresh thread, HTTP callback threads and the worker threads
 * started here. Only releaseChunk and the TaskCounter methods take a lock; the other fields are
 * read and written without one.
 */
public class RefreshManager {
    /**
     * Logging
     */
    private static final String TAG = "a";
    /**
     * Created on first use by getInstance; the null check and assignment there take no lock.
     */
    private static RefreshManager instance;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private RefreshManager() {
    }

    /**
     * Posts a sticky ExtensionLoadedEvent with progress -1, which a subscriber that registers
     * later still receives. Events for an extension other than the one currently shown are
     * dropped, so a branch running in the background does not change the visible status.
     */
    private void postStatus(ComponentName extension, SyncStatus status) {
        if (!extension.equals(PalabreApplication.getCurrentExtension())) {
            return;
        }
        ExtensionLoadedEvent extensionLoadedEvent = new ExtensionLoadedEvent(extension, status, -1);
        EventBus.getDefault().postSticky(extensionLoadedEvent);
    }

    /**
     * Posts a plain, non-sticky ExtensionLoadedEvent carrying a percentage. Like postStatus, it
     * does nothing for any extension that is not the current one. Callers in this class pass
     * values between 2 and 100.
     */
    private void postProgress(ComponentName extension, SyncStatus status, int progress) {
        if (!extension.equals(PalabreApplication.getCurrentExtension())) {
            return;
        }
        // The new exception object only gives the log line a stack trace of the caller; the event
        // is still posted with the value unchanged.
        if (progress > 100) {
            Log.e(TAG, "Progress: "+progress, new NullPointerException());
        }
        ExtensionLoadedEvent extensionLoadedEvent = new ExtensionLoadedEvent(extension, status, progress);
        EventBus.getDefault().post(extensionLoadedEvent);
    }

    /**
     * Receives onRefreshFinished. Each startRefresh call that wins the refreshing flag replaces
     * it, and finishRefresh calls it.
     */
    private RefreshListener listener;
    /**
     * Notification-enabled sources cached by loadUnreadState. In these Source2 objects, title
     * holds the source row id as text, authority the provider, name the display title, and
     * priority the running unread count that incrementUnread raises and notifyNewContent writes
     * back.
     */
    private ArrayList<Source2> sources;
    /**
     * Notification-enabled categories cached by loadUnreadState. Each carries its member sources
     * so that incrementUnread can credit a new article to every category holding its source.
     * unreadCount starts from the stored last-unread value.
     */
    private ArrayList<Category2> categories;
    /**
     * Enabled mute keywords loaded by startRefresh; an article whose title or text contains one,
     * ignoring case, is stored as read.
     */
    private List<WidgetItem> muteKeywords;
    /**
     * Enabled notify keywords loaded by startRefresh. Their counts rise while articles are stored,
     * and finishRefresh turns any positive counts into a notification.
     */
    private List<WidgetItem> notifyKeywords;
    /**
     * Built by startRefresh from the stored access and refresh token strings before refreshFeedly
     * runs.
     */
    private FeedlyToken token;
    /**
     * Number of Feedly and RSS branches still open in this refresh. startRefresh resets it to 0
     * and adds one per branch started; the end of a branch, or handleError, subtracts one.
     * finishRefresh does nothing while it is non-zero.
     */
    private int activeRefreshes;

    /**
     * Reference time for the Feedly new-content intent, read from LAST_VIEWED_ARTICLE_FEEDLY or
     * seeded from the newest Feedly article by loadUnreadState.
     */
    private Date feedlyLastViewed;
    /**
     * RSS counterpart of feedlyLastViewed, used when only RSS has new content.
     */
    private Date rssLastViewed;
    /**
     * Article count of the RSS provider, taken by loadUnreadState before the refresh. It is -1
     * when RSS is not an active extension, which makes notifyNewContent treat the RSS change as 0.
     */
    private int rssUnreadBefore;
    /**
     * RSS article count taken by removeOldArticles after trimming; notifyNewContent subtracts
     * rssUnreadBefore from it.
     */
    private int rssUnreadAfter;
    /**
     * Feedly counterpart of rssUnreadBefore, with the same -1 meaning.
     */
    private int feedlyUnreadBefore;
    /**
     * Feedly counterpart of rssUnreadAfter, set by every removeOldArticles call while Feedly is
     * active.
     */
    private int feedlyUnreadAfter;

    /**
     * Static guard against overlapping refreshes. startRefresh claims it with compareAndSet(false,
     * true), and finishRefresh clears it once all branches are done. A second startRefresh while
     * it is set reports failure to its listener at once.
     */
    private static AtomicBoolean refreshing = new AtomicBoolean(false);

    /**
     * Marks old articles read for one extension. Each source-category row gets an age limit in
     * days: the extension's preference, replaced by the category's value when non-zero, then by
     * the source's value when non-zero. Articles of that source dated before now minus the limit
     * are set read in the local provider. For Feedly the limits are also queued in
     * ReadOutboxStore, and the outbox is flushed at the end for either extension.
     */
    private void autoMarkAsRead(Context context, ComponentName extension) {
        String authority;

        // Any extension other than Feedly is handled with the RSS provider authority.
        if (extension.equals(ExtensionComponents.FEEDLY)) {
            authority = "com.bridatra.palabre.provider.feedly";
        } else {
            authority = "com.bridatra.palabre.provider.rss";
        }
        SourceCategoryCursor cursorCat = new SourceCategorySelection().queryWithAuthority(authority, context.getContentResolver(), null);

        // The RSS preference key is used only for the RSS component; any other extension reads the
        // Feedly key. A stored 0, which is also the default, means there is no default limit.
        int autoMarkDays = PreferenceManager.getDefaultSharedPreferences(context).getInt(
            extension.equals(ExtensionComponents.RSS)?"AUTO_MARK_AS_READ_RSS":"AUTO_MARK_AS_READ_FEEDLY",0);

        Calendar currentDate = Calendar.getInstance();
        Calendar automark;

        // Worked example: a preference of 7, a category value of 3 and a source value of 0 give 3,
        // so articles older than three days are marked. With the source set to 10, the limit
        // becomes 10 days, because the source check runs after the category check and wins.
        while (cursorCat.moveToNext()) {
            //Check if this source has a source level automark
            int sourceAutoMark = autoMarkDays;
            if (cursorCat.getCategoryAutoMarkAsRead() != 0) {
                sourceAutoMark = cursorCat.getCategoryAutoMarkAsRead();
            }
            if (cursorCat.getSourceAutoMarkAsRead() != 0) {
                sourceAutoMark = cursorCat.getSourceAutoMarkAsRead();
            }
            if (sourceAutoMark != 0) {
                // A new Calendar copied from currentDate for each row keeps one reference instant
                // for the whole pass instead of reading the clock again.
                automark = Calendar.getInstance();
                automark.setTime(currentDate.getTime());
                automark.add(Calendar.DAY_OF_YEAR, -sourceAutoMark);
                //Source level automark
                ArticleUpdateBuilder articleUpdateBuilder = new ArticleUpdateBuilder();
                articleUpdateBuilder.setRead(true);
                ArticleSelection articleSelection = new ArticleSelection();
                // The update touches only this source's articles dated before the cut-off, and it
                // only sets the read flag.
                articleSelection.whereDateBefore(automark.getTime()).and().whereSourceId(cursorCat.getSourceId());
                articleUpdateBuilder.update(authority, context.getContentResolver(), articleSelection);
            }
        }
        cursorCat.close();

        // Feedly also has to be told on the server, so the limits are queued as read marks in
        // ReadOutboxStore, which the flush at the end sends.
        if (extension.equals(ExtensionComponents.FEEDLY)) {
            if (autoMarkDays != 0) {
                // Default automark
                automark = Calendar.getInstance();
                automark.setTime(currentDate.getTime());
                automark.add(Calendar.DAY_OF_YEAR, -autoMarkDays);
                // Queues a mark for all Feedly entries older than the default cut-off, given in
                // epoch milliseconds.
                ReadOutboxStore.getInstance(context).markReadBelow(extension, automark.getTimeInMillis());
            }
            //Category level auto mark
            CategorySelection categorySelection = new CategorySelection();
            // Categories are picked with the filter value 0. Each returned row's own auto-mark
            // days set the cut-off that is queued with that category id.
            categorySelection.whereAutoMarkAsRead(0);
            CategoryCursor categoryCursor = categorySelection.query(authority, context.getContentResolver(), CategoryColumns.PROJECTION);
            while (categoryCursor.moveToNext()) {
                automark = Calendar.getInstance();
                automark.setTime(currentDate.getTime());
                automark.add(Calendar.DAY_OF_YEAR, -categoryCursor.getAutoMarkAsRead());
                ReadOutboxStore.getInstance(context).addReadMark(extension, String.valueOf(categoryCursor.getId()), automark.getTimeInMillis());
            }
            categoryCursor.close();

            //Source level auto mark
            SourceSelection sourceSelection = new SourceSelection();
            sourceSelection.whereAutoMarkAsRead(0);
            SourceCursor sourceCursor = sourceSelection.query(authority, context.getContentResolver(), SourceColumns.PROJECTION);
            while (sourceCursor.moveToNext()) {
                automark = Calendar.getInstance();
                automark.setTime(currentDate.getTime());
                automark.add(Calendar.DAY_OF_YEAR, -sourceCursor.getAutoMarkAsRead());
                // Sources are queued through addRemovedMark with the source row id and that
                // source's own cut-off.
                ReadOutboxStore.getInstance(context).addRemovedMark(extension, String.valueOf(sourceCursor.getId()), automark.getTimeInMillis());
            }
            sourceCursor.close();
        }

        // Runs for RSS as well; whatever the outbox already holds is sent here.
        FeedlyReadOutbox.getInstance(context).flush();
    }

    /**
     * Ends a failed Feedly chain. It logs the error, posts 100% and STOP, posts a PurchaseEvent,
     * gives back one activeRefreshes count and calls finishRefresh. It takes the place of the
     * chain's normal end, so each caller returns right after it instead of going on to the next
     * step.
     */
    private void handleError(Context context, Exception error, ComponentName extension) {
        if (AppLog.isLoggingReady()) {
            AppLog.errorWithThrowable(TAG, error.getMessage(), error);
        }
        postProgress(extension, SyncStatus.PROGRESS, 100);
        postStatus(extension, SyncStatus.STOP);
        EventBus.getDefault().post(new PurchaseEvent());
        activeRefreshes--;
        finishRefresh(context, PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Applies one batch to the RSS provider. Remote and apply failures are swallowed, so the
     * caller gets no sign that the batch failed and carries on.
     */
    private void applyRssOperations(Context context, ArrayList<ContentProviderOperation> operations) {
        try {
            context.getContentResolver().applyBatch("com.bridatra.palabre.provider.rss", operations);
        } catch (RemoteException e) {
            // ignored
        } catch (OperationApplicationException e) {
            // ignored
        }
    }

    /**
     * Progress hooks for storeFeedlyEntries. onArticleSaved runs after each entry's operation is
     * queued; onArticlesSaved runs with a count after each applied batch and once more after the
     * final batch.
     */
    private interface ArticleProgressListener {
        void onArticlesSaved(int count);
        void onArticleSaved();
    }

    /**
     * Entries counted toward Feedly progress across all chunks of loadFeedlyStreamContent; reset
     * to 0 before the chunks start.
     */
    private int completedArticles;

    /**
     * Streams still to process in loadFeedlySources; the decrement that takes it to 0 starts
     * loadFeedlyStreamContent.
     */
    private int pendingLoads;

    /**
     * Imports entries for newly added subscriptions (the force-load list) before the full stream
     * load. Each stream is fetched on the calling thread and stored. pendingLoads starts at the
     * list size and is lowered both in the store listener's batch callback and after each stream.
     * Any decrement that reaches 0 starts loadFeedlyStreamContent, and on the listener path the
     * stored list is also cleared.
     */
    private void loadFeedlySources(final Context context, final List<String> sourcesToForceload) {
        // An empty list, or a LAST_FULL_FEEDLY_REFRESH of 0 (no newest-article time recorded yet
        // by removeOldArticles), skips the force-load and goes straight to the full stream load.
        if (sourcesToForceload.size() == 0 || PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_FULL_FEEDLY_REFRESH", 0) == 0) {
            loadFeedlyStreamContent(context);
            if (AppLog.isLoggingReady()) {
                AppLog.info(TAG, "No source added. Skipping");
            }
            return;
        }
        try {
            pendingLoads = sourcesToForceload.size();
            if (AppLog.isLoggingReady()) {
                AppLog.info(TAG, "loadSourcesToForceload. Size: " + pendingLoads);
            }
            for (String source : sourcesToForceload) {
                // Blocking fetch per stream. A null result, or one with no items, is skipped
                // without storing anything.
                FeedlyStreamWithData streamWithData = FeedlyClient.fetchStreamContents(context, source);
                if (streamWithData != null && streamWithData.getItems() != null && streamWithData.getItems().size() != 0) {
                    storeFeedlyEntries(context, streamWithData.getItems(), new ArticleProgressListener() {
                        @Override
                        public void onArticlesSaved(int saved) {
                            pendingLoads--;
                            if (pendingLoads == 0) {
                                loadFeedlyStreamContent(context);
                                StringListStore.clearList(context);
                            }
                        }

                        @Override
                        public void onArticleSaved() {

                        }
                    });
                }
                pendingLoads--;
                if (pendingLoads == 0) {
                    loadFeedlyStreamContent(context);
                }
            }
        } catch (FeedException | IOException e) {
            // A failed fetch ends the Feedly chain through handleError, and the remaining streams
            // are not fetched.
            handleError(context, e, ExtensionComponents.FEEDLY);
        }
    }

    /**
     * Writes Feedly entries into the Feedly provider. New ids become inserts linked to their
     * source; known ids become updates of their changeable fields. Operations are applied in
     * batches: once the list holds more than 50 it is applied and cleared. For 120 entries the
     * batches hold 51, 51 and 18 operations, and onArticlesSaved receives 50, 50 and finally 120 %
     * 50 = 20.
     */
    private void storeFeedlyEntries(Context context, List<FeedlyEntry> entries, ArticleProgressListener progressListener) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        ArticleSelection articleSelection = new ArticleSelection();
        ContentResolver cr = context.getContentResolver();
        // Collects the Feedly id of every stored article, since no conditions are added to the
        // selection, so each entry can be checked for an existing row.
        Cursor tempCursor = cr.query(ArticleColumns.getContentUri("com.bridatra.palabre.provider.feedly"),
                new String[]{"feedly_id"}, articleSelection.getSelection(), articleSelection.getSelectionArgs(),
                null);
        ArticleCursor cursor = new ArticleCursor(tempCursor);
        List<String> existingEntries = new ArrayList<>();
        while (cursor.moveToNext()) {
            existingEntries.add(cursor.getFeedlyId());
        }
        cursor.close();

        List<Source2> existingSources = new ArrayList<>();
        SourceSelection sourceSelection = new SourceSelection();
        // Source rows are loaded into Source2 objects, where title holds the row id as text and
        // logoUrl the Feedly stream id. logoUrl is matched below against each entry's origin.
        tempCursor = context.getContentResolver().query(SourceColumns.getContentUri("com.bridatra.palabre.provider.feedly"),
                new String[] { "_id", "source__feedly_id" }, sourceSelection.getSelection()
                , sourceSelection.getSelectionArgs()
                , null);
        SourceCursor sourceCursor = new SourceCursor(tempCursor);
        while (sourceCursor.moveToNext()) {
            Source2 tempSource = new Source2();
            tempSource.title = String.valueOf(sourceCursor.getId());
            tempSource.logoUrl = sourceCursor.getFeedlyId();
            existingSources.add(tempSource);
        }
        sourceCursor.close();

        long currentTime = System.currentTimeMillis();

        for (int i = 0; i < entries.size(); i++) {
            FeedlyEntry entry = entries.get(i);

            // Crawl time in epoch milliseconds. A value below 1, or one later than the start of
            // this call, is replaced by that start time, so an entry reported in the future is
            // dated now.
            long date = entry.getCrawled();
            if (date < 1 || date > currentTime) {
                date = currentTime;
            }

            // Entries whose id is not yet stored are inserted; the rest are updated in place.
            if (!existingEntries.contains(entry.getId())) {
                boolean isSaved = false;
                if (entry.getTags() != null) {
                    for (Tags tag : entry.getTags()) {
                        // An entry counts as saved when any of its tag ids ends with global.saved.
                        if (tag.getId().endsWith("global.saved")) {
                            isSaved = true;
                        }
                    }
                }

                // The content body is preferred, and full_content is filled only when that body is
                // non-empty. Otherwise the summary body becomes the text and full_content stays
                // empty. A missing content or summary object surfaces as a NullPointerException
                // and is ignored, and a null text becomes the empty string.
                String fullText = "";
                String text = "";
                try {
                    text = entry.getContent().getContent();
                } catch (NullPointerException e) {
                }
                if (TextUtils.isEmpty(text)) {
                    try {
                        text = entry.getSummary().getContent();
                    } catch (NullPointerException e) {
                        // Ignore
                    }
                } else {
                    fullText = text;
                }
                if (text == null) {
                    text = "";
                }
                String summary = "";
                try {
                    // Plain-text summary that Jsoup extracts from the HTML text.
                    summary = Jsoup.parse(text).text();
                } catch (NullPointerException e) {
                    // Ignore
                }
                String articleUrl = "";
                // The first alternate link is the article URL; without one it stays empty.
                if (entry.getAlternate() != null && entry.getAlternate().length > 0) {
                    if (entry.getAlternate().length > 0) {
                        articleUrl = entry.getAlternate()[0].getHref();
                    }
                }
                // Engagement arrives as a string and is stored in the note column; null gives 0.
                int engagement = entry.getEngagement() != null ? Integer.valueOf(entry.getEngagement()) : 0;

                // The parent is the local source whose logoUrl equals the entry's origin stream
                // id.
                Source2 parentSource = null;
                for (Source2 existing : existingSources) {
                    if (existing.logoUrl != null && existing.logoUrl.equals(entry.getOrigin().getStreamId())) {
                        parentSource = existing;
                        break;
                    }
                }
                // An entry whose origin matches no source goes to the placeholder source whose
                // logoUrl is unsource. If that source does not exist, it is inserted at once
                // rather than batched, because its row id is needed as source_id. It is then
                // appended to existingSources so later entries in this call reuse it.
                if (parentSource == null) {
                    if (AppLog.isLoggingReady()) {
                        AppLog.error(TAG, "Unable to find a feed with id: "+entry.getOrigin().getStreamId());
                    }
                    if (AppLog.isLoggingReady()) {
                        AppLog.warn(TAG, "Source not existing. Looking the unsource one.");
                    }
                    for (Source2 existing : existingSources) {
                        if (existing.logoUrl != null && existing.logoUrl.equals("unsource")) {
                            parentSource = existing;
                            break;
                        }
                    }
                    if (parentSource == null) {
                        if (AppLog.isLoggingReady()) {
                            AppLog.info(TAG, "Source not existing. Creating the unsource one.");
                        }
                        SourceContentValues sourceValues = new SourceContentValues();
                        sourceValues.setFeedlyId("unsource");
                        Uri sourceUri = sourceValues.insert("com.bridatra.palabre.provider.feedly", context.getContentResolver());
                        parentSource = new Source2();
                        parentSource.title = String.valueOf(ContentUris.parseId(sourceUri));
                        parentSource.logoUrl = "unsource";
                        existingSources.add(parentSource);
                    }
                }

                // An entry flagged unread raises the cached unread counts used for notifications;
                // the flag is compared with the string true.
                if (entry.getUnread().equals("true")) {
                    incrementUnread("com.bridatra.palabre.provider.feedly", parentSource.title);
                }

                String image = "";
                // The visual URL is kept only when it contains http; otherwise the image column is
                // empty.
                if (entry.getVisual() != null && entry.getVisual().getUrl().contains("http")) {
                    image = entry.getVisual().getUrl();
                }

                boolean artReadMute =false;
                // Mute check: a keyword found in the text or the title, ignoring case, queues the
                // entry as read in ReadOutboxStore and stores it read locally.
                for (WidgetItem keyword : muteKeywords) {
                    if ((text != null && text.toLowerCase().contains(keyword.getLabel().toLowerCase()))
                            || (entry.getTitle() != null && entry.getTitle().toLowerCase().contains(keyword.getLabel().toLowerCase()))) {
                        ReadOutboxStore.getInstance(context).addReadArticle(ExtensionComponents.FEEDLY, entry.getId());
                        artReadMute = true;
                    }
                }
                // Each notify keyword found in the text or the title adds one to its count, once
                // per entry however often it occurs; finishRefresh reads the totals.
                for (WidgetItem keyword : notifyKeywords) {
                    if ((text != null && text.toLowerCase().contains(keyword.getLabel().toLowerCase()))
                            || (entry.getTitle() != null && entry.getTitle().toLowerCase().contains(keyword.getLabel().toLowerCase()))) {
                        keyword.incrementCount();
                    }
                }
                // Insert for a new entry. Only the operation built for the first entry of the list
                // may yield, so batches applied later in the call have no yield point.
                ContentProviderOperation.Builder insert = ContentProviderOperation.newInsert(ArticleColumns.getContentUri("com.bridatra.palabre.provider.feedly"))
                        .withValue("title", entry.getTitle())
                        .withValue("date", date)
                        .withValue("feedly_id", entry.getId())
                        .withValue("author", entry.getAuthor())
                        .withValue("saved", isSaved)
                        .withValue("image", image)
                        .withValue("content", text)
                        .withValue("full_content", fullText)
                        .withValue("summary", summary)
                        .withValue("link_url", articleUrl)
                        .withValue("note", engagement)
                        .withValue("source_id", Long.parseLong(parentSource.title))
                        .withValue("read", artReadMute || entry.getUnread().equals("false"))
                        .withYieldAllowed(i == 0) ;
                operations.add(insert.build());
            } else {
                // For a known entry, engagement, read and saved state, author, title, date and
                // text are rewritten, selected by Feedly id. Source, image, summary and link keep
                // their stored values.
                int engagement = entry.getEngagement() == null ? 0 : Integer.valueOf(entry.getEngagement());
                boolean isRead = entry.getUnread().equals("false");
                String text = "";
                try {
                    text = entry.getContent().getContent();
                } catch (NullPointerException e) {
                }
                String fullText = "";
                if (TextUtils.isEmpty(text)) {
                    try {
                        text = entry.getSummary().getContent();
                    } catch (NullPointerException e) {
                        //Ignore
                    }
                } else {
                    fullText = text;
                }
                if (text == null) {
                    text = "";
                }
                boolean isSaved = false;
                if (entry.getTags() != null) {
                    for (Tags tag : entry.getTags()) {
                        if (tag.getId().endsWith("global.saved")) {
                            isSaved = true;
                        }
                    }
                }

                ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ArticleColumns.getContentUri("com.bridatra.palabre.provider.feedly"))
                        .withSelection("feedly_id=?", new String[] { entry.getId() })
                        .withValue("note", engagement)
                        .withValue("read", isRead)
                        .withValue("saved", isSaved)
                        .withValue("feedly_id", entry.getId())
                        .withValue("author", entry.getAuthor())
                        .withValue("title", entry.getTitle())
                        .withValue("date", date)
                        .withValue("content", text)
                        .withValue("full_content", fullText);
                operations.add(op.build());
            }

            if (progressListener != null) {
                progressListener.onArticleSaved();
            }

            // When more than 50 operations are queued (that is, 51), they are applied and cleared,
            // and the listener is told 50.
            if (operations.size() > 50) {
                applyFeedlyOperations(context, operations);
                operations.clear();
                if (progressListener != null) {
                    progressListener.onArticlesSaved(50);
                }
            }
        }
        // The remainder is applied even when empty. The listener then receives entries.size() %
        // 50, which is 0 for 100 entries.
        applyFeedlyOperations(context, operations);
        if (progressListener!= null) {
            progressListener.onArticlesSaved(entries.size() % 50);
        }
    }

    /**
     * Credits one new unread article to the cached counters. Any cached source with this row id
     * and authority gains one in priority, and every category holding that source in its member
     * list gains one in unreadCount. Example: source 12 belonging to two notifying categories
     * raises both categories by one.
     */
    private void incrementUnread(String authority, String sourceId) {
        for (Source2 source : sources) {
            if (source.title.equals(sourceId) && source.authority.equals(authority)) {
                source.priority = source.priority + 1;
            }
        }
        for (Category2 category : categories) {
            for (Source2 source : category.sources) {
                if (source.title.equals(sourceId) && source.authority.equals(authority)) {
                    category.unreadCount = category.unreadCount + 1;
                }
            }
        }
    }

    /**
     * Final trimming step of a branch. It runs autoMarkAsRead, records the after-counts and moves
     * LAST_FULL_FEEDLY_REFRESH forward to the newest article date. It then caps each Feedly source
     * at 1000 articles and the extension's unsaved articles at ARTICLE_DB_LIMIT. Last, it
     * publishes an unread badge count for the shown extension and posts 100% and STOP.
     */
    private void removeOldArticles(Context context, ComponentName extension) {
        autoMarkAsRead(context, extension);

        // The limit is stored as a string preference and defaults to 5000; a non-numeric value
        // makes parseInt throw.
        int maxArticles = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("ARTICLE_DB_LIMIT", "5000"));

        if (AppLog.isLoggingReady()) {
            AppLog.info(TAG, "removeOldArticles");
        }
        boolean rssActive = false;
        boolean feedlyActive = false;
        // Only active extensions get an after-count, matching the -1 that loadUnreadState uses for
        // inactive ones.
        for (ComponentName activeExtension : ExtensionRegistry.getInstance(context).getActiveExtensions()) {
            if (activeExtension.equals(ExtensionComponents.FEEDLY)) {
                feedlyActive = true;
            } else if (activeExtension.equals(ExtensionComponents.RSS)) {
                rssActive = true;
            }
        }

        if (rssActive) {
            rssUnreadAfter = countArticles("com.bridatra.palabre.provider.rss", context);
        }
        if (feedlyActive) {
            feedlyUnreadAfter = countArticles("com.bridatra.palabre.provider.feedly", context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ArticleSelection latestArticleSelection = new ArticleSelection();
        // Newest article date from the default article query, which names no authority here.
        // LAST_FULL_FEEDLY_REFRESH only moves forward, so an older newest date leaves it
        // unchanged.
        ArticleCursor latestArticleCursor = latestArticleSelection.query(context.getContentResolver(), new String[]{"date"}, "date DESC LIMIT 1");
        if (latestArticleCursor.getCount() > 0) {
            latestArticleCursor.moveToFirst();
            long latestArticleTime = latestArticleCursor.getDate().getTime();
            if (preferences.getLong("LAST_FULL_FEEDLY_REFRESH", 0) < latestArticleTime) {
                preferences.edit().putLong("LAST_FULL_FEEDLY_REFRESH", latestArticleTime).apply();
            }
        }
        latestArticleCursor.close();

        // To prevent having too many articles on the DB,
        // we need to remove old articles.
        ArticleCursor cursor;

        // Per-source cap for Feedly. Column 0 of each counts row is read as the article count and
        // column 1 as the source id, and sources with more than 1000 articles are trimmed.
        if (extension.equals(ExtensionComponents.FEEDLY)) {
            Set<Long> sourcesToClean = new HashSet<>();
            ArticleCursor feedlyCounts = FeedUtils.queryCounts(context, "com.bridatra.palabre.provider.feedly", null);
            while (feedlyCounts.moveToNext()) {
                if (feedlyCounts.getInt(0) > 1000) {
                    sourcesToClean.add(feedlyCounts.getLong(1));
                }
            }
            feedlyCounts.close();
            Set<Long> idsToClean = new HashSet<>();
            for (Long cleanerSource : sourcesToClean) {
                ArticleSelection feedlySelection = new ArticleSelection();
                feedlySelection.whereSourceId(cleanerSource);
                // Ordered unread first, then newest first, so the 1000 rows that are kept favour
                // unread and recent articles.
                ArticleCursor feedlyArticles = feedlySelection.query("com.bridatra.palabre.provider.feedly", context.getContentResolver(), new String[]{"_id"}, "read ASC, date DESC");
                // Position 999 is the 1000th row, so the loop collects ids from the 1001st row
                // onward; a source with 1200 articles yields 200 ids.
                feedlyArticles.moveToPosition(999);
                while (feedlyArticles.moveToNext()) {
                    idsToClean.add(feedlyArticles.getId());
                }
                feedlyArticles.close();
            }
            if (idsToClean.size() > 0) {
                StringBuilder ids = new StringBuilder();
                int count = 0;
                // Builds an _id OR chain. Once it holds 501 ids, the next id triggers a delete of
                // those rows and starts a new chain with itself, so each delete removes at most
                // 501 rows.
                for (Long id : idsToClean) {
                    if (count > 500) {
                        // Delete in batches to keep the selection size bounded.
                        context.getContentResolver().delete(ArticleColumns.getContentUri("com.bridatra.palabre.provider.feedly"), ids.toString(), null);
                        ids = new StringBuilder();
                        ids.append("_id").append("=").append(id);
                        count = 0;
                    } else {
                        if (count > 0) {
                            ids.append(" OR ");
                        }
                        ids.append("_id").append("=").append(id);
                    }
                    count++;
                }
                // Deletes the ids left in the last chain.
                if (!TextUtils.isEmpty(ids)) {
                    context.getContentResolver().delete(ArticleColumns.getContentUri("com.bridatra.palabre.provider.feedly"), ids.toString(), null);
                }
            }
        }

        // Global cap over the extension's unsaved articles, newest first; saved articles are
        // neither counted nor deleted in this step.
        ArticleSelection articleSelection = new ArticleSelection();
        articleSelection.whereSaved(false);

        String authority;
        if (extension.equals(ExtensionComponents.FEEDLY)) {
            authority = "com.bridatra.palabre.provider.feedly";
        } else {
            authority = "com.bridatra.palabre.provider.rss";
        }
        cursor = articleSelection.query(authority, context.getContentResolver(), new String[]{"_id"},
                "date DESC");

        // Rows from position maxArticles onward are deleted. With the default of 5000 and 5003
        // unsaved articles, positions 5000 to 5002 go, which is three rows.
        if (cursor.getCount() > maxArticles) {
            cursor.moveToPosition(maxArticles);

            StringBuilder ids = new StringBuilder();
            ids.append("_id").append("=").append(cursor.getId());
            int count = 0;
            while (cursor.moveToNext()) {
                // The chain starts with one id, and each further id raises count. When count
                // reaches 501, the chain of 501 ids is deleted and restarted with the current id.
                // The final delete takes what is left.
                if (++count > 500) {
                    context.getContentResolver().delete(ArticleColumns.getContentUri(authority), ids.toString(), null);
                    ids = new StringBuilder();
                    ids.append("_id").append("=").append(cursor.getId());
                    count = 0;
                } else {
                    ids.append(" OR ").append("_id").append("=").append(cursor.getId());
                }
            }
            context.getContentResolver().delete(ArticleColumns.getContentUri(authority), ids.toString(), null);
        }
        // Only the extension currently shown publishes an unread count to the external
        // unread-count provider. The IllegalArgumentException raised when no such provider is
        // installed is ignored.
        if (extension.equals(PalabreApplication.getCurrentExtension())) {
            try {
                ArticleSelection articleSelection1 = new ArticleSelection();
                articleSelection1.whereRead(false);
                // The trimming cursor is closed before the variable is reused; the close at the
                // end then closes whichever cursor the variable holds.
                cursor.close();
                cursor = articleSelection1.query(authority, context.getContentResolver(), new String[]{"_id"},
                        "date DESC");
                try {
                    ContentValues values = new ContentValues();
                    // The badge tag is the package name plus the launcher activity class, and
                    // count is the number of unread articles in this provider.
                    String class_name = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
                    values.put("tag", context.getPackageName() + "/" + class_name);
                    values.put("count", cursor.getCount());
                    context.getContentResolver().insert(Uri.parse("content://com.teslacoilsw.notifier/unread_count"), values);
                    AppLog.info(TAG, "Adding count " + cursor.getCount() + " to " + context.getPackageName() + "/" + class_name);
                } catch (IllegalArgumentException e) {
                    // Nothing to do, no Teslacoil
                }
            } catch (IllegalArgumentException e) {
                // Nothing to do;
            } catch (Exception e) {
                AppLog.warnWithThrowable(TAG, e.getMessage(), e);
            }
        }
        // Ends the branch's visible progress. For Feedly this comes before the offline cache and
        // finishRefresh; for RSS, the TaskCounter posts 100% again afterwards.
        postProgress(extension, SyncStatus.PROGRESS, 100);
        postStatus(extension, SyncStatus.STOP);
        cursor.close();
    }

    /**
     * Feedly counterpart of applyRssOperations, with the same swallowed failures.
     */
    private void applyFeedlyOperations(Context context, ArrayList<ContentProviderOperation> operations) {
        try {
            context.getContentResolver().applyBatch("com.bridatra.palabre.provider.feedly", operations);
        } catch (RemoteException e) {
            // ignored
        } catch (OperationApplicationException e) {
            // ignored
        }
    }

    /**
     * Pulls read state from Feedly, then ends the Feedly chain. If LAST_READ_UPDATED is 0, it only
     * stores the current time and skips the fetch, so the first run imports nothing. Otherwise,
     * listed read entries not yet read locally are marked read and listed unread entries are
     * marked unread. Each listed feed also has its articles up to that feed's asOf value marked
     * read, all in one batch.
     */
    private void syncMarkAsRead(Context context) {
        if (AppLog.isLoggingReady()) {
            AppLog.info(TAG, "Load Mark As Read");
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        LatestRead latestRead;

        if (PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_READ_UPDATED", 0) != 0) {
            try {
                latestRead = FeedlyClient.fetchLatestRead(context);

                if (AppLog.isLoggingReady()) {
                    AppLog.info(TAG, "Mark As Read loaded");
                }
                if (latestRead == null) {
                    if (AppLog.isLoggingReady()) {
                        AppLog.info(TAG, "Read from feedly: null");
                    }
                } else {
                    if (AppLog.isLoggingReady()) {
                        AppLog.info(TAG, "Read from feedly: " + latestRead.getEntries().size() + " unread: " + latestRead.getUnread().size() + " feeds: " + latestRead.getFeeds().size());
                    }
                }

                ArticleSelection articleSelection = new ArticleSelection();
                articleSelection.whereRead(true);
                // Ids already read locally, from the default article query with no authority
                // given, so read entries that need no change are not queued again.
                ArticleCursor cursor = articleSelection.query(context.getContentResolver(), new String[]{"feedly_id"});
                List<String> alreadyReadElements = new ArrayList<>();
                while (cursor.moveToNext()) {
                    alreadyReadElements.add(cursor.getFeedlyId());
                }
                cursor.close();
                if (latestRead != null) {
                    for (String entry : latestRead.getEntries()) {
                        if (!alreadyReadElements.contains(entry)) {
                            ContentProviderOperation op = ContentProviderOperation.newUpdate(ArticleColumns.getContentUri("com.bridatra.palabre.provider.feedly"))
                                    .withSelection("feedly_id=?", new String[] { entry })
                                    .withValue("read", true).build();
                            operations.add(op);
                        }
                    }
                    for (String entry : latestRead.getUnread()) {
                        ContentProviderOperation op = ContentProviderOperation.newUpdate(ArticleColumns.getContentUri("com.bridatra.palabre.provider.feedly"))
                                .withSelection("feedly_id=?", new String[] { entry })
                                .withValue("read", false)
                                .build();
                        operations.add(op);
                    }
                    for (Feeds feed : latestRead.getFeeds()) {
                        SourceSelection sourceSelection = new SourceSelection();
                        sourceSelection.whereFeedlyId(feed.getId());
                        Cursor tempCursor = context.getContentResolver().query(SourceColumns.getContentUri("com.bridatra.palabre.provider.feedly"),
                                new String[]{"_id"}, sourceSelection.getSelection(), sourceSelection.getSelectionArgs(), "");
                        SourceCursor sourceCursor = new SourceCursor(tempCursor);
                        // Feeds with no local source are skipped.
                        if (sourceCursor.getCount() > 0) {
                            sourceCursor.moveToFirst();
                            long sourceId = sourceCursor.getId();
                            // asOf is passed as a string argument and compared with the date
                            // column, which marks the feed's older articles read.
                            ContentProviderOperation op = ContentProviderOperation.newUpdate(ArticleColumns.getContentUri("com.bridatra.palabre.provider.feedly"))
                                    .withSelection("source_id=? AND date<=?", new String[]{String.valueOf(sourceId), feed.getAsOf()})
                                    .withValue("read", true).build();
                            operations.add(op);
                        }
                    }
                }
                // 99% marks the read-state step; the batch is applied after it.
                postProgress(ExtensionComponents.FEEDLY, SyncStatus.PROGRESS, 99);
                applyFeedlyOperations(context, operations);
            } catch (FeedException | IOException e) {
                handleError(context, e, ExtensionComponents.FEEDLY);
                return;
            }
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LAST_READ_UPDATED", System.currentTimeMillis()).apply();
        }

        // Reached on both the first-run path and the fetch path; a fetch failure returns above and
        // ends through handleError instead.
        removeOldArticles(context, ExtensionComponents.FEEDLY);

        // The offline cache is started with an empty listener, so the Feedly chain does not wait
        // for it before finishing.
        OfflineCacheManager.getInstance().start(context, new OfflineCacheManager.FinishListener() {
            @Override
            public void onFinished() {

            }
        });

        // Re-posts a sticky, enabled RefreshRegistrationEvent whose type follows the
        // LAST_REFRESH_MANUAL flag recorded by startRefresh.
        if (PalabreApplication.isFeedlyActive()) {
            RefreshRegistrationEvent.RefreshType type = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LAST_REFRESH_MANUAL", false) ? RefreshRegistrationEvent.RefreshType.OTHER : RefreshRegistrationEvent.RefreshType.BACKGROUND_REFRESH;
            RefreshRegistrationEvent registrationEvent = new RefreshRegistrationEvent(type);
            registrationEvent.setEnabled(true);
            EventBus.getDefault().postSticky(registrationEvent);
        }

        // Gives back the Feedly count before checkEmptyState calls finishRefresh, so that call can
        // complete when no other branch is open.
        activeRefreshes--;
        checkEmptyState(context);
    }

    /**
     * Posts a sticky SearchClosedEvent when the Feedly provider has no categories and no sources,
     * and removes any such sticky event otherwise. It then hands over to finishRefresh.
     */
    private void checkEmptyState(Context context) {
        CategoryCursor catCursor = new CategorySelection().query("com.bridatra.palabre.provider.feedly", context.getContentResolver(), new String[]{"count(*) as count"});
        SourceCursor sourceCursor = new SourceSelection().query("com.bridatra.palabre.provider.feedly", context.getContentResolver(), new String[]{"count(*) as count"});
        catCursor.moveToFirst();
        sourceCursor.moveToFirst();
        if (catCursor.getInt(0) == 0 && sourceCursor.getInt(0) == 0) {
            EventBus.getDefault().postSticky(new SearchClosedEvent());
        } else {
            EventBus.getDefault().removeStickyEvent(SearchClosedEvent.class);
        }
        catCursor.close();
        sourceCursor.close();

        finishRefresh(context, PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Chunk downloads still open in loadFeedlyStreamContent. It is set to the chunk count there
     * and lowered only through releaseChunk.
     */
    private int pendingTasks;

    /**
     * Decrements under the instance lock and returns the new value, so two threads finishing
     * together cannot both see the same number. The caller that sees 0 starts syncSavedArticles.
     */
    private synchronized int releaseChunk() {
        return --pendingTasks;
    }

    /**
     * Mirrors Feedly subscriptions into the provider. A new subscription gets a source insert plus
     * one link per category; a known one gets an icon update when the icon changed, and its links
     * are deleted and rebuilt. Categories missing locally are inserted at once. Source and link
     * operations go into one batch, applied after local sources no longer subscribed have been
     * deleted, and the step ends in loadFeedlySources with the force-load list.
     */
    private void loadFeedlySubscriptions(Context context) {
        if (AppLog.isLoggingReady()) {
            AppLog.info(TAG, "Load Feedly Subscriptions");
        }
        //We've got the categories. Now we need to sync the subscriptions.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        List<Category2> existingCat = new ArrayList<>();
        CategorySelection categorySelection = new CategorySelection();
        Cursor tmpCursor = context.getContentResolver().query(CategoryColumns.getContentUri("com.bridatra.palabre.provider.feedly"),
            new String[] {
                "_id",
                "category__feedly_id",
                "order_index"},
            categorySelection.getSelection(), categorySelection.getSelectionArgs(),
            "order_index ASC");
        CategoryCursor categoryCursor = new CategoryCursor(tmpCursor);
        while (categoryCursor.moveToNext()) {
            Category2 tempCat = new Category2();
            tempCat.id = categoryCursor.getId();
            tempCat.slug = categoryCursor.getFeedlyId();
            tempCat.position = categoryCursor.getOrderIndex();
            existingCat.add(tempCat);
        }
        categoryCursor.close();
        int newCategoryIndex = 0;
        // New categories continue after the highest order_index. The query sorts ascending, so
        // existing indexes 0 to 4 make the next one 5.
        if (existingCat.size() > 0) {
            newCategoryIndex = existingCat.get(existingCat.size() - 1).position + 1;
        }
        List<Source2> existingSources = new ArrayList<>();
        SourceSelection sourceSelection = new SourceSelection();
        tmpCursor = context.getContentResolver().query(SourceColumns.getContentUri("com.bridatra.palabre.provider.feedly"),
            new String[] {
                "_id",
                "source__feedly_id",
                "icon_url"
            },
            sourceSelection.getSelection(), sourceSelection.getSelectionArgs(), null);
        SourceCursor sourceCursor = new SourceCursor(tmpCursor);
        while (sourceCursor.moveToNext()) {
            Source2 tempSource = new Source2();
            tempSource.title = String.valueOf(sourceCursor.getId());
            tempSource.logoUrl = sourceCursor.getFeedlyId();
            // language holds the stored icon URL here; it is compared below to detect icon
            // changes.
            tempSource.language = sourceCursor.getIconUrl();
            existingSources.add(tempSource);
        }
        sourceCursor.close();
        List<String> streamToLoad = new ArrayList<>();
        postProgress(ExtensionComponents.FEEDLY, SyncStatus.PROGRESS, 10);
        try {
            List<FeedlySubscription> feedlySubscriptions = FeedlyClient.fetchSubscriptions(context);
            if (AppLog.isLoggingReady()) {
                AppLog.info(TAG, "Feedly Subscriptions loaded");
            }
            if (feedlySubscriptions == null) {
                handleError(context, new Exception("FeedlySubscription is null"), ExtensionComponents.FEEDLY);
                return;
            }
            // Stored list of subscriptions whose entries are imported separately. A
            // LAST_FULL_FEEDLY_REFRESH of -1 sets activated, and then new subscriptions are not
            // added to the list.
            List<String> forceload = StringListStore.loadList(context);
            boolean activated = (PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_FULL_FEEDLY_REFRESH", 0) == -1);

            int index = 0;
            for (FeedlySubscription sub : feedlySubscriptions) {
                // Integer progress from 10 up to 14. With 20 subscriptions, the 11th (index 10)
                // gives 10 + 50 / 20 = 12.
                int progress = 10 + index * 5 / feedlySubscriptions.size();
                index++;
                Source2 parentSource = null;
                for (Source2 existing : existingSources) {
                    if (existing.logoUrl != null && existing.logoUrl.equals(sub.getId())) {
                        parentSource = existing;
                        break;
                    }
                }
                // The subscription's visual URL is the icon. Without one, a favicon lookup URL is
                // built from the website, and with neither the icon stays empty or null.
                String iconUrl = sub.getVisualUrl();
                if (TextUtils.isEmpty(iconUrl)) {
                    if (sub.getWebsite() != null) {
                        iconUrl = "http://www.google.com/s2/favicons?domain=" + sub.getWebsite();
                    }
                }
                if (parentSource == null) {
                    int subPosition;
                    String url =sub.getWebsite();
                    ContentProviderOperation op = ContentProviderOperation.newInsert(SourceColumns.getContentUri("com.bridatra.palabre.provider.feedly"))
                            .withValue("source__title", sub.getTitle())
                            .withValue("source__feedly_id", sub.getId())
                            .withValue("icon_url", iconUrl)
                            .withValue("url", url).build();
                    operations.add(op);
                    // Position of the insert in the batch, so the link operations can take its new
                    // row id through withValueBackReference. This works only if the whole list is
                    // applied as one batch in this order.
                    subPosition = operations.size() - 1;

                    if (!activated) {
                        forceload.add(sub.getId());
                    }
                    // A subscription with no categories gets a synthetic uncat category, labelled
                    // from resources and matched or created like the rest.
                    if (sub.getCategories().length == 0) {
                        FeedlyCategory uncat = new FeedlyCategory();
                        uncat.setId("uncat");
                        uncat.setLabel(context.getResources().getString(R.string.uncategorized));
                        sub.setCategories(new FeedlyCategory[]{uncat});
                    }

                    for (FeedlyCategory category : sub.getCategories()) {
                        Category2 matchingCategory = null;
                        for (Category2 tempCat : existingCat) {
                            if (tempCat.slug != null && tempCat.slug.equals(category.getId())) {
                                matchingCategory = tempCat;
                                break;
                            }
                        }
                        if (matchingCategory == null) {
                            CategoryContentValues cat = new CategoryContentValues();
                            cat.setTitle(category.getLabel());
                            cat.setFeedlyId(category.getId());
                            cat.setOrderIndex(newCategoryIndex++);
                            // Inserted immediately, outside the batch, so its id is known for the
                            // link. The category is also appended to existingCat so later
                            // subscriptions in this loop reuse it.
                            Uri uri = context.getContentResolver().insert(CategoryColumns.getContentUri("com.bridatra.palabre.provider.feedly"),
                                    cat.getValues());
                            matchingCategory = new Category2();
                            matchingCategory.id = Long.parseLong(uri.getLastPathSegment());
                            matchingCategory.name = category.getLabel();
                            matchingCategory.slug = category.getId();
                            existingCat.add(matchingCategory);
                        }
                        ContentProviderOperation catOp = ContentProviderOperation.newInsert(SourceCategoryContract.getContentUri("com.bridatra.palabre.provider.feedly"))
                                .withValue("category_id", matchingCategory.id)
                                .withValueBackReference("source_id", subPosition).build();
                        operations.add(catOp);
                    }
                } else {
                    // An update is queued only when the stored icon differs; a missing icon is
                    // written as an empty string.
                    if (parentSource.language == null || !parentSource.language.equals(iconUrl)) {
                        operations.add(ContentProviderOperation.newUpdate(SourceColumns.getContentUri("com.bridatra.palabre.provider.feedly"))
                                .withSelection("_id=?", new String[] { parentSource.title })
                                .withValue("source__feedly_id", sub.getId())
                                .withValue("icon_url", TextUtils.isEmpty(iconUrl) ? "" : iconUrl).build());
                    }

                    // Deletes all links of the known source before the current categories are
                    // added again, so its links end up matching Feedly. Both run in the same
                    // batch, with the delete first.
                    ContentProviderOperation catOp = ContentProviderOperation.newDelete(SourceCategoryContract.getContentUri("com.bridatra.palabre.provider.feedly"))
                            .withSelection("source_id=?", new String[] { parentSource.title }).build();
                    operations.add(catOp);

                    if (sub.getCategories().length == 0) {
                        FeedlyCategory uncat = new FeedlyCategory();
                        uncat.setId("uncat");
                        uncat.setLabel(context.getResources().getString(R.string.uncategorized));
                        sub.setCategories(new FeedlyCategory[]{uncat});
                    }

                    for (FeedlyCategory category : sub.getCategories()) {
                        Category2 matchingCategory = null;
                        for (Category2 tempCat : existingCat) {
                            if (tempCat.slug != null && tempCat.slug.equals(category.getId())) {
                                matchingCategory = tempCat;
                                break;
                            }
                        }
                        if (matchingCategory == null) {
                            CategoryContentValues cat = new CategoryContentValues();
                            cat.setTitle(category.getLabel());
                            cat.setFeedlyId(category.getId());
                            cat.setOrderIndex(newCategoryIndex++);
                            Uri uri = context.getContentResolver().insert(CategoryColumns.getContentUri("com.bridatra.palabre.provider.feedly"),
                                    cat.getValues());
                            matchingCategory = new Category2();
                            matchingCategory.id = Long.parseLong(uri.getLastPathSegment());
                            matchingCategory.name = category.getLabel();
                            matchingCategory.slug = category.getId();
                            existingCat.add(matchingCategory);
                        }
                        ContentProviderOperation insert = ContentProviderOperation.newInsert(SourceCategoryContract.getContentUri("com.bridatra.palabre.provider.feedly"))
                                .withValue("category_id", matchingCategory.id)
                                .withValue("source_id", Long.parseLong(parentSource.title)).build();
                        operations.add(insert);
                    }
                }
                postProgress(ExtensionComponents.FEEDLY, SyncStatus.PROGRESS, progress);
            }

            // Finds local sources that have a real Feedly id (not null, empty or the unsource
            // placeholder) and are absent from the fetched subscriptions. Each is deleted with its
            // links straight away.
            SourceSelection deleteSourceSelection = new SourceSelection();
            deleteSourceSelection.excludeFeedlyId((String) null).and().excludeFeedlyId("").and().excludeFeedlyId("unsource");
            tmpCursor = context.getContentResolver().query(SourceColumns.getContentUri("com.bridatra.palabre.provider.feedly"),
                    new String[]{
                            "_id",
                            "source__feedly_id"
                    },
                    deleteSourceSelection.getSelection(), deleteSourceSelection.getSelectionArgs(), null);
            sourceCursor = new SourceCursor(tmpCursor);
            while (sourceCursor.moveToNext()) {
                boolean found = false;
                for (FeedlySubscription sub : feedlySubscriptions) {
                    if (sub.getId().equals(sourceCursor.getFeedlyId())) {
                        found = true;
                    }
                }
                if (!found) {
                    context.getContentResolver().delete(SourceColumns.getContentUri("com.bridatra.palabre.provider.feedly"), "_id=?", new String[]{String.valueOf(sourceCursor.getId())});
                    context.getContentResolver().delete(SourceCategoryContract.getContentUri("com.bridatra.palabre.provider.feedly"), "source_id=?", new String[]{String.valueOf(sourceCursor.getId())});
                }
            }
            sourceCursor.close();

            // Sources inserted by this batch did not exist during the deletion query above, so
            // they are not removed.
            applyFeedlyOperations(context, operations);
            loadFeedlySources(context, forceload);
        } catch (FeedException | IOException e) {
            handleError(context, e, ExtensionComponents.FEEDLY);
        }
    }

    /**
     * Downloads every entry id from Feedly, splits the ids into chunks of 1000, and fetches each
     * chunk asynchronously with up to three retries. Each chunk's entries are stored on a new
     * thread, and the chunk is then released through releaseChunk. The last release posts 98% and
     * moves on to syncSavedArticles, and with no ids at all the method goes there directly.
     */
    private void loadFeedlyStreamContent(final Context context) {
        if (AppLog.isLoggingReady()) {
            AppLog.info(TAG, "Load Feedly Stream Content");
        }
        postProgress(ExtensionComponents.FEEDLY, SyncStatus.PROGRESS, 16);
        List<String> ids = new ArrayList<>();
        try {
            FeedlyStreamContent content = FeedlyClient.fetchAllEntries(context);
            if (AppLog.isLoggingReady()) {
                AppLog.info(TAG, "Feedly Stream Content loaded");
            }
            if (content != null) {
                ids = content.getIds();
            }
        } catch (FeedException | IOException e) {
            handleError(context, e, ExtensionComponents.FEEDLY);
            return;
        }
        postProgress(ExtensionComponents.FEEDLY, SyncStatus.PROGRESS, 18);
        if (ids.size() == 0) {
            postProgress(ExtensionComponents.FEEDLY, SyncStatus.PROGRESS, 98);
            syncSavedArticles(context);
            return;
        }
        // 2500 ids give chunks of 1000, 1000 and 500, so pendingTasks starts at 3.
        final List<List<String>> sublists = ListChunker.partition(ids, 1000);
        pendingTasks = sublists.size();
        if (AppLog.isLoggingReady()) {
            AppLog.info(TAG, "Launching "+pendingTasks+" tasks for "+ids.size()+" articles");
        }
        completedArticles = 0;

        // Each stored entry is counted once by onArticleSaved and again through the batch counts,
        // which is why the total is twice the id count; progress then runs from 20 toward 98.
        final int totalSize = ids.size() * 2;
        int it = 0;
        //Handling limit feature to load all the articles
        while(it<sublists.size()) {
            // The loop index is copied into a final variable for the callback, which fetches the
            // same chunk again on retry.
            final int finalIt = it;
            try {
                FeedlyClient.fetchEntriesAsync(context, sublists.get(it), new Callback<List<FeedlyEntry>>() {
                    // One callback object serves a chunk and all its retries, since retries pass
                    // this, so retryCount is per chunk. Up to three retries follow the first
                    // attempt.
                    int retryCount = 0;

                    @Override
                    public void onResponse(Call<List<FeedlyEntry>> call, Response<List<FeedlyEntry>> response) {
                        // A response outside the 2xx range ends the Feedly chain through
                        // handleError, with the error body as the message; this chunk is not
                        // released.
                        if (!response.isSuccessful()) {
                            try {
                                handleError(context, new Exception(response.errorBody().string()), ExtensionComponents.FEEDLY);
                            } catch (IOException e) {
                                handleError(context, new Exception(), ExtensionComponents.FEEDLY);
                            }
                            return;
                        }
                        final List<FeedlyEntry> referenceEntries = response.body();
                        // A successful response with a null body is fetched again with the same
                        // callback while retries remain. After the third retry, a null body falls
                        // through, stores nothing and still releases the chunk.
                        if (referenceEntries == null && retryCount < 3) {
                            if (AppLog.isLoggingReady()) {
                                AppLog.error(TAG, "Request error. Retrying");
                            }
                            try {
                                FeedlyClient.fetchEntriesAsync(context, sublists.get(finalIt), this);
                            } catch (FeedException e) {
                                retryCount = 3;
                                onFailure(call, e);
                                return;
                            }
                            retryCount++;
                            return;
                        }
                        // Storage and release run on a new thread, so the callback returns without
                        // waiting for database work.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (referenceEntries != null && referenceEntries.size() != 0) {
                                    storeFeedlyEntries(context, referenceEntries, new ArticleProgressListener() {
                                        @Override
                                        public void onArticlesSaved(int count) {
                                            completedArticles += count;
                                            // Example: with 2500 ids (totalSize 5000) and 1300
                                            // counted, progress is 20 + 78 * 1300 / 5000 = 40.
                                            int progress = (int) (20 + 78f * completedArticles / totalSize);
                                            postProgress(ExtensionComponents.FEEDLY, SyncStatus.PROGRESS, progress);
                                        }

                                        @Override
                                        public void onArticleSaved() {
                                            completedArticles++;
                                            int progress = (int) (20 + 78f * completedArticles / totalSize);
                                            postProgress(ExtensionComponents.FEEDLY, SyncStatus.PROGRESS, progress);
                                        }
                                    });
                                }
                                final int remaining = releaseChunk();
                                if (AppLog.isLoggingReady()) {
                                    AppLog.info(TAG, "One task finished, " + remaining + " remaining");
                                }
                                if (remaining == 0) {
                                    if (AppLog.isLoggingReady()) {
                                        AppLog.info(TAG, "All tasks finished");
                                    }
                                    postProgress(ExtensionComponents.FEEDLY, SyncStatus.PROGRESS, 98);
                                    syncSavedArticles(context);
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onFailure(Call<List<FeedlyEntry>> call, Throwable t) {
                        // Network failure: the same chunk is fetched again while retryCount is
                        // below 3. An exception while queueing sets retryCount to 3 and re-enters
                        // this method, so the chunk is given up.
                        if (retryCount < 3) {
                            if (AppLog.isLoggingReady()) {
                                AppLog.error(TAG, "Request error. Retrying");
                            }
                            try {
                                FeedlyClient.fetchEntriesAsync(context, sublists.get(finalIt), this);
                            } catch (FeedException e) {
                                retryCount = 3;
                                onFailure(call, e);
                                return;
                            }
                            retryCount++;
                        } else {
                            if (AppLog.isLoggingReady()) {
                                AppLog.errorWithThrowable(TAG, t.getMessage(), t);
                            }
                            // After the third failed retry the chunk's ids are counted as
                            // completed and the chunk is released. None of its entries are stored.
                            completedArticles += sublists.get(finalIt).size();
                            int progress = (int) (20 + 78f * completedArticles / totalSize);
                            postProgress(ExtensionComponents.FEEDLY, SyncStatus.PROGRESS, progress);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (releaseChunk() == 0) {
                                        postProgress(ExtensionComponents.FEEDLY, SyncStatus.PROGRESS, 98);
                                        syncSavedArticles(context);
                                    }
                                }
                            }).start();
                        }
                    }
                });
            } catch (FeedException e) {
                // A failure to queue a chunk ends the chain through handleError, and later chunks
                // are never requested; chunks already queued still run.
                handleError(context, e, ExtensionComponents.FEEDLY);
                return;
            }
            it++;
        }
    }

    /**
     * Counts article rows for an authority with COUNT(*). No conditions are added to the selection
     * here, and a null cursor counts as 0.
     */
    public int countArticles(String authority, Context context) {
        ArticleCursor cursor = new ArticleSelection().query(authority, context.getContentResolver(), new String[]{"COUNT(*)"});
        if (cursor == null) {
            return 0;
        }
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Lazily creates the shared instance; there is no lock around the null check.
     */
    public static RefreshManager getInstance() {
        if (instance == null) {
            instance = new RefreshManager();
        }
        return instance;
    }

    /**
     * First Feedly step; when started by startRefresh it runs on the refresh thread. It posts
     * START and flushes the read outbox, so queued local reads are sent before server state is
     * pulled. It then merges Feedly categories into the provider and hands over to
     * loadFeedlySubscriptions.
     */
    public void refreshFeedly(final Context context) {

        if (AppLog.isLoggingReady()) {
            AppLog.info(TAG, "Refresh Feedly");
        }
        postStatus(ExtensionComponents.FEEDLY, SyncStatus.START);
        BaseWidgetProvider.notifyWidgetClassUpdated(context, Widget44.class);
        postProgress(ExtensionComponents.FEEDLY, SyncStatus.PROGRESS, 2);

        FeedlyReadOutbox.getInstance(context).flush();

        postProgress(ExtensionComponents.FEEDLY, SyncStatus.PROGRESS, 5);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        List<Category2> existingCat = new ArrayList<>();
        CategorySelection categorySelection = new CategorySelection();
        // Snapshot of local categories sorted by order_index, holding id, Feedly id (slug), title
        // (name) and position for matching.
        Cursor tmpCursor = context.getContentResolver().query(CategoryColumns.getContentUri("com.bridatra.palabre.provider.feedly"),
                new String[] {
                        "_id",
                        "category__feedly_id",
                        "category__title",
                        "order_index"},
                categorySelection.getSelection(), categorySelection.getSelectionArgs(), "order_index ASC");
        CategoryCursor categoryCursor = new CategoryCursor(tmpCursor);
        while (categoryCursor.moveToNext()) {
            Category2 tempCat = new Category2();
            tempCat.id = categoryCursor.getId();
            tempCat.slug = categoryCursor.getFeedlyId();
            tempCat.name = categoryCursor.getTitle();
            tempCat.position = categoryCursor.getOrderIndex();
            existingCat.add(tempCat);
        }
        categoryCursor.close();
        int newCategoryIndex = 0;
        if (existingCat.size() > 0) {
            newCategoryIndex = existingCat.get(existingCat.size() - 1).position + 1;
        }

        try {
            List<FeedlyCategory> feedlyCategories = FeedlyClient.fetchCategories(context);
            if (AppLog.isLoggingReady()) {
                AppLog.info(TAG, "Refresh Feedly categories loaded");
            }
            if (feedlyCategories == null) {
                handleError(context, new Exception("FeedlyCategory is null"), ExtensionComponents.FEEDLY);
                return;
            }
            int progress = 0;
            // Matching order for each Feedly category: first by Feedly id, in which case the local
            // title is updated to Feedly's label. Next by title, in which case the local row gains
            // the Feedly id. Otherwise an insert is queued at the next order index. A category
            // with an empty id stops the loop, and the remaining categories are not processed.
            for (FeedlyCategory category : feedlyCategories) {

                if (TextUtils.isEmpty(category.getId())) {
                    break;
                }
                progress++;
                boolean found = false;
                Category2 matchingCategory = null;
                for (Category2 tempCat : existingCat) {
                    if (tempCat.slug != null && tempCat.slug.equals(category.getId())) {
                        found = true;
                        matchingCategory = tempCat;
                        break;
                    }
                }
                if (!found) {
                    found = false;
                    Category2 newCat = null;
                    for (Category2 tempCat : existingCat) {
                        if (tempCat.name.equals(category.getLabel())) {
                            found = true;
                            newCat = tempCat;
                            break;
                        }
                    }
                    if (!found) {
                        ContentProviderOperation insert = ContentProviderOperation.newInsert(CategoryColumns.getContentUri("com.bridatra.palabre.provider.feedly"))
                                .withValue("category__title", category.getLabel())
                                .withValue("category__feedly_id", category.getId())
                                .withValue("order_index", newCategoryIndex++).build();
                        operations.add(insert);
                    } else {
                        CategoryContentValues cat = new CategoryContentValues();
                        cat.setFeedlyId(category.getId());
                        context.getContentResolver().update(CategoryColumns.getContentUri("com.bridatra.palabre.provider.feedly"), cat.getValues(), "_id = " + newCat.id, new String[]{});
                    }
                } else {
                    CategoryContentValues cat = new CategoryContentValues();
                    cat.setTitle(category.getLabel());
                    context.getContentResolver().update(CategoryColumns.getContentUri("com.bridatra.palabre.provider.feedly"), cat.getValues(), "_id = " + matchingCategory.id, new String[]{});
                }
                // Progress from 5 up to 10; with four categories, the second gives 5 * 2 / 4 + 5 =
                // 7.
                postProgress(ExtensionComponents.FEEDLY, SyncStatus.PROGRESS,  5 * progress / feedlyCategories.size() + 5);
            }
            // Category inserts are applied before loadFeedlySubscriptions, so its category
            // snapshot already contains them.
            applyFeedlyOperations(context, operations);
            loadFeedlySubscriptions(context);
        } catch (FeedException e) {
            handleError(context, e, ExtensionComponents.FEEDLY);
        }
    }

    /**
     * Completes a refresh once no branch is open, returning at once while activeRefreshes is
     * non-zero. Otherwise it writes unread counts and the new-content notification, stores
     * last_updated and clears the refreshing flag. It then refreshes widgets, posts the keyword
     * notification and tells the listener the refresh succeeded.
     */
    public void finishRefresh(Context context, SharedPreferences prefs) {
        if (activeRefreshes != 0) {
            return;
        }

        notifyNewContent(context, prefs);

        prefs.edit().putLong("last_updated", System.currentTimeMillis()).apply();
        refreshing.set(false);

        // Clears the widgets' current article (-1) before all widget providers are updated.
        WidgetUpdater updater = new WidgetUpdater();
        updater.setCurrentArticleId(-1L);
        updater.update(context.getContentResolver(),new WidgetQuery());
        BaseWidgetProvider.updateAllWidgets(context);

        int total = 0;
        int count = 0;
        // total sums the hits of all notify keywords, and count is how many keywords had any.
        // Example: hits of 3, 0 and 2 give total 5 and count 2.
        for (WidgetItem keyword : notifyKeywords) {
            if (keyword.getCount() > 0) {
                total += keyword.getCount();
                count++;
            }
        }

        // Keyword notification with id 4, posted only when some keyword matched; its sound comes
        // from the NOTIFICATION_SOUND preference.
        if (total > 0) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.bridatra.palabre.KEYWORDS_CHANNEL")
                    .setTicker(context.getString(R.string.keywords_found, String.valueOf(total)))
                    .setContentTitle(context.getString(R.string.keywords_found_title))
                    .setContentText(context.getString(R.string.keywords_found, String.valueOf(total)))
                    .setSmallIcon(R.drawable.ic_ab_logo)
                    .setAutoCancel(true)
                    .setSound(Uri.parse(PreferenceManager.getDefaultSharedPreferences(context).getString("NOTIFICATION_SOUND", "")));

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            String lastOne = "";
            // Tapping opens MainActivity on the first keyword in list order that had hits; lastOne
            // keeps the line of the last such keyword.
            String firstOneId = null;
            for (WidgetItem keyword : notifyKeywords) {
                if (keyword.getCount() > 0) {
                    if (firstOneId == null) {
                        firstOneId = String.valueOf(keyword.getId());
                    }
                    inboxStyle.addLine(context.getString(R.string.keyword_found_for, keyword.getLabel(), String.valueOf(keyword.getCount())));
                    lastOne = context.getString(R.string.keyword_found_for, keyword.getLabel(), String.valueOf(keyword.getCount()));
                }
            }

            // Accent colour: the fixed teal resource unless custom theme colours are on.
            if (!ThemeColors.isCustomColorsEnabled()) {
                builder.setColor(ContextCompat.getColor(context, R.color.teal));
            } else {
                builder.setColor(ThemeColors.getPrimaryColor(context));
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.setData(ShareIntents.getKeywordUri(firstOneId));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            // Several keywords use the inbox list; a single keyword replaces the content text with
            // its own line. Both cases post under id 4, which replaces any earlier keyword
            // notification.
            if (count > 1) {
                inboxStyle.setSummaryText(context.getString(R.string.app_name));
                builder.setStyle(inboxStyle);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(4, builder.build());
            } else {
                builder.setContentText(lastOne);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(4, builder.build());
            }
        }

        refreshing.set(false);
        // listener is the one stored by startRefresh.
        listener.onRefreshFinished(true);
        if (AppLog.isLoggingReady()) {
            AppLog.info(TAG, "End of refresh service");
        }
    }

    /**
     * Called by refreshRss when all its sources are done, or at once when there are none.
     */
    private interface SyncCallback {
	    void onSynced();
    }

    /**
     * Fetches every RSS source that has a data URL and no Feedly id, each feed asynchronously. On
     * success, the source is looked up again by URL, items are checked against stored link URLs,
     * and new ones are inserted in one batch for that source. A TaskCounter tracks the fetches and
     * calls the callback after the last one closes.
     */
    public void refreshRss(final Context context, final SyncCallback callback) {
        postStatus(ExtensionComponents.RSS, SyncStatus.START);
        BaseWidgetProvider.notifyWidgetClassUpdated(context, Widget44.class);
        postProgress(ExtensionComponents.RSS, SyncStatus.PROGRESS, 5);

        SourceSelection sourceSelection = new SourceSelection();
        // The selection keeps sources whose Feedly id is empty or null and whose data URL is not
        // empty.
        sourceSelection.openGroup().whereFeedlyId("").or().whereFeedlyId((String[]) null).closeGroup().and();
        sourceSelection.excludeDataUrl("");

        Cursor tmpCursor = context.getContentResolver().query(SourceColumns.getContentUri("com.bridatra.palabre.provider.rss"),
                SourceColumns.PROJECTION,
                sourceSelection.getSelection(), sourceSelection.getSelectionArgs(), null);
        SourceCursor sourceCursor = new SourceCursor(tmpCursor);
        // With no sources, the callback runs at once and TaskCounter's trimming step is skipped.
        if (sourceCursor.getCount() == 0) {
            sourceCursor.close();
            callback.onSynced();
            return;
        }

        final TaskCounter taskCounter = new TaskCounter(new DoneCallback() {
            @Override
            public void onDone() {
                callback.onSynced();
            }
        });
        // Row ids of sources already retried once, shared by all fetch callbacks of this call.
        final Set<Long> retriedFeeds = new HashSet<>();
        while (sourceCursor.moveToNext()) {
            // The id and URL are captured because the cursor moves on before the callbacks run.
            final long id = sourceCursor.getId();
            sourceCursor.getIconUrl();
            sourceCursor.getTitle();
            final String sourceUrl = sourceCursor.getDataUrl();
            taskCounter.onTaskStarted();
            FeedParser.fetchFeed(sourceCursor.getDataUrl(), true, new FeedParser.FeedCallback() {
                @Override
                public void onSuccess(Feed feed) {
                    SourceSelection source = new SourceSelection();
                    source.whereDataUrl(sourceUrl);
                    // The source is looked up again by URL because it may have been deleted while
                    // the fetch ran; with several matches, the first row is used.
                    SourceCursor sourceCursor = source.query("com.bridatra.palabre.provider.rss", context.getContentResolver(), new String[]{"_id"});
                    if (sourceCursor.getCount() > 0) {
                        sourceCursor.moveToFirst();
                        long sourceId = sourceCursor.getId();

                        sourceCursor.close();
                        ArticleSelection articleSelection = new ArticleSelection();
                        articleSelection.whereSourceId(sourceId);
                        Cursor articleQueryCursor = context.getContentResolver().query(ArticleColumns.getContentUri("com.bridatra.palabre.provider.rss"),
                                new String[]{"link_url"},
                                articleSelection.getSelection(), articleSelection.getSelectionArgs(), null);
                        ArticleCursor cursor = new ArticleCursor(articleQueryCursor);
                        Set<String> existingEntries = new HashSet<>();
                        while (cursor.moveToNext()) {
                            if (cursor.getLinkUrl() != null) {
                                existingEntries.add(cursor.getLinkUrl());
                            }
                        }
                        cursor.close();
                        ArrayList<ContentProviderOperation> rssOperations = new ArrayList<>();
                        for (FeedItem feedItem : feed.items) {
                            String articleUrl = "";

                            // The item's source URL serves as the article link; items with neither
                            // content nor link are skipped.
                            if (feedItem.source != null) {
                                articleUrl = feedItem.source.url;
                            }
                            if (TextUtils.isEmpty(feedItem.content)&& TextUtils.isEmpty(articleUrl)) {
                                continue;
                            }

                            // For links on that news host, the text after the first url= (searched
                            // from index 7) becomes the link. A link that ends in url= keeps its
                            // original value.
                            if (articleUrl.startsWith("http://news.google.com")) {
                                int start = articleUrl.indexOf("url=", 7);
                                if (start > 0) {
                                    start += "url=".length();
                                    String newUrl = articleUrl.substring(start);
                                    if (!TextUtils.isEmpty(newUrl)) {
                                        articleUrl = newUrl;
                                    }
                                }
                            }

                            // An item is new when its link equals no stored link_url of this
                            // source.
                            boolean found = false;
                            for (String url : existingEntries) {
                                if (url != null && url.equals(articleUrl)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                String summary = null;
                                if (feedItem.content != null) {
                                    summary = Jsoup.parse(feedItem.content).text();
                                }

                                // Only the first non-null media is used as image
                                String image = null;
                                // The media URL is resolved against the article link. A malformed
                                // URL leaves image null, and the loop still stops after the first
                                // non-null media.
                                if (feedItem.media.size() > 0) {
                                        for (Media media : feedItem.media) {
                                            if (media == null) {
                                                continue;
                                            }
                                            try {
                                                image = UrlUtils.resolveUrl(media.url, articleUrl);
                                            } catch (MalformedURLException e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        }

                                }
                                // RSS keyword checks look at the content and the title. Muted
                                // items are stored read locally only; nothing goes to the read
                                // outbox.
                                boolean artReadMute =false;
                                for (WidgetItem keyword : muteKeywords) {
                                    if ((feedItem.content != null && feedItem.content.toLowerCase().contains(keyword.getLabel().toLowerCase()))
                                            || (feedItem.title != null && feedItem.title.toLowerCase().contains(keyword.getLabel().toLowerCase()))) {
                                        artReadMute = true;
                                    }
                                }
                                for (WidgetItem keyword : notifyKeywords) {
                                    if ((feedItem.content != null && feedItem.content.toLowerCase().contains(keyword.getLabel().toLowerCase()))
                                            || (feedItem.title != null && feedItem.title.toLowerCase().contains(keyword.getLabel().toLowerCase()))) {
                                        keyword.incrementCount();
                                    }
                                }
                                // Stored unread unless a mute keyword matched; the date is the
                                // feed item's publishedAt as given.
                                ContentProviderOperation op = ContentProviderOperation.newInsert(ArticleColumns.getContentUri("com.bridatra.palabre.provider.rss"))
                                        .withValue("title", feedItem.title)
                                        .withValue("date", feedItem.publishedAt)
                                        .withValue("author", feedItem.author)
                                        .withValue("image", image)
                                        .withValue("content", feedItem.content == null ? "" : feedItem.content)
                                        .withValue("summary" , summary)
                                        .withValue("link_url" , articleUrl)
                                        .withValue("read" , artReadMute)
                                        .withValue("source_id", sourceId).build();
                                rssOperations.add(op);
                                // Each new item raises the cached unread counters of its source
                                // and categories.
                                incrementUnread("com.bridatra.palabre.provider.rss", String.valueOf(sourceId));
                            }
                        }
                        applyRssOperations(context, rssOperations);
                    } else {
                        AppLog.warn(TAG, "Source was deleted in the meantime");
                        sourceCursor.close();
                    }
                    // Counted as a success even when the source has disappeared.
                    taskCounter.onTaskFinished(true);
                }

                @Override
                public void onError(Exception error) {
                    // A timeout triggers another fetch unless this source was already retried. Any
                    // other error gets one retry per source, and a second failure closes the task
                    // as failed.
                    if (error instanceof SocketTimeoutException && !retriedFeeds.contains(id)) {
                        FeedParser.fetchFeed(sourceUrl, true, this);
                        retriedFeeds.add(id);
                        taskCounter.onTaskRetried();
                        return;
                    }
                    if (retriedFeeds.contains(id)) {
                        AppLog.warnWithThrowable(TAG, error.getMessage() + " for " + sourceUrl, error);
                        // Closing as failed still counts toward the TaskCounter's end. A retry
                        // only calls onTaskRetried, which leaves running unchanged, so a retried
                        // task stays open until its second attempt ends.
                        taskCounter.onTaskFinished(false);
                    } else {
                        FeedParser.fetchFeed(sourceUrl, true, this);
                        retriedFeeds.add(id);
                        taskCounter.onTaskRetried();
                    }
                }
            });
        }
        // The source cursor is closed right after the fetches are queued; the callbacks use only
        // the captured id and URL.
        sourceCursor.close();
    }

    /**
     * Entry point for a refresh. A null listener throws, and LAST_REFRESH_MANUAL records whether
     * the type is anything other than a background refresh. If another refresh holds the flag, the
     * listener is told false and nothing else runs. Keywords are loaded on the caller's thread,
     * and the branches run on a new thread named refresh.
     */
    public void startRefresh(final Context context, RefreshListener listener, RefreshRegistrationEvent.RefreshType refreshType) {
        // The application context is used so the long-running threads do not hold the caller's
        // context.
        final Context appContext = context.getApplicationContext();
        if (AppLog.isLoggingReady()) {
            AppLog.info(TAG, "RefreshService created");
        }
        if (listener == null) {
            throw new IllegalStateException("Cannot start without listener");
        }

        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("LAST_REFRESH_MANUAL",
                refreshType != RefreshRegistrationEvent.RefreshType.BACKGROUND_REFRESH ).apply();

        if (!refreshing.compareAndSet(false, true)) {
            listener.onRefreshFinished(false);
            return;
        }

        this.listener = listener;
        if (AppLog.isLoggingReady()) {
            AppLog.info(TAG, "Start refresh service");
        }
        muteKeywords = new ArrayList<>();
        notifyKeywords = new ArrayList<>();

        KeywordCursor keywordCursor = new KeywordQuery().query(appContext.getContentResolver());
        while (keywordCursor.moveToNext()) {
            // A null enabled value counts as disabled. Only enabled keywords of type MUTE or
            // NOTIFY are kept, and each list gets fresh counts for this refresh.
            boolean enabled = keywordCursor.getEnabled() == null ? false : keywordCursor.getEnabled();
            if (keywordCursor.getType() == KeywordType.MUTE && enabled) {
                muteKeywords.add(new WidgetItem(keywordCursor.getId(), keywordCursor.getKeyword(), enabled, keywordCursor.getType()));
            }
            if (keywordCursor.getType() == KeywordType.NOTIFY && enabled) {
                notifyKeywords.add(new WidgetItem(keywordCursor.getId(), keywordCursor.getKeyword(), enabled, keywordCursor.getType()));
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

                // Empty strings when no Feedly tokens are stored.
                String access = preferences.getString("FEEDLY_TOKEN", "");
                String refresh = preferences.getString("FEEDLY_REFRESH_TOKEN", "");

                //Cache unread counts and last viewed dates before refreshing
                loadUnreadState(appContext);

                boolean updateFeedly = false;
                boolean updateRss = false;
                boolean updateStandardExtension = false;
                // Feedly and RSS are started below; any other active extension sets
                // updateStandardExtension and is refreshed by ExtensionService.
                for (ComponentName activeExtension : ExtensionRegistry.getInstance(appContext).getActiveExtensions()) {
                    if (activeExtension.equals(ExtensionComponents.FEEDLY)) {
                        updateFeedly = true;
                    } else if (activeExtension.equals(ExtensionComponents.RSS)) {
                        updateRss = true;
                    } else {
                        updateStandardExtension = true;
                    }
                }
                // Reset before the branches started in this run are counted.
                activeRefreshes = 0;

                if (updateFeedly) {
                    activeRefreshes++;
                    // With an access token, the Feedly chain starts synchronously on this thread,
                    // and parts of it continue on callback and worker threads. Without one, the
                    // branch posts a registration event, gives back its count and calls
                    // finishRefresh.
                    if (!TextUtils.isEmpty(access)) {
                        token = new FeedlyToken();
                        token.setAccess_token(access);
                        token.setRefresh_token(refresh);
                        refreshFeedly(appContext);
                    } else {
                        if (PalabreApplication.isFeedlyActive()) {
                            RefreshRegistrationEvent.RefreshType type = preferences.getBoolean("LAST_REFRESH_MANUAL", false) ? RefreshRegistrationEvent.RefreshType.OTHER : RefreshRegistrationEvent.RefreshType.BACKGROUND_REFRESH;
                            RefreshRegistrationEvent refreshRegistrationEvent = new RefreshRegistrationEvent(type);
                            refreshRegistrationEvent.setEnabled(true);
                            EventBus.getDefault().postSticky(refreshRegistrationEvent);
                        }
                        activeRefreshes--;
                        finishRefresh(appContext, preferences);
                    }
                }
                // The RSS count is released in the sync callback, then the offline cache's end
                // finishes the refresh.
                if (updateRss ) {
                    // RSS counts as one branch however many sources it has.
                    activeRefreshes++;
                    refreshRss(appContext, new SyncCallback() {
                            @Override
                            public void onSynced() {

                                if (PalabreApplication.isRssActive()) {
                                    RefreshRegistrationEvent.RefreshType type = preferences.getBoolean("LAST_REFRESH_MANUAL", false) ? RefreshRegistrationEvent.RefreshType.OTHER : RefreshRegistrationEvent.RefreshType.BACKGROUND_REFRESH;
                                    RefreshRegistrationEvent refreshRegistrationEvent = new RefreshRegistrationEvent(type);
                                    refreshRegistrationEvent.setEnabled(true);
                                    EventBus.getDefault().postSticky(refreshRegistrationEvent);
                                }


                                // Given back before the cache starts: its listener may run at once.
                                activeRefreshes--;
                                OfflineCacheManager.getInstance().start(appContext, new OfflineCacheManager.FinishListener() {
                                @Override
                                public void onFinished() {
                                    finishRefresh(appContext, preferences);
                                }
                                });
                            }
                        }
                    );
                }

                // Other extensions: the read outbox is flushed and ExtensionService is started
                // with FOREGROUND set; API 26 and later use startForegroundService.
                if(updateStandardExtension){
                    FeedlyReadOutbox.getInstance(appContext).flush();
	                if (AppLog.isLoggingReady()) {
	                    AppLog.info(TAG, "launching ExtensionService");
	                }
                    final Intent intent = new Intent(appContext, ExtensionService.class);
                    intent.putExtra("FOREGROUND", true);
                    if (Build.VERSION.SDK_INT >= 26) {
                        appContext.startForegroundService(intent);
                    } else {
                        appContext.startService(intent);
                    }
                }

                // With neither Feedly nor RSS active, nothing else would ever reach `finishRefresh`
                // (other extensions refresh on their own), so it is called here.
                if (!updateFeedly && !updateRss) {
                    finishRefresh(appContext, preferences);
                }
            }
        },"refresh").start();
    }

    /**
     * Syncs saved state from Feedly, then calls syncMarkAsRead. Until
     * MARK_AS_SAVED_INITIAL_IMPORT_DONE is set, it imports every saved entry. After that, it uses
     * tagged entries to unsave articles locally and stores up to 1000 saved ones again. A full
     * database (SQLiteFullException) ends the chain through handleError.
     */
    public void syncSavedArticles(Context context) {
        try {
            if (AppLog.isLoggingReady()) {
                AppLog.info(TAG, "Load Mark As Saved");
            }
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            List<FeedlyEntry> entries;
            FeedlyStreamContent streamContent = null;
            // A labelled block, so the no-data case can break out and still reach syncMarkAsRead.
            SAVES: {
                // The flag is set only after the import has stored its entries, so a failed import
                // runs again on the next refresh.
                if (!preferences.getBoolean("MARK_AS_SAVED_INITIAL_IMPORT_DONE", false)) {
                    try {
                        streamContent = FeedlyClient.fetchSavedEntries(context);
                        if (AppLog.isLoggingReady()) {
                            AppLog.info(TAG, "Mark As Saved ids loaded");
                        }
                        entries = FeedlyClient.fetchEntries(context, streamContent.getIds());
                        if (AppLog.isLoggingReady()) {
                            AppLog.info(TAG, "Mark As Saved entries loaded");
                        }
                        if (AppLog.isLoggingReady()) {
                            AppLog.warn(TAG, "Found " + streamContent.getIds().size() + " saved articles for the first import");
                        }
                        storeFeedlyEntries(context, entries, null);
                        preferences.edit().putBoolean("MARK_AS_SAVED_INITIAL_IMPORT_DONE", true).apply();
                    } catch (FeedException | IOException e) {
                        handleError(context, e, ExtensionComponents.FEEDLY);
                        return;
                    }
                } else {
                    try {
                        FeedlyTaggedEntry taggedEntries = FeedlyClient.fetchTaggedEntries(context);
                        if (AppLog.isLoggingReady()) {
                            AppLog.info(TAG, "Mark As Saved ids loaded");
                        }
                        // Without tagged data the saved step ends here, and the read-state sync
                        // follows.
                        if (taggedEntries == null || taggedEntries.getTaggedEntries() == null) {
                            break SAVES;
                        }
                        Map<String, String[]> itemMap = taggedEntries.getTaggedEntries();
                        Set<String> savedEntries = new HashSet<>();
                        Set<String> unsavedEntries = new HashSet<>();
                        // Keys ending in global.saved feed savedEntries and keys ending in
                        // global.unsaved feed unsavedEntries; other tags are ignored.
                        for (Map.Entry<String, String[]> entry : itemMap.entrySet()) {
                            if (entry.getKey().endsWith("global.saved") || entry.getKey().endsWith("global.unsaved")) {
                                for (String entryItem : entry.getValue()) {
                                    if (entry.getKey().endsWith("global.saved")) {
                                        savedEntries.add(entryItem);
                                    } else {
                                        unsavedEntries.add(entryItem);
                                    }
                                }
                            }
                        }

                        // Unsaving uses an OR chain of Feedly ids. Each time the chain reaches 501
                        // ids the update runs and a new selection starts, and any leftover ids are
                        // updated afterwards.
                        ArticleSelection uselection = new ArticleSelection();
                        ArticleUpdateBuilder unsaveUpdate = new ArticleUpdateBuilder();
                        unsaveUpdate.setSaved(false);
                        int count = 0;
                        for (String entry : unsavedEntries) {
                            if (count > 0) {
                                uselection.or();
                            }
                            uselection.whereFeedlyId(entry);
                            count++;
                            if (count > 500) {
                                // Update in batches to keep the selection size bounded.
                                unsaveUpdate.update(context.getContentResolver(), uselection);
                                uselection = new ArticleSelection();
                                count = 0;
                            }
                        }
                        if (count > 0)
                            unsaveUpdate.update(context.getContentResolver(), uselection);

                        if (AppLog.isLoggingReady()) {
                            AppLog.info(TAG, "" + savedEntries.size() + " saved articles");
                        }
                        if (AppLog.isLoggingReady()) {
                            AppLog.info(TAG, "" + unsavedEntries.size() + " unsaved articles");
                        }
                        // Load at most 1000 saved entries
                        entries = FeedlyClient.fetchEntries(context, savedEntries.size() > 1000 ? new ArrayList<>(savedEntries).subList(0, 1000) : new ArrayList<>(savedEntries));
                        // Stored without a progress listener. Known entries get their saved flag
                        // rewritten by the update branch, and unknown ones are inserted.
                        storeFeedlyEntries(context, entries, null);
                    } catch (FeedException | IOException e) {
                        handleError(context, e, ExtensionComponents.FEEDLY);
                        return;
                    }
                }

            }
            syncMarkAsRead(context);
        } catch (SQLiteFullException e) {
            handleError(context, e, ExtensionComponents.FEEDLY);
        }
    }

    /**
     * Called once by TaskCounter after its cleanup thread has finished trimming.
     */
    public interface DoneCallback {
        void onDone();
    }

    /**
     * Tracks RSS fetches, which end on OkHttp's threads. When the last open one closes, it runs RSS
     * cleanup on a new thread, posts 100% and STOP, then calls `onAllDone`.
     */
    private class TaskCounter {
        /**
         * Fetches opened and not yet closed; reaching 0 in onTaskFinished starts the cleanup.
         */
        private int running = 0;
        /**
         * Total fetches opened, the base of the progress fraction.
         */
        private int started = 0;
        /**
         * Closed fetches that succeeded.
         */
        private int succeeded = 0;
        /**
         * Closed fetches that failed.
         */
        private int failed = 0;
        /**
         * Retries requested.
         */
        private int retried = 0;
        /**
         * Runs after the cleanup thread has trimmed RSS articles and posted STOP.
         */
        private final DoneCallback onAllDone;

        TaskCounter(DoneCallback onAllDone) {
            this.onAllDone = onAllDone;
        }

        /**
         * Called from the refreshRss loop before each fetch is issued.
         */
        public synchronized void onTaskStarted() {
            running++;
            started++;
        }

        public synchronized void onTaskFinished(boolean success) {
            running--;
            if (success) {
                succeeded++;
            } else {
                failed++;
            }
            // Progress from 5 upward. With 10 fetches started and 3 still running, it is 5 + 95 *
            // 7 / 11 = 65. The +1 keeps it below 100 (10 of 10 done gives 91); the cleanup thread
            // posts 100.
            int progress = 5 + 95 * (started - running) / (started + 1);
            postProgress(ExtensionComponents.RSS, SyncStatus.PROGRESS, progress);
            // Trimming runs on a new thread, keeping database work off the thread that closed the
            // last fetch.
            if (running == 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the application instance as context. RSS trimming also runs
                        // auto-mark, records after-counts and publishes the badge count.
                        removeOldArticles(PalabreApplication.getInstance(), ExtensionComponents.RSS);
                        postProgress(ExtensionComponents.RSS, SyncStatus.PROGRESS, 100);
                        postProgress(ExtensionComponents.RSS, SyncStatus.STOP, 100);
                        onAllDone.onDone();
                    }
                }).start();
            }
        }

        /**
         * Counts retries only; running is unchanged, so the retried fetch stays open.
         */
        public synchronized void onTaskRetried() {
            retried++;
        }
    }

    /**
     * Caches the state that notifyNewContent compares against after the refresh. That is the
     * article count of each active extension (-1 when inactive) and the last-viewed dates. It also
     * builds the notification-enabled categories and sources with their stored last-unread counts.
     */
    public void loadUnreadState(Context context) {
        boolean feedlyAuthority = false;
        boolean rssAdapter = false;
        for (ComponentName activeExtension : ExtensionRegistry.getInstance(context).getActiveExtensions()) {
            if (activeExtension.equals(ExtensionComponents.FEEDLY)) {
                feedlyAuthority = true;
            }
            if (activeExtension.equals(ExtensionComponents.RSS)) {
                rssAdapter = true;
            }
        }
        if (rssAdapter) {
            rssUnreadBefore = countArticles("com.bridatra.palabre.provider.rss", context);
        } else {
            rssUnreadBefore = -1;
        }
        if (feedlyAuthority) {
            feedlyUnreadBefore = countArticles("com.bridatra.palabre.provider.feedly", context);
        } else {
            feedlyUnreadBefore = -1;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ArticleSelection latestSelection = new ArticleSelection();

        //Cache latest viewed time for rss and feedly
        if (prefs.getLong("LAST_VIEWED_ARTICLE_FEEDLY", 0) == 0) {
            // With no stored last-viewed time, the newest Feedly article date (the epoch when
            // there is none) is used and stored, so later refreshes read the stored value instead.
            ArticleCursor all = latestSelection.query("com.bridatra.palabre.provider.feedly", context.getContentResolver(), new String[]{"date"}, "date DESC");
            if (all.getCount() > 0) {
                all.moveToFirst();
                feedlyLastViewed = all.getDate();
            } else {
                feedlyLastViewed = new Date(0);
            }
            prefs.edit().putLong("LAST_VIEWED_ARTICLE_FEEDLY", feedlyLastViewed.getTime()).apply();
            all.close();
        } else {
            feedlyLastViewed = new Date(prefs.getLong("LAST_VIEWED_ARTICLE_FEEDLY", 0));
        }
        // The same seeding for RSS.
        if (prefs.getLong("LAST_VIEWED_ARTICLE_RSS", 0) == 0) {
            ArticleCursor lastRssResult = latestSelection.query("com.bridatra.palabre.provider.rss", context.getContentResolver(), new String[]{"date", "title"}, "date DESC");
            if (lastRssResult.getCount() > 0) {
                lastRssResult.moveToFirst();
                rssLastViewed = lastRssResult.getDate();
            } else {
                rssLastViewed = new Date(0);
            }
            prefs.edit().putLong("LAST_VIEWED_ARTICLE_RSS", rssLastViewed.getTime()).apply();
            lastRssResult.close();
        } else {
            rssLastViewed = new Date(prefs.getLong("LAST_VIEWED_ARTICLE_RSS", 0));
        }

        //Cache categories unread count
        categories = new ArrayList<>();
        sources = new ArrayList<>();
        // Walks the content authority of every registered extension, not only the active ones.
        for (ExtensionRegistry.DataStoreItem entry : ExtensionRegistry.getInstance(context).getExtensions()) {
            String authority = entry.contentAuthority;
            SourceCategorySelection catSelection = new SourceCategorySelection();
            // Only rows where the category or the source has notifications on are read.
            catSelection.whereCategoryNotification(true).or().whereSourceNotification(true);
            SourceCategoryCursor cursor = catSelection.queryWithAuthority(authority, context.getContentResolver(), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // One Category2 per pair of category id and authority, found by a linear
                    // search; each row adds its source to that category's member list.
                    if (cursor.getCategoryNotification()) {
                        Category2 tmpCat = null;
                        for (Category2 catTemp : categories) {
                            if (catTemp.id == cursor.getCategoryId() && catTemp.authority.equals(authority)) {
                                tmpCat = catTemp;
                                break;
                            }
                        }
                        if (tmpCat == null) {
                            tmpCat = new Category2();
                            tmpCat.id = cursor.getCategoryId();
                            tmpCat.name = cursor.getCategoryTitle();
                            tmpCat.unreadCount = cursor.getCategoryLastUnread();
                            tmpCat.authority = authority;
                            categories.add(tmpCat);
                        }
                        Source2 catSource = new Source2();
                        catSource.title = String.valueOf(cursor.getSourceId());
                        catSource.authority = authority;
                        tmpCat.sources.add(catSource);
                    }
                    // Sources with notifications on are added as their own counters, with priority
                    // starting at the stored last-unread value.
                    if (cursor.getSourceNotification()) {
                        Source2 tempSource = new Source2();
                        tempSource.title = String.valueOf(cursor.getSourceId());
                        tempSource.priority = cursor.getSourceLastUnread();
                        tempSource.name = cursor.getSourceTitle();
                        tempSource.authority = authority;
                        sources.add(tempSource);
                    }
                }
                cursor.close();
            }
        }
        for (Category2 tempCat : categories) {
        }
        for (Source2 tempSource : sources) {
        }
    }

    /**
     * Told true at the end of finishRefresh, or false at once when a refresh is already running.
     */
    public interface RefreshListener {
        void onRefreshFinished(boolean success);
    }

    /**
     * Writes the cached unread counters back as last-unread values and adds each extension's
     * article-count change to its NB_UNREAD_SINCE_LAST_OPEN preference. It posts a new-content
     * notification with id 2 when there are lines to show.
     */
    private void notifyNewContent(Context context, SharedPreferences preferences) {
        for (Category2 category : categories) {
            CategoryContentValues newCategory = new CategoryContentValues();
            newCategory.setLastUnread(category.unreadCount);
            CategorySelection selection = new CategorySelection();
            selection.whereId(category.id);
            newCategory.update(context.getContentResolver(), selection);
        }
        for (Source2 source : sources) {
            SourceContentValues newSource = new SourceContentValues();
            newSource.setLastUnread(source.priority);
            SourceSelection selection = new SourceSelection();
            selection.whereId(Long.parseLong(source.title));
            newSource.update(context.getContentResolver(), selection);
        }


        // Example: 40 articles before and 55 after adds 15. A drop, for instance after trimming,
        // gives a negative value that is added as well; an inactive extension (-1) contributes 0.
        int sinceLastOpen = rssUnreadAfter - rssUnreadBefore;

        if (rssUnreadBefore == -1) {
            sinceLastOpen = 0;
        }
        preferences.edit().putInt("NB_UNREAD_SINCE_LAST_OPEN_RSS",
                preferences.getInt("NB_UNREAD_SINCE_LAST_OPEN_RSS", 0) + sinceLastOpen).apply();

        int sinceLastOpenFeedly = feedlyUnreadAfter - feedlyUnreadBefore;
        if (feedlyUnreadBefore == -1) {
            sinceLastOpenFeedly = 0;
        }
        preferences.edit().putInt("NB_UNREAD_SINCE_LAST_OPEN_FEEDLY",
                preferences.getInt("NB_UNREAD_SINCE_LAST_OPEN_FEEDLY", 0) + sinceLastOpenFeedly).apply();

        // A notification is considered only when at least one extension grew.
        if (sinceLastOpen > 0 || sinceLastOpenFeedly > 0) {
            Intent intent = new Intent(context, MainActivity.class);
            // If both grew, the intent gets the generic new-content link. Otherwise the link names
            // the extension that grew (true for Feedly) together with its last-viewed time.
            if (sinceLastOpenFeedly > 0 && sinceLastOpen > 0) {
                intent.setData(ShareIntents.getNewContentUri());
            } else {
                intent.setData(ShareIntents.getNewContentWithActivityUri(sinceLastOpenFeedly > 0, (sinceLastOpenFeedly > 0) ? feedlyLastViewed.getTime() : rssLastViewed.getTime()));
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.bridatra.palabre.NEW_CONTENT_CHANNEL")
                    .setTicker(context.getString(R.string.sync_nb_feed, String.valueOf(sinceLastOpen + sinceLastOpenFeedly)))
                    .setContentTitle(context.getString(R.string.sync_ended))
                    .setContentText(context.getString(R.string.sync_nb_feed, String.valueOf(sinceLastOpen + sinceLastOpenFeedly)))
                    .setSmallIcon(R.drawable.ic_ab_logo)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setSound(Uri.parse(PreferenceManager.getDefaultSharedPreferences(context).getString("NOTIFICATION_SOUND", "")));

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            int totalDisplay = 0;
            // Per-extension lines appear only when their notification preference is on. Category
            // and source lines appear for any non-zero counter, labelled with the provider type.
            if (sinceLastOpen > 0 && preferences.getBoolean(PrefKeys.SYNC_NOTIFICATION_RSS_KEY, false)) {
                inboxStyle.addLine(context.getString(R.string.sync_nb_feed_for_cat, String.valueOf(sinceLastOpen), "Rss"));
                totalDisplay++;
            }

            if (sinceLastOpenFeedly > 0 && preferences.getBoolean(PrefKeys.SYNC_NOTIFICATION_FEEDLY_KEY, false)) {
                inboxStyle.addLine(context.getString(R.string.sync_nb_feed_for_cat, String.valueOf(sinceLastOpenFeedly), "Feedly"));
                totalDisplay++;
            }

            for (Category2 category : categories) {
                if (category.unreadCount != 0) {
                    String sourceType = context.getString(R.string.rss);
                    if (category.authority.equals("com.bridatra.palabre.provider.feedly")) {
                        sourceType = context.getString(R.string.feedly);
                    }
                    inboxStyle.addLine(context.getString(R.string.sync_nb_feed_for_cat, String.valueOf(category.unreadCount), sourceType + " - " + category.name));
                    totalDisplay++;
                }
            }
            for (Source2 source : sources) {
                if (source.priority != 0) {
                    String sourceType = context.getString(R.string.rss);
                    if (source.authority.equals("com.bridatra.palabre.provider.feedly")) {
                        sourceType = context.getString(R.string.feedly);
                    }
                    inboxStyle.addLine(context.getString(R.string.sync_nb_feed_for_cat, String.valueOf(source.priority), sourceType + " - " + source.name));
                    totalDisplay++;
                }
            }


            // With no lines, the builder is dropped and nothing is posted, even if counts grew.
            if (totalDisplay > 0) {
                inboxStyle.setSummaryText(context.getString(R.string.app_name));
                builder.setStyle(inboxStyle);
                builder.setColor(context.getResources().getColor(R.color.teal));
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(2, builder.build());
            }
        }
    }
}
