/*
 * Loads one article row by id in the background with the full projection, through
 * ArticleQueryBuilder.queryById under PalabreContentProvider.authority, using the framework
 * AsyncTaskLoader. Every start forces a new query, and stop and reset cancel the running one. The
 * cursor of a cancelled load is closed.
 */
package com.bridatra.palabre.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.bridatra.palabre.cursor.ArticleColumns;
import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.cursor.ArticleQueryBuilder;
import com.bridatra.palabre.provider.PalabreContentProvider;

/**
 * Asynchronously loads a single article by its id.
 */
public class ArticleLoader extends AsyncTaskLoader<ArticleCursor> {

    private static final String TAG = "d";
    private long articleId;

    public ArticleLoader(final Context context, long articleId) {
        super(context);
        this.articleId = articleId;
    }

    public ArticleCursor loadArticle() {
        final ArticleQueryBuilder article = new ArticleQueryBuilder();
        ArticleCursor c = article.queryById(PalabreContentProvider.authority, getContext(), ArticleColumns.fullProjection, articleId);

        return c;
    }

    public void deliverArticle(ArticleCursor cursor) {
        super.deliverResult(cursor);
    }

    /**
     * Tolerates null and already closed cursors. It is called only for results of cancelled loads,
     * since a delivered cursor belongs to the client.
     */
    public void handleCanceledArticle(ArticleCursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public void deliverResult(final ArticleCursor cursor) {
        deliverArticle(cursor);
    }

    @Override
    public ArticleCursor loadInBackground() {
        return loadArticle();
    }

    @Override
    public void onCanceled(final ArticleCursor cursor) {
        handleCanceledArticle(cursor);
    }

    @Override
    protected void onReset() {
        onStopLoading();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
