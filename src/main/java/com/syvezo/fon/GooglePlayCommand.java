/*
 * Google Play form of PayMethodCommand, run after a purchase order exists.
 */
package com.syvezo.fon;

import android.content.Context;

import com.torsarix.wifi.util.FONPreferences;

public class GooglePlayCommand implements PayMethodCommand {

	private Context ctx;
	
	public GooglePlayCommand(Context context) {
		ctx = context;
	}
		
	/**
	 * The context serves only to read the stored username that PaymentHelper buys with.
	 */
	public void buy() {
		PaymentHelper.buyFromGooglePlay(FONPreferences.getUsername(ctx));
	}	
	
}
