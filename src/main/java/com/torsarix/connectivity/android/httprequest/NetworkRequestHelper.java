/*
 * Requests a Wi-Fi network from the system and hands the resulting Network to a listener. The
 * request drops the internet capability, so a Wi-Fi network without internet access can still
 * match. The Network is cached in a static field that all instances share, so a later
 * requestWiFiNetwork on any instance answers from the cache without asking the system again. Each
 * delivery clears the listener, so set a new one with setOnNetworkListener before calling again.
 * onLosing and onLost clear the cache, and onLost also unregisters the callback.
 */
package com.torsarix.connectivity.android.httprequest;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.torsarix.connectivity.android.util.log.FonLog;

/**
 * Help to interact with Android API 21 Network type
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkRequestHelper {

    private final static Class LOG_CLASS = NetworkRequestHelper.class;
    private final static String LOG_TAG = "ANDROID_NET";

    /**
     * Static, so every instance sees the same value. It is null until onAvailable runs and becomes
     * null again on onLosing or onLost.
     */
    private static Network mNetwork = null;
    private Context mContext = null;
    /**
     * Package-private. It is cleared after each delivery.
     */
    OnNetworkListener mListenerNetwork = null;

    public NetworkRequestHelper(Context context, OnNetworkListener listenerNetwork) {
        mContext = context;
        mListenerNetwork = listenerNetwork;
    }

    public void requestWiFiNetwork() {

        // On a cache hit the listener runs synchronously on the calling thread and no request is
        // made. Otherwise it runs later from the system callback.
        if (mNetwork != null) {
            callOnNetworkListener(mNetwork);
            setOnNetworkListener(null);
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Removing INTERNET means a Wi-Fi network that offers no internet access still satisfies
        // the request.
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkRequest networkRequest = builder.build();

        connectivityManager.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                FonLog.printInform(
                        LOG_CLASS,
                        LOG_TAG,
                        "NetworkCallback-onAvailable");
                // Stored before notifying, so a listener that calls requestWiFiNetwork again gets
                // the cached value.
                mNetwork = network;

                callOnNetworkListener(mNetwork);
                setOnNetworkListener(null);
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                FonLog.printInform(
                        LOG_CLASS,
                        LOG_TAG,
                        "NetworkCallback-onLosing");
                // Only the cache is cleared here and the callback stays registered, so a later
                // onAvailable can fill it again.
                mNetwork = null;
            }

            @Override
            public void onLost(Network network) {
                FonLog.printInform(
                        LOG_CLASS,
                        LOG_TAG,
                        "NetworkCallback-onLost");
                mNetwork = null;
                // The request ends with its network; the next call asks the system again.
                connectivityManager.unregisterNetworkCallback(this);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                FonLog.printInform(
                        LOG_CLASS,
                        LOG_TAG,
                        "NetworkCallback-onCapabilitiesChanged");
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                FonLog.printInform(
                        LOG_CLASS,
                        LOG_TAG,
                        "NetworkCallback-onLinkPropertiesChanged");
            }
        });
    }

    public void setOnNetworkListener(OnNetworkListener listenerNetwork) {
        this.mListenerNetwork = listenerNetwork;
    }

    /**
     * Does nothing when no listener is set, such as after a delivery has cleared it.
     */
    private void callOnNetworkListener(Network network) {
        if (mListenerNetwork != null) {
            mListenerNetwork.onNetwork(network);
        }
    }

    public interface OnNetworkListener {
        void onNetwork(Network network);
    }
}
