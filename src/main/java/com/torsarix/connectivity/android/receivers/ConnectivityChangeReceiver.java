/*
 * Listens for the system connectivity broadcast, logs it, and passes it to NetworkIntentService,
 * which tells the subscribers registered with the receivers manager.
 */
package com.torsarix.connectivity.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsarix.connectivity.android.util.log.FonLog;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "ANDROID_CONN";
    private static final Class LOG_CLASS = ConnectivityChangeReceiver.class;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            FonLog.printInform(LOG_CLASS, LOG_TAG, "Connectivity change");

            // The active network lookup only feeds a log line, so the system service call is
            // skipped when FonLog reports no listener.
            if (FonLog.hasListener()) {
                ConnectivityManager cm =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                FonLog.printInform(LOG_CLASS, LOG_TAG, "getActiveNetworkInfo: " + activeNetwork);
            }

            // This call runs whether or not the logging branch ran, so subscribers hear of each
            // connectivity broadcast this receiver gets.
            NetworkIntentService.startConnectivityChange(context);
        }
    }
}
