/*
 * Check-change listener that sets the setup screen's list layout to LIST when its button becomes
 * checked.
 */
package com.bridatra.palabre.ui.activity;

import android.widget.CompoundButton;

import com.bridatra.palabre.core.ListViewType;

/**
 * Picks the plain list.
 */
class ListLayoutCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final WelcomeSetupActivity activity;

    ListLayoutCheckListener(WelcomeSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Being unchecked is ignored, so the choice follows whichever button is checked.
        if (isChecked) {
            activity.chooseListLayout(ListViewType.LIST);
        }
    }
}
