/*
 * Periodic background job that refreshes feeds through RefreshManager. schedule cancels any
 * request under its tag, reads the interval and network preferences and, unless refresh is off,
 * books a new periodic request. onRunJob blocks on a latch until the refresh reports it is done.
 * Calling schedule again after a settings change replaces the old schedule.
 */
package com.bridatra.palabre.core.jobs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.sync.RefreshManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RefreshJob extends Job {
    private static final String TAG = RefreshJob.class.getSimpleName();

    public static void schedule() {

        // Cancelling first means rescheduling never stacks two periodic requests.
        JobManager.instance().cancelAllForTag("com.bridatra.palabre.RefreshJob");

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PalabreApplication.getInstance());
        // The preference holds milliseconds as a string, with a default of two hours, 7,200,000. A
        // non-numeric value makes parseLong throw out of schedule.
        final long interval = Long.parseLong(
                preferences.getString("REFRESH_INTERVAL", String.valueOf(TimeUnit.HOURS.toMillis(2)))
        );
        // 0 turns refresh off; the cancel above has already removed the old job.
        if (interval == 0) return;
        // Wi-Fi only, the default, asks for an unmetered network; otherwise any network that isn't
        // roaming.
        JobRequest.NetworkType network = preferences.getBoolean("REFRESH_WIFI_ONLY", true) ? JobRequest.NetworkType.UNMETERED : JobRequest.NetworkType.NOT_ROAMING;
        // setPeriodic takes the interval and a flex window of 300,000 ms, which is five minutes.
        new JobRequest.Builder("com.bridatra.palabre.RefreshJob")
                .setPeriodic(interval, 300000L)
                .setRequiredNetworkType(network)
                .build().schedule();
    }

    @NonNull
    @Override
    protected Job.Result onRunJob(@NonNull Job.Params params) {
        final CountDownLatch latch = new CountDownLatch(1);
        RefreshManager.getInstance().startRefresh(PalabreApplication.getInstance(), new RefreshManager.RefreshListener() {
            @Override
            public void onRefreshFinished(boolean success) {
                // The success flag is ignored: the job returns SUCCESS whenever the refresh
                // finishes.
                latch.countDown();
            }
        }, RefreshRegistrationEvent.RefreshType.BACKGROUND_REFRESH);
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Job.Result.FAILURE;
        }
        return Job.Result.SUCCESS;
    }
}
