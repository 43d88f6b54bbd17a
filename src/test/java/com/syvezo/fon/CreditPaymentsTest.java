/*
 * Runs the credit purchase screens end to end under Robolectric, against the test server of the
 * base class. A pass is chosen on the credit screen and paid either by card through the web
 * payment page or through a bound in-app billing service. The outcome is checked in dialogs,
 * started intents, the local billing store and the credit lists. Each screen is built by hand from
 * the intent the previous screen started, because Robolectric only records started activities. The
 * Google Play tests swap the receipt-verifying public key and two PaymentHelper fields, and both
 * are restored after the test.
 */
package com.syvezo.fon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.torsarix.cm.lib.core.managers.BillingManager;
import com.torsarix.cm.lib.core.managers.UserManager;
import com.torsarix.wifi.AppTest;
import com.torsarix.wifi.payments.Base64;
import com.torsarix.wifi.util.IntentActionsFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import standin.GooglePlayReceipts;

@RunWith(RobolectricTestRunner.class)
public class CreditPaymentsTest extends AppTest {

    private static final String USER = "ana@mail.example";

    /**
     * The account exists on the server with password "pw1", and the app stores the same
     * credential, so purchase requests carry a user the server accepts until a test changes that
     * password.
     */
    @Before
    public void setUp() throws Exception {
        server.accounts.add(USER, "pw1");
        new UserManager().storeUserCredential(app, credential(USER, "pw1"));
    }

