package com.bridatra.palabre.billing;

/**
 * The store's listing of one product.
 */
public class SkuDetails {

    private final String price;

    public SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
