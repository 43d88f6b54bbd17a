/*
 * Downloads hotspot lists and text files over HTTP and tracks the device's connection state.
 * Connection status and the current Wi-Fi network live in static fields, so every instance reads
 * and writes the same values. refreshConnectionStatus fills them, and
 * setLoginURLForAvailableNetwork needs it to have stored a network first. getHotspotsForRegion
 * builds two URLs for a map area, then an AsyncTask fetches both off the UI thread, merges their
 * arrays and, back on the UI thread, turns each entry into a Hotspot passed to the caller's
 * callback.
 */
package com.torsarix.cm.lib.core.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.beans.HotspotArea;
import com.torsarix.cm.lib.core.utils.DLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetFetcher {

	public static final String TAG_ADD = "add";

	private static final String TAG_ID = "id";
	private static final String TAG_LAT = "lat";
	private static final String TAG_LON = "lon";
	private static final String TAG_TID = "tid";
	private static final String TAG_BID = "bid";

	/**
	 * Placeholders take south-west then north-east coordinates. The final %d is the zoom here but
	 * the network parameter in NON_FON_SPOTS_URL, and createURL fills both with 15.
	 */
	private static String FON_SPOTS_URL = "http://maps.wifinet.example/ajax/getNodes?swLat=%s&swLng=%s&neLat=%s&neLng=%s&zoom=%d&forceRefresh=1&filters=4095&status=1";
	private static String NON_FON_SPOTS_URL = "http://maps.wifinet.example/ajax/getNoFonNodes?swLat=%s&swLng=%s&neLat=%s&neLng=%s&zoom=15&forceRefresh=1&filters=4095&status=1&network=%d";

	/**
	 * Used only by getNetworksInfoFileContent, which passes this retry count and timeout to
	 * HttpUtils.
	 */
	private static final int NETWORKS_INFO_RETRIES = 0;
	private static final int NETWORKS_INFO_TIMEOUT = 10000;

	/**
	 * Values stored in mInternetStatus by refreshConnectionStatus and setInternetStatus.
	 */
	public static final int STATUS_CONNECTED_TO_MANAGED_NETWORK = 0;
	public static final int STATUS_CONNECTED_TO_CELLULAR = 1;
	public static final int STATUS_CONNECTED_TO_WIFI = 2;
	public static final int STATUS_CONNECTED_TO_WIFI_DISCONNECTED = 3;
	public static final int STATUS_NOT_CONNECTED = -1;

	private static final String CONNECTION_CHECK_URL = "http://cm.wifinet.example/android.txt";
	/**
	 * Static, so the status and network set through one instance are seen by all others.
	 */
	private static int mInternetStatus;
	private static AvailableNetwork mAvailableNetwork;

	public String getConnectivityFileContent() {
		return getFileContent(CONNECTION_CHECK_URL);
	}

	public String getNetworksInfoFileContent(String url) {
		String data;
		try {
			// An IOException becomes a null return, so callers must check for null before using
			// the content.
			data = HttpUtils.getUrl(url, NETWORKS_INFO_RETRIES, NETWORKS_INFO_TIMEOUT).getContent();
		} catch (IOException e) {
			return null;
		}

		return data;
	}

	public String getFileContent(String fileUrl) {
		String data;
		try {
			// Same null-on-IOException rule as above, using HttpUtils' default retry and timeout
			// settings.
			data = HttpUtils.getUrl(fileUrl).getContent();
		} catch (IOException e) {
			return null;
		}

		return data;
	}

	/**
	 * The checks run in order, and each later one overwrites the status. A connected Wi-Fi wins over
	 * cellular, and a Wi-Fi that is not connected leaves cellular as it is.
	 * STATUS_CONNECTED_TO_MANAGED_NETWORK is never set here.
	 */
	public void refreshConnectionStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info != null && info.isConnected()) {
			setInternetStatus(STATUS_NOT_CONNECTED);

			NetworkInfo cellular_info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (cellular_info != null && cellular_info.isConnected()) {
				setInternetStatus(STATUS_CONNECTED_TO_CELLULAR);
			}

			NetworkInfo wifi_info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi_info != null) {
				// Stored whenever Wi-Fi info exists, even when Wi-Fi is not connected, so it
				// reflects whatever connection info WifiManager reports at that moment.
				mAvailableNetwork = getCurrentAvailableWifiNetwork(context);
				if (wifi_info.isConnected()) {
					setInternetStatus(STATUS_CONNECTED_TO_WIFI);
				}
				else if (getInternetStatus() != STATUS_CONNECTED_TO_CELLULAR) {
					setInternetStatus(STATUS_CONNECTED_TO_WIFI_DISCONNECTED);
				}
			}
		}
		else {
			setInternetStatus(STATUS_NOT_CONNECTED);
		}
	}

	public static AvailableNetwork getCurrentAvailableWifiNetwork(Context context) {
		WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = mgr.getConnectionInfo();
		// Android reports the SSID in double quotes, so "Home" becomes Home; returns null when
		// there is no connection info or no SSID.
		if (info != null && info.getSSID() != null)
			return new AvailableNetwork(info.getSSID().replaceAll("\"", ""), info.getBSSID());
		else
			return null;
	}

	public int getInternetStatus() {
		return mInternetStatus;
	}

	public void setInternetStatus(int internetStatus) {
		InternetFetcher.mInternetStatus = internetStatus;
	}

	public void setLoginURLForAvailableNetwork(String loginURL) {
		// mAvailableNetwork starts null, so calling this before refreshConnectionStatus has stored
		// a network throws NullPointerException.
		mAvailableNetwork.setLoginURL(loginURL);
	}

	public AvailableNetwork getAvailableNetwork() {
		return mAvailableNetwork;
	}

	/**
	 * Returns at once; the callback fires later on the UI thread once both downloads have
	 * finished.
	 */
	public void getHotspotsForRegion(HotspotArea region, MapManager.HotspotsForRegionDownloadCallback callback) {
		String fonHotspotsURL;
		String nonFonHotspotsURL;
		// URL for the network's own hotspots
		fonHotspotsURL = createURL(FON_SPOTS_URL, region.getNeLatitude(), region.getNeLongitude(), region.getSwLatitude(), region.getSwLongitude());
		// URL for hotspots outside the network
		nonFonHotspotsURL = createURL(NON_FON_SPOTS_URL, region.getNeLatitude(), region.getNeLongitude(), region.getSwLatitude(), region.getSwLongitude());

		// start async task
		new DownloadHotspotsTask(fonHotspotsURL, nonFonHotspotsURL, callback).execute();
	}

	/**
	 * Takes north-east first but writes south-west first into the template, so swLat=%s receives
	 * sw_lat. Double.toString gives, for example, 40.5 as "40.5", and the trailing 15 fills the
	 * last %d.
	 */
	private static String createURL(String template, double ne_lat, double ne_lng, double sw_lat, double sw_lng) {
		return String.format(template, Double.valueOf(sw_lat).toString(), Double.valueOf(sw_lng).toString(), Double.valueOf(ne_lat).toString(), Double.valueOf(ne_lng).toString(), 15);
	}

	private class DownloadHotspotsTask extends AsyncTask<Void, Integer, JSONArray> {
		private String mFonHotspotsURL;
		private String mNonFonHotspotsURL;
		private MapManager.HotspotsForRegionDownloadCallback mCallback;

		public DownloadHotspotsTask(String fonHotSpotsURL, String nonFonHotspotsURL, MapManager.HotspotsForRegionDownloadCallback callback) {
			mCallback = callback;
			mFonHotspotsURL = fonHotSpotsURL;
			mNonFonHotspotsURL = nonFonHotspotsURL;
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			// Both downloads run one after the other on the background thread; either may return
			// null, which concatenateJSONArray skips.
			JSONArray fonHotSpots = getSpots(mFonHotspotsURL);
			JSONArray nonFonHotSpots = getSpots(mNonFonHotspotsURL);
			// Starts as an empty array so that a JSONException still hands onPostExecute a
			// non-null array.
			JSONArray all = new JSONArray();

			try {
				all = concatenateJSONArray(fonHotSpots, nonFonHotSpots);
			} catch (JSONException e) {
				DLog.e(Exception.class.getSimpleName(), "Exception", e);
			}

			return all;
		}

		/**
		 * Runs on the UI thread. Entries missing a field or holding a non-numeric one are logged and
		 * skipped, and the callback fires even when the list is empty.
		 */
		@Override
		protected void onPostExecute(JSONArray spots) {
			List<Hotspot> hotspots = new ArrayList<Hotspot>();

			for (int i = 0; i < spots.length(); i++) {
				try {
					JSONObject hotspot = spots.getJSONObject(i);

					String ID = hotspot.getString(TAG_ID);
					String lat = hotspot.getString(TAG_LAT);
					String lng = hotspot.getString(TAG_LON);
					String tid = hotspot.getString(TAG_TID);
					String bid = hotspot.getString(TAG_BID);

					Hotspot newHotspot = new Hotspot(Double.parseDouble(lat), Double.parseDouble(lng));
					newHotspot.setID(ID);
					newHotspot.setTid(Integer.parseInt(tid));
					newHotspot.setBid(Integer.parseInt(bid));

					hotspots.add(newHotspot);
				} catch (JSONException | NumberFormatException e) {
					DLog.e(Exception.class.getSimpleName(), "Exception", e);
				}
			}

			mCallback.onHotspotsForRegionDownloaded(hotspots);
		}

	}

	private JSONArray getSpots(String url) {
		// Null when JSONParser returns null; a response without an "add" array also yields null
		// after logging.
		JSONObject json = JSONParser.getJSONFromUrl(url);
		if (json == null)
			return null;

		JSONArray spots = null;

		try {
			spots = json.getJSONArray(TAG_ADD);
		} catch (Exception e) {
			DLog.e(Exception.class.getSimpleName(), "Exception", e);
		}

		return spots;
	}

	/**
	 * Copies elements in argument order, so the network's own spots come before the others; arrays
	 * of 3 and 2 entries give 5.
	 */
	private JSONArray concatenateJSONArray(JSONArray... arguments) throws JSONException {
		JSONArray result = new JSONArray();

		for (JSONArray jsonArray : arguments) {
			// a failed download yields no array
			if (jsonArray == null)
				continue;
			for (int i = 0; i < jsonArray.length(); i++) {
				result.put(jsonArray.get(i));
			}
		}
		return result;
	}

}
