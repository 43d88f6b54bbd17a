/*
 * Robolectric tests that open the map screen with the device placed and the server prepared by
 * MapTestBase, then check what the user sees and which intents start. They cover the hotspot count
 * and place name of the visible area, the device's country, the marker info panel, the connection
 * panel and hotspot logoff, directions, place search, the speed test, sharing, the side menu and
 * the usage pies. tap and tapHotspot turn a map position into raw touch events, and connect
 * rewrites the shadowed connectivity and Wi-Fi state and broadcasts the change. fetch talks to the
 * server directly, so a test can set up or check the server's side of a session.
 */
package com.torsarix.wifi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.wifi.FONStatus;
import com.torsarix.wifi.R;
import com.torsarix.wifi.map.PlacesManager;
import com.torsarix.wifi.util.FONPreferences;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.JSONParser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

public class MapActivityTest extends MapTestBase {

    /**
     * Sends a down and an up event at the same point with the same timestamp, which the view
     * handles as one tap; x and y are in the view's own coordinates.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Projects the position through the map's current camera into screen pixels of the map view,
     * so the tap lands where that hotspot's marker is drawn; a camera move between projecting and
     * tapping would make it miss.
     */
    private static void tapHotspot(MapActivity activity, double latitude, double longitude) {
        Point point = activity.map.getProjection().toScreenLocation(new LatLng(latitude, longitude));
        tap(activity.findViewById(R.id.map), point.x, point.y);
    }

    @Test
    public void hotspotsOfTheVisibleAreaAreCounted() throws Exception {
        MapActivity activity = openMap();
        // With the device at LAT, LON the loaded area holds two hotspots, and the place name comes
        // from MapTestBase.DeviceGeocoder, which puts every position in Madrid.
        assertEquals("2 hotspots", text(activity, R.id.map_download_text2));
        assertEquals("Madrid", text(activity, R.id.map_download_text1));
    }

    @Test
    public void theMapLooksUpTheCountryOfTheDevice() throws Exception {
        // Moves the device to a position the test expects to be in the country with code NL; the
        // first map is finished and a second one opened, and the stored country is then waited for
        // rather than read at once.
        moveTo(52.3731, 4.8926);
        openMap().finish();
        openMap();
        await(() -> "NL".equals(FONPreferences.getGeolocatedCountry()));
    }

