/*
 * Callbacks a sender supplies to learn how a wearable message send turned out.
 */
package com.bridatra.palabre.common;

public interface SendListener {
    void onSuccess();

    void onFailure();

    void onNoNodes();
}
