/*
 * Formats a time relative to now at minute resolution, so a time 3 seconds ago shows as "0 minutes
 * ago".
 */
package com.bridatra.palabre.util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Short relative times for article rows ("5 minutes ago").
 */
public class TimeFormatter {

    public static String formatTimeAgo(long time, Context context) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }
}
