// Stand-in for Play billing (com.android.billingclient:billing 3.x): told the outcome of consuming a purchase (not served by the registries here).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
