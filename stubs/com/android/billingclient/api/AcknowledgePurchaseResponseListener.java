// Stand-in for Play billing (com.android.billingclient:billing 3.x): told the outcome of acknowledging a purchase (not served by the registries here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
