/*
 * Check-change listener that passes the theme name "Dark" to the setup screen's chooseTheme when
 * its button becomes checked.
 */
package com.bridatra.palabre.ui.activity;

import android.widget.CompoundButton;

/**
 * Picks the dark theme.
 */
class DarkThemeCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final WelcomeSetupActivity activity;

    DarkThemeCheckListener(WelcomeSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking is ignored, which leaves the choice to the newly checked button.
        if (isChecked) {
            activity.chooseTheme("Dark");
        }
    }
}
