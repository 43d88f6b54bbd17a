/*
 * Contract for the event hub: callers subscribe through the getter for the event type they need,
 * and alarms are started either with no handle or with a PendingIntent that later stops them.
 */
package com.torsarix.connectivity.android.receivers;

import android.app.PendingIntent;

import com.torsarix.connectivity.android.model.AppNetworkInfo;
import com.torsarix.connectivity.android.model.AppSupplicantChange;
import com.torsarix.connectivity.android.receivers.model.Alarm;
import com.torsarix.connectivity.android.receivers.model.Connectivity;
import com.torsarix.connectivity.android.receivers.model.Scan;
import com.torsarix.connectivity.android.receivers.model.UserPresent;
import com.torsarix.connectivity.android.receivers.model.WifiState;
import com.torsarix.connectivity.android.util.SubscriberManager;

/**
 * Holds one subscriber manager per kind of system event and runs the library's alarms.
 */
public interface ReceiversManager {

    SubscriberManager<Alarm> getAlarmSubscriberManager();

    SubscriberManager<Scan> getNetworkScanSubscriberManager();

    SubscriberManager<WifiState> getWifiStateSubscriberManager();

    SubscriberManager<AppNetworkInfo> getNetworkStateSubscriberManager();

    /**
     * Carries both new supplicant states and authentication errors, told apart by
     * AppSupplicantChange.isError.
     */
    SubscriberManager<AppSupplicantChange> getWifiSupplicantStateChangeReceiverSubscriberManager();

    SubscriberManager<Connectivity> getConnectivityChangeSubscriberManager();

    SubscriberManager<UserPresent> getUserPresentSubscriberManager();

    /**
     * Starts a repeating alarm that fires now and then every {@code step} milliseconds.
     */
    void startAlarm(long step, Alarm alarm);

    /**
     * Same as startAlarm but returns the PendingIntent, which is the only handle stopAlarm
     * accepts.
     */
    PendingIntent startAlarmPending(long step, Alarm alarm);

    /**
     * Cancels the alarm started with this PendingIntent.
     */
    void stopAlarm(PendingIntent pendingIntent);
}
