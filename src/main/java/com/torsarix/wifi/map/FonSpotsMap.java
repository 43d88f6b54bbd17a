package com.torsarix.wifi.map;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.exceptions.MapException;
import com.torsarix.cm.lib.core.managers.CartoDBMapManager;
import com.torsarix.cm.lib.core.managers.MapManager.NearestHotspotCallback;
import com.torsarix.wifi.R;
import com.torsarix.wifi.util.JSONParser;
import com.torsarix.wifi.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hotspots on the map screen: a marker for each loaded hotspot, the focused (tapped) marker and
 * the one of the hotspot the user is connected to drawn apart, and the hotspot nearest to the user
 * with its address and distance.
 */
public class FonSpotsMap {

    private static final String SQL_API = "https://stagingfonmaps.carto.com/api/v1/sql?q=";
    private static final String SPOTS_IN_ENVELOPE = "SELECT external_id, ST_Y(the_geom) AS lat, ST_X(the_geom) AS lon, "
            + "network_id, category_name FROM pois WHERE the_geom && ST_MakeEnvelope(%s, %s, %s, %s, 4326) AND status = true AND ";

    private final Context context;
    private final GoogleMap map;
    private final List<Marker> markers = new ArrayList<Marker>();
    private Marker focusedMarker;
    private Marker connectedMarker;
    private String nearestAddress;
    private float nearestDistance;

    public FonSpotsMap(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
    }

    /** Replaces the markers with one for each hotspot. */
    public void loadHotSpots(List<Hotspot> hotspots) {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        connectedMarker = null;
        for (Hotspot hotspot : hotspots) {
            markers.add(map.addMarker(new MarkerOptions()
                    .position(new LatLng(hotspot.getLatitude(), hotspot.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.spot_marker))));
        }
    }

    /** Centres the map on a location, at the given zoom or, when null, at the current one. */
    void moveCamera(Location location, Float zoom) {
        LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
        map.animateCamera(zoom == null ? CameraUpdateFactory.newLatLng(target) : CameraUpdateFactory.newLatLngZoom(target, zoom));
    }

    public Marker getFocusedMarker() {
        return focusedMarker;
    }

    /** Focuses a marker, or none with null; the marker focused before gets its own image back. */
    public void setFocusedMarker(Marker marker) {
        Marker previous = focusedMarker;
        focusedMarker = marker;
        paint(previous);
        paint(marker);
    }

    /**
     * Marks the hotspot the user is connected to: the hotspots carry no BSSID, so with a BSSID it is
     * the marker nearest to the user's location; null clears the mark.
     */
    public void setConnectedMarker(String bssid) {
        Marker previous = connectedMarker;
        connectedMarker = null;
        Location location = MapManager.getInstance().getCurrentBestLocation();
        if (bssid != null && location != null) {
            float nearest = Float.MAX_VALUE;
            float[] distance = new float[1];
            for (Marker marker : markers) {
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        marker.getPosition().latitude, marker.getPosition().longitude, distance);
                if (distance[0] < nearest) {
                    nearest = distance[0];
                    connectedMarker = marker;
                }
            }
        }
        paint(previous);
        paint(connectedMarker);
    }

    private void paint(Marker marker) {
        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(marker == focusedMarker ? R.drawable.spot_marker_focused
                    : marker == connectedMarker ? R.drawable.spot_marker_connected : R.drawable.spot_marker));
        }
    }

    /**
     * Looks up the hotspot nearest to the user's best location. The callback gets true once the
     * lookup has run, with null when there is no hotspot around (or the lookup failed); false when
     * there is no location.
     */
    public void getNearestFonSpot(final NearestHotspotCallback callback) {
        final Location location = MapManager.getInstance().getCurrentBestLocation();
        if (location == null) {
            callback.onNearestHotspotObtained(false, null);
            return;
        }
        try {
            new CartoDBMapManager(context).getNearestHotspot(location, null, new NearestHotspotCallback() {
                @Override
                public void onNearestHotspotObtained(boolean success, Hotspot nearest) {
                    nearestAddress = null;
                    if (nearest != null) {
                        nearestAddress = MapManager.getAddress(context, nearest.getLatitude(), nearest.getLongitude());
                        nearestDistance = location.distanceTo(toLocation(nearest));
                    }
                    callback.onNearestHotspotObtained(true, nearest);
                }
            });
        } catch (MapException e) {
            callback.onNearestHotspotObtained(false, null);
        }
    }

    private static Location toLocation(Hotspot hotspot) {
        Location location = new Location("hotspot");
        location.setLatitude(hotspot.getLatitude());
        location.setLongitude(hotspot.getLongitude());
        return location;
    }

    /** @return the address of the nearest hotspot found last, or null. */
    public String getNearestAddress() {
        return nearestAddress;
    }

    /** @return the distance to the nearest hotspot found last, as text with its unit. */
    public Object getNearestDistance() {
        return context.getString(nearestDistance < 1000 ? R.string.n_meters : R.string.n_kms, Utils.getDistance(nearestDistance));
    }

    /** @return the map SQL API address of the hotspots in the region. */
    public static String createURL(VisibleRegion region) {
        return sqlURL(region, "category_name <> 'noFon'");
    }

    /**
     * @return the map SQL API address of the partners' (not the network's own) hotspots in the region.
     * The table names its networks by text, not by the number given, so every partner's are asked for.
     */
    public static String createNonFonSpotsURL(VisibleRegion region, int networkId) {
        return sqlURL(region, "category_name = 'noFon'");
    }

    private static String sqlURL(VisibleRegion region, String condition) {
        String sql = String.format(SPOTS_IN_ENVELOPE, region.nearLeft.longitude, region.nearLeft.latitude,
                region.farRight.longitude, region.farRight.latitude) + condition;
        try {
            return SQL_API + URLEncoder.encode(sql, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONArray getFonSpots(String url) {
        return getRows(url);
    }

    public JSONArray getNonFonSpots(String url) {
        return getRows(url);
    }

    private static JSONArray getRows(String url) {
        JSONObject answer = JSONParser.getJSONFromUrl(CoreLibrary.serverURL(url));
        return answer == null ? null : answer.optJSONArray("rows");
    }
}
