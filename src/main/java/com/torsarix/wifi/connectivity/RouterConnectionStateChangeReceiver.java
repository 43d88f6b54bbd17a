package com.torsarix.wifi.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.torsarix.wifi.R;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.Utils;

/**
 * Before Android 8, the Wi-Fi connection changes reach the app here: a connection or disconnection
 * starts the connect service with the matching action, while the service is active.
 */
public class RouterConnectionStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo == null || !Utils.getBooleanPreference(context, R.string.pref_active, true)) {
            return;
        }
        String action;
        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            action = FonConnectService.ACTION_CONNECT_TO_ROUTER;
        } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
            action = FonConnectService.ACTION_DISCONNECT_FROM_ROUTER;
        } else {
            return;
        }
        Intent serviceIntent = IntentActionsFactory.getIntentFonConnectServiceAction(context);
        serviceIntent.putExtra(FonConnectService.ACTION_EXTRA, action);
        context.startService(serviceIntent);
    }
}
