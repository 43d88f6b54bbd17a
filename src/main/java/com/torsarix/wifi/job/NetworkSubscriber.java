/*
 * Turns network state notifications into start requests for the connect service, each carrying an
 * action extra for connecting or disconnecting. Nothing happens while the pref_active preference
 * is false; it defaults to true when unset. On Lollipop and later, events are filtered first:
 * placeholder-SSID events are dropped, and so are repeats of the last accepted event within 100
 * ms. Only accepted events update the remembered event and time. Older versions pass every
 * connected or disconnected event through unfiltered.
 */
package com.torsarix.wifi.job;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.torsarix.connectivity.android.model.AppNetworkInfo;
import com.torsarix.connectivity.android.util.SubscriberManager;
import com.torsarix.connectivity.android.util.api.DeviceUtils;
import com.torsarix.wifi.R;
import com.torsarix.wifi.connectivity.FonConnectService;
import com.torsarix.wifi.util.DLog;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.Utils;

public class NetworkSubscriber implements SubscriberManager.Subscriber<AppNetworkInfo> {

    public static String TAG = "NetworkSubscriber";
    /**
     * Window in milliseconds within which an identical event counts as a repeat.
     */
    private static final long MIN_TIME_BETWEEN_SAME_STATE = 100;
    private AppNetworkInfo lastAppNetworkInfo;
    /**
     * Static, so this time is shared by all instances, while the remembered event itself belongs
     * to each instance.
     */
    private static long lastTimestamp;
    protected Context context;

    public NetworkSubscriber(Context context) {
        this.context = context;
    }

    @Override
    public void onNotify(AppNetworkInfo appNetworkInfo) {
        DLog.i(TAG, TAG + ": onNotify()");
        if (Utils.getBooleanPreference(context, R.string.pref_active, true)) {
            DLog.i(TAG, TAG + ": The Wi-Fi state is " + appNetworkInfo.getState().toString());

            if (appNetworkInfo.isConnected() || appNetworkInfo.isDisconnected()) {
                if (DeviceUtils.isPostLollipop()) {
                    // On Lollipop and later, an event with a placeholder SSID is dropped unless
                    // its detailed state is DISCONNECTED. An event without extra info passes.
                    if (("<unknown ssid>".equals(appNetworkInfo.getExtraInfo()) || "0x".equals(appNetworkInfo.getExtraInfo())) && appNetworkInfo.getDetailedState() != NetworkInfo.DetailedState.DISCONNECTED) {
                        DLog.d(TAG, TAG + " [Invalid event] Network info: " + appNetworkInfo.toString());
                        return;
                    } else if (lastAppNetworkInfo != null &&
                            lastAppNetworkInfo.getState().equals(appNetworkInfo.getState()) &&
                            lastAppNetworkInfo.getDetailedState().equals(appNetworkInfo.getDetailedState()) &&
                            TextUtils.equals(lastAppNetworkInfo.getExtraInfo(), appNetworkInfo.getExtraInfo()) &&
                            System.currentTimeMillis() - MIN_TIME_BETWEEN_SAME_STATE < lastTimestamp) {
                        DLog.d(TAG, TAG + ": [Duplicate event] Network info: " + appNetworkInfo.toString());
                        return;
                    }

                    // Only accepted events are remembered, so a repeat needs equal state, detailed
                    // state and extra info and must arrive less than 100 ms after the last
                    // accepted one. With the last at 1000 and a new event at 1050, 950 < 1000
                    // drops it; at 1100, 1000 < 1000 is false, so it passes.
                    lastAppNetworkInfo = appNetworkInfo;
                    lastTimestamp = System.currentTimeMillis();
                }

                Intent intent = IntentActionsFactory.getIntentFonConnectServiceAction(context);
                DLog.d(TAG, TAG + ": Network info: " + appNetworkInfo.toString());
                // Only CONNECTED and DISCONNECTED start the service; both use the same intent from
                // the factory and differ only in the ACTION_EXTRA value.
                switch (appNetworkInfo.getState()) {
                    case CONNECTED:
                        DLog.d(TAG, TAG + ": ROUTER CONNECTED");

                        intent.putExtra(FonConnectService.ACTION_EXTRA, FonConnectService.ACTION_CONNECT_TO_ROUTER);
                        DLog.i(TAG, TAG + ": Launching service to connect to router");
                        context.startService(intent);
                        break;

                    case DISCONNECTED:
                        DLog.d(TAG, TAG + ": ROUTER DISCONECTED");
                        intent.putExtra(FonConnectService.ACTION_EXTRA, FonConnectService.ACTION_DISCONNECT_FROM_ROUTER);
                        context.startService(intent);
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
