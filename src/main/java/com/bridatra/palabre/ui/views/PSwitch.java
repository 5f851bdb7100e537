/*
 * A SwitchCompat that, when custom colors are enabled on API 21 and above, tints its track and
 * thumb with color state lists. The lists are built from the accent color and from theme
 * attributes. Each constructor calls applyTint unless the view is in edit mode. resolveColor reads
 * one theme attribute, and withAlpha, applyAlpha and resolveDisabledColor derive translucent
 * variants from it.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.util.ThemeColors;

/**
 * Switch whose track and thumb are tinted with the accent color
 */
public class PSwitch extends android.support.v7.widget.SwitchCompat {
    private static final String TAG = "PSwitch";

    public PSwitch(Context context) {
        super(context);
        if (!isInEditMode()) {
            applyTint();
        }
    }

    public PSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyTint();
        }
    }

    public PSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            applyTint();
        }
    }

    /**
     * Reads one color attribute from the context theme through attrBuffer, returning 0 when it is
     * missing. The buffer is static and shared by all instances, so calls must not overlap.
     */
    int resolveColor(int attr) {
        attrBuffer[0] = attr;
        TypedArray typedArray = getContext().obtainStyledAttributes(null, attrBuffer);
        try {
            return typedArray.getColor(0, 0);
        } finally {
            typedArray.recycle();
        }
    }

    int withAlpha(int attr, float alpha) {
        int color = resolveColor(attr);
        // Keeps the RGB bits and scales the existing alpha: an alpha of 255 times 0.3 is 76.5,
        // which rounds to 77 (0x4D).
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    public ColorStateList createTrackColors(Context context) {
        // The first matching state set wins, so disabled is tested before checked, and the empty
        // set catches the rest. The track is the foreground color at 10% when disabled, the accent
        // at 30% when checked, and the foreground at 30% otherwise.
        return new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        }, new int[]{
                withAlpha(android.R.attr.colorForeground, 0.1f),
                applyAlpha(ThemeColors.getAccentColor(context), 0.3f),
                withAlpha(android.R.attr.colorForeground, 0.3f),
        });
    }

    public ColorStateList createThumbColors(Context context) {
        // The thumb uses the normal thumb color at disabled alpha when disabled, the full accent
        // when checked, and the normal thumb color otherwise.
        return new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        }, new int[]{
                resolveDisabledColor(R.attr.colorSwitchThumbNormal),
                ThemeColors.getAccentColor(context),
                resolveColor(R.attr.colorSwitchThumbNormal),
        });
    }

    /**
     * Single-slot attribute array reused by resolveColor to avoid allocating on each lookup.
     */
    private static final int[] attrBuffer = new int[1];

    private TypedValue typedValue = new TypedValue();

    int resolveDisabledColor(int attr) {
        // disabledAlpha is resolved from the application's theme, not the view's context, and
        // written into this instance's reusable TypedValue.
        PalabreApplication.getInstance().getTheme().
                resolveAttribute(android.R.attr.disabledAlpha, typedValue, true);
        float disabledAlpha = typedValue.getFloat();
        return withAlpha(attr, disabledAlpha);
    }

    int applyAlpha(int color, float alpha) {
        // Same alpha scaling as withAlpha, but applied to a color already resolved.
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    public void applyTint() {
        // Drawable.setTintList requires API 21; below that, or with custom colors off, the default
        // tints stay.
        if (ThemeColors.isCustomColorsEnabled() && android.os.Build.VERSION.SDK_INT >= 21) {
            getTrackDrawable().setTintList(createTrackColors(getContext()));
            getThumbDrawable().setTintList(createThumbColors(getContext()));
        }
    }


    @Override
    public void setTrackDrawable(Drawable drawable) {
        super.setTrackDrawable(drawable);
    }

    @Override
    public Drawable getTrackDrawable() {
        return super.getTrackDrawable();
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }
}
