// Stand-in for the Play Billing product details (SkuDetails, not served): SKU, price text, price in micros.
package com.android.billingclient.api;

public class j {
    private final String sku;
    private final String price;
    private final long priceMicros;

    j(String sku, String price, long priceMicros) {
        this.sku = sku;
        this.price = price;
        this.priceMicros = priceMicros;
    }

    /** The product's SKU. */
    public String a() {
        return sku;
    }

    /** The formatted price. */
    public String b() {
        return price;
    }

    /** The price in micros of the currency unit. */
    public long c() {
        return priceMicros;
    }
}