    /**
     * The public key is static and would otherwise leak into the next test's signature checks.
     */
    @After
    public void tearDown() {
        GooglePlayReceipts.playPublicKey = null;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the lambda stores it when seen. The
     * one-element array is the only way a lambda can write to a local.
     */
    private Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static boolean enabled(Activity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    /** Waits for an alert with this message; the map screen may show a wait dialog after it. */
    private static AlertDialog awaitDialog(Application app, int message) throws Exception {
        // The message is compared as text, and String.valueOf turns a null message into "null",
        // which never matches a real string. Every shown dialog is scanned, so the match is found
        // even when it is not the latest dialog.
        String text = app.getString(message);
        AlertDialog[] found = new AlertDialog[1];
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The credit screen offers the catalog's passes; tapping the day pass opens the payment methods. */
    private FonPaymentMethodsActivity openPaymentMethods() throws Exception {
        // The credit screen loads its passes asynchronously. Three children mean the catalog has
        // arrived, and child 1 is the middle pass.
        FonCreditActivity credit = Robolectric.buildActivity(FonCreditActivity.class,
                new Intent(IntentActionsFactory.getFonCreditActivityAction())).setup().get();
        await(() -> credit.findViewById(R.id.passes_layout) != null
                && ((ViewGroup) credit.findViewById(R.id.passes_layout)).getChildCount() == 3);
        ((ViewGroup) credit.findViewById(R.id.passes_layout)).getChildAt(1).performClick();
        Intent next = nextStarted();
        assertEquals(FonPaymentMethodsActivity.class.getName(), next.getComponent().getClassName());
        // The payment methods screen is built from the started intent, so it gets the extras the
        // credit screen put on it.
        return Robolectric.buildActivity(FonPaymentMethodsActivity.class, next).setup().get();
    }

    /** Pays (or declines) on the payment page as its user would, and hands its redirect to the payment screen. */
    private Intent payAtGateway(String action) throws Exception {
        // The gateway page is the URL the web view last loaded. answerPaymentPage supplies the
        // redirect the gateway would send for the given action.
        WebPaymentActivity web = Robolectric.buildActivity(WebPaymentActivity.class, nextStarted()).setup().get();
        WebView view = web.findViewById(R.id.payment_webview);
        String redirect = answerPaymentPage(shadowOf(view).getLastLoadedUrl(), action);
        // A true return means the web view does not load the redirect itself. The app handles it
        // and starts the next activity, which this method returns.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
        return nextStarted();
    }

    private ListView creditList(FonCreditActivity.ListType type) {
        // The "List_Credit" extra picks which list the screen shows.
        Intent intent = new Intent(IntentActionsFactory.getFonListCreditActivityAction()).putExtra("List_Credit", type);
        return Robolectric.buildActivity(FonListCreditActivity.class, intent).setup().get()
                .findViewById(R.id.list_credit_list_view);
    }

    @Test
    public void cardPaymentThroughGatewayIsBilledAndListed() throws Exception {
        // With paymentsAccepted the server takes card and PayPal purchases, which enables both
        // buttons. No billing service is bound here, so the Google Play button stays off.
        server.accounts.paymentsAccepted = true;
        FonPaymentMethodsActivity pay = openPaymentMethods();
        await(() -> enabled(pay, R.id.credit_card_button));
        assertTrue(enabled(pay, R.id.paypal_button));
        assertFalse("no Google Play on this device", enabled(pay, R.id.google_play_buy_button));

        pay.findViewById(R.id.credit_card_button).performClick();
        Intent back = payAtGateway("pay");
        // The gateway redirect comes back to the app as a fonapp: URI whose result_code query
        // parameter reports the outcome.
        assertEquals("fonapp", back.getData().getScheme());
        assertEquals("success", back.getData().getQueryParameter("result_code"));
        Robolectric.buildActivity(MapActivity.class, back).setup();
        awaitDialog(app, R.string.product_billed_success);

        // One paid pass means exactly one row in the available credit list.
        ListView list = creditList(FonCreditActivity.ListType.AVAILABLE_CREDIT);
        await(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void cardPaymentDeclinedAtGatewayShowsPaymentFailed() throws Exception {
        server.accounts.paymentsAccepted = true;
        FonPaymentMethodsActivity pay = openPaymentMethods();
        await(() -> enabled(pay, R.id.credit_card_button));
        pay.findViewById(R.id.credit_card_button).performClick();
        // The same path as a paid card, except the "decline" answer makes the map screen report
        // payment_failed.
        Robolectric.buildActivity(MapActivity.class, payAtGateway("decline")).setup();
        awaitDialog(app, R.string.payment_failed);
    }

    @Test
    public void purchaseRefusedByServerShowsPurchaseError() throws Exception {
        FonPaymentMethodsActivity pay = openPaymentMethods();
        await(() -> enabled(pay, R.id.credit_card_button));
        // Changing the password on the server after the screen has loaded makes the app's stored
        // "pw1" fail at purchase time. The screen must then start nothing and re-enable the card
        // button so the user can try again.
        server.accounts.get(USER).password = "changed elsewhere";
        pay.findViewById(R.id.credit_card_button).performClick();
        awaitDialog(app, R.string.purchase_error);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(enabled(pay, R.id.credit_card_button));
    }

    private InAppBillingService installPlayStore() {
        // The binder returned by the service's onBind is registered for the billing bind intent
        // aimed at the Play package. The app's bindService call therefore reaches this in-process
        // store.
        InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(bind));
        return store;
    }

    /** Buys by Google Play; returns the request that opened the store's purchase screen, or null. */
    private ShadowActivity.IntentSenderRequest buyOnGooglePlay(FonPaymentMethodsActivity pay) throws Exception {
        await(() -> enabled(pay, R.id.google_play_buy_button));
        pay.findViewById(R.id.google_play_buy_button).performClick();
        // A purchase ends one of two ways: the screen re-enables PayPal when the store refuses, or
        // it fires the store's IntentSender. Waiting for either avoids hanging on the refusal
        // path.
        await(() -> enabled(pay, R.id.paypal_button) || shadowOf(pay).getLastIntentSenderRequest() != null);
        if (shadowOf(pay).getLastIntentSenderRequest() != null) {
            // When the store screen was opened, the started intent is consumed here so later
            // nextStarted calls see only what follows. It must not carry CATEGORY_DEFAULT.
            assertFalse("the store's purchase screen", nextStarted().hasCategory(Intent.CATEGORY_DEFAULT));
        }
        return shadowOf(pay).getLastIntentSenderRequest();
    }

    private static Intent receipt(ShadowActivity.IntentSenderRequest request) {
        // The intent saved in the store's PendingIntent is handed back as the activity result
        // data, playing the store's purchase screen.
        return shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
    }

    @Test
    public void googlePlayAnswersUnpaidAndForeignSignaturesAreRefused() throws Exception {
        InAppBillingService store = installPlayStore();
        FonPaymentMethodsActivity pay = openPaymentMethods();
        // With no signer set the store does not take payment: no purchase screen opens and the
        // Google Play button is turned off.
        assertNull(buyOnGooglePlay(pay));
        assertFalse(enabled(pay, R.id.google_play_buy_button));

        // A store that takes payment but signs with a key other than the app's: nothing is bought.
        KeyPair key = testKey();
        // The store's key is set but setAppKey is not called, so the app still checks receipts
        // against its own key and the signature fails. PayPal is re-enabled, Google Play stays
        // off, and the billing store holds no product.
        GooglePlayReceipts.playPublicKey = key.getPublic();
        store.signer = data -> sign(key, data);
        FonPaymentMethodsActivity again = openPaymentMethods();
        ShadowActivity.IntentSenderRequest request = buyOnGooglePlay(again);
        shadowOf(again).callOnActivityResult(request.requestCode, Activity.RESULT_OK, receipt(request));
        await(() -> enabled(again, R.id.paypal_button));
        assertFalse(enabled(again, R.id.google_play_buy_button));
        assertTrue(new BillingManager().getAvailableProducts(app).isEmpty());
    }

    @Test
    public void paidGooglePlayPurchaseIsCheckedWithServerAndConfirmed() throws Exception {
        KeyPair key = testKey();
        GooglePlayReceipts.playPublicKey = key.getPublic();
        // The app's key fields get the same public key the store signs with, so the receipt
        // verifies. The finally block restores the fields even when an assertion fails, since they
        // are static and outlive this test.
        setAppKey(Base64.encode(key.getPublic().getEncoded()));
        installPlayStore().signer = data -> sign(key, data);
        try {
            FonPaymentMethodsActivity pay = openPaymentMethods();
            ShadowActivity.IntentSenderRequest request = buyOnGooglePlay(pay);
            shadowOf(pay).callOnActivityResult(request.requestCode, Activity.RESULT_OK, receipt(request));
            Intent map = nextStarted();
            assertEquals(IntentActionsFactory.getFonMapActivityAction(), map.getAction());
            // The started map intent carries the PurchaseID whose stored status must be billed
            // after the server check. One available product confirms the pass was recorded once.
            assertEquals(BillingManager.PURCHASE_STATUS_BILLED,
                    new BillingManager().getPurchaseStatus(app, map.getStringExtra("PurchaseID")));
            assertEquals(1, new BillingManager().getAvailableProducts(app).size());
            Robolectric.buildActivity(MapActivity.class, map).setup();
            awaitDialog(app, R.string.product_billed_success);
        } finally {
            setAppKey(null);
        }
    }

    /**
     * A fresh 1024-bit RSA pair per test keeps the private key out of the source; both halves come
     * from the same pair.
     */
    private static KeyPair testKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * Signs the UTF-8 bytes with SHA1withRSA and returns Base64, the form the receipt check reads.
     * Any failure becomes an unchecked exception, so the signer lambdas need no throws clause.
     */
    private static String sign(KeyPair key, String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encode(signer.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The test's own Google Play key in place of the app's, or (null) the app's back. */
    private static String[] appKey;

    /**
     * The original values of numberOfProducts and numberOfPayments are captured only on the first
     * call. Any later null call therefore restores the values from before any test changed them,
     * even after several swaps.
     */
    private static void setAppKey(String key) throws Exception {
        Field first = PaymentHelper.class.getDeclaredField("numberOfProducts");
        Field second = PaymentHelper.class.getDeclaredField("numberOfPayments");
        first.setAccessible(true);
        second.setAccessible(true);
        if (appKey == null) {
            appKey = new String[] {(String) first.get(null), (String) second.get(null)};
        }
        first.set(null, key == null ? appKey[0] : key);
        // With a key, the first field takes the whole key and the second is emptied.
        second.set(null, key == null ? appKey[1] : "");
    }

    @Test
    public void passIsBurntAfterConfirmation() throws Exception {
        server.accounts.paymentsAccepted = true;
        FonPaymentMethodsActivity pay = openPaymentMethods();
        await(() -> enabled(pay, R.id.credit_card_button));
        pay.findViewById(R.id.credit_card_button).performClick();
        // The card payment's redirect is consumed but no map screen is built, so the pass is left
        // available for burning.
        payAtGateway("pay");

        FonBurnCreditActivity burn = Robolectric.buildActivity(FonBurnCreditActivity.class,
                new Intent(IntentActionsFactory.getBurnCreditActivityAction())).setup().get();
        await(() -> burn.findViewById(R.id.available_products_list_view) != null);
        ListView passes = burn.findViewById(R.id.available_products_list_view);
        // The burn list loads asynchronously; the test waits for two rows and then taps the
        // second, at position 1.
        await(() -> passes.getAdapter() != null && passes.getAdapter().getCount() == 2);
        passes.performItemClick(passes.getChildAt(1), 1, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Burning takes two confirmations: the alert that pops up on the tap, and then the
        // you_are_using_fon_credit dialog.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog(app, R.string.you_are_using_fon_credit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending tasks lets the work posted by the second confirmation
        // finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(burn.isFinishing());
        Intent connect;
        // Other services may have started before the connect service, and some intents have no
        // component, so the queue is drained until FonConnectService appears.
        do {
            connect = shadowOf(app).getNextStartedService();
        } while (connect.getComponent() == null || !connect.getComponent().getClassName().equals(FonConnectService.class.getName()));
        assertEquals("com.wifi.fon.ACTION_CONNECT_TO_ROUTER", connect.getStringExtra("ACTION_EXTRA"));
        // The server now shows credit for the user, and the used credit list holds the burnt pass
        // as its one row.
        assertTrue(server.accounts.get(USER).hasCredit());
        ListView used = creditList(FonCreditActivity.ListType.USED_CREDIT);
        await(() -> used.getVisibility() == View.VISIBLE);
        assertEquals(1, used.getAdapter().getCount());
    }
}
