/*
 * Hands the request time of a DisplayAdsAllowedEvent to MainActivity.onAdsAllowed. The call
 * happens only when something runs this Runnable, not when it is created.
 */
package com.bridatra.palabre.ui.activity;

import com.bridatra.palabre.core.bus.DisplayAdsAllowedEvent;

class AdsAllowedRunnable implements Runnable { final MainActivity mainActivity; final DisplayAdsAllowedEvent event;

        AdsAllowedRunnable(MainActivity mainActivity, DisplayAdsAllowedEvent event) {
            this.mainActivity=mainActivity;
            this.event = event;
        }

        @Override
        public void run() {
            mainActivity.onAdsAllowed(event.getRequestTime());
        }
    }
