/*
 * Sends typed byte messages to every connected Wearable node through a subclass-supplied
 * GoogleApiClient, and reports each result to an optional SendCallback. When the client is not
 * connected yet, send registers a one-shot connection listener that performs the send once
 * onConnected fires. A static counter of these waiting sends decides which listener schedules a
 * disconnect five seconds later on the main-thread handler. Subclasses supply the client, the log
 * sink and the logging switch.
 */
package com.bridatra.palabre.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public abstract class WearMessenger {

    private final static String TAG = "b";
    private final Handler handler = new Handler(Looper.getMainLooper());


    /**
     * The node lookup is asynchronous and each node gets its own send, so with three nodes onSent
     * or onFailed may run three times; onNoNodes runs only when the list is empty.
     */
    private void sendToConnectedNodes(final String type, final byte[] data, final SendCallback callback, final GoogleApiClient client) {
        Wearable.NodeApi.getConnectedNodes(client).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                List<Node> nodes = getConnectedNodesResult.getNodes();
                for (Node node : nodes) {
                    String nodeId = node.getId();
                    Wearable.MessageApi.sendMessage(client, nodeId, type, data).setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                        @Override
                        public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                            if (!sendMessageResult.getStatus().isSuccess()) {
                                if (callback != null)
                                    callback.onFailed();
                                WearMessenger.this.log("Sending " + type + " failed");
                            } else {
                                if (callback != null)
                                    callback.onSent();
                                WearMessenger.this.log("Sending " + type + " succeeded");
                            }
                        }
                    });
                }
                if (getConnectedNodesResult.getNodes().size() < 1) {
                    if (callback != null)
                        callback.onNoNodes();
                    WearMessenger.this.log("Sending " + type + " no node connected");
                }
            }
        });

        // Logged as soon as the lookup is requested, whatever its outcome; the payload is decoded
        // with the default charset only for display.
        if (WearMessenger.this.isLoggingEnabled())
            WearMessenger.this.log("SENDING " + type + ": " + new String(data));
    }

    public abstract GoogleApiClient getClient();

    public void logReceived(String type, String json) {
        if (isLoggingEnabled())
            log("Received " + type + " data: " + json);
    }

    public void send(final String type, final byte[] data, final SendCallback callback) {
        final GoogleApiClient client = getClient();

        // Nothing here calls connect, so a deferred send waits for a connection started elsewhere.
        if (client.isConnecting() || !client.isConnected()) {

            // Clears every pending callback on this handler, including a scheduled disconnect, so
            // a send arriving within the five-second window keeps the client open.
            handler.removeCallbacksAndMessages(null);

            pendingSends++;

            client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    // With two deferred sends the counter goes 2 to 1 to 0, so only the last
                    // listener to fire schedules the disconnect.
                    pendingSends--;
                    sendToConnectedNodes(type, data, callback, client);
                    // Removing itself after use keeps a later reconnect from repeating this send.
                    client.unregisterConnectionCallbacks(this);
                    if (pendingSends == 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                client.disconnect();
                            }
                        }, 5 * 1000);
                    }
                }

                @Override
                public void onConnectionSuspended(int i) {

                }
            });
        } else {
            sendToConnectedNodes(type, data, callback, client);
        }
    }

    public abstract void log(String log);

    public abstract boolean isLoggingEnabled();

    /**
     * Static, so the count is shared by every WearMessenger instance, not kept per object.
     */
    private static int pendingSends = 0;

    public interface SendCallback {
        void onSent();

        void onFailed();

        void onNoNodes();
    }
}
