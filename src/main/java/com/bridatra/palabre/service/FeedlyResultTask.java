/*
 * Finishes one Feedly chunk on a worker thread. It stores the entries through the service,
 * reporting each through a ProgressReporter, and then decrements the service's remaining-task
 * count while locking the service. The thread that brings the count to zero sets progress to 98
 * and calls onTasksComplete.
 */
package com.bridatra.palabre.service;

import com.bridatra.palabre.extension.AccountType;
import com.bridatra.palabre.util.AppLog;

import java.util.List;

class FeedlyResultTask implements Runnable {
    final FeedlyCallback callback;
    final List entries;

    FeedlyResultTask(final FeedlyCallback callback, final List entries) {
        this.callback = callback;
        this.entries = entries;
    }

    @Override
    public void run() {
        // Null or empty entries skip insertion, but the chunk still counts as finished below.
        if (entries != null && entries.size() != 0) {
            callback.service.insertEntries(callback.context, entries,
                    new ProgressReporter(this));
        }

        final boolean allDone;
        // Locking the service makes concurrent chunk threads decrement in turn, so exactly one of
        // them reads zero.
        synchronized (callback.service) {
            --callback.service.remainingTasks;
            if (AppLog.isLoggingReady()) {
                AppLog.info(RefreshService.TAG, "One task finished, "
                        + callback.service.remainingTasks +
                        " remaining");
            }
            allDone = callback.service.remainingTasks == 0;
        }
        // Checked outside the lock, on the value captured inside it, so completion runs once
        // without holding the service lock.
        if (allDone) {
            if (AppLog.isLoggingReady()) {
                AppLog.info(RefreshService.TAG, "All tasks finished");
            }

            callback.service.updateProgress(AccountType.FEEDLY, RefreshState.PROGRESS, 98);
            callback.service.onTasksComplete(callback.context);
        }
    }
}
