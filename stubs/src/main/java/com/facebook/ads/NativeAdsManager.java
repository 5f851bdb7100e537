// Stand-in for Facebook Audience Network (not served): no ad is ever requested or shown.
// Each load ends at once in onAdError.
package com.facebook.ads;

import android.content.Context;

public class NativeAdsManager {

    public interface Listener {

        void onAdsLoaded();

        void onAdError(AdError error);
    }

    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int count) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        if (listener != null) listener.onAdError(new AdError());
    }

    public NativeAd nextNativeAd() {
        return null;
    }
}
