/*
 * One payment method as a command whose buy() starts the purchase.
 */
package com.syvezo.fon;

public interface PayMethodCommand {
	
	/**
	 * FonPaymentMethodsActivity calls it only after the server has created the purchase order.
	 */
	void buy();
	
}
