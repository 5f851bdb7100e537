/*
 * Keeps the ExtensionService alive while extension activity goes on, counting active requests and
 * pushing back its scheduled stop on each start.
 */
package com.bridatra.palabre.service;

import android.os.SystemClock;

import com.bridatra.palabre.extension.ActivityCounter;

class ActivityCounterListener implements ActivityCounter {

  final ExtensionService service;

  ActivityCounterListener(ExtensionService service) {
    this.service = service;
  }

  @Override
  public void onActivityStart() {
    service.activeRequests.incrementAndGet();

    service.handler.removeCallbacks(service.stopRunnable);
    // The pending stop is removed and reposted, so only the last start counts: 120 s after it when
    // a refresh was requested, otherwise 60 s; a stop only decrements.
    long delayMs = service.refreshRequested ? 120000L : 60000L;
    service.handler.postAtTime(service.stopRunnable, 700, SystemClock.uptimeMillis() + delayMs);
  }

  @Override
  public void onActivityStop() {
    service.activeRequests.decrementAndGet();
  }
}
