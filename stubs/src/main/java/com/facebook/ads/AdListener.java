// Stand-in for Facebook Audience Network (not served): no ad is ever requested or shown.
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