    @Test
    public void anAreaTooWideIsNotAskedForAndLoadingGoesOnAfterwards() throws Exception {
        final MapActivity activity = openMap();
        // Zoom 11 around the device gives an area too wide to request; the following move to zoom
        // 15 on another point must still load, and that view holds exactly one hotspot.
        activity.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LON), 11));
        activity.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4070, -3.6890), 15));
        await(() -> text(activity, R.id.map_download_text2).equals("1 hotspots"));
    }

    @Test
    public void aTappedMarkerOpensThePanelWithItsAddress() throws Exception {
        MapActivity activity = openMap();
        // The expected address is the geocoder's "Street latitude,longitude" built with Java's
        // double formatting, so 40.4180 shows as 40.418 and -3.7000 as -3.7.
        tapHotspot(activity, 40.4180, -3.7000);
        assertTrue(activity.infoAbierto);
        assertNotNull(activity.fonMap.getFocusedMarker());
        assertEquals("Street 40.418,-3.7", text(activity, R.id.conn_desc));
        // Letting 500 ms of main-looper time pass before and after the click runs the work the
        // panel posts, so the closed state can be checked afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(R.id.info_panel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(activity.infoAbierto);
        assertNull(activity.fonMap.getFocusedMarker());
    }

    /**
     * A null ssid means no connection at all: Wi-Fi and the active network are both cleared, while
     * mobile is cleared in every case. String.valueOf turns a null ssid into the text "null". The
     * broadcast followed by an idle main looper lets the activity's receiver update the panel
     * before the caller asserts.
     */
    private void connect(String ssid) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ssid == null ? null : wifi);
        shadowOf(connectivity).setActiveNetworkInfo(ssid == null ? null : wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(String.valueOf(ssid));
        shadowOf(info).setBSSID("02:00:00:00:01:00");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theConnectionPanelFollowsTheConnection() throws Exception {
        final MapActivity activity = openMap();
        // Before connect is called, the shadowed connectivity reports mobile data; the nearest
        // hotspot sits exactly at the device position, hence 0 m and the geocoder street for LAT,
        // LON.
        await(() -> text(activity, R.id.conn_name).length() > 0);
        assertEquals("Mobile data", text(activity, R.id.conn_type));
        assertEquals("Nearest hotspot 0 m away", text(activity, R.id.conn_name));
        assertEquals("Street 40.4168,-3.7038", text(activity, R.id.conn_desc));

        connect(null);
        assertEquals("Not connected", text(activity, R.id.conn_type));

        connect("HomeNet");
        assertEquals("Wi-Fi", text(activity, R.id.conn_type));
        // The SSID is shown as stored, quotes included.
        assertEquals("\"HomeNet\"", text(activity, R.id.conn_name));

        // A hotspot network name switches the panel to the hotspot state, with the login box
        // checked and offering to log off.
        connect("FON_FREE_INTERNET");
        assertEquals("Connected to a hotspot", text(activity, R.id.conn_type));
        assertTrue(((CheckBox) activity.findViewById(R.id.login)).isChecked());
        assertEquals("Log off from the hotspot", text(activity, R.id.login_text));
    }

    @Test
    public void aConnectionChangeBeforeTheMapIsReadyIsShown() throws Exception {
        // Built with create, start and resume only, without openMap's wait, so fonMap is still
        // null; the connection panel must update anyway.
        MapActivity activity = Robolectric.buildActivity(com.syvezo.fon.MapActivity.class).create().start().resume().get();
        assertNull(activity.fonMap);
        connect(null);
        assertEquals("Not connected", text(activity, R.id.conn_type));
    }

    @Test
    public void loggingOffTheHotspotCallsThePortalLogoff() throws Exception {
        // Sets up a session on the server: an account with credit up to Long.MAX_VALUE, a login
        // posted as a form whose reply carries a logoff URL, the logoff URL saved in the
        // CoreLibrary configuration, and the app marked as logged in. The server then answers the
        // status page with CONNECTED.
        server.accounts.add("ana", "secret").creditUntil = Long.MAX_VALUE;
        assertTrue(fetch("/wispr/login", "UserName=ana&Password=secret").contains("<LogoffURL>"));
        CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(app);
        configuration.setLogoffURL("https://portal.wifinet.example/wispr/logoff");
        CoreLibrary.sharedInstance().saveConfiguration(app, configuration);
        FONStatus.logIn(app, "FON_FREE_INTERNET");
        assertEquals("CONNECTED", fetch("/android.txt", null));

        MapActivity activity = openMap();
        connect("FON_FREE_INTERNET");
        // Clicking the checked login box must log off: the status becomes DISCONNECTED, the label
        // reads Disconnecting, and the server no longer reports the session as connected.
        activity.findViewById(R.id.login).performClick();
        await(() -> FONStatus.getStatus(app) == FONStatus.DISCONNECTED);
        assertEquals("Disconnecting…", text(activity, R.id.login_text));
        assertNotEquals("CONNECTED", fetch("/android.txt", null));
    }

    /**
     * A non-null form turns the request into a POST with the form as its UTF-8 body. The \A
     * delimiter makes the Scanner return the whole body as one token, and an empty body gives an
     * empty string. HttpURLConnection throws on an error status rather than returning that body.
     */
    private String fetch(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return body.hasNext() ? body.next() : "";
        }
    }

    @Test
    public void directionsLeadToTheNearestOrTheChosenHotspot() throws Exception {
        final MapActivity activity = openMap();
        // With no marker focused, the destination is the nearest hotspot, which is at the device
        // position, so start and end match; the started intent is waited for, and no toast may
        // appear.
        activity.findViewById(R.id.getdirection).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("http://maps.google.com/maps?dirflg=w&saddr=40.4168,-3.7038&daddr=40.4168, -3.7038",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(ShadowToast.getLatestToast());

        // After a marker is focused, the destination becomes that hotspot, and the intent is
        // addressed to the maps app package.
        tapHotspot(activity, 40.4180, -3.7000);
        activity.findViewById(R.id.getdirection).performClick();
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?dirflg=w&saddr=40.4168,-3.7038&daddr=40.418, -3.7", directions.getDataString());
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
    }

    @Test
    public void aPlaceFoundBySearchMovesTheMapThere() throws Exception {
        final MapActivity activity = openMap();
        final AutoCompleteTextView search = (AutoCompleteTextView) activity.findViewById(R.id.search);
        search.requestFocus();
        search.setText("retiro");
        // The query must yield exactly one suggestion from the server's places reply before it is
        // chosen.
        await(() -> search.getAdapter().getCount() == 1);
        assertEquals("Parque del Retiro, Madrid, Spain", search.getAdapter().getItem(0).toString());
        // A throwaway ListView holds the same adapter so the item click listener can read the
        // suggestion at position 0, as the dropdown would pass it.
        ListView suggestions = new ListView(activity);
        suggestions.setAdapter(search.getAdapter());
        search.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        // Choosing the place moves the camera to its coordinates and turns off following the
        // device location, so a later fix does not pull the map back.
        await(() -> activity.map.getCameraPosition().target.latitude == 40.4153);
        assertEquals(-3.6845, activity.map.getCameraPosition().target.longitude, 0);
        assertFalse(activity.fonMapManager.isUpdateLocation());
    }

    @Test
    public void aSearchIsCancelledBeforeAnyLocationIsKnown() throws Exception {
        MapActivity activity = openMap();
        // Replaces the opened map's manager with a new anonymous MapManager before cancelling; the
        // cancel must still clear the text and hide the cancel button.
        activity.fonMapManager = new com.torsarix.wifi.map.MapManager() {
        };
        AutoCompleteTextView search = (AutoCompleteTextView) activity.findViewById(R.id.search);
        search.setText("retiro");
        activity.findViewById(R.id.search_cancel).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.search_cancel).getVisibility());
    }

    @Test
    public void aPlaceSearchWithoutAReplyFindsNothing() throws Exception {
        final MapActivity activity = openMap();
        final AutoCompleteTextView search = (AutoCompleteTextView) activity.findViewById(R.id.search);
        search.requestFocus();
        search.setText("retiro");
        await(() -> search.getAdapter().getCount() == 1);
        // Once the server is stopped, the next query gets no reply and the suggestions empty out;
        // no position stays stored for the place found earlier.
        server.stop();
        search.setText("atocha");
        await(() -> search.getAdapter().getCount() == 0);
        assertNull(PlacesManager.getPositionForPlace("place-retiro"));
    }

    @Test
    public void placeTextsKeepTheirAccents() throws Exception {
        // Reads the raw details reply and the parsed place list, checking that the accented
        // character survives both the JSON fetch and the places lookup.
        JSONObject details = JSONParser.getJSONFromUrl(server.url() + "/maps/api/place/details/json?reference=place-barcelona");
        assertEquals("Plaça de Catalunya, Barcelona, Spain", details.getJSONObject("result").getString("formatted_address"));
        assertEquals("Plaça de Catalunya, Barcelona, Spain", PlacesManager.getPlaces("catalunya").get(0).description);
    }

    @Test
    public void theSpeedTestGivesMbpsAndALevelTwice() throws Exception {
        final MapActivity activity = openMap();
        final TextView result = (TextView) activity.findViewById(R.id.test_result_text);
        final ImageView level = (ImageView) activity.findViewById(R.id.test_result_background);
        activity.findViewById(R.id.speed_test_button).performClick();
        // The first run must leave the Testing label, show an Mbps figure and set a level image.
        await(() -> !result.getText().toString().equals("Testing…"));
        assertTrue(result.getText().toString(), result.getText().toString().contains("Mbps"));
        assertNotNull(level.getDrawable());

        // this time another task of the app holds the background queue while the screen is laid out
        CountDownLatch busy = holdBackgroundQueue();
        // Clicking the result restarts the test, and the label must read Testing at once. Then 100
        // ms of main-looper time pass while the queue is still held. Once the latch is released,
        // the result and the level must still arrive.
        result.performClick();
        assertEquals("Testing…", result.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        busy.countDown();
        await(() -> !result.getText().toString().equals("Testing…"));
        assertTrue(result.getText().toString(), result.getText().toString().contains("Mbps"));
        assertNotNull(level.getDrawable());
    }

    @Test
    public void shareButtonsOpenTheirPages() throws Exception {
        MapActivity activity = openMap();
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // intent of the click just before it.
        activity.findViewById(R.id.twitter_button).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?source=webclient&text="));
        activity.findViewById(R.id.facebook_button).performClick();
        assertEquals("http://m.facebook.com/sharer.php?u=wifi-share.example", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.google_button).performClick();
        assertEquals("https://plus.google.com/share?url=http%3A%2F%2Fwifi-share.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theSideMenuOpensItsScreensAndCloses() throws Exception {
        MapActivity activity = openMap();
        View menu = activity.findViewById(R.id.menu_layout);
        // The tap at 1,1 falls inside the menu button and opens the menu.
        tap(activity.findViewById(R.id.menu_button), 1, 1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        int[] entries = {R.id.menu_usage, R.id.menu_maps_offile, R.id.menu_help, R.id.menu_foncredit, R.id.menu_myprofile};
        String[] actions = {IntentActionsFactory.getStatsActivityAction(), IntentActionsFactory.getOfflineMapsActivityAction(),
                IntentActionsFactory.getHelpListActivityAction(), IntentActionsFactory.getFonCreditActivityAction(),
                IntentActionsFactory.getAccountActivityAction()};
        // Each entry must start the action paired with it by index, so the two arrays must stay in
        // the same order.
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i]).performClick();
            assertEquals(actions[i], shadowOf(activity).getNextStartedActivity().getAction());
        }
        // Back with the menu open only hides the menu and leaves the activity running.
        activity.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void myProfileWithCredentialsOpensThePreferences() throws Exception {
        // With a stored credential, My profile leads to PreferencesActivity; the started intent is
        // resolved through the package manager to find the activity it reaches.
        storeCredential("ana@mail.example", "pw1");
        MapActivity activity = openMap();
        activity.findViewById(R.id.menu_myprofile).performClick();
        assertEquals(PreferencesActivity.class.getName(), app.getPackageManager()
                .resolveActivity(shadowOf(activity).getNextStartedActivity(), 0).activityInfo.name);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void usagePiesShowTheShareOfWifiAndMobileData() throws Exception {
        // Totals are 4000 bytes and mobile 1000, so Wi-Fi is 4000 - 1000 = 3000 B, shown as 3000 /
        // 1024 = 2.93 KB, while 1000 B stays in bytes. NATIVE graphics mode makes the pie bitmaps
        // actually drawn, so their pixels can be read.
        ShadowTrafficStats.setTotalRxBytes(3000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setMobileRxBytes(600);
        ShadowTrafficStats.setMobileTxBytes(400);
        MapActivity activity = openMap();
        assertEquals("2.93 KB", text(activity, R.id.stats_wifi));
        assertEquals("1000 B", text(activity, R.id.stats_mobile));
        Bitmap wifi = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.pie1)).getDrawable()).getBitmap();
        int orange = activity.getResources().getColor(R.color.orange);
        // Two sample pixels must lie in the orange slice and one outside it.
        assertEquals(orange, wifi.getPixel(30, 20));
        assertEquals(orange, wifi.getPixel(10, 30));
        assertNotEquals(orange, wifi.getPixel(14, 10));
    }
}
