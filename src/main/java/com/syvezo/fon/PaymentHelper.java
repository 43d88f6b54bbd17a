package com.syvezo.fon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.torsarix.cm.lib.core.beans.BillingInformation;
import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.beans.PurchaseOrder;
import com.torsarix.cm.lib.core.exceptions.InternalErrorException;
import com.torsarix.cm.lib.core.exceptions.InvalidInputException;
import com.torsarix.cm.lib.core.managers.BillingManager;
import com.torsarix.cm.lib.core.managers.UserManager;
import com.torsarix.wifi.FONStatus;
import com.torsarix.wifi.payments.Base64;
import com.torsarix.wifi.payments.Base64DecoderException;
import com.torsarix.wifi.payments.FonPurchasesManager;
import com.torsarix.wifi.payments.IabHelper;
import com.torsarix.wifi.payments.IabResult;
import com.torsarix.wifi.payments.Inventory;
import com.torsarix.wifi.payments.Purchase;
import com.torsarix.wifi.services.LoginServicesManager;
import com.torsarix.wifi.services.PaymentsServicesManager;
import com.torsarix.wifi.services.ServicesManager;
import com.torsarix.wifi.util.FONPreferences;
import com.torsarix.wifi.util.IntentActionsFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.auth.InvalidCredentialsException;

/**
 * 
 * Static helper for billing requests and Google Play in-app purchases.
 * 
 * */
public class PaymentHelper {
	// The helper object
	private static IabHelper iabHelper = null;

	private static OnPurchaseFinishedListener onPurchaseFinishedListener;

	private static Context context;

	// A reference for logging.
	private static final String TAG = com.torsarix.wifi.activity.FonPaymentMethodsActivity.class.getCanonicalName();

	// (arbitrary) request code for the purchase flow
	private static final int REQUEST_CODE = 10001;

	// The currently purchased product
	private static String productID;

	// Product and payments (billing information) async task
	private static GetProductsAndPaymentsRequestAsyncTask getProductsAndPaymentsRequestAsyncTask;

	// Process purchase async task
	private static ProcessPurchaseRequestAsyncTask processPurchaseRequestAsyncTask;

	// Get payment status async task
	private static GetPaymentStatusAsyncTask getPaymentStatusAsyncTask;

	// Get avaiable and used products async task
	private static GetUserProductsAvailableAndUsedRequestAsyncTask getUserProductsAvailableAndUsedRequestAsyncTask;

	// Use specific bundle request.
	private static UseSpecificBundleRequestAsyncTask useSpecificBundleRequestAsyncTask;

	// Progress dialog used by payments methods activity
	private static ProgressDialog progressDialog;

	// First part of the in-app billing public key
	private static String numberOfProducts = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtR43ZSW5IOvRW3CIelAoRNk6kBg";

	// Second part of the in-app billing public key
	private static String numberOfPayments = "eoc44pfHNUHiIHPCNVGi3Y7Ei0rON54gxBjpYkQpyiCBhnPxmMY72j4OKaCI5CUqQSk";

	// List of created async tasks
	private static ArrayList<AsyncTask> listOfAsyncTasks = new ArrayList<AsyncTask>();

	/**
	 * 
	 * Callback for the products and payments request.
	 * 
	 * */
	public static interface OnProductsAndPaymentsFinishedListener {

		public void onProductsAndPaymentsFinished(Integer wdResult,
				List<Product> products, HashSet<String> payments,
				boolean isAlienUser);
	}

	/**
	 * 
	 * Callback for the process purchase request.
	 * 
	 * */
	public static interface OnProcessPurchaseListener {

		public void onProcessPurchase(Integer wdResult, PurchaseOrder purchaseOrder);
	}

	/**
	 * 
	 * Callback for the payment status request.
	 * 
	 * */
	public static interface OnPaymentStatusSuccessListener {
		public void onPaymentStatusSuccess(boolean success);
	}

	/**
	 * 
	 * Callback for the available and used products request.
	 * 
	 * */
	public static interface OnGetAvailableAndUsedProductsListener {
		public void onGetAvailableAndUsedProducts(Integer resultCode,
				List<Product> availableProducts, List<Product> usedProducts);
	}

	/**
	 * 
	 * Callback for the use specific bundle request.
	 * 
	 * */
	public static interface OnUseSpecificBundleListener {
		public void onUseSpecificBundle(Integer wdResult);
	}

