package com.bridatra.palabre.provider.widgets.widget;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.bridatra.palabre.provider.widgets.WidgetsProvider;
import com.bridatra.palabre.provider.widgets.base.WidgetSelectionBase;

/**
 * Selection for the {@code widget} table.
 */
public class WidgetSelection extends WidgetSelectionBase<WidgetSelection> {
    @Override
    protected Uri getContentUri() {
        return Uri.parse(WidgetsProvider.getBaseContentUri() + "/widget");
    }
    /**
     * Query the given content resolver using this selection.
     *
     * @param projection A list of which columns to return. Passing null will return all columns, which is inefficient.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself).
     *                  Passing null will use the default sort order, which may be unordered.
     */
    public WidgetCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        Cursor cursor = contentResolver.query(getUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
        // ContentResolver.query can return null. Callers get that null back rather than an empty
        // WidgetCursor and must check for it.
        if (cursor == null) return null;
        return new WidgetCursor(cursor);
    }
    
    /**
     * Query the given content resolver using this selection.
     *
     * @param projection A list of which columns to return. Passing null will return all columns, which is inefficient.
     */
    public WidgetCursor query(ContentResolver contentResolver, String[] projection) {
        // Same as the three-argument query, with a null sort order.
        return query(contentResolver, projection, null);
    }

    /**
     * Return only the rows matching the given {@code id}s.
     *
     * @param values The row IDs.
     */
    public WidgetSelection byIds(long... values) {
        // The column is qualified with the table name so it stays unambiguous when other tables
        // are joined. The primitive ids are boxed for addEquals.
        addEquals("widget._id", toObjectArray(values));
        return this;
    }

    /**
     * The given app widget ids are passed to addEquals unchanged, on the unqualified column.
     */
    public WidgetSelection byAppWidgetId(Integer... value) {
        addEquals("app_widget_id", value);
        return this;
    }
}
