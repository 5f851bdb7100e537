/*
 * Builds filters over the source_category URI and runs them through a ContentResolver, wrapping
 * each resulting Cursor in a SourceCategoryCursor. Each where method adds one condition through
 * the inherited whereIn and returns this, so filters chain before a query call. The query methods
 * then send the collected getSelection and getSelectionArgs together with a URI: the default one
 * from buildUri, or one for a given authority from buildUriFor.
 */
package com.bridatra.palabre.provider.sourcecategory;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.bridatra.palabre.provider.PalabreContentProvider;
import com.bridatra.palabre.provider.base.BaseSelection;

public class SourceCategorySelection extends BaseSelection<SourceCategorySelection> {
    @Override
    protected Uri getContentUri() {
        return Uri.parse(PalabreContentProvider.getContentUri() + "/source_category");
    }

    @Override
    protected Uri getContentUri(String authority) {
        return Uri.parse(PalabreContentProvider.buildContentUri(authority) + "/source_category");
    }

    /**
     * A null projection asks for every column, and a null sortOrder leaves ordering to the
     * provider.
     */
    public SourceCategoryCursor query(ContentResolver contentResolver) {
        return query(contentResolver, null, null);
    }

    public SourceCategoryCursor query(ContentResolver contentResolver, String[] projection) {
        return query(contentResolver, projection, null);
    }

    public SourceCategoryCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        Cursor cursor = contentResolver.query(buildUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
        // ContentResolver.query can return null, for example when no provider answers for the URI;
        // that null is handed back unwrapped, so callers must check for it.
        if (cursor == null) {
            return null;
        }
        return new SourceCategoryCursor(cursor);
    }

    /**
     * Same as query, but it targets the source_category URI under the given authority and sends no
     * sort order.
     */
    public SourceCategoryCursor queryWithAuthority(String authority, ContentResolver contentResolver, String[] projection) {
        return queryWithAuthority(authority, contentResolver, projection, null);
    }

    public SourceCategoryCursor queryWithAuthority(String authority, ContentResolver contentResolver, String[] projection, String sortOrder) {
        Cursor cursor = contentResolver.query(buildUriFor(authority), projection, getSelection(), getSelectionArgs(), sortOrder);
        if (cursor == null) {
            return null;
        }
        return new SourceCategoryCursor(cursor);
    }

    /**
     * Filter results by the source notification flag.
     */
    public SourceCategorySelection whereSourceNotification(boolean max) {
        whereIn("source_notification", toBooleanArgs(max));
        return this;
    }

    /**
     * Filter results by source id.
     *
     * @param _id The _id
     */
    public SourceCategorySelection whereSourceId(long... _id) {
        // Several ids, such as whereSourceId(3, 7), become one condition on source_id, built by
        // whereIn from the ids after toObjectArray converts them.
        whereIn("source_id", toObjectArray(_id));
        return this;
    }

    /**
     * Filter results by the category notification flag.
     */
    public SourceCategorySelection whereCategoryNotification(boolean max) {
        whereIn("category_notification", toBooleanArgs(max));
        return this;
    }

    /**
     * Filter results by category id.
     *
     * @param _id The _id
     */
    public SourceCategorySelection whereCategoryId(long... _id) {
        whereIn("category_id", toObjectArray(_id));
        return this;
    }

}
