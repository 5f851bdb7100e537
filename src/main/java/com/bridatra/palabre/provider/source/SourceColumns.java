/*
 * Defines the source table's name, its content URIs and the column names shared by projections,
 * content values and selections, and reports whether a projection names any of them. Both
 * getContentUri variants append "/source" to a provider base URI. The first uses the default root
 * and the second uses one built from an account name.
 */
package com.bridatra.palabre.provider.source;

import android.net.Uri;
import android.provider.BaseColumns;

import com.bridatra.palabre.provider.PalabreContentProvider;

/**
 * A list of user's source.
 */
public class SourceColumns implements BaseColumns {
    public static final String TABLE_NAME = "source";
    public static Uri getContentUri() {
        return Uri.parse(PalabreContentProvider.getContentUri() + "/" + TABLE_NAME);
    }
    public static Uri getContentUri(String accountName) {
        return Uri.parse(PalabreContentProvider.buildContentUri(accountName) + "/" + TABLE_NAME);
    }

    /**
     * Prefixed names such as source__title and source_notification keep source columns apart from
     * the category table's like-named ones. URL, DATA_URL and ICON_URL stay unprefixed.
     */
    public static final String TITLE = TABLE_NAME+"__"+"title";

    public static final String URL = "url";

    public static final String DATA_URL = "data_url";

    public static final String NEWEST_FIRST = TABLE_NAME+"__"+"newest_first";

    public static final String ICON_URL = "icon_url";

    public static final String FEEDLY_ID = TABLE_NAME+"__"+"feedly_id";

    public static final String NOTIFICATION = TABLE_NAME+"_"+"notification";

    public static final String LAST_UNREAD = TABLE_NAME+"_"+"last_unread";

    public static final String AUTO_MARK_AS_READ = TABLE_NAME+"_"+"auto_mark_as_read";

    public static final String AUTO_ENABLE_READABILITY = TABLE_NAME+"_"+"auto_readability";

    public static final String HIDE_COVER_IMAGE = TABLE_NAME+"_"+"hide_cover";

    // @formatter:off
    public static final String[] PROJECTION = {
            _ID,
            TITLE,
            URL,
            DATA_URL,
            NEWEST_FIRST,
            ICON_URL,
            FEEDLY_ID,
            NOTIFICATION,
            LAST_UNREAD,
            AUTO_MARK_AS_READ,
            AUTO_ENABLE_READABILITY,
            HIDE_COVER_IMAGE
    };
    // @formatter:on

    public static boolean hasColumns(String[] projection) {
        // Null stands for all columns and returns true. An empty array, or one listing only _id,
        // falls through to false.
        if (projection == null) return true;
        for (String c: projection) {
            if (c.equals(TITLE) || c.contains("." + TITLE)) return true;
            // The "." in the contains test lets table-qualified names match. "source.data_url"
            // matches DATA_URL on the next line, but it does not match URL here, because the
            // character before url is an underscore and so ".url" never appears in it.
            if (c.equals(URL) || c.contains("." + URL)) return true;
            if (c.equals(DATA_URL) || c.contains("." + DATA_URL)) return true;
            if (c.equals(NEWEST_FIRST) || c.contains("." + NEWEST_FIRST)) return true;
            if (c.equals(ICON_URL) || c.contains("." + ICON_URL)) return true;
            if (c.equals(FEEDLY_ID) || c.contains("." + FEEDLY_ID)) return true;
            if (c.equals(NOTIFICATION) || c.contains("." + NOTIFICATION)) return true;
            if (c.equals(LAST_UNREAD) || c.contains("." + LAST_UNREAD)) return true;
            if (c.equals(AUTO_MARK_AS_READ) || c.contains("." + AUTO_MARK_AS_READ)) return true;
            if (c.equals(AUTO_ENABLE_READABILITY) || c.contains("." + AUTO_ENABLE_READABILITY)) return true;
            if (c.equals(HIDE_COVER_IMAGE) || c.contains("." + HIDE_COVER_IMAGE)) return true;
        }
        return false;
    }

}
