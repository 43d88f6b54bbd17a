/*
 * Shows the credit overview screen and chooses which info frames to reveal from the answers of
 * chained requests. onCreate fixes the orientation, sets the header, hides the buy and check
 * frames, and asks for products and payment methods. For a regular user, that answer starts a
 * second request for owned and used products, which reveals either the check frame or the
 * sharing-member frame. For an alien user, it shows the buy frame with a BuyCreditFragment and the
 * check frame at once; a failed first request shows the no-credit frame.
 */
package com.syvezo.fon;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.services.ServicesManager;
import com.torsarix.wifi.util.FONPreferences;
import com.torsarix.wifi.util.IntentActionsFactory;

import java.util.HashSet;
import java.util.List;

public class FonCreditActivity extends com.torsarix.wifi.activity.FonCreditActivity {

    public static final String LIST_CREDIT_TYPE = "List_Credit";
    private static final String TAG = com.torsarix.wifi.activity.FonCreditActivity.class.getCanonicalName();

    // A different frame is displayed according to the user credit.
    private LinearLayout infoBuyCreditFrame;
    private LinearLayout infoCheckCreditFrame;
    private LinearLayout noCreditFrame;
    private LinearLayout sharingMemberFrame;

    // Flag to indicate the current device is a large screen device.
    private boolean largeScreen = false;

    // Flag to indicate whether the user is an alien user or not.
    private boolean isAlienUser;
    private HashSet<String> paymentsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape when largeScreen is set, portrait otherwise.
        if (largeScreen) {
            //force landscape mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            //force portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.fon_credit);

        // headerLayout and headerText are inherited fields, filled here from this layout.
        headerLayout = findViewById(R.id.header_layout);

        headerText = headerLayout.findViewById(R.id.header_title);
        headerText.setText(R.string.fon_credit_title);

        infoBuyCreditFrame = (LinearLayout)findViewById(R.id.info_buy_credit_frame);
        infoCheckCreditFrame = (LinearLayout)findViewById(R.id.info_check_credit_frame);
        noCreditFrame = (LinearLayout) findViewById(R.id.no_available_credit_frame);
        sharingMemberFrame = (LinearLayout) findViewById(R.id.no_need_to_buy_credit_frame);

        // Hides the buy and check frames until the first request answers.
        showLoadingUI();

        PaymentHelper.createGetProductsAndPaymentsRequest(this, FONPreferences.getUsername(this),
                FONPreferences.getPassword(this), true, productsAndPaymentsFinishedListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        FonApp.getFonAnalytics().track("FonCreditActivity started");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PaymentHelper.cancelAsyncTasks();
    }

    PaymentHelper.OnProductsAndPaymentsFinishedListener productsAndPaymentsFinishedListener = new PaymentHelper.OnProductsAndPaymentsFinishedListener() {
        @Override
        public void onProductsAndPaymentsFinished(Integer result, List<Product> products, HashSet<String> payments, boolean isAlienUser) {
            if (result == ServicesManager.SUCCESS) {
                // The parameter isAlienUser shadows the field, hence the qualified
                // FonCreditActivity.this assignments.
                if (!isAlienUser) {
                    FonCreditActivity.this.isAlienUser = false;
                    PaymentHelper.createGetAvailableAndUsedProductsRequest(FonCreditActivity.this, FONPreferences.getUsername(FonCreditActivity.this),
                            FONPreferences.getPassword(FonCreditActivity.this), false, getAvailableAndUsedProductsListener);
                } else {
                    FonCreditActivity.this.isAlienUser = true;
                    // These null checks cover only the log lines; products and payments are passed
                    // on as they are.
                    if (products != null) {
                        Log.d(TAG, String.format("User is an alien, and there are %d products", products.size()));
                    }
                    if (payments != null) {
                        Log.d(TAG, String.format("And %d payment methods", payments.size()));
                    }
                    paymentsList = payments;

                    showBuyCreditFrame();
                    BuyCreditFragment buyCreditFragment = BuyCreditFragment.createBuyCreditFragment(products, paymentsList);
                    getSupportFragmentManager().beginTransaction().add(R.id.buy_credit_fragment_placeholder, buyCreditFragment)
                            .commitAllowingStateLoss();
                    // Alien users see the check frame straight away, without the second request.
                    showCheckCreditFrame();
                }
            } else {
                showError();
            }
        }
    };

    PaymentHelper.OnGetAvailableAndUsedProductsListener getAvailableAndUsedProductsListener = new PaymentHelper.OnGetAvailableAndUsedProductsListener() {
        @Override
        public void onGetAvailableAndUsedProducts(Integer result, List<Product> availableProducts, List<Product> usedProducts) {
            if (result == ServicesManager.SUCCESS) {
                // Any single owned or used product is enough to show the check frame. A failed
                // result leaves all frames as they were.
                if ((availableProducts != null && availableProducts.size() > 0) || (usedProducts != null && usedProducts.size() > 0)) {
                    showCheckCreditFrame();
                } else {
                    if (!isAlienUser) {
                        showSharingMemberInfoScreen();
                    }
                }
            }
        }
    };

    private void showBuyCreditFrame() {
        infoBuyCreditFrame.setVisibility(View.VISIBLE);
    }

    private void showError() {
        noCreditFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Shown either by an alien user's first answer or by a regular user holding or having used any
     * product.
     */
    private void showCheckCreditFrame() { infoCheckCreditFrame.setVisibility(View.VISIBLE); }

    private void showSharingMemberInfoScreen() {
        Log.d(TAG, "This is a sharing member user, so show the sharing member screen instead of the buy credit screen.");
        sharingMemberFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the buy and check frames; the no-credit and sharing-member frames are left as
     * they are.
     */
    public void showLoadingUI() {
        infoBuyCreditFrame.setVisibility(View.GONE);
        infoCheckCreditFrame.setVisibility(View.GONE);
    }

    public void goToAvailableCreditDetails(View view) {
        goToCreditDetails(ListType.AVAILABLE_CREDIT);
    }

    public void goToUsedCreditDetails(View view) {
        goToCreditDetails(ListType.USED_CREDIT);
    }

    /**
     * The list type travels under LIST_CREDIT_TYPE as a serializable enum. The target activity is
     * chosen by the action string from IntentActionsFactory, not by a class.
     */
    public void goToCreditDetails(FonCreditActivity.ListType type) {
        Intent showCreditsActivityIntent = new Intent(IntentActionsFactory.getFonListCreditActivityAction());
        showCreditsActivityIntent.putExtra(LIST_CREDIT_TYPE, type);
        startActivity(showCreditsActivityIntent);
    }

    /**
     * Tells the credit-list screen whether to show available or used credit.
     */
    public static enum ListType {
        AVAILABLE_CREDIT, USED_CREDIT
    }
}
