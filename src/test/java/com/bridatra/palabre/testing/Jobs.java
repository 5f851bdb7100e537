/*
 * Runs a scheduled android-job request synchronously through JobProxy.Common, as
 * PlatformJobService does, and returns its Result to the test.
 */
package com.bridatra.palabre.testing;

import android.app.Service;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import org.robolectric.Robolectric;

/** Runs a scheduled job the way android-job's platform service does, waiting for its result. */
public class Jobs {

    /**
     * Takes the first request for the tag; with none scheduled, next() throws
     * NoSuchElementException.
     */
    public static JobRequest request(String tag) {
        return JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
    }

    public static Job.Result run(String tag) {
        // Robolectric builds and creates the service, so the job runs with a live Service as its
        // context.
        Service service = Robolectric.setupService(PlatformJobService.class);
        JobProxy.Common common = new JobProxy.Common(service, new JobCat("test"), request(tag).getJobId());
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }
}
