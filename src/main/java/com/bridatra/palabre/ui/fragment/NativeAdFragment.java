/*
 * Shows one MoPub native ad for a single stream position. The position comes from the argument
 * bundle filled by newInstance, while the placer and renderer are passed in through setters. Both
 * must be set before the view is created; without a placer, onCreateView returns null and nothing
 * is shown.
 */
package com.bridatra.palabre.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubStreamAdPlacer;
import com.mopub.nativeads.NativeAd;

public class NativeAdFragment extends Fragment {

    private MoPubStreamAdPlacer     adPlacer;
    private MoPubStaticNativeAdRenderer adRenderer;

    public static NativeAdFragment newInstance(int adPosition) {
        NativeAdFragment fragment = new NativeAdFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ad_position", adPosition);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = null;
        if (adPlacer != null) {
            int adPosition = getArguments().getInt("ad_position");
            // Asks the placer to place ads five positions on either side (position 12 gives 7 to
            // 17), so an ad can exist at the position before it is bound.
            adPlacer.placeAdsInRange(adPosition - 5, adPosition + 5);
            convertView = adRenderer.createAdView(getActivity(), container);
            adPlacer.bindAdView((NativeAd) adPlacer.getAdData(adPosition), convertView);
            // The author field of the ad layout is overwritten with the ad label string.
            TextView textView = (TextView) convertView.findViewById(R.id.article_author);
            textView.setText(getString(R.string.ad));
        }

        return convertView;
    }

    public void setAdPlacer(MoPubStreamAdPlacer adPlacer) {
        this.adPlacer = adPlacer;
    }

    public void setAdRenderer(MoPubStaticNativeAdRenderer adRenderer) {
        this.adRenderer = adRenderer;
    }
}
