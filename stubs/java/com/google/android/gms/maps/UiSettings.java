/* STAND-IN for the Google Maps API (Play services, served by no registry): the map's gesture switch. */
package com.google.android.gms.maps;

public final class UiSettings {

    boolean mGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        mGesturesEnabled = enabled;
    }
}
