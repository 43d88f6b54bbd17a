/*
 * Shows a horizontally scrolling row of products, sorted by price before tax, and opens the
 * payment-method screen for the product tapped. createBuyCreditFragment packs the products and
 * payment methods into the arguments, and onCreate reads them back and builds an SKU list from
 * them. onStart draws one button per product. The left and right arrows are shown or hidden from
 * the scroll offset, compared against a maximum offset measured after layout.
 */
package com.syvezo.fon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.wifi.util.FONPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class BuyCreditFragment extends FonProductViewFragment {

    /**
     * Extra keys used by goToPaymentMethodsScreen to pass the tapped product, the SKU list and the
     * payment-method set to the next activity.
     */
    public static final String PRODUCT_MESSAGE = "Product_Message";
    public static final String SKUS_MESSAGE = "Skus_Message";
    public static final String PAYMENT_METHODS_MESSAGE = "PaymentMethods_Message";
    private static final String TAG = BuyCreditFragment.class.getCanonicalName();

    private HorizontalScrollView productsScrollView;
    private ArrayList<Product> products;
    private Button leftArrowButton;
    private Button rightArrowButton;
    /**
     * Row width minus the visible scroll-view width, in pixels. A value of zero or less means
     * every product fits, so no arrow is needed.
     */
    private float maxScrollX;
    private ArrayList<String> skuList;

    private HashSet<String> paymentMethods;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // These keys must match the ones written in createBuyCreditFragment.
        products = arguments.getParcelableArrayList("products");
        paymentMethods = (HashSet<String>) arguments.getSerializable("paymentMethods");

        initSkuList(products);
    }

    /**
     * Each SKU is the lowercased geolocated country, an underscore, then the product name
     * lowercased with hyphens turned into underscores. For example, country "ES" and product
     * "Day-Pass" give "es_day_pass".
     */
    private void initSkuList(ArrayList<Product> products) {
        skuList = new ArrayList<String>();
        for (Product product : products) {
            String prodName = product.getProductName();
            prodName = prodName.toLowerCase().replace('-', '_');
            skuList.add(FONPreferences.getGeolocatedCountry().toLowerCase() + "_" + prodName);
         }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.buy_credit, container, false);
        if (root != null) {
            productsScrollView = root.findViewById(R.id.products_scroll_view);
            leftArrowButton = root.findViewById(R.id.products_left_arrow);
            rightArrowButton = root.findViewById(R.id.products_right_arrow);
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        drawProducts(products);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Keeps the scroll listener registered only while the fragment is started, since
        // prepareArrows adds it again on every onStart.
        productsScrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }

    public static BuyCreditFragment createBuyCreditFragment(List<Product> products, HashSet<String> payments) {
        BuyCreditFragment buyCreditFragment = new BuyCreditFragment();
        Bundle args = new Bundle();
        // The cast needs the caller's list to really be an ArrayList, or it throws
        // ClassCastException here.
        args.putParcelableArrayList("products", (ArrayList<? extends Parcelable>) products);
        args.putSerializable("paymentMethods", payments);
        buyCreditFragment.setArguments(args);
        return buyCreditFragment;
    }

    private void drawProducts(ArrayList<Product> products) {
        LinearLayout llProductsLayout = productsScrollView.findViewById(R.id.passes_layout);
        // Sorts the shared list in place, cheapest first. skuList was built in onCreate, before
        // this sort, so its order follows the original arguments rather than the drawn order.
        sortProductListByPriceWithoutTaxes(this.products);
        // Clearing first stops repeated onStart calls from appending a second set of buttons.
        llProductsLayout.removeAllViews();
        int prodCount = 0;
        for (Product prod : products) {
            Log.d(TAG, String.format("Product = %s", prod.toString()));
            ButtonFactory buttonFactory = new PassButtonFactory();
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View productButton = buttonFactory.createButton(getActivity(), inflater, llProductsLayout, prod, prodCount);
            llProductsLayout.addView(productButton);
            productButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The product comes from the view's tag, not the loop variable. A null tag is
                    // ignored by goToPaymentMethodsScreen.
                    Product prod = (Product) v.getTag();
                    goToPaymentMethodsScreen(prod);
                }
            });
            prodCount++;
        }
        prepareArrows();
    }

    private void sortProductListByPriceWithoutTaxes(ArrayList<Product> products) {
        Collections.sort(products, new Comparator<Product>() {
            @Override
            public int compare(Product lhs, Product rhs) {
                return Double.compare(lhs.getPriceWithoutTaxes(), rhs.getPriceWithoutTaxes());
            }
        });
    }

    private void prepareArrows() {
        // The listener removes itself on its first call, so the width is measured once per draw,
        // after the new buttons have been laid out. A 900-pixel row in a 600-pixel view gives
        // maxScrollX 300.
        productsScrollView.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        productsScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        maxScrollX = productsScrollView.getChildAt(0).getMeasuredWidth() - productsScrollView.getMeasuredWidth();
                        hideShowArrowsAsNeeded();
                    }
                });
        // Every scroll, a fling's too, checks the arrows again until onStop removes the listener.
        productsScrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            hideShowArrowsAsNeeded();
        }
    };

    /**
     * With maxScrollX 300, offset 300 shows only the left arrow, offset 0 shows only the right
     * arrow, and offset 150 shows both. A maxScrollX of 0 or less hides both arrows whatever the
     * offset.
     */
    private void hideShowArrowsAsNeeded() {
        if (maxScrollX <= 0) {
            hideArrow(leftArrowButton);
            hideArrow(rightArrowButton);
        } else if (productsScrollView.getScrollX() == maxScrollX) {
            hideArrow(rightArrowButton);
            showArrow(leftArrowButton);
        } else if (productsScrollView.getScrollX() == 0) {
            hideArrow(leftArrowButton);
            showArrow(rightArrowButton);
        } else {
            showArrow(leftArrowButton);
            showArrow(rightArrowButton);
        }
    }

    private void goToPaymentMethodsScreen(Product product) {
        if (product != null) {
            Context appContext = getActivity().getApplicationContext();
            Intent payMethodsIntent = new Intent(appContext, FonPaymentMethodsActivity.class);
            payMethodsIntent.putExtra(PRODUCT_MESSAGE, product);
            payMethodsIntent.putExtra(SKUS_MESSAGE, skuList);
            payMethodsIntent.putExtra(PAYMENT_METHODS_MESSAGE, paymentMethods);
            startActivity(payMethodsIntent);
        }
    }
}
