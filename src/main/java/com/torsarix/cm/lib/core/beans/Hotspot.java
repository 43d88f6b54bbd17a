package com.torsarix.cm.lib.core.beans;

/**
 * A hotspot on the map: its position, network (tid) and business type (bid) codes, its ID, its
 * address and, once measured, its distance in metres from the user.
 */
public class Hotspot {

    private double mLatitude;

    private double mLongitude;

    private int mTid;

    private int mBid;

    private String mID;

    private String mAddress;

    private float mDistance;

    public Hotspot(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getTid() {
        return mTid;
    }

    public void setTid(int tid) {
        mTid = tid;
    }

    public int getBid() {
        return mBid;
    }

    public void setBid(int bid) {
        mBid = bid;
    }

    public String getID() {
        return mID;
    }

    public void setID(String id) {
        mID = id;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setDistance(float distance) {
        mDistance = distance;
    }
}
