/*
 * Starts PalabreApplication's offline sync for charging on any broadcast received; the intent's
 * action and extras are never read.
 */
package com.bridatra.palabre.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridatra.palabre.PalabreApplication;

public class PowerConnectionReceiver extends BroadcastReceiver {

    private static final String tag = "PowerConnectionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        PalabreApplication.startOfflineSyncOnCharge();
    }
}
