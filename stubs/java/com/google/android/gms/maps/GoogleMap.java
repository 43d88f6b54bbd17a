/*
 * STAND-IN for the Google Maps API (Play services, served by no registry; a map renderer is not rebuilt
 * here). It keeps the camera, the markers and the listeners: moving the camera fires the camera-change
 * listener, a tap on the map's view near a marker fires the marker-click listener, and the my-location
 * layer answers the device's last known location. The view shows a plain background, no tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final View mView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean mMyLocationEnabled;
    private OnCameraChangeListener mCameraListener;
    private OnMarkerClickListener mMarkerListener;

    GoogleMap(Context context) {
        mView = new View(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tap(event.getX(), event.getY());
                }
                return true;
            }
        };
        mView.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
    }

    private void tap(float x, float y) {
        float reach = 24 * mView.getResources().getDisplayMetrics().density;
        Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0 && mMarkerListener != null; i--) {
            Point point = projection.toScreenLocation(mMarkers.get(i).getPosition());
            if (Math.hypot(point.x - x, point.y - y) <= reach) {
                mMarkerListener.onMarkerClick(mMarkers.get(i));
                return;
            }
        }
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void animateCamera(CameraUpdate update) {
        mCamera = new CameraPosition(update.mTarget, update.mZoom == null ? mCamera.zoom : update.mZoom);
        if (mCameraListener != null) {
            mCameraListener.onCameraChange(mCamera);
        }
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), mView.getResources().getDisplayMetrics().density);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, mMarkers);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /** @return the newest location the device knows, or null while the layer is off or none is known. */
    @SuppressWarnings("MissingPermission")
    public Location getMyLocation() {
        Location best = null;
        if (mMyLocationEnabled) {
            LocationManager manager = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        }
        return best;
    }
}
