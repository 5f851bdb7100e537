/*
 * Counts finished refresh steps down on the service and, when the count reaches zero, finishes the
 * refresh and clears the search history.
 */
package com.bridatra.palabre.service;

import android.content.Context;

import com.bridatra.palabre.util.SearchHistory;

class RefreshProgressCounter implements ProgressListener {
    final RefreshService service;
    final Context context;

    RefreshProgressCounter(final RefreshService refreshService, final Context context) {
        this.service = refreshService;
        this.context = context;
    }

    @Override
    public void onEntryProcessed() {
        // no operation
    }

    @Override
    public void onEntriesProcessed(final int count) {
        // The count argument is ignored; each call counts as one finished task.
        --service.pendingTasks;
        // Exactly equal to zero, so extra calls after the count has passed zero never finish the
        // refresh again.
        if (service.pendingTasks == 0) {
            service.finishRefresh(context);
            SearchHistory.clearHistory(context);
        }
    }
}
