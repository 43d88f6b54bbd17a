/*
 * EapNetwork subclass that fixes the EAP method to SIM and holds only an SSID and an optional
 * BSSID.
 */
package com.torsarix.connectivity.android.model;

import android.support.annotation.Nullable;

public class EapNetworkSIM extends EapNetwork {

    @Deprecated
    public EapNetworkSIM(String ssid) {
        super.setSsid(ssid);
        super.setEapMethod(EapMethod.SIM);
    }

    public EapNetworkSIM(String ssid, @Nullable String bssid) {
        super.setSsid(ssid);
        // A null bssid means setBssid is never called.
        if (bssid != null) {
            super.setBssid(bssid);
        }
        super.setEapMethod(EapMethod.SIM);
    }
}
