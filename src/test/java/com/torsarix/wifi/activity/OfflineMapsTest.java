/*
 * Robolectric tests for saving the visible map area for offline use and for the screens that read
 * saved areas: the save dialog's name rules and refusals, the list of saved areas, the compass
 * over one area's hotspots, and the usage statistics screen. save drives the dialog from the map.
 * saveArea stores an area directly through the map manager and waits for its callback. regions
 * reads back what is stored, so a test can save one way and check through another. Sensors and
 * traffic counters are set through Robolectric shadows before the screens read them.
 */
package com.torsarix.wifi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.torsarix.cm.lib.core.beans.HotspotArea;
import com.torsarix.cm.lib.core.beans.OfflineRegion;
import com.torsarix.cm.lib.core.managers.CartoDBMapManager;
import com.torsarix.cm.lib.core.managers.OfflineSaveResult;
import com.torsarix.wifi.R;
import com.torsarix.wifi.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class OfflineMapsTest extends MapTestBase {

    /** Types a name into the save-offline dialog and presses Save. */
    private OfflineMapDialog save(MapActivity activity, String name) {
        // The click shows the dialog fragment only after the main looper runs, so the looper is
        // idled before the fragment is looked up by its "map" tag; the dialog is returned so
        // callers can check whether it stayed open.
        activity.findViewById(R.id.map_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OfflineMapDialog dialog = (OfflineMapDialog) activity.getSupportFragmentManager().findFragmentByTag("map");
        dialog.nameEdit.setText(name);
        dialog.saveButton.performClick();
        return dialog;
    }

    private List<OfflineRegion> regions() {
        // Reads the stored regions through a new manager on each call, so the result reflects
        // whatever has been saved by then.
        return new CartoDBMapManager(app).getOfflineRegions();
    }

    @Test
    public void theVisibleAreaIsSavedUnderAFreeName() throws Exception {
        MapActivity activity = openMap();
        final OfflineMapDialog dialog = save(activity, "Sol");
        // A successful save closes the dialog or drops it from the fragment; the stored region
        // keeps the name and the two hotspots of the area around the device.
        await(() -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
        assertEquals(1, regions().size());
        assertEquals("Sol", regions().get(0).getName());
        assertEquals(2, regions().get(0).getNumHotspots());

        // A second save under the same name is refused with a toast and stores nothing.
        save(activity, "Sol");
        assertEquals("An area with this name is already saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, regions().size());
    }

    @Test
    public void aNameMustBeShortPlainAndNotBlank() throws Exception {
        MapActivity activity = openMap();
        // Names and expected errors pair by index: a blank name, a name of 23 characters against
        // the 15 limit, and a name with a punctuation mark. After each refusal the dialog must
        // still be showing, and it is dismissed so the next round opens a fresh one.
        String[] names = {"  ", "Puerta del Sol 1 Madrid", "Sol!"};
        String[] errors = {"Please type a name for the area.", "The name can have at most 15 characters.",
                "Use only letters, digits and spaces."};
        for (int i = 0; i < names.length; i++) {
            OfflineMapDialog dialog = save(activity, names[i]);
            assertEquals(errors[i], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.getDialog().isShowing());
            dialog.dismiss();
        }
        assertTrue(regions().isEmpty());
    }

    @Test
    public void anAreaWithoutHotspotsOrTooLargeIsNotSaved() throws Exception {
        MapActivity activity = openMap();
        // Moves the camera away from the device's hotspots; the test waits until the latest dialog
        // is no longer a MaterialDialog and then reads the alert's message.
        activity.map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(41.3874, 2.1686)));
        save(activity, "Barcelona");
        await(() -> !(ShadowDialog.getLatestDialog() instanceof MaterialDialog));
        assertEquals("There are no hotspots in this area.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        // Resetting the recorded dialogs makes the next latest dialog the one from this save; at
        // zoom 11 the area is refused as too large, and the message is read without waiting.
        ShadowDialog.reset();
        activity.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LON), 11));
        save(activity, "Madrid");
        assertEquals("The area is too large. Zoom in and try again.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertTrue(regions().isEmpty());
    }

    private void saveArea(String name, HotspotArea area) throws Exception {
        final OfflineSaveResult[] result = new OfflineSaveResult[1];
        // The one-element array lets the callback lambda hand its result back, and the wait ends
        // once the callback has run.
        new CartoDBMapManager(app).saveOfflineHotspots(name, area, saved -> result[0] = saved);
        await(() -> result[0] != null);
    }

    @Test
    public void theSavedAreasAreListedAndOpenTheCompass() throws Exception {
        // Two areas are stored directly; in the list, row 1 shows Sol with its two hotspots.
        saveArea("Sol", new HotspotArea(40.42, -3.70, 40.41, -3.71));
        saveArea("Retiro", new HotspotArea(40.42, -3.68, 40.41, -3.69));
        com.syvezo.fon.OfflineMapsActivity activity = Robolectric.buildActivity(com.syvezo.fon.OfflineMapsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.map_list);
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Sol", text(row, android.R.id.text1));
        assertEquals("2 hotspots", text(row, android.R.id.text2));

        // Clicking the row starts the compass with the area's name and the numeric id of the
        // region at index 1 of the stored list.
        row.performClick();
        Intent compass = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.syvezo.fon.CompassActivity.class.getName(), compass.getComponent().getClassName());
        assertEquals("Sol", compass.getStringExtra("name"));
        assertEquals(Integer.parseInt(regions().get(1).getId()), compass.getIntExtra("mapid", 0));
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theCompassPointsToTheNearestHotspotsOfAnArea() throws Exception {
        saveArea("Madrid", new HotspotArea(40.43, -3.68, 40.40, -3.72));
        // Both sensors are registered with the shadowed sensor manager before the compass starts,
        // so that it can listen to them; the intent asks for map id 1.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        Intent intent = new Intent(app, com.syvezo.fon.CompassActivity.class).putExtra("mapid", 1).putExtra("name", "Madrid");
        final CompassActivity activity = Robolectric.buildActivity(com.syvezo.fon.CompassActivity.class, intent).setup().get();
        await(() -> text(activity, R.id.spots_around).length() > 0);
        assertEquals("5 hotspots in this area", text(activity, R.id.spots_around));
        ListView spots = (ListView) activity.findViewById(R.id.spots_list);
        assertEquals(5, spots.getCount());
        // The first spot is at the device position, so the distance shows 0 m; choosing item 1
        // shows that hotspot's distance instead.
        assertEquals("0", text(activity, R.id.distance));
        assertEquals("m", text(activity, R.id.distance_unit));

        shadowOf(spots).performItemClick(1);
        assertEquals("349", text(activity, R.id.distance));

        View compass = activity.findViewById(R.id.compass);
        // Clearing the invalidation flag first proves that the two sensor readings are what make
        // the compass redraw. Gravity only on the z axis means the device lies flat, and the
        // magnetic reading lies along y with no x part.
        shadowOf(compass).clearWasInvalidated();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[]{0, 20, -40}).build());
        assertTrue(shadowOf(compass).wasInvalidated());

        // The device lies flat toward magnetic north, which is east of true north by the declination.
        final List<Float> turns = new ArrayList<>();
        // A Canvas that only records rotate calls captures the angle the compass draws with; only
        // the first recorded rotation is compared.
        compass.draw(new Canvas() {
            @Override
            public void rotate(float degrees) {
                turns.add(degrees);
            }
        });
        // The declination at the device position is checked to be non-zero so the test can tell
        // true north from magnetic north; the first rotation must equal its negative.
        float declination = new GeomagneticField((float) LAT, (float) LON, 0, System.currentTimeMillis()).getDeclination();
        assertNotEquals(0, declination, 0.1);
        assertEquals(-declination, turns.get(0), 0.01);
    }

    @Test
    public void aCompassLeftBeforeItsHotspotsLoadListensOnlyOnceBack() throws Exception {
        saveArea("Madrid", new HotspotArea(40.43, -3.68, 40.40, -3.72));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // another task of the app holds the background queue until the user has left the screen
        CountDownLatch busy = holdBackgroundQueue();
        Intent intent = new Intent(app, com.syvezo.fon.CompassActivity.class).putExtra("mapid", 1).putExtra("name", "Madrid");
        ActivityController<com.syvezo.fon.CompassActivity> controller = Robolectric.buildActivity(com.syvezo.fon.CompassActivity.class, intent).setup().pause();
        final CompassActivity activity = controller.get();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Released while the screen is paused, the load completes, and it must not register sensor
        // or location listeners while the screen is not in front.
        busy.countDown();
        await(() -> text(activity, R.id.spots_around).length() > 0);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Resuming registers both kinds of listener.
        controller.resume();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void usageStatsShowThisMonthAndAllTime() throws Exception {
        // The month start was stored in a past month: the counters now are where this month starts.
        Utils.setLongPreference(app, "trafficMonth", 0);
        // At the first service run the totals are 4000 B and mobile 1000 B, which become the month
        // start; at the second run they are 10000 B and 2000 B. This month Wi-Fi is (10000 - 2000)
        // - (4000 - 1000) = 5000 B = 4.88 KB and mobile 2000 - 1000 = 1000 B. All time, Wi-Fi is
        // 8000 B = 7.81 KB and mobile 2000 B = 1.95 KB.
        ShadowTrafficStats.setTotalRxBytes(3000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setMobileRxBytes(500);
        ShadowTrafficStats.setMobileTxBytes(500);
        runService(com.syvezo.fon.TutorService.class, new Intent());
        ShadowTrafficStats.setTotalRxBytes(6000);
        ShadowTrafficStats.setTotalTxBytes(4000);
        ShadowTrafficStats.setMobileRxBytes(1500);
        ShadowTrafficStats.setMobileTxBytes(500);
        runService(com.syvezo.fon.TutorService.class, new Intent());
        StatsActivity activity = Robolectric.buildActivity(com.syvezo.fon.StatsActivity.class).setup().get();
        assertEquals("4.88 KB", text(activity, R.id.stats_wifi));
        assertEquals("1000 B", text(activity, R.id.stats_mobile));
        activity.findViewById(R.id.stats_all).performClick();
        assertEquals("7.81 KB", text(activity, R.id.stats_wifi));
        assertEquals("1.95 KB", text(activity, R.id.stats_mobile));
        // Opening the statistics also starts TutorService, and with consistent counters no dialog
        // is shown.
        assertEquals("com.syvezo.fon.TutorService", shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void negativeUsageCountersStartAgain() throws Exception {
        // A negative stored mobile counter is reset when the statistics screen opens; reading it
        // with a default of -1 confirms that 0 was actually written, and an alert explains the
        // reset.
        Utils.setLongPreference(app, "mobileTraffic", -100000);
        Robolectric.buildActivity(com.syvezo.fon.StatsActivity.class).setup();
        assertEquals(0, Utils.getLongPreference(app, "mobileTraffic", -1));
        assertEquals("The usage counters were wrong, so they start again from now.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }
}
