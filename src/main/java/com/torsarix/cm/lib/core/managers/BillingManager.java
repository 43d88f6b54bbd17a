/*
 * Drives purchases against the billing API: catalog lookup, the user's products and billed
 * purchases, purchase creation and status, and consuming a pass. Each request method reads the
 * base URL from CoreLibrary's shared instance, appends an endpoint path, and leaves body building,
 * sending and reply parsing to BillingServicesManager, wrapping checked failures in
 * InternalErrorException. Methods that take a Context first call UserManager.validateStoredUser
 * and return null when it fails. Static state ties a payment callback to its purchase: callers
 * register transactionID to purchaseID pairs with addTransactionID, and processResponseURL turns a
 * successful callback into mPurchaseID.
 */
package com.torsarix.cm.lib.core.managers;

import android.content.Context;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.BillingInformation;
import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.beans.PurchaseOrder;
import com.torsarix.cm.lib.core.exceptions.InternalErrorException;
import com.torsarix.cm.lib.core.exceptions.InvalidInputException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.xml.sax.SAXException;

public class BillingManager {

    private static final String LOG_TAG = BillingManager.class.getSimpleName();

    private static final String BILLING_PRODUCT_CATALOG_URL = "/productCatalog";
    private static final String BILLING_MY_PRODUCT_MANAGEMENT = "/myProductManagement";
    private static final String BILLING_MY_PURCHASES_URL = "/myPurchases";
    private static final String STR_PURCHASE_FAIL = "fail";
    private static final String STR_PURCHASE_SUCCESS = "success";
    /**
     * Public and not final, so callers can replace them. processResponseURL accepts them only once
     * a second query parameter holding the transaction ID is appended, for example "&tid=42"; with
     * the single result_code parameter they yield the error code.
     */
    public static String PROCESS_PURCHASE_ERROR_URL = "fonapp://fon-purchase?result_code=" + STR_PURCHASE_FAIL;
    public static String PROCESS_PURCHASE_SUCCESS_URL = "fonapp://fon-purchase?result_code=" + STR_PURCHASE_SUCCESS;

    /**
     * Result codes of processResponseURL; ERROR is also what it returns for any URL it does not
     * recognise.
     */
    public static final int PURCHASE_CALLBACK_RESPONSE_SUCCESS = 0;
    public static final int PURCHASE_CALLBACK_RESPONSE_FAIL = 1;
    public static final int PURCHASE_CALLBACK_RESPONSE_ERROR = -1;
    public static final String PURCHASE_STATUS_PAYMENT_NOT_COMPLETED = "PAYMENT_NOT_COMPLETED";
    public static final String PURCHASE_STATUS_PAYMENT_PENDING = "PAYMENT_PENDING";
    public static final String PURCHASE_STATUS_PAYED = "PAYED";
    public static final String PURCHASE_STATUS_PAYMENT_ERROR = "PAYMENT_ERROR";
    public static final String PURCHASE_STATUS_BILLED = "BILLED";
    public static final String PURCHASE_STATUS_BILLING_ERROR = "BILLING_ERROR";

    /**
     * Purchase ID resolved by the last successful callback; being static, it is shared by every
     * BillingManager instance.
     */
    private static String mPurchaseID;
    /**
     * Created lazily by addTransactionID; until then lookups return "" and removals do nothing.
     */
    private static HashMap<String, String> transactionIDToPurchaseID;
    /**
     * One static generator serves every call to generateTransactionID.
     */
    private static final SecureRandom sTransactionIDRandom = new SecureRandom();
    
    private BillingServicesManager mBillingServicesManager;
    private UserManager mUserManager;

    /**
     * Each instance gets its own BillingServicesManager and UserManager.
     */
    public BillingManager() {
        mBillingServicesManager = new BillingServicesManager();
        mUserManager = new UserManager();
    }

