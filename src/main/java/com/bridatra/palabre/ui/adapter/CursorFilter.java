/*
 * Bridges android.widget.Filter to a cursor-backed adapter through CursorFilterCallbacks.
 * performFiltering asks the callbacks for a cursor that matches the constraint. publishResults
 * hands a new, different cursor back through changeCursor, and leaves the current one in place
 * when the query yields null.
 */
package com.bridatra.palabre.ui.adapter;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {
    CursorFilterCallbacks cursorSource;

    CursorFilter(CursorFilterCallbacks s) {
        cursorSource = s;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return cursorSource.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Filter runs this on its worker thread, so runQuery may block; a null cursor becomes an
        // empty result with count 0.
        Cursor cursor = cursorSource.runQuery(constraint);
        FilterResults results = new FilterResults();

        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = cursorSource.getCursor();

        // Skipping null keeps the current rows when a query fails, and skipping the same cursor
        // avoids a swap that would change nothing.
        if (results.values != null && results.values != oldCursor) {
            cursorSource.changeCursor((Cursor) results.values);
        }
    }

    interface CursorFilterCallbacks {

        public CharSequence convertToString(Cursor cursor);

        public Cursor runQuery(CharSequence constraint);

        public Cursor getCursor();

        public void changeCursor(Cursor cursor);
    }
}
