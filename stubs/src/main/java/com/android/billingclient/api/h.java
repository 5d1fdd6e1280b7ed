// Stand-in for the Play Billing purchase-history listener (PurchaseHistoryResponseListener, not served).
package com.android.billingclient.api;

import java.util.List;

public interface h {
    void a(int responseCode, List<g> purchases);
}
