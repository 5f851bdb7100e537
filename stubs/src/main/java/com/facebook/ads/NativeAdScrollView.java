// Stand-in for Facebook Audience Network (not served): no ad is ever requested or shown.
// Only its view provider is called.
package com.facebook.ads;

import android.view.View;

public final class NativeAdScrollView {

    private NativeAdScrollView() {
    }

    public interface AdViewProvider {

        View createView(NativeAd ad, int position);

        void destroyView(NativeAd ad, View view);
    }
}
