/*
 * An EditText that tints its underline background and its cursor when constructed. setTint picks a
 * divider color: teal when custom colors are off, the accent color otherwise. It builds a state
 * list that uses nav_icon when disabled and when enabled but neither pressed nor focused, and the
 * divider color in every other state. It then tints the background and calls tintCursor, which
 * swaps in tinted cursor drawables through reflection.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.TintableBackgroundView;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.util.ThemeColors;

import java.lang.reflect.Field;

/**
 * Utility class to tint EditText text borders
 */
public class PalabreEditText extends android.widget.EditText {

    public PalabreEditText(Context context) {
        super(context);
        applyTint();
    }

    public PalabreEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint();
    }

    public PalabreEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint();
    }

    public PalabreEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyTint();
    }

    @CheckResult @Nullable
    public static Drawable tintDrawable(@Nullable Drawable drawable, @ColorInt int color) {
        // A null drawable passes through as null.
        if (drawable == null) {
            return null;
        }
        drawable = DrawableCompat.wrap(drawable.mutate());
        // SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint.
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    private void applyTint() {
        setTint(this);
    }

    /**
     * Reads TextView's private cursor resource and editor fields by reflection. Any failure, such
     * as a missing field or a different field type, is caught and printed, and the cursor keeps
     * its look.
     */
    public void tintCursor(@NonNull EditText editText, @ColorInt int dividerColor) {
        try {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(editText);

            // Get the editor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(editText);

            // Tint two copies of the cursor drawable and set them on the editor
            Drawable drawable[] = new Drawable[2];
            // Two separate drawables are loaded and each is tinted after mutate, then both are
            // written into the editor's two-slot cursor array.
            drawable[0] = ContextCompat.getDrawable(editText.getContext(), drawableResId);
            drawable[0] = tintDrawable(drawable[0], dividerColor);
            drawable[1] = ContextCompat.getDrawable(editText.getContext(), drawableResId);
            drawable[1] = tintDrawable(drawable[1], dividerColor);
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawable);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTint(@NonNull EditText dialogEditText) {
        // The empty state set is last and catches focused or pressed enabled fields, which take
        // the divider color.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled }, // disabled
                new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed, -android.R.attr.state_focused }, // unfocused
                new int[] { }
        };

        int dividerColor;
        if (!ThemeColors.isCustomColorsEnabled()) {
            dividerColor = ContextCompat.getColor(getContext(), R.color.teal);
        } else {
            dividerColor = ThemeColors.getAccentColor(dialogEditText.getContext());
        }

        int[] colors = new int[] {
                ContextCompat.getColor(dialogEditText.getContext(), R.color.nav_icon),
                ContextCompat.getColor(dialogEditText.getContext(), R.color.nav_icon),
                dividerColor
        };

        ColorStateList stateList = new ColorStateList(states, colors);

        // Plain EditText, which this class extends, does not implement TintableBackgroundView, so
        // it uses the API 21 branch; below API 21 its background stays untinted.
        if (dialogEditText instanceof TintableBackgroundView) {
            ViewCompat.setBackgroundTintList(dialogEditText, stateList);
        }
        else if (android.os.Build.VERSION.SDK_INT >= 21) {
            dialogEditText.setBackgroundTintList(stateList);
        }
        // The cursor is tinted on every API level, using the divider color chosen above.
        tintCursor(dialogEditText, dividerColor);
    }
}
