/*
 * Starts WebPaymentActivity when buy() is called, passing the delegate's payment URI as the
 * "PaymentURI" extra that the activity reads in onCreate.
 */
package com.syvezo.fon;

import android.content.Context;
import android.content.Intent;

public class PayPalCommand implements PayMethodCommand {
	private Context ctx;
	private PaymentURIDelegate delegate;
	
	public PayPalCommand(Context ctx, PaymentURIDelegate paymentURIDelegate) {
		this.ctx = ctx;
		this.delegate = paymentURIDelegate;
	}
	
	@Override
	public void buy() {
		Intent intent = new Intent(this.ctx.getApplicationContext(), WebPaymentActivity.class);
		intent.putExtra("PaymentURI", delegate.paymentURI());
		ctx.startActivity(intent);
	}

}