	/**
	 * 
	 * Callback for the Google Play purchase flow.
	 * 
	 * */
	public static interface OnPurchaseFinishedListener {
		public void onPurchaseFinished(PurchaseStatus paymentStatus,
				boolean checkPaymentStatusForSuccess);
	}

	/**
	 * This enumeration contains the enumerated types of purchasing outcomes.
	 */
	public static enum PurchaseStatus {
		/*
		 * When purchasing is cancelled by the user.
		 */
		PURCHASE_CANCELLED,
		/*
		 * When a single product cannot be purchased because it is unavailable
		 * from the Google Play Store.
		 */
		PRODUCT_NOT_AVAILABLE_ON_GOOGLE_PLAY,
		/*
		 * When a purchase was successfully completed.
		 */
		PURCHASE_SUCCESS,
		/*
		 * When an error occurred during purchase.
		 */
		PURCHASE_ERROR;
	}

	/**
	 * Creates the progress dialog.
	 * 
	 * @param c
	 *            context used for localized message.
	 * 
	 * @return returns the created progress dialog
	 */
	private static ProgressDialog createProgressDialog(Context c) {
		ProgressDialog progressDialog = new ProgressDialog(c);
		progressDialog.setMessage(c.getString(R.string.please_wait));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		return progressDialog;
	}

	/**
	 * Dismiss the current progress dialog if is showing.
	 */
	private static void dismissProgressDialog(ProgressDialog progressDialog) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Create a new get products and payments request task.
	 * @param context
	 *            The context to be used for the request task. Should be same activity from which you use.
	 * @param username
	 *            The users username to be used for the products and payments
	 *            request.
	 * @param password
	 *            The users password to be used for the products and payments
	 *            request.
	 * @param wantsUI
	 *            Whether or not the products and payments request should show
	 *            progress dialog.
	 */
	public static void createGetProductsAndPaymentsRequest(Context context,
			String username, String password, boolean wantsUI, OnProductsAndPaymentsFinishedListener trigger) {
		getProductsAndPaymentsRequestAsyncTask = new GetProductsAndPaymentsRequestAsyncTask(
				context, wantsUI, trigger);
		getProductsAndPaymentsRequestAsyncTask.execute(username, password);
		listOfAsyncTasks.add(getProductsAndPaymentsRequestAsyncTask);
	}

	/**
	 * 
	 * Creates a new process purchase request task
	 * @param context
	 *          The context to be used for the request task
	 * @param chosenProduct
	 *          The chose product to be used for the process purchase request.
	 * @param paymentMethod
	 *          The payment method used for the process purchase request.
	 * @param wantsUI
	 *          Whether or not the process purchase request should display a progress dialog.
	 * @param payMethodCommand
	 *          The payment method command handed to the request task.
	 * @param trigger
	 *          The callback called when the process purchase request finishes.
	 */
	public static void createProcessPurchaseRequest(Context context,
			Product chosenProduct, String paymentMethod, boolean wantsUI,
			PayMethodCommand payMethodCommand, OnProcessPurchaseListener trigger) {
		processPurchaseRequestAsyncTask = new ProcessPurchaseRequestAsyncTask(
				context, chosenProduct, paymentMethod, wantsUI, payMethodCommand, trigger);
		processPurchaseRequestAsyncTask.execute();
		listOfAsyncTasks.add(processPurchaseRequestAsyncTask);
	}

	/**
	 * 
	 * Creates a get payment status request task.
	 * 
	 * @param expectedPurchaseStatusType
	 *            The expected purchase status corresponding to request
	 * @param timeout
	 *            The timeout for the get payment status request.
	 * @param mainURL The main URL used for the get payment status request.
	 * @param purchaseID The purchase ID for which the get payment status will occur.
	 * @param trigger The trigger for the job (via the callback).
	 */
	public static void createGetPaymentStatusRequest(
			String expectedPurchaseStatusType, float timeout, String mainURL,
			String threadIDParam, String purchaseID, OnPaymentStatusSuccessListener trigger) {
		getPaymentStatusAsyncTask = new GetPaymentStatusAsyncTask(
				expectedPurchaseStatusType, timeout, trigger);
		getPaymentStatusAsyncTask.execute(purchaseID);
		listOfAsyncTasks.add(getPaymentStatusAsyncTask);
	}

