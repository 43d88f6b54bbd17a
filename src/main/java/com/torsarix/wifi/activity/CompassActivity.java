/*
 * Loads the offline hotspots of one named map, ranks them by straight-line distance from the best
 * known location, lists the nearest few and turns a compass toward the chosen one. onCreate wires
 * the views and sensors and, only when both an accelerometer and a magnetometer exist, runs
 * DisplayHotspotsTask. That task's onPostExecute sets dataAdapter and destinationLoc, which
 * onResume checks before it registers sensor listeners and location updates. Each sensor event
 * smooths its reading through lowPass and calls updateCompass, which combines device azimuth,
 * magnetic declination and the bearing to the target into the values passed to compassView.
 * onPause hands the location manager to mapManager.onStop and unregisters the sensor listener.
 */
package com.torsarix.wifi.activity;

import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.exceptions.MapException;
import com.torsarix.cm.lib.core.managers.CartoDBMapManager;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.R;
import com.torsarix.wifi.map.MapManager;
import com.torsarix.wifi.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CompassActivity extends FonActivity implements
        MapManager.ShowGpsAlertListener {

    private static final String TAG = CompassActivity.class.getName();

    /**
     * Caps the rows shown in the list: with 20 hotspots only the nearest 8 appear, and with 5 all
     * 5 do.
     */
    protected static final int MAX_FONSPOTS = 8;
    /**
     * Smoothing weight for lowPass: each new reading moves the stored value halfway toward it, so
     * stored 10 and reading 20 give 15.
     */
    private static final float ALPHA = 0.5f;

    private ProgressBar progressBar;
    private ListView spotsList;
    private SimpleAdapter dataAdapter;
    /**
     * Holds one map per hotspot with keys id, distance (a Float in metres), distance_text, lat and
     * long. It is filled on the background thread and sorted there before the list is built from
     * it.
     */
    protected ArrayList<HashMap<String, Object>> spots = new ArrayList<HashMap<String, Object>>();

    private CompassView compassView;
    private TextView distanceText;
    private TextView mapName;
    private TextView spotsAround;
    protected String name;
    private int mapid;

    private LocationManager locationManager;
    MapManager mapManager;

    /* To animate info panel items */
    private boolean infoAbierto = false;
    private SlidingPanel slidingPanel;
    private View infoPanel, infoHeader, handler, mainContainer,
            compassContainer;
    private PanelAnimationListener panelListener;
    private TextView units;

    /* Sensor vars */
    final int matrix_size = 9;
    float[] rotationMatrix = new float[matrix_size];
    float[] remappedMatrix = new float[matrix_size];
    float[] inclinationMatrix = new float[matrix_size];
    float[] orientationValues = new float[3];
    /**
     * mags and accels stay null until the first event from their sensor, and updateCompass
     * computes no orientation until both are set.
     */
    float[] mags = null;
    float[] accels = null;
    float[] orients = null;
    private SensorManager sensorManager;
    private Sensor accelerometer, magnetometer;

    /**
     * Target of the compass. It stays null until the first successful load, and onResume uses that
     * as its signal that the list is ready.
     */
    private Location destinationLoc;
    private Location myLoc;
    /**
     * Set only after listeners are registered, so onPause unregisters only when there is something
     * to unregister.
     */
    private boolean sensorRunning;

    /**
     * Count of every hotspot in the map, shown in the header even though the list is capped at
     * MAX_FONSPOTS.
     */
    protected int totalHotspots = 0;
    private float distance;

    /**
     * Captured once in onCreate and used as the centre for distance ranking; if it is null the
     * task builds no list.
     */
    protected Location currentLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compass);

        headerLayout = (ViewGroup) findViewById(R.id.header_layout);
        headerText = (TextView) headerLayout.findViewById(R.id.header_title);
        headerText.setText(R.string.offline_maps_title);

        mapManager = MapManager.getInstance();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The best location is read right after tracking starts, so on a fresh start
        // currentLocation may still be null.
        mapManager.startLocation(this, this, locationManager, null, null, true);
        currentLocation = MapManager.getInstance().getCurrentBestLocation();

        infoPanel = findViewById(R.id.info_panel);
        infoHeader = findViewById(R.id.info_header);
        compassContainer = findViewById(R.id.compass_container);
        mapName = (TextView) findViewById(R.id.map_name);
        spotsAround = (TextView) findViewById(R.id.spots_around);
        handler = findViewById(R.id.handler);
        mainContainer = findViewById(R.id.main_container);
        panelListener = new PanelAnimationListener(this);
        spotsList = (ListView) findViewById(R.id.spots_list);
        slidingPanel = new SlidingPanel(infoPanel, infoHeader, handler,
                mainContainer, compassContainer, panelListener);
        slidingPanel.setScrollableView(spotsList);
        slidingPanel.initializePanelAnimation();

        distanceText = (TextView) findViewById(R.id.distance);
        progressBar = (ProgressBar) findViewById(R.id.progressBarLoading);
        units = (TextView) findViewById(R.id.distance_unit);
        // The launching intent must carry both extras; name is what selects the offline hotspots
        // to load.
        mapid = getIntent().getExtras().getInt("mapid");
        name = getIntent().getExtras().getString("name");
        mapName.setText(name);

        compassView = (CompassView) findViewById(R.id.compass);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        FonApp.getFonAnalytics().track("CompassActivity created");

        // Both sensors are needed because updateCompass builds its rotation matrix from
        // accelerometer and magnetometer readings together; without them the screen closes right
        // away.
        if ((accelerometer != null) && (magnetometer != null)) {
            new DisplayHotspotsTask().execute();

        } else {
            Toast.makeText(this, "No ORIENTATION Sensor", Toast.LENGTH_LONG)
                    .show();
            sensorRunning = false;
            finish();

        }

    }

    @Override
    public void onStart() {
        super.onStart();
        FonApp.getFonAnalytics().track("CompassActivity started");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both fields are set only after the first successful load, so resuming before the task
        // finishes registers nothing. onPostExecute does that registration itself if the screen
        // is resumed by then.
        if (destinationLoc != null && dataAdapter != null) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            MapManager.getInstance().startLocation(this, null, locationManager, null, null, true);

            if (accelerometer != null && magnetometer != null) {
                sensorManager.registerListener(mySensorEventListener, accelerometer,
                        SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager.registerListener(mySensorEventListener, magnetometer,
                        SensorManager.SENSOR_DELAY_NORMAL);
                sensorRunning = true;
            }
        }
    }

    @Override
    public void showGpsDialog() {
        if (mapManager.isFineLocationGranted(this)){
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                showGpsAlert().show();
        }
    }

    /**
     * Toggles the info panel open or closed. The compass container height is measured on every
     * call because the panel animation uses it. The view argument is never read, so the list click
     * handler passes null.
     */
    public void doInfoPanelClick(View view) {
        slidingPanel.viewHeight = findViewById(R.id.compass_container)
                .getHeight();
        if (infoAbierto == false) {
            infoAbierto = true;
            slidingPanel.moveInfo(-slidingPanel.modifierY);
        } else {
            infoAbierto = false;
            slidingPanel.moveInfo();

        }
    }

    /**
     * Orders hotspot maps by ascending distance; each map must hold a Float under "distance" or
     * the cast fails.
     */
    public class DistanceComparator implements
            Comparator<HashMap<String, Object>> {
        @Override
        public int compare(HashMap<String, Object> o1,
                           HashMap<String, Object> o2) {
            return ((Float) o1.get("distance")).compareTo((Float) o2
                    .get("distance"));
        }
    }

    private class DisplayHotspotsTask extends
            AsyncTask<Void, Void, List<HashMap<String, Object>>> {

        /**
         * Separates a failed load, which shows an error toast, from a load that simply had no
         * location to rank against.
         */
        private boolean loadFailed;

        @Override
        protected void onPreExecute() {
            spotsAround.setText("");
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                units.setVisibility(View.GONE);
            }
        }

        @Override
        protected List<HashMap<String, Object>> doInBackground(Void... params) {
            try {

                CartoDBMapManager mapManager = new CartoDBMapManager(getApplicationContext());
                List<Hotspot> hotspots = mapManager.getOfflineHotspots(name);

                // Written on the background thread and read in onPostExecute, which runs only
                // after doInBackground returns.
                totalHotspots = hotspots.size();
                List<HashMap<String, Object>> hotspotDataList = null;

                // Without a current location no distances can be computed, so null is returned and
                // onPostExecute leaves the list empty without an error.
                if (currentLocation != null) {
                    float[] distanceResults = new float[1];

                    double latcent = currentLocation.getLatitude();
                    double longcent = currentLocation.getLongitude();

                    for (Hotspot spot : hotspots) {
                        Location.distanceBetween(latcent, longcent, spot.getLatitude(), spot.getLongitude(),
                                distanceResults);

                        HashMap<String, Object> hotspotHashMap = new HashMap<String, Object>();
                        hotspotHashMap.put("id", spot.getID());
                        // distanceBetween writes the distance in metres into element 0; the
                        // one-element array is reused for every hotspot.
                        hotspotHashMap.put("distance", distanceResults[0]);
                        // Distances under 1000 m use the metres string and larger ones the
                        // kilometres string, both formatted by Utils.getDistance; updateCompass
                        // switches units at the same threshold.
                        hotspotHashMap.put("distance_text", CompassActivity.this.
                                getResources().getString(distanceResults [0] < 1000 ? R.string.n_meters : R.string.n_kms,
                                Utils.getDistance(distanceResults[0])));
                        hotspotHashMap.put("long", spot.getLongitude());
                        hotspotHashMap.put("lat", spot.getLatitude());
                        spots.add(hotspotHashMap);
                    }

                    Collections.sort(spots, new DistanceComparator());

                    // Takes the smaller of the list size and the cap, e.g. 3 spots give subList(0,
                    // 3) and 12 spots give subList(0, 8).
                    int maxHotspot = spots.size() < MAX_FONSPOTS ? spots.size() : MAX_FONSPOTS;
                    // The sublist is a view backed by spots, and it becomes the adapter's data.
                    hotspotDataList = spots.subList(0, maxHotspot);
                }

                return hotspotDataList;
            } catch (MapException e) {
                e.printStackTrace();
                loadFailed = true;
            }
            // Reached only after a MapException, so onPostExecute gets null with loadFailed set.
            return null;
        }

        @Override
        protected void onPostExecute(final List<HashMap<String, Object>> hashMaps) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                units.setVisibility(View.VISIBLE);
            }
            if (loadFailed)
                Toast.makeText(CompassActivity.this, R.string.error_loading_offline_hotspots, Toast.LENGTH_LONG).show();

            // A null or empty result leaves destinationLoc null, so the compass never starts and
            // onResume keeps skipping its registration.
            if (hashMaps != null && hashMaps.size() > 0) {
                try {
                    spotsAround.setText(CompassActivity.this.getResources().getString(R.string.n_spots_around, totalHotspots));

                    int[] to = new int[]{R.id.spot_id, R.id.spot_distance};
                    String[] from = new String[]{"id", "distance_text"};

                    dataAdapter = new SimpleAdapter(CompassActivity.this, hashMaps, R.layout.spot_list_item, from, to);
                    spotsList.setAdapter(dataAdapter);
                    // The list is sorted ascending, so the first entry, the nearest hotspot, is
                    // the default target.
                    HashMap<String, Object> map = hashMaps.get(0);

                    destinationLoc = new Location("text");
                    destinationLoc.setLatitude((Double) map.get("lat"));
                    destinationLoc.setLongitude((Double) map.get("long"));

                    updateCompass();

                    spotsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            HashMap<String, Object> map = hashMaps.get(position);

                            destinationLoc = new Location("text");
                            destinationLoc.setLatitude((Double) map.get("lat"));
                            destinationLoc.setLongitude((Double) map.get("long"));

                            updateCompass();
                            // Choosing a row retargets the compass and then toggles the info
                            // panel, which moves it away from the list.
                            doInfoPanelClick(null);
                        }

                    });

                    // Location updates and sensor listeners start only once a target exists,
                    // because updateCompass reads destinationLoc, and only while the screen is
                    // resumed; otherwise onResume starts them.
                    if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                        return;
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    MapManager.getInstance().startLocation(CompassActivity.this, null, locationManager, null, null, true);

                    if (accelerometer != null && magnetometer != null) {
                        sensorManager.registerListener(mySensorEventListener, accelerometer,
                                SensorManager.SENSOR_DELAY_NORMAL);
                        sensorManager.registerListener(mySensorEventListener, magnetometer,
                                SensorManager.SENSOR_DELAY_NORMAL);
                        sensorRunning = true;
                    }
                } catch (Exception ex) {
                }

            }
        }
    }

    /**
     * Builds the GPS prompt without showing it; showGpsDialog calls show. The positive button
     * opens the system location settings and the negative one only dismisses the dialog.
     */
    private Dialog showGpsAlert() {
        return new AlertDialogWrapper.Builder(this)
                .setTitle(R.string.enable_gps)
                .setMessage(R.string.enable_gps_dialog)
                .setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.enable_gps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }).create();
    }

    /**
     * Requires destinationLoc to be non-null because distanceTo and bearingTo read it. It does
     * nothing while no current location is known, and it leaves the arrow unchanged until both
     * sensor arrays hold data.
     */
    private void updateCompass() {
        myLoc = mapManager.getCurrentBestLocation();
        if (myLoc != null) {
            distance = myLoc.distanceTo(destinationLoc);
            distanceText.setText(Utils.getDistance(distance));

            if (distance >= 1000.0f) {
                units.setText(R.string.kms);
            } else {
                units.setText(R.string.meters);
            }

            // The field model needs position, altitude and time; only its declination is used, to
            // correct the magnetic azimuth below.
            GeomagneticField gmf = new GeomagneticField(
                    Double.valueOf(myLoc.getLatitude()).floatValue(),
                    Double.valueOf(myLoc.getLongitude()).floatValue(),
                    Double.valueOf(myLoc.getAltitude()).floatValue(),
                    System.currentTimeMillis());

            if (mags != null && accels != null) {
                // getRotationMatrix returns false when it cannot derive a rotation from the
                // readings; that frame is skipped and the compass keeps its last state.
                boolean gotRotation = SensorManager.getRotationMatrix(
                        rotationMatrix, inclinationMatrix, accels, mags);
                if (gotRotation) {
                    int worldAxisForDeviceAxisX;
                    int worldAxisForDeviceAxisY;

                    // Mapping X to X and Y to Y leaves the rotation matrix as it is, so azimuth is
                    // measured for the device in its natural orientation.
                    worldAxisForDeviceAxisX = SensorManager.AXIS_X;
                    worldAxisForDeviceAxisY = SensorManager.AXIS_Y;

                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            worldAxisForDeviceAxisX, worldAxisForDeviceAxisY,
                            remappedMatrix);

                    SensorManager.getOrientation(remappedMatrix,
                            orientationValues);

                    // Converts the radian azimuth to degrees and adds the local declination,
                    // turning magnetic north into true north so it matches bearingTo.
                    float azimuth = Utils.toPositiveDegrees(orientationValues[0]) + gmf.getDeclination();

                    float bearing = myLoc.bearingTo(destinationLoc);
                    // bearingTo returns -180 to 180 degrees, so negative values are shifted into 0
                    // to 360, e.g. -30 becomes 330.
                    bearing = bearing < 0.0f ? 360.0f + bearing : bearing;

                    // The target's angle relative to where the device points, e.g. bearing 330 and
                    // azimuth 350 give -20, which becomes 340.
                    float heading = bearing - azimuth;
                    heading = heading < 0.0f ? 360.0f + heading : heading;
                    compassView.update(azimuth, heading);
                }
            }
        }
    }

    private SensorEventListener mySensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // The values array is cloned before filtering because the first filtered
                    // result is stored as is, and it must not alias an array the framework may
                    // refill.
                    accels = lowPass(event.values.clone(), accels);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mags = lowPass(event.values.clone(), mags);
                    break;
                case Sensor.TYPE_ORIENTATION:
                    orients = event.values;
                    break;
            }

            // Every reading from either sensor triggers a full recompute, so the compass refreshes
            // at the combined rate of both listeners.
            updateCompass();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * The first call returns input itself, which becomes the stored array. Later calls update
     * output in place. For example, stored {2, 4} and input {4, 0} become {3, 2}.
     */
    protected float[] lowPass(float[] input, float[] output) {
        if (output == null) return input;

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location tracking is handed back to mapManager on every pause, while the sensor listener
        // is removed only if it was registered.
        mapManager.onStop(locationManager);
        if (sensorRunning)
            sensorManager.unregisterListener(mySensorEventListener);
    }

}
