// Stand-in for the MoPub native ads SDK (not served): no ad is ever requested, placed or shown.
// The placer holds no ads: the stream keeps its own items and positions.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;

public class MoPubStreamAdPlacer {

    public MoPubStreamAdPlacer(Context context, MoPubNativeAdPositioning.MoPubServerPositioning positioning) {
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    public void setAdLoadedListener(MoPubNativeAdLoadedListener listener) {
    }

    public void loadAds(String adUnitId, RequestParameters parameters) {
    }

    public void setItemCount(int count) {
    }

    public void placeAdsInRange(int start, int end) {
    }

    public boolean isAd(int position) {
        return false;
    }

    public Object getAdData(int position) {
        return null;
    }

    public void bindAdView(NativeAd ad, View view) {
    }

    public int getOriginalPosition(int position) {
        return position;
    }

    public int getAdjustedCount(int count) {
        return count;
    }

    public void destroy() {
    }
}
