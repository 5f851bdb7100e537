/*
 * Two SKU-keyed maps that BillingHelper fills while answering an inventory query and that callers
 * then read; the adders are package-private, so only billing code fills them.
 */
package com.bridatra.palabre.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The products the user owns and the store's details of the products asked for, by SKU.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasDetails(String sku) {
        return skuDetails.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * Keyed by the purchase's SKU, so a second purchase of one SKU replaces the first.
     */
    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(String sku, SkuDetails details) {
        skuDetails.put(sku, details);
    }
}
