/*
 * Calls the user and purchases SOAP managers against the inherited server and checks the result
 * code of each call. LoginServicesManager keeps the session token from loginUser, and both the
 * payments calls and logoutUser take that token. PaymentsServicesManager keeps the product,
 * purchase and bundle lists from its last call, so the checks read them after the call that fills
 * them. Stopping the server at the end shows that each call then returns ERROR.
 */
package com.torsarix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsarix.wifi.services.LoginServicesManager;
import com.torsarix.wifi.services.PaymentsServicesManager;
import com.torsarix.wifi.services.ServicesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** U8 user SOAP service, P7 purchases SOAP service. */
@RunWith(RobolectricTestRunner.class)
public class SoapServicesTest extends AppTest {

    @Test
    public void userServiceCalls() {
        LoginServicesManager users = new LoginServicesManager();
        // The same address again gives USER_ALREADY_EXISTS, and a name with no domain ("ann")
        // gives NON_REGISTRABLE_REALM.
        assertEquals(ServicesManager.SUCCESS, users.createUser("ann@mail.example", "pw1"));
        assertEquals(ServicesManager.USER_ALREADY_EXISTS, users.createUser("ann@mail.example", "pw2"));
        assertEquals(ServicesManager.NON_REGISTRABLE_REALM, users.createUser("ann", "pw2"));

        // A wrong password gives DATA_VALIDATION in both checkUsernameAndPassword and loginUser,
        // while an unknown user gives USER_NOT_FOUND.
        assertEquals(ServicesManager.SUCCESS, users.checkUsernameAndPassword("ann@mail.example", "pw1"));
        assertEquals(ServicesManager.DATA_VALIDATION, users.checkUsernameAndPassword("ann@mail.example", "pw2"));
        assertEquals(ServicesManager.USER_NOT_FOUND, users.loginUser("bob@mail.example", "pw1"));
        assertEquals(ServicesManager.DATA_VALIDATION, users.loginUser("ann@mail.example", "pw2"));

        assertEquals(ServicesManager.SUCCESS, users.loginUser("ann@mail.example", "pw1"));
        assertEquals(ServicesManager.SUCCESS, users.getUserProfile());
        assertTrue(users.isUserAnAlien());
        // The token from the successful login works once; logging out with it again gives
        // DATA_VALIDATION.
        assertEquals(ServicesManager.SUCCESS, users.logoutUser(users.getUserServiceSessionToken()));
        assertEquals(ServicesManager.DATA_VALIDATION, users.logoutUser(users.getUserServiceSessionToken()));
    }

    @Test
    public void purchasesServiceCalls() throws Exception {
        // Here the account is added on the server directly, because this test needs only a
        // session, not the user-creation calls.
        server.accounts.add("ann@mail.example", "pw1");
        LoginServicesManager users = new LoginServicesManager();
        users.loginUser("ann@mail.example", "pw1");
        String session = users.getUserServiceSessionToken();
        PaymentsServicesManager payments = new PaymentsServicesManager();

        assertEquals(ServicesManager.SUCCESS, payments.getProductsAndPayments(session, "ES"));
        assertEquals(3, payments.getProductsList().size());
        assertTrue(payments.getPaymentMethods().contains("Paypal"));
        // Buys the second of the three products with Paypal. Its status stays ERROR until the
        // server accepts payments and the payment page is answered. The later status query then
        // needs the purchase ID with "Android" in front.
        assertEquals(ServicesManager.SUCCESS, payments.processPurchase(session, payments.getProductsList().get(1), "Paypal", "T1", false));
        String purchase = payments.getPurchaseID();
        assertEquals(ServicesManager.ERROR, payments.getPurchaseStatus(session, purchase));

        server.accounts.paymentsAccepted = true;
        answerPaymentPage(payments.getPaymentURI(), "pay");
        assertEquals(ServicesManager.SUCCESS, payments.getPurchaseStatus(session, "Android" + purchase));
        assertEquals(ServicesManager.SUCCESS, payments.getUserProductsAvailableAndUsed(session));
        assertEquals("Day-Pass", payments.getAvailableProductsList().get(0).getName());
        // A Day-Pass can be used once; the second use gives ERROR, and after a refresh it moves
        // from the available list (0) to the used list (1).
        assertEquals(ServicesManager.SUCCESS, payments.useSpecificBundle(session, "Day-Pass"));
        assertEquals(ServicesManager.ERROR, payments.useSpecificBundle(session, "Day-Pass"));
        payments.getUserProductsAvailableAndUsed(session);
        assertEquals(0, payments.getAvailableProductsList().size());
        assertEquals(1, payments.getUsedProductsList().size());

        // An unknown session gives ERROR, and after the server stops, each call returns ERROR.
        assertEquals(ServicesManager.ERROR, payments.getProductsAndPayments("unknown", "ES"));
        server.stop();
        assertEquals(ServicesManager.ERROR, payments.getPurchaseStatus(session, purchase));
        assertEquals(ServicesManager.ERROR, payments.getProductsAndPayments(session, "ES"));
        assertEquals(ServicesManager.ERROR, payments.processPurchase(session, payments.getProductsList().get(1), "Paypal", "T2", false));
        assertEquals(ServicesManager.ERROR, payments.useSpecificBundle(session, "Day-Pass"));
    }
}
