/*
 * Maps the tags used by RefreshJob and OfflineJob to new instances of those jobs, and any other
 * tag to null. The strings must match the tags in their schedule methods exactly.
 */
package com.bridatra.palabre.core.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class PalabreJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        switch (tag) {
            case "com.bridatra.palabre.RefreshJob":
                return new RefreshJob();
            case "com.bridatra.palabre.OfflineJob":
                return new OfflineJob();
            default:
                return null;
        }
    }
}
