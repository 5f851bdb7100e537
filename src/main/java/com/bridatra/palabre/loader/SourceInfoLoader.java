/*
 * Loads a cursor of articles related to a given article row. loadInBackground first looks up that
 * article's source_id, then passes it with the row id to ArticleQueryBuilder.queryRelated using
 * the detail projection. The cursor handling of the base CursorLoader is kept, while starting
 * always forces a reload and stopping cancels it.
 */
package com.bridatra.palabre.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.bridatra.palabre.cursor.ArticleQueryBuilder;
import com.bridatra.palabre.cursor.ArticleColumns;
import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.provider.PalabreContentProvider;
import com.bridatra.palabre.provider.article.ArticleSelection;

public class SourceInfoLoader extends CursorLoader {

    /**
     * Matched against the article id column, not the source id, in the lookup below.
     */
    private final long sourceId;

    public SourceInfoLoader(Context context, long sourceId) {
        super(context);
        this.sourceId = sourceId;
    }

    @Override
    public ArticleCursor loadInBackground() {
        // look up the row's source_id first, -1 when the row is missing
        long catalogId = -1;
        ArticleSelection articleSelection = new ArticleSelection();
        // Filters on a single id, so the lookup returns at most the rows with that id.
        articleSelection.whereId(new long[]{sourceId});
        // Only the source_id column is requested, because that is all the lookup needs.
        com.bridatra.palabre.provider.article.ArticleCursor articleCursor = articleSelection.query(PalabreContentProvider.authority, getContext().getContentResolver(), new String[]{"source_id"});
        // When no article has this id, catalogId stays -1 and is still passed to queryRelated.
        if (articleCursor.getCount() > 0){
            articleCursor.moveToFirst();
            catalogId = articleCursor.getSourceId();
        }
        // The lookup cursor is closed before the second query; only the related-articles cursor is
        // returned.
        articleCursor.close();

        ArticleQueryBuilder queryBuilder = new ArticleQueryBuilder();
        // The returned ArticleCursor fits the Cursor result type of CursorLoader.
        return queryBuilder.queryRelated(PalabreContentProvider.authority, getContext(), ArticleColumns.detailProjection, catalogId, sourceId);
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
        // The load is cancelled before the base reset releases the cursor it holds.
        onStopLoading();
        super.onReset();
    }

    @Override
    protected void onStartLoading() {
        // Forces a reload on every start instead of reusing a delivered cursor.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
