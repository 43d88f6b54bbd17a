/*
 * Wires Android broadcasts into the library: the constructor stores the seven subscriber managers
 * and registers two receivers on the application context, one for connectivity changes and one for
 * Wi-Fi network, Wi-Fi state, scan, supplicant and user-present events. The second receiver
 * unpacks each intent's extras and passes them to a matching NetworkIntentService start method,
 * while the stored managers are only handed out by the getters. Alarm calls are forwarded to
 * AlarmReceiver with the application context and the alarm's extra data.
 */
package com.torsarix.connectivity.android.receivers;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torsarix.connectivity.android.model.AppNetworkInfo;
import com.torsarix.connectivity.android.model.AppSupplicantChange;
import com.torsarix.connectivity.android.receivers.model.Alarm;
import com.torsarix.connectivity.android.receivers.model.Connectivity;
import com.torsarix.connectivity.android.receivers.model.Scan;
import com.torsarix.connectivity.android.receivers.model.UserPresent;
import com.torsarix.connectivity.android.receivers.model.WifiState;
import com.torsarix.connectivity.android.util.SubscriberManager;

/**
 * Registers, on creation, the system broadcasts whose events reach the subscribers through
 * {@link NetworkIntentService}, and runs the alarms through {@link AlarmReceiver}.
 */
public class ReceiversManagerImpl implements ReceiversManager {

    /**
     * Receivers and alarms are bound to the application context, which lives as long as the
     * process.
     */
    private final Application application;
    private final SubscriberManager<Alarm> alarmSubscriberManager;
    private final SubscriberManager<Scan> networkScanSubscriberManager;
    private final SubscriberManager<WifiState> wifiStateSubscriberManager;
    private final SubscriberManager<AppNetworkInfo> networkStateSubscriberManager;
    private final SubscriberManager<AppSupplicantChange> wifiSupplicantStateChangeSubscriberManager;
    private final SubscriberManager<Connectivity> connectivityChangeSubscriberManager;
    private final SubscriberManager<UserPresent> userPresentSubscriberManager;

    public ReceiversManagerImpl(Application application,
                                SubscriberManager<Alarm> alarmSubscriberManager,
                                SubscriberManager<Scan> networkScanSubscriberManager,
                                SubscriberManager<WifiState> wifiStateSubscriberManager,
                                SubscriberManager<AppNetworkInfo> networkStateSubscriberManager,
                                SubscriberManager<AppSupplicantChange> wifiSupplicantStateChangeSubscriberManager,
                                SubscriberManager<Connectivity> connectivityChangeSubscriberManager,
                                SubscriberManager<UserPresent> userPresentSubscriberManager) {
        this.application = application;
        this.alarmSubscriberManager = alarmSubscriberManager;
        this.networkScanSubscriberManager = networkScanSubscriberManager;
        this.wifiStateSubscriberManager = wifiStateSubscriberManager;
        this.networkStateSubscriberManager = networkStateSubscriberManager;
        this.wifiSupplicantStateChangeSubscriberManager = wifiSupplicantStateChangeSubscriberManager;
        this.connectivityChangeSubscriberManager = connectivityChangeSubscriberManager;
        this.userPresentSubscriberManager = userPresentSubscriberManager;

        // Connectivity changes go to their own receiver class, not the switch below. Registration
        // happens in the constructor, so each instance adds two receivers and a second instance
        // would forward every broadcast twice.
        application.registerReceiver(new ConnectivityChangeReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // One filter for the five remaining actions, so one receiver dispatches on the action
        // string.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Comparing the constant against action copes with an intent whose action is null,
                // which matches no branch and is ignored.
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    // getParcelableExtra returns null for an absent extra, so the WifiInfo may
                    // reach the service as null.
                    NetworkIntentService.startNetworkState(context,
                            (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO),
                            (WifiInfo) intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO));
                } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    // WIFI_STATE_UNKNOWN stands in when the intent has no state extra.
                    NetworkIntentService.startWifiState(context,
                            intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
                } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    // No extras are read; only the fact that results are ready is passed on.
                    NetworkIntentService.startScanResults(context);
                } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                    // The error check comes first: an intent with an error extra is forwarded as
                    // an error code even if it also carries a new state, and the -1 default is
                    // never used because hasExtra was checked.
                    if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                        NetworkIntentService.startSupplicantStateChange(context,
                                intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1));
                    } else {
                        // Otherwise the new state is forwarded, null if the extra is missing.
                        NetworkIntentService.startSupplicantStateChange(context,
                                (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
                    }
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    NetworkIntentService.startUserPresent(context);
                }
            }
        }, filter);
    }

    /**
     * The getters return the managers given to the constructor; the receivers above never touch
     * them directly.
     */
    @Override
    public SubscriberManager<Alarm> getAlarmSubscriberManager() {
        return alarmSubscriberManager;
    }

    @Override
    public SubscriberManager<Scan> getNetworkScanSubscriberManager() {
        return networkScanSubscriberManager;
    }

    @Override
    public SubscriberManager<WifiState> getWifiStateSubscriberManager() {
        return wifiStateSubscriberManager;
    }

    @Override
    public SubscriberManager<AppNetworkInfo> getNetworkStateSubscriberManager() {
        return networkStateSubscriberManager;
    }

    @Override
    public SubscriberManager<AppSupplicantChange> getWifiSupplicantStateChangeReceiverSubscriberManager() {
        return wifiSupplicantStateChangeSubscriberManager;
    }

    @Override
    public SubscriberManager<Connectivity> getConnectivityChangeSubscriberManager() {
        return connectivityChangeSubscriberManager;
    }

    @Override
    public SubscriberManager<UserPresent> getUserPresentSubscriberManager() {
        return userPresentSubscriberManager;
    }

    @Override
    public void startAlarm(long step, Alarm alarm) {
        // Only the alarm's extra data is passed to AlarmReceiver, with step as the repeat interval
        // in milliseconds.
        AlarmReceiver.startAlarm(application, step, alarm.getExtraData());
    }

    @Override
    public PendingIntent startAlarmPending(long step, Alarm alarm) {
        // Returns AlarmReceiver's PendingIntent unchanged; callers keep it to pass to stopAlarm.
        return AlarmReceiver.startAlarmPending(application, step, alarm.getExtraData());
    }

    @Override
    public void stopAlarm(PendingIntent pendingIntent) {
        // Cancels with the application context, the same one the alarm was started with.
        AlarmReceiver.stopAlarm(application, pendingIntent);
    }
}
