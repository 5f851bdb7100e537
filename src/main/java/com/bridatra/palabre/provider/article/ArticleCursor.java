/*
 * Wraps a query cursor over article rows and reads the current row's columns by name through
 * BaseCursor, which resolves each column index once and caches it. The @Nullable getters return
 * null for SQL NULL. getId and getSourceId instead throw NullPointerException, since they return a
 * primitive long. Every getter throws if its column is not in the cursor's projection, because
 * BaseCursor resolves indexes with getColumnIndexOrThrow.
 */
package com.bridatra.palabre.provider.article;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.bridatra.palabre.provider.base.BaseCursor;

import java.util.Date;

public class ArticleCursor extends BaseCursor {

    public ArticleCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Get the value of the '_id' column; throws if it is null.
     */
    public long getId() {
        // The name is written out rather than taken from ArticleColumns; it equals
        // BaseColumns._ID, "_id".
        Long value = getLongByName("_id");
        if (value == null) {
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        }
        return value;
    }

    @Nullable
    public String getTitle() {
        return getStringByName(ArticleColumns.TITLE);
    }

    @Nullable
    public String getContent() {
        return getStringByName(ArticleColumns.CONTENT);
    }

    @Nullable
    public Date getDate() {
        // The column holds epoch milliseconds, which getDateByName wraps in a Date, so a stored
        // 1000 reads back as new Date(1000).
        return getDateByName(ArticleColumns.DATE);
    }

    @Nullable
    public String getLinkUrl() {
        return getStringByName(ArticleColumns.LINK_URL);
    }

    @Nullable
    public String getFeedlyId() {
        return getStringByName(ArticleColumns.FEEDLY_ID);
    }

    @Nullable
    public String getImage() {
        return getStringByName(ArticleColumns.IMAGE);
    }

    /**
     * Source id; throws if it is null.
     */
    public long getSourceId() {
        Long value = getLongByName(ArticleColumns.SOURCE_ID);
        if (value == null) {
            throw new NullPointerException("The value of 'source_id' in the database was null, which is not allowed according to the model definition");
        }
        return value;
    }
}