	/**
	 * 
	 * The get available and used products request task.
	 * 
	 * @param context
	 *            The context to be used for the request task
	 * @param username
	 *            The username to be used for the get available and used
	 *            products request.
	 * @param password
	 *            The password to be used for the get available and used
	 *            products request.
	 * @param wantsUI
	 *            Whether or not the task wants to show progress dialog.
	 * @param trigger
	 *            The callback called with the available and used products.
	 *            
	 */
	public static void createGetAvailableAndUsedProductsRequest(
			Context context, String username, String password, boolean wantsUI, OnGetAvailableAndUsedProductsListener trigger) {
		getUserProductsAvailableAndUsedRequestAsyncTask = new GetUserProductsAvailableAndUsedRequestAsyncTask(
				context, wantsUI, trigger);
		getUserProductsAvailableAndUsedRequestAsyncTask.execute(username,
				password);
		listOfAsyncTasks.add(getUserProductsAvailableAndUsedRequestAsyncTask);
	}

	/**
	 * 
	 * The "use specific bundle" (used products) request task.
	 * 
	 * @param context
	 *            The context to be used for the request task
	 * @param specificProduct
	 *            The specific product to be used for the "use specific bundle"
	 *            request.
	 * @param trigger
	 *            The callback called with the result of the use specific
	 *            bundle request.
	 */
	public static void createUseSpecificBundleRequest(Context context,
			Product specificProduct, OnUseSpecificBundleListener trigger) {
		useSpecificBundleRequestAsyncTask = new UseSpecificBundleRequestAsyncTask(
				context, trigger);
		useSpecificBundleRequestAsyncTask.execute(specificProduct);
		listOfAsyncTasks.add(useSpecificBundleRequestAsyncTask);
	}

