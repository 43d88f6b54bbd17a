/*
 * Buys a one-day pass end to end against the test server. The catalog is read, a purchase is
 * placed, the payment page is answered, and the page's redirect is handed back to the manager,
 * which decides success or failure. Setup points both the user and billing APIs at fixed test
 * endpoints and signs up one user, so every purchase belongs to that account. The transaction ID
 * is registered with the order's purchase ID right after the order is placed and before the
 * redirect is processed.
 */
package com.torsarix.cm.lib.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.BillingInformation;
import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.beans.PurchaseOrder;
import com.torsarix.cm.lib.core.utils.ProductFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest extends StandInTest {

    private final BillingManager billingManager = new BillingManager();

    @Before
    public void setUp() throws Exception {
        // The endpoints are set first; the sign-up and every billing call below use them.
        CoreLibrary.sharedInstance().setUserAPI("https://users.wifinet.example", "android-app", "api-secret");
        CoreLibrary.sharedInstance().setBillingAPI("https://billing.wifinet.example", "android-app", "api-secret");
        UserManagerTest.signUp(new UserManager(), context, "ana@mail.example", "pw1");
    }

    /** Buys the catalog's day pass and answers the payment page as its user would; returns the page's redirect. */
    private String buyDayPass(String action, String transactionID) throws Exception {
        BillingInformation catalog = billingManager.getProductsAndPaymentMethods();
        assertEquals(new HashSet<>(Arrays.asList("Paypal", "RBS")), catalog.getPayments());
        // The loop does not stop at the first match, so if the catalog held several one-day units
        // the last one would be bought; no match leaves dayPass null.
        Product dayPass = null;
        for (Product product : catalog.getProducts()) {
            if (product.getUnit().equals("P1D")) {
                dayPass = product;
            }
        }
        PurchaseOrder order = billingManager.processPurchase(context, dayPass, transactionID, "Paypal",
                BillingManager.PROCESS_PURCHASE_SUCCESS_URL, BillingManager.PROCESS_PURCHASE_ERROR_URL, false);
        // Registers this transaction against the order so the later status lookup can find the
        // purchase.
        BillingManager.addTransactionID(transactionID, order.getPurchaseID());
        return answerPaymentPage(order.getPaymentURL(), action);
    }

    @Test
    public void paidPassIsBilledOwnedAndBurnt() throws Exception {
        // Before any payment the user owns no products.
        assertTrue(billingManager.getAvailableProducts(context).isEmpty());
        // Payments are switched on for this test only; the declined test leaves the flag
        // untouched.
        server.accounts.paymentsAccepted = true;

        String back = buyDayPass("pay", "4711");
        // A paid purchase gives the success callback response and, afterwards, the billed status.
        assertEquals(BillingManager.PURCHASE_CALLBACK_RESPONSE_SUCCESS, billingManager.processResponseURL(back));
        assertEquals(BillingManager.PURCHASE_STATUS_BILLED,
                billingManager.getPurchaseStatus(context, BillingManager.getPurchaseID()));

        Product pass = billingManager.getAvailableProducts(context).get(0);
        // The long format with remaining time shows the pass length and what is left of it, here a
        // full day.
        assertEquals("1 day (1 day left)", new ProductFormatter(context,
                ProductFormatter.ProductFormatterStyle.PRODUCT_FORMATTER_STYLE_LONG_WITH_REMAINING_TIME).productToString(pass));
        assertTrue(billingManager.getUsedProducts(context, 0, 0).isEmpty());
        // Burning moves the pass from available to used, and the account gets credit on the
        // server.
        billingManager.burnProduct(pass);
        assertTrue(billingManager.getAvailableProducts(context).isEmpty());
        assertEquals("P1D", billingManager.getUsedProducts(context, 0, 0).get(0).getUnit());
        assertTrue(server.accounts.get("ana@mail.example").hasCredit());
    }

    @Test
    public void declinedPaymentFailsAndGivesNoPass() throws Exception {
        String back = buyDayPass("decline", "4712");
        // A declined payment returns the fail response and leaves both the available and used
        // lists empty.
        assertEquals(BillingManager.PURCHASE_CALLBACK_RESPONSE_FAIL, billingManager.processResponseURL(back));
        assertTrue(billingManager.getAvailableProducts(context).isEmpty());
        assertTrue(billingManager.getUsedProducts(context, 0, 0).isEmpty());
    }
}
