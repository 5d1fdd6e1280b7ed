// Stand-in for the Play Billing product-details listener (SkuDetailsResponseListener, not served).
package com.android.billingclient.api;

import java.util.List;

public interface l {
    void a(int responseCode, List<j> products);
}
