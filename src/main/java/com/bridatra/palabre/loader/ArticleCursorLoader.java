package com.bridatra.palabre.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.bridatra.palabre.cursor.ArticleColumns;
import com.bridatra.palabre.cursor.ArticleQueryBuilder;

/**
 * Asynchronously loads a single article by its id.
 */
public class ArticleCursorLoader extends CursorLoader {

    private final long articleId;

    public ArticleCursorLoader(final Context context, long articleId) {
        super(context);
        this.articleId = articleId;
    }

    /**
     * Called when there is new data to deliver to the client.
     */
    @Override
    public void deliverResult(Cursor cursor) {
        // Delegating to CursorLoader keeps its handling of the previously delivered cursor.
        super.deliverResult(cursor);
    }

    @Override
    public Cursor loadInBackground() {

        ArticleQueryBuilder query = new ArticleQueryBuilder();
        // The id goes in as a bound selection argument, not into the SQL text, so only rows with
        // that article id match.
        Cursor cursor = query.queryWithSelection(getContext(), ArticleColumns.contentProjection, "",  "article._id=?", new String[] {String.valueOf(articleId)});

        return cursor;
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(Cursor data) {
        super.onCanceled(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {

        onStopLoading();
        super.onReset();
    }

    /**
     * Handles a request to start the Loader
     */
    @Override
    protected void onStartLoading() {

        // No cursor is cached here, so each start queries again.
        forceLoad();
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {

        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}
