/*
 * Gathers source column values through chained setters into the inherited values map and applies
 * them with update, or through the base class using the URI supplied here. Only columns that a
 * setter has put are written, so an update leaves the rest of each matched row unchanged.
 */
package com.bridatra.palabre.provider.source;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.bridatra.palabre.provider.base.BaseInsertBuilder;

/**
 * Helpers for manipulating columns from the source table.
 */
public class SourceContentValues extends BaseInsertBuilder {

    public SourceContentValues setLastUnread(int last_unread) {
        values.put(SourceColumns.LAST_UNREAD, last_unread);
        return this;
    }

    /**
     * Unlike the category version, this takes a nullable Boolean, so passing null writes NULL.
     * SourceCursor.isNewestFirst then reads it back as null instead of throwing.
     */
    public SourceContentValues setNewestFirst(@Nullable Boolean newest_first) {
        values.put(SourceColumns.NEWEST_FIRST, newest_first);
        return this;
    }

    public SourceContentValues setNotification(boolean notification) {
        values.put(SourceColumns.NOTIFICATION, notification);
        return this;
    }

    public SourceContentValues setAutoMarkAsRead(int auto_mark_as_read) {
        values.put(SourceColumns.AUTO_MARK_AS_READ, auto_mark_as_read);
        return this;
    }

    public SourceContentValues setTitle(@Nullable String title) {
        values.put(SourceColumns.TITLE, title);
        return this;
    }

    public SourceContentValues setAutoReadability(boolean autoReadability) {
        values.put(SourceColumns.AUTO_ENABLE_READABILITY, autoReadability);
        return this;
    }

    /**
     * The URL, data URL and icon URL setters all accept null, and a null value writes NULL to that
     * column.
     */
    public SourceContentValues setUrl(@Nullable String url) {
        values.put(SourceColumns.URL, url);
        return this;
    }

    public SourceContentValues setHideCover(boolean hideCover) {
        values.put(SourceColumns.HIDE_COVER_IMAGE, hideCover);
        return this;
    }

    public SourceContentValues setDataUrl(@Nullable String data_url) {
        values.put(SourceColumns.DATA_URL, data_url);
        return this;
    }

    public SourceContentValues setIconUrl(@Nullable String icon_url) {
        values.put(SourceColumns.ICON_URL, icon_url);
        return this;
    }

    public SourceContentValues setFeedlyId(@Nullable String feedly_id) {
        values.put(SourceColumns.FEEDLY_ID, feedly_id);
        return this;
    }

    public int update(ContentResolver contentResolver, @Nullable SourceSelection where) {
        // With a null where, the selection and its arguments are both null, so the resolver
        // applies no filter. Every source row under the default, non-account URI then receives
        // these values, and the result is the number of rows updated.
        return contentResolver.update(getContentUri(), getValues(), (where == null) ? null : where.getSelection(), (where == null) ? null : where.getSelectionArgs());
    }

    public Uri getContentUri() {
        return SourceColumns.getContentUri();
    }

    @Override
    public Uri getContentUri(String accountName) {
        return SourceColumns.getContentUri(accountName);
    }

}
