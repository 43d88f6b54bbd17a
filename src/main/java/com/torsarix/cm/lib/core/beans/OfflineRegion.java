/*
 * Holds an id, a display name and a hotspot count for a region, all set once by the constructor
 * and exposed only through getters.
 */
package com.torsarix.cm.lib.core.beans;

public class OfflineRegion {
    private String mId;

    private String mName;

    private long mNumHotspots;

    public OfflineRegion(String id, String name, long numHotspots) {
        mId = id;
        mName = name;
        mNumHotspots = numHotspots;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public long getNumHotspots() {
        return mNumHotspots;
    }
}
