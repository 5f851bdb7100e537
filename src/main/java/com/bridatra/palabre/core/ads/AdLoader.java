/*
 * Keeps one native-ad loader per placement id, each requesting up to five ads from the ad
 * library's NativeAdsManager. The first loadAd starts a load; once onAdsLoaded has fired, later
 * calls hand the next ad straight to the listener. setListener has to be called before loadAd,
 * because it attaches this loader to the manager and supplies the listener that results are
 * relayed to.
 */
package com.bridatra.palabre.core.ads;

import android.content.Context;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAdsManager;

import java.util.HashMap;
import java.util.Map;

public class AdLoader implements NativeAdsManager.Listener {

    private final static String tag = AdLoader.class.getSimpleName();

    public static String primaryPlacementId = "YOUR_PLACEMENT_ID_1";
    public static String secondaryPlacementId = "YOUR_PLACEMENT_ID_2";

    private final NativeAdsManager nativeAd;
    private AdListener listener;
    private boolean loaded;

    private AdLoader() {
        throw new IllegalStateException("Wrong call without context");
    }

    private AdLoader(Context context, String placementId) {
        nativeAd = new NativeAdsManager(context, placementId, 5);
    }

    /**
     * Keyed by placement id, so the first call for an id fixes the Context used by that loader.
     */
    private static Map<String, AdLoader> instances = new HashMap<>();

    public static AdLoader getInstance(Context context, String placementId) {
        if (instances.get(placementId) == null) {
            instances.put(placementId, new AdLoader(context, placementId));
        }
        return instances.get(placementId);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
        nativeAd.setListener(this);
    }

    public void loadAd() {
        if (!loaded) {
            nativeAd.loadAds();
        } else {
            listener.onAdLoaded(nativeAd.nextNativeAd());
        }
    }

    @Override
    public void onAdsLoaded() {
        loaded = true;
        listener.onAdLoaded(nativeAd.nextNativeAd());

    }

    @Override
    public void onAdError(AdError lError) {
        // Errors reach the listener with a null ad and the library's error.
        listener.onError(null, lError);
    }
}
