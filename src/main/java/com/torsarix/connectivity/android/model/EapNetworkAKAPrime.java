/*
 * EapNetwork subclass that fixes the EAP method to AKA_PRIME and carries only an SSID and an
 * optional BSSID.
 */
package com.torsarix.connectivity.android.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class EapNetworkAKAPrime extends EapNetwork {

    /**
     * This constructor never calls setBssid.
     */
    @Deprecated
    public EapNetworkAKAPrime(String ssid) {
        super.setSsid(ssid);
        super.setEapMethod(EapMethod.AKA_PRIME);
    }

    public EapNetworkAKAPrime(@NonNull String ssid, @Nullable String bssid) {
        super.setSsid(ssid);
        if (bssid != null)
            super.setBssid(bssid);
        super.setEapMethod(EapMethod.AKA_PRIME);
    }
}
