/*
 * Forwards the job library's log messages to AppLog by priority and drops them while AppLog isn't
 * ready. ERROR, WARN, INFO and DEBUG go to the matching level and ASSERT goes to debug. VERBOSE
 * and any other priority are dropped.
 */
package com.bridatra.palabre.core.jobs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evernote.android.job.util.JobLogger;
import com.bridatra.palabre.util.AppLog;

public class PalabreJobLogger implements JobLogger {
    @Override
    public void log(int priority, @NonNull String tag, @NonNull String message, @Nullable final Throwable t) {
        switch (priority) {
            case Log.ERROR:
                // The readiness check keeps messages sent before logging is set up from reaching
                // AppLog.
                if (AppLog.isLoggingReady()) AppLog.errorWithThrowable(tag, message, t);
                break;
            case Log.WARN:
                if (AppLog.isLoggingReady()) AppLog.warnWithThrowable(tag, message, t);
                break;
            case Log.INFO:
                if (AppLog.isLoggingReady()) AppLog.infoWithThrowable(tag, message, t);
                break;
            case Log.DEBUG:
                if (AppLog.isLoggingReady()) AppLog.debugWithThrowable(tag, message, t);
                break;
            case Log.ASSERT:
                if (AppLog.isLoggingReady()) AppLog.debugWithThrowable(tag, message, t);
                break;
            default:
                // do nothing
        }
    }
}
