package com.torsarix.cm.lib.core.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cartodb.CartoDBClientIF;
import com.cartodb.CartoDBException;
import com.cartodb.impl.CartoDBClient;
import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.beans.HotspotArea;
import com.torsarix.cm.lib.core.beans.HotspotFactory;
import com.torsarix.cm.lib.core.exceptions.MapException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This CartoDBMapManager inherits from {@link MapManager} and it performs the retrieval of geographic Map information.
 * <p/>
 * This manager currently retrieves the physical coordinates of hotspots and their categories from CartoDB,
 * which is a web service for location-based applications that allows to store object coordinates and other information on the cloud.
 */
public class CartoDBMapManager extends MapManager {

    private static final String TAG = CartoDBMapManager.class.getCanonicalName();

    // the maximum size in latitude and longitude degrees for the area being requested
    private static final double MAX_LATITUDE_RANGE = 0.1;
    private static final double MAX_LONGITUDE_RANGE = 0.1;
    /**
     * The premium account and API version are fixed. Unlike the default client, neither
     * CoreLibrary settings nor setCartoDBClient change them.
     */
    private static final String PREMIUM_USER = "fonexternalmaps";
    private static final String PREMIUM_API_VERSION = "2";

    // default carto db user and API version
    private final String defaultUser = "stagingfonmaps";
    /**
     * Used only when CoreLibrary returns null for the user setting.
     */
    private final String defaultApiVersion = "1";

    // *********************************************************************************************
    // CartoDB queries
    // *********************************************************************************************
    private String hotspotsInAreaQuery = "SELECT external_id, ST_Y(the_geom) AS lat, ST_X(the_geom) AS lon, network_id, category_NAME, status, hotspots, metadata " +
            "FROM pois WHERE the_geom && ST_MakeEnvelope(%s) AND status = true AND category_name <> 'noFon'";
    /**
     * This query selects no external_id column and keeps only the 'noFon' category. The second %s
     * receives the joined network list.
     */
    private String premiumHotspotsInAreaQuery = "SELECT created_at, updated_at, ST_Y(the_geom) AS lat, ST_X(the_geom) AS lon, network_id" +
            ", category_name, status, hotspots, metadata " +
            "FROM pois WHERE the_geom && ST_MakeEnvelope(%s) AND status = true AND category_name = 'noFon' AND network_id in (%s)";
    /**
     * Both clients run this query through the task, so the category set comes from whichever
     * account the task queries.
     */
    protected String getCategoriesQuery = "SELECT DISTINCT category_name FROM pois";
    /**
     * Passed as the last argument of ST_MakeEnvelope, after the four corner values.
     */
    private final int srid = 4326;

    // Vodafone ES partner hotspots
    public static String PARTNER_VODAFONE_ES = "'VodESP:ES'";
    // Vodafone IT partner hotspots
    public static String PARTNER_VODAFONE_IT = "'VodITA:IT'";
    // KPN partner hotspots
    public static String PARTNER_KPN_NL = "'FonKPN:NL'";


    // CartoDB API Client that will allow querying CartdoDB's servers
    private CartoDBClientIF mCartoDBClient;
    private CartoDBClientIF mCartoDBClientPremium;

    /**
     * Constructor for the CartoDBMapManager with the given hotspots database.
     *
     * @param hotspotsDB the Hotspots data base.
     */
    public CartoDBMapManager(HotspotsDB hotspotsDB) {
        // Runs before mHotspotsDB is assigned, so the clients and fetcher must not depend on it.
        initialize();
        this.mHotspotsDB = hotspotsDB;
    }


    /**
     * Instantiates a {@link MapManager} for the given context.
     *
     * @param context the context to be used for the map manager creation.
     */
    public CartoDBMapManager(Context context) {
        initialize();
        mHotspotsDB = new HotspotsDB(context);
    }


    /**
     * This {@link MapManager} needs to communicate with remote servers and initialize a CartoDBClient.
     * <p/>
     * This method sets a default CartoDB API Client for this class
     * and assigns the instance of the InternetFetcher that will be used for retrieving information not only from CartoDB.
     */
    public void initialize() {
        // Settings are re-read on every call to initialize.
        String user = CoreLibrary.sharedInstance().getCartoDBMapsUser();
        if (user == null) user = defaultUser;
        String apiVersion = CoreLibrary.sharedInstance().getCartoDBMapsApiVersion();
        if (apiVersion == null) apiVersion = defaultApiVersion;

        // Calling initialize again replaces any client installed through setCartoDBClient.
        mCartoDBClient = new CartoDBClient(user, apiVersion);


        mCartoDBClientPremium = new CartoDBClient(PREMIUM_USER, PREMIUM_API_VERSION);


        mInternetFetcher = new InternetFetcher();
    }

