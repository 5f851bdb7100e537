package com.bridatra.palabre.service;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.bridatra.palabre.core.rss.FeedListener;
import com.bridatra.palabre.core.rss.ParsedFeed;
import com.bridatra.palabre.core.rss.RssEnclosure;
import com.bridatra.palabre.core.rss.RssFeedParser;
import com.bridatra.palabre.core.rss.RssItem;
import com.bridatra.palabre.provider.article.ArticleCursor;
import com.bridatra.palabre.provider.article.ArticleSelection;
import com.bridatra.palabre.provider.article.ArticleUris;
import com.bridatra.palabre.provider.source.SourceCursor;
import com.bridatra.palabre.provider.source.SourceSelection;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.LinkResolver;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jsoup.Jsoup;

/**
 * Stores the items of one parsed RSS feed as new articles of its source. It finds the source row
 * by feed URL, loads the links of articles already stored for it and queues one insert per item
 * whose link is not among them. The inserts are then applied in a single batch and the task is
 * ended as a success. On a parse or network error it fetches the feed again. A timeout always
 * triggers another fetch; any other error triggers one more fetch per source, after which the task
 * ends as failed. seenLinks holds source ids here and is shared with the caller.
 */
class RssRefreshCallback implements FeedListener {
    final RefreshService service;
    final String feedUrl;
    final Context context;
    final RefreshProgressTracker progressTracker;
    final Set seenLinks;
    final long sourceId;

    RssRefreshCallback(final RefreshService refreshService, final String feedUrl,
                       final Context context, final RefreshProgressTracker progressTracker,
                       final Set seenLinks, final long sourceId) {
        this.service = refreshService;
        this.feedUrl = feedUrl;
        this.context = context;
        this.progressTracker = progressTracker;
        this.seenLinks = seenLinks;
        this.sourceId = sourceId;
    }

    @Override
    public void onFeedParsed(ParsedFeed feed) {
        final SourceSelection selection = new SourceSelection();
        selection.setFeedUrls(new String[]{feedUrl});
        final SourceCursor cursor = selection.query("com.bridatra.palabre.provider.rss",
                service.getContentResolver(), new String[]{"_id"});
        // Row id of the source; it is set only when the source is found and goes into every
        // insert.
        final long sourceRowId;

        // No matching row means the source was removed while the feed was loading, and nothing is
        // inserted.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            sourceRowId = cursor.getId();
            cursor.close();

            final ArticleSelection articleSelection = new ArticleSelection();
            articleSelection.setSourceIds(new long[]{sourceRowId});
            // Only the link column is read, since links are the sole duplicate test.
            final ArticleCursor articleCursor = new ArticleCursor(context.getContentResolver().query(
                    ArticleUris.uriFor("com.bridatra.palabre.provider.rss"), new String[]{"link_url"},
                    articleSelection.getSelection(), articleSelection.getSelectionArgs(), null));
            final Set existingLinks = new HashSet();
            while (articleCursor.moveToNext()) {
                // Null links are not added, so they never count as duplicates.
                if (articleCursor.getLinkUrl() != null) {
                    existingLinks.add(articleCursor.getLinkUrl());
                }
            }
            articleCursor.close();

            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (final RssItem item : feed.items) {
                boolean exists = false;
                // An item without a link is compared as an empty string.
                String link = item.link != null ? item.link.url : "";
                // Scans the whole set for an exact string match, which needs the cast because the
                // set is untyped.
                for (Object existingLink1 : existingLinks) {
                    String existingLink = (String) existingLink1;
                    if (existingLink != null && existingLink.equals(link)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    String resolvedUrl = null;
                    // The link is added right away, so a later item in the same feed with the same
                    // link is skipped. A linkless item takes the feed's link but is still compared
                    // as an empty string, so each linkless item is inserted.
                    if (item.link != null) {
                        resolvedUrl = item.link.url;
                        existingLinks.add(item.link.url);
                    } else if (feed.link != null) {
                        resolvedUrl = feed.link.url;
                        existingLinks.add(feed.link.url);
                    }

                    // Jsoup's text drops the markup, so the summary is plain text.
                    String summary = item.content != null ? Jsoup.parse(item.content).text() : null;
                    String image = null;
                    // Only the first non-null enclosure is used; if its URL cannot be resolved the
                    // image stays null, and later enclosures are not tried.
                    if (item.enclosures.size() > 0) {
                        for (RssEnclosure enclosure : item.enclosures) {
                            if (enclosure != null) {
                                try {
                                    image = LinkResolver.resolve(enclosure.url, resolvedUrl);
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }

                    final Uri uri = ArticleUris.uriFor("com.bridatra.palabre.provider.rss");

                    operations.add(ContentProviderOperation
                            .newInsert(uri)
                            .withValue("title", item.title)
                            .withValue("date", item.date)
                            .withValue("author", item.author)
                            .withValue("image", image)
                            .withValue("content", item.content == null ? "" : item.content)
                            .withValue("summary", summary)
                            .withValue("link_url", resolvedUrl)
                            .withValue("source_id", sourceRowId)
                            .build()
                    );

                    // Called once for each new item, before the batch is applied.
                    service.notifyChange("com.bridatra.palabre.provider.rss", String.valueOf(sourceRowId));
                }
            }
            // Applied even when the list is empty, which happens when every item already existed.
            service.applyBatch(context, operations);
        } else {
            AppLog.warn(RefreshService.TAG, "Source was deleted in the meantime");
            cursor.close();
        }
        // Ends as a success even when the source was missing.
        progressTracker.endTask(true);
    }

    @Override
    public void onFeedError(Exception e) {
        // A timeout always triggers another fetch, however many came before.
        if (e instanceof SocketTimeoutException) {
            RssFeedParser.fetchFeed(feedUrl, true, this);
            // Marks the source as retried, so a later non-timeout error ends the task instead of
            // fetching again.
            seenLinks.add(sourceId);
            // Each fetch sent again is recorded as a cancel on the tracker.
            progressTracker.recordCancel();
        } else {
            // Example: the first non-timeout error fetches again, and a second one for the same
            // source ends the task as failed.
            if (seenLinks.contains(sourceId)) {
                AppLog.debug(RefreshService.TAG, e.getMessage() + " for " + feedUrl, e);
                progressTracker.endTask(false);
            } else {
                RssFeedParser.fetchFeed(feedUrl, true, this);
                seenLinks.add(sourceId);
                progressTracker.recordCancel();
            }
        }
    }
}
