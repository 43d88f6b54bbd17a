/*
 * Watches Wi-Fi state changes and, when Wi-Fi becomes disabled, starts the app component named
 * ResetStatusService, which clears the stored hotspot status.
 */
package com.torsarix.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.torsarix.wifi.util.IntentActionsFactory;

/**
 * Wi-Fi turned off: the hotspot status starts afresh, a pause included.
 */
public class ResetStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing state extra falls back to unknown, so only an explicit disabled state leads to
        // a reset; other state changes leave the status alone.
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())
                && intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_DISABLED) {
            context.startService(IntentActionsFactory.getAppComponentIntent(context, "ResetStatusService"));
        }
    }
}
