/*
 * Sends a path and payload to connected wearable nodes through a GoogleApiClient supplied by a
 * subclass. When the client is not yet connected, send registers a ConnectionListener and waits
 * for it; otherwise it goes straight to sendWithClient, which asks for the connected nodes and
 * hands off to NodesResultCallback. Subclasses also supply logging and decide whether it is on.
 */
package com.bridatra.palabre.common;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

/**
 * This class can be used to send messages between the phone and the wear
 */
public abstract class WearMessageSender {

    private static final String tag = WearMessageSender.class.getSimpleName();

    /**
     * Shared by all senders, this counts the connections still awaited, so the disconnect is
     * scheduled only once the last ConnectionListener fires.
     */
    static int pendingConnections = 0;

    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void send(String value, byte[] data, SendListener callback) {
        GoogleApiClient client = getClient();

        // A client that is still connecting is treated like a disconnected one. Any queued
        // disconnect on the main handler is cleared so the client is not dropped while this
        // connection is awaited.
        if (client.isConnecting() || !client.isConnected()) {
            mainHandler.removeCallbacksAndMessages(null);
            pendingConnections++;
            client.registerConnectionCallbacks(new ConnectionListener(WearMessageSender.this, value, data, callback, client));
        } else {
            sendWithClient(value, data, callback, client);
        }
    }

    final void sendWithClient(String value, byte[] data, SendListener callback, GoogleApiClient client) {
        Wearable.NodeApi.getConnectedNodes(client).setResultCallback(new NodesResultCallback(WearMessageSender.this, client, value, data, callback));
        // The payload is logged as a String decoded from its bytes with the platform default
        // charset.
        if (isLogging()) log("SENDING " + value + ": " + new String(data));
    }

    public void logReceived(String path, String data) {
        if (isLogging()) log("Received " + path + " data: " + data);
    }

    public abstract GoogleApiClient getClient();

    public abstract void log(String log);

    public abstract boolean isLogging();
}
