/*
 * Holds four coordinates, a latitude and longitude pair for each of two corners named north-east
 * and south-west, fixed once by the constructor and only read afterward through getters.
 */
package com.torsarix.cm.lib.core.beans;

public class HotspotArea {

    private final double mNeLatitude;

    private final double mNeLongitude;

    private final double mSwLatitude;

    private final double mSwLongitude;

    /**
     * Argument order is north-east latitude, north-east longitude, then the south-west pair;
     * swapping them still compiles but describes a different area.
     */
    public HotspotArea(double mNeLatitude, double mNeLongitude, double mSwLatitude, double mSwLongitude) {
        this.mNeLatitude = mNeLatitude;
        this.mNeLongitude = mNeLongitude;
        this.mSwLatitude = mSwLatitude;
        this.mSwLongitude = mSwLongitude;
    }

    public double getNeLatitude() {
        return mNeLatitude;
    }

    public double getNeLongitude() {
        return mNeLongitude;
    }

    public double getSwLatitude() {
        return mSwLatitude;
    }

    public double getSwLongitude() {
        return mSwLongitude;
    }
}
