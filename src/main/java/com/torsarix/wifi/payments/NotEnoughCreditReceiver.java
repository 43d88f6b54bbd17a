package com.torsarix.wifi.payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsarix.wifi.notification.FONNotificationManager;

/**
 * A hotspot refused the login for lack of credit and the map screen, which would have offered credit
 * at once, is not showing: the user is told by a notification.
 */
public class NotEnoughCreditReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FONNotificationManager.notifyFONNotEnoughCredit(context);
    }
}
