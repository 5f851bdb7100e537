/*
 * A TextView that applies a font from the FontView attributes and tints its left compound
 * drawable. Each constructor calls applyFont except inside the layout editor, where isInEditMode
 * is true.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {

	public FontTextView(Context context) {
		super(context);

		if (!isInEditMode())
			applyFont(context, null);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode())
			applyFont(context, attrs);
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		if (!isInEditMode())
			applyFont(context, attrs);
	}

	private void applyFont(Context context, AttributeSet attrs) {

		// Index 1 of the FontView array gives the font id, default 0, which is resolved through
		// FontFamily.fromId and FontCache. Index 0 gives the drawable tint, dark grey by default.
		TypedArray ta = context.obtainStyledAttributes(attrs, com.bridatra.palabre.R.styleable.FontView);
		int fontIndex = ta.getInt(1, 0);
		int drawableColor = ta.getColor(0, Color.DKGRAY);
		ta.recycle();

		if (!isInEditMode())
			setTypeface(FontCache.getInstance(getContext()).getTypeface(FontFamily.fromId(fontIndex)));

		// tint the left compound drawable
		if (getCompoundDrawables().length > 0) {
			Drawable currentDrawable = getCompoundDrawables()[0];
			// Slot 0 of getCompoundDrawables is the left drawable. It is null when none is set,
			// and is then skipped.
			if (currentDrawable != null) {
				Drawable wrapped = DrawableCompat.wrap(currentDrawable);
				DrawableCompat.setTint(wrapped, drawableColor);
			}
		}
	}
}
