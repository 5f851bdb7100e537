package com.bridatra.palabre.provider.category;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.bridatra.palabre.provider.base.BaseCursor;

/**
 * A list of user's categories.
 */
public class CategoryCursor extends BaseCursor {
    /**
     * Getters read columns by name, so each column they use has to be in the query's projection.
     */
    public CategoryCursor(Cursor cursor) {
        super(cursor);
    }


    /**
     * Get the {@code title} value.
     * Can be {@code null}.
     */
    @Nullable
    public String getTitle() {
        String res = getStringByName(CategoryColumns.TITLE);
        return res;
    }

    /**
     * Get the {@code feedly_id} value.
     * Can be {@code null}.
     */
    @Nullable
    public String getFeedlyId() {
        String res = getStringByName(CategoryColumns.FEEDLY_ID);
        return res;
    }

    /**
     * Get the {@code newest_first} value.
     */
    public boolean isNewestFirst() {
        // A SQL NULL here throws a NullPointerException with a message, instead of failing on
        // unboxing. The source table's newest_first instead allows null.
        Boolean res = getBooleanByName(CategoryColumns.NEWEST_FIRST);
        if (res == null)
            throw new NullPointerException("The value of 'newest_first' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code order_index} value.
     */
    public int getOrderIndex() {
        // order_index has no null fallback: a row without it cannot be read through this getter.
        Integer res = getIntByName(CategoryColumns.ORDER_INDEX);
        if (res == null)
            throw new NullPointerException("The value of 'order_index' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code category_auto_mark_as_read} value.
     */
    public int getAutoMarkAsRead() {
        Integer res = getIntByName(CategoryColumns.AUTO_MARK_AS_READ);
        if (res == null)
            throw new NullPointerException("The value of 'category_auto_mark_as_read' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code _id} value.
     */
    public long getId() {
        // Reads the bare "_id" name, not the "category._id" form that whereId filters on.
        Long res = getLongByName(CategoryColumns._ID);
        if (res == null)
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        return res;
    }
}
