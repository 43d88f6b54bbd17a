package com.syvezo.fon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsarix.cm.lib.core.beans.Product;

/**
 * Subclasses build one product button; the product's position in the list is passed with it.
 */
public abstract class ButtonFactory {
	
	/*********************************************************************
	 * Abstract implementations
	 ********************************************************************/
	
	/**
	 * Creates the view of a button for the given product.
	 */
	public abstract View createButton(Context context, LayoutInflater inflater, ViewGroup parentContainer, Product product, int productIndex);
}
