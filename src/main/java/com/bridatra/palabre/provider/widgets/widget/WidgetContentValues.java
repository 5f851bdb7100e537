/*
 * Gathers column values for the widget table through chained setters, each writing into the
 * inherited contentValues map and returning this, then sends them in one ContentResolver update
 * against the widget content URI.
 */
package com.bridatra.palabre.provider.widgets.widget;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.bridatra.palabre.provider.widgets.base.WidgetContentValuesBase;

/**
 * Content values wrapper for the {@code widget} table.
 */
public class WidgetContentValues extends WidgetContentValuesBase {
    @Override
    public Uri getContentUri() {
        return WidgetColumns.getContentUri();
    }

    /**
     * A null where passes null for both selection and arguments, so the provider gets no row
     * filter; the result is the row count the resolver reports.
     */
    public int update(ContentResolver contentResolver, @Nullable WidgetSelection where) {
        return contentResolver.update(
                getContentUri(),
                values(),
                where == null ? null : where.getSelection(),
                where == null ? null : where.getSelectionArgs());
    }

    public WidgetContentValues setAppWidgetId(@Nullable Integer value) {
        // A null value is put as-is, so the update writes NULL into the column instead of leaving
        // it untouched.
        contentValues.put("app_widget_id", value);
        return this;
    }

    public WidgetContentValues setType(@Nullable WidgetType value) {
        // Stores the enum ordinal, so WIDGET_44 becomes 1; reordering WidgetType would change what
        // stored rows mean.
        contentValues.put("type", value == null ? null : value.ordinal());
        return this;
    }

    public WidgetContentValues setCategory(@Nullable Long value) {
        contentValues.put("category", value);
        return this;
    }

    public WidgetContentValues setSource(@Nullable Long value) {
        contentValues.put("source", value);
        return this;
    }

    public WidgetContentValues setCurrentArticleId(@Nullable Long value) {
        contentValues.put("current_article_id", value);
        return this;
    }

    public WidgetContentValues setTotalCount(@Nullable Integer value) {
        contentValues.put("total_count", value);
        return this;
    }

    public WidgetContentValues setAuthority(@Nullable String value) {
        contentValues.put("authority", value);
        return this;
    }
}
