/*
 * Parses date strings by trying SimpleDateFormat patterns in order and returning the first
 * successful parse. It returns null when the string is empty or no pattern matches. Formatters are
 * cached per thread in a map keyed by pattern, so each thread reuses its own instances, as
 * SimpleDateFormat isn't thread-safe. Every formatter reads English day and month names and uses
 * UTC when the pattern has no zone.
 */
package com.bridatra.palabre.core.feed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class DateParser {

    /**
     * Default patterns, tried in this order; FeedDates appends more after them.
     */
    public static final String[] formats = new String[]{"EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy", "EEE, dd MMM yyyy HH:mm:ss 'Z'"};

    private static final ThreadLocal<Map<String,SimpleDateFormat>> formatCache = new ThreadLocal<Map<String,SimpleDateFormat>>() {
        protected Map<String,SimpleDateFormat> createCache() {
            return new HashMap<>();
        }
        protected Map<String,SimpleDateFormat> initialValue() {
            return this.createCache();
        }
    };

    public static Date parse(@Nullable String dateString, @NonNull String[] formats) {
        if (!TextUtils.isEmpty(dateString)) {
            // A trailing "UT" becomes "UTC", which the zzz patterns can read.
            if (dateString.endsWith("UT")) dateString += "C"; // read "UT" as "UTC"
            for (String formatString : formats) {
                Map<String, SimpleDateFormat> formatMap = formatCache.get();
                SimpleDateFormat format = formatMap.get(formatString);
                if (format == null) {
                    format = new SimpleDateFormat(formatString, Locale.ENGLISH);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    formatMap.put(formatString, format);
                }
                try {
                    // DateFormat.parse may stop before the end of the string, so a pattern
                    // matching only a prefix still wins, and the order of formats matters.
                    return format.parse(dateString);
                } catch (ParseException e) {
                    // expected
                }
            }
        }
        return null; // No format matched
    }
}
