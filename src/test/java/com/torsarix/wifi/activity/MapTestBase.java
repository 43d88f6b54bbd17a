package com.torsarix.wifi.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.TextView;

import com.torsarix.wifi.AppTest;
import com.torsarix.wifi.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * The map screens against a fresh stand-in server: location granted, the device at Puerta del Sol in
 * Madrid, among the stand-in's hotspots, and a Geocoder that knows the place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapTestBase.DeviceGeocoder.class)
public abstract class MapTestBase extends AppTest {

    /** The device's geocoder: every place is in Madrid, on a street named by its position. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Street " + latitude + "," + longitude);
            address.setLocality("Madrid");
            return Collections.singletonList(address);
        }
    }

    static final double LAT = 40.4168;
    static final double LON = -3.7038;

    protected LocationManager locationManager;

    @Before
    public void placeDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        moveTo(LAT, LON);
    }

    void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    /** @return the map screen once the hotspots around the device have loaded. */
    MapActivity openMap() throws Exception {
        final MapActivity activity = Robolectric.buildActivity(com.syvezo.fon.MapActivity.class).setup().get();
        await(() -> text(activity, R.id.map_download_text2).length() > 0);
        return activity;
    }

    /** @return a latch that another task of the app waits on, holding the background queue until it is counted down. */
    static CountDownLatch holdBackgroundQueue() {
        final CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return busy;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
