/*
 * Shows either the user's available or used credit products in a list, chosen by the list type the
 * starting intent carries. onCreate inflates the layout with the list hidden, sets the header for
 * that type and requests both product lists with the stored username and password. The listener
 * later fills the list with the matching adapter and only then makes it visible. onStart tracks an
 * analytics event for the same type, so listType must already be read in onCreate.
 */
package com.syvezo.fon;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.services.ServicesManager;
import com.torsarix.wifi.util.FONPreferences;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FonListCreditActivity extends com.torsarix.wifi.activity.FonListCreditActivity {

	/**
	 * The tag uses the parent activity's name, so this class logs under the same tag as its base.
	 */
	private static final String TAG = com.torsarix.wifi.activity.FonListCreditActivity.class.getCanonicalName();

	private ListView creditListView;
	private TextView creditListHeader;
	/**
	 * Read once from the intent extra; the header, the analytics event and the adapter choice all
	 * compare against it, and a value matching neither type makes those branches do nothing.
	 */
	private FonCreditActivity.ListType listType;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_credit);

		creditListView = (ListView) findViewById(R.id.list_credit_list_view);
		// Hidden until the listener has a non-empty list, so a failed request or an empty list
		// leaves it hidden.
		creditListView.setVisibility(View.GONE);

		creditListHeader = (TextView) findViewById(R.id.list_credit_header);

		// headerLayout and headerText are inherited fields; the title view is looked up inside the
		// header layout.
		headerLayout = (ViewGroup) findViewById(R.id.header_layout);
		headerText = (TextView) headerLayout.findViewById(R.id.header_title);
		headerText.setText(R.string.fon_credit_title);

		listType = (FonCreditActivity.ListType) getIntent().getSerializableExtra(FonCreditActivity.LIST_CREDIT_TYPE);
		if (listType == FonCreditActivity.ListType.AVAILABLE_CREDIT) {
			title = getString(R.string.your_current_credit);
		} else if (listType == FonCreditActivity.ListType.USED_CREDIT) {
			title = getString(R.string.your_used_credit);
		}

		creditListHeader.setText(title);

		// The answer arrives in getAvailableAndUsedProductsListener, which relies on
		// creditListView and listType being set above.
		PaymentHelper.createGetAvailableAndUsedProductsRequest(this, FONPreferences.getUsername(this),
				FONPreferences.getPassword(this), true, getAvailableAndUsedProductsListener);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tracked on every start, not once per creation.
		if (listType == FonCreditActivity.ListType.AVAILABLE_CREDIT) {
			FonApp.getFonAnalytics().track("Current credit opened");
		} else if (listType == FonCreditActivity.ListType.USED_CREDIT) {
			FonApp.getFonAnalytics().track("Used credit opened");
		}
	}

	private void setupListViewAdapter(ArrayAdapter<Product> adapter) {
		creditListView.setAdapter(adapter);
	}

	@SuppressWarnings("unused")
	private void sortProductsByUsingComparator(List<Product> products, Comparator<Product> comparator) {
		Collections.sort(products, comparator);
	}

	PaymentHelper.OnGetAvailableAndUsedProductsListener getAvailableAndUsedProductsListener = new PaymentHelper.OnGetAvailableAndUsedProductsListener() {

		@Override
		public void onGetAvailableAndUsedProducts(Integer result, List<Product> availableProducts,
				List<Product> usedProducts) {
			if (result == ServicesManager.SUCCESS) {

				Log.d(TAG, String.format("Available products: %s", availableProducts.toString()));
				Log.d(TAG, String.format("Used products: %s", usedProducts.toString()));

				if (listType == FonCreditActivity.ListType.AVAILABLE_CREDIT) {

					// Both lists come back together; only the one matching this screen's type is
					// shown.
					if (availableProducts.size() > 0) {
						creditListView.setVisibility(View.VISIBLE);

						CurrentProductsAdapter adapter = new CurrentProductsAdapter(FonListCreditActivity.this,
								availableProducts);
						setupListViewAdapter(adapter);
					}

				} else if (listType == FonCreditActivity.ListType.USED_CREDIT) {

					if (usedProducts.size() > 0) {
						creditListView.setVisibility(View.VISIBLE);

						UsedProductsAdapter adapter = new UsedProductsAdapter(FonListCreditActivity.this, usedProducts);
						setupListViewAdapter(adapter);
					}
				}
			}
		}
	};
}
