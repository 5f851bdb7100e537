package com.bridatra.palabre.receiver;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bridatra.palabre.extension.AccountComponents;
import com.bridatra.palabre.extension.AccountStore;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.sync.ShareIntents;
import com.bridatra.palabre.sync.SyncSettings;
import com.bridatra.palabre.provider.article.ArticleQuery;
import com.bridatra.palabre.data.article.ArticleCursor;
import com.bridatra.palabre.data.article.ArticleQuerier;
import com.bridatra.palabre.ui.activity.MainActivity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * Runs on a background thread. It finds the unread recent article with the highest note and posts
 * the notification work to the main thread through handler.
 */
class StartNotificationTask implements Runnable {
    final StartNotificationReceiver receiver;
    final Context context;
    final Handler handler;

    StartNotificationTask(StartNotificationReceiver receiver, Context context, Handler handler) {
        this.receiver = receiver;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        ArticleQuery query = new ArticleQuery();
        // The window covers the last popularNotificationHours hours; for example, 24 gives
        // articles dated after now minus 86400000 ms.
        query.whereDateAfter(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(SyncSettings.popularNotificationHours)))
                .and()
                .whereRead(false);
        ArticleQuerier articleQuerier = new ArticleQuerier();
        // Each column is aliased to a flat name. The source title comes from the source table.
        String[] colums = { "article._id AS _id",
                "article.title AS article_title",
                "article.content AS article_content",
                "article.image AS article_image",
                "source.source__title AS source_source__title"
        };
        boolean useFeedly = false;
        boolean useRss = false;
        // Only the FEEDLY and RSS components count. With neither enabled, no notification is
        // shown.
        for (ComponentName extension : AccountStore.getInstance(context).getEnabledExtensions()) {
            if (extension.equals(AccountComponents.FEEDLY)) useFeedly = true;
            else if (extension.equals(AccountComponents.RSS)) useRss = true;
        }
        if (!useFeedly && !useRss) return;

        // When only one account is enabled, its own provider is used. When both are enabled, the
        // popularNotificationExtension preference decides, defaulting to the authority used when
        // only FEEDLY is enabled.
        String authority = (useFeedly && !useRss) ? "com.bridatra.palabre.provider.feedly" : (useRss && !useFeedly) ? "com.bridatra.palabre.provider.rss" : PreferenceManager.getDefaultSharedPreferences(context).getString(PrefKeys.popularNotificationExtension, "com.bridatra.palabre.provider.feedly");
        // LIMIT is appended to the sort order, so at most one row is returned: the one with the
        // highest note.
        ArticleCursor articleCursor = new ArticleCursor(articleQuerier.query(authority, context, colums, "note DESC LIMIT 1", query.getWhere(), query.getWhereArgs()));
        if (articleCursor.getCount() > 0) {
            articleCursor.moveToNext();

            // With FLAG_UPDATE_CURRENT, an existing matching pending intent is updated, so a new
            // article replaces the previous article's id.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, MainActivity.getArticleIntent(context, articleCursor.getId()), PendingIntent.FLAG_UPDATE_CURRENT);
            Intent dismissIntent = new Intent(context, StartNotificationReceiver.class);
            dismissIntent.setData(ShareIntents.getDismissedNotificationUri());
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 1, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent markAsSavedIntent = new Intent(context, MarkAsSavedReceiver.class);
            markAsSavedIntent.setData(ShareIntents.getMarkAsReadUri(String.valueOf(articleCursor.getId())));
            markAsSavedIntent.setComponent(new ComponentName(context, MarkAsSavedReceiver.class));
            PendingIntent markAsSavedPendintIntent = PendingIntent.getBroadcast(context, 0, markAsSavedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String articleTitle = articleCursor.getTitle();
            String sourceTitle = articleCursor.getSourceTitle();
            // An empty Whitelist strips every tag and leaves plain text for the notification body.
            String articleContent = Jsoup.clean(articleCursor.getContent(), new Whitelist());
            String imageUrl = articleCursor.getImage();
            // The values are read out before posting because the cursor is closed right after this
            // block.
            handler.post(new NotificationImageLoader(this, imageUrl, articleTitle, articleContent, sourceTitle, contentIntent, deleteIntent, markAsSavedPendintIntent));
        }
        // Closed on both paths, including when no article matched.
        articleCursor.close();
    }
}
