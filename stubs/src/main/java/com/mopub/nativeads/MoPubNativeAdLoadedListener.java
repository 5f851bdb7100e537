// Stand-in for the MoPub native ads SDK (not served): no ad is ever requested, placed or shown.
package com.mopub.nativeads;

public interface MoPubNativeAdLoadedListener {

    void onAdLoaded(int position);

    void onAdRemoved(int position);
}
