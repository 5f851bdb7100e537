/*
 * A FloatingActionButton that slides down out of view, and back, when setHidden from ScrollHandler
 * is called. onMeasure records how far it must move, which is its height plus its bottom margin.
 * setHidden animates translationY to that offset, or back to 0, over 500 ms.
 */
package com.bridatra.palabre.ui.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class HideableFloatingActionsButton extends FloatingActionButton implements ScrollHandler {

	private boolean hidden;
	private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private float hiddenOffset;

	public HideableFloatingActionsButton(Context context) {
		super(context);
	}

	public HideableFloatingActionsButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public HideableFloatingActionsButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
	}

	@Override
	public void setHidden(boolean hidden) {
		// Repeated calls with the same value start no new animation.
		if (this.hidden != hidden) {
			this.hidden = hidden;
			ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", new float[]{this.hidden?hiddenOffset:0f}).setDuration(500);
			animator.setInterpolator(interpolator);
			animator.start();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured height is used, as it is already set by super.onMeasure, even before the
		// first layout.
		hiddenOffset = getMeasuredHeight();
		// When the layout params are missing or are not MarginLayoutParams, the exception is
		// swallowed and the offset stays at the height alone. Example: a height of 56px with a
		// 16px bottom margin gives an offset of 72px.
		try {
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
            hiddenOffset += layoutParams.bottomMargin;
		}
		catch (Exception e) {

		}
	}
}
