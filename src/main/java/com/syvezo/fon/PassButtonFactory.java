/*
 * Builds a pass button for one product. It inflates the pass_button layout, tags the button with
 * the product, and fills in a short duration text and a price line built from the price without
 * taxes, the tax amount and the currency.
 */
package com.syvezo.fon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.utils.ProductFormatter;

public class PassButtonFactory extends ButtonFactory {

	@Override
	public RelativeLayout createButton(Context context, LayoutInflater inflater, ViewGroup container,
			Product product, int productIndex) {
		RelativeLayout button = (RelativeLayout) inflater.inflate(R.layout.pass_button, container, false);
		// Tagging the view with its product lets the product be read back from the button.
		button.setTag(product);
		
		// The short formatter style gives the compact duration label shown on the button.
		ProductFormatter pf = new ProductFormatter(context, ProductFormatter.ProductFormatterStyle.PRODUCT_FORMATTER_STYLE_SHORT);
		TextView duration = (TextView) button.findViewById(R.id.duration);
		duration.setText(pf.productToString(product));

		TextView price = (TextView) button.findViewById(R.id.price);		
		price.setText(product.getPriceWithoutTaxes() + product.getTaxAmount() + " " + product.getPriceCurrency());
		return button;
	}
	
}
