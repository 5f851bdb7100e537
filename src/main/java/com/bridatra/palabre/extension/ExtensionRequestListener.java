package com.bridatra.palabre.extension;

import android.os.RemoteException;

import com.bridatra.palabre.api.ExtensionDataCallback;

/**
 * A request to an extension, run once ExtensionConnector is bound to it.
 */
public interface ExtensionRequestListener {
    void onRequest(ExtensionDataCallback callback) throws RemoteException;
}
