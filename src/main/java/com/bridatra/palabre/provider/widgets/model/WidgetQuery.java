package com.bridatra.palabre.provider.widgets.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.bridatra.palabre.provider.widgets.WidgetsProvider;
import com.bridatra.palabre.provider.base.BaseSelection;

/**
 * Selection builder for the widget table.
 */
public class WidgetQuery extends BaseSelection<WidgetQuery> {
    /**
     * Return the table Uri
     */
    @Override
    protected Uri getContentUri() {
        // Must stay the same path as WidgetContract.getContentUri(), or queries and updates hit
        // different tables.
        return Uri.parse(WidgetsProvider.getContentUri() + "/widget");
    }

    @Override
    protected Uri getContentUri(String account) {
        return getContentUri();
    }

    /**
     * Apply the query and return the list of widgets.
     */
    public WidgetCursor query(ContentResolver contentResolver, String[] projection) {
        // A null sort order leaves row order to the provider's default.
        return query(contentResolver, projection, null);
    }

    /**
     * Apply the query and return the list of widgets, or null if the query failed.
     */
    public WidgetCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        // ContentResolver.query can return null, so both overloads may return null and callers
        // must check.
        final Cursor cursor = contentResolver.query(buildUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
        if (cursor == null) {
            return null;
        }
        return new WidgetCursor(cursor);
    }

    /**
     * Filters on the given app widget ids.
     */
    public WidgetQuery whereAppWidgetIdIn(Integer... values) {
        whereIn("app_widget_id", values);
        return this;
    }

    /**
     * Filters on the given widget ids.
     */
    public WidgetQuery whereIdIn(long... id) {
        // Qualified with the table name so the filter stays unambiguous if the provider joins
        // another table that also has _id.
        whereIn("widget._id", toObjectArray(id));
        return this;
    }
}
