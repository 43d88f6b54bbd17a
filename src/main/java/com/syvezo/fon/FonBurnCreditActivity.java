/*
 * Lets the user either use a product they already hold or buy a new one, from one screen with two
 * fragment slots and a skip button. onCreate hides all three, then starts two independent
 * requests. Each listener shows and fills its own slot on success and hides it otherwise, and both
 * reveal the skip button. Using a product goes through a confirmation dialog, the use-bundle
 * request and then an outcome dialog.
 */
package com.syvezo.fon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.utils.ProductFormatter;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.notification.FONNotificationManager;
import com.torsarix.wifi.services.ServicesManager;
import com.torsarix.wifi.util.FONPreferences;
import com.torsarix.wifi.util.IntentActionsFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FonBurnCreditActivity extends com.torsarix.wifi.activity.FonBurnCreditActivity implements
        BurnCreditFragment.BurnCreditDelegate {

    /**
     * The tag uses the superclass name, so this class logs under the parent's tag.
     */
    private static final String TAG = com.torsarix.wifi.activity.FonBurnCreditActivity.class.getCanonicalName();
    private FrameLayout burnCreditFragmentPlaceholder;
    private FrameLayout buyCreditFragmentPlaceholder;
    private Button skipButton;
    private HashSet<String> paymentMethods;
    /**
     * skuList and paymentMethods are set only when the products-and-payments request succeeds.
     */
    private ArrayList<String> skuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.burn_and_buy_credit);

        burnCreditFragmentPlaceholder = (FrameLayout) findViewById(R.id.burn_credit_fragment_placeholder);
        buyCreditFragmentPlaceholder = (FrameLayout) findViewById(R.id.buy_credit_fragment_placeholder);
        skipButton = (Button) findViewById(R.id.skip_button);

        // Everything starts hidden, so nothing shows until a request answers; the two answers may
        // arrive in either order.
        hideLayout();

        // Both requests run at once with the stored credentials. Their listeners touch separate
        // slots, except for the skip button, which whichever answers first reveals.
        PaymentHelper.createGetAvailableAndUsedProductsRequest(this, FONPreferences.getUsername(this),
                FONPreferences.getPassword(this), true, getAvailableAndUsedProductsListener);
        PaymentHelper.createGetProductsAndPaymentsRequest(this, FONPreferences.getUsername(this),
                FONPreferences.getPassword(this), true, productsAndPaymentsFinishedListener);
    }

    private void hideLayout() {
        burnCreditFragmentPlaceholder.setVisibility(View.GONE);
        buyCreditFragmentPlaceholder.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Asks PaymentHelper to cancel its pending tasks once the activity is being destroyed.
        PaymentHelper.cancelAsyncTasks();
    }

    PaymentHelper.OnProductsAndPaymentsFinishedListener productsAndPaymentsFinishedListener = new PaymentHelper.OnProductsAndPaymentsFinishedListener() {
        @Override
        public void onProductsAndPaymentsFinished(Integer result, List<Product> products, HashSet<String> payments, boolean isAlienUser) {
            if (result == ServicesManager.SUCCESS) {

                Log.d(TAG, String.format("GetProductsAndPayments call returned success with %d products", products.size()));
                skuList = new ArrayList<String>();
                paymentMethods = payments;
                // Builds the same country-plus-name SKUs as BuyCreditFragment. For example, "ES"
                // and "Day-Pass" give "es_day_pass".
                for (Product product : products) {
                    String prodName = product.getProductName();
                    prodName = prodName.toLowerCase().replace('-', '_');
                    String sku = FONPreferences.getGeolocatedCountry().toLowerCase() + "_" + prodName;
                    skuList.add(sku);
                }

                buyCreditFragmentPlaceholder.setVisibility(View.VISIBLE);
                // The fragment receives the products and payment methods and derives its own SKU
                // list from them.
                BuyCreditFragment buyCreditFragment = BuyCreditFragment.createBuyCreditFragment(products, paymentMethods);
                // commitAllowingStateLoss lets the add go through even if the answer arrives after
                // the activity has saved its state.
                getSupportFragmentManager().beginTransaction().add(R.id.buy_credit_fragment_placeholder, buyCreditFragment)
                        .commitAllowingStateLoss();
            } else {
                Log.d(TAG, String.format("GetProductsAndPayments call returned error %d. Hiding the buy fragment", result));
                buyCreditFragmentPlaceholder.setVisibility(View.GONE);
            }
            // Shown after either outcome, so the user has a way out even when the buy slot stays
            // hidden.
            skipButton.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onBurnProduct(Product product) {
        askIfUserReallyWantsToBurnPass(product);
    }

    /**
     * The message is the prompt followed by the product in the short formatted style. Yes calls
     * burnPass; no only dismisses the dialog.
     */
    private void askIfUserReallyWantsToBurnPass(final Product productToBurn) {
        String prompt = getString(R.string.use_fon_credit_now);
        ProductFormatter productFormatter = new ProductFormatter(getApplicationContext(),
                ProductFormatter.ProductFormatterStyle.PRODUCT_FORMATTER_STYLE_SHORT);
        String productName = productFormatter.productToString(productToBurn);
        AlertDialog.Builder confirmBurnAlertDialogBuilder = new AlertDialog.Builder(this);
        confirmBurnAlertDialogBuilder.setTitle(R.string.information_header);
        confirmBurnAlertDialogBuilder.setMessage(String.format("%s %s", prompt, productName));
        confirmBurnAlertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                burnPass(productToBurn);
            }
        });
        confirmBurnAlertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog confirmBurnAlertDialog = confirmBurnAlertDialogBuilder.create();
        confirmBurnAlertDialog.show();
    }

    private void burnPass(Product product) {
        // The request is sent before the analytics event is built, so a JSONException in tracking
        // only logs and leaves the request under way.
        PaymentHelper.createUseSpecificBundleRequest(this, product, onUseSpecificBundleListener);

        JSONObject data = new JSONObject();
        try {
            data.put("Product", product.getProductName());
            FonApp.getFonAnalytics().track("Product to burn", data);
            Log.d(TAG, "Tracked 'Product to burn' event");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to track 'Product to burn' event");
            e.printStackTrace();
        }
    }

    PaymentHelper.OnUseSpecificBundleListener onUseSpecificBundleListener = new PaymentHelper.OnUseSpecificBundleListener() {
        @Override
        public void onUseSpecificBundle(Integer result) {
            // The builder needs the outer activity, because this is an anonymous listener.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FonBurnCreditActivity.this);
            if (result == ServicesManager.SUCCESS) {
                alertDialogBuilder.setTitle(getString(R.string.information_header));
                alertDialogBuilder.setMessage(getString(R.string.you_are_using_fon_credit));
                // On success, OK leaves through the same path as the skip button, clears
                // notifications, then starts the connect service with a connect-to-router action
                // in ACTION_EXTRA.
                alertDialogBuilder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSkipButtonPressed(skipButton);
                        FONNotificationManager.clearNecNotifications(FonBurnCreditActivity.this);
                        Intent connectIntent = IntentActionsFactory.getIntentFonConnectServiceAction(FonBurnCreditActivity.this);
                        connectIntent.putExtra("ACTION_EXTRA", "com.wifi.fon.ACTION_CONNECT_TO_ROUTER");
                        startService(connectIntent);
                    }
                });

                JSONObject data = new JSONObject();
                try {
                    data.put("Product", "");
                    FonApp.getFonAnalytics().track("Product burnt", data);
                    Log.d(TAG, "Tracked 'Product burnt' event");
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to track 'Product burnt' event");
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, String.format("UseSpecificBundle call returned error %s", result));
                alertDialogBuilder.setTitle(getString(R.string.error_header));
                alertDialogBuilder.setMessage(getString(R.string.error_using_fon_credit));
                // On failure, OK only closes the dialog and the user stays on this screen.
                alertDialogBuilder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    };

    PaymentHelper.OnGetAvailableAndUsedProductsListener getAvailableAndUsedProductsListener = new PaymentHelper.OnGetAvailableAndUsedProductsListener() {
        @Override
        public void onGetAvailableAndUsedProducts(Integer result, List<Product> availableProducts, List<Product> usedProducts) {
            if (result == ServicesManager.SUCCESS) {
                // Only products the user already holds go to the fragment; with none, the slot
                // stays hidden.
                if (availableProducts.size() > 0) {
                    burnCreditFragmentPlaceholder.setVisibility(View.VISIBLE);
                    BurnCreditFragment burnCreditFragment = BurnCreditFragment.createBurnCreditFragment(availableProducts);
                    getSupportFragmentManager().beginTransaction().add(R.id.burn_credit_fragment_placeholder, burnCreditFragment)
                            .commitAllowingStateLoss();
                } else {
                    Log.d(TAG, "Hide the burn credit frame because the user has no available products");
                    burnCreditFragmentPlaceholder.setVisibility(View.GONE);
                }
            } else {
                Log.d(TAG, String.format("Hide the burn credit frame because the webservice call returned error %d", result));
                burnCreditFragmentPlaceholder.setVisibility(View.GONE);
            }
            skipButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Also called from the success dialog with skipButton, so both paths leave through the
     * inherited doBack.
     */
    public void onSkipButtonPressed(View view) {
        doBack(view);
    }
}
