/*
 * Background job that runs the offline cache manager once and blocks its worker thread until the
 * manager reports finished. schedule queues a one-off request that starts now, under the tag
 * PalabreJobCreator maps back to this class.
 */
package com.bridatra.palabre.core.jobs;

import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.sync.OfflineCacheManager;

import java.util.concurrent.CountDownLatch;

public class OfflineJob extends Job {

    private static final String TAG = OfflineJob.class.getSimpleName();

    public static void schedule() {
        new JobRequest.Builder("com.bridatra.palabre.OfflineJob").startNow().build().schedule();
    }

    @NonNull
    @Override
    protected Job.Result onRunJob(@NonNull Job.Params params) {
        // The latch turns the manager's asynchronous finish callback into a wait, so SUCCESS is
        // returned only after caching ends.
        final CountDownLatch latch = new CountDownLatch(1);
        OfflineCacheManager.getInstance().start(PalabreApplication.getInstance(), new OfflineCacheManager.FinishListener() {
            @Override
            public void onFinished() {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting failure, so code further up this thread
            // still sees the interrupt.
            Thread.currentThread().interrupt();
            return Job.Result.FAILURE;
        }
        return Job.Result.SUCCESS;
    }
}
