/*
 * Stops the ExtensionService, first releasing its wake lock only if held, since releasing an
 * unheld reference-counted lock throws.
 */
package com.bridatra.palabre.service;

class ServiceStopTask implements Runnable {

  final ExtensionService service;

  ServiceStopTask(ExtensionService service) {
    this.service = service;
  }

  @Override
  public void run() {
    service.activeRequests.get();
    if (service.wakeLock != null && service.wakeLock.isHeld()) {
      service.wakeLock.release();
    }
    service.stopSelf();
  }
}
