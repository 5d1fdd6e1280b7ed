// Stand-in for the Play Billing product query parameters (SkuDetailsParams, not served).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class k {
    final List<String> skus;
    final String type;

    private k(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    /** A new builder. */
    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private List<String> skus = new ArrayList<>();
        private String type;

        /** The SKUs to ask for. */
        public a_2 a(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /** The product type ("inapp"). */
        public a_2 a(String type) {
            this.type = type;
            return this;
        }

        /** Builds the parameters. */
        public k a() {
            return new k(skus, type);
        }
    }
}
