/*
 * Collects new article column values in the inherited ContentValues through chained setters. It
 * then sends them as one ContentResolver update, filtered by an optional ArticleSelection, or as
 * an insert through BaseInsertBuilder. Passing null to a setter stores an explicit null for that
 * column, which differs from leaving the column unset. Only columns that were set are sent.
 */
package com.bridatra.palabre.provider.article;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.bridatra.palabre.provider.PalabreContentProvider;
import com.bridatra.palabre.provider.base.BaseInsertBuilder;

public class ArticleUpdateBuilder extends BaseInsertBuilder {

    /**
     * Only the selection's WHERE text and arguments are used. The notify, account, group-by and
     * limit options that buildUri would add are not applied here. A null selection sends no WHERE
     * clause.
     */
    public int update(ContentResolver contentResolver, @Nullable ArticleSelection where) {
        return contentResolver.update(getContentUri(), getValues(), 
                where == null ? null : where.getSelection(), 
                where == null ? null : where.getSelectionArgs());
    }

    public int update(String account, ContentResolver contentResolver, @Nullable ArticleSelection where) {
        // Targets the URI built for the given account instead of the default one.
        return contentResolver.update(getContentUri(account), getValues(), 
                where == null ? null : where.getSelection(), 
                where == null ? null : where.getSelectionArgs());
    }

    /**
     * This is not an override, because BaseInsertBuilder declares only the account form. insert
     * therefore always goes through getContentUri(account).
     */
    public Uri getContentUri() {
        return ArticleColumns.getContentUri();
    }

    @Override
    public Uri getContentUri(String account) {
        // Builds the same string as ArticleColumns.getContentUri(account).
        return Uri.parse(PalabreContentProvider.buildContentUri(account) + "/article");
    }

    public ArticleUpdateBuilder setRead(@Nullable Boolean read) {
        // A null read makes the update write NULL into the column.
        values.put(ArticleColumns.READ, read);
        return this;
    }

    public ArticleUpdateBuilder setSaved(@Nullable Boolean saved) {
        values.put(ArticleColumns.SAVED, saved);
        return this;
    }

    public ArticleUpdateBuilder setFullContent(@Nullable String fullContent) {
        values.put(ArticleColumns.FULL_CONTENT, fullContent);
        return this;
    }

    public ArticleUpdateBuilder setOffline(@Nullable Boolean offline) {
        values.put(ArticleColumns.OFFLINE, offline);
        return this;
    }

    public ArticleUpdateBuilder setImage(@Nullable String image) {
        values.put(ArticleColumns.IMAGE, image);
        return this;
    }

}
