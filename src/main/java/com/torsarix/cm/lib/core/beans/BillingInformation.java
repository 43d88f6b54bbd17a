/*
 * Holds a product list and a set of payment strings given at construction; the getters return
 * those same collections, so changes on either side are shared.
 */
package com.torsarix.cm.lib.core.beans;

import java.util.HashSet;
import java.util.List;

public class BillingInformation {

    private List<Product> mProducts;

    private HashSet<String> mPayments;

    public BillingInformation(List<Product> mProducts, HashSet<String> mPayments) {
        this.mProducts = mProducts;
        this.mPayments = mPayments;
    }

    public List<Product> getProducts() {
        return mProducts;
    }

    public HashSet<String> getPayments() {
        return mPayments;
    }
}
