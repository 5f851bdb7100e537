/*
 * Posts a notification for one popular unread article, and also handles that notification's own
 * dismissal. A dismissal broadcast carries data with scheme "palabre" and authority "dismissed";
 * it records the time and reschedules the alarm. Any other broadcast starts a worker thread. The
 * thread picks the top-noted unread article from recent hours using the Feedly or RSS source,
 * chosen by which of them is enabled, and builds the tap, delete and save-for-later
 * PendingIntents. It then posts to the main thread a Glide bitmap load whose success listener
 * builds and shows the notification.
 */
package com.bridatra.palabre.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.cursor.ArticleQueryBuilder;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.article.ArticleSelection;
import com.bridatra.palabre.ui.activity.MainActivity;
import com.bridatra.palabre.util.AdConfig;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.ShareIntents;
import com.bridatra.palabre.util.ViewUtils;
import com.reporting.log.ErrorLogger;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class StartNotificationReceiver extends BroadcastReceiver {

    private static final String tag = StartNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Uri data = intent.getData();
        // The delete intent built below targets this receiver with the dismissed URI, so swiping
        // the notification away arrives here.
        if (data != null && data.getScheme().equals("palabre") && data.getAuthority().equals("dismissed")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The dismissal time is saved before the alarm is rescheduled, so the scheduler can
            // read the new value.
            prefs.edit().putLong("LAST_TIME_LEFT", System.currentTimeMillis()).apply();
            PalabreApplication.scheduleNotificationAlarm(context);
            return;
        }
        // The database query runs on a plain thread, and this main-looper handler is used to hand
        // the image load back to the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ArticleSelection selection = new ArticleSelection();
                // Example: with popularSearchHours of 24, only articles dated within the last 24
                // hours and not yet read qualify.
                selection.whereDateAfter(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(AdConfig.popularSearchHours))).and().whereRead(Boolean.valueOf(false));
                ArticleQueryBuilder articleQueryBuilder = new ArticleQueryBuilder();
                String[] projection = {"article._id AS _id", "article.title AS article_title", "article.content AS article_content", "article.image AS article_image", "source.source__title AS source_source__title"};
                Set<ComponentName> components = ExtensionRegistry.getInstance(context).getEnabledComponents();
                String authority;
                boolean feedlyEnabled = false, rssEnabled = false;
                // Only two enabled components matter here; any other enabled extensions are
                // ignored.
                for (ComponentName componentName : components) {
                    if (componentName.equals(ExtensionComponents.FEEDLY)) {
                        feedlyEnabled = true;
                    } else if (componentName.equals(ExtensionComponents.RSS)) {
                        rssEnabled = true;
                    }
                }
                // With neither source enabled the thread ends before any query, so no notification
                // is shown.
                if (!feedlyEnabled && !rssEnabled) {
                    return;
                }
                if (feedlyEnabled && !rssEnabled) {
                    authority = "com.bridatra.palabre.provider.feedly";
                } else if (!feedlyEnabled && rssEnabled) {
                    authority = "com.bridatra.palabre.provider.rss";
                } else {
                    // When both are enabled, the user's preference decides, with Feedly as the
                    // default.
                    authority = PreferenceManager.getDefaultSharedPreferences(context).getString(PrefKeys.POPULAR_NOTIFICATION_EXTENSION_KEY, "com.bridatra.palabre.provider.feedly");
                }
                // The sort string carries "LIMIT 1", so at most one row comes back: the one with
                // the highest note.
                final ArticleCursor articleCursor = new ArticleCursor(articleQueryBuilder.queryWithSource(authority, context, projection, "note DESC LIMIT 1", selection.getSelection(), selection.getSelectionArgs()));
                if (articleCursor.getCount() > 0) {
                    articleCursor.moveToNext();
                    // The tap intent opens MainActivity on this article. It uses request code 0
                    // like the save intent, but one is an activity PendingIntent and the other a
                    // broadcast, so they do not overwrite each other.
                    final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, MainActivity.newIntent(context, articleCursor.getId()), PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent i = new Intent(context, StartNotificationReceiver.class);
                    i.setData(ShareIntents.getDismissedNotificationUri());
                    // Request code 1 keeps this dismissal broadcast apart from the save broadcast,
                    // which uses 0 and has different data.
                    final PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent markAsSavedIntent = new Intent(context, MarkAsSavedReceiver.class);
                    markAsSavedIntent.setData(ShareIntents.getMarkAsReadUri(String.valueOf(articleCursor.getId())));
                    markAsSavedIntent.setComponent(new ComponentName(context, MarkAsSavedReceiver.class));
                    final PendingIntent savePendingIntent = PendingIntent.getBroadcast(context, 0, markAsSavedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // These values are copied out now because the cursor is closed below, before
                    // the posted Runnable runs.
                    final String title = articleCursor.getTitle();
                    final String sourceTitle = articleCursor.getSourceTitle();
                    // Whitelist.none strips every HTML tag from the content, leaving only text for
                    // the expanded summary.
                    final String summary = Jsoup.clean(articleCursor.getContent(), Whitelist.none());
                    final String imageUrl = articleCursor.getImage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(context).load(imageUrl).asBitmap().listener(new RequestListener<Object, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    if (e != null) {
                                        // The image URL is added to both log entries so a failing
                                        // load can be traced.
                                        AppLog.errorWithThrowable(tag, e.getMessage() + " for " + imageUrl, e);
                                        ErrorLogger.log(new Exception(e.getMessage() + " for " + imageUrl, e));
                                    }
                                    // Returning false lets Glide handle the failure normally;
                                    // onResourceReady is not reached, so no notification is posted
                                    // when the image fails.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // This text-style page is only attached to the wearable
                                    // extender, so the phone does not show it.
                                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                                    // Html.fromHtml turns any entities left in the stripped text
                                    // back into characters.
                                    bigStyle.setBigContentTitle(title)
                                            .bigText(Html.fromHtml(summary));

                                    Notification bigNotification = new NotificationCompat.Builder(context, "com.bridatra.palabre.MISC_CHANNEL")
                                            .setStyle(bigStyle)
                                            .build();
                                    NotificationCompat.Builder notificationBuilder =
                                            new NotificationCompat.Builder(context, "com.bridatra.palabre.MISC_CHANNEL")
                                                    .setTicker(context.getString(R.string.popular_notification))
                                                    .setContentTitle(sourceTitle)
                                                    .setContentText(title)
                                                    .setSmallIcon(R.drawable.ic_ab_logo)
                                                    .setSubText(context.getString(R.string.popular_notification))
                                                    .setAutoCancel(true)
                                                    .setContentIntent(contentIntent)
                                                    .setDeleteIntent(deletePendingIntent)
                                                    .extend(new NotificationCompat.WearableExtender()
                                                            .addPage(bigNotification)
                                                            .addAction(new NotificationCompat.Action(R.drawable.ic_action_unsaved_white, context.getString(R.string.save_for_later), savePendingIntent)))
                                                    .setColor(context.getResources().getColor(R.color.teal));
                                    // When a bitmap is present, the phone notification uses the
                                    // big-picture style, since the builder has no other style set.
                                    if (resource != null) {
                                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                                        bigPictureStyle.bigPicture(resource);
                                        notificationBuilder.setStyle(bigPictureStyle);
                                    }
                                    NotificationManager notificationManager =
                                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                                    // Id 1 makes each new popular notification replace the
                                    // previous one.
                                    notificationManager.notify(1, notificationBuilder.build());
                                    return false;
                                }
                            }).centerCrop().into(ViewUtils.getScreenWidth(context), ViewUtils.dpToPx(context, 300));
                        }
                    });
                }
                // The cursor is closed on the worker thread, whether or not a row was found; the
                // posted Runnable only uses the copied strings.
                articleCursor.close();
            }
        }, "popular_notification");
        thread.start();
    }
}
