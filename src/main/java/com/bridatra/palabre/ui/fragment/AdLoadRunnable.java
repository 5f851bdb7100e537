/*
 * Builds a runnable that, when run, gets the AdLoader for the fragment's activity and the tertiary
 * placement, attaches a ReadabilityAdListener and starts the load.
 */
package com.bridatra.palabre.ui.fragment;

class AdLoadRunnable implements Runnable {

    final ArticleFragment fragment;

    AdLoadRunnable(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        com.bridatra.palabre.core.ads.AdLoader adLoader = com.bridatra.palabre.core.ads.AdLoader.getInstance(fragment.getActivity(),
                com.bridatra.palabre.core.ads.AdsLoader.placementIdTertiary);
        // The listener holds this runnable so it can reach the fragment when the ad arrives, and
        // it is set before loadAd starts the request.
        adLoader.setListener(new ReadabilityAdListener(this));
        adLoader.loadAd();
    }
}
