/*
 * Shows each available product as one text row in a list, labelled by the short product formatter.
 */
package com.syvezo.fon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.utils.ProductFormatter;

import java.util.ArrayList;

/**
 * Rows of the passes that the burn-credit list offers, one per available product.
 */
public class AvailableProductsAdapter extends ArrayAdapter<Product> {

	public AvailableProductsAdapter(Context context, ArrayList<Product> products) {
		super(context, android.R.layout.simple_list_item_1, products);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The platform row layout is a single TextView, so the cast holds; the text the superclass
		// sets is replaced below.
		TextView row = (TextView) super.getView(position, convertView, parent);
		// A new formatter is made for every row drawn.
		row.setText(new ProductFormatter(getContext(),
				ProductFormatter.ProductFormatterStyle.PRODUCT_FORMATTER_STYLE_SHORT).productToString(getItem(position)));
		return row;
	}
}
