/*
 * STAND-IN for Google Play's in-app billing service, which is not rebuilt. A test binds it where the device's
 * store would be (the intent com.android.vending.billing.InAppBillingService.BIND). It carries every product
 * it is asked about, and nobody pays at it: a buy request answers USER_CANCELED and nothing is owned. Only
 * a test may make it take payments, by setting a signer (its own test key); then a buy request records the
 * purchase as owned and its buy intent carries the signed receipt that the store's purchase screen would
 * give back.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Service {

    /** Signs purchase data as the store does; only tests have one. */
    public interface Signer {
        String sign(String purchaseData);
    }

    /** Null: the store takes no payment. */
    public Signer signer;

    /** Owned purchases by token: {sku, purchase data, signature}. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();

    private int mOrders;

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"title\":"
                        + JSONObject.quote(sku) + "}");
            }
            Bundle answer = response(0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            synchronized (mOwned) {
                if (signer == null) {
                    return response(1);
                }
                for (String[] owned : mOwned.values()) {
                    if (owned[0].equals(sku)) {
                        return response(7);
                    }
                }
                String token = packageName + "." + sku + "." + (++mOrders);
                String data;
                try {
                    data = new JSONObject().put("orderId", "GPA.STANDIN-" + mOrders).put("packageName", packageName)
                            .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0).put("developerPayload", payload)
                            .put("purchaseToken", token).toString();
                } catch (JSONException e) {
                    return response(6);
                }
                String signature = signer.sign(data);
                mOwned.put(token, new String[] {sku, data, signature});
                Intent receipt = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                        .putExtra("INAPP_DATA_SIGNATURE", signature);
                Bundle answer = response(0);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, mOrders,
                        receipt, PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (mOwned) {
                for (String[] owned : mOwned.values()) {
                    skus.add(owned[0]);
                    data.add(owned[1]);
                    signatures.add(owned[2]);
                }
            }
            Bundle answer = response(0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (mOwned) {
                return mOwned.remove(purchaseToken) != null ? 0 : 8;
            }
        }
    };

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
