/*
 * Reads a keyword row by column name: its id, term, activated flag and type, the last turned from
 * its stored ordinal back into a KeywordType.
 */
package com.bridatra.palabre.provider.widgets.keyword;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.bridatra.palabre.provider.base.BaseCursor;

/**
 * Cursor wrapper for the keywords table.
 */
public class KeywordCursor extends BaseCursor {
    public KeywordCursor(Cursor cursor) {
        super(cursor);
    }

    public long getId() {
        return getLongByName("_id");
    }

    @Nullable
    public String getKeyword() {
        return getStringByName("term");
    }

    @Nullable
    public Boolean getEnabled() {
        return getBooleanByName("activated");
    }

    @Nullable
    public KeywordType getType() {
        Integer index = getIntByName("type");
        // The stored ordinal indexes values(), so 1 gives NOTIFY; a null column stays null.
        return index == null ? null : KeywordType.values()[index];
    }
}
