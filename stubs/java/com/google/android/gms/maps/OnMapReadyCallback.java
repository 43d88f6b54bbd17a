/* STAND-IN for the Google Maps API (Play services, served by no registry): the map-ready callback. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
