/*
 * Completes a remove-ads purchase. On failure it logs and reruns MainActivity.initBilling; on
 * success it stores a newly derived user id and turns ads off app-wide. Unlike
 * BillingInventoryListener, it neither posts a RemoveAdsEvent nor sets REMOVE_ADS_INIT.
 */
package com.bridatra.palabre.ui.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.billing.BillingHelper;
import com.bridatra.palabre.billing.BillingResult;
import com.bridatra.palabre.billing.Purchase;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.IdentityUtils;

class PurchaseFinishedListener implements BillingHelper.OnPurchaseFinishedListener { final MainActivity mainActivity; PurchaseFinishedListener(MainActivity mainActivity) { this.mainActivity=mainActivity; }

        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (result.isFailure()) {
                // Handle error
                Log.w(MainActivity.TAG, "Error purchasing: " + result);
                // Rerunning initBilling after a failed purchase refreshes billing state the same
                // way a new service connection does.
                mainActivity.initBilling();
            } else {
                AppLog.warn(MainActivity.TAG, "Purchased " + purchase.getSku());

                // Store a new user id
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                prefs.edit().putString("user_id", IdentityUtils.deriveUserHash(mainActivity, 0)).apply();

                PalabreApplication.setAdsEnabled(false);
            }
        }
    }
