/*
 * Answers an extension data request by calling setRead with the unique IDs from the intent's list
 * extra and the intent's boolean value extra.
 */
package com.bridatra.palabre.service;

import android.content.Intent;
import android.os.RemoteException;

import com.bridatra.palabre.api.ExtensionDataCallback;
import com.bridatra.palabre.extension.ExtensionRequestListener;

class ActionCallback implements ExtensionRequestListener {
  final ExtensionService service;
  final Intent intent;

  ActionCallback(ExtensionService service, Intent intent) {
    this.service = service;
    this.intent = intent;
  }

  @Override
  public void onRequest(ExtensionDataCallback callback) throws RemoteException {
    // getBoolean gives false when the value extra is absent, and the intent must carry extras or
    // getExtras() returns null here.
    callback.setRead(
        intent.getExtras().getStringArrayList("com.bridatra.palabre.extra.EXTRA_LIST_UNIQUE_IDS"),
        intent.getExtras().getBoolean("com.bridatra.palabre.extra.EXTRA_VALUE"));
  }

}
