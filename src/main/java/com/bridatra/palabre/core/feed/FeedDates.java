/*
 * Extends DateParser's patterns with a day-month-year form with numeric zone, ISO 8601 forms with
 * offset, literal Z or milliseconds, and a plain date-time. It parses through that combined list,
 * which the static initializer builds once. DateParser's own patterns come first, so they keep
 * priority.
 */
package com.bridatra.palabre.core.feed;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class FeedDates {

    private static final String[] formats;

    static {
        List<String> f = new ArrayList<>(DateParser.formats.length + 5);
        f.addAll(Arrays.asList(DateParser.formats));
        f.add("dd MMM yyyy HH:mm:ss Z");
        f.add("yyyy-MM-dd'T'HH:mm:ssZZZZZ"); //2014-11-24T07:08:04+03:00
        f.add("yyyy-MM-dd'T'HH:mm:ss'Z'"); //2015-07-29T15:09:27Z
        f.add("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"); //2015-08-02T01:32:17.253+00:00
                                                 // 2017-03-02 16:20:47
        f.add("yyyy-MM-dd HH:mm:ss");
        formats = f.toArray(new String[f.size()]);
    }

    @Nullable
    public static Date parse(@Nullable String dateString){
        return DateParser.parse(dateString, formats);
    }
}
