package com.torsarix.wifi.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

import com.torsarix.util.permissions.PermissionsManagerImpl;

import java.io.IOException;
import java.util.List;

/**
 * The user's location for the map and compass screens: listens to the enabled location providers,
 * keeps the best location heard, moves the map to it while following is on, and turns places into
 * addresses through Android's Geocoder.
 */
public class MapManager {

    /** The zoom the map takes when it first centres on the user: streets, well inside the hotspot query limit. */
    private static final float START_ZOOM = 15;
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private static MapManager instance;

    public interface ShowGpsAlertListener {
        void showGpsDialog();
    }

    private Location currentBestLocation;
    private boolean updateLocation = true;
    private boolean centrePending;
    private FonSpotsMap fonMap;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    protected MapManager() {
    }

    public static synchronized MapManager getInstance() {
        if (instance == null) {
            instance = new MapManager();
        }
        return instance;
    }

    /**
     * Starts listening to every enabled provider, with the last location each one knows as a first
     * guess. Without a location permission nothing starts. centre moves the map (when one is given)
     * to the user at street zoom, now or with the first location heard; later locations move it only
     * while following is on. The button is not used.
     */
    @SuppressLint("MissingPermission")
    public void startLocation(Activity activity, ShowGpsAlertListener listener, LocationManager locationManager,
                              Button button, FonSpotsMap fonMap, boolean centre) {
        if (!new PermissionsManagerImpl(activity).someLocationGranted()) {
            return;
        }
        this.fonMap = fonMap;
        centrePending |= centre;
        locationManager.removeUpdates(locationListener);
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                onLocation(last);
            }
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, locationListener);
        }
        if (listener != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            listener.showGpsDialog();
        }
    }

    private void onLocation(Location location) {
        if (currentBestLocation == null || location.getTime() >= currentBestLocation.getTime()
                || location.getAccuracy() < currentBestLocation.getAccuracy()) {
            currentBestLocation = location;
        }
        if (fonMap != null && (centrePending || updateLocation)) {
            fonMap.moveCamera(currentBestLocation, centrePending ? START_ZOOM : null);
            centrePending = false;
        }
    }

    public void onStop(LocationManager locationManager) {
        locationManager.removeUpdates(locationListener);
    }

    /** Location starts again from the caller, which checks the permissions itself; nothing is kept here. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public boolean isFineLocationGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void setUpdateLocation(boolean updateLocation) {
        this.updateLocation = updateLocation;
    }

    public boolean isUpdateLocation() {
        return updateLocation;
    }

    public Location getCurrentBestLocation() {
        return currentBestLocation;
    }

    /** @return the first address line of the place, or null when the Geocoder knows none. */
    public static String getAddress(Context context, double latitude, double longitude) {
        Address address = getFullAddress(context, latitude, longitude);
        return address == null || address.getMaxAddressLineIndex() < 0 ? null : address.getAddressLine(0);
    }

    /** @return the Geocoder's address of the place, or null when there is no Geocoder, no answer or no address. */
    public static Address getFullAddress(Context context, double latitude, double longitude) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            return null;
        }
    }
}
