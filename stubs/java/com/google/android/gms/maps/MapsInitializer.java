/* STAND-IN for the Google Maps API (Play services, served by no registry): nothing to initialise here. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
