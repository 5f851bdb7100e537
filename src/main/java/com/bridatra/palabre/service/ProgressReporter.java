/*
 * Turns entry-by-entry storing of Feedly entries into progress updates. Each call adds to the
 * service's shared processed count and reports 20 + processed * 78 / total for the Feedly account,
 * so progress moves from 20 toward 98.
 */
package com.bridatra.palabre.service;

import com.bridatra.palabre.extension.AccountType;

class ProgressReporter implements ProgressListener {
    final FeedlyResultTask parent;

    ProgressReporter(final FeedlyResultTask parent) {
        this.parent = parent;
    }

    @Override
    public void onEntryProcessed() {
        ++parent.callback.service.processedCount;

        // Example: 50 processed of 100 total gives 20 + 39 = 59.
        int progress = (int) (20 + (float) (parent.callback.service.processedCount * 78) /
                parent.callback.totalTasks);

        parent.callback.service.updateProgress(AccountType.FEEDLY, RefreshState.PROGRESS, progress);
    }

    @Override
    public void onEntriesProcessed(int count) {
        parent.callback.service.processedCount += count;

        // Same mapping as for a single entry, after adding the whole count at once.
        int progress = (int) (20 + (float) (parent.callback.service.processedCount * 78) /
                parent.callback.totalTasks);

        parent.callback.service.updateProgress(AccountType.FEEDLY, RefreshState.PROGRESS, progress);
    }
}
