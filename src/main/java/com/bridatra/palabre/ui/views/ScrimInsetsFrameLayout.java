/*
 * Frame layout that paints a scrim drawable over the system window insets, in four bands along the
 * top, bottom, left and right edges. readAttributes loads the drawable and turns drawing off;
 * fitSystemWindows stores a copy of the insets, enables drawing when a scrim exists, requests a
 * redraw and reports the insets to an optional listener. draw paints the bands over the children
 * only once both insets and a scrim are present.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bridatra.palabre.R;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrim;
	private Rect insets;
	private Rect scrimRect = new Rect();

	private OnInsetsChangedListener insetsCallback;

	public ScrimInsetsFrameLayout(Context context) {
		super(context);
		readAttributes(context, null, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Index 0 of the ScrimInsetsView styleable holds the scrim drawable; when no attributes
		// array is returned, scrim stays null.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView, defStyle, 0);
		if (a == null) {
			return;
		}

		scrim = a.getDrawable(0);
		a.recycle();

		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		if (insets != null && scrim != null) {
			int layer = canvas.save();

			// Undoes scrolling so the bands stay pinned to the visible edges; the left and right
			// bands span only between the top and bottom insets, so corners are not painted twice.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimRect.set(0, 0, width, insets.top);
			scrim.setBounds(scrimRect);
			scrim.draw(canvas);

			// Bottom
			scrimRect.set(0, height - insets.bottom, width, height);
			scrim.setBounds(scrimRect);
			scrim.draw(canvas);

			// Left
			scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(scrimRect);
			scrim.draw(canvas);

			// Right
			scrimRect.set(
					width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(scrimRect);
			scrim.draw(canvas);

			canvas.restoreToCount(layer);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Keeps its own copy, so later changes to the passed rect do not move the bands.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		ViewCompat.postInvalidateOnAnimation(this);

		if (insetsCallback != null) {
			insetsCallback.onInsetsChanged(insets);
		}

		// Returning true tells the framework the insets were consumed by this view.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			// Registering this view as the drawable's callback lets the drawable request redraws;
			// onDetachedFromWindow clears it again.
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsChangedListener insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	/**
	 * An interface for receiving System Window Inset values.
	 */
	public interface OnInsetsChangedListener {
		void onInsetsChanged(Rect insets);
	}
}
