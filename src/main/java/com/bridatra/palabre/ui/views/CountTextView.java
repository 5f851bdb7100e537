/*
 * A TextView that paints a filled, rounded rectangle behind its text, colored by a CountState.
 * GREY uses grey, SELECTED uses the theme's active color, and TRANSPARENT paints nothing. init
 * sets a 2dp size used as the corner radius and resolves both colors through updateColors. onDraw
 * picks the color from the current state and then lets TextView draw the text on top.
 */
package com.bridatra.palabre.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewUtils;

public class CountTextView extends TextView {

	private static final String TAG = "CountTextView";
	/**
	 * Starts as GREY. setCurrentState only stores the new value, and the view shows it on its next
	 * draw, so callers must trigger a redraw.
	 */
	private CountState state = CountState.GREY;
	private Paint paint;
	private int strokeWidth;
	private int activeColor;
	private int greyColor;

	public CountTextView(Context context) {
		super(context);

		init(null);
	}

	public CountTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(attrs);
	}

	public CountTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init(attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CountTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// The paint keeps its default fill style, so strokeWidth serves only as the corner radius
		// in onDraw.
		this.paint = new Paint();
		this.strokeWidth = ViewUtils.dpToPx(getContext(), 2);

		paint.setStrokeWidth(strokeWidth);
		paint.setAntiAlias(true);

		updateColors();
	}

	/**
	 * Public so the colors can be read again after a theme change. It does not redraw the view.
	 */
	public void updateColors() {
		if (ThemeColors.isCustomColorsEnabled()) {
			activeColor = ThemeColors.getPrimaryColor(getContext());
		}
		else {
			if (ThemeColors.isDarkTheme(getContext())) {
				activeColor = getContext().getResources().getColor(R.color.teal);
			}
			else {
				activeColor = getContext().getResources().getColor(R.color.teal_dark);
			}
		}
		greyColor = getContext().getResources().getColor(R.color.grey_88_transp);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		if (state != CountState.TRANSPARENT) {
			if (state == CountState.GREY) {
				paint.setColor(greyColor);
			}
			else {
				paint.setColor(activeColor);
			}

			if (Build.VERSION.SDK_INT >= 21) {
				canvas.drawRoundRect(0, 0, canvas.getWidth(), canvas.getHeight(), strokeWidth, strokeWidth, paint);
			} else {
				// rounded rectangle built by hand, drawRoundRect with coordinates needs API 21
				Path path = new Path();
				int width = canvas.getWidth();
				int height = canvas.getHeight();

				// The path starts on the right edge one radius below the top, then runs across the
				// top, down the left, along the bottom and up the right. With strokeWidth 4 and
				// width 40, the top edge runs from x 36 to x 4.
				path.moveTo(width, 0 + strokeWidth);
				path.rQuadTo(0, -strokeWidth, -strokeWidth, -strokeWidth);
				path.rLineTo(-width + 2 * strokeWidth, 0);
				path.rQuadTo(-strokeWidth, 0, -strokeWidth, strokeWidth);
				path.rLineTo(0, height - 2 * strokeWidth);
				path.rQuadTo(0, strokeWidth, strokeWidth, strokeWidth);
				path.rLineTo(width - 2 * strokeWidth, 0);
				path.rQuadTo(strokeWidth, 0, strokeWidth, -strokeWidth);
				path.rLineTo(0, -height + 2 * strokeWidth);
				path.close();
				canvas.drawPath(path, paint);
			}
		}

		// Called after the background is painted, so the text draws over it.
		super.onDraw(canvas);
	}

	public void setCurrentState(CountState state) {
		this.state = state;
	}

	public enum CountState {SELECTED, TRANSPARENT, GREY}
}
