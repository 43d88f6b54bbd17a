/*
 * Static helpers for SSID quoting, BSSID validation and security classification, taken either from
 * a scan capabilities string or from a WifiConfiguration. getSecurity is the classifier behind
 * isNetworkSecured, isNetworkOpen and isNetworkOpenOrEAP.
 */
package com.torsarix.connectivity.android.wifi.api;

import android.net.wifi.WifiConfiguration;
import android.support.annotation.Nullable;

public class WifiUtils {

    /**
     * Derived from a WifiConfiguration by getSecurity, whereas CAPABILITY is matched against scan
     * capability text.
     */
    public enum SECURITY {
        PSK, WEP, EAP, NONE
    }

    public enum CAPABILITY {
        WEP("WEP"),
        PSK("PSK"),
        EAP("EAP"),
        NONE("NONE");

        private final String value;

        CAPABILITY(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static boolean isValidBssid(@Nullable String bssid) {
        // Null, empty and the all-zero address are all rejected.
        return !(bssid == null || bssid.isEmpty() || bssid.equals("00:00:00:00:00:00"));
    }

    @Nullable
    public static String convertSsidToAndroidSsid(@Nullable String ssid) {
        if (ssid == null) {
            return null;
        }

        // The length check stops a lone quote from counting as already quoted, so "\"" becomes
        // three quote characters.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid;
        }

        // Unquoted input is wrapped, so Home becomes "\"Home\"".
        return "\"" + ssid + "\"";
    }

    @Nullable
    public static String convertAndroidSsidToSsid(@Nullable String androidSsid) {
        if (androidSsid == null) {
            return null;
        }

        // Requiring length above 1 avoids substring(1, 0) on a lone quote, which would throw;
        // "\"Cafe\"" becomes Cafe.
        if (androidSsid.length() > 1 && androidSsid.startsWith("\"") && androidSsid.endsWith("\"")) {
            return androidSsid.substring(1, androidSsid.length() - 1);
        }

        return androidSsid;
    }

    public static CAPABILITY getCapability(String capabilities) {
        if (capabilities == null) {
            return CAPABILITY.NONE;
        }

        // Case-sensitive substring match in declaration order WEP, PSK, EAP, NONE, with the first
        // hit winning: "[WPA2-PSK-CCMP][ESS]" gives PSK, and text containing both WEP and PSK
        // gives WEP.
        for (CAPABILITY capability : CAPABILITY.values()) {
            if (capabilities.contains(capability.getValue())) {
                return capability;
            }
        }

        return CAPABILITY.NONE;
    }

    public static boolean isNetworkOpen(WifiConfiguration wifiConfiguration) {
        return !isNetworkSecured(wifiConfiguration);
    }

    public static boolean isNetworkSecured(WifiConfiguration wifiConfiguration) {
        SECURITY security = getSecurity(wifiConfiguration);
        switch (security) {
            case PSK:
            case WEP:
            case EAP:
                return true;
            case NONE:
            default:
                return false;
        }
    }

    /**
     * Only PSK and WEP count as false; EAP is grouped with open networks.
     */
    public static boolean isNetworkOpenOrEAP(WifiConfiguration wifiConfiguration) {
        SECURITY security = getSecurity(wifiConfiguration);
        switch (security) {
            case PSK:
            case WEP:
                return false;
            case EAP:
            case NONE:
            default:
                return true;
        }
    }

    public static SECURITY getSecurity(WifiConfiguration wifiConfiguration) {
        if (wifiConfiguration == null || wifiConfiguration.allowedKeyManagement == null) {
            return SECURITY.NONE;
        }
        // PSK is checked first, so a configuration with both the PSK and EAP bits set reports PSK.
        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return SECURITY.PSK;
        }
        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY.EAP;
        }
        // WEP is inferred only from a non-null first WEP key once neither a PSK nor an EAP
        // key-management bit is set.
        return (wifiConfiguration.wepKeys != null && wifiConfiguration.wepKeys.length > 0 && wifiConfiguration.wepKeys[0] != null)
                ? SECURITY.WEP
                : SECURITY.NONE;
    }
}