    /**
     * This method retrieves hotspots for regions from CartoDB.
     * <p/>
     * If the requested region is too big, a {@link MapException} is thrown.
     *
     * @param mapArea    the physical area to which the hotspots should be retrieved
     * @param callback   the {@link MapManager.HotspotsForRegionDownloadCallback} used for dealing with the list of hotspots.
     * @throws MapException if the requested area is too big.
     */
    @Override
    public void getHotspots(HotspotArea mapArea, HotspotsForRegionDownloadCallback callback) throws MapException {

        // retrieve the hotspots for the given area
        double neLatitude = mapArea.getNeLatitude();
        double neLongitude = mapArea.getNeLongitude();
        double swLatitude = mapArea.getSwLatitude();
        double swLongitude = mapArea.getSwLongitude();

        // the downloaded area should not be too large
        if (neLatitude - swLatitude < MAX_LATITUDE_RANGE && neLongitude - swLongitude < MAX_LONGITUDE_RANGE) {
            // Reached only when both spans are strictly under 0.1 degrees. For example, sw (40.41,
            // -3.71) and ne (40.45, -3.67) span 0.04 by 0.04 and pass, while a span of exactly 0.1
            // throws.
            String query = getDefaultFormattedQuery(hotspotsInAreaQuery, swLongitude, swLatitude, neLongitude, neLatitude, srid);
            // Returns at once. The hotspots reach the callback later, on completion of the task,
            // so the size check is the only error this method can throw.
            new FetchPointsFromCartoDB(mCartoDBClient, query, callback).execute();
        }

        // if it is too large, report it to the caller
        else {
            throw new MapException("The map area is too big.");
        }
    }

    /**
     * Retrieve premium hotspots for the given area
     * @param bBox      the physical area to which the hotspots should be retrieved
     * @param networks  the network ids to be included in the query
     * @param callback  the callback used for dealing with the list of hotspots
     * @throws MapException if the requested area is too big
     */
    @Override
    public void getPremiumHotspots(HotspotArea bBox, List<String> networks, HotspotsForRegionDownloadCallback callback) throws MapException {
        // retrieve the hotspots for the given area
        double neLatitude = bBox.getNeLatitude();
        double neLongitude = bBox.getNeLongitude();
        double swLatitude = bBox.getSwLatitude();
        double swLongitude = bBox.getSwLongitude();

        // the downloaded area should not be too large
        if (neLatitude - swLatitude < MAX_LATITUDE_RANGE && neLongitude - swLongitude < MAX_LONGITUDE_RANGE) {
            // The same strict 0.1 degree limit applies as for the default hotspots.
            String query = getPremiumFormattedQuery(premiumHotspotsInAreaQuery, networks, swLongitude, swLatitude, neLongitude, neLatitude, srid);

            new FetchPointsFromCartoDB(mCartoDBClientPremium, query, callback).execute();
        }
        // if it is too large, report it to the caller
        else {
            throw new MapException("The map area is too big.");
        }

    }

    /**
     * This method allows setting a custom CartoDB API client to be used for calling the CartoDB web service.
     *
     * @param client the CartoDB client to be used for executing requests to the CartoDB web service.
     */
    @Override
    public void setCartoDBClient(CartoDBClientIF client) {
        // Only the default client changes. Tasks already created keep the client they were built
        // with.
        mCartoDBClient = client;
    }




    /**
     * Formats the geographical coordinates and srid in the basic formatted query.
     *
     * @param query        the query where the geografical coordinates should be inserted. The query must have %s elements for formatting.
     * @param swLongitude  the SouthWest Longitude geographical coordinate
     * @param swLatitude   the SouthWest Latitude geographical coordinate
     * @param neLongitude  the NorthEast Longitude geographical coordinate
     * @param neLatitude   the NorthEast Latitude geographical coordinate
     * @param srid         the Spatial Reference Identifier (modelling coordinate projection system)
     * @return the formatted query with the corresponding geographical coordinates inserted.
     */
    private String getDefaultFormattedQuery(String query, double swLongitude, double swLatitude, double neLongitude, double neLatitude, int srid) {
        // Longitude comes before latitude. For example, sw (40.41, -3.71) and ne (40.45, -3.67)
        // give "-3.71, 40.41, -3.67, 40.45, 4326".
        return String.format(query, Double.toString(swLongitude) + ", " + Double.toString(swLatitude) + ", " + Double.toString(neLongitude) + ", " + Double.toString(neLatitude) + ", " + srid);
    }

    private String getPremiumFormattedQuery(String query, List<String> networks, double swLongitude, double swLatitude, double neLongitude, double neLatitude, int srid) {
        // Entries are joined as given, so each must carry its own SQL quotes, as the PARTNER_
        // constants do. For example, "'A:X'" and "'B:Y'" give "in ('A:X', 'B:Y')".
        return String.format(query, Double.toString(swLongitude) + ", " + Double.toString(swLatitude) + ", " + Double.toString(neLongitude) + ", " + Double.toString(neLatitude) + ", " + srid,
                TextUtils.join(", ", networks));
    }
    /**
     * <p/>
     * An asynchronous task that retrieves pre-defined information from CartoDB.
     * It can be further configured for retrieving custom information from CartoDB.
     */
    protected class FetchPointsFromCartoDB extends AsyncTask<Void, Void, List<Hotspot>> {

