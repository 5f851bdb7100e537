/*
 * Check-change listener that passes an empty theme name to the setup screen's chooseTheme when its
 * button becomes checked.
 */
package com.bridatra.palabre.ui.activity;

import android.widget.CompoundButton;

/**
 * Picks the light theme.
 */
class WhiteThemeCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final WelcomeSetupActivity activity;

    WhiteThemeCheckListener(WelcomeSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking is ignored, so only the newly checked button acts.
        if (isChecked) {
            activity.chooseTheme("");
        }
    }
}
