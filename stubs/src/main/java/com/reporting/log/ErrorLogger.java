// Stand-in for the crash-reporting library's error logger (com.reporting.log), which isn't served: nothing is sent,
// the errors go to the device log.
package com.reporting.log;

import android.util.Log;

public final class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    public static void log(String message) {
        Log.e(TAG, message);
    }

    public static void log(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
