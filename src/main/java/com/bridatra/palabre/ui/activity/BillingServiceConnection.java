/*
 * Keeps MainActivity.billingService in step with the bound billing service. On connect it sets the
 * field and then calls initBilling; on disconnect it sets the field to null, so users of the field
 * must expect null.
 */
package com.bridatra.palabre.ui.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

class BillingServiceConnection implements ServiceConnection { final MainActivity mainActivity; BillingServiceConnection(MainActivity mainActivity) { this.mainActivity=mainActivity; }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mainActivity.billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mainActivity.billingService = IInAppBillingService.Stub.asInterface(service);
            mainActivity.initBilling();
        }
    }
