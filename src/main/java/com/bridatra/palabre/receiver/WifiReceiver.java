/*
 * Reacts to connectivity changes. When Wi-Fi is up, it either starts a background refresh (if
 * refresh is Wi-Fi-only and the interval has passed since the last update) or schedules the
 * offline job (if offline mode is on and Wi-Fi-only). Either way it then disables itself in the
 * PackageManager. Without Wi-Fi it only calls OfflineCacheManager.onAppStart and stays enabled.
 */
package com.bridatra.palabre.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.core.jobs.OfflineJob;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.sync.OfflineCacheManager;
import com.bridatra.palabre.sync.RefreshManager;

import java.util.concurrent.TimeUnit;

public class WifiReceiver extends BroadcastReceiver {

    private static final String tag = WifiReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (PalabreApplication.isWifiConnected(context)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean hasUpdated = false;
            if (prefs.getBoolean("REFRESH_WIFI_ONLY", true)) {
                // The interval is stored in milliseconds as a string, defaulting to two hours
                // (7,200,000); a value of 0 turns this path off.
                long intervalMili = Long.parseLong(prefs.getString("REFRESH_INTERVAL", String.valueOf(TimeUnit.HOURS.toMillis(2))));
                if (intervalMili != 0) {
                    Long lastSync = prefs.getLong("last_updated", 0L);
                    // Example: with last_updated at 0, meaning never synced, the elapsed time is
                    // far above any interval, so a refresh starts.
                    if (System.currentTimeMillis() - lastSync > intervalMili) {
                        if (AppLog.isLoggingReady()) {
                            AppLog.info(tag, "Starting refresh because wifi just connected");
                        }
                        RefreshManager.getInstance().startRefresh(context, new RefreshManager.RefreshListener() {
                            @Override
                            public void onRefreshFinished(boolean success) {
                            }
                        }, RefreshRegistrationEvent.RefreshType.BACKGROUND_REFRESH);
                        hasUpdated = true;
                    }
                }
            }
            // The offline job is skipped when a refresh was just started, so at most one of the
            // two runs per connection.
            if (!hasUpdated && prefs.getBoolean("ENABLE_OFFLINE", false) && prefs.getBoolean(PrefKeys.OFFLINE_ONLY_ON_WIFI_KEY, true)) {
                long intervalMili = Long.parseLong(prefs.getString("REFRESH_INTERVAL", String.valueOf(TimeUnit.HOURS.toMillis(2))));
                // The same refresh interval setting gates offline scheduling; 0 turns this off as
                // well.
                if (intervalMili != 0) {
                    if (AppLog.isLoggingReady()) {
                        AppLog.debug(tag, "Launching offline service because wifi just connected");
                    }
                    OfflineJob.schedule();
                }
            }
            if (AppLog.isLoggingReady()) {
                AppLog.info(tag, "WifiReceiver disabled");
            }
            ComponentName receiver = new ComponentName(context.getApplicationContext(), WifiReceiver.class);
            PackageManager pm = context.getPackageManager();
            // After one Wi-Fi connection is handled, the receiver is disabled and gets no further
            // broadcasts until something enables it again; DONT_KILL_APP keeps the running process
            // alive.
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            OfflineCacheManager.getInstance().onAppStart(context);
        }
    }
}
