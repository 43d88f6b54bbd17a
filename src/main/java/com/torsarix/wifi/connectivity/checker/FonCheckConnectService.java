/*
 * Checks, for each intent it receives, whether the device's WiFi network is connected. When it is,
 * and the WiFi manager reports both an SSID and a BSSID, it starts the connect service with a
 * request to connect to the router. Every other state is only logged. IntentService runs the
 * handler on its worker thread, one intent at a time.
 */
package com.torsarix.wifi.connectivity.checker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.torsarix.wifi.connectivity.FonConnectService;
import com.torsarix.wifi.util.IntentActionsFactory;

public abstract class FonCheckConnectService extends IntentService {

    private final static String TAG = FonCheckConnectService.class.getCanonicalName();

    public FonCheckConnectService() {
        // The tag is also passed to IntentService as the name of its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the status of WiFi connectivity to the access router.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Without WiFi network info there is no state to switch on, so the check ends without
        // starting anything.
        if (netInfo == null || netInfo.getState() == null) {
            return;
        }

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // SSID and BSSID are only checked, not read later, so no connect request is sent while the
        // connection info is incomplete.
        if (wifiManager == null || wifiManager.getConnectionInfo() == null || wifiManager.getConnectionInfo().getSSID() == null
                || wifiManager.getConnectionInfo().getBSSID() == null) {
            return;
        }

        Log.d(TAG, "Status: " + netInfo.getState().name());
        switch (netInfo.getState()) {
            case CONNECTED:
                // The device is connected to a router; ask the connect service to connect to it.
                Log.d(TAG, "ROUTER CONNECTED");
                Intent routerConnectIntent = IntentActionsFactory.getIntentFonConnectServiceAction(FonCheckConnectService.this);
                routerConnectIntent.putExtra(FonConnectService.ACTION_EXTRA, FonConnectService.ACTION_CONNECT_TO_ROUTER);
                startService(routerConnectIntent);
                break;
            default:
                break;
        }
    }
}
