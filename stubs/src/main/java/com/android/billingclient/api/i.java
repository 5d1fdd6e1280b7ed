// Stand-in for the Play Billing purchases-updated listener (PurchasesUpdatedListener, not served).
package com.android.billingclient.api;

import java.util.List;

public interface i {
    void a(int responseCode, List<g> purchases);
}
