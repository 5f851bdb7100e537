/*
 * Sends a message to every connected Wearable node through a GoogleApiClient that a subclass
 * supplies, along with the debug switch and logger. If the client is connected, sendMessage goes
 * straight to effectivelySendMessage. Otherwise it registers a connection callback that sends once
 * connected and then removes itself. A static counter of pending requests, shared by all
 * instances, tells when the last deferred send has gone out, and a disconnect is then posted to
 * the main thread 5000 ms later. Results reach an optional listener once per node sent to, or once
 * if no node is connected.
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

public abstract class WearApiHelper {

    /**
     * Main-looper handler that holds the delayed disconnect; clearing it in sendMessage cancels a
     * disconnect that has not yet run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts sends waiting for a connection. It is static, so all helper instances share it;
     * sendMessage increments it and each onConnected decrements it.
     */
    private static int nbPendingRequest;
    private static final boolean DEBUG = false;
    private final static String TAG = WearApiHelper.class.getSimpleName();

    public abstract GoogleApiClient getGoogleApiClient();

    public abstract boolean isDebug();

    public abstract void debug(String message);

    public void sendMessage(String path, byte[] data, IWearApiSendMessageListener listener) {
        final GoogleApiClient googleApiClient = getGoogleApiClient();
        // A client that is still connecting, or not connected at all, cannot send yet, so the send
        // waits for onConnected.
        if (googleApiClient.isConnecting() || !googleApiClient.isConnected()) {
            // Drops any disconnect posted by an earlier batch so it cannot cut the connection
            // before this request is sent.
            handler.removeCallbacksAndMessages(null);
            nbPendingRequest++;
            googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    nbPendingRequest--;
                    effectivelySendMessage(path, data, listener, googleApiClient);
                    // Unregistering after the send keeps this callback from firing again, and
                    // sending the same message twice, on a later reconnection.
                    googleApiClient.unregisterConnectionCallbacks(this);
                    // disconnect a while after the last pending request has been sent
                    if (nbPendingRequest == 0) {
                        // Example: two deferred sends raise the counter to 2. On connection, the
                        // first callback drops it to 1 and posts nothing; the second drops it to 0
                        // and schedules the disconnect.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                googleApiClient.disconnect();
                            }
                        }, 5000);
                    }
                }

                @Override
                public void onConnectionSuspended(int i) { }
            });

        } else {
            effectivelySendMessage(path, data, listener, googleApiClient);
        }
    }

    /**
     * Queries connected nodes asynchronously and sends path and data to each one. The listener may
     * be null, and each listener call is guarded.
     */
    private void effectivelySendMessage(final String path, final byte[] data, final IWearApiSendMessageListener listener, final GoogleApiClient googleApiClient) {
        Wearable.NodeApi.getConnectedNodes(googleApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        for (Node node : getConnectedNodesResult.getNodes()) {
                            Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), path, data).setResultCallback(
                                    new ResultCallback<MessageApi.SendMessageResult>() {
                                        @Override
                                        public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                            if (!sendMessageResult.getStatus().isSuccess()) {
                                                if (listener != null) {
                                                    listener.onMessageFailed();
                                                }
                                                debug("Sending " + path + " failed");
                                            } else {
                                                if (listener != null) {
                                                    listener.onMessageSucceeded();
                                                }
                                                debug("Sending " + path + " succeeded");
                                            }
                                        }
                                    }
                            );
                        }
                        // With no node, the loop above sent nothing, so onNoNodeAvailable is the
                        // only callback the listener gets.
                        if (getConnectedNodesResult.getNodes().size() < 1) {
                            if (listener != null) {
                                listener.onNoNodeAvailable();
                            }
                            debug("Sending " + path + " no node connected");
                        }
                    }
                });
        // Runs right after the node query is issued, before any result arrives; new String(data)
        // decodes with the platform default charset.
        if (isDebug()) {
            debug("SENDING " + path + ": " + new String(data));
        }
    }

    /**
     * Only logs the incoming path and data when debug is on; callers do their own handling.
     */
    public void receivedMessage(String path, String data) {
        if (isDebug()) {
            debug("Received " + path + " data: " + data);
        }
    }

    /**
     * Callbacks from effectivelySendMessage: success or failure arrives once per connected node,
     * and onNoNodeAvailable arrives once when none is connected.
     */
    public interface IWearApiSendMessageListener {
        void onNoNodeAvailable();
        void onMessageSucceeded();
        void onMessageFailed();
    }
}
