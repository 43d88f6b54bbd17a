package com.torsarix.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.torsarix.wifi.util.IntentActionsFactory;

/**
 * New Wi-Fi scan results: the router connect service looks among them for a hotspot to join.
 */
public class WifiScanReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            context.startService(IntentActionsFactory.getIntentRouterConnectServiceAction(context));
        }
    }
}
