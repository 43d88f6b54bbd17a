/*
 * Provides hotspot lookups around map locations and stores downloaded hotspot areas for offline
 * use. Subclasses implement getHotspots and getPremiumHotspots, and the collaborators are set
 * through the protected setters; the offline methods read mHotspotsDB, so it must be set before
 * they run. Online nearest-hotspot requests turn a location into a bounding box via
 * getDestination, fetch through getHotspots, optionally filter by business type and pick the
 * closest entry. Offline requests read stored regions and hotspots from database cursors instead.
 * Results arrive through the nested callback interfaces.
 */
package com.torsarix.cm.lib.core.managers;

import android.database.Cursor;
import android.location.Location;

import com.cartodb.CartoDBClientIF;
import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.beans.HotspotArea;
import com.torsarix.cm.lib.core.beans.OfflineRegion;
import com.torsarix.cm.lib.core.exceptions.MapException;
import com.torsarix.cm.lib.core.utils.DLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for fetching hotspots for map areas and managing
 * hotspot regions stored offline.
 */
abstract public class MapManager {

	public static final String PARTNER = "Partner";
	public static final String PARTNER_PREMIUM = "Partner Premium";
	public static final String MERCHANT = "Merchant";
	public static final String RESIDENTIAL = "Residential";
	
	private static final String TAG = MapManager.class.getCanonicalName();

    protected InternetFetcher mInternetFetcher;

    protected CartoDBClientIF mCartoDBClient;
    
    /**
     * Backs every offline operation here: saving, reading, deleting and listing regions, and
     * checking names.
     */
    protected HotspotsDB mHotspotsDB;

    /**
     * Implementations report through the callback. saveOfflineHotspots treats a null list as an
     * error and an empty one as an area without hotspots, and the business-type filter passes null
     * through unchanged.
     */
    abstract public void getHotspots(HotspotArea hotspotArea, HotspotsForRegionDownloadCallback callback)
            throws MapException;

    abstract public void getPremiumHotspots(HotspotArea hotspotArea, List<String> businessTypes,
            HotspotsForRegionDownloadCallback callback) throws MapException;

    
    protected void setInternetFetcher(InternetFetcher internetFetcher) {

        this.mInternetFetcher = internetFetcher;
    }

    protected void setHotspotsDB(HotspotsDB hotspotsDB) {

        this.mHotspotsDB = hotspotsDB;
    }

    protected void setCartoDBClient(CartoDBClientIF cartoDBClient){
        this.mCartoDBClient = cartoDBClient;
    }

    public interface NearestHotspotCallback {

        /**
         * success is false and nearestHotspot is null when no hotspot was found.
         */
        public void onNearestHotspotObtained(boolean success, Hotspot nearestHotspot);
    }

    public interface HotspotsForRegionDownloadCallback {

        public void onHotspotsForRegionDownloaded(List<Hotspot> hotspots);
    }

    public interface HotspotsForRegionSavedCallback {

        public void onHotspotsForRegionSaved(OfflineSaveResult result);
    }

    /**
     * The search box has corners 0.5 km from the location (see getHotspotsInsideCircle), so only
     * hotspots within that distance can come back. A null businessTypes means no filtering, and
     * the callback runs only when getHotspots delivers its result.
     */
    public void getNearestHotspot(final Location location, List<Integer> businessTypes,
            final NearestHotspotCallback callback) throws MapException {

        //Fetch the hotspots within 0.5 km around the location and pick the closest one.
        getHotspotsInsideCircle(location, 0.5, businessTypes, new HotspotsForRegionDownloadCallback() {

            @Override
            public void onHotspotsForRegionDownloaded(List<Hotspot> hotspots) {

                // Delegates to the static helper, which also reports false when the download gave
                // null.
                getNearestHotspot(hotspots, location, callback);
            }
        });
    }

    /**
     * Runs the nearest search separately for each stored region and calls the callback once per
     * region. It may therefore fire several times, or never when no regions are stored, and the
     * location plays no part in choosing a region.
     */
    public void getNearestOfflineHotspot(Location location, final NearestHotspotCallback callback)
            throws MapException {
    	
        for (OfflineRegion region : getOfflineRegions()) {

            try {

                List<Hotspot> hotspots = getOfflineHotspots(region.getName());
                // getOfflineHotspots returns null for a region with no rows; that case is treated
                // as an empty list, so the callback reports false.
                if (hotspots == null) hotspots = new ArrayList<Hotspot>();
                Hotspot nearestHotspot = null;

                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // -1 marks that no distance has been seen yet; real distances are never negative,
                // so the first hotspot always replaces it.
                float minDistance = -1;
                float[] results = new float[1];

                for (Hotspot hotspot : hotspots) {

                    Location.distanceBetween(latitude, longitude, hotspot.getLatitude(), hotspot.getLongitude(), results);

                    float distance = results[0];
                    if (minDistance == -1 || distance < minDistance) {

                        minDistance = distance;
                        nearestHotspot = hotspot;
                    }
                }


                if (nearestHotspot != null) {

                    nearestHotspot.setDistance(minDistance);
                    callback.onNearestHotspotObtained(true, nearestHotspot);
                }
                else {

                    callback.onNearestHotspotObtained(false, null);
                }

            } catch (MapException mapException) {
                // A failing region is logged and skipped; the loop goes on with the next region,
                // and no callback is made for the failed one.
                DLog.e("Exception", "Exception", mapException);
            }
        }
    }

