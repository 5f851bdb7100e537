/*
 * Handles the Retrofit result for one chunk of Feedly entries, the list at taskIndex in tasks. A
 * null success body or a failure makes it issue the same fetch again with itself as callback, for
 * at most three retries. A fetch that throws ApiException before sending counts as a used retry
 * and the handler recurses. When entries arrive, or retries run out, a FeedlyResultTask on a new
 * thread takes the entries, or null after a final failure. A final failure first adds the chunk's
 * size to the service's processed count and reports the new progress.
 */
package com.bridatra.palabre.service;

import android.content.Context;

import com.bridatra.palabre.core.error.ApiException;
import com.bridatra.palabre.core.feedly.FeedlyApi;
import com.bridatra.palabre.core.feedly.data.FeedlyEntry;
import com.bridatra.palabre.extension.AccountType;
import com.bridatra.palabre.util.AppLog;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class FeedlyCallback implements Callback {

    final RefreshService service;
    final List tasks;
    final int taskIndex;
    final Context context;
    final int totalTasks;
    /**
     * Counts the fetches issued again for this chunk; it starts at 0 and the checks allow three at
     * most.
     */
    public int retryCount;

    FeedlyCallback(final RefreshService service, final List tasks, final int taskIndex,
                   final Context context, final int totalTasks) {
        this.service = service;
        this.tasks = tasks;
        this.taskIndex = taskIndex;
        this.context = context;
        this.totalTasks = totalTasks;
    }

    @Override
    public void success(Object o, Response response) {
        // Retrofit hands the body as an Object; it is cast to the entry list without a check.
        onFeedlyResponse((List) o, response);
    }

    public void onFeedlyResponse(List<FeedlyEntry> streamsResponse, Response response) {
        // A null body with retries left fetches again; a null body once retryCount reaches 3 falls
        // through and passes null on, and a non-null body is always passed on.
        if (streamsResponse == null && retryCount < 3) {
            if (AppLog.isLoggingReady()) {
                AppLog.error(RefreshService.TAG, "Request error. Retrying");
            }
            try {
                FeedlyApi.fetchEntries(service,
                        (List) tasks.get(taskIndex), this);
            } catch (ApiException e) {
                // No request was sent, so no callback follows; this attempt is used up.
                retryCount++;
                // Recursion uses up the remaining attempts; for example three ApiExceptions in a
                // row take retryCount from 0 to 3, and the last call then passes null to the
                // result task.
                onFeedlyResponse(null, response);
                return;
            }
            // Counted after the request is sent, so a later callback sees the new count.
            retryCount++;
        } else {
            new Thread(new FeedlyResultTask(this, streamsResponse)).start();
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        if (retryCount < 3) {
            if (AppLog.isLoggingReady()) {
                AppLog.error(RefreshService.TAG, "Request error. Retrying");
            }
            try {
                FeedlyApi.fetchEntries(service,
                        (List) tasks.get(taskIndex), this);
            } catch (ApiException catcher) {
                // No request was sent, so no callback follows; this attempt is used up.
                retryCount++;
                // Recurses with the same error until a fetch goes out or retryCount reaches 3,
                // which leads to the final-failure branch.
                failure(retrofitError);
                return;
            }
            retryCount++;
        } else {
            if (AppLog.isLoggingReady()) {
                AppLog.info(RefreshService.TAG, retrofitError.getMessage(), retrofitError);
            }

            // The chunk's entries count as processed even though none were stored, so the progress
            // bar still moves forward.
            service.processedCount +=
                    ((List) tasks.get(taskIndex)).size();

            // Progress maps processed entries onto 20 to 98: 20 + processed * 78 / total, divided
            // as float before truncation. Example: 100 of 200 gives 20 + 39 = 59.
            int progress = (int) (20 + (float) (service.processedCount * 78) /
                    totalTasks);

            service.updateProgress(AccountType.FEEDLY, RefreshState.PROGRESS, progress);

            // Null is passed on so the result task skips insertion and finishes the chunk.
            new Thread(new FeedlyResultTask(this, (List<FeedlyEntry>) null)).start();
        }
    }
}
