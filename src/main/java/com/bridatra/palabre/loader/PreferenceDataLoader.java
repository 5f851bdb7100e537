/*
 * Builds a CategoryFilter from the saved read mode in the default shared preferences, on a
 * background thread. buildPreferenceData turns the stored ordinal into an ArticleState and uses it
 * for both the category list and the unread count, both from FeedUtils. The forceRefresh flag
 * given at construction is passed through to the category load. Every start forces a new load, and
 * stop or reset cancels it.
 */
package com.bridatra.palabre.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;

import com.bridatra.palabre.core.ArticleState;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.data.CategoryFilter;
import com.bridatra.palabre.util.FeedUtils;

public class PreferenceDataLoader extends AsyncTaskLoader<CategoryFilter> {

    private static final String TAG = "i";
    /**
     * Set once in the constructor and passed to FeedUtils.loadCategories on every load.
     */
    private boolean forceRefresh;

    public PreferenceDataLoader(Context context, boolean forceRefresh) {

        super(context);
        this.forceRefresh = forceRefresh;
    }

    public CategoryFilter buildPreferenceData() {
        CategoryFilter filter = new CategoryFilter();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // If no read mode has been saved, ordinal 0 is used.
        ArticleState state = ArticleState.fromOrdinal(pref.getInt(PrefKeys.READ_MODE_KEY, 0));

        filter.setCategories(FeedUtils.loadCategories(getContext(), state, forceRefresh));
        // The unread count uses the same state as the category list, so the two match one read
        // mode.
        filter.setUnreadCount(FeedUtils.countUnread(getContext(), state));

        return filter;
    }

    public void publishResult(CategoryFilter categoryFilter) {
        super.deliverResult(categoryFilter);
    }

    public void discardResult(CategoryFilter categoryFilter) { /* Do nothing */ }

    @Override
    protected void onReset() {
        onStopLoading();
    }

    @Override
    protected void onStartLoading() {
        // Each start forces a rebuild, because no earlier result is kept.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(CategoryFilter data) {
        // Results reach the base loader only through publishResult.
        publishResult(data);
    }

    @Override
    public CategoryFilter loadInBackground() {
        return buildPreferenceData();
    }

    @Override
    public void onCanceled(CategoryFilter data) {
        // Canceled results are ignored.
        discardResult(data);
    }

}
