/*
 * Receives the list of connected wearable nodes for one message and sends that message to every
 * node, attaching a SendResultCallback to each send so the outcome reaches the caller's
 * SendListener. When there are no nodes it reports onNoNodes and logs through the owning
 * WearMessageSender.
 */
package com.bridatra.palabre.common;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

class NodesResultCallback implements ResultCallback {
    final WearMessageSender owner;
    final GoogleApiClient client;
    final String value;
    final byte[] data;
    final SendListener callback;

    NodesResultCallback(WearMessageSender owner, GoogleApiClient client, String value, byte[] data, SendListener callback) {
        this.owner = owner;
        this.client = client;
        this.value = value;
        this.data = data;
        this.callback = callback;
    }

    // Handle the result of node retrieval
    @Override
    public void onResult(Result result) {
        // The cast assumes this callback is set only on a getConnectedNodes result, as
        // sendWithClient does.
        final NodeApi.GetConnectedNodesResult nodes = (NodeApi.GetConnectedNodesResult) result;
        handleNodes(nodes);
    }

    public void handleNodes(NodeApi.GetConnectedNodesResult result) {
        for (Node node : result.getNodes()) {
            Wearable.MessageApi.sendMessage(client,
                    node.getId(),
                    value,
                    data).setResultCallback(new SendResultCallback(NodesResultCallback.this));
        }
        // Each node's send reports separately, so a listener may get one onSuccess or onFailure
        // per node, while zero nodes gives a single onNoNodes.
        if (result.getNodes().size() < 1) {
            if (callback != null) callback.onNoNodes();
            owner.log("Sending " + value + " no node connected");
        }
    }
}
