/*
 * Builds a selection with the inherited helpers, setType adding a condition on the type column,
 * then runs it at the keywords URI and wraps the result in a KeywordCursor.
 */
package com.bridatra.palabre.provider.widgets.keyword;

import android.content.ContentResolver;
import android.net.Uri;

import com.bridatra.palabre.provider.base.BaseSelection;

/**
 * Selection over the keywords table; without a type it selects every keyword.
 */
public class KeywordQuery extends BaseSelection<KeywordQuery> {
    @Override
    protected Uri getContentUri() {
        return KeywordUris.CONTENT_URI;
    }

    /**
     * The account is ignored, as in the inserter.
     */
    @Override
    protected Uri getContentUri(String account) {
        return KeywordUris.CONTENT_URI;
    }

    public KeywordQuery setType(KeywordType type) {
        whereIn("type", new Object[]{type});
        return this;
    }

    public KeywordCursor query(ContentResolver contentResolver) {
        // No sort order is passed, so rows come in whatever order the database returns.
        return query(contentResolver, getContentUri(), null);
    }

    public KeywordCursor query(ContentResolver contentResolver, Uri uri, String sortOrder) {
        return new KeywordCursor(contentResolver.query(uri, null, getSelection(), getSelectionArgs(), sortOrder));
    }
}
