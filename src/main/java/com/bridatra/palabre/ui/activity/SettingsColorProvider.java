package com.bridatra.palabre.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.bridatra.palabre.R;
import com.bridatra.palabre.ui.views.TabColorizer;
import com.bridatra.palabre.util.ThemeColors;

/**
 * Colours of the settings tabs: the indicator in the accent colour (the custom one when custom colours are on), no
 * dividers.
 */
class SettingsColorProvider implements TabColorizer {

    private final Context context;

    SettingsColorProvider(Context context) {
        this.context = context;
    }

    @Override
    public int getIndicatorColor(int position) {
        return ThemeColors.isCustomColorsEnabled() ? ThemeColors.getAccentColor(context)
                : ContextCompat.getColor(context, R.color.white);
    }

    @Override
    public int getDividerColor(int position) {
        return Color.TRANSPARENT;
    }
}
