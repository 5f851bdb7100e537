/*
 * Exposes the article, category, source and source_category tables through a content provider that
 * maps each URI to the table, FROM clause and WHERE clause used by the base provider. The
 * authority comes from a static field read by reflection at class load, with a fixed fallback
 * name, and the static UriMatcher is filled for that authority before any query. buildQuery
 * matches the URI under the class lock, registers unseen authorities on demand, then builds joins
 * and an id filter according to the match code. Insert, update, delete and query delegate to
 * BaseContentProvider, and createDatabaseHelper hands it the shared PalabreDatabaseHelper.
 */
package com.bridatra.palabre.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;

import com.bridatra.palabre.cursor.ArticleColumns;
import com.bridatra.palabre.provider.base.BaseContentProvider;
import com.bridatra.palabre.provider.category.CategoryColumns;
import com.bridatra.palabre.provider.source.SourceColumns;

public class PalabreContentProvider extends BaseContentProvider {

    static final private String logTag = "a";

    public static String authority = loadAuthority();

    /**
     * Fixed at class load from the initial authority. getContentUri reads the field on each call
     * instead, so the two differ once setAuthority is given another value.
     */
    public static final String contentUri = "content://" + authority;

    /**
     * Shared by every instance. -1 is the code for the root URI and equals UriMatcher.NO_MATCH. It
     * is read and changed only under the class lock, through the static synchronized methods and
     * the synchronized blocks in buildQuery and getType.
     */
    private static UriMatcher uriMatcher = new UriMatcher(-1);

    static {
        // Runs after the field initialisers above, so uriMatcher already exists and authority
        // holds the loaded value when the patterns are registered.
        setAuthority(authority);
    }

    /**
     * Loads the named class through this class's loader and reads its CONTENT_AUTHORITY field as a
     * static value (get with a null receiver), then converts it with toString. A missing class or
     * field, or a field that cannot be accessed, is logged, and the fixed fallback authority is
     * returned.
     */
    public static String loadAuthority() {
        String authorityClass = "com.bridatra.palabre.api.provider.PalabreApiProviderAuthority";
        String fallbackAuthority = "com.bridatra.palabre.provider";
        try {
            Class<?> providerClass = PalabreContentProvider.class.getClassLoader().loadClass(authorityClass);
            Field declaredField = providerClass.getDeclaredField("CONTENT_AUTHORITY");
            String feedAuthority = declaredField.get(null).toString();
            return feedAuthority;
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            Log.e(logTag, e.getMessage(), e);
        }
        return fallbackAuthority;
    }

    public static String buildContentUri(String feedAuthority) {
        String feedContentUri = "content://" + feedAuthority;
        return feedContentUri;
    }

    public static String getContentUri() {
        return "content://" + authority;
    }

    /**
     * Replaces the current authority and adds the nine patterns for it. Earlier registrations stay
     * in the matcher, so URIs with a previous authority still map to the same codes. Codes 0 to 7
     * pair each table's list URI (even) with its single-row URI ending in a numeric id (odd); 100
     * is the ArticleColumns.articleWithSourceView path.
     */
    public static synchronized void setAuthority(String authority) {
        PalabreContentProvider.authority = authority;
        uriMatcher.addURI(PalabreContentProvider.authority, "article", 0);
        uriMatcher.addURI(PalabreContentProvider.authority, "article/#", 1);
        uriMatcher.addURI(PalabreContentProvider.authority, "category", 2);
        uriMatcher.addURI(PalabreContentProvider.authority, "category/#", 3);
        uriMatcher.addURI(PalabreContentProvider.authority, "source", 4);
        uriMatcher.addURI(PalabreContentProvider.authority, "source/#", 5);
        uriMatcher.addURI(PalabreContentProvider.authority, "source_category", 6);
        uriMatcher.addURI(PalabreContentProvider.authority, "source_category/#", 7);
        uriMatcher.addURI(PalabreContentProvider.authority, ArticleColumns.articleWithSourceView, 100);
    }

    /**
     * Adds the same patterns as setAuthority for another authority without changing the current
     * one, so that authority resolves from then on.
     */
    public static synchronized void registerAuthority(String authority) {
        uriMatcher.addURI(authority, "article", 0);
        uriMatcher.addURI(authority, "article/#", 1);
        uriMatcher.addURI(authority, "category", 2);
        uriMatcher.addURI(authority, "category/#", 3);
        uriMatcher.addURI(authority, "source", 4);
        uriMatcher.addURI(authority, "source/#", 5);
        uriMatcher.addURI(authority, "source_category", 6);
        uriMatcher.addURI(authority, "source_category/#", 7);
        uriMatcher.addURI(authority, ArticleColumns.articleWithSourceView, 100);
    }

