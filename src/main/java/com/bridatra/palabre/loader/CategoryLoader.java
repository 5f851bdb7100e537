package com.bridatra.palabre.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.provider.category.CategoryColumns;
import com.bridatra.palabre.provider.category.CategoryCursor;
import com.bridatra.palabre.provider.category.CategorySelection;

import java.util.ArrayList;
import java.util.List;

/**
 * Asynchronously loads the categories of the current provider, in their display order.
 */
public class CategoryLoader extends AsyncTaskLoader<List<Category2>> {

    /**
     * Categories come from the content provider of whichever backend is the default when the load
     * runs, so the list follows that setting.
     */
    public CategoryLoader(final Context context) {
        super(context);
    }

    public List<Category2> loadCategories() {
        List<Category2> result = new ArrayList<>();
        String authority = PalabreApplication.isFeedlyDefault() ? "com.bridatra.palabre.provider.feedly" : "com.bridatra.palabre.provider.rss";
        final CategorySelection category = new CategorySelection();
        // Only id, title and feedly id are fetched, sorted by order_index ascending; the returned
        // list keeps that order.
        final CategoryCursor c = new CategoryCursor(getContext().getContentResolver().query(CategoryColumns.getContentUri(authority),
                new String[] {
                        "_id",
                        "category__title",
                        "category__feedly_id",
                },
                category.getSelection(), category.getSelectionArgs(), "order_index ASC"));
        while (c.moveToNext()) {
            Category2 r = new Category2();
            r.id = c.getId();
            r.name = c.getTitle();
            r.slug = c.getFeedlyId();
            result.add(r);
        }
        c.close();

        return result;
    }

    /**
     * Called when there is new data to deliver to the client.
     */
    public void deliverList(List<Category2> data) {
        super.deliverResult(data);
    }

    /**
     * Handles a request to cancel a load.
     */
    public void handleCanceled(List<Category2> data) {
    }

    @Override
    public void deliverResult(final List<Category2> data) {
        deliverList(data);
    }

    @Override
    public List<Category2> loadInBackground() {
        return loadCategories();
    }

    @Override
    public void onCanceled(final List<Category2> data) {
        handleCanceled(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Reset only cancels a running load, because this loader keeps no data of its own to
        // release.
        onStopLoading();
    }

    /**
     * Handles a request to start the Loader
     */
    @Override
    protected void onStartLoading() {

        // No result is cached, so every start runs the query again.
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
