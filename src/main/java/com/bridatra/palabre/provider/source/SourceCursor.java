package com.bridatra.palabre.provider.source;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.bridatra.palabre.provider.base.BaseCursor;

/**
 * A list of user's source.
 */
public class SourceCursor extends BaseCursor {
    /**
     * Getters read columns by name, so each column they use has to be in the query's projection.
     */
    public SourceCursor(Cursor cursor) {
        super(cursor);
    }


    /**
     * Get the {@code title} value.
     * Can be {@code null}.
     */
    @Nullable
    public String getTitle() {
        String res = getStringByName(SourceColumns.TITLE);
        return res;
    }

    /**
     * Get the {@code url} value.
     * Can be {@code null}.
     */
    @Nullable
    public String getUrl() {
        String res = getStringByName(SourceColumns.URL);
        return res;
    }

    /**
     * Get the {@code data_url} value.
     * Can be {@code null}.
     */
    @Nullable
    public String getDataUrl() {
        String res = getStringByName(SourceColumns.DATA_URL);
        return res;
    }

    /**
     * Get the {@code newest_first} value.
     * Can be {@code null}.
     */
    @Nullable
    public Boolean isNewestFirst() {
        // Passes SQL NULL through as null instead of throwing. Callers must check it before
        // unboxing, unlike CategoryCursor.isNewestFirst.
        return getBooleanByName(SourceColumns.NEWEST_FIRST);
    }

    /**
     * Get the {@code icon_url} value.
     * Can be {@code null}.
     */
    @Nullable
    public String getIconUrl() {
        String res = getStringByName(SourceColumns.ICON_URL);
        return res;
    }

    /**
     * Get the {@code feedly_id} value.
     * Can be {@code null}.
     */
    @Nullable
    public String getFeedlyId() {
        String res = getStringByName(SourceColumns.FEEDLY_ID);
        return res;
    }

    /**
     * Get the {@code source_auto_mark_as_read} value.
     */
    public int getAutoMarkAsRead() {
        // A SQL NULL throws a NullPointerException with a message, instead of failing on unboxing.
        Integer res = getIntByName(SourceColumns.AUTO_MARK_AS_READ);
        if (res == null)
            throw new NullPointerException("The value of 'source_auto_mark_as_read' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code _id} value.
     */
    public long getId() {
        // Reads the bare "_id" name, not the "source._id" form that whereId filters on.
        Long res = getLongByName(SourceColumns._ID);
        if (res == null)
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        return res;
    }
}
