/*
 * Collects category column values through chained setters into the inherited values map, then
 * writes them with update or through the base class, using the URI this class supplies. Only
 * columns that a setter has put are sent, so an update leaves every other column of the matched
 * rows as it was.
 */
package com.bridatra.palabre.provider.category;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.bridatra.palabre.provider.base.BaseInsertBuilder;

/**
 * Helpers for manipulating columns from the category table.
 */
public class CategoryContentValues extends BaseInsertBuilder {

    public CategoryContentValues setLastUnread(int last_unread) {
        values.put(CategoryColumns.LAST_UNREAD, last_unread);
        return this;
    }

    public CategoryContentValues setNewestFirst(boolean newest_first) {
        // The primitive boolean means this setter cannot write NULL, which matches
        // CategoryCursor.isNewestFirst throwing when it reads a null.
        values.put(CategoryColumns.NEWEST_FIRST, newest_first);
        return this;
    }

    public CategoryContentValues setOrderIndex(int order_index) {
        values.put(CategoryColumns.ORDER_INDEX, order_index);
        return this;
    }

    /**
     * A null title is put as a null entry, so the column is written as NULL rather than skipped.
     */
    public CategoryContentValues setTitle(@Nullable String title) {
        values.put(CategoryColumns.TITLE, title);
        return this;
    }
    public CategoryContentValues setNotification(boolean notification) {
        values.put(CategoryColumns.NOTIFICATION, notification);
        return this;
    }

    public CategoryContentValues setAutoMarkAsRead(int auto_mark_as_read) {
        values.put(CategoryColumns.AUTO_MARK_AS_READ, auto_mark_as_read);
        return this;
    }

    public CategoryContentValues setFeedlyId(@Nullable String feedly_id) {
        values.put(CategoryColumns.FEEDLY_ID, feedly_id);
        return this;
    }

    public CategoryContentValues setAutoReadability(boolean enableReadability) {
        values.put(CategoryColumns.AUTO_ENABLE_READABILITY, enableReadability);
        return this;
    }

    public CategoryContentValues setHideCover(boolean hideCover) {
        values.put(CategoryColumns.HIDE_COVER_IMAGE, hideCover);
        return this;
    }

    public int update(ContentResolver contentResolver, @Nullable CategorySelection where) {
        // A null where passes null selection and arguments, which the resolver treats as no
        // filter, so every category row under the default URI is updated. The return value is the
        // count of rows changed.
        return contentResolver.update(getContentUri(), getValues(), (where == null) ? null : where.getSelection(), (where == null) ? null : where.getSelectionArgs());
    }

    public Uri getContentUri() {
        return CategoryColumns.getContentUri();
    }

    @Override
    public Uri getContentUri(String accountName) {
        return CategoryColumns.getContentUri(accountName);
    }

}
