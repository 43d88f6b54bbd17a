/*
 * Queries Google's Places autocomplete, Places details and Geocoding web services. Each public
 * lookup builds a request URL, passes it through CoreLibrary.serverURL, fetches JSON with
 * JSONParser.getJSONFromUrl and parses the reply. A null reply becomes an empty list, the default
 * country or a null position. Missing keys raise JSONException. The adapter's filter calls
 * getPlaces as the user types. Each Place it returns carries a reference that can be passed to
 * getPositionForPlace to get coordinates.
 */
package com.torsarix.wifi.map;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.util.JSONParser;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesManager {
    private static final String TAG = PlacesManager.class.getCanonicalName();

    /**
     * Returned by the country lookups when the geocoder gives no reply, no results or no country
     * component.
     */
    public static final String  DEFAULT_COUNTRY = "ES";

    private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
    private static final String GEOCODE_API_BASE = "http://maps.googleapis.com/maps/api/geocode";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String TYPE_DETAILS = "/details";
    private static final String OUT_JSON = "/json";

    /**
     * One autocomplete prediction. getPlaces fills only description and reference, and toString
     * returns the description, which ArrayAdapter displays for each row.
     */
    public static class Place {
        public String  reference;
        public String  description;
        public String  id;

        @Override
        public String toString() {
            return description;
        }
    }

    public static class PlacesAutoCompleteAdapter extends ArrayAdapter<Place> implements Filterable {
        /**
         * Holds the last published results instead of ArrayAdapter's own storage. It is null until
         * the first filtering pass with a constraint, and getCount treats null as zero items.
         */
        private ArrayList<Place> resultList;

        public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            Log.d(TAG, "PlacesAutoCompleteAdapter");
        }

        @Override
        public int getCount() {
            return resultList == null ? 0 : resultList.size();
        }

        @Override
        public Place getItem(int position) {
            // Positions are bounded by getCount, which reads the same list.
            return resultList.get(position);
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call. performFiltering runs on a background thread, so
            // the blocking network call in getPlaces stays off the UI thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    Log.d(TAG, "constraint: " + constraint);
                    FilterResults filterResults = new FilterResults();
                    // A null constraint returns empty results with count zero. publishResults then
                    // keeps the current list and invalidates the view.
                    if (constraint != null) {
                        // Retrieve the autocomplete results.
                        // If the lookup throws, the previous query's results are published again.
                        ArrayList<Place> places = resultList;
                        try {
                            places = getPlaces(constraint.toString());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Assign the data to the FilterResults
                        filterResults.values = places;
                        // A null reply yields an empty list here, so the count is zero and
                        // publishResults invalidates the dropdown.
                        filterResults.count = places == null ? 0 : places.size();
                    }
                    return filterResults;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The list changes here, on the UI thread, as the dropdown reads it.
                    if (constraint != null) resultList = (ArrayList<Place>) results.values;
                    // A positive count refreshes the rows. Zero calls notifyDataSetInvalidated
                    // instead.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }

    /**
     * Get the country code for a geographic position by retrieving it through a Google Geocoder API query.
     *
     * @param lat Latitude of the position.
     * @param lon Longitude of the position.
     * @return The country short name, or the default country if none is found.
     * @throws JSONException
     */
    public static String getCountryForLocation(double lat, double lon) throws JSONException {
        String countryUrl = getCountryUrl(lat, lon);
        JSONObject jsonObj = JSONParser.getJSONFromUrl(CoreLibrary.serverURL(countryUrl));
        Log.d(TAG, "jsonObj: " + jsonObj);

        if (null == jsonObj) {
            return DEFAULT_COUNTRY;
        }

        // A reply without a results key throws JSONException here rather than falling back. An
        // empty array does return the default.
        JSONArray resultsArray = jsonObj.getJSONArray("results");
        if (resultsArray == null || resultsArray.length() <= 0) {
            return DEFAULT_COUNTRY;
        }

        // Only the address components of the first geocoder result are searched for the country.
        return getCountry(resultsArray.getJSONObject(0).getJSONArray("address_components"));
    }

    /**
     * Sends one autocomplete request per call and maps each prediction to a Place in reply order.
     * A reply without predictions, or a prediction lacking description or reference, throws
     * JSONException.
     */
    public static ArrayList<Place> getPlaces(String placeStartText) throws JSONException, UnsupportedEncodingException {
        String placeUrl = getAutoCompleteUrl(placeStartText);
        JSONObject jsonObj = JSONParser.getJSONFromUrl(CoreLibrary.serverURL(placeUrl));
        Log.d(TAG, "jsonObj: " + jsonObj);
        if (null == jsonObj) {
            return new ArrayList<Place>();
        }
        JSONArray predictions = jsonObj.getJSONArray("predictions");

        ArrayList<Place> results = new ArrayList<Place>();
        int len = predictions.length();
        for (int i = 0; i < len; ++i) {
            JSONObject prediction = (JSONObject) predictions.get(i);
            Place place = new Place();
            place.description = prediction.getString("description");
            place.reference = prediction.getString("reference");
            results.add(place);
        }
        return results;
    }

    /**
     * A reply is read along result, geometry, location. A missing key at any step, or a missing
     * lat or lng, throws JSONException.
     */
    public static LatLng getPositionForPlace(String reference) throws JSONException {
        String positionUrl = getPlaceDetailsUrl(reference);
        JSONObject jsonObj = JSONParser.getJSONFromUrl(CoreLibrary.serverURL(positionUrl));
        Log.d(TAG, "getPositionForPlace result: " + jsonObj);
        if (null == jsonObj) {
            return null;
        }
        JSONObject geometryObject = jsonObj.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
        double lat = geometryObject.getDouble("lat");
        double lng = geometryObject.getDouble("lng");
        return new LatLng(lat, lng);
    }

    /**
     * Get the country short name from the address components of a geocoder result.
     * @param results Address components as a JSON array.
     * @return The country short name, or the default country if none is found.
     * @throws JSONException
     */
    private static String getCountry(JSONArray results) throws JSONException {
        for( int index = 0; index < results.length(); ++index) {
            // Matches only an entry whose types array is exactly ["country", "political"] in that
            // order. Reversed types, or a third type, skip the entry.
            if (2 == results.getJSONObject(index).getJSONArray("types").length() &&
                    results.getJSONObject(index).getJSONArray("types").getString(0).equals("country") &&
                    results.getJSONObject(index).getJSONArray("types").getString(1).equals("political")) {
                // For example, an entry with those types and short_name "FR" makes the method
                // return "FR".
                return results.getJSONObject(index).getString("short_name");
            }
        }
        return DEFAULT_COUNTRY;
    }

    private static String getAutoCompleteUrl(String placeStartText) throws UnsupportedEncodingException {
        // The API key comes from the application. types=geocode restricts predictions to geocoding
        // results.
        String keyParam = "?sensor=false&key=" + FonApp.getGooglePlacesApiKeyStatic();
        // The typed text is URL-encoded as UTF-8, so "New York" becomes "New+York". This is the
        // only step that can throw UnsupportedEncodingException.
        String inputParam = "&input=" + URLEncoder.encode(placeStartText, "utf8");

        return PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON + keyParam + "&types=geocode" + inputParam;
    }

    private static String getPlaceDetailsUrl(String placeReference) {
        String keyParam = "?sensor=false&key=" + FonApp.getGooglePlacesApiKeyStatic();
        // The reference is appended as received, without URL encoding.
        String placeReferenceParam = "&reference=" + placeReference;

        return PLACES_API_BASE + TYPE_DETAILS + OUT_JSON + keyParam + placeReferenceParam;
    }

    private static String getCountryUrl(double lat, double lon) {
        // For lat 40.4 and lon -3.7 this gives "?latlng=40.4,-3.7". No API key is added to the
        // geocode request.
        String positionParam = "?latlng=" + Double.toString(lat) + "," + Double.toString(lon);
        return GEOCODE_API_BASE + OUT_JSON + positionParam;
    }

}
