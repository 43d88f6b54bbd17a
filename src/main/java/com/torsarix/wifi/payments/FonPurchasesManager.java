/*
 * Tracks in-app purchase transactions. Callers register a transaction ID against a purchase ID.
 * processResponseURL later parses the return URL, looks up and removes that mapping, and records
 * the purchase ID for getPurchaseID. The map and the last IDs are static, so every instance shares
 * them.
 */
package com.torsarix.wifi.payments;

import java.util.HashMap;

public class FonPurchasesManager {
    public static final int PURCHASE_SUCCESS = 0;
    public static final int PURCHASE_FAIL = 1;
    public static final int PURCHASE_ERROR = -1;
    public static final String STR_PURCHASE_SUCCESS = "success";
    public static final String STR_PURCHASE_FAIL = "fail";

    /**
     * Created lazily by addTransactionID; until then lookups return "" and removals do nothing.
     */
    private static HashMap<String, String> transactionIDToPurchaseID;
    private static String purchaseID;
    private static String transactionID;

    /**
     * Generates a transaction ID from the current time.
     */
    public static String generateTransactionID() {
        // Current time in milliseconds scaled by 1000, so a time of 1234 ms gives "1234000".
        return Long.toString(System.currentTimeMillis() * 1000);
    }
    

    /**
     * Checks if the response is a valid purchase result. It returns PURCHASE_SUCCESS on successful transaction, PURCHASE_FAIL if it wasn't and PURCHASE_ERROR otherwise
     */
    public int processResponseURL(String url) {
        int result = PURCHASE_ERROR;
        if (url.startsWith("fonapp://") && url.contains("fon-purchase")) {
            // With no '?', lastIndexOf gives -1 and the whole URL is parsed as parameters.
            String parameters = url.substring(url.lastIndexOf('?') + 1);
            String[] paramParts;
            String[] paramEntry;
            String paramValue;
            paramParts = parameters.split("&");
            if (paramParts != null && paramParts.length == 2) {
                // Only the value of the first pair is compared; its key name is ignored.
                paramEntry = paramParts[0].split("=");
                if (paramEntry != null && paramEntry.length == 2) {
                    paramValue = paramEntry[1];
                    if (paramValue.equals(STR_PURCHASE_SUCCESS)) {
                        paramValue = paramParts[1];
                        // Takes the text after the last '=' of the second pair, whatever its key.
                        FonPurchasesManager.transactionID = paramValue.substring(paramValue.lastIndexOf('=') + 1);
                        FonPurchasesManager.purchaseID = getPurchaseIDFromTransactionID(transactionID);
                        removeTransactionID(transactionID);
                        result = PURCHASE_SUCCESS;
                    } else if (paramValue.equals(STR_PURCHASE_FAIL)) {
                        result = PURCHASE_FAIL;
                    }
                }
            }
        }

        return result;
    }

    public String getPurchaseID() {
        return FonPurchasesManager.purchaseID;
    }

    public void addTransactionID(String transactionID, String purchaseID) {
        if (transactionIDToPurchaseID == null)
            transactionIDToPurchaseID = new HashMap<>();
        transactionIDToPurchaseID.put(transactionID, purchaseID);
    }

    public String getPurchaseIDFromTransactionID(String transactionID) {
        // Once the map exists, HashMap.get returns null for an unknown ID.
        return (transactionIDToPurchaseID != null) ? transactionIDToPurchaseID.get(transactionID) : "";
    }

    public void removeTransactionID(String transactionID) {
        if (transactionIDToPurchaseID != null)
            transactionIDToPurchaseID.remove(transactionID);
    }
}
