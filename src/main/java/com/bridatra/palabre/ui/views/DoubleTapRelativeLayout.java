/*
 * A RelativeLayout that lets an optional GestureDetector watch every touch passing down to its
 * children, such as to spot double taps, without taking the gesture from them.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class DoubleTapRelativeLayout extends RelativeLayout {

	private static final String TAG = "DoubleTapRelativeLayout";

	private GestureDetector gestureDetector;

	public DoubleTapRelativeLayout(Context context) {
		super(context);
	}

	public DoubleTapRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DoubleTapRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (gestureDetector != null)
			gestureDetector.onTouchEvent(ev);

		// Always returns false, so the detector only observes and the children still receive the
		// full event stream.
		return false;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}
}
