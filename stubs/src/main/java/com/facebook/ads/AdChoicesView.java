// Stand-in for Facebook Audience Network (not served): no ad is ever requested or shown.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {

    public AdChoicesView(Context context, NativeAd ad) {
        super(context);
    }
}
