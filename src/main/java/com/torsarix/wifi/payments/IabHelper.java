/*
 * Wraps the store's billing service behind calls that report to listeners. startSetup() has to run
 * first: it binds the service and keeps the binder in a volatile field that later calls read
 * through service(), which throws RemoteException while nothing is bound. queryInventoryAsync()
 * and consumeAsync() make their remote calls on a new thread and post the result to the main
 * looper. launchPurchaseFlow() opens the store screen and leaves the request code and listener in
 * fields that handleActivityResult() reads and clears. Purchases are checked with the RSA key and
 * then by the receipt server, using purchase IDs registered with addProductToPurchaseID().
 */
package com.torsarix.wifi.payments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing (version 3): binds the store's billing service, queries the products and the
 * purchases owned, launches a purchase and consumes it. A purchase counts only if its signature verifies
 * with the app's public key; a new purchase, and an owned one whose server purchase ID is known, must also
 * be accepted by the receipt server ({@link GooglePlayPurchasesManager}).
 */
public class IabHelper {
    /**
     * Store response codes; IabResult treats only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own failure codes are negative.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    private static final String TAG = IabHelper.class.getSimpleName();
    /**
     * Passed as the API version on every remote call.
     */
    private static final int API_VERSION = 3;
    /**
     * Only this product type is checked, queried, bought and consumed.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context context;
    private final String signatureBase64;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The server's purchase IDs of products, for the receipt check of purchases owned.
    private final Map<String, String> purchaseIDs = new HashMap<String, String>();
    /**
     * Checked when the connection completes, so a binding that finishes after dispose() never sets
     * the service or calls the listener.
     */
    private boolean disposed;
    /**
     * Written by the connection callbacks on the main thread and read from the worker threads,
     * hence volatile.
     */
    private volatile IInAppBillingService service;
    private ServiceConnection serviceConn;
    /**
     * This and purchaseListener describe the one pending purchase flow; a second launch overwrites
     * both.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps the helper from holding an activity; bindService and
        // unbindService both run on it.
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    /** The helper keeps no debug log; the app only turns it off. */
    public void enableDebugLogging(boolean enable) {
    }

    /** Binds the store's billing service; the listener learns whether in-app billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then fail in service() with RemoteException; if the system
                // reconnects, onServiceConnected runs again and calls the setup listener a second
                // time.
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                // Stays "unavailable" if asInterface yields no service.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only response 0 counts as success; a remote failure reports -1001.
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing is not available."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails no callback will come, so the listener is told here, and the
        // connection is dropped so dispose() does not unbind it.
        if (!context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            serviceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // Set first so a connection callback still pending is ignored.
        disposed = true;
        if (serviceConn != null) {
            context.unbindService(serviceConn);
        }
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }

    /** Records the server's purchase ID of a product. */
    public void addProductToPurchaseID(String sku, String purchaseID) {
        // Must happen before the inventory query for an owned purchase of that sku to be sent to
        // the receipt server; a second call for the same sku replaces the ID.
        purchaseIDs.put(sku, purchaseID);
    }

