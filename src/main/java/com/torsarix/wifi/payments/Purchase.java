/*
 * Parses the store's purchase JSON once and keeps the raw string and its signature next to the
 * fields read from it.
 */
package com.torsarix.wifi.payments;

import org.json.JSONException;
import org.json.JSONObject;

/** One Google Play purchase: the store's signed purchase data and its signature. */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // Kept exactly as received, because the signature check runs over these bytes.
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // optString gives an empty string for a missing key, so a purchase without a token fails
        // consumeAsync()'s empty check rather than throwing.
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    public String getSku() { return sku; }

    public String getDeveloperPayload() { return developerPayload; }

    public String getToken() { return token; }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    @Override
    public String toString() { return "PurchaseInfo:" + originalJson; }
}
