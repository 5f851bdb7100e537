// Stand-in for Facebook Audience Network (not served): no ad is ever requested or shown.
// No NativeAd is ever made, since no ad loads.
package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;

public final class NativeAd implements Ad {

    public static final class Image {

        private Image() {
        }
    }

    private NativeAd() {
    }

    public String getAdTitle() {
        return "";
    }

    public String getAdBody() {
        return "";
    }

    public String getAdCallToAction() {
        return "";
    }

    public Image getAdIcon() {
        return null;
    }

    public static void downloadAndDisplayImage(Image image, ImageView view) {
    }

    public void registerViewForInteraction(View view) {
    }

    public void unregisterView() {
    }
}
