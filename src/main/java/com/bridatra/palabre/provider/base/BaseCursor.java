/*
 * Adds typed, by-name column readers on top of a wrapped cursor for the per-table cursor
 * subclasses. Each reader looks up the column's index, caching it per name. It then returns null
 * if the current row's value is SQL NULL, and otherwise converts the value. Booleans are read as
 * non-zero integers, and dates as epoch milliseconds.
 */
package com.bridatra.palabre.provider.base;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Date;
import java.util.HashMap;

public abstract class BaseCursor extends CursorWrapper {
    /**
     * Maps each column name to its index. It is filled lazily by getColumnIndexCached and belongs
     * to this wrapper only.
     */
    private final HashMap<String, Integer> columnIndexCache;

    public BaseCursor(Cursor cursor) {
        super(cursor);
        // Sized so that every column fits before the map resizes. For example, 15 columns give a
        // requested capacity of 20, which HashMap rounds up to 32.
        columnIndexCache = new HashMap<String, Integer>(4 * cursor.getColumnCount() / 3, 0.75f);
    }

    protected int getColumnIndexCached(String columnName) {
        Integer index = columnIndexCache.get(columnName);
        if (index == null) {
            // Throws IllegalArgumentException when the column is missing. Nothing is cached in
            // that case, so every later call looks it up again.
            index = getColumnIndexOrThrow(columnName);
            columnIndexCache.put(columnName, index);
        }
        return index;
    }

    /**
     * Return String value
     */
    public String getStringByName(String columnName) {
        int index = getColumnIndexCached(columnName);
        if (isNull(index)) return null;
        return getString(index);
    }

    /**
     * Return Integer value
     */
    public Integer getIntByName(String columnName) {
        int index = getColumnIndexCached(columnName);
        if (isNull(index)) return null;
        return getInt(index);
    }

    /**
     * Return Long value
     */
    public Long getLongByName(String columnName) {
        int index = getColumnIndexCached(columnName);
        if (isNull(index)) return null;
        return getLong(index);
    }

    /**
     * Return Boolean value
     */
    public Boolean getBooleanByName(String columnName) {
        int index = getColumnIndexCached(columnName);
        if (isNull(index)) return null;
        // Any non-zero integer reads as true, e.g. 2 or -1.
        return getInt(index) != 0;
    }

    /**
     * Return Date value
     */
    public Date getDateByName(String columnName) {
        int index = getColumnIndexCached(columnName);
        if (isNull(index)) return null;
        return new Date(getLong(index));
    }
}
