/*
 * Stores an integer color as a settings preference, shows it in a swatch widget, and opens a color
 * picker dialog on click. Each constructor reads a palette value from styled attributes and
 * installs the widget layout. onSetInitialValue sends the persisted or default color through
 * setColor, which also runs on every pick: it asks the change listener, persists the value, writes
 * the matching material name and shade, and calls notifyChanged so that onBindView repaints the
 * swatch. The dialog is added under the tag from getColorTag, so onAttachedToActivity can find a
 * dialog already present under that tag and reconnect it to setColor.
 */
package com.bridatra.palabre.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.ui.dialog.ColorPickerDialog;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewUtils;

/**
 * A preference that allows the user to choose a color.
 * Shows a {@link ColorPickerDialog} when clicked.
 */
public class MaterialColorPreference extends Preference {

    /**
     * Swatch view from the most recent bind; it is looked up again on every onBindView.
     */
    private View colorView;
    /**
     * ARGB color shown and persisted; 0 until onSetInitialValue or setColor runs.
     */
    private int color = 0;

    /**
     * Read from the first attribute of the styleable and passed unchanged to
     * ColorPickerDialog.newInstance.
     */
    private int palette;

    private int layoutRes = R.layout.preference_color;

    public MaterialColorPreference(Context context) {
        super(context);
        loadAttributes(null, 0);
    }

    public MaterialColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs, 0);
    }

    public MaterialColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs, defStyleAttr);
    }

    private void loadAttributes(AttributeSet attrs, int defStyleAttr) {
        // defStyleAttr is passed as both the default style attribute and the default style
        // resource; with the one-argument constructor, attrs is null and both are 0.
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MaterialColorPreference, defStyleAttr, defStyleAttr);
        try {
            // Index 0 is the first attribute declared in R.styleable.MaterialColorPreference; the
            // result is 0 when it is absent.
            palette = typedArray.getInt(0, 0);
        } finally {
            // Recycled in finally so the array is returned even if reading it throws.
            typedArray.recycle();
        }
        setWidgetLayoutResource(layoutRes);
    }

    /**
     * An ImageView gets an oval GradientDrawable swatch and a TextView gets its text color set; a
     * null view or any other view type is left unchanged.
     */
    private static void applyColor(View colorView, int color) {
        if (colorView instanceof ImageView) {
            ImageView colorImageView = (ImageView) colorView;
            Resources res = colorImageView.getContext().getResources();
            GradientDrawable colorTile;
            Drawable existingDrawable = colorImageView.getDrawable();
            // An existing GradientDrawable is reused, so rebinding changes its colors instead of
            // allocating a new tile.
            if (existingDrawable != null && existingDrawable instanceof GradientDrawable) {
                colorTile = (GradientDrawable) existingDrawable;
            } else {
                colorTile = new GradientDrawable();
                colorTile.setShape(GradientDrawable.OVAL);
            }
            // The stroke darkens each channel to 192/256 of its value using integer division, so
            // red 200 becomes 150. Color.rgb makes the stroke fully opaque even when the fill is
            // translucent.
            int strokeColor = Color.rgb(
                    192 * Color.red(color) / 256,
                    192 * Color.green(color) / 256,
                    192 * Color.blue(color) / 256
            );
            colorTile.setColor(color);
            // A 1dp stroke is converted to pixels and truncated, giving 2px at density 2.0 and 0px
            // below density 1.0.
            colorTile.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    res.getDisplayMetrics()), strokeColor);
            colorImageView.setImageDrawable(colorTile);
        } else if (colorView instanceof TextView) {
            ((TextView) colorView).setTextColor(color);
        }
    }

    public String getColorTag() {
        // The key is concatenated as is, so a null key gives "color_null".
        return "color_" + getKey();
    }

    /**
     * The change listener can veto the new color, in which case nothing is stored or persisted.
     * notifyChanged leads to a rebind, which repaints the swatch. The colour's material name and
     * shade are stored beside it (key_COLOR, key_HUE), where ThemeColors reads them.
     */
    public void setColor(int color) {
        // When the listener returns false, the field, the stored value and the swatch all keep the
        // old color.
        if (callChangeListener(color)) {
            this.color = color;
            persistInt(color);
            // A null result means no material match; then only the integer is stored and the
            // _COLOR and _HUE entries keep their previous values.
            Pair<String, Integer> material = ViewUtils.findMaterialColor(getContext(), color);
            if (material != null && shouldPersist()) {
                getEditor().putString(getKey() + "_COLOR", material.first).putInt(getKey() + "_HUE", material.second).apply();
                // Called after the editor has applied the new name and shade, which
                // SharedPreferences makes visible in memory at once.
                ThemeColors.resetColors(getContext());
            }
            notifyChanged();
        }
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        // Requires the preference's context to be an Activity; any other context makes the cast
        // throw.
        final ColorPickerDialog cpd = (ColorPickerDialog)((Activity) getContext()).getFragmentManager().findFragmentByTag(getColorTag());
        if (cpd != null) {
            cpd.setOnColorSelectedListener(new ColorPickerDialog.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    setColor(color);
                }
            });
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        colorView = view.findViewById(R.id.color_view);
        applyColor(colorView, color);
    }

    @Override
    protected void onClick() {
        super.onClick();
        // The title must be a String; any other CharSequence makes the cast throw.
        ColorPickerDialog clrDialog = ColorPickerDialog.newInstance((String) getTitle(),
            palette);
        clrDialog.setOnColorSelectedListener(new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                setColor(color);
            }
        });
        // A commit refused with IllegalStateException, as happens after the activity has saved its
        // state, is ignored, and the click shows nothing.
        try {
            ((Activity)getContext()).getFragmentManager().beginTransaction().add(clrDialog, getColorTag()).commit();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // An absent default value in XML reads as 0.
        return typedArray.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Going through setColor applies the listener check, persistence and material keys to the
        // initial value as well; with no persisted value, 0 is used.
        setColor(restorePersistedValue ? getPersistedInt(0) : (Integer) defaultValue);
    }
}
