/*
 * Tracks attempts within a one-hour window, restarting the window and zeroing the count once it
 * has passed.
 */
package com.bridatra.palabre.util;

import android.app.AlarmManager;

public class HourlyRateWindow {
    public static int attemptCount;

    public static long windowStart;

    public static long lastCheck;

    public static void resetIfExpired() {
        // A windowStart of 0 means no window yet, so the first call opens one.
        if (windowStart == 0) {
            windowStart = System.currentTimeMillis();
            attemptCount = 0;
        } else {
            // The window must exceed an hour (3,600,000 ms) before it resets. At exactly one hour
            // it does not.
            if (System.currentTimeMillis() - windowStart > AlarmManager.INTERVAL_HOUR) {
                windowStart = System.currentTimeMillis();
                attemptCount = 0;
            }
        }
    }
}
