package com.bridatra.palabre.provider.source;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.bridatra.palabre.provider.base.BaseSelection;

/**
 * A list of user's source.
 */
public class SourceSelection extends BaseSelection<SourceSelection> {
    @Override
    protected Uri getContentUri() {
        return SourceColumns.getContentUri();
    }

    @Override
    protected Uri getContentUri(String accountName) {
        return SourceColumns.getContentUri(accountName);
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param accountName The account name
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return all columns, which is
     *                        inefficient.
     * @return A {@code SourceCursor} object, which is positioned before the first entry, or null
     */
    public SourceCursor query(String accountName, ContentResolver contentResolver, String[] projection) {
        // A null sort order leaves ordering to the provider.
        return query(accountName, contentResolver, projection, null);
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param accountName The account name
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return all columns, which is
     *                        inefficient.
     * @param sortOrder       How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY
     *                        itself). Passing null will use the default sort order, which may be unordered.
     * @return A {@code SourceCursor} object, which is positioned before the first entry, or null
     */
    public SourceCursor query(String accountName, ContentResolver contentResolver, String[] projection, String sortOrder) {
        // Queries only exist in account-scoped form here. A null cursor is passed back as null,
        // not wrapped.
        Cursor cursor = contentResolver.query(buildUriFor(accountName), projection, getSelection(), getSelectionArgs(), sortOrder);
        if (cursor == null) return null;
        return new SourceCursor(cursor);
    }

    public SourceSelection whereAutoMarkAsRead(int auto_mark_as_read) {
        // Uses a greater-than condition, not equality. For example, 0 selects rows whose value is
        // above 0.
        whereGreaterThan(SourceColumns.AUTO_MARK_AS_READ, auto_mark_as_read);
        return this;
    }

    public SourceSelection whereNotification(boolean notification) {
        // The boolean goes through toBooleanArgs so the argument matches how the flag is stored.
        whereIn(SourceColumns.NOTIFICATION, toBooleanArgs(Boolean.valueOf(notification)));
        return this;
    }


    public SourceSelection whereId(long... value) {
        // Qualified as "source._id" so the condition names this table's id even when the query
        // joins another table with an _id column. Several ids form one IN list.
        whereIn(SourceColumns.TABLE_NAME + "." + SourceColumns._ID, toObjectArray(value));
        return this;
    }

    public SourceSelection whereDataUrl(String... value) {
        whereIn(SourceColumns.DATA_URL, value);
        return this;
    }

    /**
     * The opposite of whereDataUrl: it keeps rows whose data url is not among the given values.
     */
    public SourceSelection excludeDataUrl(String... value) {
        whereNotIn(SourceColumns.DATA_URL, value);
        return this;
    }
    public SourceSelection whereFeedlyId(String... value) {
        whereIn(SourceColumns.FEEDLY_ID, value);
        return this;
    }

    /**
     * Keeps rows whose feedly id is not among the given values.
     */
    public SourceSelection excludeFeedlyId(String... value) {
        whereNotIn(SourceColumns.FEEDLY_ID, value);
        return this;
    }
}
