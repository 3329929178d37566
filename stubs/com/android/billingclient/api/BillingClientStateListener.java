// Stand-in for Play billing (com.android.billingclient:billing 3.x): told when the connection to the store is set up or lost (not served by the registries here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
