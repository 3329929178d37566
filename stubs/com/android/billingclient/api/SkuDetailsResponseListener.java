// Stand-in for Play billing (com.android.billingclient:billing 3.x): told the answer to a product details query (not served by the registries here).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
