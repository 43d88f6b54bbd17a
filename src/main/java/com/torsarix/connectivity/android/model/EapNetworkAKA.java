/*
 * EapNetwork subclass that fixes the EAP method to AKA and carries only an SSID and an optional
 * BSSID.
 */
package com.torsarix.connectivity.android.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class EapNetworkAKA extends EapNetwork {

    @Deprecated
    public EapNetworkAKA(String ssid) {
        super.setSsid(ssid);
        super.setEapMethod(EapMethod.AKA);
    }

    /**
     * A null bssid skips setBssid and leaves the base class value untouched.
     */
    public EapNetworkAKA(@NonNull String ssid, @Nullable String bssid) {
        super.setSsid(ssid);
        if (bssid != null)
            super.setBssid(bssid);
        super.setEapMethod(EapMethod.AKA);
    }
}
