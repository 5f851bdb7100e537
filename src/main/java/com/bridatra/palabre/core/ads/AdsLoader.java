/*
 * Receives native-ad loading callbacks and passes them on to one AdListener. A successful load
 * sets pLoaded and hands over the next native ad from pAdsManager. An error is passed on with a
 * null ad. A static map keyed by string holds instances, and the no-argument constructor throws,
 * so it can't be used to create one.
 */
package com.bridatra.palabre.core.ads;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAdsManager;

import java.util.HashMap;
import java.util.Map;

public class AdsLoader implements NativeAdsManager.Listener {
    private static final String TAG = AdsLoader.class.getSimpleName();

    public static String placementIdPrimary = "YOUR_PRIMARY_PLACEMENT_ID";
    public static String placementIdSecondary = "YOUR_SECONDARY_PLACEMENT_ID";
    public static String placementIdTertiary = "YOUR_TERTIARY_PLACEMENT_ID";

    private static Map<String, AdsLoader> instances = new HashMap<>();

    private NativeAdsManager pAdsManager;
    private boolean pLoaded;
    private AdListener pListener;

    private AdsLoader() {throw new IllegalStateException("Wrong call without context");}

    @Override
    public void onAdsLoaded() {
        this.pLoaded = true;
        this.pListener.onAdLoaded(this.pAdsManager.nextNativeAd());
    }

    @Override
    public void onAdError(AdError adError) {
        this.pListener.onError(null, adError);
    }
}
