// Stand-in for Play billing (com.android.billingclient:billing 3.x): a product as the store describes it, parsed from its JSON (not served by the registries here).
// JSON keys as the store sends them: productId, type ("inapp"/"subs"; missing matches either), price_amount_micros,
// price_currency_code.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        parsedJson = new JSONObject(jsonSkuDetails);
        if (parsedJson.optString("productId").isEmpty()) throw new IllegalArgumentException("SKU cannot be empty.");
    }

    public String getSku() { return parsedJson.optString("productId"); }

    /**
     * This getter is package-private here; the library's getType is public.
     */
    String getType() { return parsedJson.optString("type"); }

    public long getPriceAmountMicros() { return parsedJson.optLong("price_amount_micros"); }

    public String getPriceCurrencyCode() { return parsedJson.optString("price_currency_code"); }

    @Override public String toString() { return "SkuDetails: " + originalJson; }
}
