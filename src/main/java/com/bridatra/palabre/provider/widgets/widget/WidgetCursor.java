package com.bridatra.palabre.provider.widgets.widget;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.bridatra.palabre.provider.widgets.base.WidgetCursorBase;

/**
 * Cursor wrapper for the {@code widget} table.
 */
public class WidgetCursor extends WidgetCursorBase {
    /**
     * Wraps the given cursor; reads go through the base class helpers by column name.
     */
    public WidgetCursor(Cursor cursor) {
        super(cursor);
    }


    /**
     * Get the {@code _id} value.
     * Cannot be {@code null}.
     */
    public long getId() {
        // _id must never be null. A null value throws here so that callers can always rely on a
        // primitive long.
        Long res = getLongOrNull(WidgetColumns._ID);
        if (res == null)
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code app_widget_id} value.
     * Can be {@code null}.
     */
    @Nullable
    public Integer getAppWidgetId() {
        Integer res = getIntegerOrNull("app_widget_id");
        return res;
    }

    /**
     * Get the {@code type} value.
     * Can be {@code null}.
     */
    @Nullable
    public WidgetType getType() {
        Integer tmp = getIntegerOrNull("type");
        // The column holds an ordinal. A value outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException.
        return tmp == null ? null : WidgetType.values()[tmp];
    }

    /**
     * Get the {@code category} value.
     * Can be {@code null}.
     */
    @Nullable
    public Long getCategory() {
        Long res = getLongOrNull("category");
        return res;
    }

    /**
     * Get the {@code source} value.
     * Can be {@code null}.
     */
    @Nullable
    public Long getSource() {
        Long res = getLongOrNull("source");
        return res;
    }

    /**
     * Get the {@code current_article_id} value.
     * Can be {@code null}.
     */
    @Nullable
    public Long getCurrentArticleId() {
        Long res = getLongOrNull("current_article_id");
        return res;
    }

    /**
     * Get the {@code total_count} value.
     * Can be {@code null}.
     */
    @Nullable
    public Integer getTotalCount() {
        Integer res = getIntegerOrNull("total_count");
        return res;
    }

    /**
     * Get the {@code authority} value.
     * Can be {@code null}.
     */
    @Nullable
    public String getAuthority() {
        String res = getStringOrNull("authority");
        return res;
    }

}
