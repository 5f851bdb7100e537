/*
 * A CheckBox that, when custom colors are enabled, tints its button by state: nav_icon when
 * disabled or unchecked, and the accent color when checked. On API 21 and above, setTint uses
 * setButtonTintList. Earlier versions replace the button with the AppCompat check drawable tinted
 * through DrawableCompat. setTint works on any CheckBox passed in, not only this one.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.bridatra.palabre.R;
import com.bridatra.palabre.util.ThemeColors;

/**
 * Utility class to tint checkboxes
 */
public class PalabreCheckBox extends android.widget.CheckBox {

    public PalabreCheckBox(Context context) {
        super(context);
        applyTint();
    }

    public PalabreCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint();
    }

    public PalabreCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint();
    }

    public PalabreCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyTint();
    }

    @CheckResult @Nullable
    public static Drawable tintDrawable(@Nullable Drawable drawable, @NonNull ColorStateList colors) {
        // A null drawable is returned as null without tinting.
        if (drawable == null) {
            return null;
        }
        // mutate keeps the tint from reaching other drawables that share the same state, and wrap
        // lets DrawableCompat tint it before API 21.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(drawable, colors);
        return drawable;
    }

    boolean tinted = false;
    private void applyTint() {
        setTint(this);
    }

    public void setTint(@NonNull CheckBox checkBox) {
        if (!ThemeColors.isCustomColorsEnabled()) {
            return;
        }
        // The first matching row wins; enabled checked boxes reach only the last row, which holds
        // the accent color.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled }, // disabled
                new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked }, // unchecked
                new int[] { android.R.attr.state_enabled, android.R.attr.state_checked }, // checked
        };

        int[] colors = new int[] {
                ContextCompat.getColor(checkBox.getContext(), R.color.nav_icon),
                ContextCompat.getColor(checkBox.getContext(), R.color.nav_icon),
                ThemeColors.getAccentColor(checkBox.getContext())
        };

        ColorStateList stateList = new ColorStateList(states, colors);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            checkBox.setButtonTintList(stateList);
        }
        else
        {
            // On older versions the button drawable is replaced outright, so any button set
            // earlier is discarded.
            Drawable checkBoxDrawable = tintDrawable(ContextCompat.getDrawable(checkBox.getContext(), R.drawable.abc_btn_check_material),
                    stateList);
            checkBox.setButtonDrawable(checkBoxDrawable);
        }
    }
}
