/*
 * A Handler whose handleMessage does nothing, so only posted Runnables take effect; its
 * ExtensionService is stored but not used.
 */
package com.bridatra.palabre.service;

import android.os.Handler;
import android.os.Message;

class StopHandler extends Handler {

  final ExtensionService service;

  StopHandler(ExtensionService service) {
    this.service = service;
  }

  @Override
  public void handleMessage(Message msg) {
  }
}
