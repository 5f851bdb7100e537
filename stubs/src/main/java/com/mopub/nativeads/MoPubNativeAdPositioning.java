// Stand-in for the MoPub native ads SDK (not served): no ad is ever requested, placed or shown.
package com.mopub.nativeads;

public final class MoPubNativeAdPositioning {

    private MoPubNativeAdPositioning() {
    }

    /** Ad positions that the ad server would give. */
    public static final class MoPubServerPositioning {

        private MoPubServerPositioning() {
        }
    }

    public static MoPubServerPositioning serverPositioning() {
        return new MoPubServerPositioning();
    }
}