    private IInAppBillingService service() throws RemoteException {
        // Read once into a local so a disconnect between the check and the use cannot yield null.
        IInAppBillingService service = this.service;
        if (service == null) {
            throw new RemoteException("The billing service is not connected.");
        }
        return service;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // Each call gets its own thread, so concurrent queries finish in no fixed order.
        new Thread(new Runnable() {
            public void run() {
                Inventory inventory = null;
                IabResult result;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (IabException e) {
                    result = e.getResult();
                }
                final Inventory inv = inventory;
                final IabResult res = result;
                // The listener runs on the main thread; inv is null whenever the result is a
                // failure.
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(res, inv);
                    }
                });
            }
        }).start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        boolean verificationFailed = false;
        String packageName = context.getPackageName();
        try {
            Bundle owned = service().getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are parallel; index i pairs a purchase with its
            // signature.
            for (int i = 0; i < data.size(); i++) {
                Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                String purchaseID = purchaseIDs.get(purchase.getSku());
                // A purchase is kept only if its signature verifies and either no purchase ID is
                // registered for its sku or the receipt server accepts it, which blocks this
                // worker thread. Example: valid signature, ID registered, server rejects, so the
                // purchase is not kept and the flag is set.
                if (verifyPurchase(purchase) && (purchaseID == null || new GooglePlayPurchasesManager()
                        .isReceiptLegit(purchaseID, purchase.getOriginalJson(), purchase.getSignature()))) {
                    inventory.mPurchases.put(purchase.getSku(), purchase);
                } else {
                    // The loop goes on, so every owned purchase is checked before the failure is
                    // reported.
                    verificationFailed = true;
                }
            }
            // Details are asked for the owned skus plus the caller's extra ones.
            ArrayList<String> skus = new ArrayList<String>(inventory.mPurchases.keySet());
            if (moreSkus != null) {
                skus.addAll(moreSkus);
            }
            // No details call is made when details are not wanted or there is nothing to ask
            // about.
            if (querySkuDetails && !skus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle details = service().getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                response = details.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    // The raw JSON is stored under its productId.
                    inventory.mSkuDetails.put(new JSONObject(json).getString("productId"), json);
                }
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        // A single unverified purchase fails the whole query, so the listener gets no inventory
        // even when details were fetched.
        if (verificationFailed) {
            throw new IabException(IABHELPER_VERIFICATION_FAILED, "An owned purchase could not be verified.");
        }
        return inventory;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // Purchase reads a missing token as an empty string, and this is caught before
                    // any remote call.
                    if (purchase.getToken().isEmpty()) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "The purchase has no token.");
                    } else {
                        int response = service().consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                        // The store's code is passed through, so any non-zero code is a failure.
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult res = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, res);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the store's purchase screen for the product; its result comes back to the activity's
     * onActivityResult, which hands it to {@link #handleActivityResult}.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) {
        IabResult result;
        try {
            // extraData becomes the purchase's developer payload.
            Bundle buy = service().getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                // Stored before the screen starts, so handleActivityResult() can match the result.
                this.requestCode = requestCode;
                purchaseListener = listener;
                // The same request code comes back to the activity's onActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // On a non-zero store code no flow starts and the fields stay untouched.
            result = new IabResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            // The request code stays set, but with no listener handleActivityResult() returns
            // false for it.
            purchaseListener = null;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Failures reach the listener at once, on the caller's thread.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Handles the result of the store's purchase screen: a purchase with a valid signature is sent with the
     * server's purchase ID to the receipt server, and the purchase listener learns the outcome.
     *
     * @return false if the result is not one of a purchase flow of this helper
     */
    public boolean handleActivityResult(String purchaseID, int requestCode, int resultCode, Intent data) {
        // Read once and cleared below, so each flow's result is handled at most once.
        final OnIabPurchaseFinishedListener listener = purchaseListener;
        // An unmatched result returns false, so the activity can handle it elsewhere.
        if (requestCode != this.requestCode || listener == null) {
            return false;
        }
        purchaseListener = null;
        IabResult result;
        Object code = data == null || data.getExtras() == null ? null : data.getExtras().get(RESPONSE_CODE);
        // The code may arrive as any Number type; a missing code counts as OK.
        int response = code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
        // Checks run in this order. Example: RESULT_OK with RESPONSE_CODE 1 passes the first three
        // tests and reports "Problem purchasing item" with response 1.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (data.getStringExtra("INAPP_PURCHASE_DATA") == null || data.getStringExtra("INAPP_DATA_SIGNATURE") == null) {
            result = new IabResult(IABHELPER_UNKNOWN_ERROR, "No purchase data or signature in the result.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                final Purchase purchase = new Purchase(purchaseData, signature);
                if (!verifyPurchase(purchase)) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku "
                            + purchase.getSku());
                } else {
                    // The receipt check runs asynchronously; the purchase reaches the listener
                    // only if the server accepts it.
                    new GooglePlayPurchasesManager().isReceiptLegitAsync(purchaseID, purchaseData, signature,
                            new GooglePlayPurchasesManager.OnReceiptValidationFinishedListener() {
                                public void onReceiptValidationFinished(boolean legit) {
                                    listener.onIabPurchaseFinished(legit
                                            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                                            : new IabResult(IABHELPER_VERIFICATION_FAILED, "The receipt was not accepted."),
                                            legit ? purchase : null);
                                }
                            });
                    // The listener is called later, from the receipt check's callback.
                    return true;
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse the purchase data.");
            }
        }
        // Every other path ends here with no purchase.
        listener.onIabPurchaseFinished(result, null);
        return true;
    }

    /** @return whether the purchase data are signed with the key the helper was made with */
    private boolean verifyPurchase(Purchase purchase) {
        try {
            // The key is decoded again on each call; any failure, such as a bad key, a bad
            // signature or a null signature, is caught below and counts as unverified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(signatureBase64)));
            // SHA1withRSA runs over the UTF-8 bytes of the exact JSON the store sent, so any
            // change to that string fails the check.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return verifier.verify(Base64.decode(purchase.getSignature()));
        } catch (Exception e) {
            Log.e(TAG, "Purchase not verified: " + e);
            return false;
        }
    }
}
