package com.torsarix.wifi.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.utils.ProductFormatter;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Base of the credit list screen, com.syvezo.fon.FonListCreditActivity, with the rows of its two lists.
 */
public class FonListCreditActivity extends FonActivity {

    /** Rows of the passes the user has. */
    public static class CurrentProductsAdapter extends ArrayAdapter<Product> {
        public CurrentProductsAdapter(Context context, List<Product> products) {
            super(context, android.R.layout.simple_list_item_1, products);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) super.getView(position, convertView, parent);
            Product product = getItem(position);
            row.setText(new ProductFormatter(getContext(),
                    ProductFormatter.ProductFormatterStyle.PRODUCT_FORMATTER_STYLE_LONG).productToString(product));
            return row;
        }
    }

    /** Rows of the passes the user has used: the pass and the date it was bought. */
    public static class UsedProductsAdapter extends CurrentProductsAdapter {
        public UsedProductsAdapter(Context context, List<Product> products) {
            super(context, products);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) super.getView(position, convertView, parent);
            row.append("  " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(getItem(position).getOrderTimestamp())));
            return row;
        }
    }
}