    /**
     * The URL must start with the app scheme and contain the purchase host text; the query after
     * the last '?' must split on '&' into exactly two parts, and the first part must be one
     * key=value pair whose value alone is checked, not its key. For
     * "...?result_code=success&tid=42" the parts are "result_code=success" and "tid=42", the
     * result is SUCCESS and transaction ID "42" is looked up. responseUrl must not be null.
     */
    public int processResponseURL(String responseUrl) {
        int resultCode = PURCHASE_CALLBACK_RESPONSE_ERROR;

        if (responseUrl.startsWith("fonapp://") && responseUrl.contains("fon-purchase")) {
            String[] urlParts = responseUrl.substring(responseUrl.lastIndexOf('?') + 1).split("&");
            if (urlParts.length == 2) {
                String[] resultCodeUrlPart = urlParts[0].split("=");
                if (resultCodeUrlPart.length == 2) {
                    String resultCodeString = resultCodeUrlPart[1];
                    if (resultCodeString.equals(STR_PURCHASE_SUCCESS)) {
                        resultCode = PURCHASE_CALLBACK_RESPONSE_SUCCESS;

                        String transactionIDUrlPart = urlParts[1];
                        String transactionID = transactionIDUrlPart.substring(transactionIDUrlPart.lastIndexOf('=') + 1);
                        // The transaction ID is the text after the last '=' of the second part, or
                        // the whole part if it has none. The lookup replaces mPurchaseID even on a
                        // miss: null for an unknown ID, or "" if no pair was ever added. The pair
                        // is then removed, so a repeated callback no longer resolves.
                        mPurchaseID = getPurchaseID(transactionID);
                        removeTransactionID(transactionID);

                    } else if (resultCodeString.equals(STR_PURCHASE_FAIL)) {
                        resultCode = PURCHASE_CALLBACK_RESPONSE_FAIL;
                    }
                }
            }

        }

        return resultCode;
    }

    /**
     * Fetches the catalog without an affiliate name.
     */
    public BillingInformation getProductsAndPaymentMethods() throws InternalErrorException, InvalidInputException {
        return getProductsAndPaymentMethods(null);
    }

    public BillingInformation getProductsAndPaymentMethods(String affiliateName) throws InternalErrorException, InvalidInputException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        URL billingAPIURL = CoreLibrary.sharedInstance().getBillingAPIURL();
        // A null base URL means the library was not configured, and is reported as an internal
        // error before any request is built.
        if (billingAPIURL == null) {
            throw new InternalErrorException("Billing API URL is not configured in the library.");
        }

        // The URL is joined as text through URL.toString, so a base ending in '/' gives a double
        // slash before the path.
        HttpPost httppost = new HttpPost(billingAPIURL + BILLING_PRODUCT_CATALOG_URL);

