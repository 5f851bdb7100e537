/*
 * Receives the outcome of the image request started by NotificationImageLoader and turns it into
 * the status-bar notification. On failure it only logs. On success it reads the title, texts and
 * three pending intents from the loader and posts a notification with a wearable page and a save
 * action, showing the bitmap as a big picture when one arrived.
 */
package com.bridatra.palabre.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bridatra.palabre.R;
import com.bridatra.palabre.sync.Logger;

class BitmapLoadListener implements RequestListener<Object, Bitmap> {
    final NotificationImageLoader loader;

    BitmapLoadListener(NotificationImageLoader imageLoader) {
        loader = imageLoader;
    }

    @Override
    public boolean onException(Exception e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        // A null exception logs nothing; otherwise the image URL is appended to the message so the
        // failing address shows in both reports.
        if (e != null) {
            Logger.info(BitmapLoadListener.class.getSimpleName(), e.getMessage()+" for "+loader.imageUrl, e);
            com.a.a.a_2.a(new Exception(e.getMessage()+" for "+loader.imageUrl, e));
        }
        // Returning false leaves the rest of the failure handling to Glide; no notification is
        // posted on this path.
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(loader.title).bigText(Html.fromHtml(loader.bigText));

        // Built only as an extra page for wearables, carrying the full HTML-rendered text under
        // the title.
        Notification notificationWearable = new NotificationCompat.Builder(loader.task.context).setStyle(bigTextStyle).build();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(loader.task.context)
                .setTicker(loader.task.context.getString(R.string.popular_notification))
                .setContentTitle(loader.task.context.getString(R.string.popular_notification))
                .setContentText(loader.contentText)
                .setSmallIcon(R.drawable.ic_ab_logo)
                .setSubText(loader.title)
                .setAutoCancel(true)
                .setContentIntent(loader.contentIntent)
                .setDeleteIntent(loader.deleteIntent)
                .extend(new NotificationCompat.WearableExtender()
                        .addPage(notificationWearable)
                        .addAction(new NotificationCompat.Action(R.drawable.ic_action_unsaved_white, loader.task.context.getString(R.string.save_for_later), loader.saveIntent)))
                .setColor(loader.task.context.getResources().getColor(R.color.teal));
        // Without a bitmap the notification keeps the default style and shows only the content
        // text; posting always uses id 1, so each new notification replaces the previous one.
        if (resource != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(resource)
            );
        }
        ((NotificationManager) loader.task.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notificationBuilder.build());

        return false;
    }
}
