package com.torsarix.util.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Answers whether the app holds the runtime permissions its Wi-Fi work needs.
 */
public class PermissionsManagerImpl {

    private final Context context;

    public PermissionsManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * @return true when coarse or fine location is granted; either lets the app read scan results.
     */
    public boolean someLocationGranted() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