    /**
     * 
     * @param finalAreaName - The name under which the hotspots are stored.
     * @param hotspotArea - The hotspot area to save offline.
     * @param finalCallback - The callback to call after saving is performed. It returns an
     *                   OfflineSaveResult to let know about the success or error of saving.
     * @throws MapException
     */
    public void saveOfflineHotspots(final String finalAreaName, HotspotArea hotspotArea,
            final HotspotsForRegionSavedCallback finalCallback) throws MapException {

        // The save happens inside the download callback, so finalCallback runs only after
        // getHotspots reports; finalAreaName is captured for that later call.
        getHotspots(hotspotArea, new HotspotsForRegionDownloadCallback() {

            @Override
            public void onHotspotsForRegionDownloaded(List<Hotspot> hotspots) {

                // Nothing is written to the database for a failed (null) or empty download.
                if (hotspots == null) {

                    finalCallback.onHotspotsForRegionSaved(OfflineSaveResult.OFFLINE_SAVE_RESULT_ERROR);
                    return;
                }
                if (hotspots.size() == 0) {

                    Logger.logDebug(TAG, "The area couldn't be saved because there are no hotspots in it.");
                    finalCallback.onHotspotsForRegionSaved(OfflineSaveResult.OFFLINE_SAVE_RESULT_AREA_WITHOUT_HOTSPOTS);
                    return;
                }

                boolean inserted = mHotspotsDB.insertSpots(finalAreaName, hotspots);
                if (!inserted) {

                    Logger.logDebug(TAG, "There was a problem trying to add hotspots to the DB.");
                    finalCallback.onHotspotsForRegionSaved(OfflineSaveResult.OFFLINE_SAVE_RESULT_ERROR);
                    return;
                }

                finalCallback.onHotspotsForRegionSaved(OfflineSaveResult.OFFLINE_SAVE_RESULT_SUCCESS);
            }
        });
    }

    /**
     * Returns null, not an empty list, when the cursor is null or has no rows, so callers must
     * check for null. Columns are read by position: 0 id, 1 longitude, 2 latitude, 3 tid, 4 bid, 5
     * address. The numeric values are stored as text and parsed, so a non-numeric value throws
     * NumberFormatException.
     */
    public List<Hotspot> getOfflineHotspots(String areaName) throws MapException {

        Cursor hotspotCursor = mHotspotsDB.getHotspotsForRegion(areaName);

        if (hotspotCursor == null) return null;

        List<Hotspot> hotspotsList = null;

        if (hotspotCursor.moveToFirst()) {
            hotspotsList = new ArrayList<Hotspot>();
            do {

            	String idStr = hotspotCursor.getString(0);
                // Longitude comes before latitude in the column order, while the Hotspot
                // constructor below takes latitude first.
                double longitude = Double.parseDouble(hotspotCursor.getString(1));
                double latitude = Double.parseDouble(hotspotCursor.getString(2));
                int tid = Integer.parseInt(hotspotCursor.getString(3));
                int bid = Integer.parseInt(hotspotCursor.getString(4));

                Hotspot hotspot = new Hotspot(latitude, longitude);
                hotspot.setTid(tid);
                hotspot.setBid(bid);
                hotspot.setAddress(hotspotCursor.getString(5));
                hotspot.setID(idStr);
                
                hotspotsList.add(hotspot);
            } while (hotspotCursor.moveToNext());
        }
        // The cursor is closed on both the empty and the non-empty path once reading ends.
        hotspotCursor.close();

        return hotspotsList;
    }

    /**
     * A false result from deleteRegion becomes a MapException, so callers see a failed delete only
     * as an exception.
     */
    public void deleteOfflineHotspots(String areaName) throws MapException {

        boolean deleted = mHotspotsDB.deleteRegion(areaName);
        if (!deleted) {

            throw new MapException("Error while trying to remove an offline region.");
        }

        return;
    }

    /**
     * Columns are read as id, name, number of hotspots. An empty list means no regions are stored.
     */
    public List<OfflineRegion> getOfflineRegions() {

        List<OfflineRegion> offlineRegionsList = new ArrayList<OfflineRegion>();

        // Assumes getRegions returns a cursor and never null; unlike getOfflineHotspots, there is
        // no null check here.
        Cursor locationsCursor = mHotspotsDB.getRegions();
        if (locationsCursor.moveToFirst()) {
            do {
                String id = locationsCursor.getString(0);
                String name = locationsCursor.getString(1);
                long numHotspots = locationsCursor.getLong(2);

                OfflineRegion offlineRegion = new OfflineRegion(id, name, numHotspots);
                offlineRegionsList.add(offlineRegion);
            } while (locationsCursor.moveToNext());
        }
        locationsCursor.close();
        return offlineRegionsList;
    }

