package com.bridatra.palabre.receiver;

import android.app.PendingIntent;

import com.bumptech.glide.i_2;
import com.bridatra.palabre.util.ViewUtils;

/**
 * Holds one article's notification content and its three PendingIntents. When run on the handler,
 * it passes itself to a NotificationImageListener, which posts the notification.
 */
class ImageNotificationTask implements Runnable {

    final NotificationPoster poster;

    final String imageUrl;
    final String title;
    final String text;
    final String subText;

    final PendingIntent contentIntent;
    final PendingIntent deleteIntent;
    final PendingIntent saveIntent;


    ImageNotificationTask(NotificationPoster parent, String imageUrl, String title, String text, String subText, PendingIntent contentIntent,
                          PendingIntent deleteIntent, PendingIntent saveIntent) {

        this.poster = parent;

        this.imageUrl = imageUrl;
        this.title = title;
        this.text = text;
        this.subText = subText;

        this.contentIntent = contentIntent;
        this.deleteIntent = deleteIntent;
        this.saveIntent = saveIntent;
    }

    @Override
    public void run() {

        // The requested size is the full screen width by 300 dp, converted to pixels.
        i_2.b(poster.context)
                .a(imageUrl)
                .l()
                .a(new NotificationImageListener(this))
                .a()
                .c(ViewUtils.getScreenWidth(poster.context), ViewUtils.dpToPx(poster.context, 300));
    }
}
