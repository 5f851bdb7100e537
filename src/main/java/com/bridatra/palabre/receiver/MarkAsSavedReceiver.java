/*
 * Marks one article as read in the background when the intent data has scheme "palabre" and
 * authority "markasread", taking the article id from the last path segment.
 */
package com.bridatra.palabre.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bridatra.palabre.util.FeedUtils;

public class MarkAsSavedReceiver extends BroadcastReceiver {

    private static final String tag = "MarkAsSavedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (data != null && data.getScheme().equals("palabre") && data.getAuthority().equals("markasread")) {
            // Long.valueOf throws NumberFormatException if the last segment is not a number.
            FeedUtils.markAsReadAsync(context, Long.valueOf(data.getLastPathSegment()).longValue(), true, null);
        }
    }
}
