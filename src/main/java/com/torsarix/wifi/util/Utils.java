package com.torsarix.wifi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Preferences, kept in the app's default preferences so that the settings screen and the code read
 * the same values, and small formatting helpers.
 */
public class Utils {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * @param keyResId the string resource that holds the key
     */
    public static boolean getBooleanPreference(Context context, int keyResId, boolean defaultValue) {
        return getBooleanPreference(context, context.getString(keyResId), defaultValue);
    }

    public static void savePreference(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void savePreference(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static long getLongPreference(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static void setLongPreference(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static void removePreference(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }

    /**
     * @return the value of the app's string resource with that name, or null when there is none.
     */
    public static String getKey(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    /**
     * @return bytes in the largest unit that keeps the number at 1 or more, e.g. 1536 gives "1.50 KB".
     */
    public static String parseBytesToReadableValue(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    /**
     * @return the number for the meters or kilometres text: whole meters below 1000 m, e.g. "350",
     * else kilometres with one decimal, e.g. "1.2".
     */
    public static String getDistance(float meters) {
        return meters < 1000 ? String.valueOf(Math.round(meters)) : String.format(Locale.US, "%.1f", meters / 1000);
    }

    /**
     * @return the angle in degrees from 0 up to 360, e.g. -pi/2 gives 270.
     */
    public static float toPositiveDegrees(float radians) {
        float degrees = (float) Math.toDegrees(radians);
        return degrees < 0 ? degrees + 360 : degrees;
    }
}
