/*
 * Starts a refresh of type OTHER through RefreshManager on every broadcast received, passing a
 * listener that does nothing with the result.
 */
package com.bridatra.palabre.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.sync.RefreshManager;

public class StartServiceReceiver extends BroadcastReceiver {

    private static final String tag = "StartServiceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        RefreshManager.getInstance().startRefresh(context, new RefreshManager.RefreshListener() {
            @Override
            public void onRefreshFinished(boolean success) {
            }
        }, RefreshRegistrationEvent.RefreshType.OTHER);
    }
}
