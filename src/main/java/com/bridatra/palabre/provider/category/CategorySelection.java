package com.bridatra.palabre.provider.category;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.bridatra.palabre.provider.base.BaseSelection;

/**
 * A list of user's categories.
 */
public class CategorySelection extends BaseSelection<CategorySelection> {
    /**
     * Default URI, used by the query overloads that take no account name.
     */
    @Override
    protected Uri getContentUri() {
        return CategoryColumns.getContentUri();
    }

    /**
     * Account-scoped URI, used by the overloads that take an account name.
     */
    @Override
    protected Uri getContentUri(String accountName) {
        return CategoryColumns.getContentUri(accountName);
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return all columns, which is
     *                        inefficient.
     * @return A {@code CategoryCursor} object, which is positioned before the first entry, or null
     */
    public CategoryCursor query(ContentResolver contentResolver, String[] projection) {
        // A null sort order leaves ordering to the provider.
        return query(contentResolver, projection, null);
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return all columns, which is
     *                        inefficient.
     * @param sortOrder       How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY
     *                        itself). Passing null will use the default sort order, which may be unordered.
     * @return A {@code CategoryCursor} object, which is positioned before the first entry, or null
     */
    public CategoryCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        // A null cursor from the resolver is passed back as null, not wrapped, so callers must
        // check before iterating.
        Cursor cursor = contentResolver.query(buildUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
        if (cursor == null) return null;
        return new CategoryCursor(cursor);
    }


    /**
     * Query the given content resolver using this selection.
     *
     * @param accountName The account name
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return all columns, which is
     *                        inefficient.
     * @return A {@code CategoryCursor} object, which is positioned before the first entry, or null
     */
    public CategoryCursor query(String accountName, ContentResolver contentResolver, String[] projection) {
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
     * @return A {@code CategoryCursor} object, which is positioned before the first entry, or null
     */
    public CategoryCursor query(String accountName, ContentResolver contentResolver, String[] projection, String sortOrder) {
        // Same as the account-free query, but addressed to the given account's URI.
        Cursor cursor = contentResolver.query(buildUriFor(accountName), projection, getSelection(), getSelectionArgs(), sortOrder);
        if (cursor == null) return null;
        return new CategoryCursor(cursor);
    }

    /**
     * Uses a greater-than condition rather than equality. For example, 0 selects rows whose value
     * is above 0.
     */
    public CategorySelection whereAutoMarkAsRead(int auto_mark_as_read) {
        whereGreaterThan(CategoryColumns.AUTO_MARK_AS_READ, auto_mark_as_read);
        return this;
    }

    public CategorySelection whereNotification(boolean notification) {
        // The boolean goes through toBooleanArgs so the argument matches how the flag is stored.
        whereIn(CategoryColumns.NOTIFICATION, toBooleanArgs(Boolean.valueOf(notification)));
        return this;
    }

    public CategorySelection whereId(long... value) {
        // Qualified as "category._id" so the condition names this table's id even when the query
        // joins another table that has its own _id. Several ids form one IN list.
        whereIn(CategoryColumns.TABLE_NAME + "." + CategoryColumns._ID, toObjectArray(value));
        return this;
    }

    /**
     * Title and feedly id stay unqualified. Their table prefix already sets them apart from the
     * source table's columns.
     */
    public CategorySelection whereTitle(String... value) {
        whereIn(CategoryColumns.TITLE, value);
        return this;
    }

    public CategorySelection whereFeedlyId(String... value) {
        whereIn(CategoryColumns.FEEDLY_ID, value);
        return this;
    }
}
