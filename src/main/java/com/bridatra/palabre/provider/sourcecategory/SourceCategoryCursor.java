package com.bridatra.palabre.provider.sourcecategory;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;

import com.bridatra.palabre.provider.base.BaseCursor;

/**
 * Typed reader over source_category query results. Each getter looks its column up by name, so the
 * query that produced this cursor must have included that column.
 */
public class SourceCategoryCursor extends BaseCursor {

    public SourceCategoryCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Unique ID
     */
    public long getId() {
        // Getters returning a primitive throw NullPointerException on a NULL column instead of
        // defaulting to 0 or false. Getters returning a boxed type or marked Nullable pass NULL
        // through.
        Long ret = getLongByName(BaseColumns._ID);
        if (ret == null)
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        return ret;
    }

    /**
     * ID of the related source.
     */
    public long getSourceId() {
        Long ret = getLongByName("source_id");
        if (ret == null)
            throw new NullPointerException("The value of 'source_id' in the database was null, which is not allowed according to the model definition");
        return ret;
    }

    /**
     * Source Title
     */
    @Nullable
    public String getSourceTitle() {
        // The double underscore prefix separates the joined source's column from a same-named
        // category column. For example, source__title and category__title can share one row.
        String ret = getStringByName("source__title");
        return ret;
    }

    /**
     * URL of the source
     */
    @Nullable
    public String getUrl() {
        String ret = getStringByName("url");
        return ret;
    }

    /**
     * Data URL of the source
     */
    @Nullable
    public String getDataUrl() {
        String ret = getStringByName("data_url");
        return ret;
    }

    /**
     * True if the newest articles come first for this source
     */
    @Nullable
    public Boolean getSourceNewestFirst() {
        // Unlike getCategoryNewestFirst, this may return null, so callers must handle the missing
        // case themselves.
        Boolean ret = getBooleanByName("source__newest_first");
        return ret;
    }

    /**
     * Icon URL of the source
     */
    @Nullable
    public String getIconUrl() {
        String ret = getStringByName("icon_url");
        return ret;
    }

    /**
     * The id of the source on the feedly service
     */
    @Nullable
    public String getSourceFeedlyId() {
        String ret = getStringByName("source__feedly_id");
        return ret;
    }

    /**
     * Notification flag of the source
     */
    public boolean getSourceNotification() {
        // Here a NULL throws rather than reading as false. A row without this flag cannot be read
        // through this getter.
        Boolean ret = getBooleanByName("source_notification");
        if (ret == null)
            throw new NullPointerException("The value of 'source_notification' in the database was null, which is not allowed according to the model definition");
        return ret;
    }

    /**
     * Last unread value of the source
     */
    public int getSourceLastUnread() {
        // Returns an int, so a NULL column throws instead of reading as zero unread.
        Integer ret = getIntByName("source_last_unread");
        if (ret == null)
            throw new NullPointerException("The value of 'source_last_unread' in the database was null, which is not allowed according to the model definition");
        return ret;
    }

    /**
     * Auto mark as read parameter
     */
    public int getSourceAutoMarkAsRead() {
        Integer ret = getIntByName("source_auto_mark_as_read");
        if (ret == null)
            throw new NullPointerException("The value of 'source_auto_mark_as_read' in the database was null, which is not allowed according to the model definition");
        return ret;
    }

    /**
     * Auto readability flag of the source
     */
    public boolean getSourceAutoReadability() {
        Boolean ret = getBooleanByName("source_auto_readability");
        if (ret == null)
            throw new NullPointerException("The value of 'source_auto_readability' in the database was null, which is not allowed according to the model definition");
        return ret;
    }

    /**
     * Should we hide the cover picture from this source
     */
    public boolean getSourceHideCover() {
        Boolean ret = getBooleanByName("source_hide_cover");
        if (ret == null)
            throw new NullPointerException("The value of 'source_hide_cover' in the database was null, which is not allowed according to the model definition");
        return ret;
    }

    /**
     * ID of the related category.
     */
    public long getCategoryId() {
        Long ret = getLongByName("category_id");
        if (ret == null)
            throw new NullPointerException("The value of 'category_id' in the database was null, which is not allowed according to the model definition");
        return ret;
    }

    /**
     * Name of the category
     */
    @Nullable
    public String getCategoryTitle() {
        String ret = getStringByName("category__title");
        return ret;
    }

    /**
     * The id of the category on the feedly service
     */
    @Nullable
    public String getCategoryFeedlyId() {
        String ret = getStringByName("category__feedly_id");
        return ret;
    }

    /**
     * True if the newest articles come first for this category
     */
    public boolean getCategoryNewestFirst() {
        // The exception message names 'newest_first', but the column actually read is
        // category__newest_first.
        Boolean ret = getBooleanByName("category__newest_first");
        if (ret == null)
            throw new NullPointerException("The value of 'newest_first' in the database was null, which is not allowed according to the model definition");
        return ret;
    }

    /**
     * Notification flag of the category
     */
    public boolean getCategoryNotification() {
        Boolean ret = getBooleanByName("category_notification");
        if (ret == null)
            throw new NullPointerException("The value of 'category_notification' in the database was null, which is not allowed according to the model definition");
        return ret;
    }

    /**
     * Last unread value of the category
     */
    public int getCategoryLastUnread() {
        Integer ret = getIntByName("category_last_unread");
        if (ret == null)
            throw new NullPointerException("The value of 'category_last_unread' in the database was null, which is not allowed according to the model definition");
        return ret;
    }

    /**
     * Category position in the list
     */
    public int getOrderIndex() {
        // Used to order categories. It must be non-null on every row returned, or reading it
        // throws.
        Integer ret = getIntByName("order_index");
        if (ret == null)
            throw new NullPointerException("The value of 'order_index' in the database was null, which is not allowed according to the model definition");
        return ret;
    }

    /**
     * Auto mark as read parameter
     */
    public int getCategoryAutoMarkAsRead() {
        Integer ret = getIntByName("category_auto_mark_as_read");
        if (ret == null)
            throw new NullPointerException("The value of 'category_auto_mark_as_read' in the database was null, which is not allowed according to the model definition");
        return ret;
    }

    /**
     * Auto readability flag of the category
     */
    public boolean getCategoryAutoReadability() {
        Boolean ret = getBooleanByName("category_auto_readability");
        if (ret == null)
            throw new NullPointerException("The value of 'category_auto_readability' in the database was null, which is not allowed according to the model definition");
        return ret;
    }

    /**
     * True if we want to hide the cover pictures in this category
     */
    public boolean getCategoryHideCover() {
        Boolean ret = getBooleanByName("category_hide_cover");
        if (ret == null)
            throw new NullPointerException("The value of 'category_hide_cover' in the database was null, which is not allowed according to the model definition");
        return ret;
    }
}
