/*
 * Defers one wearable message until a Google API client connects. WearMessageSender registers it,
 * and onConnected forwards the stored path, payload and listener to sendWithClient, then
 * unregisters itself so the send happens once.
 */
package com.bridatra.palabre.common;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

class ConnectionListener implements GoogleApiClient.ConnectionCallbacks {
    final WearMessageSender owner;
    final String value;
    final byte[] data;
    final SendListener callback;
    final GoogleApiClient client;

    ConnectionListener(WearMessageSender owner, String value, byte[] data, SendListener callback, GoogleApiClient client) {
        this.owner = owner;
        this.value = value;
        this.data = data;
        this.callback = callback;
        this.client = client;
    }

    @Override
    public void onConnected(Bundle bundle) {
        WearMessageSender.pendingConnections--;
        owner.sendWithClient(value, data, callback, client);
        client.unregisterConnectionCallbacks(this);
        // Only the last pending connection schedules the disconnect, 5 * 1000 ms later on the main
        // thread; WearMessageSender.send clears that handler whenever it starts waiting for
        // another connection, so a queued disconnect never cuts that wait short.
        if (WearMessageSender.pendingConnections == 0) {
            owner.mainHandler.postDelayed(new DisconnectRunnable(this), 5 * 1000);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }
}
