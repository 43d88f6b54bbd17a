/*
 * Lets the user pay for one chosen product by Google Play, PayPal or credit card. onCreate reads
 * the product, SKU list and allowed payment methods from the intent, keeps the buttons disabled
 * and sets up Google Play billing; its callback records the Google Play status and enables each
 * button its rule allows. A button click stores a PayMethodCommand and asks the server for a
 * purchase order. processPurchaseListener then saves the order's ID and payment URL and runs the
 * command, which reads the URL through a delegate. onActivityResult hands billing results to
 * PaymentHelper together with the saved purchase ID.
 */
package com.syvezo.fon;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.beans.PurchaseOrder;
import com.torsarix.wifi.FONStatus;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.payments.IabHelper;
import com.torsarix.wifi.services.ServicesManager;
import com.torsarix.wifi.util.FONPreferences;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class FonPaymentMethodsActivity extends com.torsarix.wifi.activity.FonPaymentMethodsActivity {

	private static final int DISABLED_ALPHA = 128;
	private static final int ENABLED_ALPHA = 255;
	public static final String PAYPAL_PAYMENT_METHOD = "Paypal";
	public static final String CREDIT_CARD_PAYMENT_METHOD = "RBS";
	private static final String TAG = com.torsarix.wifi.activity.FonPaymentMethodsActivity.class.getCanonicalName();
	private boolean largeScreen = false;

	private Product chosenProduct;
	/**
	 * Static, so it is shared by all instances; each onCreate replaces it from the intent, as it
	 * does paymentMethods.
	 */
	private static ArrayList<String> skuList;
	private IabHelper iabHelper;
	private PaymentHelper.PurchaseStatus googlePlayStatus;
	private static HashSet<String> paymentMethods;
	private String productID;
	private String paymentMethod;
	private PayMethodCommand payMethodCommand;
	private String paymentURI;
	private String purchaseID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (largeScreen) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.pay_methods);

		Intent intent = getIntent();
		chosenProduct = (Product) intent.getParcelableExtra("Product_Message");
		skuList = intent.getStringArrayListExtra("Skus_Message");
		paymentMethods = (HashSet<String>) intent.getSerializableExtra("PaymentMethods_Message");

		String productNameID = chosenProduct.getProductName().toLowerCase().replace('-', '_');
		// Example: country "ES" and product "Day-Pass" give "es_day_pass", since both parts are
		// lowercased.
		productID = FONPreferences.getGeolocatedCountry().toLowerCase() + "_" + productNameID;

		// The buttons stay disabled until the billing setup callback below decides which ones to
		// enable.
		setWaitScreen(true);
		PaymentHelper.setupIabAndGetInventory(this, skuList, productID, new PaymentHelper.OnPurchaseFinishedListener() {

			@Override
			public void onPurchaseFinished(PaymentHelper.PurchaseStatus purchaseStatus, boolean consume) {
				// Stored first because shouldEnableGooglePlayButton reads it; before this callback
				// runs it is null, which keeps Google Play off.
				googlePlayStatus = purchaseStatus;
				enablePayPalButton(shouldEnablePayPalButton());
				enableCreditCardButton(shouldEnableCreditCardButton());
				enableGooglePlayButton(shouldEnableGooglePlayButton());
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (iabHelper != null) {
			iabHelper.dispose();
		}
		iabHelper = null;
	}

	public void buyProductFromGooglePlay(View v) {
		payMethodCommand = new GooglePlayCommand(getCtx());
		buyProduct("GooglePlay");
	}

	public void buyProductUsingPaypal(View v) {
		setWaitScreen(true);
		// The delegate reads paymentURI when it is asked, not now, so the command sees the URL the
		// purchase order listener stores later.
		payMethodCommand = new PayPalCommand(getCtx(), new PaymentURIDelegate() {
			@Override
			public String paymentURI() {
				return paymentURI;
			}
		});
		buyProduct(PAYPAL_PAYMENT_METHOD);
		// buyProduct disabled all buttons, and this call re-enables them by their rules, so after
		// a PayPal or card click the buttons are back on, while a Google Play click leaves them
		// off.
		setWaitScreen(false);
	}

	public void buyProductUsingCreditCard(View v) {
		setWaitScreen(true);
		payMethodCommand = new CreditCardCommand(getCtx(), new PaymentURIDelegate() {
			@Override
			public String paymentURI() {
				return paymentURI;
			}
		});
		buyProduct(CREDIT_CARD_PAYMENT_METHOD);
		setWaitScreen(false);
	}

	/**
	 * The method name feeds the analytics event, e.g. "Pay with Paypal". payMethodCommand
	 * must be set before this call because the request receives it.
	 */
	private void buyProduct(String paymentMethod) {
		this.paymentMethod = paymentMethod;
		PaymentHelper.createProcessPurchaseRequest(getCtx(), chosenProduct, paymentMethod, true,
				payMethodCommand, processPurchaseListener);

		setWaitScreen(true);
	}

	/**
	 * true disables all three buttons; false restores each according to its own availability rule
	 * rather than enabling all of them.
	 */
	public void setWaitScreen(boolean whether) {
		if (whether) {
			enableGooglePlayButton(false);
			enablePayPalButton(false);
			enableCreditCardButton(false);
		} else {
			enableGooglePlayButton(shouldEnableGooglePlayButton());
			enablePayPalButton(shouldEnablePayPalButton());
			enableCreditCardButton(shouldEnableCreditCardButton());
		}
	}

	private boolean shouldEnableCreditCardButton() {
		// The card and PayPal checks depend on the method names sent in the intent; a method
		// missing from the set keeps its button off.
		return paymentMethods.contains(CREDIT_CARD_PAYMENT_METHOD);
	}

	private boolean shouldEnablePayPalButton() {
		return paymentMethods.contains(PAYPAL_PAYMENT_METHOD);
	}

	private boolean shouldEnableGooglePlayButton() {
		// Enabled only after billing setup reported success or cancellation, and only while
		// FONStatus.getStatus is not 8.
		return ((googlePlayStatus == PaymentHelper.PurchaseStatus.PURCHASE_SUCCESS || googlePlayStatus == PaymentHelper.PurchaseStatus.PURCHASE_CANCELLED) && FONStatus
				.getStatus(this) != 8);
	}

	private void enableGooglePlayButton(boolean enabled) {
		Button b = (Button) findViewById(R.id.google_play_buy_button);
		enableButton(b, enabled);
	}

	private void enablePayPalButton(boolean enabled) {
		Button b = (Button) findViewById(R.id.paypal_button);
		enableButton(b, enabled);
	}

	private void enableCreditCardButton(boolean enabled) {
		Button b = (Button) findViewById(R.id.credit_card_button);
		enableButton(b, enabled);
	}

	private void enableButton(Button button, boolean enabled) {
		button.setEnabled(enabled);
		if (button.getBackground() != null) {
			// Half opacity (128 of 255) marks a disabled button; a button without a background
			// only changes its enabled state.
			button.getBackground().setAlpha(enabled ? ENABLED_ALPHA : DISABLED_ALPHA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Without a billing helper the result is passed on neither to PaymentHelper nor to the
		// superclass.
		if (PaymentHelper.getIabHelper() == null) {
			// if in wait screen we abort it. If we are, say,
			// buying PayPal we may be already with the buttons enabled;
			setWaitScreen(false);
			return;
		}
		// PaymentHelper gets the result first, matched with the purchase ID of the last order;
		// only results it does not handle reach the superclass.
		if (PaymentHelper.handleActivityResult(purchaseID, requestCode, resultCode, data)) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	PaymentHelper.OnProcessPurchaseListener processPurchaseListener = new PaymentHelper.OnProcessPurchaseListener() {

		@Override
		public void onProcessPurchase(Integer result, PurchaseOrder purchaseOrder) {
			if (result == ServicesManager.SUCCESS) {
				// The ID and URL must be stored before buy(), because the PayPal and card
				// delegates read paymentURI during it.
				purchaseID = purchaseOrder.getPurchaseID();
				paymentURI = purchaseOrder.getPaymentURL();
				payMethodCommand.buy();

				JSONObject prop = new JSONObject();
				try {
					prop.put("Product", chosenProduct.getProductName());
					prop.put("PurchaseID", purchaseID);
					// The event name comes from the method string set in buyProduct, for example
					// "Pay with RBS" for a card payment.
					FonApp.getFonAnalytics().track("Pay with " + paymentMethod, prop);
				} catch (JSONException e) {
					Log.e(TAG, "Failed to track 'Pay with " + paymentMethod + "' event");
					e.printStackTrace();
				}
			} else {
				// On a failed order the buttons are restored and an error alert is shown; no
				// command runs.
				setWaitScreen(false);
				PaymentHelper.showPaymentErrorAlert(getCtx());
			}
		}
	};

	/**
	 * Gives the outer activity to the anonymous listeners, where this would refer to the listener.
	 */
	private FonPaymentMethodsActivity getCtx() {
		return FonPaymentMethodsActivity.this;
	}
}
