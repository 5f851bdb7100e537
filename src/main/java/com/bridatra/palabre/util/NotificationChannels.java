/*
 * Registers the app's three notification channels, for new content, keywords and miscellaneous
 * messages, each with its own id, localized name, light, vibration, badge and lock-screen
 * settings. NotificationChannel exists only from API 26, and the TargetApi annotation only
 * silences lint, so callers must check the SDK level before calling. Registering an id that
 * already exists does not reset settings the user has changed.
 */
package com.bridatra.palabre.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.bridatra.palabre.R;

@TargetApi(26)
public class NotificationChannels {

    public static void createNotificationChannels(
            final Context context
    ) {

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // New content channel
        String id = "com.bridatra.palabre.NEW_CONTENT_CHANNEL";
        CharSequence name = context.getString(R.string.notification); // The user-visible name of the channel.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // The ids are what notifications reference when posted, so changing one creates a new
        // channel rather than editing the old one.
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        mChannel.enableLights(false);
        mChannel.enableVibration(true);
        mChannel.setLightColor(Color.GREEN);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Only the new-content channel shows a launcher badge.
        mChannel.setShowBadge(true);
        mChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(mChannel);

        id = "com.bridatra.palabre.KEYWORDS_CHANNEL";
        name = context.getString(R.string.keyword_notification); // The user-visible name of the channel.
        importance = NotificationManager.IMPORTANCE_HIGH;
        mChannel = new NotificationChannel(id, name, importance);
        // The keyword channel is the only one with lights on, using the app's teal colour, and it
        // is high importance so matches can appear as heads-up notifications.
        mChannel.enableLights(true);
        mChannel.enableVibration(true);
        mChannel.setLightColor(ContextCompat.getColor(context, R.color.teal));
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mChannel.setShowBadge(false);
        mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(mChannel);

        id = "com.bridatra.palabre.MISC_CHANNEL";
        name = context.getString(R.string.misc_notification); // The user-visible name of the channel.
        importance = NotificationManager.IMPORTANCE_HIGH;
        mChannel = new NotificationChannel(id, name, importance);
        mChannel.enableLights(false);
        mChannel.enableVibration(true);
        mChannel.setLightColor(Color.BLUE);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mChannel.setShowBadge(false);
        // This setImportance call runs after the constructor and before registration, so the misc
        // channel is registered at low importance even though high was passed in.
        mChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(mChannel);
    }
}
