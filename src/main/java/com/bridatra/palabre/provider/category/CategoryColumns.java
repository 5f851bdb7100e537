/*
 * Defines the category table's name, its content URIs and the column names used in projections,
 * content values and selections, and reports whether a projection names any of those columns. Both
 * getContentUri variants append "/category" to a provider base URI. The first uses the default
 * root and the second uses one built from an account name, so both reach the same table under
 * different roots.
 */
package com.bridatra.palabre.provider.category;

import android.net.Uri;
import android.provider.BaseColumns;

import com.bridatra.palabre.provider.PalabreContentProvider;

/**
 * A list of user's categories.
 */
public class CategoryColumns implements BaseColumns {
    public static final String TABLE_NAME = "category";
    public static Uri getContentUri() {
        return Uri.parse(PalabreContentProvider.getContentUri() + "/" + TABLE_NAME);
    }
    public static Uri getContentUri(String accountName) {
        return Uri.parse(PalabreContentProvider.buildContentUri(accountName) + "/" + TABLE_NAME);
    }

    /**
     * Most column names carry the table name as a prefix, so the category title is category__title
     * while the source table's is source__title. ORDER_INDEX and CONTINUATION_CURSOR have no
     * prefix.
     */
    public static final String TITLE = TABLE_NAME+"__"+"title";

    public static final String FEEDLY_ID = TABLE_NAME+"__"+"feedly_id";

    public static final String NEWEST_FIRST = TABLE_NAME+"__"+"newest_first";

    public static final String NOTIFICATION = TABLE_NAME+"_"+"notification";

    public static final String LAST_UNREAD = TABLE_NAME+"_"+"last_unread";

    public static final String ORDER_INDEX = "order_index";

    public static final String CONTINUATION_CURSOR = "feedly_continuation";

    public static final String AUTO_MARK_AS_READ = TABLE_NAME+"_"+"auto_mark_as_read";

    public static final String AUTO_ENABLE_READABILITY = TABLE_NAME+"_"+"auto_readability";

    public static final String HIDE_COVER_IMAGE = TABLE_NAME+"_"+"hide_cover";

    // @formatter:off
    public static final String[] PROJECTION = {
            _ID,
            TITLE,
            FEEDLY_ID,
            NEWEST_FIRST,
            NOTIFICATION,
            LAST_UNREAD,
            ORDER_INDEX,
            CONTINUATION_CURSOR,
            AUTO_MARK_AS_READ,
            AUTO_ENABLE_READABILITY,
            HIDE_COVER_IMAGE
    };
    // @formatter:on

    public static boolean hasColumns(String[] projection) {
        // A null projection stands for all columns, so it counts as touching this table. An empty
        // array returns false, and so does one listing only _id, because _ID is not tested below.
        if (projection == null) return true;
        for (String c: projection) {
            // Each name matches either exactly or table-qualified. For
            // {"category.category__title"} the equals test fails but the contains test for
            // ".category__title" succeeds, so the method returns true on that first hit.
            if (c.equals(TITLE) || c.contains("." + TITLE)) return true;
            if (c.equals(FEEDLY_ID) || c.contains("." + FEEDLY_ID)) return true;
            if (c.equals(NEWEST_FIRST) || c.contains("." + NEWEST_FIRST)) return true;
            if (c.equals(NOTIFICATION) || c.contains("." + NOTIFICATION)) return true;
            if (c.equals(LAST_UNREAD) || c.contains("." + LAST_UNREAD)) return true;
            if (c.equals(ORDER_INDEX) || c.contains("." + ORDER_INDEX)) return true;
            if (c.equals(CONTINUATION_CURSOR) || c.contains("." + CONTINUATION_CURSOR)) return true;
            if (c.equals(AUTO_MARK_AS_READ) || c.contains("." + AUTO_MARK_AS_READ)) return true;
            if (c.equals(AUTO_ENABLE_READABILITY) || c.contains("." + AUTO_ENABLE_READABILITY)) return true;
            if (c.equals(HIDE_COVER_IMAGE) || c.contains("." + HIDE_COVER_IMAGE)) return true;
        }
        return false;
    }

}
