package com.torsarix.cm.lib.core.managers;

import android.content.Context;

import com.torsarix.cm.lib.core.beans.HotspotArea;
import com.torsarix.cm.lib.core.exceptions.MapException;

import java.util.List;

/**
 * Basic {@link MapManager} that retrieves hotspots through the {@link InternetFetcher}.
 */
public class DefaultMapManager extends MapManager {

    private static final String TAG = DefaultMapManager.class.getCanonicalName();

    /**
     * Constructor of {@link com.torsarix.cm.lib.core.managers.DefaultMapManager}.
     *
     * Instantiates a basic {@link MapManager} for the given context.
     *
     * @param context the context to be used to create the map manager.
     */
    public DefaultMapManager(Context context) {
        // Sets the same two fields that the CartoDB manager sets in initialize.
        this.mHotspotsDB = new HotspotsDB(context);
        this.mInternetFetcher = new InternetFetcher();
    }

    /**
     * Retrieve hotspots for a given area
     * @param mapArea the area to retrieve hotspots for
     * @param callback the callback receiving the hotspots
     */
    @Override
    public void getHotspots(HotspotArea mapArea, HotspotsForRegionDownloadCallback callback) {
        // The area is passed on with no size check, so no MapException is raised here.
        mInternetFetcher.getHotspotsForRegion(mapArea, callback);
    }

    @Override
    public void getPremiumHotspots(HotspotArea bBox, List<String> networks, HotspotsForRegionDownloadCallback callback) throws MapException {

    }

}
