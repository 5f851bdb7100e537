/*
 * Turns the status of one per-node wearable send into a SendListener call and a log line, reading
 * the listener, path and owner from the NodesResultCallback that issued the send.
 */
package com.bridatra.palabre.common;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;

class SendResultCallback implements ResultCallback {
    final NodesResultCallback nodesCallback;

    SendResultCallback(NodesResultCallback nodesCallback) {
        this.nodesCallback = nodesCallback;
    }

    @Override
    public void onResult(Result result) {
        final MessageApi.SendMessageResult sendMessageResult = (MessageApi.SendMessageResult) result;
        handleSendResult(sendMessageResult);
    }

    public void handleSendResult(MessageApi.SendMessageResult sendMessageResult) {
        // Any non-success status counts as failure. The listener is optional, so a null one only
        // skips the call and the log line is still written.
        if (!sendMessageResult.getStatus().isSuccess()) {
            if (nodesCallback.callback != null) nodesCallback.callback.onFailure();
            nodesCallback.owner.log("Sending " + nodesCallback.value + " failed");
        } else {
            if (nodesCallback.callback != null) nodesCallback.callback.onSuccess();
            nodesCallback.owner.log("Sending " + nodesCallback.value + " succeeded");
        }
    }
}
