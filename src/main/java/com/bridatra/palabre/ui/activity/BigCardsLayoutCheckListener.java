/*
 * Check-change listener that sets the setup screen's list layout to LIST_BIG when its button
 * becomes checked.
 */
package com.bridatra.palabre.ui.activity;

import android.widget.CompoundButton;

import com.bridatra.palabre.core.ListViewType;

/**
 * Picks the list of big cards.
 */
class BigCardsLayoutCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final WelcomeSetupActivity activity;

    BigCardsLayoutCheckListener(WelcomeSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking does nothing, so only the newly checked button changes the choice.
        if (isChecked) {
            activity.chooseListLayout(ListViewType.LIST_BIG);
        }
    }
}
