package com.torsarix.wifi.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;

import com.torsarix.wifi.util.Utils;

/**
 * Counts the mobile traffic spent while roaming: from a change to a roaming mobile network to the
 * next change away from it, the growth of the mobile counter goes into roamingTraffic.
 */
public class RoamingReceiver extends BroadcastReceiver {

    private static final String ROAMING_START = "roamingStartMobileTraffic";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        boolean roaming = active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_MOBILE
                && active.isRoaming();
        long mobile = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        long start = Utils.getLongPreference(context, ROAMING_START, -1);
        if (start >= 0 && mobile >= start) {
            TutorService.add(context, TutorService.ROAMING_TRAFFIC, mobile - start);
        }
        if (roaming) {
            Utils.setLongPreference(context, ROAMING_START, mobile);
        } else {
            Utils.removePreference(context, ROAMING_START);
        }
    }
}
