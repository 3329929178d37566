// Stand-in for Play billing (com.android.billingclient:billing 3.x): one purchase, parsed from the store's JSON (not served by the registries here).
// JSON keys as the store sends them: orderId, productId, purchaseTime (ms), purchaseToken (or token),
// purchaseState (0 = purchased, 4 = pending; missing = purchased), acknowledged (missing = true),
// obfuscatedAccountId, obfuscatedProfileId.
package com.android.billingclient.api;

import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No equals or hashCode here, so purchases compare by identity; the library's are equal when their
 * JSON and signature match.
 */
public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    final String originalJson;
    final String signature;
    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() { return parsedJson.optString("orderId"); }

    public String getSku() { return parsedJson.optString("productId"); }

    public long getPurchaseTime() { return parsedJson.optLong("purchaseTime"); }

    public String getPurchaseToken() { return parsedJson.optString("token", parsedJson.optString("purchaseToken")); }

    public int getPurchaseState() {
        switch (parsedJson.optInt("purchaseState", 0)) {
            case 0: return PurchaseState.PURCHASED;
            case 4: return PurchaseState.PENDING;
            default: return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() { return parsedJson.optBoolean("acknowledged", true); }

    public AccountIdentifiers getAccountIdentifiers() {
        String account = parsedJson.optString("obfuscatedAccountId", null);
        String profile = parsedJson.optString("obfuscatedProfileId", null);
        return account == null && profile == null ? null : new AccountIdentifiers(account, profile);
    }

    /** This purchase with some JSON fields replaced (the store's view after acknowledging, or a flow's ids). */
    Purchase with(String key, Object value) {
        try {
            return new Purchase(new JSONObject(originalJson).put(key, value).toString(), signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public String toString() { return "Purchase. Json: " + originalJson; }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() { return billingResult; }

        public int getResponseCode() { return billingResult.getResponseCode(); }

        public List<Purchase> getPurchasesList() { return purchasesList; }
    }
}
