/*
 * Reacts to the end of billing setup. On failure it only logs; on success it asks MainActivity's
 * billingHelper to query the two remove-ads products and hands the answer to a
 * BillingInventoryListener.
 */
package com.bridatra.palabre.ui.activity;

import com.bridatra.palabre.billing.BillingHelper;
import com.bridatra.palabre.billing.BillingResult;
import com.bridatra.palabre.billing.BillingSetupCallback;
import com.bridatra.palabre.util.AppLog;

import java.util.ArrayList;
import java.util.List;

class BillingSetupListener implements BillingSetupCallback { final MainActivity mainActivity; BillingSetupListener(MainActivity mainActivity) { this.mainActivity=mainActivity; }

        @Override
        public void onSetupFinished(BillingResult result) {
            if (!result.isSuccess()) {
                // There was a problem.
                AppLog.warn(MainActivity.TAG, "Problem setting up In-app Billing: " + result);

            } else {

                // IAB is set up, now get an inventory of what the user owns
                List<String> skus = new ArrayList<>();
                // These ids must match the ones BillingInventoryListener checks with hasPurchase.
                skus.add("palabre_remove_ads");
                skus.add("palabre_remove_ads_invited");

                // A billing exception, an illegal helper state or a null helper is logged here
                // rather than thrown out of the callback; other exceptions still propagate.
                try {
                    mainActivity.billingHelper.queryInventoryAsync(true, skus, null, new BillingInventoryListener(this));
                } catch (BillingHelper.IabException | IllegalStateException | NullPointerException e) {
                    if (AppLog.isLoggingReady()) AppLog.exception(MainActivity.TAG, e.getMessage(), e);
                    AppLog.exception(MainActivity.TAG, e.getMessage(), e);
                }
            }
        }
    }
