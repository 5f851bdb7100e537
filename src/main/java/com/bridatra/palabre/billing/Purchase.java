/*
 * Holds only the SKU, which BillingHelper uses as its key.
 */
package com.bridatra.palabre.billing;

/**
 * One owned product.
 */
public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
