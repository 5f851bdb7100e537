/*
 * Disconnects the client held by a ConnectionListener; it is posted with a delay once no
 * connections are pending.
 */
package com.bridatra.palabre.common;

class DisconnectRunnable implements Runnable {
    final ConnectionListener listener;

    DisconnectRunnable(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.client.disconnect();
    }
}
