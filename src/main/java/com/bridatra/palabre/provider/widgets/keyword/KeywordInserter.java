/*
 * Fills the inherited values with a keyword's term, activated flag and type ordinal, then inserts
 * them as one row at the keywords URI.
 */
package com.bridatra.palabre.provider.widgets.keyword;

import android.content.ContentResolver;
import android.net.Uri;

import com.bridatra.palabre.provider.base.BaseInsertBuilder;

/**
 * Values for one new row of the keywords table.
 */
public class KeywordInserter extends BaseInsertBuilder {
    /**
     * The account is ignored: keywords have one URI.
     */
    @Override
    public Uri getContentUri(String account) {
        return KeywordUris.CONTENT_URI;
    }

    public Uri insert(ContentResolver contentResolver) {
        return contentResolver.insert(KeywordUris.CONTENT_URI, values);
    }

    public KeywordInserter putKeyword(String keyword) {
        values.put("term", keyword);
        return this;
    }

    public KeywordInserter putEnabled(boolean enabled) {
        values.put("activated", enabled);
        return this;
    }

    public KeywordInserter putKeywordType(KeywordType type) {
        // Stored as the ordinal, so MUTE is 0 and NOTIFY 1, matching what KeywordCursor reads
        // back.
        values.put("type", type.ordinal());
        return this;
    }
}
