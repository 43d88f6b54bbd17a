package com.torsarix.wifi.payments;

import java.util.HashMap;
import java.util.Map;

/** What a Google Play inventory query found: the products' details and the purchases owned. */
public class Inventory {
    final Map<String, String> mSkuDetails = new HashMap<String, String>();
    final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    /** @return the store's JSON details of the product, or null if the store has no such product. */
    public String getSkuDetails(String sku) { return mSkuDetails.get(sku); }

    /** @return the owned purchase of the product, or null. */
    public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
}
