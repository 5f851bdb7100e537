/*
 * Builds a WHERE clause over the article table through chained where calls, then runs it as a
 * query wrapped in ArticleCursor or as a delete. Each where method appends one condition and no
 * joining operator, so callers put and() or or() between conditions. For example,
 * whereRead(false).and().whereSaved(true) gives "read=? AND saved=?" with arguments "0" and "1". A
 * query returns null when the resolver returns no cursor.
 */
package com.bridatra.palabre.provider.article;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.bridatra.palabre.provider.PalabreContentProvider;
import com.bridatra.palabre.provider.base.BaseSelection;

import java.util.Date;

public class ArticleSelection extends BaseSelection<ArticleSelection> {

    @Override
    protected Uri getContentUri() {
        return Uri.parse(PalabreContentProvider.getContentUri() + "/article");
    }

    @Override
    protected Uri getContentUri(String account) {
        return Uri.parse(PalabreContentProvider.buildContentUri(account) + "/article");
    }

    /**
     * A null projection asks for every column, and a null sort order leaves the ordering to the
     * provider.
     */
    public ArticleCursor query(ContentResolver contentResolver) {
        return query(contentResolver, null, null);
    }

    public ArticleCursor query(ContentResolver contentResolver, String[] projection) {
        return query(contentResolver, projection, null);
    }

    public ArticleCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        // buildUri adds whatever notify, account, group-by and limit options are set on this
        // selection.
        Cursor c = contentResolver.query(buildUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
        if (c == null) return null;
        return new ArticleCursor(c);
    }

    public ArticleCursor query(String account, ContentResolver contentResolver, String[] projection) {
        return query(account, contentResolver, projection, null);
    }

    public ArticleCursor query(String account, ContentResolver contentResolver, String[] projection, String sortOrder) {
        // buildUriFor starts from the given account's URI, but a value set with setAccount is
        // still applied on top of it.
        Cursor c = contentResolver.query(buildUriFor(account), projection, getSelection(), getSelectionArgs(), sortOrder);
        if (c == null) return null;
        return new ArticleCursor(c);
    }

    /**
     * true and false become the arguments "1" and "0". A null read gives "read IS NULL" instead of
     * a comparison.
     */
    public ArticleSelection whereRead(Boolean read) {
        whereIn(ArticleColumns.READ, toBooleanArgs(read));
        return this;
    }

    public ArticleSelection whereDateAfter(Date date) {
        // The date is passed as epoch milliseconds, e.g. new Date(1000) gives "date>?" with the
        // argument "1000".
        whereGreaterThan(ArticleColumns.DATE, date);
        return this;
    }

    public ArticleSelection whereId(long... id) {
        // Unlike the other columns here, this one is qualified with the table name.
        whereIn("article._id", toObjectArray(id));
        return this;
    }

    /**
     * Several ids give "feedly_id IN (?,?)". A single null id, or a null array, gives IS NULL. An
     * empty array makes whereIn read values[0] and throw ArrayIndexOutOfBoundsException.
     */
    public ArticleSelection whereFeedlyId(String... id) {
        whereIn(ArticleColumns.FEEDLY_ID, id);
        return this;
    }

    public ArticleSelection whereSaved(Boolean saved) {
        whereIn(ArticleColumns.SAVED, toBooleanArgs(saved));
        return this;
    }

    public ArticleSelection whereDateBefore(Date date) {
        whereLessThan(ArticleColumns.DATE, date);
        return this;
    }

    public ArticleSelection whereSourceId(long... sourceId) {
        // Each long is boxed and then turned into its decimal string argument.
        whereIn(ArticleColumns.SOURCE_ID, toObjectArray(sourceId));
        return this;
    }

    public ArticleSelection whereImage(String... image) {
        whereIn(ArticleColumns.IMAGE, image);
        return this;
    }

    public ArticleSelection whereOffline(Boolean offline) {
        whereIn(ArticleColumns.OFFLINE, toBooleanArgs(offline));
        return this;
    }

    public ArticleSelection whereDateOnOrBefore(Date date) {
        // This is the inclusive bound, unlike the strict < in whereDateBefore.
        whereLessOrEqual(ArticleColumns.DATE, date);
        return this;
    }

}