    /**
     * Translates a URI into QueryParams: the table and id column, the FROM clause with any joins,
     * the fully qualified id column and the WHERE text. The selection is rewritten only for code
     * 100 and for single-row URIs; the projection only decides which joins are added.
     */
    @Override
    protected QueryParams buildQuery(Uri uri, String selection, String[] projection) {
        QueryParams res = new QueryParams();
        int uCode;
        synchronized (PalabreContentProvider.class) {
            uCode = uriMatcher.match(uri);
            // An unmatched URI whose authority differs from the current one gets that authority's
            // patterns registered and is matched again. A path that still fails keeps NO_MATCH and
            // reaches the default case, which throws IllegalArgumentException. Because this runs
            // under the class lock, it cannot interleave with setAuthority or registerAuthority,
            // which lock the same object.
            if (uCode == UriMatcher.NO_MATCH && !uri.getAuthority().equals(authority)) {
                registerAuthority(uri.getAuthority()); // we assume the user used 2 URI with the same path but different authority, support this request
                uCode = uriMatcher.match(uri);
            }
        }

        switch (uCode) {
            case 0:
            case 1:
                res.table = "article";
                res.idColumn = "_id";
                res.from = "article";
                res.qualifiedIdColumn="article._id";
                break;
            case 2:
            case 3:
                res.table = "category";
                res.idColumn = "_id";
                res.from = "category";
                res.qualifiedIdColumn="category._id";
                break;
            case 4:
            case 5:
                res.table = "source";
                res.idColumn = "_id";
                res.from = "source";
                res.qualifiedIdColumn="source._id";
                break;
            case 6:
            case 7:
                res.table = "source_category";
                res.idColumn = "_id";
                res.from = "source_category";
                // The source and category tables are joined under aliases only when the projection
                // asks for their columns. LEFT OUTER keeps link rows whose source or category row
                // is missing.
                if (SourceColumns.hasColumns(projection))
                    res.from += " LEFT OUTER JOIN source AS source_category__source ON source_category.source_id=source_category__source._id";
                if (CategoryColumns.hasColumns(projection))
                    res.from += " LEFT OUTER JOIN category AS source_category__category ON source_category.category_id=source_category__category._id";
                res.qualifiedIdColumn="source_category._id";
                break;
            // Pairs each article with its source: FROM lists both tables, and the condition
            // article.source_id=source._id is appended to the WHERE text below.
            case 100:
                res.table = "article";
                res.idColumn = "_id";
                res.from = "article";
                res.from += ", source";

                if (selection == null)
                    selection = "";
                // The caller's selection is wrapped in parentheses before AND so its own OR terms
                // stay grouped: "read=0 OR saved=1" becomes "(read=0 OR saved=1) AND
                // article.source_id=source._id". A null or empty selection ends up as the join
                // condition alone.
                if (!TextUtils.isEmpty(selection))
                    selection = "(" + selection + ") AND ";

                // source_category is joined when the projection has category columns or the
                // selection text contains "category" anywhere. Each link row yields one result
                // row, so an article whose source sits in two categories appears twice unless the
                // selection narrows it to one.
                if (CategoryColumns.hasColumns(projection) || selection.contains("category"))
                    res.from += " JOIN source_category ON source_category.source_id=source._id";
                selection += "article.source_id=source._id";

                Log.d(logTag, "Selection: " + selection);

                res.qualifiedIdColumn="article._id";
                break;
            default:
                throw new IllegalArgumentException("The uri '" + uri + "' is not supported by this ContentProvider");
        }
        String rowId = null;
        // Odd codes are single-row URIs. Their last segment, digits only because of the # pattern,
        // becomes an id filter ANDed with any selection: "article/42" with "read=0" gives
        // "article._id=42 and (read=0)".
        switch (uCode) {
            case 1:
            case 3:
            case 5:
            case 7:
                rowId = uri.getLastPathSegment();
                break;
            default:
                break;
        }
        if (rowId != null) {
            if (selection != null) {
                res.where = res.table + "." + res.idColumn + "=" + rowId + " and (" + selection + ")";
            } else {
                res.where = res.table + "." + res.idColumn + "=" + rowId;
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

    /**
     * Every provider instance shares the singleton helper for palabre.db.
     */
    @Override
    protected SQLiteOpenHelper createDatabaseHelper() {
        return PalabreDatabaseHelper.getInstance(getContext());
    }

    @Override
    protected boolean shouldUseTransactions() {
        return false;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        return super.delete(uri, where, selectionArgs);
    }

    /**
     * Matches without the unseen-authority registration that buildQuery performs. A URI whose
     * authority no query has registered yet therefore returns null, as does any unknown path. Code
     * 100 reports the article list type.
     */
    @Override
    public String getType(Uri uri) {
        int uCode;
        synchronized (PalabreContentProvider.class) {
            uCode = uriMatcher.match(uri);
        }

        switch (uCode) {
            case 0:
                return "vnd.android.cursor.dir/article";
            case 1:
                return "vnd.android.cursor.item/article";
            case 2:
                return "vnd.android.cursor.dir/category";
            case 3:
                return "vnd.android.cursor.item/category";
            case 4:
                return "vnd.android.cursor.dir/source";
            case 5:
                return "vnd.android.cursor.item/source";
            case 6:
                return "vnd.android.cursor.dir/source_category";
            case 7:
                return "vnd.android.cursor.item/source_category";
            case 100:
                return "vnd.android.cursor.dir/article";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return super.insert(uri, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return super.update(uri, values, selection, selectionArgs);
    }

}
