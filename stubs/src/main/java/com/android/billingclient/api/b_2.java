// Stand-in for the Play Billing client (not served): answers unpaid; only a test's own call adds an owned purchase or a product.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects with response 0 and answers on the main looper, as the service does. Purchase history
 * and product queries return what the test hooks below added, and nothing otherwise.
 *
 * The hook state belongs to the application that built the newest client: a client built by
 * another application (a new Robolectric test) starts unpaid again; the same application
 * building again (onCreate run a second time) keeps it.
 */
public class b_2 {

    private static Context owner;
    private static final List<String> ownedSkus = new ArrayList<>();
    private static final List<j> products = new ArrayList<>();
    private static i purchasesListener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Builder for a client. */
    public static a_2 a(Context context) {
        return new a_2(context.getApplicationContext());
    }

    public static class a_2 {
        private final Context context;
        private i listener;

        a_2(Context context) {
            this.context = context;
        }

        /** Sets the listener that new purchases are reported to. */
        public a_2 a(i listener) {
            this.listener = listener;
            return this;
        }

        /** Builds the client. */
        public b_2 a() {
            synchronized (b_2.class) {
                if (owner != context) {
                    owner = context;
                    ownedSkus.clear();
                    products.clear();
                }
                purchasesListener = listener;
            }
            return new b_2();
        }
    }

    private b_2() {
    }

    /** Starts the connection: the listener hears setup finished with response 0. */
    public void a(final d listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Setup always finishes with response 0 in this stub, without reaching any
                // service, unlike the Play Billing library, which can report an error code such as
                // service unavailable.
                listener.a(0);
            }
        });
    }

    /** Purchase history of a product type: the owned purchases a test added (in-app only). */
    public void a(String skuType, final h listener) {
        final List<g> result = new ArrayList<>();
        synchronized (b_2.class) {
            if ("inapp".equals(skuType)) {
                for (String sku : ownedSkus) {
                    result.add(new g(sku));
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(0, result);
            }
        });
    }

    /** Product details for the asked SKUs: the products a test added (in-app only). */
    public void a(k params, final l listener) {
        final List<j> result = new ArrayList<>();
        synchronized (b_2.class) {
            if ("inapp".equals(params.type)) {
                for (j product : products) {
                    if (params.skus.contains(product.a())) {
                        result.add(product);
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(0, result);
            }
        });
    }

    // ---- Test hooks: only a test's own call makes anything owned or offered. ----

    /** Test hook: the newest client's application owns this in-app product from now on. */
    public static synchronized void addOwnedPurchase(String sku) {
        if (!ownedSkus.contains(sku)) {
            ownedSkus.add(sku);
        }
    }

    /** Test hook: this in-app product is offered at this price from now on. */
    public static synchronized void addProduct(String sku, String price, long priceMicros) {
        products.add(new j(sku, price, priceMicros));
    }

    /**
     * Test hook: a purchase of this product completes. It becomes owned and the purchases
     * listener of the newest client hears it (response 0), on the calling thread.
     */
    public static void reportPurchase(String sku) {
        i listener;
        synchronized (b_2.class) {
            addOwnedPurchase(sku);
            listener = purchasesListener;
        }
        if (listener != null) {
            listener.a(0, Collections.singletonList(new g(sku)));
        }
    }
}
