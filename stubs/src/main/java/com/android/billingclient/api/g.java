// Stand-in for the Play Billing purchase (Purchase, not served): only its SKU.
package com.android.billingclient.api;

public class g {
    private final String sku;

    g(String sku) {
        this.sku = sku;
    }

    /** The purchased product's SKU. */
    public String a() {
        return sku;
    }
}
