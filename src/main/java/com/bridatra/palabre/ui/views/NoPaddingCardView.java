/*
 * A CardView that turns on compat padding and turns off corner-overlap prevention. It then
 * subtracts, from any margin layout params it receives, the padding the card adds beyond its
 * content padding. The card's visible edge therefore stays where the margins place it.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class NoPaddingCardView extends CardView {

    public NoPaddingCardView(Context context) {
        super(context);
        applyDefaults();
    }

    public NoPaddingCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaults();
    }

    public NoPaddingCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyDefaults();
    }

    private void applyDefaults() {
        setPreventCornerOverlap(false);
        setUseCompatPadding(true);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // With a bottom padding of 12px and a content padding of 4px, the bottom margin drops by
        // 8px. The params object is changed in place, so passing the same object again subtracts
        // again.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).bottomMargin -= (getPaddingBottom() - getContentPaddingBottom());
            ((ViewGroup.MarginLayoutParams) params).leftMargin -= (getPaddingLeft() - getContentPaddingLeft());
            ((ViewGroup.MarginLayoutParams) params).rightMargin -= (getPaddingRight() - getContentPaddingRight());
            ((ViewGroup.MarginLayoutParams) params).topMargin -= (getPaddingTop() - getContentPaddingTop());
        }
        super.setLayoutParams(params);
    }
}
