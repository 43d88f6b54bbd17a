/*
 * Wraps a platform android.net.NetworkInfo in an app-side snapshot. from() reads every getter once
 * through the private constructor and hands the values to the eleven-argument constructor. That
 * constructor also maps the integer type to NETWORK_TYPE and passes the extra info through
 * WifiUtils.convertAndroidSsidToSsid. The three-argument public constructor builds a partial
 * snapshot in which networkType and the names stay null, subtype stays 0 and the flags stay false.
 * No shown method changes a field after construction, and only the state, detailed state and extra
 * info accessors synchronize on the instance.
 */
package com.torsarix.connectivity.android.model;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsarix.connectivity.android.wifi.api.WifiUtils;

public class AppNetworkInfo {

    private NetworkInfo.State state;
    private NetworkInfo.DetailedState detailedState;
    private String extraInfo;
    private NETWORK_TYPE networkType;
    private int subtype;
    private String typeName;
    private String subtypeName;
    private String reason;
    private boolean isFailover;
    private boolean isRoaming;
    private boolean isAvailable;

    /**
     * Precondition: networkInfo is non-null, because every argument is read from it; from()
     * performs that check first.
     */
    private AppNetworkInfo(NetworkInfo networkInfo) {
        this(networkInfo.getState(),
                networkInfo.getDetailedState(),
                networkInfo.getExtraInfo(),
                networkInfo.getType(),
                networkInfo.getSubtype(),
                networkInfo.getTypeName(),
                networkInfo.getSubtypeName(),
                networkInfo.getReason(),
                networkInfo.isFailover(),
                networkInfo.isRoaming(),
                networkInfo.isAvailable());
    }

    /**
     * Sets only state, detailedState and extraInfo, so the connection checks work but
     * getNetworkType, getTypeName, getSubtypeName and getReason return null.
     */
    public AppNetworkInfo(NetworkInfo.State state, NetworkInfo.DetailedState detailedState, String extraInfo) {
        this.state = state;
        this.detailedState = detailedState;
        this.extraInfo = WifiUtils.convertAndroidSsidToSsid(extraInfo);
    }

    public AppNetworkInfo(NetworkInfo.State state, NetworkInfo.DetailedState detailedState, String extraInfo, int type, int subtype, String typeName, String subtypeName, String reason, boolean isFailover, boolean isRoaming, boolean isAvailable) {
        this.state = state;
        this.detailedState = detailedState;
        this.extraInfo = WifiUtils.convertAndroidSsidToSsid(extraInfo);
        this.networkType = mapNetworkType(type);
        this.subtype = subtype;
        this.typeName = typeName;
        this.subtypeName = subtypeName;
        this.reason = reason;
        this.isFailover = isFailover;
        this.isRoaming = isRoaming;
        this.isAvailable = isAvailable;
    }

    /**
     * Returns null for null input instead of throwing, so callers must null-check the result.
     */
    public static AppNetworkInfo from(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return null;
        }
        return new AppNetworkInfo(networkInfo);
    }

    public boolean isConnectedOrConnecting() {
        synchronized (this) {
            return state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING;
        }
    }

    public boolean isConnected() {
        synchronized (this) {
            return state == NetworkInfo.State.CONNECTED;
        }
    }

    /**
     * Reads detailedState, whereas the two checks above read the coarse state field.
     */
    public boolean isDisconnected() {
        synchronized (this) {
            return detailedState == NetworkInfo.DetailedState.DISCONNECTED;
        }
    }

    public NetworkInfo.State getState() {
        synchronized (this) {
            return state;
        }
    }

    public NetworkInfo.DetailedState getDetailedState() {
        synchronized (this) {
            return detailedState;
        }
    }

    public String getExtraInfo() {
        synchronized (this) {
            return extraInfo;
        }
    }

    public NETWORK_TYPE getNetworkType() {
        return networkType;
    }

    public int getSubtype() {
        return subtype;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getSubtypeName() {
        return subtypeName;
    }

    public String getReason() {
        return reason;
    }

    public boolean isFailover() {
        return isFailover;
    }

    public boolean isRoaming() {
        return isRoaming;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    @Override
    public String toString() {
        // Prints only state, detailed state and extra info; the type, flags and reason are left
        // out.
        return "AppNetworkInfo{" +
                "mState=" + state +
                ", detailedState=" + detailedState +
                ", extraInfo='" + extraInfo + '\'' +
                '}';
    }

    /**
     * Only TYPE_MOBILE and TYPE_WIFI get their own constants; any other value, such as
     * TYPE_ETHERNET, falls through to UNKNOWN.
     */
    private NETWORK_TYPE mapNetworkType(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                return NETWORK_TYPE.MOBILE;
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_TYPE.WIFI;
            default:
                return NETWORK_TYPE.UNKNOWN;
        }
    }

    /**
     * App-side network kinds produced by mapNetworkType, with UNKNOWN for every unmapped platform
     * type.
     */
    public enum NETWORK_TYPE {
        MOBILE, WIFI, UNKNOWN
    }
}
