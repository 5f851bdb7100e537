package com.bridatra.palabre.receiver;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bridatra.palabre.core.PreferenceKeys;
import com.bridatra.palabre.article.ArticleCursor;
import com.bridatra.palabre.article.ArticleQuery;
import com.bridatra.palabre.extension.AccountType;
import com.bridatra.palabre.extension.ExtensionManager;
import com.bridatra.palabre.provider.article.ArticleSelection;
import com.bridatra.palabre.ui.activity.MainActivity;
import com.bridatra.palabre.util.ExternalApps;
import com.bridatra.palabre.util.RemoteConfig;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * Picks the highest-noted unread, not-yet-notified article from a recent window. Its data goes to
 * an ImageNotificationTask posted on handler.
 */
class NotificationPoster implements Runnable {

    final StartNotificationReceiver receiver;
    final Context context;
    final Handler handler;

    NotificationPoster(StartNotificationReceiver receiver, Context context, Handler handler) {
        this.receiver = receiver;
        this.context = context;
        this.handler = handler;
    }


    @Override
    public void run() {

        // select the last popular article
        ArticleSelection selection = new ArticleSelection();

        // The window starts popularSearchTimeframeHours before now. For example, 24 hours gives
        // now minus 86,400,000 ms.
        long time = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(RemoteConfig.popularSearchTimeframeHours);

        selection.whereSince(new Date(time))
                .whereUnread()
                .whereNotified(false);

        ArticleQuery query = new ArticleQuery();

        String[] projection = new String[]{
                "article._id AS _id",
                "article.title AS article_title",
                "article.content AS article_content",
                "article.image AS article_image",
                "source.source__title AS source_source__title"};

        ArticleCursor articleCursor = null;

        boolean feedly = false;
        boolean rss = false;

        ExtensionManager manager = ExtensionManager.getInstance(context);

        for (ComponentName extension : manager.getEnabledExtensions()) {
            if (extension.equals(AccountType.FEEDLY)) {
                feedly = true;
            } else if (extension.equals(AccountType.RSS)) {
                rss = true;
            }
        }

        // With neither Feedly nor RSS enabled there is nothing to query, so no cursor is opened.
        if (!feedly && !rss) {
            return;
        }

        String provider;

        if (feedly && !rss) {
            provider = "com.bridatra.palabre.provider.feedly";
        } else if (!feedly && rss) {
            provider = "com.bridatra.palabre.provider.rss";
        } else {
            // When both are enabled, the user's provider preference decides, defaulting to Feedly.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            provider = settings.getString(PreferenceKeys.PROVIDER_PREF, "com.bridatra.palabre.provider.feedly");
        }

        // The sort string carries LIMIT 1, so at most one row comes back: the one with the highest
        // note.
        articleCursor = new ArticleCursor(query.queryFromSource(provider, context,
                projection,
                "note DESC LIMIT 1",
                selection.getSelection(),
                selection.getSelectionArgs()));


        // there's at least one popular article
        if (articleCursor.getCount() > 0) {

            articleCursor.moveToNext();

            final PendingIntent openIntent;
            final PendingIntent deleteIntent;
            final PendingIntent saveIntent;

            final String title;
            final String subText;
            final String text;
            final String imageUrl;

            // launch MainActivity with the popular article opened (deeplink)
            Intent intent = MainActivity.newIntent(context, articleCursor.getArticleId());
            // Activity and broadcast PendingIntents are distinct by type, so sharing request code
            // 0 with saveIntent does not collide. FLAG_UPDATE_CURRENT refreshes the extras of an
            // existing match.
            openIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // on delete
            intent = new Intent(context, StartNotificationReceiver.class);
            intent.setData(ExternalApps.dismissedNotificationUri());

            deleteIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            intent = new Intent(context, MarkAsSavedReceiver.class);
            intent.setData(ExternalApps.markAsReadUri(String.valueOf(articleCursor.getArticleId())));
            intent.setComponent(new ComponentName(context, MarkAsSavedReceiver.class));

            saveIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            title = articleCursor.getTitle();
            subText = articleCursor.getSourceTitle();
            // An empty Whitelist strips every tag, leaving plain escaped text for the notification
            // body.
            text = Jsoup.clean(articleCursor.getContent(), new Whitelist());

            imageUrl = articleCursor.getImage();

            // load the image and post the notification
            handler.post(new ImageNotificationTask(this, imageUrl, title, text, subText, openIntent, deleteIntent, saveIntent));

        }

        // Every value the task needs was read into locals above, so closing here does not affect
        // the posted task.
        articleCursor.close();
    }
}
