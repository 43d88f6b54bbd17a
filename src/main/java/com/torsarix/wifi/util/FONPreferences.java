package com.torsarix.wifi.util;

import android.content.Context;
import android.text.TextUtils;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.wifi.R;

/**
 * The user's settings. The credentials are the library's stored ones, the ones the hotspot login
 * uses and clears.
 */
public class FONPreferences {

    /** The country used until the user's position has given one. */
    private static final String DEFAULT_COUNTRY = "ES";

    private static String geolocatedCountry = DEFAULT_COUNTRY;

    /**
     * @return the auto-connect setting of the settings screen; on by default.
     */
    public static boolean isAutoConnectEnabled(Context context) {
        return Utils.getBooleanPreference(context, R.string.pref_auto_connect, true);
    }

    public static String getUsername(Context context) {
        return getConfiguration(context).getUsername();
    }

    public static String getPassword(Context context) {
        return getConfiguration(context).getPassword();
    }

    /**
     * @return true when both a username and a password are stored.
     */
    public static boolean areCredentialsConfigured(Context context) {
        CMConfiguration configuration = getConfiguration(context);
        return !TextUtils.isEmpty(configuration.getUsername()) && !TextUtils.isEmpty(configuration.getPassword());
    }

    /**
     * @return the country code of the user's position, never null.
     */
    public static String getGeolocatedCountry() {
        return geolocatedCountry;
    }

    public static void setGeolocatedCountry(String country) {
        geolocatedCountry = country == null ? DEFAULT_COUNTRY : country;
    }

    private static CMConfiguration getConfiguration(Context context) {
        return CoreLibrary.sharedInstance().loadConfiguration(context);
    }
}
