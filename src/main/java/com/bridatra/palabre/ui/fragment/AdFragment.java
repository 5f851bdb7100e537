/*
 * Shows one native ad for a list position stored in its arguments. The ad placer and renderer come
 * in through setters after newInstance and must be set before the view is created. With no placer,
 * onCreateView returns null and the fragment has no view.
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

public class AdFragment extends Fragment {

    private MoPubStreamAdPlacer adPlacer;
    private MoPubStaticNativeAdRenderer adRenderer;

    public static AdFragment newInstance(int position) {
        AdFragment f = new AdFragment();
        Bundle args = new Bundle();
        args.putInt("ad_position", position);
        f.setArguments(args);
        return f;
    }

    public void setAdRenderer(MoPubStaticNativeAdRenderer adRenderer) {
        this.adRenderer = adRenderer;
    }

    public void setAdPlacer(MoPubStreamAdPlacer adPlacer) {
        this.adPlacer = adPlacer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (adPlacer != null) {
            int position = getArguments().getInt("ad_position");

            // Asks the placer for ads within five positions on either side, for example 7 to 17
            // for position 12, before reading the ad at this position.
            adPlacer.placeAdsInRange(position - 5, position + 5);
            View adView = adRenderer.createAdView(getActivity(), container);

            NativeAd nativeAd = (NativeAd) adPlacer.getAdData(position);

            // Fills the renderer's fresh view with the ad's data; the author field is then
            // overwritten with the ad label string.
            adPlacer.bindAdView(nativeAd, adView);

            ((TextView)adView.findViewById(R.id.article_author)).setText(getString(R.string.ad));
            return adView;
        }

        return null;
    }
}
