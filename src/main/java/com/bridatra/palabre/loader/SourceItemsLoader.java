/*
 * Loads the source-category rows for the source of a given article. loadInBackground looks up the
 * article's source_id by row id, closes that lookup cursor, and queries source-category rows whose
 * source id equals the value found. The base CursorLoader handles delivery and cancellation.
 * Starting always forces a load, and stopping cancels it.
 */
package com.bridatra.palabre.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.bridatra.palabre.provider.PalabreContentProvider;
import com.bridatra.palabre.provider.article.ArticleCursor;
import com.bridatra.palabre.provider.article.ArticleSelection;
import com.bridatra.palabre.provider.sourcecategory.SourceCategorySelection;

public class SourceItemsLoader extends CursorLoader {

    /**
     * Used as an article row id: it is matched against the article id column, not a source id.
     */
    private final long sourceId;

    public SourceItemsLoader(Context context, long sourceId) {
        super(context);
        this.sourceId = sourceId;
    }

    @Override
    public void deliverResult(Cursor data) {
        super.deliverResult(data);
    }

    @Override
    public Cursor loadInBackground() {
        // look up the row's source_id first, -1 when the row is missing
        long catalogId = -1;
        ArticleSelection articleSelection = new ArticleSelection();
        articleSelection.whereId(new long[]{sourceId});
        ArticleCursor articleCursor = articleSelection.query(PalabreContentProvider.authority, getContext().getContentResolver(), new String[]{"source_id"});
        // If no article row matches, catalogId stays -1 and the second query filters on source id
        // -1.
        if (articleCursor.getCount() > 0){
            articleCursor.moveToFirst();
            catalogId = articleCursor.getSourceId();
        }
        // Closed here because only the source-category cursor leaves this method.
        articleCursor.close();

        SourceCategorySelection sourceCategorySelection = new SourceCategorySelection();
        sourceCategorySelection.whereSourceId(new long[]{catalogId});
        // The projection is null, so every column of the matching source-category rows is
        // returned.
        return sourceCategorySelection.queryWithAuthority(PalabreContentProvider.authority, getContext().getContentResolver(), null);
    }

    @Override
    public void onCanceled(Cursor data) {
        super.onCanceled(data);
    }

    @Override
    protected void onReset() {
        // Unlike the other cursor loaders here, the base reset runs before any running load is
        // cancelled.
        super.onReset();
        onStopLoading();
    }

    @Override
    protected void onStartLoading() {
        // Every start runs a new query rather than reusing a delivered cursor.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
