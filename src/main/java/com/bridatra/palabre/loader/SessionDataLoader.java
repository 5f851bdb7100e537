/*
 * Builds a CategoryFilter from the repository carried by the sticky RepositoryHolder event on the
 * default EventBus, together with the saved read mode. buildSessionData returns null when no such
 * event has been posted. Otherwise it applies unread counts to the repository's categories, sets
 * the total unread count, and marks the filter modified. That null or filled filter is what
 * loadInBackground delivers. Starting forces a load, and stop or reset cancels it.
 */
package com.bridatra.palabre.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;

import com.bridatra.palabre.core.ArticleState;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.event.RepositoryHolder;
import com.bridatra.palabre.data.CategoryFilter;
import com.bridatra.palabre.util.FeedUtils;

import org.greenrobot.eventbus.EventBus;

public class SessionDataLoader extends AsyncTaskLoader<CategoryFilter> {

    private static final String TAG = "h";

    /**
     * Passed to FeedUtils.applyUnreadCounts on every load.
     */
    private boolean forceRefresh;

    public SessionDataLoader(Context context, boolean forceRefresh) {
        super(context);
        this.forceRefresh = forceRefresh;
    }

    public CategoryFilter buildSessionData() {

        // A sticky event stays available after posting, so this finds the last RepositoryHolder
        // posted before the load ran.
        RepositoryHolder holder = EventBus.getDefault().getStickyEvent(RepositoryHolder.class);

        if (holder == null) {
            // With no holder the loader delivers null rather than an empty filter, so receivers
            // must handle null.
            return null;
        }

        CategoryFilter categoryFilter = new CategoryFilter();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Ordinal 0 is used when no read mode has been stored.
        ArticleState currentArticleState = ArticleState.fromOrdinal(preferences.getInt(PrefKeys.READ_MODE_KEY, 0));

        categoryFilter.setCategories(FeedUtils.applyUnreadCounts(getContext(), currentArticleState, forceRefresh, holder.getRepository()));
        categoryFilter.setUnreadCount(FeedUtils.countUnread(getContext(), currentArticleState));
        // Marks the filter as modified; the preference-based loader does not set this flag.
        categoryFilter.setModified(true);

        return categoryFilter;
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
        // No result is cached, so each start rebuilds the filter from the current sticky event.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(CategoryFilter data) {
        publishResult(data);
    }

    @Override
    public CategoryFilter loadInBackground() {
        return buildSessionData();
    }

    @Override
    public void onCanceled(CategoryFilter data) {
        // Canceled results are not cleaned up.
        discardResult(data);
    }
}
