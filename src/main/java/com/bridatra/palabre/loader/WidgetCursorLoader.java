/*
 * Loads widget keyword rows from the keyword content URI, ordered by type descending and
 * optionally limited to one KeywordType. The filter is fixed at construction, and each start
 * forces a new query that the base CursorLoader delivers. Stopping cancels the load, and reset
 * cancels before the base reset runs.
 */
package com.bridatra.palabre.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.bridatra.palabre.provider.widgets.keyword.KeywordCursor;
import com.bridatra.palabre.provider.widgets.keyword.KeywordQuery;
import com.bridatra.palabre.provider.widgets.keyword.KeywordType;
import com.bridatra.palabre.provider.widgets.keyword.KeywordUris;

public class WidgetCursorLoader extends CursorLoader {

    /**
     * A null value means no type restriction.
     */
    private final KeywordType filter;

    public WidgetCursorLoader(Context context, KeywordType keywordType) {
        super(context);
        filter = keywordType;
    }

    @Override
    public KeywordCursor loadInBackground() {
        KeywordQuery keywordQuery = new KeywordQuery();
        // Without a filter the query returns keywords of every type.
        if (filter != null)
            keywordQuery.setType(filter);

        // Rows are ordered by type descending, so keywords of one type stay grouped.
        return keywordQuery.query(getContext().getContentResolver(), KeywordUris.CONTENT_URI, "type DESC");
    }

    @Override
    public void deliverResult(Cursor data) {
        super.deliverResult(data);
    }

    @Override
    public void onCanceled(Cursor data) {
        super.onCanceled(data);
    }

    @Override
    protected void onReset() {
        // Cancels any running query before the base reset releases the current cursor.
        onStopLoading();
        super.onReset();
    }

    @Override
    protected void onStartLoading() {
        // Each start reloads instead of reusing the last cursor.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
