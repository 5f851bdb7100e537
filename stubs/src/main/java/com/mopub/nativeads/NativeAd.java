// Stand-in for the MoPub native ads SDK (not served): no ad is ever requested, placed or shown.
package com.mopub.nativeads;

public final class NativeAd {

    private NativeAd() {
    }
}
