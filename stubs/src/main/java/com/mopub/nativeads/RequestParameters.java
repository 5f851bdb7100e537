// Stand-in for the MoPub native ads SDK (not served): no ad is ever requested, placed or shown.
package com.mopub.nativeads;

import java.util.EnumSet;

public final class RequestParameters {

    public enum NativeAdAsset {
        TITLE, TEXT, ICON_IMAGE, MAIN_IMAGE, STAR_RATING, CALL_TO_ACTION_TEXT
    }

    private RequestParameters() {
    }

    public static final class Builder {

        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
