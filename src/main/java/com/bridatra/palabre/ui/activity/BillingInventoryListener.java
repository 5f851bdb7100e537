/*
 * Handles the answer to the billing inventory query that BillingSetupListener starts. When the
 * user owns either remove-ads product, it writes a newly derived user id, turns ads off app-wide
 * and posts a RemoveAdsEvent only the first time. It reaches the activity and its preferences
 * through the parent setup listener.
 */
package com.bridatra.palabre.ui.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.billing.BillingHelper;
import com.bridatra.palabre.billing.BillingResult;
import com.bridatra.palabre.billing.Inventory;
import com.bridatra.palabre.core.bus.RemoveAdsEvent;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.IdentityUtils;

import org.greenrobot.eventbus.EventBus;

class BillingInventoryListener implements BillingHelper.OnQueryInventoryFinishedListener { final BillingSetupListener parent; BillingInventoryListener(BillingSetupListener parent) { this.parent=parent; }

        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // Inventory is checked first, so a null inventory never reaches the SKU lookups below;
            // on failure nothing is changed.
            if (inventory == null || result.isFailure()) {
                // Handle failure
                AppLog.error(MainActivity.TAG, "Problem querying In-app Billing: " + result);
                return;
            }

            if (inventory.hasPurchase("palabre_remove_ads") ||
                    inventory.hasPurchase("palabre_remove_ads_invited")) {
                if (inventory.hasPurchase("palabre_remove_ads"))
                    AppLog.warn(MainActivity.TAG, "Inventory has purchase " + "palabre_remove_ads");

                if (inventory.hasPurchase("palabre_remove_ads_invited"))
                    AppLog.warn(MainActivity.TAG, "Inventory has purchase " + "palabre_remove_ads_invited");

                // Store a new user id
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent.mainActivity);
                // The user id is rewritten on every successful query that finds a purchase, not
                // only once.
                prefs.edit().putString("user_id", IdentityUtils.deriveUserHash(parent.mainActivity, 0)).apply();

                // Set ads to disabled
                PalabreApplication.setAdsEnabled(false);

                // The REMOVE_ADS_INIT flag makes the event fire once per install: the first query
                // posts it and sets the flag, and later queries find the flag true and skip it.
                if (!prefs.getBoolean("REMOVE_ADS_INIT", false)) {
                    EventBus.getDefault().post(new RemoveAdsEvent());
                    prefs.edit().putBoolean("REMOVE_ADS_INIT", true).apply();
                }
            }
        }
    }