    /**
     * Null and empty names short-circuit to false, so the database is consulted only for non-empty
     * names.
     */
    public boolean existsAreaName(String areaName) {

        if (areaName == null || areaName.length() == 0) return false;
        return mHotspotsDB.existsLocation(areaName);
    }

    /**
     * The callback gets false and null when hotspots is null or empty. Otherwise it gets true and the
     * chosen hotspot, whose distance in metres is set first.
     */
    protected static void getNearestHotspot(List<Hotspot> hotspots, Location location,
            NearestHotspotCallback callback) {

        Hotspot nearestHotspot = null;

        //Obtain the nearest hotspot.
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        float minDistance = -1;
        float[] results = new float[1];
        if (hotspots == null) hotspots = new ArrayList<Hotspot>();

        // Linear scan that keeps the smallest distance; the strict less-than keeps the earlier
        // hotspot on ties. Example: distances of 120, 80 and 80 metres pick the second hotspot,
        // with distance 80.
        for (Hotspot hotspot : hotspots) {
            Location.distanceBetween(latitude, longitude, hotspot.getLatitude(), hotspot.getLongitude(), results);

            float distance = results[0];
            if (minDistance == -1 || distance < minDistance) {

                minDistance = distance;
                nearestHotspot = hotspot;
            }
        }

        if (nearestHotspot != null) {

            nearestHotspot.setDistance(minDistance);

            callback.onNearestHotspotObtained(true, nearestHotspot);
        }
        else {

            callback.onNearestHotspotObtained(false, null);
        }
    }

    /**
     * radius is in kilometres, matching the 6371 km Earth radius in getDestination. The box
     * corners are the points radius away at bearings 45 and 225, passed as north-east then
     * south-west, so the box fits inside the circle rather than covering it. For radius 0.5, each
     * corner lies about 0.354 km north and east (or south and west) of the centre, which gives a
     * square about 0.707 km on a side.
     */
    protected void getHotspotsInsideCircle(Location location, double radius, final List<Integer> businessTypes,
            final HotspotsForRegionDownloadCallback callback) throws MapException {

        Location located45 = getDestination(location, 45, radius);
        Location located225 = getDestination(location, 225, radius);

        HotspotArea hotspotArea = new HotspotArea(located45.getLatitude(), located45.getLongitude(),
                located225.getLatitude(), located225.getLongitude());

        // With a null businessTypes, the caller's callback is passed on as is; otherwise a wrapper
        // filters the list first, and a null list still reaches the callback unchanged.
        getHotspots(hotspotArea, businessTypes == null ? callback : new HotspotsForRegionDownloadCallback() {

            @Override
            public void onHotspotsForRegionDownloaded(List<Hotspot> hotspots) {

                // Passes on only the hotspots whose business type (bid) is listed.
                if (hotspots != null) {
                    List<Hotspot> ofTypes = new ArrayList<Hotspot>();
                    for (Hotspot hotspot : hotspots) {
                        if (businessTypes.contains(hotspot.getBid())) ofTypes.add(hotspot);
                    }
                    hotspots = ofTypes;
                }
                callback.onHotspotsForRegionDownloaded(hotspots);
            }
        });
    }

    /**
     * Computes a great-circle destination on a sphere: it moves radius km from location along a
     * bearing in degrees, measured clockwise from north. The angular distance is radius/6371,
     * about 0.0000785 rad for 0.5 km. Latitude comes from the spherical law of cosines and the
     * longitude offset from atan2. The result is a new Location carrying the computed coordinates.
     */
    private Location getDestination(Location location, double bearing, double radius) {

        final double EARTH_RADIUS = 6371;
        double kAngularDistance = radius/EARTH_RADIUS;
        double radiansBearing = toRad(bearing);
        double fromLatitude = toRad(location.getLatitude());
        double fromLongitude = toRad(location.getLongitude());
        double longitude = 0, latitude = 0;

        latitude = Math.asin(Math.sin(fromLatitude)*Math.cos(kAngularDistance) +
                Math.cos(fromLatitude)*Math.sin(kAngularDistance)*Math.cos(radiansBearing));

        double a = Math.sin(radiansBearing) * Math.sin(kAngularDistance) * Math.cos(fromLatitude);
        double b = Math.cos(kAngularDistance) - Math.sin(fromLatitude)*Math.sin(latitude);
        longitude = fromLongitude + Math.atan2(a, b);

        Location located = new Location("provider");
        located.setLatitude(toDeg(latitude));
        located.setLongitude(toDeg(longitude));

        return located;
    }

    /**
     * Degree and radian conversions used by getDestination; 180 degrees maps to π radians.
     */
    private double toDeg(double rad) {

        return rad*180/Math.PI;
    }

    private double toRad(double deg) {

        return deg*Math.PI/180;
    }
}
