/*
 * Supplies views to a Facebook native ad scroll view. Each ad gets a freshly inflated
 * related-article ad layout bound by ArticleFragment.bindNativeAd, and when a view is released its
 * ad is unregistered from it.
 */
package com.bridatra.palabre.ui.fragment;

import android.view.View;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.bridatra.palabre.R;

class RelatedAdRenderer implements NativeAdScrollView.AdViewProvider {

    final ArticleFragment fragment;

    RelatedAdRenderer(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public View createView(NativeAd nativeAd, int position) {
        View convertView = null;
        // Once the fragment is destroyed, null is returned instead of a view.
        if (!fragment.destroyed) {
            convertView = fragment.inflater.inflate(R.layout.related_article_ad, null);
            ArticleFragment.bindNativeAd(nativeAd, convertView, fragment.getActivity());
        }
        return convertView;
    }

    @Override
    public void destroyView(NativeAd nativeAd, View view) {
        nativeAd.unregisterView();
    }
}