	public static void setupIabAndGetInventory(Context c,
			final ArrayList<String> listOfProductPurchaseIDs,
			final String productId, OnPurchaseFinishedListener listener2) {

		// Set up billing information.
		context = c;
		productID = productId;
		onPurchaseFinishedListener = listener2;
		String base64EncodedPublicKey = numberOfProducts + numberOfPayments;
		// Create the helper, passing it our context and the public key to verify
		// signatures with
		iabHelper = new IabHelper(c, base64EncodedPublicKey);
		// Turn off debug logging.
		iabHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");

		Activity activity = null;
		if (c instanceof Activity) {
			activity = (Activity) c;
		}

		if (activity == null || (!activity.isFinishing())) {
			progressDialog = createProgressDialog(c);
			progressDialog.show();
		}

		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// There was a problem setting up billing.
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					dismissProgressDialog(progressDialog);
					if (onPurchaseFinishedListener != null) {
						onPurchaseFinishedListener
								.onPurchaseFinished(
										PurchaseStatus.PURCHASE_ERROR, false);
					}
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (iabHelper == null) {
					if (onPurchaseFinishedListener != null) {
						onPurchaseFinishedListener.onPurchaseFinished(
								PurchaseStatus.PURCHASE_ERROR, false);
					}
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				for (String productId : listOfProductPurchaseIDs) {
					String purchaseID = getPurchaseIDForProduct(productId);
					if (purchaseID != null && !purchaseID.equals("")) {
						iabHelper.addProductToPurchaseID(productId, purchaseID);
					}
				}
				if (productID != null) {
					ArrayList<String> listOfSkus = new ArrayList<String>();
					listOfSkus.add(productID);
					iabHelper.queryInventoryAsync(true, listOfSkus,
							mGotInventoryListener);
				} else {
					iabHelper.queryInventoryAsync(true, null,
							mGotInventoryListener);
				}
			}
		});
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Is the product missing from Google Play?
			if (inventory != null) {
				if (inventory.getSkuDetails(productID) == null) {
					if (onPurchaseFinishedListener != null) {
						onPurchaseFinishedListener
								.onPurchaseFinished(
										PurchaseStatus.PRODUCT_NOT_AVAILABLE_ON_GOOGLE_PLAY,
										false);
					}
					return;
				}
			}

			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null) {
				if (onPurchaseFinishedListener != null) {
					onPurchaseFinishedListener.onPurchaseFinished(
							PurchaseStatus.PURCHASE_ERROR, true);
				}
				return;
			}

			// Is it a failure?
			if (result.isFailure()
					&& result.getResponse() != -1003) {
				Log.d(TAG, "Failed to query inventory: " + result);
				if (onPurchaseFinishedListener != null) {
					onPurchaseFinishedListener.onPurchaseFinished(
							PurchaseStatus.PURCHASE_ERROR, true);
				}
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			Purchase ps = null;
			if (inventory != null) {
				ps = inventory.getPurchase(productID);
				if (ps != null) {
					if (verifyDeveloperPayload(ps)) {
						Log.d(TAG,
								"We have this pass. Consume it so it is available for purchasing again.");
						iabHelper.consumeAsync(
								inventory.getPurchase(productID),
								mConsumeFinishedListener);
						if (onPurchaseFinishedListener != null) {
							onPurchaseFinishedListener.onPurchaseFinished(
									PurchaseStatus.PURCHASE_SUCCESS, false);
						}
						return;
					}
				}
			}

			if (onPurchaseFinishedListener != null) {
				onPurchaseFinishedListener.onPurchaseFinished(
						PurchaseStatus.PURCHASE_SUCCESS, false);
			}

			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	// Called when consumption is complete
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (iabHelper == null) {
				if (onPurchaseFinishedListener != null) {
					onPurchaseFinishedListener.onPurchaseFinished(
							PurchaseStatus.PURCHASE_ERROR, true);
				}
				return;
			}

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				if (onPurchaseFinishedListener != null) {
					onPurchaseFinishedListener.onPurchaseFinished(
							PurchaseStatus.PURCHASE_SUCCESS, true);
					startMapsActivity(context);
				}
			} else {
				Log.d(TAG, "Error while consuming: " + result);
				if (onPurchaseFinishedListener != null) {
					onPurchaseFinishedListener.onPurchaseFinished(
							PurchaseStatus.PURCHASE_ERROR, true);
				}
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	// Callback for when a purchase is finished
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (iabHelper == null) {
				if (onPurchaseFinishedListener != null) {
					onPurchaseFinishedListener.onPurchaseFinished(
							PurchaseStatus.PURCHASE_ERROR, true);
				}
				return;
			}

			if (result.isFailure()) {
				if (result.getResponse() == -1005) {
					Log.d(TAG, "User cancelled the purchase.");
					if (onPurchaseFinishedListener != null) {
						onPurchaseFinishedListener.onPurchaseFinished(
								PurchaseStatus.PURCHASE_CANCELLED, false);
					}
					return;
				}
				Log.d(TAG, "Error purchasing: " + result);
				if (onPurchaseFinishedListener != null) {
					onPurchaseFinishedListener.onPurchaseFinished(
							PurchaseStatus.PURCHASE_ERROR, true);
				}
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				Log.d(TAG,
						"Error purchasing. Authenticity verification failed.");
				if (onPurchaseFinishedListener != null) {
					onPurchaseFinishedListener.onPurchaseFinished(
							PurchaseStatus.PURCHASE_ERROR, true);
				}
				return;
			}

			Log.d(TAG, "Purchase successful.");
			if (purchase.getSku().equals(productID)) {
				Log.d(TAG, "Start consuming this pass.");
				iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};

	private static class GetProductsAndPaymentsRequestAsyncTask extends
			AsyncTask<String, Integer, Integer> {

		// The get products and payments task is an alien user.
		boolean isUserAnAlien = false;

		// The context of the get products and payments task.
		Context context;

		// The billing information object used to store the billing information
		// from the request.
		BillingInformation aBillingInformation;

		// The billing manager which makes the get products and payments request
		// to the payments web service
		BillingManager aBillingManager;

		// The user manager created by the task.
		UserManager aUserManager;

		// A progress dialog to be used with the get products and payments task.
		ProgressDialog progressDialog;

		// Whether or not the use wants UI.
		boolean wantsUI;

		// The callback trigger to onProductsAndPaymentsFinished.
		OnProductsAndPaymentsFinishedListener onProductsAndPaymentsFinishedListener;

		/**
		 * 
		 * Initialize the get products and payments async task with the given
		 * parameters.
		 * 
		 * @param c
		 *            The context of the async task.
		 * @param wantsUI
		 *            Whether or not the async task should use a progress dialog
		 *            or not.
		 * @param trigger
		 *            The trigger for the onProductsAndPaymentsFinished.
		 */
		public GetProductsAndPaymentsRequestAsyncTask(Context c,
				boolean wantsUI, OnProductsAndPaymentsFinishedListener trigger) {
			context = c;
			onProductsAndPaymentsFinishedListener = trigger;
			this.wantsUI = wantsUI;
		}

		protected void onPreExecute() {
			if (wantsUI) {
				progressDialog = createProgressDialog(context);
				progressDialog.show();
			}
		};

		@Override
		protected Integer doInBackground(String... params) {

			// Declare the status code to be returned.
			int statusCode;

			aUserManager = new UserManager();

			try {

				// first set up user alien.
				isUserAnAlien = true;

				// Create a new billing manager to make the get products and
				// payments request.
				aBillingManager = new BillingManager();

				// Get the billing information.
				aBillingInformation = aBillingManager
						.getProductsAndPaymentMethods();

				// Set the status code to success.
				statusCode = ServicesManager.SUCCESS;
			} catch (InvalidInputException e) {
				Log.d(TAG, "Input was not valid. " + e.getMessage());
				statusCode = ServicesManager.ERROR;
			} catch (InternalErrorException e) {
				Log.d(TAG, "An internal error exception occurred. "
						+ e.getMessage());
				statusCode = ServicesManager.ERROR;
			}
			return statusCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			dismissProgressDialog(progressDialog);
			List<Product> listOfProducts = new ArrayList<Product>();
			HashSet<String> setOfPayments = new HashSet<String>();
			// If success set the list of values.
			if (result == ServicesManager.SUCCESS) {
				listOfProducts = aBillingInformation.getProducts();
				setOfPayments = aBillingInformation.getPayments();
			}
			onProductsAndPaymentsFinishedListener
					.onProductsAndPaymentsFinished(result, listOfProducts,
							setOfPayments, isUserAnAlien);
		}
	}

	private static class ProcessPurchaseRequestAsyncTask extends
			AsyncTask<String, Integer, Integer> {

		// The context for the process purchase request task.
		Context context;

		// The actual purchase order.
		PurchaseOrder purchaseOrder;
		
		// The chosen product to be used for the specific purchase.
		Product chosenProduct;

		// Whether or not the purchase order wants UI.
		boolean wantsUI;

		// The purchase method used to make a purchase from.
		String paymentMethod;

		// The payment method command handed to the task.
		PayMethodCommand payMethodCommand;

		// The callback called with the process purchase result.
		OnProcessPurchaseListener onProcessPurchaseListener;

		// The login and payments manager for the process purchase
		LoginServicesManager aLoginServicesManager;
		PaymentsServicesManager aPaymentsServicesManager;

		// The billing manager for the payments manager.
		BillingManager aBillingManager;

		public ProcessPurchaseRequestAsyncTask(Context c, Product product,
				String paymentMethod, boolean wantsUI,
				PayMethodCommand payMethodCommand,
				OnProcessPurchaseListener trigger) {
			context = c;
			this.wantsUI = wantsUI;
			chosenProduct = product;
			this.paymentMethod = paymentMethod;
			this.payMethodCommand = payMethodCommand;
			onProcessPurchaseListener = trigger;
		}

		/**
		 * Displays the shared progress dialog if the task wants UI.
		 */
		protected void onPreExecute() {
			if (wantsUI) {
				PaymentHelper.progressDialog = createProgressDialog(context);
				PaymentHelper.progressDialog.show();
			}
		};

		@Override
		protected Integer doInBackground(String... params) {

			int statusCode;

			aLoginServicesManager = new LoginServicesManager();

			aPaymentsServicesManager = new PaymentsServicesManager();

			aBillingManager = new BillingManager();

			String transactionId = FonPurchasesManager
					.generateTransactionID();

			// Get the app status. If the status is 8, the process purchase
			// uses a bundle.
			boolean useBundle;

			if (FONStatus.getStatus(context) == 8) {
				useBundle = true;
			} else {
				useBundle = false;
			}

			Log.d(TAG, String.format("Use bundle = %s", (useBundle ? "true"
					: "false")));

			try {

				purchaseOrder = aBillingManager.processPurchase(context,
						chosenProduct, transactionId, paymentMethod,
						BillingManager.PROCESS_PURCHASE_SUCCESS_URL,
						BillingManager.PROCESS_PURCHASE_ERROR_URL, useBundle);
				savePurchaseID(productID, purchaseOrder.getPurchaseID());
				BillingManager.addTransactionID(transactionId,
						purchaseOrder.getPurchaseID());

				// If all above is ok, set the status code to success.
				statusCode = ServicesManager.SUCCESS;

			} catch (InvalidInputException e) {
				Log.d(TAG, "Input was not valid. " + e.getMessage());
				statusCode = ServicesManager.ERROR;
				return statusCode;
			} catch (InternalErrorException e) {
				Log.d(TAG, "An internal error exception occurred. "
						+ e.getMessage());
				statusCode = ServicesManager.ERROR;
				return statusCode;
			} catch (InvalidCredentialsException e) {
				Log.d(TAG, "Credentials are not valid. " + e.getMessage());
				statusCode = ServicesManager.ERROR;
				return statusCode;
			}

			Log.d(TAG, String.format(
					"ProcessPurchase request finished with status code = %d",
					statusCode));
			return statusCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			dismissProgressDialog(PaymentHelper.progressDialog);
			onProcessPurchaseListener
					.onProcessPurchase(result, purchaseOrder);
		}
	}

	/**
	 * 
	 * The GetPaymentStatusAsyncTask class represents the asynchronous task for
	 * getting the payment status
	 * 
	 */
	public static class GetPaymentStatusAsyncTask extends
			AsyncTask<String, Integer, Integer> {

		// The expected purchase status type for a successful purchase.
		private String expectedPurchaseStatusType;

		// The timeout in seconds for the get payment status
		private float timeout;

		// The callback called once the get payment status has an outcome.
		private OnPaymentStatusSuccessListener callback;

		// Billing manager to make the get payment status request
		private BillingManager aBillingManager;

		// Whether or not a timeout occurred with this request.
		private boolean timeoutHappened = false;

		/**
		 * Construct a GetPaymentStatusAsyncTask with the expected purchase
		 * status type and the timeout parameters.
		 * 
		 * @param expectedPurchaseStatusType
		 *            The expected purchase status type which corresponds to a
		 *            successfully completed request
		 * @param timeout
		 *            The timeout parameter for the current get payment status
		 *            request.
		 * @param onGetPaymentStatusSuccessCompletedTrigger
		 *            The callback trigger to onPaymentStatusSuccess
		 */
		public GetPaymentStatusAsyncTask(String expectedPurchaseStatusType,
				float timeout,
				OnPaymentStatusSuccessListener onGetPaymentStatusSuccessCompletedTrigger) {

			this.expectedPurchaseStatusType = expectedPurchaseStatusType;

			this.timeout = timeout;

			this.callback = onGetPaymentStatusSuccessCompletedTrigger;
		}

		/**
		 * Checks if the current getpaymentstatus time has elapsed the timeout
		 * passed to the getpaymentstatus task using a start time.
		 * 
		 * @param startTime
		 *            The start time of the getpaymentstatus task.
		 * 
		 * @return true if the timeout was elapsed, false otherwise
		 */
		private boolean hasElapsedTimeout(long startTime) {
			Log.d(TAG,
					String.format("Current time = %d",
							System.currentTimeMillis()));
			if (System.currentTimeMillis() - startTime >= timeout * 1000) {
				return true;
			}
			return false;
		}

		/**
		 * 
		 * After receiving a purchaseID, generate a new BillingManager and poll
		 * the get purchase status web service function until the expected
		 * status arrives or the timeout elapses. If the status is confirmed,
		 * then on post execute the success callback will be called with true,
		 * else if the timeout elapsed or there's another error, like bad
		 * credentials or a bad purchase id, then the success callback will be
		 * called with false.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			String purchaseID = params[0];

			aBillingManager = new BillingManager();

			String getPurchaseStatusResponse = "BILLING_ERROR";

			int statusCode = ServicesManager.SUCCESS;

			long currentTime = System.currentTimeMillis();

			Log.d(TAG, String.format("Start time = %d", currentTime));

			while (purchaseIsNotExpectedStatusType(getPurchaseStatusResponse)) {
				if (hasElapsedTimeout(currentTime)) {
					timeoutHappened = true;
					break;
				}
				try {
					getPurchaseStatusResponse = aBillingManager
							.getPurchaseStatus(context, purchaseID);
				} catch (InvalidInputException e) {
					Log.d(TAG, "Input was not valid. " + e.getMessage());
					statusCode = ServicesManager.ERROR;
					return statusCode;
				} catch (InternalErrorException e) {
					Log.d(TAG, "An internal error exception occurred. "
							+ e.getMessage());
					statusCode = ServicesManager.ERROR;
					return statusCode;
				} catch (InvalidCredentialsException e) {
					Log.d(TAG, "Stored credentials were not valid. "
							+ e.getMessage());
					statusCode = ServicesManager.ERROR;
					return statusCode;
				}
			}
			deletePurchaseID(purchaseID);
			return statusCode;
		}

		private boolean purchaseIsNotExpectedStatusType(
				String getPurchaseStatusResponse) {
			return !getPurchaseStatusResponse
					.equals(expectedPurchaseStatusType);
		}

		/**
		 * Once the async task knows whether the process purchase request and
		 * the payment was actually successful, the success callback can be
		 * called to let the UI know whether the payment was successfull or not.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (result == ServicesManager.SUCCESS && !timeoutHappened) {
				this.callback
						.onPaymentStatusSuccess(true);
			} else {
				this.callback
						.onPaymentStatusSuccess(false);
			}
		}
	}

	private static class GetUserProductsAvailableAndUsedRequestAsyncTask
			extends AsyncTask<String, Integer, Integer> {

		// The context of the async task.
		Context context;

		// The billing manager used to do the request.
		BillingManager aBillingManager;

		// The trigger used to do the callback.
		OnGetAvailableAndUsedProductsListener onGetAvailableAndUsedProductsListener;

		// Whether or not the async task wants a progress dialog focusing on it.
		boolean wantsUI;

		// The progress dialog that may be used with this async task.
		ProgressDialog progressDialog;

		// The available products.
		List<Product> availableProducts;

		// The used products.
		List<Product> usedProducts;

		public GetUserProductsAvailableAndUsedRequestAsyncTask(Context c,
				boolean wantsUI,
				OnGetAvailableAndUsedProductsListener onGetAvailableAndUsedProductsListener2) {
			this.context = c;
			this.onGetAvailableAndUsedProductsListener = onGetAvailableAndUsedProductsListener2;
			this.wantsUI = wantsUI;
		}

		protected void onPreExecute() {
			if (wantsUI) {
				progressDialog = createProgressDialog(context);
				progressDialog.show();
			}
		};

		@Override
		protected Integer doInBackground(String... arg0) {
			int statusCode;
			aBillingManager = new BillingManager();
			try {
				// Get the available products.
				availableProducts = aBillingManager
						.getAvailableProducts(context);

				// Get the used products, set the start and end date default to
				// 0,...
				usedProducts = aBillingManager.getUsedProducts(context, 0, 0);

				if (availableProducts != null && usedProducts != null) {
					statusCode = ServicesManager.SUCCESS;
				} else {
					statusCode = ServicesManager.ERROR;
				}

			} catch (InvalidInputException e) {
				Log.d(TAG, "Input was not valid. " + e.getMessage());
				statusCode = ServicesManager.ERROR;
				return statusCode;
			} catch (InternalErrorException e) {
				Log.d(TAG, "An internal error exception occurred. "
						+ e.getMessage());
				statusCode = ServicesManager.ERROR;
				return statusCode;
			} catch (InvalidCredentialsException e) {
				Log.d(TAG, "Credentials are not valid. " + e.getMessage());
				statusCode = ServicesManager.ERROR;
				return statusCode;
			}

			return statusCode;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Dismiss the progress dialog before allowing user to select with
			// UI.
			dismissProgressDialog(progressDialog);
			onGetAvailableAndUsedProductsListener
					.onGetAvailableAndUsedProducts(result, availableProducts,
							usedProducts);
		}
	}

	private static class UseSpecificBundleRequestAsyncTask extends
			AsyncTask<Product, Integer, Integer> {

		// The context in which the async task will run.
		Context context;

		// The trigger which is called by the on post execute task to return
		// whether or not the use specific bundle request succeeded.
		OnUseSpecificBundleListener onUseSpecificBundleListener;

		// Billing manager for use specific bundle
		BillingManager aBillingManager;

		public UseSpecificBundleRequestAsyncTask(Context c,
				OnUseSpecificBundleListener onUseSpecificBundleListener) {
			this.context = c;
			this.onUseSpecificBundleListener = onUseSpecificBundleListener;
		}

		@Override
		protected Integer doInBackground(Product... products) {
			int statusCode;
			// Create a billing manager
			Product specificProduct = products[0];
			aBillingManager = new BillingManager();
			try {
				// Call the billing manager's burn product, with the specififed
				// product.
				aBillingManager.burnProduct(specificProduct);

				statusCode = ServicesManager.SUCCESS;

			} catch (InvalidInputException e) {
				Log.d(TAG, "Input was not valid. " + e.getMessage());
				statusCode = ServicesManager.ERROR;
				return statusCode;
			} catch (InternalErrorException e) {
				Log.d(TAG, "An internal error exception occurred. "
						+ e.getMessage());
				statusCode = ServicesManager.ERROR;
				return statusCode;
			}

			return statusCode;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Call the callback.
			onUseSpecificBundleListener.onUseSpecificBundle(result);
		}
	}

	public static void buyFromGooglePlay(String payment) {
		String payload = payment;
		payload = Base64.encode(payload.getBytes());

		Activity activity = (Activity) context;
		iabHelper.launchPurchaseFlow(activity, productID, REQUEST_CODE,
				mPurchaseFinishedListener, payload);
	}

	public static boolean verifyDeveloperPayload(Purchase p) {
		String payload;
		try {
			payload = p.getDeveloperPayload();
			if (payload != null) {
				try {
					// The payload must decode to the stored username.
					String decodedPayload = new String(Base64.decode(payload),
							"UTF-8");
					if (decodedPayload.equals(FONPreferences
							.getUsername(context))) {
						return true;
					} else {
						return false;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				return false;
			}
		} catch (Base64DecoderException e) {
			e.printStackTrace();
		}
		return false;

	}

	public static void deletePurchaseID(String productId) {
		Activity a = (Activity) context;
		SharedPreferences settings = a.getPreferences(0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(productId);
		editor.commit();
	}

	public static String getPurchaseIDForProduct(String productId) {
		Activity a = (Activity) context;
		SharedPreferences settings = a.getPreferences(0);
		return settings.getString(productId, "");
	}

	public static void savePurchaseID(String productId, String purchaseID) {
		Activity a = (Activity) context;
		SharedPreferences settings = a.getPreferences(0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(productId, purchaseID);
		editor.commit();
	}

	static DialogInterface.OnClickListener errorClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * 
	 * Shows a purchase error message in an alert dialog.
	 * 
	 */
	public static void showPaymentErrorAlert(Context context) {
		AlertDialog alertDialog = prepareAlertDialog(context,
				context.getString(R.string.error_header),
				context.getString(R.string.purchase_error));

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				errorClickListener);
		alertDialog.show();
	}

	/**
	 * 
	 * If a product was billed successfully this method shows a message in an
	 * alert dialog
	 */
	public static void showProductBilledSuccessAlert(Context context) {
		AlertDialog alertDialog = prepareAlertDialog(context,
				context.getString(R.string.information_header),
				context.getString(R.string.product_billed_success));

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				errorClickListener);
		alertDialog.show();
	}

	/**
	 * 
	 * If bundle billing failed this method shows a message in an alert dialog
	 */
	public static void showProductBilledErrorAlert(Context context) {
		AlertDialog alertDialog = prepareAlertDialog(context,
				context.getString(R.string.error_header),
				context.getString(R.string.product_billed_error));

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				errorClickListener);
		alertDialog.show();
	}

	/**
	 * This method prepares the alert dialog with given information.
	 */
	private static AlertDialog prepareAlertDialog(Context context,
			String title, String message) {
		PaymentHelper.context = context;
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		return alertDialog;
	}

	public static void startMapsActivity(Context context) {
		Intent intent = new Intent(IntentActionsFactory
				.getFonMapActivityAction());
		intent.putExtra("PurchaseID", getPurchaseIDForProduct(productID));
		context.startActivity(intent);
	}

	public static IabHelper getIabHelper() {
		return iabHelper;
	}

	public static boolean handleActivityResult(String payment, int requestCode,
			int resultCode, Intent data) {
		return iabHelper.handleActivityResult(payment, requestCode, resultCode,
				data);
	}

	public static void setContext(Context c) {
		context = c;

	}

	public static void cancelAsyncTasks() {
		for (AsyncTask task : listOfAsyncTasks) {
			if (task != null) {
				task.cancel(true);
			}
		}
	}
}
