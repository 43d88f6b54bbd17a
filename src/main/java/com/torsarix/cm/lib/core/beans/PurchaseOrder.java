package com.torsarix.cm.lib.core.beans;

/**
 * This is a POJO(plain old java object) class whose instances hold
 * purchase order information.
 */
public class PurchaseOrder {
    /** The URL of the payment provider. **/
    private String mPaymentURL;

    /** The ID of the purchase. **/
    private String mPurchaseID;

    /** The transaction ID of the Purchase Order. */
    private String mTransactionID;

    /**
     * Leaves the transaction ID null. Use the three-argument form when the transaction ID is
     * known.
     */
    public PurchaseOrder(String paymentURL, String purchaseID){
        mPaymentURL = paymentURL;
        mPurchaseID = purchaseID;
    }

    public PurchaseOrder(String paymentURL, String purchaseID, String transactionID){
        mPaymentURL = paymentURL;
        mPurchaseID = purchaseID;
        mTransactionID = transactionID;
    }

    public String getPaymentURL() {
        return mPaymentURL;
    }

    /**
     * Every field can be replaced after construction, so the values seen at creation may change
     * later.
     */
    public void setPaymentURL(String mPaymentURL) {
        this.mPaymentURL = mPaymentURL;
    }

    public String getPurchaseID() {
        return mPurchaseID;
    }

    public void setPurchaseID(String mPurchaseID) {
        this.mPurchaseID = mPurchaseID;
    }

    public String getTransactionID() {
        return mTransactionID;
    }

    public void setTransactionID(String mTransactionID) {
        this.mTransactionID = mTransactionID;
    }
}
