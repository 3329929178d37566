// Stand-in for Play billing (com.android.billingclient:billing 3.x): the store client (not served by the registries here).
// Billing is a service not rebuilt here, so this client answers UNPAID: it connects, describes only the products a
// test offered, completes no purchase (the flow reports USER_CANCELED, or ITEM_UNAVAILABLE for a product not offered),
// holds no purchases, and acknowledges/consumes any given token. Only a test's own call to setStoreForTests changes
// this; nothing in the app calls it. Results reach the listeners on the main thread, later, as with the real store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // The store as a test set it up; empty unless a test called setStoreForTests.
    private static final List<SkuDetails> offered = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();

    /**
     * FOR TESTS ONLY (the app never calls this). Sets what the stand-in store holds: the products it describes
     * (querySkuDetailsAsync answers those asked for), and the user's purchases (queryPurchases lists them; a purchase
     * flow for one of their SKUs completes OK with that purchase; consuming one removes it). Nulls reset the store to
     * its unpaid default.
     */
    public static synchronized void setStoreForTests(List<SkuDetails> offeredProducts, List<Purchase> ownedPurchases) {
        offered.clear();
        owned.clear();
        if (offeredProducts != null) offered.addAll(offeredProducts);
        if (ownedPurchases != null) owned.addAll(ownedPurchases);
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.purchasesUpdatedListener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    private static BillingResult result(int code, String message) { return new BillingResult(code, message); }

    private static BillingResult ok() { return result(BillingResponseCode.OK, ""); }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready. Call startConnection() first.");
    }

    /**
     * Setup always succeeds here, whereas Play billing can report BILLING_UNAVAILABLE or other
     * failures.
     */
    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(ok());
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) { main.post(() -> listener.onSkuDetailsResponse(disconnected(), null)); return; }
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails d : offered)
                if (params.getSkusList().contains(d.getSku()) && (d.getType().isEmpty() || params.getSkuType().equals(d.getType()))) found.add(d);
        }
        main.post(() -> listener.onSkuDetailsResponse(ok(), found));
    }

    /** Opens the (absent) purchase screen: answers OK, then reports the flow's outcome to the purchases listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        SkuDetails details = params.getSkuDetails();
        if (activity == null || details == null) return result(BillingResponseCode.DEVELOPER_ERROR, "SKU details must be set");
        BillingResult outcome = result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
        List<Purchase> bought = null;
        synchronized (BillingClient.class) {
            for (SkuDetails d : offered)
                if (d.getSku().equals(details.getSku()))
                    outcome = result(BillingResponseCode.USER_CANCELED, "User canceled the purchase.");
            for (int i = 0; i < owned.size() && bought == null; i++) {
                Purchase p = owned.get(i);
                if (!p.getSku().equals(details.getSku())) continue;
                // The store records the flow's obfuscated ids on the purchase.
                if (params.getObfuscatedAccountId() != null && !params.getObfuscatedAccountId().isEmpty())
                    p = p.with("obfuscatedAccountId", params.getObfuscatedAccountId());
                if (params.getObfuscatedProfileId() != null && !params.getObfuscatedProfileId().isEmpty())
                    p = p.with("obfuscatedProfileId", params.getObfuscatedProfileId());
                owned.set(i, p);
                bought = new ArrayList<>();
                bought.add(p);
                outcome = ok();
            }
        }
        BillingResult reported = outcome;
        List<Purchase> purchases = bought;
        if (purchasesUpdatedListener != null) main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(reported, purchases));
        return ok();
    }

    /**
     * Play billing lists only purchases of the type asked for, but this ignores skuType and lists
     * every owned purchase.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(disconnected(), null);
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(ok(), new ArrayList<>(owned));
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult r = !ready ? disconnected() : empty(params.getPurchaseToken()) ? noToken() : ok();
        if (r.getResponseCode() == BillingResponseCode.OK) synchronized (BillingClient.class) {
            for (int i = 0; i < owned.size(); i++)
                if (owned.get(i).getPurchaseToken().equals(params.getPurchaseToken()))
                    owned.set(i, owned.get(i).with("acknowledged", true));
        }
        main.post(() -> listener.onAcknowledgePurchaseResponse(r));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        BillingResult r = !ready ? disconnected() : empty(token) ? noToken() : ok();
        if (r.getResponseCode() == BillingResponseCode.OK) synchronized (BillingClient.class) {
            for (int i = owned.size() - 1; i >= 0; i--)
                if (owned.get(i).getPurchaseToken().equals(token)) owned.remove(i);
        }
        main.post(() -> listener.onConsumeResponse(r, token));
    }

    private static boolean empty(String token) { return token == null || token.isEmpty(); }

    private static BillingResult noToken() { return result(BillingResponseCode.DEVELOPER_ERROR, "Purchase token must be set"); }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) { this.context = context; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchases) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(listener);
        }
    }
}
