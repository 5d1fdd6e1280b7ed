// Stand-in for the Play Billing connection listener (BillingClientStateListener, not served).
package com.android.billingclient.api;

public interface d {
    /** The connection was lost. */
    void a();

    /** Setup finished with this response code (0 = ok). */
    void a(int responseCode);
}
