/*
 * Reacts to any broadcast it is registered for by starting the internet-check service, but only
 * while Wi-Fi is fully enabled; the enabling, disabling, disabled and unknown states start
 * nothing.
 */
package com.torsarix.wifi.connectivity.checker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.torsarix.wifi.util.IntentActionsFactory;

public abstract class AbstractInternetCheckReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			context.startService(IntentActionsFactory.getIntentInternetCheckAction(context));
		}
	}
}
