/* STAND-IN for the Google Maps API (Play services, served by no registry): a marker image, by resource id. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