        // the Callback which allows dealing with the list of hotspots
        private HotspotsForRegionDownloadCallback mCallback;
        // the query to be used
        private String mQuery;
        // the CartoDB client to be used when retrieving the information
        private CartoDBClientIF cartoDBClient;

        /**
         * Constructor
         *
         * @param client   the CartoDB client to be used with this task
         * @param query    the query to be used with this task
         * @param callback the callback that stores the list of hotspots
         */
        public FetchPointsFromCartoDB(CartoDBClientIF client, String query, HotspotsForRegionDownloadCallback callback) {
            cartoDBClient = client;
            mQuery = query;
            mCallback = callback;
        }

        /**
         * Tries to retrieve a list of hotspots from CartoDB into the background.
         *
         * @param params irrelevant params which do not need to be input.
         * @return a list of hotspots which correspond to the previously defined query.
         */
        @Override
        protected List<Hotspot> doInBackground(Void... params) {
            // Stays null when either query fails, so the callback can tell a failure from an area
            // without hotspots, and receives no partial results.
            List<Hotspot> hotspots = null;
            try {
                // it is necessary to do two queries, since the first one tries to retrieve all pre-defined possible categories
                // created in CartoDB for then only retrieving relevant Hotspot information, if appropriate to the list of categories.
                HashSet<String> categories = getCategories(cartoDBClient);
                // Categories are fetched first, from the same client. Each task therefore makes
                // two requests, and hotspots are kept only if their category exists in that
                // account.
                hotspots = getHotspots(cartoDBClient, mQuery, categories);
            } catch (CartoDBException e) {
                // onPostExecute still runs and delivers null.
                Logger.logDebug(TAG, "A CartoDB exception occurred while retrieving hotspots: " + e.getMessage());
            } catch (JSONException e) {
                Logger.logDebug(TAG, "An error occurred while parsing CartoDB's JSON response: " + e.getMessage());
            }
            return hotspots;
        }

        /**
         * Method that queries CartoDB for hotspot information.
         *
         * @param cartoDBClient {@link com.cartodb.CartoDBClientIF} - the client used to query CartoDB
         * @param query         the query sent to CartoDB
         * @param categories    the list of categories supported by the application
         * @return a list of hotspots for the given query and categories
         * @throws CartoDBException an exception occurred while trying to retrieve information from CartoDB
         */
        protected List<Hotspot> getHotspots(CartoDBClientIF cartoDBClient, String query, HashSet<String> categories) throws CartoDBException, JSONException {
            List<Hotspot> hotspots = new ArrayList<Hotspot>();
            String response = cartoDBClient.executeQuery(query);
            // A null response yields no hotspots instead of an error.
            if (response != null) {
                JSONObject cartoDBJSON = new JSONObject(response);
                // A response without "rows" throws JSONException and drops the whole batch.
                JSONArray rows = cartoDBJSON.getJSONArray("rows");

                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    // getString and getDouble throw when a column is missing, so one bad row
                    // discards every row.
                    String category = row.getString("category_name");
                    if (categories.contains(category)) {
                        double latitude = row.getDouble("lat");
                        double longitude = row.getDouble("lon");
                        String networkID = row.getString("network_id");
                        // optString returns "" for an absent column, which is the case for premium
                        // rows because that query selects no external_id.
                        String externalID = row.optString("external_id");
                        if (externalID == null) externalID = "";
                        Hotspot hotspot = HotspotFactory.createHotspot(networkID, category, latitude, longitude);
                        hotspot.setID(externalID);
                        hotspots.add(hotspot);
                    }
                }
            }
            return hotspots;
        }


        /**
         * Method that queries CartoDB for the list of categories supported by the application
         * @param cartoDBClient {@link com.cartodb.CartoDBClientIF} - the client used to query CartoDB
         * @return a list of category names supported by the app
         * @throws CartoDBException an exception occurred while trying to retrieve information from CartoDB
         */
        protected HashSet<String> getCategories(CartoDBClientIF cartoDBClient) throws CartoDBException, JSONException {
            HashSet<String> categories = new HashSet<String>();
            String response = cartoDBClient.executeQuery(getCategoriesQuery);
            if (response != null) {
                JSONObject cartoDBJSON = new JSONObject(response);
                JSONArray rows = cartoDBJSON.getJSONArray("rows");

                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String category = row.getString("category_name");
                    // The set removes duplicate category names.
                    categories.add(category);
                }
            }
            return categories;
        }


        /**
         * Triggered when the onPostExecute method of the task finishes.
         *
         * @param hotspots the list of hotspots which should be dealt with.
         */
        @Override
        protected void onPostExecute(List<Hotspot> hotspots) {
            // AsyncTask runs this on the main thread, so the callback may touch the UI.
            mCallback.onHotspotsForRegionDownloaded(hotspots);
        }
    }


}
