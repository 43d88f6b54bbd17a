package com.syvezo.fon;

/**
 * Supplies the URI that PayPalCommand passes to the payment screen.
 */
public interface PaymentURIDelegate {
	// Returns the corresponding Payment URI associated.
	String paymentURI();
}
