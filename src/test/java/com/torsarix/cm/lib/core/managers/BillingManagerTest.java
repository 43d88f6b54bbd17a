package com.torsarix.cm.lib.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.BillingInformation;
import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.beans.PurchaseOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingManagerTest {

    private StandInServer server;
    private Context context;
    private final BillingManager billingManager = new BillingManager();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        System.setProperty(CoreLibrary.SERVER_SETTING, server.url());
        CoreLibrary.sharedInstance().setUserAPI("https://users.wifinet.example", "android-app", "api-secret");
        CoreLibrary.sharedInstance().setBillingAPI("https://billing.wifinet.example", "android-app", "api-secret");
        context = RuntimeEnvironment.getApplication();
        UserManagerTest.signUp(new UserManager(), context, "ana@mail.example", "pw1");
    }

    @After
    public void tearDown() {
        System.clearProperty(CoreLibrary.SERVER_SETTING);
        server.stop();
    }

    /** Buys the catalog's day pass and answers the payment page as its user would; returns the page's redirect. */
    private String buyDayPass(String action, String transactionID) throws Exception {
        BillingInformation catalog = billingManager.getProductsAndPaymentMethods();
        assertEquals(new HashSet<>(Arrays.asList("Paypal", "RBS")), catalog.getPayments());
        Product dayPass = null;
        for (Product product : catalog.getProducts()) {
            if (product.getUnit().equals("P1D")) {
                dayPass = product;
            }
        }
        PurchaseOrder order = billingManager.processPurchase(context, dayPass, transactionID, "Paypal",
                BillingManager.PROCESS_PURCHASE_SUCCESS_URL, BillingManager.PROCESS_PURCHASE_ERROR_URL, false);
        BillingManager.addTransactionID(transactionID, order.getPurchaseID());

        URL page = new URL(order.getPaymentURL());
        assertEquals(200, ((HttpURLConnection) page.openConnection()).getResponseCode());
        HttpURLConnection form = (HttpURLConnection) new URL(page, "/pay").openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("purchaseId=" + order.getPurchaseID() + "&action=" + action).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        return form.getHeaderField("Location");
    }

    @Test
    public void paidPassIsBilledOwnedAndBurnt() throws Exception {
        assertTrue(billingManager.getAvailableProducts(context).isEmpty());
        server.accounts.paymentsAccepted = true;

        String back = buyDayPass("pay", "4711");
        assertEquals(BillingManager.PURCHASE_CALLBACK_RESPONSE_SUCCESS, billingManager.processResponseURL(back));
        assertEquals(BillingManager.PURCHASE_STATUS_BILLED,
                billingManager.getPurchaseStatus(context, BillingManager.getPurchaseID()));

        Product pass = billingManager.getAvailableProducts(context).get(0);
        assertEquals("P1D", pass.getUnit());
        assertTrue(billingManager.getUsedProducts(context, 0, 0).isEmpty());
        billingManager.burnProduct(pass);
        assertTrue(billingManager.getAvailableProducts(context).isEmpty());
        assertEquals("P1D", billingManager.getUsedProducts(context, 0, 0).get(0).getUnit());
        assertTrue(server.accounts.get("ana@mail.example").hasCredit());
    }

    @Test
    public void declinedPaymentFailsAndGivesNoPass() throws Exception {
        String back = buyDayPass("decline", "4712");
        assertEquals(BillingManager.PURCHASE_CALLBACK_RESPONSE_FAIL, billingManager.processResponseURL(back));
        assertTrue(billingManager.getAvailableProducts(context).isEmpty());
        assertTrue(billingManager.getUsedProducts(context, 0, 0).isEmpty());
    }
}
