/*
 * Lists the products passed through the fragment arguments under a non-selectable header row and
 * hands a tapped product to the host activity, which must implement BurnCreditDelegate.
 * createBurnCreditFragment puts the list in the arguments bundle, onCreate reads it back,
 * onCreateView builds the list and its header, and onStart binds the adapter. onStart also
 * registers a layout listener, which onStop removes. After each layout pass the listener posts
 * fitsOnScreen, which hides both scroll arrows when the last row fits and otherwise shows only the
 * down arrow.
 */
package com.syvezo.fon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.torsarix.cm.lib.core.beans.Product;

import java.util.ArrayList;
import java.util.List;

public class BurnCreditFragment extends FonProductViewFragment {

	/*********************************************************************
	 * Fields
	 ********************************************************************/

	private ListView availableProductsListView;
	private Button upArrowButton;
	private Button downArrowButton;

	private ArrayList<Product> products;
	/**
	 * Set in onAttach and called from the item click listener.
	 */
	private BurnCreditDelegate delegate;

	private static final String TAG = BurnCreditFragment.class.getCanonicalName();

	/*********************************************************************
	 * Delegate
	 ********************************************************************/
	public interface BurnCreditDelegate {
		public void onBurnProduct(Product product);
	}

	/*********************************************************************
	 * Life cycle
	 ********************************************************************/
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, with a message naming the
			// activity.
			delegate = (BurnCreditDelegate) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement BurnCreditDelegate");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on the bundle built by createBurnCreditFragment; the "products" key must match on
		// both sides.
		products = getArguments().getParcelableArrayList("products");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.burn_credit, container, false);
		// Each lookup is guarded, so a missing list view leaves availableProductsListView null and
		// skips the header.
		if (v != null) {
			availableProductsListView = (ListView) v.findViewById(R.id.available_products_list_view);
			upArrowButton = (Button) v.findViewById(R.id.products_up_arrow);
			downArrowButton = (Button) v.findViewById(R.id.products_down_arrow);
		}
		if (availableProductsListView != null) {
			// Inflate the header
			View header = inflater.inflate(R.layout.burn_credit_header, null, false);
			if (header != null) {
				// Passing false makes the header non-selectable, and it shifts item positions by
				// one. It is added here, before onStart sets the adapter.
				availableProductsListView.addHeaderView(header, null, false);
			}
		}
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so each restart binds a fresh adapter and registers the listener
		// again after onStop removed it.
		drawProducts(products);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in drawProducts, so the arrow check stops once the fragment
		// is stopped.
		availableProductsListView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
	}

	/*********************************************************************
	 * Implementations
	 ********************************************************************/

	public static BurnCreditFragment createBurnCreditFragment(List<Product> products) {
		BurnCreditFragment burnCredit = new BurnCreditFragment();
		Bundle b = new Bundle();
		// The cast requires the caller to pass an ArrayList; any other List type throws
		// ClassCastException here.
		b.putParcelableArrayList("products", (ArrayList<Product>) products);
		burnCredit.setArguments(b);
		return burnCredit;
	}

	/*********************************************************************
	 * Setup
	 ********************************************************************/

	private void drawProducts(final ArrayList<Product> availableProducts) {
		// A view for available products
		AvailableProductsAdapter availableProductsAdapter = new AvailableProductsAdapter(getActivity(), availableProducts);
		availableProductsListView.setAdapter(availableProductsAdapter);
		availableProductsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header
				Product p = availableProducts.get(position - 1);
				if (p == null) {
					Log.d(TAG, "The user tried to burn a non-existent product. This should not happen, bailing now...");
					return;
				}
				// Burn the product
				delegate.onBurnProduct(p);
			}
		});
		// This listener reruns the arrow check after every layout pass until onStop removes it.
		// Posting defers the check until the current layout has finished.
		availableProductsListView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	/*********************************************************************
	 * Scrolling logic
	 ********************************************************************/

	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Runs the arrow check after the current layout pass has finished.
			availableProductsListView.post(fitsOnScreen);
		}
	};

	// Shows or hides the scroll arrows depending on whether the whole list fits on screen
	Runnable fitsOnScreen = new Runnable() {
		@Override
		public void run() {
			int current = availableProductsListView.getLastVisiblePosition();
			int count = availableProductsListView.getCount() - 1; // The item
																  // count is
																  // started
																  // by 0
			// Child views are indexed from the first visible position
			View lastView = availableProductsListView.getChildAt(current - availableProductsListView.getFirstVisiblePosition());
			// For example, with 5 products plus the header, getCount is 6 and count is 5. If row 5
			// is visible and its bottom is within the list height, everything fits and both arrows
			// are hidden.
			if ((current == count) && (lastView.getBottom() <= availableProductsListView.getHeight())) {
				// We don't need to allow scrolling
				dontAllowScrolling();
				return;
			}
			// Reached when the last row is not visible or is cut off at the bottom.
			allowScrollingDown();
		}
	};

	private void allowScrollingDown() {
		// The up arrow is hidden in both outcomes of the check.
		hideArrow(upArrowButton);
		showArrow(downArrowButton);
	}

	private void dontAllowScrolling() {
		// Both arrows are hidden when the whole list already fits.
		hideArrow(upArrowButton);
		hideArrow(downArrowButton);
	}
}
