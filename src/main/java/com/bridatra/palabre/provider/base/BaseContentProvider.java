/*
 * Every operation asks the subclass's buildQuery for the table, FROM and WHERE of the URI and runs
 * them on the helper's database. query reads the URI's options, qualifies the id column and
 * watches the whole authority. insert, bulkInsert, update and delete notify observers of the URI
 * when rows changed, unless the URI carries QUERY_NOTIFY=false.
 */
package com.bridatra.palabre.provider.base;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Table-generic provider: a subclass maps each URI to a table, the FROM clause and the WHERE
 * clause (buildQuery), and names its database. Options travel as URI query parameters (see the
 * with* methods); the account parameter is the GROUP BY of a query.
 */
public abstract class BaseContentProvider extends ContentProvider {
    public static final String QUERY_NOTIFY = "QUERY_NOTIFY";
    /**
     * Used as the GROUP BY column when QUERY_GROUP_BY is absent.
     */
    public static final String QUERY_ACCOUNT = "QUERY_ACCOUNT";
    public static final String QUERY_GROUP_BY = "QUERY_GROUP_BY";
    public static final String QUERY_LIMIT = "QUERY_LIMIT";

    /**
     * What buildQuery returns: writes go to table, reads to from; in a projection idColumn is
     * replaced by qualifiedIdColumn aliased back to idColumn.
     */
    public static class QueryParams {
        public String table;
        public String idColumn;
        public String from;
        public String qualifiedIdColumn;
        public String where;
    }

    private SQLiteOpenHelper helper;

    protected abstract QueryParams buildQuery(Uri uri, String selection, String[] projection);

    protected abstract SQLiteOpenHelper createDatabaseHelper();

    /**
     * True makes bulkInsert run all its inserts in one transaction.
     */
    protected abstract boolean shouldUseTransactions();

    /**
     * Each with* method appends a parameter; appending the same one twice leaves both, and
     * getQueryParameter reads the first.
     */
    public static Uri withNotify(Uri uri, boolean notify) {
        return uri.buildUpon().appendQueryParameter(QUERY_NOTIFY, String.valueOf(notify)).build();
    }

    public static Uri withAccount(Uri uri, String account) {
        return uri.buildUpon().appendQueryParameter(QUERY_ACCOUNT, account).build();
    }

    public static Uri withGroupBy(Uri uri, String groupBy) {
        return uri.buildUpon().appendQueryParameter(QUERY_GROUP_BY, groupBy).build();
    }

    /**
     * The text goes as is into the LIMIT clause; without it the query is unlimited.
     */
    public static Uri withLimit(Uri uri, String limit) {
        return uri.buildUpon().appendQueryParameter(QUERY_LIMIT, limit).build();
    }

    @Override
    public boolean onCreate() {
        // Kept per provider: the helper classes cache one shared instance per file name.
        helper = createDatabaseHelper();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // QUERY_GROUP_BY wins; otherwise the account value is the GROUP BY, so ?QUERY_ACCOUNT=a
        // groups by a.
        String groupBy = uri.getQueryParameter(QUERY_GROUP_BY);
        if (groupBy == null) groupBy = uri.getQueryParameter(QUERY_ACCOUNT);
        // buildQuery sees the caller's projection before the id column is rewritten.
        QueryParams params = buildQuery(uri, selection, projection);
        if (projection != null) {
            // Cloned so the caller's array keeps its plain names. With idColumn "_id" and
            // qualifiedIdColumn "t._id", "_id" becomes "t._id AS _id".
            projection = projection.clone();
            for (int i = 0; i < projection.length; i++) {
                // A bare _id is ambiguous over joins.
                if (projection[i].equals(params.idColumn)) projection[i] = params.qualifiedIdColumn + " AS " + params.idColumn;
            }
        }
        Cursor res = helper.getReadableDatabase().query(params.from, projection, params.where, selectionArgs, groupBy,
                null, sortOrder, uri.getQueryParameter(QUERY_LIMIT));
        // Watching the whole authority lets joined views see changes made through their tables.
        res.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + uri.getAuthority()));
        return res;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = helper.getWritableDatabase().insert(buildQuery(uri, null, null).table, null, values);
        // A failed insert returns null and notifies no one.
        if (rowId == -1) return null;
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Selection is null here, so only the table from buildQuery is used.
        String table = buildQuery(uri, null, null).table;
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean transaction = shouldUseTransactions();
        // With a transaction, an exception skips setTransactionSuccessful and endTransaction rolls
        // all rows back; without one, each row is kept as it is inserted. res counts only rows
        // whose insert did not fail.
        if (transaction) db.beginTransaction();
        int res = 0;
        try {
            for (ContentValues v : values) {
                if (db.insert(table, null, v) != -1) res++;
            }
            if (transaction) db.setTransactionSuccessful();
        } finally {
            if (transaction) db.endTransaction();
        }
        // One notification for the whole batch, and none if no row went in.
        if (res > 0) notifyChange(uri);
        return res;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The selection passes through buildQuery, whose where is used; selectionArgs go
        // unchanged, so that where must keep the placeholders in the same order.
        QueryParams params = buildQuery(uri, selection, null);
        int res = helper.getWritableDatabase().update(params.table, values, params.where, selectionArgs);
        if (res > 0) notifyChange(uri);
        return res;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        QueryParams params = buildQuery(uri, selection, null);
        int res = helper.getWritableDatabase().delete(params.table, params.where, selectionArgs);
        if (res > 0) notifyChange(uri);
        return res;
    }

    private void notifyChange(Uri uri) {
        // Only the exact text "false" silences it; an absent parameter, "true" or any other value
        // notifies.
        if (!"false".equals(uri.getQueryParameter(QUERY_NOTIFY))) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
