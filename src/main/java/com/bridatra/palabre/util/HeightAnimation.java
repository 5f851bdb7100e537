/*
 * Grows a view's layout height from zero toward targetHeight and ends at WRAP_CONTENT, so the view
 * settles at its natural size. Callers must set view and targetHeight before the animation starts.
 */
package com.bridatra.palabre.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

final class HeightAnimation extends Animation {
    View view;
    int targetHeight;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, with a targetHeight of 200, time 0.5 gives 100 px, and at exactly time 1
        // the height becomes wrap content.
        int newHeight = (interpolatedTime == 1) ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

}
