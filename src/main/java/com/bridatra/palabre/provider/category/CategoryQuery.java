package com.bridatra.palabre.provider.category;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.bridatra.palabre.provider.ProviderContract;
import com.bridatra.palabre.provider.base.BaseQuery;

/**
 * Accumulates a selection over categories and runs it against a content provider, wrapping each
 * result in a CategoryCursor.
 */
public class CategoryQuery extends BaseQuery<CategoryQuery> {

    @Override
    protected Uri getUri() {
        return Uri.parse(ProviderContract.baseContentUri() + "/category");
    }

    @Override
    protected Uri getUri(String s) {
        // Per-source variant: the same category path under the content URI that ProviderContract
        // gives for source.
        return Uri.parse(ProviderContract.contentUriFor(s) + "/category");
    }


    /**
     * Query the given content provider cursor using the default basic selection
     *
     * @return a cursor over the matching items, or null
     */
    public CategoryCursor query(String source, ContentResolver contentResolver, String[] projection, String order) {
        final Cursor cursor = contentResolver.query(queryUri(source), projection, getSelection(), getSelectionArgs(), order);
        // A null from the resolver is passed on as null rather than wrapped, so callers must check
        // for it.
        if (cursor == null) {
            return null;
        }
        return new CategoryCursor(cursor);
    }


    /**
     * Query the given content provider cursor using the default basic selection
     *
     * @return a cursor over the matching items, or null
     */
    public CategoryCursor query(ContentResolver contentResolver, String[] projection, String order) {
        final Cursor cursor = contentResolver.query(queryUri(), projection, getSelection(), getSelectionArgs(), order);
        if (cursor == null) {
            return null;
        }
        return new CategoryCursor(cursor);
    }


    /**
     * Query the given content provider cursor using the default basic selection with default sort order
     *
     * @return a cursor over the matching items, or null
     */
    public CategoryCursor query(ContentResolver contentResolver, String[] projection) {
        // A null order leaves sorting to the provider.
        return query(contentResolver, projection, null);
    }


    /**
     * Query the given content provider cursor using the default basic selection with default sort order
     *
     * @return a cursor over the matching items, or null
     */
    public CategoryCursor query(String source, ContentResolver contentResolver, String[] projection) {
        return query(source, contentResolver, projection, null);
    }


    /**
     * selects category._id
     */
    public CategoryQuery whereId(long... ids) {
        // The primitive ids are boxed so they go through the same addEquals path as the string
        // filters.
        addEquals("category._id", toObjectArray(ids));
        return this;
    }


    /**
     * selects category.title
     */
    public CategoryQuery whereTitle(String... title) {
        addEquals("category__title", title);
        return this;
    }


    /**
     * selects category.feedly_id
     */
    public CategoryQuery whereFeedlyId(String... feedlyId) {
        addEquals("category__feedly_id", feedlyId);
        return this;
    }


    /**
     * selects category.notification
     */
    public CategoryQuery whereNotified(boolean notification) {
        addEquals("category_notification", booleanArgs(notification));
        return this;
    }


}
