package com.bridatra.palabre.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play in-app billing helper: the billing service the app binds to can't be had here. The store
 * lists the app's products with their prices; a purchase goes through the store app's buy screen (an activity for
 * {@link #ACTION_PURCHASE} in package {@link #STORE_PACKAGE}), which this machine lacks: without it the purchase
 * flow fails as "billing unavailable" and the inventory holds nothing, so the app stays unpaid. A purchase that
 * screen returns (RESULT_OK with {@link #EXTRA_SKU}) is owned, kept in the store's own file, until it is consumed.
 * As with the store's service, the answers to queries and consumptions come later, on the main thread.
 */
public class BillingHelper {

    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    public static final int RESPONSE_ITEM_UNAVAILABLE = 4;

    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final String EXTRA_SKU = "ITEM_ID";

    /** The store's listing: the products the app sells and their prices. */
    static final Map<String, String> CATALOGUE = new LinkedHashMap<>();

    static {
        CATALOGUE.put("palabre_remove_ads", "€2.99");
        CATALOGUE.put("palabre_remove_ads_invited", "€1.99");
        CATALOGUE.put("support_1", "€0.99");
        CATALOGUE.put("support_2", "€1.99");
        CATALOGUE.put("support_3", "€2.99");
        CATALOGUE.put("support_4", "€4.99");
        CATALOGUE.put("support_5", "€9.99");
        CATALOGUE.put("support_6", "€19.99");
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class IabException extends Exception {
        public IabException(String message) {
            super(message);
        }
    }

    private final SharedPreferences owned;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private int purchaseRequestCode;
    private String purchaseSku;
    private OnPurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context) {
        owned = context.getApplicationContext().getSharedPreferences("billing_store", Context.MODE_PRIVATE);
    }

    public void startSetup(BillingSetupCallback callback) {
        callback.onSetupFinished(new BillingResult(RESPONSE_OK, "Setup successful."));
    }

    /**
     * Every product owned, and the store's details of those asked for (when querySkuDetails is set).
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus,
            final OnQueryInventoryFinishedListener listener) throws IabException {
        final Inventory inventory = new Inventory();
        for (String sku : ownedSkus()) {
            inventory.addPurchase(new Purchase(sku));
        }
        if (querySkuDetails && itemSkus != null) {
            for (String sku : itemSkus) {
                if (CATALOGUE.containsKey(sku)) {
                    inventory.addSkuDetails(sku, new SkuDetails(CATALOGUE.get(sku)));
                }
            }
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabException {
        Set<String> skus = ownedSkus();
        boolean wasOwned = skus.remove(purchase.getSku());
        owned.edit().putStringSet("skus", skus).apply();
        final BillingResult result = wasOwned
                ? new BillingResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku())
                : new BillingResult(RESPONSE_ITEM_UNAVAILABLE, "Not owned: " + purchase.getSku());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Opens the store's buy screen; its answer comes back through the activity's onActivityResult, which hands it
     * to {@link #handleActivityResult}.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener)
            throws IabException {
        Intent buy = new Intent(ACTION_PURCHASE).setPackage(STORE_PACKAGE).putExtra(EXTRA_SKU, sku);
        if (!CATALOGUE.containsKey(sku)) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_ITEM_UNAVAILABLE, "Unknown item " + sku), null);
        } else if (activity.getPackageManager().resolveActivity(buy, 0) == null) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing unavailable."), null);
        } else {
            purchaseRequestCode = requestCode;
            purchaseSku = sku;
            purchaseListener = listener;
            activity.startActivityForResult(buy, requestCode);
        }
    }

    /**
     * @return whether the result was the store's answer to the pending purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (resultCode != Activity.RESULT_OK || data == null || !purchaseSku.equals(data.getStringExtra(EXTRA_SKU))) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_USER_CANCELED, "User canceled."), null);
        } else {
            Set<String> skus = ownedSkus();
            skus.add(purchaseSku);
            owned.edit().putStringSet("skus", skus).apply();
            listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Success"), new Purchase(purchaseSku));
        }
        return true;
    }

    private Set<String> ownedSkus() {
        return new HashSet<>(owned.getStringSet("skus", new HashSet<String>()));
    }
}
