// Stand-in for Play billing (com.android.billingclient:billing 3.x): told the outcome of a purchase flow (not served by the registries here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
