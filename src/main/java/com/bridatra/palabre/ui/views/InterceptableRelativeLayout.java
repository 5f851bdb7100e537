/*
 * A RelativeLayout that can hand its decision to take touch events from its children to a
 * TouchInterceptor. When one is set, its answer replaces the default; with none, RelativeLayout
 * behaves as usual.
 */
package com.bridatra.palabre.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptableRelativeLayout extends RelativeLayout {
	private static final String TAG = "InterceptableRelativeLayout";

	public InterceptableRelativeLayout(Context context) {
		super(context);
	}

	public InterceptableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InterceptableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public InterceptableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private TouchInterceptor interceptor;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// A true result makes this layout take the gesture over from its children.
		if (interceptor != null)
			return interceptor.intercept(event);

		return super.onInterceptTouchEvent(event);
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	public void setOnInterceptTouchEventListener(InterceptableRelativeLayout.TouchInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	/**
	 * Called for each event the layout sees before its children do. Returning true intercepts the
	 * gesture.
	 */
	public interface TouchInterceptor {
		boolean intercept(MotionEvent event);
	}

}
