/*
 * Holds everything a popular-article notification needs. When run, it starts an image load with a
 * BitmapLoadListener, which builds and posts the notification from these fields once the load
 * ends.
 */
package com.bridatra.palabre.receiver;

import android.app.PendingIntent;

import com.bumptech.glide.Glide;
import com.bridatra.palabre.util.ViewUtils;

class NotificationImageLoader implements Runnable {
    /**
     * The task supplies the Context used both for the image load and for building the
     * notification.
     */
    final StartNotificationTask task;
    final String imageUrl;
    final String title;
    final String bigText;
    final String contentText;
    final PendingIntent contentIntent;
    final PendingIntent deleteIntent;
    final PendingIntent saveIntent;

    NotificationImageLoader(StartNotificationTask task, String imageUrl, String title, String bigText, String contentText, PendingIntent contentIntent, PendingIntent deleteIntent, PendingIntent saveIntent) {
        this.task = task;
        this.imageUrl = imageUrl;
        this.title = title;
        this.bigText = bigText;
        this.contentText = contentText;
        this.contentIntent = contentIntent;
        this.deleteIntent = deleteIntent;
        this.saveIntent = saveIntent;
    }

    @Override
    public void run() {
        String imageUrl = this.imageUrl;
        // The request is sized from the screen width and from 300dp converted to pixels for the
        // current display, both read through the task's context.
        Glide.b(task.context)
                .load(imageUrl)
                .l()
                .listener(new BitmapLoadListener(this))
                .b()
                .c(ViewUtils.getScreenWidth(task.context), ViewUtils.dpToPx(task.context, 300));
    }
}
