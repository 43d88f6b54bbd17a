package com.torsarix.wifi.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsarix.wifi.util.IntentActionsFactory;

/**
 * On each change of network, has the traffic counters kept.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(IntentActionsFactory.getIntentTutorServiceAction(context));
    }
}
