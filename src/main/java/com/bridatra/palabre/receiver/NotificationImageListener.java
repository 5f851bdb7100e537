package com.bridatra.palabre.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.bumptech.glide.h.b.k;
import com.bumptech.glide.h.h;
import com.bridatra.palabre.R;
import com.bridatra.palabre.util.AppLog;

/**
 * Builds and posts the popular-article notification from an ImageNotificationTask's content.
 */
class NotificationImageListener implements h<Object, Bitmap> {

    final ImageNotificationTask parent;


    NotificationImageListener(ImageNotificationTask task) {
        parent = task;
    }


    @Override
    public boolean a(Exception e, Object model, k<Bitmap> target, boolean isFirstResource) {

        // A failure only logs and reports, with the image URL added. No notification is posted on
        // this path.
        if (e != null) {
            AppLog.errorWithThrowable(NotificationImageListener.class.getSimpleName(), e.getMessage() + " for " + parent.imageUrl, e);

            com.b.a.a_2.a(new Exception(e.getMessage() + " for " + parent.imageUrl, e));

        }

        return false;
    }

    @Override
    public boolean a(Bitmap resource, Object model, k<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

        final Notification contentNotification;

        // dummy notification
        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        // The text was stripped of tags in NotificationPoster. fromHtml turns its escaped entities
        // back into characters.
        bigTextStyle
                .setBigContentTitle(parent.title)
                .bigText(Html.fromHtml(parent.text));

        contentNotification =
                new NotificationCompat.Builder(parent.poster.context)
                        .setStyle(bigTextStyle)
                        .build();

        // The Wear extender adds the full title and text as a second page, plus a save-for-later
        // action that sends saveIntent.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(parent.poster.context)
                        .setTicker(parent.poster.context.getString(R.string.popular_notification))
                        .setContentTitle(parent.poster.context.getString(R.string.popular_notification))
                        .setContentText(parent.subText)
                        .setSmallIcon(R.drawable.ic_ab_logo)
                        .setSubText(parent.title)
                        .setAutoCancel(true)
                        .setContentIntent(parent.contentIntent)
                        .setDeleteIntent(parent.deleteIntent)
                        .extend(new NotificationCompat.WearableExtender()
                                .addPage(contentNotification)
                                .addAction(new NotificationCompat.Action(R.drawable.ic_action_unsaved_white, parent.poster.context.getString(R.string.save_for_later), parent.saveIntent)))
                        .setColor(parent.poster.context.getResources().getColor(R.color.teal));

        // Without a bitmap the default style stays, with no big picture. Either way notify uses
        // the fixed id 1, so a new popular notification replaces the previous one.
        if (resource != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(resource);

            builder.setStyle(bigPictureStyle);
        }

        ((NotificationManager) parent.poster.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());

        return false;
    }

}
