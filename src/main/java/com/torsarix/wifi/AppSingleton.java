package com.torsarix.wifi;

import java.util.HashSet;
import java.util.Set;

/**
 * State of the app's process: the access points (BSSIDs) where the hotspot login failed. They are
 * locked: auto-connect leaves them alone until a login there succeeds or the user changes the
 * credentials.
 */
public class AppSingleton {

    private static AppSingleton instance;

    private final Set<String> failedBSSIDs = new HashSet<>();

    public static synchronized AppSingleton getInstance(FonApp application) {
        if (instance == null) {
            instance = new AppSingleton();
        }
        return instance;
    }

    public synchronized void setFailedBSSID(String bssid) {
        if (bssid != null) {
            failedBSSIDs.add(bssid);
        }
    }

    public synchronized void removeFailedBSSID(String bssid) {
        failedBSSIDs.remove(bssid);
    }

    public synchronized boolean isLockedBSSID(String bssid) {
        return failedBSSIDs.contains(bssid);
    }

    public synchronized void resetFailedBSSIDS() {
        failedBSSIDs.clear();
    }
}
