/*
 * STAND-IN for the Google Maps API (Play services, served by no registry): maps points of the screen to
 * places and back, Web Mercator from the camera: 256 dp of world width at zoom 0, doubling with each zoom
 * level, the camera target at the centre of the map's view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final double mWorld;
    private final double mCentreX;
    private final double mCentreY;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height, float density) {
        mWorld = 256 * density * Math.pow(2, camera.zoom);
        mWidth = width;
        mHeight = height;
        mCentreX = x(camera.target.longitude);
        mCentreY = y(camera.target.latitude);
    }

    private double x(double longitude) {
        return (longitude + 180) / 360 * mWorld;
    }

    private double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mWorld;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) - mCentreX + mWidth / 2.0),
                (int) Math.round(y(location.latitude) - mCentreY + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double worldX = mCentreX + point.x - mWidth / 2.0;
        double worldY = mCentreY + point.y - mHeight / 2.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / mWorld))));
        return new LatLng(latitude, worldX / mWorld * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(new Point(0, mHeight)), fromScreenLocation(new Point(mWidth, mHeight)),
                fromScreenLocation(new Point(0, 0)), fromScreenLocation(new Point(mWidth, 0)));
    }
}
