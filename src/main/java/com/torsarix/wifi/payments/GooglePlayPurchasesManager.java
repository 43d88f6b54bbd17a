/*
 * Checks an in-app purchase receipt with the payment server. isReceiptLegit URL-encodes the
 * purchase ID, data and signature into a query string appended to the server URL. It fetches JSON
 * through a JSONGetter and reports true only when the result field is "OK". isReceiptLegitAsync
 * runs the same check on an AsyncTask and hands the boolean to a listener.
 */
package com.torsarix.wifi.payments;

import android.os.AsyncTask;
import android.util.Log;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.util.JSONGetter;
import com.torsarix.wifi.util.StandardJSONGetter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayPurchasesManager {
    private static final String TAG = GooglePlayPurchasesManager.class.getName();
    // URL to send the receipt validation request to
    private final String receiptValidationURL;
    /**
     * Starts with '&' and is appended directly to the server URL, so no '?' is added here.
     */
    private final static String receiptValidationParameters = "&purchaseId=%s&purchaseData=%s&inAppSignature=%s";
    private final static String RESULT = "result";
    private final static String OK = "OK";

    /**
     * Can be injected through the second constructor so tests can supply a stub.
     */
    private JSONGetter jsonGetter;

    public GooglePlayPurchasesManager() {
        this.receiptValidationURL = CoreLibrary.serverURL(FonApp.PAYMENT_URL);
        jsonGetter = new StandardJSONGetter();
    }

    /**
     * Allows mocking a {@link JSONGetter} instead of instantiating {@link StandardJSONGetter}
     *
     * @param jsonGetter             the {@link JSONGetter} to use
     */
    public GooglePlayPurchasesManager(JSONGetter jsonGetter) {
        this.receiptValidationURL = CoreLibrary.serverURL(FonApp.PAYMENT_URL);
        this.jsonGetter = jsonGetter;
    }

    public void isReceiptLegitAsync(String purchaseID, String purchaseData, String inAppSignature, OnReceiptValidationFinishedListener callback) {
        ValidateReceiptRequestAsyncTask validator = new ValidateReceiptRequestAsyncTask(callback);
        // Arguments must stay in this order, because doInBackground reads them by index 0, 1 and
        // 2.
        validator.execute(purchaseID, purchaseData, inAppSignature);
    }

    public boolean isReceiptLegit(String purchaseID, String purchaseData, String inAppSignature) {
        // Any null part fails at once, without a network request.
        if (purchaseID == null || purchaseData == null || inAppSignature == null)
            return false;

        boolean result = false;
        try {
            String url = receiptValidationURL + String.format(receiptValidationParameters,
                URLEncoder.encode("Android" + purchaseID, "UTF-8"),
                URLEncoder.encode(purchaseData, "UTF-8"),
                URLEncoder.encode(inAppSignature, "UTF-8")
            );
            Log.d(TAG, String.format("Encoded URL purchase receipt validation: %s", url));
            JSONObject jo = jsonGetter.getJSONFromURL(url);

            // A null response, a missing result field and an encoding failure all leave result
            // false.
            if (jo == null) {
                Log.d(TAG, "Didn't receive a valid response from our receipt validation server!");
            } else {
                try {
                    // getString throws JSONException when the field is absent; the catch keeps
                    // result false.
                    result = jo.getString(RESULT).equals(OK);
                    if (result) {
                        Log.d(TAG, "Receipt is validated as legit.");
                    } else {
                        Log.d(TAG, "Receipt is validated as NOT legit.");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    private class ValidateReceiptRequestAsyncTask extends AsyncTask<String, String, Boolean> {

        private OnReceiptValidationFinishedListener callback;
        public ValidateReceiptRequestAsyncTask(OnReceiptValidationFinishedListener callback) {
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(String... data) {
            String purchaseID = data[0];
            String purchaseData = data[1];
            String inAppSignature = data[2];

            // Runs on the AsyncTask background thread, so the blocking fetch stays off the main
            // thread.
            return isReceiptLegit(purchaseID, purchaseData, inAppSignature);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, so the listener may update the UI directly.
            callback.onReceiptValidationFinished(result);
        }
    };

    public interface OnReceiptValidationFinishedListener {
        public void onReceiptValidationFinished(boolean legit);
    }
}