        try {
            StringEntity xmlBody = new StringEntity(mBillingServicesManager.createGetProductsAndPayments(affiliateName), HTTP.UTF_8);
            String responseBody = mBillingServicesManager.prepareStringEntityAndGetResponse(httpClient, httppost, xmlBody);

            Logger.logDebug(LOG_TAG, "ProductsAndPaymentMethods - Response: " + responseBody);
            return mBillingServicesManager.processGetProductsAndPaymentsResponse(responseBody);

        } catch (UnsupportedEncodingException e) {
            // Each checked failure from building, sending or parsing is rethrown as
            // InternalErrorException with the original as cause.
            throw new InternalErrorException(e);
        } catch (IOException e) {
            throw new InternalErrorException(e);
        } catch (XPathExpressionException e) {
            throw new InternalErrorException(e);
        } catch (ParserConfigurationException e) {
            throw new InternalErrorException(e);
        } catch (SAXException e) {
            throw new InternalErrorException(e);
        }
    }

    /**
     * Returns null without any request when validateStoredUser fails; otherwise returns the values
     * of the product map parsed from the product management reply.
     */
    public List<Product> getAvailableProducts(Context context) throws InvalidInputException, InternalErrorException, InvalidCredentialsException {
        if (mUserManager.validateStoredUser(context)) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            URL billingAPIURL = CoreLibrary.sharedInstance().getBillingAPIURL();
            if (billingAPIURL == null) {
                throw new InternalErrorException("Billing API URL is not configured in the library.");
            }

            HttpPost httppost = new HttpPost(billingAPIURL + BILLING_MY_PRODUCT_MANAGEMENT);

            try {
                StringEntity xmlBody = new StringEntity(mBillingServicesManager.createGetMyAvailableProducts(), HTTP.UTF_8);
                String responseBody = mBillingServicesManager.prepareStringEntityAndGetResponse(httpClient, httppost, xmlBody);

                Logger.logDebug(LOG_TAG, "AvailableProducts - Response: " + responseBody);
                // Values are copied into a new list in the map's iteration order, which a HashMap
                // does not fix.
                return new ArrayList<Product>(mBillingServicesManager.processGetMyProductsResponse(responseBody).values());

            } catch (UnsupportedEncodingException e) {
                throw new InternalErrorException(e);
            } catch (IOException e) {
                throw new InternalErrorException(e);
            } catch (XPathExpressionException e) {
                throw new InternalErrorException(e);
            } catch (ParserConfigurationException e) {
                throw new InternalErrorException(e);
            } catch (SAXException e) {
                throw new InternalErrorException(e);
            }
        } else {
            return null;
        }
    }
    
    /**
     * Used products are those billed but no longer available: two posts go out on the same client,
     * then every pass ID found among the available products is removed from the purchases map.
     * startRecord and endRecord go only into the purchases search; null is returned when no stored
     * user validates.
     */
    public List<Product> getUsedProducts(Context context, int startRecord, int endRecord) throws InvalidInputException, InternalErrorException, InvalidCredentialsException {
        if (mUserManager.validateStoredUser(context)) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            URL billingAPIURL = CoreLibrary.sharedInstance().getBillingAPIURL();
            if (billingAPIURL == null) {
                throw new InternalErrorException("Billing API URL is not configured in the library.");
            }

            HttpPost httppostAvailable = new HttpPost(billingAPIURL + BILLING_MY_PRODUCT_MANAGEMENT);
            HttpPost httppostPurchased = new HttpPost(billingAPIURL + BILLING_MY_PURCHASES_URL);

            try {
                StringEntity xmlBodyAvailable = new StringEntity(mBillingServicesManager.createGetMyAvailableProducts(), HTTP.UTF_8);
                String responseBodyAvailable = mBillingServicesManager.prepareStringEntityAndGetResponse(httpClient, httppostAvailable, xmlBodyAvailable);

                Logger.logDebug(LOG_TAG, "UsedProducts - ResponseAvailable: " + responseBodyAvailable);
                HashMap<String, Product> availableHashMap = mBillingServicesManager.processGetMyProductsResponse(responseBodyAvailable);

                StringEntity xmlBodyPurchased = new StringEntity(mBillingServicesManager.createSearchMyBilledPurchases(startRecord, endRecord));
                String responseBodyPurchased = mBillingServicesManager.prepareStringEntityAndGetResponse(httpClient, httppostPurchased, xmlBodyPurchased);

                Logger.logDebug(LOG_TAG, "UsedProducts - ResponsePurchased: " + responseBodyPurchased);
                HashMap<String, Product> purchasedHashMap = mBillingServicesManager.processSearchMyBilledPurchasesResponse(responseBodyPurchased);

                // Used products = purchasedHashMap - availableHashMap
                for (String passID : availableHashMap.keySet()) {
                    purchasedHashMap.remove(passID);
                }
                
                return new ArrayList<Product>(purchasedHashMap.values());

            } catch (UnsupportedEncodingException e) {
                throw new InternalErrorException(e);
            } catch (IOException e) {
                throw new InternalErrorException(e);
            } catch (XPathExpressionException e) {
                throw new InternalErrorException(e);
            } catch (ParserConfigurationException e) {
                throw new InternalErrorException(e);
            } catch (SAXException e) {
                throw new InternalErrorException(e);
            }
        } else {
            return null;
        }
    }

    /**
     * Same as the full overload with a null redsysTransactionType.
     */
    public PurchaseOrder processPurchase(Context context, Product product, String transactionID, String paymentGateway, String paymentMethod, String creditCardToken, boolean autorenewal) throws InvalidInputException, InternalErrorException, InvalidCredentialsException {
        return processPurchase(context, product, transactionID, paymentGateway, paymentMethod, creditCardToken, autorenewal, null);
    }
    
    /**
     * Posts a purchase for the product and returns the parsed order, then stamps it with the
     * caller's transactionID so the order can be matched to its payment callback; returns null
     * when no stored user validates.
     */
    public PurchaseOrder processPurchase(Context context, Product product, String transactionID, String paymentGateway, String paymentMethod, String creditCardToken, boolean autorenewal, String redsysTransactionType) throws InvalidInputException, InternalErrorException, InvalidCredentialsException {
        if (mUserManager.validateStoredUser(context)) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            URL billingAPIURL = CoreLibrary.sharedInstance().getBillingAPIURL();
            if (billingAPIURL == null) {
                throw new InternalErrorException("Billing API URL is not configured in the library.");
            }

            HttpPost httppost = new HttpPost(billingAPIURL + BILLING_MY_PURCHASES_URL);

            try {
                StringEntity xmlBody = new StringEntity(mBillingServicesManager.createProcessPurchaseRequest(product, transactionID, paymentGateway, paymentMethod, creditCardToken, autorenewal, redsysTransactionType), HTTP.UTF_8);
                String responseBody = mBillingServicesManager.prepareStringEntityAndGetResponse(httpClient, httppost, xmlBody);

                Logger.logDebug(LOG_TAG, "ProcessPurchase - Response: " + responseBody);
                PurchaseOrder purchaseOrder = mBillingServicesManager.processProcessPurchaseResponse(responseBody);
                purchaseOrder.setTransactionID(transactionID);
                return purchaseOrder;

            } catch (UnsupportedEncodingException e) {
                throw new InternalErrorException(e);
            } catch (IOException e) {
                throw new InternalErrorException(e);
            } catch (XPathExpressionException e) {
                throw new InternalErrorException(e);
            } catch (ParserConfigurationException e) {
                throw new InternalErrorException(e);
            } catch (SAXException e) {
                throw new InternalErrorException(e);
            }
        } else {
            return null;
        }
    }

    /**
     * Asks the purchases endpoint for one purchase's status and returns the parsed status text, or
     * null when no stored user validates.
     */
    public String getPurchaseStatus(Context context, String purchaseID) throws InvalidInputException, InternalErrorException, InvalidCredentialsException {
        if (mUserManager.validateStoredUser(context)) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            URL billingAPIURL = CoreLibrary.sharedInstance().getBillingAPIURL();
            if (billingAPIURL == null) {
                throw new InternalErrorException("Billing API URL is not configured in the library.");
            }

            HttpPost httppost = new HttpPost(billingAPIURL + BILLING_MY_PURCHASES_URL);

            try {
                StringEntity xmlBody = new StringEntity(mBillingServicesManager.createGetMyPurchaseStatusRequest(purchaseID), HTTP.UTF_8);
                String responseBody = mBillingServicesManager.prepareStringEntityAndGetResponse(httpClient, httppost, xmlBody);

                Logger.logDebug(LOG_TAG, "PurchaseStatus - Response: " + responseBody);
                return mBillingServicesManager.processGetMyPurchaseStatusResponse(responseBody);

            } catch (UnsupportedEncodingException e) {
                throw new InternalErrorException(e);
            } catch (IOException e) {
                throw new InternalErrorException(e);
            } catch (XPathExpressionException e) {
                throw new InternalErrorException(e);
            } catch (ParserConfigurationException e) {
                throw new InternalErrorException(e);
            } catch (SAXException e) {
                throw new InternalErrorException(e);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns "" while no pair has ever been added, and null for an ID not in the map; both mean
     * no match.
     */
    static public String getPurchaseID(String transactionID) {
        if (transactionIDToPurchaseID != null) {
            return transactionIDToPurchaseID.get(transactionID);
        } else {
            return "";
        }
    }

    /**
     * A repeated transactionID replaces the earlier purchase ID in the static map shared by all
     * instances.
     */
    static public void addTransactionID(String transactionID, String purchaseID) {
        if (transactionIDToPurchaseID == null) {
            transactionIDToPurchaseID = new HashMap<String, String>();
        }

        transactionIDToPurchaseID.put(transactionID, purchaseID);
    }

    /**
     * Does nothing if the map was never created or the ID is absent.
     */
    static public void removeTransactionID(String transactionID) {
        if (transactionIDToPurchaseID != null) {
            transactionIDToPurchaseID.remove(transactionID);
        }
    }

    /**
     * Consumes a pass by its pass ID; unlike the Context methods it skips the stored-user check,
     * and product must not be null. Only encoding, I/O and XPath failures are wrapped here.
     */
    public void burnProduct(Product product) throws InvalidInputException, InternalErrorException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        URL billingAPIURL = CoreLibrary.sharedInstance().getBillingAPIURL();
        if (billingAPIURL == null) {
            throw new InternalErrorException("Billing API URL is not configured in the library.");
        }

        HttpPost httppost = new HttpPost(billingAPIURL + BILLING_MY_PRODUCT_MANAGEMENT);

        try {
            StringEntity xmlBody = new StringEntity(mBillingServicesManager.createBurnPassRequest(product.getPassID()), HTTP.UTF_8);
            String responseBody = mBillingServicesManager.prepareStringEntityAndGetResponse(httpClient, httppost, xmlBody);

            Logger.logDebug(LOG_TAG, "BurnProduct - Response: " + responseBody);
            // The parsed result is not returned; the method ends normally unless processing
            // throws.
            mBillingServicesManager.processBurnPassResponse(responseBody);

        } catch (UnsupportedEncodingException e) {
            throw new InternalErrorException(e);
        } catch (IOException e) {
            throw new InternalErrorException(e);
        } catch (XPathExpressionException e) {
            throw new InternalErrorException(e);
        }
    }

    /**
     * Returns the ID from the last successful processResponseURL or setPurchaseID, or null if
     * neither has run.
     */
    static public String getPurchaseID() {
        return mPurchaseID;
    }

    static public void setPurchaseID(String purchaseID) {
        mPurchaseID = purchaseID;
    }

    /**
     * Masking with Long.MAX_VALUE clears the sign bit, giving 0 to 2^63-1 as at most 19 decimal
     * digits; for example -5 becomes 9223372036854775803.
     */
    public static String generateTransactionID() {
        // Random numeric transaction identifier
        return Long.toString(sTransactionIDRandom.nextLong() & Long.MAX_VALUE);
    }
}
