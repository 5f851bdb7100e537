/*
 * Turns ads on or off from the ads menu item's checked state. updateAdsLayout reads isChecked
 * again after setAdsEnabled, so the layout follows whatever state that call leaves on the item.
 */
package com.bridatra.palabre.ui.activity;

import android.view.MenuItem;

class ToggleMenuItemClickListener implements MenuItem.OnMenuItemClickListener { final MainActivity mainActivity; ToggleMenuItemClickListener(MainActivity mainActivity) { this.mainActivity=mainActivity; }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            mainActivity.setAdsEnabled(!mainActivity.adsMenuItem.isChecked());
            mainActivity.updateAdsLayout(mainActivity.adsMenuItem.isChecked());
            return true;
        }
    }
