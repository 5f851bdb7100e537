/*
 * Serves the keywords and widget tables from WidgetsDatabase through the generic
 * BaseContentProvider, mapping each incoming URI to a table and an optional row id. A static
 * UriMatcher, filled for the default authority when the class loads, resolves list URIs (codes 0
 * and 2) and single-row URIs that end in a numeric id (codes 1 and 3). buildQuery turns the match
 * into the QueryParams the base class uses, and it registers URIs under an authority it has not
 * seen yet as they arrive. The insert, update, delete, query and bulkInsert overrides only forward
 * to the base class.
 */
package com.bridatra.palabre.provider.widgets;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bridatra.palabre.provider.base.BaseContentProvider;

public class WidgetsProvider extends BaseContentProvider {

    private static final String TAG = "WidgetsProvider";

    /**
     * This field can change through setAuthority. CONTENT_URI is computed once at class load and
     * keeps the first value, while getContentUri reads the current one.
     */
    public static String authority = "com.bridatra.palabre.provider.widgets";
    public static final String CONTENT_URI = "content://" + authority;

    /**
     * Every instance and every authority share this matcher; each read and write of it happens
     * under the WidgetsProvider class lock.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        setAuthority(authority);
    }

    public static String getContentUri(){
        return "content://"+authority;
    }

    /**
     * Switches the default authority and adds its four patterns to the matcher. Patterns from
     * earlier authorities stay registered, so their URIs still match.
     */
    public static synchronized void setAuthority(String authority){
        WidgetsProvider.authority = authority;
        final int keywords_list = 0;
        final int keywords_id = 1;
        final int widget_list = 2;
        final int widget_id = 3;

        uriMatcher.addURI(WidgetsProvider.authority, "keywords", keywords_list);
        uriMatcher.addURI(WidgetsProvider.authority, "keywords/#", keywords_id);
        uriMatcher.addURI(WidgetsProvider.authority, "widget", widget_list);
        uriMatcher.addURI(WidgetsProvider.authority, "widget/#", widget_id);
    }


    /**
     * Adds the same four patterns for one more authority without changing the default. The codes
     * must stay equal to those used in setAuthority, buildQuery and getType.
     */
    public static synchronized void registerAuthority(String authority){
        final int keywords_list = 0;
        final int keywords_id = 1;
        final int widget_list = 2;
        final int widget_id = 3;

        uriMatcher.addURI(authority, "keywords", keywords_list);
        uriMatcher.addURI(authority, "keywords/#", keywords_id);
        uriMatcher.addURI(authority, "widget", widget_list);
        uriMatcher.addURI(authority, "widget/#", widget_id);
    }

    @Override
    protected SQLiteOpenHelper createDatabaseHelper() {
        return WidgetsDatabase.getInstance(getContext());
    }

    @Override
    protected boolean shouldUseTransactions() {
        return false;
    }

    @Override
    protected QueryParams buildQuery(Uri uri, String selection, String[] selectionArgs) {
        final QueryParams res = new QueryParams();
        final String id;
        int match;
        // Matching and registration happen under one lock, so two threads cannot add the same
        // authority at once, and none can read the matcher while another fills it.
        synchronized (WidgetsProvider.class) {
            match = uriMatcher.match(uri);
            // Unknown authority: register it and try to match again
            if (match == UriMatcher.NO_MATCH && !uri.getAuthority().equals(authority)) {
                registerAuthority(uri.getAuthority());
                match = uriMatcher.match(uri);
            }
        }
        switch (match) {
            case 0:
            case 1: {
                res.table = "keywords";
                res.idColumn = "_id";
                res.from = "keywords";
                res.qualifiedIdColumn = "keywords._id";
            }
            break;
            case 2:
            case 3: {
                res.table = "widget";
                res.idColumn = "_id";
                res.from = "widget";
                res.qualifiedIdColumn = "widget._id";
            }
            break;
            // Unknown paths land here, including paths under an authority that was just
            // registered, since registration adds only the keywords and widget patterns.
            default:
                throw new IllegalArgumentException("The uri '" + uri + "' is not supported by this ContentProvider");
        }
        switch (match) {
            case 1:
            case 3:
                // For a single-row URI such as widget/12, the last segment 12 is the id; the #
                // pattern ensures it is numeric.
                id = uri.getLastPathSegment();
                break;
            default:
                id = null;
        }
        // A row id is combined with any caller selection: widget/12 with selection type=1 gives
        // widget._id=12 and (type=1). Without an id, the selection passes through unchanged, even
        // when it is null.
        if (null != id) {
            if(selection !=null) {
                res.where = res.table + "."
                        + res.idColumn + "=" + id
                        + " and (" + selection + ")";
            } else{
                res.where = res.table + "."
                        + res.idColumn + "=" + id;
            }
        } else {
            res.where = selection;
        }

        return res;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        return super.bulkInsert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return super.delete(uri, selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return super.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Unlike buildQuery, getType does not register unseen authorities, so a URI under an
        // authority that buildQuery has not handled yet gets null.
        int match;
        synchronized (WidgetsProvider.class) {
            match = uriMatcher.match(uri);
        }
        switch (match) {
            case 0:
                return "vnd.android.cursor.dir/keywords";
            case 1:
                return "vnd.android.cursor.item/keywords";
            case 2:
                return "vnd.android.cursor.dir/widget";
            case 3:
                return "vnd.android.cursor.item/widget";
        }
        return null;
    }

}
