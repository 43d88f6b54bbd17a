/* STAND-IN for the Google Maps API (Play services, served by no registry): a marker on the map. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng mPosition;
    private final List<Marker> mMap;
    private BitmapDescriptor mIcon;

    /** Made by GoogleMap.addMarker, which hands its own marker list in. */
    public Marker(MarkerOptions options, List<Marker> map) {
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mMap = map;
        map.add(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void remove() {
        mMap.remove(this);
    }
}
