/*
 * Tests UserManager's sign-up, login validation, profile update and read-back against the server
 * that StandInTest starts. One test parses a GetMyUser SOAP response directly. Before each test
 * the shared CoreLibrary gets its user API endpoint and client values. Most tests then create a
 * user through signUp, whose stored credential the later validateStoredUser, updateUser and
 * getUser calls rely on.
 */
package com.torsarix.cm.lib.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.User;
import com.torsarix.cm.lib.core.exceptions.UserAlreadyExistsException;
import com.torsarix.cm.lib.core.exceptions.UserTooLongException;

import org.apache.http.auth.InvalidCredentialsException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest extends StandInTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh manager in this
     * field.
     */
    private final UserManager userManager = new UserManager();

    @Before
    public void setUp() throws Exception {
        // JUnit runs the superclass @Before first, so the server is already running here. The user
        // API values are set again on the CoreLibrary singleton for every test.
        CoreLibrary.sharedInstance().setUserAPI("https://users.wifinet.example", "android-app", "api-secret");
    }

    /** Signs the user up as the account screen does, then stores and validates the credential. */
    static void signUp(UserManager userManager, Context context, String name, String password) throws Exception {
        // createUser must return non-null for the sign-up to pass. storeUserCredential then saves
        // a separate credential object with the same name and password, and that is the credential
        // the later calls use.
        User user = new User();
        user.setCredentials(new ArrayList<>(Collections.singletonList(credential(name, password))));
        assertNotNull(userManager.createUser(user));
        userManager.storeUserCredential(context, credential(name, password));
    }

    @Test
    public void signUpStoresAndValidatesTheUser() throws Exception {
        signUp(userManager, context, "ana@mail.example", "pw1");

        assertEquals("ana@mail.example", userManager.getStoredUserCredential(context).getUserName());
        // Storing the credential must also set HS20ProvManager's credentials-saved flag in the
        // default shared preferences; the false default catches a flag that was never written.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(HS20ProvManager.HS20ProvManagerCredentialsSavedFlag, false));
        assertTrue(userManager.validateStoredUser(context));
    }

    @Test
    public void signUpRefusesAnExistingOrTooLongName() throws Exception {
        signUp(userManager, context, "ana@mail.example", "pw1");
        // The same name with a different password must still be refused as existing, so the check
        // is made on the name alone.
        User again = new User();
        again.setCredentials(Collections.singletonList(credential("ana@mail.example", "other")));
        try {
            userManager.createUser(again);
            fail();
        } catch (UserAlreadyExistsException expected) {
        }
        User tooLong = new User();
        // new char[65] holds 65 '\0' characters; replacing them gives a name of 65 'a's, which
        // createUser must reject with UserTooLongException.
        tooLong.setCredentials(Collections.singletonList(credential(new String(new char[65]).replace('\0', 'a'), "pw")));
        try {
            userManager.createUser(tooLong);
            fail();
        } catch (UserTooLongException expected) {
        }
    }

    @Test
    public void loginRefusesAWrongPasswordOrUnknownUser() throws Exception {
        signUp(userManager, context, "ana@mail.example", "pw1");
        // The stored credential is overwritten with password "wrong" for both a known and an
        // unknown name, and each must throw InvalidCredentialsException. fail(name) shows which
        // case validated.
        for (String name : new String[]{"ana@mail.example", "bob@mail.example"}) {
            userManager.storeUserCredential(context, credential(name, "wrong"));
            try {
                userManager.validateStoredUser(context);
                fail(name);
            } catch (InvalidCredentialsException expected) {
            }
        }
    }

    @Test
    public void updatedProfileIsReadBack() throws Exception {
        signUp(userManager, context, "ana@mail.example", "pw1");
        // The update sets no credentials, yet the read-back must still carry the signed-up name
        // next to the updated status, billing, communications flag and attribute.
        User update = new User();
        update.setAccountStatus("SUSPENDED");
        // The second and third arguments come back below through getProfileName and
        // getRsCycleName.
        update.setBillingDetails(new User.BillingDetails(null, "premium", "yearly"));
        update.setAcceptCommunications(true);
        update.setAccountAttributes(Collections.singletonList(new User.AccountAttribute("lang", "es")));
        assertTrue(userManager.updateUser(context, update));

        User user = userManager.getUser(context);
        assertEquals("ana@mail.example", user.getCredentials().get(0).getUserName());
        assertEquals("SUSPENDED", user.getAccountStatus());
        assertEquals("premium", user.getBillingDetails().getProfileName());
        assertEquals("yearly", user.getBillingDetails().getRsCycleName());
        assertTrue(user.isAcceptCommunications());
        assertEquals("es", user.getAccountAttributes().get(0).getValue());
    }

    @Test
    public void signUpKeepsTheTaxIdentifiers() throws Exception {
        // Tax identifiers given at creation must come back through getUser once the matching
        // credential is stored.
        User.TaxIdentifier vat = new User.TaxIdentifier();
        vat.setTaxNumberTypeName("VAT");
        vat.setTaxNumber("ES12345678Z");
        User user = new User();
        user.setCredentials(Collections.singletonList(credential("ana@mail.example", "pw1")));
        user.setTaxIdentifiers(Collections.singletonList(vat));
        assertNotNull(userManager.createUser(user));
        userManager.storeUserCredential(context, credential("ana@mail.example", "pw1"));

        User.TaxIdentifier stored = userManager.getUser(context).getTaxIdentifiers().get(0);
        assertEquals("VAT", stored.getTaxNumberTypeName());
        assertEquals("ES12345678Z", stored.getTaxNumber());
    }

    @Test
    public void profileWithoutOptionalFieldsIsRead() throws Exception {
        // This response has no billingDetails element, no fax or address on the contact, and no
        // comments on the payment detail. Those getters must give null while the fields that are
        // present still parse.
        User user = new UserServicesManager().processGetMyUserResponse("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><GetMyUserResponse><user><identifiers><uuid>U1</uuid><credentials><credential><credentialType>USER_NAME"
                + "</credentialType><userName>ana@mail.example</userName></credential></credentials></identifiers><userDetails>"
                + "<accountStatus>ACTIVE</accountStatus><acceptCommunication>false</acceptCommunication></userDetails><contacts>"
                + "<contactAssignment><contactTypeName>HOME</contactTypeName><contact><fullName>Ana</fullName></contact></contactAssignment>"
                + "</contacts><paymentDetails><paymentDetail><paymentSystemName>CARD</paymentSystemName><value>4242</value>"
                + "<isDefault>true</isDefault></paymentDetail></paymentDetails></user></GetMyUserResponse></soapenv:Body></soapenv:Envelope>");

        assertNull(user.getBillingDetails());
        assertEquals("Ana", user.getContacts().get(0).getFullName());
        assertNull(user.getContacts().get(0).getFax());
        assertNull(user.getContacts().get(0).getAddressLine1());
        assertEquals("4242", user.getPaymentDetails().get(0).getValue());
        assertNull(user.getPaymentDetails().get(0).getComments());
    }

    @Test
    public void updateFailsWhenTheServerCannotBeReached() throws Exception {
        signUp(userManager, context, "ana@mail.example", "pw1");
        // With the server stopped, the update's request fails, and updateUser must report that as
        // false rather than throw. The base @After calls stop again afterwards.
        server.stop();
        assertFalse(userManager.updateUser(context, new User()));
    }
}
