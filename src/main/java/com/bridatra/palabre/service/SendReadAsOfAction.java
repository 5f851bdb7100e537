/*
 * Forwards a read-as-of marker from an intent to an extension. When onRequest receives the
 * extension's data callback, it passes the intent's type, id and timestamp extras along.
 */
package com.bridatra.palabre.service;

import android.content.Intent;
import android.os.RemoteException;

import com.bridatra.palabre.api.ExtensionDataCallback;
import com.bridatra.palabre.extension.ExtensionRequestListener;

/**
 * Passes the intent's read-before marker (type, id and timestamp) to the extension's setReadAsOf.
 */
class SendReadAsOfAction implements ExtensionRequestListener {
  final ExtensionService service;
  final Intent intent;

  SendReadAsOfAction(ExtensionService service, Intent intent) {
    this.service = service;
    this.intent = intent;
  }

  @Override
  public void onRequest(ExtensionDataCallback callback) throws RemoteException {
    // A missing timestamp extra arrives as 0, and a missing type or id arrives as null.
    callback.setReadAsOf(
        intent.getStringExtra("com.bridatra.palabre.extra.EXTRA_TYPE"),
        intent.getStringExtra("com.bridatra.palabre.extra.EXTRA_ID"),
        intent.getLongExtra("com.bridatra.palabre.extra.EXTRA_TIMESTAMP", 0));
  }
}
