/*
 * Map screen that also drives the payment flow at startup and while it is visible. onCreate loads
 * products and payment methods when credentials are stored, and loads Google Play inventory for
 * users the server marks as alien. It looks up the user's country in the background and then acts
 * on the launching intent: a "fonapp" payment URL, a not-enough-credit flag or a purchase ID.
 * Payment confirmations go to paymentStatusSuccessListener, which shows the outcome and tracks
 * analytics. While started, a high-priority receiver catches not-enough-credit broadcasts, opens
 * the burn credit screen and stops the broadcast from going further.
 */
package com.syvezo.fon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.managers.BillingManager;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.map.PlacesManager;
import com.torsarix.wifi.notification.FONNotificationManager;
import com.torsarix.wifi.services.ServicesManager;
import com.torsarix.wifi.util.FONPreferences;
import com.torsarix.wifi.util.IntentActionsFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends com.torsarix.wifi.activity.MapActivity {

	private static final String TAG = MapActivity.class.getCanonicalName();
	/**
	 * Static, so it outlives this activity; it is rebuilt each time the products listener runs for
	 * an alien user.
	 */
	private static ArrayList<String> skuList;
	private TextView menuFonCredit;
	/**
	 * Set from a purchase ID intent and read by the "Product bought" event.
	 */
	private String purchaseID;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent burnCreditIntent = new Intent(IntentActionsFactory.getBurnCreditActivityAction());				
			startActivity(burnCreditIntent);					
			// abortBroadcast keeps lower-priority receivers of the ordered broadcast from seeing
			// it; with the high priority set in onCreate, this receiver runs first.
			this.abortBroadcast();
		}
	};
	
	private IntentFilter intentFilter = new IntentFilter(IntentActionsFactory.getNotEnoughCreditAction());
	/**
	 * Passed to the payment status request: 10 after a fonapp payment URL, 5 for a Google Play
	 * purchase ID.
	 */
	private static final float GATEWAY_TIMEOUT = 10;
	private static final float GOOGLE_PLAY_TIMEOUT = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuFonCredit = (TextView) findViewById(R.id.menu_foncredit);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/PFSquareSansPro-Regular.ttf");
		menuFonCredit.setTypeface(tf);
		
		// Set here, before onStart registers the receiver with this filter.
		intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		 
		if(areThereStoredCredentials()){			
			// Without stored credentials the request is skipped, so no SKU list or inventory is
			// set up.
			PaymentHelper.createGetProductsAndPaymentsRequest(MapActivity.this.getCtx(), getUsername(), getPassword(), false, productsAndPaymentsFinishedListener);
		}				
		// The country lookup finishes later; processActivityIntent below does not wait for it.
		new GeolocateUserAsyncTask().execute();
		processActivityIntent();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with unregisterReceiver in onStop, so the receiver listens only between onStart
		// and onStop.
		registerReceiver(broadcastReceiver, intentFilter);		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(broadcastReceiver);
	}

	private boolean areThereStoredCredentials(){
		// Both values must be non-null and non-empty; if either is missing there are no
		// credentials.
		return getUsername() != null && !getUsername().equals("") && getPassword() != null && !getPassword().equals("");
	}

	private void processActivityIntent(){
		Intent activityIntent = getIntent();
		if(activityIntent != null){
			// A URI scheme is checked first, then the not-enough-credit flag, then the purchase
			// ID.
			String scheme = activityIntent.getScheme();
			if(scheme != null){
				processURIIntent(activityIntent, scheme);
			}else{
				boolean notEnoughCreditExtra = activityIntent.getBooleanExtra(NOT_ENOUGH_CREDIT_EXTRA, false);
				if(notEnoughCreditExtra){
					processNotEnoughCreditIntent(MapActivity.this);
				}else{
					processPurchaseIDIntent(activityIntent);
				}
			}
		}
	}

	private void processNotEnoughCreditIntent(Context context){
		// No dialog is shown here; the connect service is started with the FORCE_NEC flag set.
		forceHandlingANetworkScan(context);
	}

	private void forceHandlingANetworkScan(Context context) {
		Intent connectIntent = IntentActionsFactory.getIntentRouterConnectServiceAction(context);
		connectIntent.putExtra("FORCE_NEC", true);
		startService(connectIntent); 
	}
		
    private void processPurchaseIDIntent(Intent activityIntent) {

    	purchaseID = activityIntent.getStringExtra("PurchaseID");

    	// A missing or empty PurchaseID extra means no status check.
    	if (purchaseID != null && !purchaseID.equals("")) {

    		// Asks for status "BILLED" with the shorter Google Play timeout; the answer goes to
    		// paymentStatusSuccessListener.
    		PaymentHelper.createGetPaymentStatusRequest("BILLED", GOOGLE_PLAY_TIMEOUT, 
    				getUsername(), getPassword(), purchaseID, paymentStatusSuccessListener);    		
    	}
    }
	
    private void processURIIntent(Intent intent, String scheme) {

    	// Other schemes are ignored, as is a fonapp intent without data.
    	if(scheme.equals("fonapp")){	
            Uri uri = intent.getData();	        
            if (uri != null) {	        	
                BillingManager billingManager = new BillingManager();
                int result = billingManager.processResponseURL(uri.toString());

                // processResponseURL returns 0 on success; any other value is logged and shown as
                // a payment failure.
                if(result == 0){
                	Log.d(TAG, "Payment succeeded");
                	
                	// Read from BillingManager's static accessor after processResponseURL has
                	// handled the URL.
                	String purchaseID = BillingManager.getPurchaseID();                	                    	
                	PaymentHelper.createGetPaymentStatusRequest("BILLED", GATEWAY_TIMEOUT, 
                				getUsername(), getPassword(), purchaseID, paymentStatusSuccessListener);                                       
                }else{
                	Log.d(TAG, String.format("Payment failed with result = %d", result));
                	showMessageAlert(MapActivity.this, getString(R.string.error_header), getString(R.string.payment_failed));
                }
            }
        }
    }	
	PaymentHelper.OnProductsAndPaymentsFinishedListener productsAndPaymentsFinishedListener = new PaymentHelper.OnProductsAndPaymentsFinishedListener() {
		
		@Override
		public void onProductsAndPaymentsFinished(Integer result, List<Product> products, HashSet<String> paymentMethods, boolean isAlienUser) {
			// Needs both a SUCCESS result and an alien user. Example: "Day-Pass" with country
			// "ES" gives SKU "ES_day_pass", because the country is not lowercased here.
			if(result == ServicesManager.SUCCESS && isAlienUser){
				skuList = new ArrayList<String>();
				for (Product product : products) {
			    	String productNameID = product.getProductName().toLowerCase().replace('-', '_');
					skuList.add(FONPreferences.getGeolocatedCountry() + "_" + productNameID);	
				}
				
				// Passes a null product ID and a null listener, so nothing here reacts to the
				// setup result.
				PaymentHelper.setupIabAndGetInventory(getCtx(), skuList, null, null);
			}			
		}
	};

	PaymentHelper.OnPaymentStatusSuccessListener paymentStatusSuccessListener = new PaymentHelper.OnPaymentStatusSuccessListener() {

		@Override
		public void onPaymentStatusSuccess(boolean success) {
			// true shows the billed alert, clears the not-enough-credit notifications and tracks
			// the purchase; false shows the billed error alert.
			if(success){
				PaymentHelper.showProductBilledSuccessAlert(MapActivity.this.getCtx());
				FONNotificationManager.clearNecNotifications(MapActivity.this);

				JSONObject payProp = new JSONObject();
				try {
					payProp.put("PurchaseID", purchaseID);
					FonApp.getFonAnalytics().track("Product bought", payProp);
					Log.d(TAG, "Tracked 'Product bought' event");
				} catch (JSONException e) {
					Log.e(TAG, "Failed to track 'Product bought' event");
					e.printStackTrace();
				}
			}else{
				PaymentHelper.showProductBilledErrorAlert(MapActivity.this.getCtx());
			}
		}
	};	

	/**
	 * Empty handler shared by every message alert, so OK adds no action of its own.
	 */
	static DialogInterface.OnClickListener errorClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
		}
	};
	
    /**
     * Static, so other code can show a titled message with one OK button without an instance.
     */
    public static void showMessageAlert(Context context, String title, String message) {
    	AlertDialogWrapper.Builder dialog = prepareAlertDialog(context, title, message);
        dialog.setPositiveButton("OK", errorClickListener);
        dialog.show();
    }

    private static AlertDialogWrapper.Builder prepareAlertDialog(Context context, String title, String message) {
        AlertDialogWrapper.Builder dialog = new AlertDialogWrapper.Builder(context);
        dialog.setTitle(title);
		dialog.setMessage(message);
        return dialog;
    }
    
	private String getPassword() {
		return FONPreferences.getPassword(getCtx());
	}

	private String getUsername() {
		return FONPreferences.getUsername(getCtx());
	}

	/**
	 * Gives the outer activity to the anonymous listeners and helpers.
	 */
	private MapActivity getCtx() {
		return MapActivity.this;
	}

	/**
	 * Country of the current best location. With no location it is "ES". A JSON error in the
	 * lookup leaves the initial "" value, which is not stored.
	 */
	private class GeolocateUserAsyncTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String country = ""; 
			// Uses the map manager's best known location; a null location falls back to the
			// default country.
			Location location = MapManager.getInstance().getCurrentBestLocation();
			if(location == null)
				country = "ES";
			else {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				
				try {
					country = PlacesManager.getCountryForLocation(latitude, longitude);
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			
			return country;
		}
		
		/**
		 * Runs on the main thread and stores the country, keeping the stored one after an error.
		 */
		protected void onPostExecute(String country) {
			if (!country.equals(""))
				FONPreferences.setGeolocatedCountry(country);
		}
	}
}
