/*
 * Receives the result of the readability ad load started by AdLoadRunnable. On a successful load
 * for a live fragment with ads enabled, it stores the ad on the fragment, inflates the ad stub
 * once and copies the ad's texts and icon into it. It then installs an AdChoices view and
 * registers the call-to-action button for clicks. Errors and clicks are ignored.
 */
package com.bridatra.palabre.ui.fragment;

import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;

class ReadabilityAdListener implements AdListener {

    /**
     * Used only to reach the fragment whose fields this listener reads and writes.
     */
    final AdLoadRunnable runnable;

    ReadabilityAdListener(AdLoadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Results are dropped if the fragment is destroyed, the ad is null or ads are disabled.
        if (!runnable.fragment.destroyed && ad != null && PalabreApplication.areAdsEnabled()) {
            runnable.fragment.nativeAd = (NativeAd) ad;
            // A ViewStub can be inflated only once, so the inflated view is kept on the fragment
            // and reused by later loads; the stub is looked up among the activity's views.
            if (PalabreApplication.areAdsEnabled() && runnable.fragment.readabilityAdView == null) {
                runnable.fragment.readabilityAdView = ((ViewStub) runnable.fragment.getActivity().findViewById(R.id.stub_ad_readability)).inflate();
            }
            ImageView imageView = (ImageView) runnable.fragment.readabilityAdView.findViewById(R.id.ad_icon);
            Button bla = (Button) runnable.fragment.readabilityAdView.findViewById(R.id.ad_cta_button);
            TextView blaaa = (TextView) runnable.fragment.readabilityAdView.findViewById(R.id.ad_title);
            TextView blaa = (TextView) runnable.fragment.readabilityAdView.findViewById(R.id.ad_description);
            ViewGroup adChoicesContainer = (ViewGroup) runnable.fragment.readabilityAdView.findViewById(R.id.ad_sponsored_container);

            bla.setText(runnable.fragment.nativeAd.getAdCallToAction());
            blaaa.setText(runnable.fragment.nativeAd.getAdTitle());
            blaa.setText(runnable.fragment.nativeAd.getAdBody());


            NativeAd.downloadAndDisplayImage(runnable.fragment.nativeAd.getAdIcon(), imageView);

            AdChoicesView adChoicesView = new AdChoicesView(runnable.fragment.readabilityAdView.getContext(), runnable.fragment.nativeAd);

            // The container holds only the view of the latest loaded ad.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adChoicesView);

            // Only the button is registered, so it alone triggers the ad's click handling.
            runnable.fragment.nativeAd.registerViewForInteraction(bla);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }
}
