package com.torsarix.wifi;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.wifi.notification.FONNotificationManager;

/**
 * The hotspot connection status, kept on the device so that every screen, service and process sees
 * the same: the state, the last login error with the network it happened on, whether a hotspot is
 * in reach and whether the user has paused the service.
 */
public class FONStatus {

    public static final int DISCONNECTED = 0;
    /** On a Wi-Fi network that is not a hotspot. */
    public static final int CONNECTED_WIFI = 1;
    /** On a hotspot, not logged in yet. */
    public static final int CONNECTED_FON = 3;
    public static final int LOGGED_IN = 4;
    /** On a hotspot that refused the login for lack of credit. */
    public static final int NOT_ENOUGH_CREDIT = 8;

    private static final String FILE_NAME = "FONStatus";
    private static final String STATUS = "status";
    private static final String SSID = "ssid";
    private static final String BSSID = "bssid";
    private static final String ERROR = "error";
    private static final String FAILED_SSID = "failedSSID";
    private static final String FAILED_BSSID = "failedBSSID";
    private static final String PAUSED = "paused";
    private static final String AVAILABLE = "available";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static int getStatus(Context context) {
        return getPreferences(context).getInt(STATUS, DISCONNECTED);
    }

    public static void connectToWifi(Context context, String ssid, String bssid) {
        getPreferences(context).edit().putInt(STATUS, CONNECTED_WIFI).putString(SSID, ssid).putString(BSSID, bssid).commit();
    }

    public static void connectToFon(Context context, String ssid, String bssid) {
        getPreferences(context).edit().putInt(STATUS, CONNECTED_FON).putString(SSID, ssid).putString(BSSID, bssid).commit();
    }

    public static void logIn(Context context, String ssid) {
        getPreferences(context).edit().putInt(STATUS, LOGGED_IN).putString(SSID, ssid).commit();
        removeError(context);
        FONNotificationManager.notifyFONLoggedIn(context, ssid);
    }

    public static void disconnected(Context context) {
        getPreferences(context).edit().putInt(STATUS, DISCONNECTED).remove(SSID).remove(BSSID).commit();
        FONNotificationManager.clearStatusNotification(context);
    }

    public static void errorFONNotEnoughCredit(Context context, String ssid) {
        getPreferences(context).edit().putInt(STATUS, NOT_ENOUGH_CREDIT).commit();
        setError(context, ConnectionManager.WISPR_NOT_ENOUGH_CREDIT, ssid, null);
    }

    public static void errorFONInvalidUserOrPassword(Context context, String ssid) {
        setError(context, ConnectionManager.WISPR_BAD_CREDENTIALS, ssid, null);
        FONNotificationManager.notifyFONInvalidCredentials(context);
    }

    public static void errorFONMissingCredentials(Context context, String ssid) {
        setError(context, ConnectionManager.WISPR_NOT_CREDENTIALS, ssid, null);
        FONNotificationManager.notifyFONInvalidCredentials(context);
    }

    /**
     * Keeps a login error and tells the user, who may leave that network alone for a while.
     */
    public static void error(Context context, int error, String ssid, String bssid) {
        setError(context, error, ssid, bssid);
        FONNotificationManager.notifyFONError(context, error, ssid, bssid);
    }

    private static void setError(Context context, int error, String ssid, String bssid) {
        getPreferences(context).edit().putInt(ERROR, error).putString(FAILED_SSID, ssid).putString(FAILED_BSSID, bssid).commit();
    }

    /**
     * @return the last login error code; 0 when there is none.
     */
    public static int getError(Context context) {
        return getPreferences(context).getInt(ERROR, 0);
    }

    public static String getFailedSSID(Context context) {
        return getPreferences(context).getString(FAILED_SSID, null);
    }

    public static String getFailedBSSID(Context context) {
        return getPreferences(context).getString(FAILED_BSSID, null);
    }

    public static void removeError(Context context) {
        getPreferences(context).edit().remove(ERROR).remove(FAILED_SSID).remove(FAILED_BSSID).commit();
    }

    /**
     * Stops the automatic connection to hotspots until the status is reset.
     */
    public static void pause(Context context) {
        getPreferences(context).edit().putBoolean(PAUSED, true).commit();
    }

    public static boolean isPaused(Context context) {
        return getPreferences(context).getBoolean(PAUSED, false);
    }

    public static void setFONAvailable(Context context, boolean available) {
        getPreferences(context).edit().putBoolean(AVAILABLE, available).commit();
    }

    public static boolean isFonAvailable(Context context) {
        return getPreferences(context).getBoolean(AVAILABLE, false);
    }

    /**
     * Tells the user that a hotspot is in reach.
     */
    public static void fonAvailable(Context context) {
        FONNotificationManager.notifyFONAvailable(context);
    }

    /**
     * Back to the start: disconnected, no error, not paused, no hotspot known to be in reach.
     */
    public static void reset(Context context) {
        getPreferences(context).edit().clear().commit();
        FONNotificationManager.clearNotifications(context);
    }
}
