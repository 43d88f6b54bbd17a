/*
 * Runs the main map screen. It shows a Google map with hotspots fetched for the visible region, a
 * sliding info panel that describes the current connection, a side menu, a place search box, a
 * speed test and traffic charts. onCreate binds the views and asks for the map asynchronously, and
 * continueSetup finishes wiring once a map exists. Camera moves call loadFonSpots, whose download
 * callback goes to loadHotSpots, which ends in setConnInfo choosing one of the set...Info layouts.
 * FonConnectReceiver, registered in onResume and unregistered in onPause, reacts to connect
 * broadcasts using the FORCE_OVER_PREFERRED_NETWORK and FORCE_DISCONNECT preference flags that
 * doButtonConnect and the lifecycle methods also set and clear.
 */
package com.torsarix.wifi.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.beans.HotspotArea;
import com.torsarix.cm.lib.core.exceptions.MapException;
import com.torsarix.cm.lib.core.managers.CartoDBMapManager;
import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.cm.lib.core.managers.OfflineSaveResult;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.connectivity.android.component.AndroidConnectivityAPI;
import com.torsarix.connectivity.android.util.api.DeviceUtils;
import com.torsarix.wifi.FONStatus;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.R;
import com.torsarix.wifi.connectivity.ConnectivityUtils;
import com.torsarix.wifi.job.NetworkSubscriber;
import com.torsarix.wifi.map.FonSpotsMap;
import com.torsarix.wifi.map.MapManager;
import com.torsarix.wifi.map.PlacesManager;
import com.torsarix.wifi.network.configuration.ConfigurationManagerImpl;
import com.torsarix.wifi.services.FonWifiManagementService;
import com.torsarix.wifi.stats.BootBroadcastReceiver;
import com.torsarix.wifi.util.DLog;
import com.torsarix.wifi.util.FONPreferences;
import com.torsarix.wifi.util.FONUtils;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.MenuAnimation;
import com.torsarix.wifi.util.PieChart;
import com.torsarix.wifi.util.SpeedTester;
import com.torsarix.wifi.util.UIUtils;
import com.torsarix.wifi.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity itself is the map's camera-change and marker-click listener (registered in
 * setUpMapIfNeeded), the info panel's touch listener (registered in onCreate), and the GPS-alert
 * listener passed to MapManager.startLocation.
 */
public class MapActivity extends FragmentActivity implements    GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener,
        View.OnTouchListener, MapManager.ShowGpsAlertListener  {

    private static final String TAG = MapActivity.class.getName();
    public static final String NOT_ENOUGH_CREDIT_EXTRA = "NOT_ENOUGH_CREDIT_EXTRA";

    /**
     * showGpsDialog skips the GPS dialog while this is true. showGpsAlert sets it whenever it
     * builds a dialog, and only the positive button (through enableLocationSettings) clears it, so
     * after the negative button showGpsDialog stops offering the dialog for this activity
     * instance.
     */
    private boolean isShowAlert = false;
    /**
     * onCreate skips the Wi-Fi dialog while this is true. It is set when showWifiAlert builds a
     * dialog and cleared only by that dialog's positive button, through enableWifiSettings.
     */
    private boolean isShowWifiAlert = false;

    /**
     * setInfoHeight maps each value to a fraction of the panel's view height: MAXIMUM to 60%,
     * NO_SPEED_TEST to 50% and DISCONNECTED to 40%. The fraction sets how far openInfo slides the
     * panel.
     */
    public enum InfoHeights {
        MAXIMUM_INFO_HEIGHT,
        NO_SPEED_TEST_INFO_HEIGHT,
        DISCONNECTED_INFO_HEIGHT
    }

    //Own fields
    protected FonApp ctx;
    protected FonSpotsMap fonMap;
    protected GoogleMap map;
    protected ConnectivityManager connectivityManager;
    private ConnectionManager connectionManager;
    protected MapManager fonMapManager = MapManager.getInstance();
    /**
     * True while the info panel is open. Only openInfo and closeInfo change it. It blocks marker
     * clicks, makes setInfoHeight a no-op, picks the fling direction that counts, and decides
     * whether MyAnimationListener refreshes the connection info.
     */
    protected boolean infoAbierto = false;
    /**
     * Counts forced-connect broadcasts that arrive with a status other than LOGGED_IN.
     * FonConnectReceiver keeps it across broadcasts.
     */
    int tries = 0;
    /**
     * Set when a marker is clicked on a small screen and cleared by closeInfo. While it is set,
     * camera changes do not reload hotspots, so the focused marker's set is not replaced under the
     * open panel.
     */
    protected boolean stopLoadingSpots = false;
    /**
     * Holds -1 until setConnInfo first stores the value from ConnectivityUtils.getConnStatus.
     * setFonSpotInfo acts only when it equals 7, the same value for which setConnInfo calls
     * set3GConnectedInfo.
     */
    protected int connStatus = -1;
    WifiManager wm;
    /**
     * Guards against overlapping downloads. True means no hotspot request is pending. loadFonSpots
     * sets it false before requesting, and loadHotSpots, a MapException and onPause set it back to
     * true.
     */
    protected boolean loadedFonSpots = true;
    /**
     * Together with errorTime, keeps a connection error on the panel. For 10 seconds after the
     * error, setConnInfo returns without redrawing.
     */
    private boolean connectingError = false;
    private long errorTime;
    /**
     * cameraMove and cameraUpdate hold a camera move that is deferred until the panel animation
     * starts. onMarkerClick and getLocationInCloseInfo fill them, and
     * MyAnimationListener.onAnimationStart plays the move once and clears the flag.
     */
    private boolean cameraMove = false;
    private CameraUpdate cameraUpdate;
    protected boolean reloadMap;
    protected SlidingPanel slidingPanel;
    protected MenuAnimation menuAnimation;
    protected boolean largeScreen = false;
    /**
     * Lowest camera zoom at which loadFonSpots downloads hotspots. A camera at zoom 9.5 loads
     * nothing, while zoom 10 or closer does. The field is static, so every instance shares it.
     */
    protected static int maxZoomOut = 10;

    //Main UI Info Children
    private TextView connectedUser;
    protected TextView connectionTypeTextView;
    protected TextView connectionDescriptionTextView;
    protected TextView connectionNameTextView;

    protected TextView headerTitle;
    Display display;
    LinearLayout infoPanel;
    protected LinearLayout extraInfo;
    private AutoCompleteTextView search;

    protected LinearLayout speedTest;
    protected ViewGroup testResult;
    private RelativeLayout testRunningContainer;
    private ImageView testBackground;
    private ImageView testRunning;
    View mapview;
    private RelativeLayout infoHeader;

    protected LinearLayout getDirection;
    protected CheckBox login;
    protected TextView loginText;
    protected LinearLayout loginContainer;

    private Button speedTestButton;
    private Button cancelSearch;
    private Button mBothProviderButton;
    private TextView getDirectionText;
    private TextView testResultText;
    private TextView testResultDesc;
    private TextView speedTestText;

    //Menu Window and its children
    private RelativeLayout menuLayout;
    private LinearLayout mapLayout;
    private Button menuButton;
    private TextView menuProfile;
    private TextView menuUsage;
    private TextView menuAccount;
    private TextView menuHelp;
    private TextView menuOffline;
    private TextView menuMap;
    protected View stats;
    private TextView statsWifi;
    private TextView statsMobile;

    //Extra info and its children
    protected TextView offlineMapText1;
    protected TextView offlineMapText2;
    private TextView offlineMapText3;

    //Animation views
    private View handler;
    private View mainContainer;
    private View viewContainer;

    //Format fonts
    Typeface light;
    Typeface medium;
    Typeface regular;
    private Typeface bold;
    Typeface mediumItalic;
    protected View speedTestMyFonSpotsSeparator;
    protected View myFonSpotsConnectionStatsSeparator;
    private View connectionInfoSpeedTestSeparator;

    protected ViewGroup mapDownload;

    //User Info in View Menu.
    String userName;
    /**
     * userName and password are reloaded from the CoreLibrary configuration in each successful
     * onResume. doMyProfileClick uses them to choose between the preferences and the account
     * screen.
     */
    String password;

    SharedPreferences prefs;
    Geocoder geocoder;

    /**
     * Set by doInfoPanelClick and cleared by MyAnimationListener.onAnimationEnd, so taps and
     * flings are ignored while a panel animation is running.
     */
    private boolean infoClicked;

    /**
     * Description of the suggestion picked in the search box. RequestPlaceTask shows it in
     * offlineMapText1 once the place's coordinates arrive.
     */
    String placeName;
    /**
     * setStats uses mobileTraffic, totalTraffic and wifiTraffic first as byte counts and then
     * overwrites the mobile and Wi-Fi values with whole percentages of the total.
     */
    private long mobileTraffic;
    private long totalTraffic;

    private long wifiTraffic;
    private GestureDetector flingDetector;

    private BroadcastReceiver fonConnectReceiver;
    private LocationManager mLocationManager;

    /**
     * Does nothing unless auto-connect is enabled in FONPreferences. Below API 26 it initializes
     * AndroidConnectivityAPI with a check endpoint and subscribes a NetworkSubscriber inside this
     * process. From API 26 it starts FonWifiManagementService as a foreground service with the
     * START_SERVICE action.
     */
    private void startWifiService() {
        if (FONPreferences.isAutoConnectEnabled(this)) {
            DLog.i(TAG, TAG + ": Starting WiFi handle service");
            Intent startServiceIntent = new Intent(this, FonWifiManagementService.class);
            startServiceIntent.setAction("com.torsarix.wifi.services.START_SERVICE");
            if (Build.VERSION.SDK_INT < 26) {
                AndroidConnectivityAPI.initialize(getApplication(), "http://connectivity-check.example/get204");
                AndroidConnectivityAPI.addNetworkStateSubscriber(new NetworkSubscriber(this));
            } else {
                //android oreo limitation...
                startForegroundService(startServiceIntent);
            }
        } else {
            DLog.i(TAG, TAG + ": AutoConnect is disabled, can't start the service automatically");
        }
    }

    /*
     * Called when the Activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        FonApp.getFonAnalytics().track("MapActivity started");
    }

    /*
     * Called when the Activity is no longer visible.
     */
    @Override
    protected void onStop() {
        // Stops location updates and clears the forced-connect flag and FONStatus error. A
        // broadcast that arrives after the user leaves is then not treated as the answer to a
        // connect the user started.
        fonMapManager.onStop(mLocationManager);
        Utils.savePreference(this, "FORCE_OVER_PREFERRED_NETWORK", false);
        FONStatus.removeError(this);
        super.onStop();
    }

    /**
     * Callback from MapManager. The dialog appears only when fine location is granted, the GPS
     * provider is off, and no GPS dialog built earlier is still pending according to isShowAlert.
     */
    @Override
    public void showGpsDialog() {
        if (fonMapManager.isFineLocationGranted(this)
                && !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !isShowAlert) {
            showGpsAlert().show();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binds every view and listener the later lifecycle steps use, then asks for the map.
        // continueSetup finishes the setup once a map exists, and location and connection info
        // start in onResume.
        super.onCreate(savedInstanceState);

        // The orientation is locked before setContentView so the layout is inflated once for the
        // fixed orientation.
        if(largeScreen){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ctx = (FonApp) getApplication();

        // Started before the layout is set, so the auto-connect machinery runs even if later view
        // setup fails.
        startWifiService();

        setContentView(R.layout.localize);

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        wm = (WifiManager) getSystemService(WIFI_SERVICE);
        // If Wi-Fi is off, offers a dialog that leads to the system Wi-Fi settings.
        // isShowWifiAlert stops a second dialog while the first is pending.
        if (!wm.isWifiEnabled()) {
            if (!isShowWifiAlert) {
                showWifiAlert().show();
            }
        }

        fonConnectReceiver = new FonConnectReceiver();

        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        mapLayout = (LinearLayout) findViewById(R.id.menu);
        menuButton = (Button) findViewById(R.id.menu_button);
        cancelSearch = (Button) findViewById(R.id.search_cancel);
        cancelSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                menuButton.setVisibility(View.VISIBLE);
                // Turns following back on and centres on the best known location, if any, undoing
                // RequestPlaceTask.
                fonMapManager.setUpdateLocation(true);
                clickedView.setVisibility(View.GONE);
                map.setMyLocationEnabled(true);
                if (fonMapManager.getCurrentBestLocation() != null) {
                    CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(fonMapManager.getCurrentBestLocation().getLatitude(), fonMapManager.getCurrentBestLocation().getLongitude()));
                    map.animateCamera(cu);
                }
                search.setText("");
            }
        });


        display = getWindowManager().getDefaultDisplay();

        connectedUser = (TextView) findViewById(R.id.connected_user);
        connectionTypeTextView = (TextView) findViewById(R.id.conn_type);

        connectionDescriptionTextView = (TextView) findViewById(R.id.conn_desc);
        connectionNameTextView = (TextView) findViewById(R.id.conn_name);

        infoPanel = (LinearLayout) findViewById(R.id.info_panel);
        extraInfo = (LinearLayout) findViewById(R.id.extra_info);

        search = (AutoCompleteTextView) findViewById(R.id.search);
        final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the Done action is handled, by hiding the keyboard. Returning false for other
        // actions leaves them to the platform's default handling.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                Log.d(TAG, "actionId" + actionId);

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        // Keeps the keyboard tied to the search box's focus: it opens when the box gains focus and
        // closes when it loses it.
        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
                }else{
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
            }
        });

        mapview = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getView();
        speedTest = (LinearLayout) findViewById(R.id.speed_test);
        testResult = (ViewGroup) findViewById(R.id.test_result);
        infoHeader = (RelativeLayout) findViewById(R.id.info_header);
        testRunning = (ImageView) findViewById(R.id.test_running);
        getDirection = (LinearLayout) findViewById(R.id.getdirection);
        login = (CheckBox) findViewById(R.id.login);
        loginText = (TextView) findViewById(R.id.login_text);
        loginContainer = (LinearLayout) findViewById(R.id.login_container);
        testBackground = (ImageView) findViewById(R.id.test_result_background);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        speedTestButton = (Button) findViewById(R.id.speed_test_button);
        getDirectionText = (TextView) findViewById(R.id.getdirection_text);
        testResultText = (TextView) findViewById(R.id.test_result_text);
        speedTestText = (TextView) findViewById(R.id.speed_test_text);

        getDirection.setVisibility(View.GONE);

        medium = Typeface.createFromAsset(getAssets(), "fonts/PFSquareSansPro-Medium.ttf");
        regular = Typeface.createFromAsset(getAssets(), "fonts/PFSquareSansPro-Regular.ttf");
        light = Typeface.createFromAsset(getAssets(), "fonts/PFSquareSansPro-Light.ttf");
        mediumItalic = Typeface.createFromAsset(getAssets(), "fonts/PFSquareSansPro-MedItalic.ttf");
        bold = Typeface.createFromAsset(getAssets(), "fonts/PFSquareSansPro-Bold.ttf");

        menuProfile = (TextView) findViewById(R.id.menu_myprofile);
        menuUsage = (TextView) findViewById(R.id.menu_usage);
        menuAccount = (TextView) findViewById(R.id.menu_account);
        menuHelp = (TextView) findViewById(R.id.menu_help);
        menuOffline = (TextView) findViewById(R.id.menu_maps_offile);

        stats = findViewById(R.id.stats_mini);
        statsWifi = (TextView) findViewById(R.id.stats_wifi);
        statsMobile = (TextView) findViewById(R.id.stats_mobile);

        offlineMapText1 = (TextView) findViewById(R.id.map_download_text1);
        offlineMapText2 = (TextView) findViewById(R.id.map_download_text2);
        offlineMapText3 = (TextView) findViewById(R.id.map_download_text3);
        offlineMapText3.setText(R.string.save_for_offline);

        handler = findViewById(R.id.handler);
        mainContainer = findViewById(R.id.main_container);
        viewContainer = findViewById(R.id.map_container);
        geocoder = new Geocoder(this);
        // Every touch on infoPanel reaches this detector through onTouch. InfoPanelGestureDetector
        // turns single taps and vertical flings into doInfoPanelClick.
        flingDetector = new GestureDetector(this, new InfoPanelGestureDetector());
        infoPanel.setOnTouchListener(this);

        mapDownload = (ViewGroup) findViewById(R.id.map_download);

        connectionInfoSpeedTestSeparator = findViewById(R.id.separator_1);
        speedTestMyFonSpotsSeparator = findViewById(R.id.separator_2);
        myFonSpotsConnectionStatsSeparator = findViewById(R.id.separator_3);

        // initially hide the content view.
        testResult.setVisibility(View.GONE);
        speedTest.setVisibility(View.GONE);

        // SlidingPanel animates the info panel and the map container together. MyAnimationListener
        // gets the start and end callbacks that release infoClicked and play any deferred camera
        // move.
        slidingPanel = new SlidingPanel(infoPanel, infoHeader,
                handler, mainContainer, viewContainer, new MyAnimationListener(this));

        if (largeScreen) {
            //hide speed test for large devices...
            testRunningContainer.setVisibility(View.GONE);
        }

        search.setAdapter(new PlacesManager.PlacesAutoCompleteAdapter(this, android.R.layout.simple_list_item_1));
        // Suggestions are requested once two characters are typed, so one letter queries nothing.
        search.setThreshold(2);

        // A picked suggestion is resolved to coordinates on a background thread by
        // RequestPlaceTask, which then moves the camera. The keyboard is hidden first so the map
        // is visible.
        search.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PlacesManager.Place place = (PlacesManager.Place) parent.getItemAtPosition(position);
                placeName = place.description;
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                new RequestPlaceTask().execute(place.reference);
            }
        });

        // map is assigned only inside the onMapReady callback, which itself calls continueSetup.
        // The direct call below covers the case where map is already set at this point.
        setUpMapIfNeeded();
        if (map != null) {
            continueSetup();
        }

    }

    protected void continueSetup() {
        // Needs map and fonMap to exist, because startLocation below receives fonMap and loading
        // spots relies on the map. MapsInitializer is called first so CameraUpdateFactory and
        // related map classes are usable.
        MapsInitializer.initialize(this);
        initializeAnimations();

        //Pull out the menu
        menuButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                // Any touch that reaches the menu button toggles the side menu, and returning true
                // consumes the event so the button's own click handling does not run.
                if (touchedView.getId() == R.id.menu_button) {
                    menuButton.requestFocus();
                    menuAnimation.toggleSliding();
                }
                return true;
            }
        });

        attachFonts();
        //Starting SCHEDULE
        BootBroadcastReceiver.setAlarm(this);
        // Kept for doButtonConnect's WISPr logoff. The background thread below uses a separate
        // ConnectionManager instance.
        connectionManager = new ConnectionManager();

        // Updating the managed networks runs on a plain thread so its work stays off the UI
        // thread. Nothing waits for it to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectionManager connectManager = new ConnectionManager();
                connectManager.updateManagedNetworks(MapActivity.this);
            }
        }).start();


        // On post-Marshmallow devices, the network configuration is downloaded and applied
        // asynchronously by ConfigurationManagerImpl.
        if(DeviceUtils.isPostMarshmallow()){
            ConfigurationManagerImpl settings = new ConfigurationManagerImpl(this);
            settings.downloadAndApplyAsync();
        }

        // Location tracking starts here only if fine or coarse location is already granted.
        // Otherwise onRequestPermissionsResult starts it after the user answers the request made
        // in setUpMapIfNeeded.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            fonMapManager.startLocation(this, this, mLocationManager, mBothProviderButton, fonMap, true);
        }
    }

    protected void initializeAnimations() {
        // On small screens the panel animation is prepared here. The menu width is measured in a
        // global-layout callback because view widths are still zero before the first layout pass.
        if (!largeScreen) {
            slidingPanel.initializePanelAnimation();
        }

        //initialize menu animation
        menuLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the menu is sized once. On a small screen 1080 px
                // wide with a 120 px menu button, the menu gets width 960 and slides by that
                // amount.
                menuLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
                int width = 0;
                if (largeScreen) {
                    width = menuLayout.getWidth();
                } else {
                    width = getResources().getDisplayMetrics().widthPixels - menuButton.getWidth();
                }

                menuAnimation = new MenuAnimation(MapActivity.this, width);
                if (!largeScreen) {
                    // Small screen: menu fills the width beside the menu button
                    relativeParams.width = width;
                    menuLayout.setLayoutParams(relativeParams);
                }

                menuAnimation.initializeMenuAnimations(menuLayout);
                menuAnimation.initializeMapAnimations(mapLayout);
            }
        });
    }

    /**
     * Asks for the map asynchronously only while map is null, so repeated calls do not register
     * more callbacks. Inside the callback fonMap is created before continueSetup, which depends on
     * it.
     */
    @SuppressLint("MissingPermission")
    protected void setUpMapIfNeeded() {
        if (map == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            map = googleMap;
                            Log.d(TAG, "map: " + map);
                            if (map != null) {
                                fonMap = new FonSpotsMap(MapActivity.this, map);
                                Log.d(TAG, "map initialized");
                                map.setOnCameraChangeListener(MapActivity.this);
                                // Without fine or coarse permission, fine location is requested
                                // with code 1000 and the answer arrives in
                                // onRequestPermissionsResult. With either permission, the blue
                                // my-location layer is enabled straight away, which loadFonSpots
                                // requires.
                                if (ActivityCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                        && ActivityCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(MapActivity.this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
                                } else {
                                    map.setMyLocationEnabled(true);
                                }
                                map.setOnMarkerClickListener(MapActivity.this);
                                continueSetup();
                            }
                        }
                    });
        }
    }

    protected void askForLocationPermissions() {
        // If the platform says a rationale should be shown, a dialog explains the request first
        // and only its positive button asks again. Otherwise the system request with code 1000 is
        // made directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            new AlertDialog.Builder(this)
                    .setTitle("Location permessions needed")
                    .setMessage("you need to allow this permission!")
                    .setPositiveButton("Sure", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MapActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
                        }
                    })
                    .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
        }
    }

    /**
     * Each camera change reloads hotspots for the new region unless a marker is focused or loading
     * was stopped by a marker click. loadFonSpots applies its own network, zoom and in-flight
     * checks.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        if (!stopLoadingSpots && fonMap.getFocusedMarker() == null) {
            loadFonSpots();
        }
    }

    /**
     * On large screens a click only focuses the marker. On small screens clicks are ignored while
     * the panel is open. Otherwise the marker is focused, spot loading stops and the panel opens.
     * Returning true tells the map the click was handled, so its default marker behaviour does not
     * run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (largeScreen) {
            fonMap.setFocusedMarker(marker);
            return true;
        }
        if (infoAbierto) {
            return true;
        }
        stopLoadingSpots = true;
        Projection projection = map.getProjection();
        fonMap.setFocusedMarker(marker);
        Point screenCorner = map.getProjection().toScreenLocation(map.getProjection().getVisibleRegion().nearRight);
        Point cameraPoint = projection.toScreenLocation(map.getCameraPosition().target);
        Point markerPoint = projection.toScreenLocation(marker.getPosition());
        // shift the camera so the marker stays visible above the info panel
        Point newCenter = new Point(cameraPoint.x + (markerPoint.x - (int) (screenCorner.x * 0.2)),
                cameraPoint.y + (markerPoint.y - (int) (screenCorner.y * 0.3)));
        // screenCorner is roughly the map's width and height, so the marker ends up 20% across and
        // 30% down. Example: map 1000x1600, camera at (500,800), marker at (700,900). Then
        // newCenter = (500+700-200, 800+900-480) = (1000,1220). The view shifts by (500,420), and
        // the marker lands at (200,480).
        LatLng newTarget = map.getProjection().fromScreenLocation(newCenter);
        // Gestures stay off until closeInfo, so the user cannot pan away while the panel is up.
        // The camera move is queued in cameraUpdate and played by MyAnimationListener when the
        // panel animation starts.
        map.getUiSettings().setAllGesturesEnabled(false);
        cameraMove = true;
        cameraUpdate = CameraUpdateFactory.newLatLng(newTarget);
        doInfoPanelClick(infoPanel);
        return true;
    }

    /**
     * Stops location updates before pausing. loadedFonSpots is reset so a download still pending
     * when the user left does not block loading after return.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onPause() {
        fonMapManager.onStop(mLocationManager);
        super.onPause();
        loadedFonSpots = true;
        // onResume registers the receiver only when the Play Services check succeeds, so it may
        // not be registered here, and unregisterReceiver throws in that case. The exception is
        // swallowed.
        try {
            unregisterReceiver(fonConnectReceiver);
        } catch (Exception e) {    //already unregistered
        }

        FONStatus.removeError(this);
        Utils.savePreference(this, "FORCE_OVER_PREFERRED_NETWORK", false);
    }

    /**
     * Checks Google Play Services first. If they are unavailable, only the error dialog is shown,
     * and no location tracking, receiver or panel update starts.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onResume() {
        super.onResume();

        // -1 stays the result when the availability check throws, which takes the error-dialog
        // branch below.
        int resultCode = -1;
        try {
            resultCode = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(getApplicationContext());
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        Log.d(TAG, "resultCode  " + resultCode);
        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog googleAPI = GooglePlayServicesUtil.getErrorDialog(resultCode,
                    this, 1);
            googleAPI.show();
        } else {
            // The panel shows the connecting state before setConnInfo runs. If setConnInfo returns
            // early inside its 10-second error window, the connecting state stays until the next
            // refresh.
            setConnectingInfo();
            fonMapManager.setUpdateLocation(true);
            CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(this);
            userName = configuration.getUsername();
            password = configuration.getPassword();
            connectedUser.setText(userName);
            // Drops any camera move queued before the pause, so it is not replayed on the next
            // panel animation.
            cameraMove = false;

            fonMapManager.startLocation(this, null, mLocationManager, mBothProviderButton, fonMap, false);

            loginContainer.setVisibility(wm.isWifiEnabled() ? View.VISIBLE : View.GONE);
            setConnInfo();
            // The receiver listens for the app's connect-service broadcast and for connectivity
            // changes, and both go through the same FonConnectReceiver logic.
            IntentFilter filter = new IntentFilter("com.wifi.fon.ACTION_FON_CONNECT_SERVICE_BROADCAST");
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(fonConnectReceiver, filter);

            setStats();
        }
    }

    /**
     * The result is forwarded to MapManager first. If either location permission is now granted,
     * the my-location layer is enabled and location tracking starts with this activity as the GPS
     * listener.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if(fonMapManager!=null){
            fonMapManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            map.setMyLocationEnabled(true);

            fonMapManager.startLocation(this, this, mLocationManager, mBothProviderButton, fonMap, true);
        }
    }

    public void doVoidClick(View view) {
    }

    public void doMyProfileClick(View view) {
        // The preferences screen opens only when both stored credentials are non-null and
        // non-empty. Otherwise the account screen opens so the user can sign in.
        if (userName != null && password != null
                && !"".equals(userName) && !"".equals(password)) {
            Intent i = new Intent(IntentActionsFactory.getPreferencesActivityAction());
            startActivity(i);
        } else {
            Intent i = new Intent(IntentActionsFactory.getAccountActivityAction());
            startActivity(i);
        }
    }

    public void doStatsClick(View view) {
        Intent i = new Intent(IntentActionsFactory.getStatsActivityAction());
        startActivity(i);
    }

    public void openAccount(View view) {
        Intent i = new Intent(IntentActionsFactory.getAccountActivityAction());
        startActivity(i);
        // The menu is toggled after starting the account screen, so it is slid back when the user
        // returns.
        menuAnimation.toggleSliding();
    }

    public void openHelp(View view) {
        Intent i = new Intent(IntentActionsFactory.getHelpListActivityAction());
        startActivity(i);
    }

    public void openFonCredit(View view){
        Intent i = new Intent(IntentActionsFactory.getFonCreditActivityAction());
        startActivity(i);
    }

    public void doButtonDownloadMap(View view) {
        // Shows OfflineMapDialog under the tag "map" and asks for the soft keyboard on the focused
        // view.
        DialogFragment newFragment = new OfflineMapDialog();
        newFragment.show(getSupportFragmentManager(), "map");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(getCurrentFocus(), 0);
    }

    public void doMapsClick(View view) {
        Intent i = new Intent(IntentActionsFactory.getOfflineMapsActivityAction());
        startActivity(i);
    }

    public void doButtonGetDirection(View view) {
        // currLoc is captured before any asynchronous lookup, so the route starts from the
        // location known at the moment of the click. Without a focused marker, fonMap looks up the
        // nearest hotspot. With one, the marker's position is the destination.
        final Location currLoc = fonMapManager.getCurrentBestLocation();
        LatLng fonSpot = null;
        if (fonMap.getFocusedMarker() == null) {
            fonMap.getNearestFonSpot(new com.torsarix.cm.lib.core.managers.MapManager.NearestHotspotCallback() {
                @Override
                public void onNearestHotspotObtained(boolean obtained, Hotspot nearest) {
                    // When obtained is false nothing happens. A successful lookup that finds no
                    // hotspot shows a toast instead of navigating.
                    if (obtained) {
                        if (nearest == null) {
                            Toast.makeText(MapActivity.this.getApplicationContext(), getString(R.string.no_hotspots_in_region), Toast.LENGTH_LONG).show();
                        } else {
                            navigateToHotspot(currLoc, nearest);
                        }
                    }
                }
            });
        } else {
            fonSpot = fonMap.getFocusedMarker().getPosition();

            if (fonSpot == null) {
                Toast.makeText(this, getString(R.string.select_fonspot), Toast.LENGTH_LONG).show();
            } else {
                navigateToHotspot(currLoc, new Hotspot(fonSpot.latitude, fonSpot.longitude));
            }
        }
    }

    private void navigateToHotspot(Location currLoc, Hotspot fonSpot) {
        // Without a current location, the GPS dialog is offered if fine location is granted, and
        // otherwise nothing happens.
        if (currLoc == null) {
            if(fonMapManager.isFineLocationGranted(this)) {
                showGpsAlert().show();
            }
        } else {
            // The URL carries the current position as start and the hotspot as destination, each
            // written as latitude,longitude. The intent is pinned to the Google Maps activity.
            StringBuffer urlString = new StringBuffer();
            urlString.append("http://maps.google.com/maps?dirflg=w&saddr=");
            urlString.append(currLoc.getLatitude() + "," + currLoc.getLongitude());
            urlString.append("&daddr=");
            urlString.append(fonSpot.getLatitude() + ", " + fonSpot.getLongitude());
            final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlString.toString()));
            intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
            // If the Maps app is missing, ActivityNotFoundException is swallowed and nothing is
            // shown.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
            }
        }
    }

    public void doButtonTest(View view) {
        // Switches the panel from the speed-test button to the running state with a rotating
        // spinner. TestSpeedTask then measures and fills testResultText.
        speedTest.setVisibility(View.GONE);
        UIUtils.setVisibility(testRunningContainer, View.VISIBLE);
        testResult.setVisibility(View.VISIBLE);
        testRunning.setVisibility(View.VISIBLE);
        testResultText.setTypeface(mediumItalic, Typeface.NORMAL);
        testResultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        testResultText.setText(R.string.test_running);
        testRunning.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotation));

        new TestSpeedTask().execute();
    }

    public void doButtonConnect(View view) {
        // A click on a view other than the checkbox is forwarded with performClick. That toggles
        // the checkbox and fires its own click handling, so the branch below works on the new
        // checked state.
        if (!(view instanceof CheckBox)) {
            login.performClick();
        } else {
            // The checkbox stays disabled until FonConnectReceiver re-enables it after a
            // broadcast, or until connectToFon fails, so a second tap cannot start an overlapping
            // connect or logoff.
            login.setEnabled(false);
            if (login.isChecked()) {
                loginText.setText(R.string.connecting);
                // Marks the connect as user-forced, so FonConnectReceiver reads the next
                // ACTION_CONNECT_TO_ROUTER broadcast as the result of this request.
                Utils.savePreference(this, "FORCE_OVER_PREFERRED_NETWORK", true);
                connectToFon();
            } else {
                // After the logoff callback, whatever its result, the status is set to
                // disconnected and FORCE_DISCONNECT is stored. FonConnectReceiver then refreshes
                // the panel on the disconnect broadcast even while a marker is focused. Wi-Fi is
                // also dropped.
                connectionManager.wisprLogoff(getApplicationContext(), new ConnectionManager.LogOffCallback() {
                    @Override
                    public void onLogoffDone(boolean result) {
                        FONStatus.disconnected(getApplicationContext());
                        Utils.savePreference(getApplicationContext(), "FORCE_DISCONNECT", true);
                        loginText.setText(R.string.disconnecting);
                        wm.disconnect();
                    }
                });
            }
        }
    }

    public void showMenu(View view) {
        // Slides the menu 400 px left over one second. setFillAfter keeps it at the end position
        // after the animation.
        TranslateAnimation translate = new TranslateAnimation(0, -400, 0, 0);
        translate.setFillAfter(true);
        translate.setDuration(1000);
        menuLayout.startAnimation(translate);
    }

    @Override
    public void onBackPressed() {
        // Back closes a visible side menu and resets MenuAnimation's state instead of leaving the
        // activity.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
            menuAnimation.setMenuIn();
        } else {
            super.onBackPressed();
        }
    }

    public void doButtonSocial(View v) {
        // Each social button opens a share target. Twitter first tries an installed app through
        // share and falls back to a browser intent. Facebook and Google open share pages in a
        // browser.
        int buttonId = v.getId();
        if (buttonId == R.id.twitter_button) {
            Utils.getKey(ctx, "twitter_url");
            // share matches against lowercased package and activity names, so "twit" finds any
            // installed sender whose names contain it.
            if(!share("twit")){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://twitter.com/intent/tweet?source=webclient&text=go" + Uri.encode(getResources().getString(R.string.sharing_message))));
                startActivity(intent);
            }
        }
        else if (buttonId == R.id.facebook_button) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://m.facebook.com/sharer.php?u=wifi-share.example" + Uri.encode("p[url]") + "=" + Uri.encode("http://wifi-share.example") + "&" + Uri.encode("p[description]")
                    + "=" + Uri.encode(getResources().getString(R.string.sharing_message))));
            intent.setData(Uri.parse("http://m.facebook.com/sharer.php?u=wifi-share.example"));
            startActivity(intent);
        }
        else if (buttonId == R.id.google_button) {
            Utils.getKey(ctx, "google_url");
            String link = "https://plus.google.com/share?url=" + Uri.encode("http://wifi-share.example");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            startActivity(intent);
        }

    }

    private void openTwitter() {
        String message = "test"; // allows to send a default message to twitter
        // Tries the twitter: URI scheme first. Any exception, such as no app handling that scheme,
        // falls back to the web intent with the same message.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("twitter://post?message=" + message)));
        } catch (Exception e) {
            // Twitter app not available, fall back to the browser
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri
                    .parse("https://twitter.com/intent/tweet?source=webclient&text=go"
                            + Uri.encode(message)));
            i.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(i);
        }

    }

    protected boolean share(String type) {
        // Lists every activity that accepts plain-text ACTION_SEND and builds an explicit intent
        // for each whose lowercased package or activity name contains type. type must therefore be
        // lowercase to match anything.
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent shareIntentDefault = new Intent(android.content.Intent.ACTION_SEND);
        shareIntentDefault.setType("text/plain");
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntentDefault,0);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        Log.d(TAG,"------resInfo  "+resInfo);
        if(!resInfo.isEmpty()){
            for (ResolveInfo info : resInfo) {
                Log.d(TAG, "------" + info.activityInfo.packageName + " " + info.activityInfo.name);
                if(info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type) ) {
                    ActivityInfo activity=info.activityInfo;
                    ComponentName name=new ComponentName(activity.applicationInfo.packageName,
                            activity.name);
                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    shareIntent.setComponent(name);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.sharing_message));
                    shareIntent.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(shareIntent);
                }
            }
            // The list only serves as a count of matches. With several matches, the intent started
            // is the one built for the last match in resInfo order.
            if(targetedShareIntents.size()==0){
                return false;
            }
            startActivity(shareIntent);
            return true;
        }
        return false;
    }


    public void doInfoPanelClick(View view) {
        // The map fragment's current height is copied into the panel every time, so
        // setInfoHeight's fractions follow the current layout.
        slidingPanel.viewHeight = findViewById(R.id.map).getHeight();
        // Clicks that arrive before MyAnimationListener.onAnimationEnd clears infoClicked are
        // dropped, so open and close animations do not overlap.
        if (infoClicked) {
            return;
        }
        if (!infoAbierto) {
            openInfo();
        } else {
            closeInfo();
        }
        infoClicked = true;
    }

    /**
     * Animate information panel...
     */
    protected void openInfo() {

        // Gestures are switched off even when the panel is already open, then the method returns
        // if it is open. A focused marker's address replaces the description text. The panel then
        // slides up by modifierY, the height chosen by setInfoHeight.
        if (map != null) {
            map.getUiSettings().setAllGesturesEnabled(false);
        }
        if (infoAbierto) {
            return;
        }
        infoAbierto = true;

        if (fonMap != null && fonMap.getFocusedMarker() != null) {

            String address = MapManager.getAddress(this, fonMap.getFocusedMarker().getPosition().latitude, fonMap.getFocusedMarker().getPosition().longitude);
            if (address != null) {
                connectionDescriptionTextView.setText(address);
            }
        }
        slidingPanel.moveInfo(-slidingPanel.modifierY);
    }

    /**
     * close information panel...
     */
    public void closeInfo() {
        // Undoes openInfo. It queues a camera return to the user's position if following is on,
        // slides the panel back, hides test results, re-enables gestures and spot loading, and
        // clears the focused marker.
        if (!infoAbierto) {
            return;
        }
        infoAbierto = false;

        // Only queues the camera move. MyAnimationListener.onAnimationStart plays it when the
        // closing animation starts.
        getLocationInCloseInfo();

        slidingPanel.moveInfo();
        testResult.setVisibility(View.GONE);
        UIUtils.setVisibility(testRunningContainer, View.GONE);
        map.getUiSettings().setAllGesturesEnabled(true);
        stopLoadingSpots = false;
        fonMap.setFocusedMarker(null);
    }

    @SuppressLint("MissingPermission")
    private void getLocationInCloseInfo() {
        // Reads the my-location layer's fix only with a location permission. A null fix or
        // following turned off leaves no move queued.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Location location = map.getMyLocation();
            if (location != null) {
                if (fonMapManager.isUpdateLocation()) {
                    cameraMove = true;
                    cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            }
        }
    }

    private void connectToFon() {

        // The connect fails early when no network is found by getFonNetworkSSID or Wi-Fi is off.
        // With Wi-Fi on, an error is shown. With Wi-Fi off, the Wi-Fi dialog is shown. Either way
        // the checkbox is reset and the force flag cleared.
        ConnectivityUtils conUtils = new ConnectivityUtils(getApplicationContext());
        DLog.d(TAG, "Check if fonspot available");
        if (conUtils.getFonNetworkSSID(this) == null || !wm.isWifiEnabled()) {
            if(wm.isWifiEnabled()) {
                setFonConnectionErrorInfo(getResources().getString(R.string.no_fonspot_available), "");
            } else {
                showWifiAlert().show();
            }
            login.setChecked(false);
            if(DeviceUtils.isPostMarshmallow()){
                login.setVisibility(View.GONE);
            }
            login.setEnabled(true);
            loginText.setText(DeviceUtils.isPostMarshmallow()?"":getString(R.string.login_fon));
            Utils.savePreference(this, "FORCE_OVER_PREFERRED_NETWORK", false);
        } else {
            // On success the router connect service starts with auto-connect set. The outcome
            // comes back as a broadcast to FonConnectReceiver.
            Intent intent = IntentActionsFactory.getIntentRouterConnectServiceAction(this);
            intent.putExtra("EXTRA_AUTOCONNECT", true);
            startService(intent);
        }
    }

    public class MyAnimationListener extends PanelAnimationListener {

        /**
         * Connects the panel animation to the activity's state. The end callback frees the next
         * click and refreshes the connection info after closing. The start callback plays a queued
         * camera move.
         */
        public MyAnimationListener(LinearLayout animatedObject, int modifier, Context context) {
            super(animatedObject, modifier, context);
        }

        public MyAnimationListener(MapActivity activity) {
            super(activity);
        }

        @Override
        public void onAnimationEnd(Animation a) {
            super.onAnimationEnd(a);
            // Refreshes the panel only once it is closed, so connection changes that arrive while
            // it is open show up after closing.
            infoClicked = false;
            if (!infoAbierto) {
                setConnInfo();
            }
        }

        @Override
        public void onAnimationStart(Animation a) {
            // The queued move plays at most once, because cameraMove is cleared right after.
            if (cameraMove) {
                map.animateCamera(cameraUpdate);
                cameraMove = false;
            }
        }
    }

    public class FonConnectReceiver extends BroadcastReceiver {

        /**
         * Handles both the connect-service broadcast and connectivity changes. It first shows any
         * stored notification error. Then it either finishes a user-forced connect or refreshes
         * the panel, and it re-enables the connect checkbox each time.
         */
        public FonConnectReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "is FON available: " + FONStatus.isFonAvailable(MapActivity.this));
            Log.d(TAG, "FON status: " + FONStatus.getStatus(MapActivity.this));
            Log.d(TAG, "FON error: " + FONStatus.getError(MapActivity.this));
            Log.d(TAG, "Broadcast intent extra" + intent.getStringExtra("ACTION_EXTRA"));


            String action = intent.getStringExtra("ACTION_EXTRA");
            boolean force = Utils.getBooleanPreference(MapActivity.this, "FORCE_OVER_PREFERRED_NETWORK", false);

            Log.d(TAG, "force " + force);
            boolean forceDisconnect = Utils.getBooleanPreference(MapActivity.this, "FORCE_DISCONNECT", false);

            // A non-empty NOTIFICATION_ERROR is handled once and then removed. When it matches the
            // not-enough-credit message, the burn-credit screen opens instead of an error dialog.
            String notificationError = Utils.getStringPreference(context, "NOTIFICATION_ERROR", "");
            if(!notificationError.equals("")){

                if(notificationError.equals(getString(R.string.notif_not_enough_credit_message))){
                    showBurnCreditModalScreen();
                }else{
                    // No login error alert is shown while FONStatus reports CONNECTED_FON or
                    // LOGGED_IN.
                    if (FONStatus.getStatus(context) != FONStatus.CONNECTED_FON) {
                        if(FONStatus.getStatus(context) != FONStatus.LOGGED_IN) {
                            showLoginErrorAlert(R.string.connection_failed, Utils.getStringPreference(context, "NOTIFICATION_ERROR", "")).show();
                        }
                    }
                }

                Utils.removePreference(context, "NOTIFICATION_ERROR");
            }

            // Only a forced connect with ACTION_CONNECT_TO_ROUTER gets here. If no hotspot is
            // available or FONStatus holds an error code, the panel shows the error and starts the
            // 10-second hold in setConnInfo. A LOGGED_IN status refreshes the panel.
            if (force && "com.wifi.fon.ACTION_CONNECT_TO_ROUTER".equals(action)) {
                boolean modify = true;
                if (!FONStatus.isFonAvailable(MapActivity.this)) {
                    errorTime = System.currentTimeMillis();
                    connectingError = true;
                    setFonConnectionErrorInfo(getResources().getString(R.string.no_fonspot_available), "");
                    modify = false;
                } else if (FONStatus.getError(MapActivity.this) != 0) {
                    errorTime = System.currentTimeMillis();
                    connectingError = true;
                    FONStatus.getFailedBSSID(MapActivity.this);
                    FONStatus.getFailedSSID(MapActivity.this);
                    setFonConnectionErrorInfo(FONUtils.getConnectionError(context, FONStatus.getError(MapActivity.this)), FONStatus.getFailedSSID(MapActivity.this));
                    modify = false;
                } else if (FONStatus.getStatus(MapActivity.this) != FONStatus.LOGGED_IN) {
                    // tries carries over between broadcasts and is reset only here. Six broadcasts
                    // with a status other than LOGGED_IN only raise it to 6. The seventh resets it,
                    // refreshes the panel and ends the forced connect.
                    if (tries > 5) {
                        tries = 0;
                        setConnInfo();
                        modify = false;
                    } else {
                        tries++;
                        modify = true;
                    }
                } else {
                    modify = false;
                    setConnInfo();
                }
                // modify false means the forced connect is finished, one way or another, so the
                // error and the force flag are cleared. Later broadcasts then take the unforced
                // path.
                if (!modify) {
                    FONStatus.removeError(MapActivity.this);
                    Utils.savePreference(MapActivity.this, "FORCE_OVER_PREFERRED_NETWORK", false);
                }
            } else if (!force && (fonMap == null || fonMap.getFocusedMarker() == null
                    || ("com.wifi.fon.ACTION_DISCONNECT_FROM_ROUTER".equals(action) && forceDisconnect))) {
                // Without a forced connect, the panel refreshes when no marker is focused or the
                // map is missing, or when a disconnect broadcast follows a user logoff.
                // FORCE_DISCONNECT is cleared so the logoff exception applies once.
                setConnInfo();
                Utils.savePreference(MapActivity.this, "FORCE_DISCONNECT", false);
            }else if(!force && !forceDisconnect  && fonMap.getFocusedMarker() == null){
                setConnInfo();
            }
            // Re-enables the checkbox that doButtonConnect disabled, whatever branch ran.
            login.setEnabled(true);
        }
    }

    protected void setWiFiConnectedInfo(String info) {
        // Layout for plain Wi-Fi. It shows the SSID in orange, the map download and login
        // controls, and the speed-test button unless a test result is showing. The checkbox is
        // unchecked so a click starts a connect.
        connectionTypeTextView.setText(R.string.info_wifi_connected);
        connectionTypeTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.wifibars), null, null, null);
        UIUtils.setText(headerTitle, R.string.info_wifi_connected);
        UIUtils.setDrawable(headerTitle, getResources().getDrawable(R.drawable.white_bars));
        connectionTypeTextView.setTextColor(getResources().getColor(R.color.dark_gray));

        connectionNameTextView.setText(info);
        connectionNameTextView.setTextColor(getResources().getColor(R.color.orange));
        getDirection.setVisibility(View.GONE);
        // A visible test result is kept rather than replaced by the speed-test button, so a
        // refresh during or after a test does not hide it.
        if (testResult.getVisibility() != View.VISIBLE) {
            speedTest.setVisibility(View.VISIBLE);
        }

        connectionDescriptionTextView.setText("");
        mapDownload.setVisibility(View.VISIBLE);
        speedTestMyFonSpotsSeparator.setVisibility(View.VISIBLE);
        myFonSpotsConnectionStatsSeparator.setVisibility(View.VISIBLE);
        loginText.setText(DeviceUtils.isPostMarshmallow()?"":getString(R.string.login_fon));
        login.setChecked(false);
        if(DeviceUtils.isPostMarshmallow()){
            login.setVisibility(View.GONE);
        }

        loginContainer.setVisibility(View.VISIBLE);
        setInfoHeight(InfoHeights.MAXIMUM_INFO_HEIGHT);
    }

    protected void setFonConnectedInfo(String info, String bssid) {
        // Layout for a connection via a network FONStatus reports as connected. The checkbox is
        // checked so a click logs off, and the marker whose BSSID matches is highlighted.
        connectionTypeTextView.setText(R.string.info_fon_connected);
        UIUtils.setText(headerTitle, R.string.info_fon_connected);
        connectionTypeTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.fon_conn), null, null, null);
        connectionTypeTextView.setTextColor(getResources().getColor(R.color.orange));
        connectionNameTextView.setText(info);
        connectionDescriptionTextView.setText("");
        mapDownload.setVisibility(View.VISIBLE);
        speedTestMyFonSpotsSeparator.setVisibility(View.VISIBLE);
        myFonSpotsConnectionStatsSeparator.setVisibility(View.VISIBLE);

        if (fonMap != null) {
            fonMap.setConnectedMarker(bssid);
        }
        getDirection.setVisibility(View.GONE);
        if (testResult.getVisibility() != View.VISIBLE) {
            speedTest.setVisibility(View.VISIBLE);
        }
        connectionNameTextView.setTextColor(getResources().getColor(R.color.dark_gray));

        loginText.setText(R.string.logoff_fon);
        login.setChecked(true);
        if(DeviceUtils.isPostMarshmallow()){
            login.setVisibility(View.VISIBLE);
        }
        // A successful connection clears any stored error and ends the forced-connect state.
        FONStatus.removeError(this);
        Utils.savePreference(this, "FORCE_OVER_PREFERRED_NETWORK", false);

        loginContainer.setVisibility(View.VISIBLE);
        setInfoHeight(InfoHeights.MAXIMUM_INFO_HEIGHT);
    }

    private void setFonConnectionErrorInfo(String info, String failedSSI) {

        // Shows a dialog on every call and marks the panel red with the failed SSID.
        // Post-Marshmallow devices hide the checkbox and blank its label.
        showLoginErrorAlert(R.string.connection_failed, info).show();
        connectionTypeTextView.setTextColor(getResources().getColor(R.color.red));
        connectionTypeTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        connectionTypeTextView.setText(R.string.connection_failed);
        connectionNameTextView.setText(failedSSI);
        UIUtils.setText(headerTitle, R.string.connection_failed);
        connectionDescriptionTextView.setText(info);
        login.setChecked(false);
        if(DeviceUtils.isPostMarshmallow()){
            login.setVisibility(View.GONE);
        }
        loginText.setText(DeviceUtils.isPostMarshmallow()?"":getString(R.string.login_fon));
    }

    private void set3GConnectedInfo() {
        // Layout for status 7 from setConnInfo. It shows directions and map download, hides the
        // speed test, and clears the name and description, which setFonSpotInfo may later fill
        // with the nearest hotspot.
        connectionTypeTextView.setText(R.string.info_3g_connected);
        UIUtils.setText(headerTitle, R.string.info_3g_connected);
        connectionTypeTextView.setCompoundDrawables(null, null, null, null);
        connectionTypeTextView.setTextColor(getResources().getColor(R.color.dark_gray));
        connectionNameTextView.setTextColor(getResources().getColor(R.color.orange));
        loginText.setText(DeviceUtils.isPostMarshmallow()?"":getString(R.string.login_fon));
        getDirection.setVisibility(View.VISIBLE);
        mapDownload.setVisibility(View.VISIBLE);
        speedTestMyFonSpotsSeparator.setVisibility(View.VISIBLE);
        myFonSpotsConnectionStatsSeparator.setVisibility(View.VISIBLE);
        testResult.setVisibility(View.GONE);
        UIUtils.setVisibility(testRunningContainer, View.GONE);
        speedTest.setVisibility(View.GONE);
        login.setChecked(false);
        if(DeviceUtils.isPostMarshmallow()){
            login.setVisibility(View.GONE);
        }
        connectionDescriptionTextView.setText("");
        connectionNameTextView.setText("");
        setFonSpotInfo();

        // The login controls are shown only when Wi-Fi is on, since a connect needs Wi-Fi.
        if (wm.isWifiEnabled())
            loginContainer.setVisibility(View.VISIBLE);
        setInfoHeight(InfoHeights.NO_SPEED_TEST_INFO_HEIGHT);
    }

    private void setDisconnectedInfo() {
        // Disconnected and connecting (below) use the same layout and differ only in their label.
        // Both hide everything but the status, disable the checkbox and pick the smallest panel
        // height.
        connectionTypeTextView.setText(R.string.info_not_connected);
        UIUtils.setText(headerTitle, R.string.info_not_connected);
        connectionTypeTextView.setTextColor(getResources().getColor(R.color.dark_gray));
        connectionTypeTextView.setCompoundDrawables(null, null, null, null);

        connectionNameTextView.setText("");
        connectionDescriptionTextView.setText("");
        testResult.setVisibility(View.GONE);
        UIUtils.setVisibility(testRunningContainer, View.GONE);
        mapDownload.setVisibility(View.GONE);
        speedTestMyFonSpotsSeparator.setVisibility(View.GONE);
        myFonSpotsConnectionStatsSeparator.setVisibility(View.GONE);
        getDirection.setVisibility(View.GONE);
        speedTest.setVisibility(View.GONE);
        loginText.setText(DeviceUtils.isPostMarshmallow()?"":getString(R.string.login_fon));
        login.setEnabled(false);
        setInfoHeight(InfoHeights.DISCONNECTED_INFO_HEIGHT);
    }

    private void setConnectingInfo() {
        connectionTypeTextView.setText(R.string.info_connecting);
        UIUtils.setText(headerTitle, R.string.info_connecting);
        connectionTypeTextView.setTextColor(getResources().getColor(R.color.dark_gray));
        connectionTypeTextView.setCompoundDrawables(null, null, null, null);

        connectionNameTextView.setText("");
        connectionDescriptionTextView.setText("");
        testResult.setVisibility(View.GONE);

        UIUtils.setVisibility(testRunningContainer, View.GONE);
        mapDownload.setVisibility(View.GONE);
        speedTestMyFonSpotsSeparator.setVisibility(View.GONE);
        myFonSpotsConnectionStatsSeparator.setVisibility(View.GONE);
        getDirection.setVisibility(View.GONE);
        speedTest.setVisibility(View.GONE);
        loginText.setText(DeviceUtils.isPostMarshmallow()?"":getString(R.string.login_fon));
        login.setEnabled(false);
        setInfoHeight(InfoHeights.DISCONNECTED_INFO_HEIGHT);
    }

    protected void setFonSpotInfo() {
        // Acts only for status 7. When the asynchronous lookup answers, the text comes from
        // fonMap's stored nearest address and distance rather than from the callback's arguments,
        // so nothing changes if the address is null.
        if (fonMapManager != null && connStatus == 7) {
            if (fonMap != null) {

                fonMap.getNearestFonSpot(new com.torsarix.cm.lib.core.managers.MapManager.NearestHotspotCallback() {
                    @Override
                    public void onNearestHotspotObtained(boolean obtained, Hotspot nearest) {
                        if (fonMap.getNearestAddress() != null) {
                            connectionNameTextView.setText(getResources().getString(R.string.nearest_fon_to, fonMap.getNearestDistance()));
                            connectionDescriptionTextView.setText(fonMap.getNearestAddress());
                        }
                    }
                });
            }
        }
    }

    protected void setConnInfo() {
        // For 10 seconds after a forced-connect error, redraws are skipped so the error stays
        // visible. With the error at t=0, a call at 4000 ms returns, while a call at 10000 ms or
        // later proceeds because the comparison is strict.
        if (connectingError) {
            if (System.currentTimeMillis() < errorTime + 10000) {
                return;
            }
        }
        connectingError = false;
        FONStatus.removeError(this);
        Utils.savePreference(this, "FORCE_OVER_PREFERRED_NETWORK", false);
        ConnectivityUtils connUtis = new ConnectivityUtils(getApplicationContext());

        connStatus = connUtis.getConnStatus(this);

        // The connected marker is cleared before the switch, so only the status-3 branch marks one
        // again.
        if(fonMap!=null)
            fonMap.setConnectedMarker(null);

        WifiInfo wifiInfo = wm.getConnectionInfo();
        login.setChecked(false);
        if(DeviceUtils.isPostMarshmallow()){
            login.setVisibility(View.GONE);
        }
        // Status values other than 0, 7, 1 and 3 leave the panel as it was, apart from the
        // checkbox reset above.
        switch (connStatus) {
            case 0:
                setDisconnectedInfo();
                break;
            case 7:
                set3GConnectedInfo();
                break;
            case 1:
                setWiFiConnectedInfo(wifiInfo.getSSID());
                break;
            case 3:
                setFonConnectedInfo(wifiInfo.getSSID(), wifiInfo.getBSSID());
                break;
        }
    }

    private Drawable getDrawable(String string) {
        // Finds a drawable by name at run time. getIdentifier returns 0 for an unknown name, and
        // getDrawable then throws Resources.NotFoundException.
        return getResources().getDrawable(getResources().getIdentifier(string, "drawable", getPackageName()));
    }

    private String getString(String string) {
        // Same lookup for strings. The overload takes a String, so calls with an int resource id
        // still go to the framework's getString.
        return getResources().getString(getResources().getIdentifier(string, "string", getPackageName()));
    }

    private Drawable getTestBackground(int threshold) {
        // Maps the SpeedTester threshold 1 to 4 to a result image. Any other value gives null,
        // which clears testBackground.
        Drawable result = null;
        switch (threshold) {
            case 1:
                result = getResources().getDrawable(R.drawable.test1);
                break;
            case 2:
                result = getResources().getDrawable(R.drawable.test2);
                break;
            case 3:
                result = getResources().getDrawable(R.drawable.test3);
                break;
            case 4:
                result = getResources().getDrawable(R.drawable.test4);
                break;
            default:
                break;
        }
        return result;
    }

    private void attachFonts() {
        connectionTypeTextView.setTypeface(medium);
        // headerTitle is null-checked here, and the other views are bound in onCreate.
        if (headerTitle != null)
            headerTitle.setTypeface(medium);
        connectionNameTextView.setTypeface(regular);

        connectionDescriptionTextView.setTypeface(regular);

        speedTestButton.setTypeface(medium);
        speedTestText.setTypeface(medium);
        getDirectionText.setTypeface(medium);

        menuAccount.setTypeface(regular);
        menuUsage.setTypeface(regular);
        menuProfile.setTypeface(regular);
        menuHelp.setTypeface(regular);
        menuOffline.setTypeface(regular);

        statsMobile.setTypeface(bold);
        statsWifi.setTypeface(bold);

    }

    protected void loadFonSpots() {
        // Downloads only when loading is not stopped, the map exists with the my-location layer
        // on, a network is connected, the zoom is at least maxZoomOut and no download is pending.
        if (!stopLoadingSpots && (map != null) && (map.isMyLocationEnabled())) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected() && map.getCameraPosition().zoom >= maxZoomOut && loadedFonSpots) {
                // Cleared before the request, so camera changes during the download do not start
                // another.
                loadedFonSpots = false;
                com.torsarix.cm.lib.core.managers.MapManager mapM = new CartoDBMapManager(getApplicationContext());
                VisibleRegion vr = map.getProjection().getVisibleRegion();
                LatLng fr = vr.farRight;
                LatLng nl = vr.nearLeft;
                // farRight and nearLeft are opposite corners of the visible region, so the area is
                // its bounding box.
                HotspotArea hotspotArea = new HotspotArea(fr.latitude, fr.longitude, nl.latitude, nl.longitude);

                try {
                    mapM.getHotspots(hotspotArea,
                            new com.torsarix.cm.lib.core.managers.MapManager.HotspotsForRegionDownloadCallback() {

                                @Override
                                public void onHotspotsForRegionDownloaded(List<Hotspot> fonSpots) {
                                    loadHotSpots(fonSpots);
                                }
                            });
                } catch (MapException e) {
                    e.printStackTrace();
                    // A failed request restores the flag so the next camera change can try again.
                    loadedFonSpots = true;
                }
            }
        }
    }

    /**
     * Shows the downloaded hotspots on the map and refreshes the connection info.
     */
    protected void loadHotSpots(List<Hotspot> fonSpots) {
        // The flag is released first so the next camera change can load. A null list counts as
        // zero hotspots. Either way setConnInfo runs afterwards, so the panel is refreshed after
        // each download.
        loadedFonSpots = true;
        if (fonSpots != null) {
            fonMap.loadHotSpots(fonSpots);
            // show the number of hotspots on the map
            offlineMapText2.setText(getString(R.string.number_fonspots, fonSpots.size()));
            // Set area
            Location loc = fonMapManager.getCurrentBestLocation();
            // The locality shown is the camera target's, not the device's, but it is only looked
            // up when a best location is known.
            LatLng cameraTarget = map.getCameraPosition().target;
            if ( loc != null) {
                Address addr = MapManager.getFullAddress(this, cameraTarget.latitude, cameraTarget.longitude);
                if ( addr != null)
                    offlineMapText1.setText(addr.getLocality());
            }
        } else {
            offlineMapText2.setText(getString(R.string.number_fonspots, 0));
        }
        setConnInfo();
    }

    public void saveSpots(String mapName, final com.torsarix.cm.lib.core.managers.MapManager.HotspotsForRegionSavedCallback callback) {
        // Saves the hotspots of the visible bounding box under mapName. A MapException is turned
        // into an OFFLINE_SAVE_RESULT_ERROR callback instead of propagating, so the caller learns
        // of the failure through its callback.
        VisibleRegion vr = map.getProjection().getVisibleRegion();
        LatLng fr = vr.farRight;
        LatLng nl = vr.nearLeft;

        HotspotArea hotspotArea = new HotspotArea(fr.latitude, fr.longitude, nl.latitude, nl.longitude);
        com.torsarix.cm.lib.core.managers.MapManager mapM = new CartoDBMapManager(getApplicationContext());
        try {
            mapM.saveOfflineHotspots(mapName, hotspotArea,
                    new com.torsarix.cm.lib.core.managers.MapManager.HotspotsForRegionSavedCallback() {

                        @Override
                        public void onHotspotsForRegionSaved(OfflineSaveResult result) {
                            callback.onHotspotsForRegionSaved(result);
                        }
                    });
        } catch (MapException e) {
            Log.e(TAG, "An exception occurred while saving the area. " + e.getMessage());
            callback.onHotspotsForRegionSaved(OfflineSaveResult.OFFLINE_SAVE_RESULT_ERROR);
        }
    }


    public class RequestNonFonSpotsTask extends AsyncTask<VisibleRegion, Void, JSONArray> {

        /**
         * networkID goes into the non-FON URL and starts at 0 until setNetworkID is called.
         */
        private int networkID = 0;

        public void setNetworkID(int networkId) {
            networkID = networkId;
        }

        @Override
        protected JSONArray doInBackground(VisibleRegion... regions) {
            // Fetches both lists for the first region and interleaves them. Any exception leaves
            // the result null.
            JSONArray result = null;
            try {
                String url = FonSpotsMap.createURL(regions[0]);
                JSONArray fonSpots = fonMap.getFonSpots(url);

                url = FonSpotsMap.createNonFonSpotsURL(regions[0], networkID);
                JSONArray nonFonSpots = fonMap.getNonFonSpots(url);
                result = mergeFonAndNonFonSpots(result, fonSpots, nonFonSpots);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Interleaves FON and non-FON spots into a single array, appending
         * the remainder of the longer list at the end.
         */
        private JSONArray mergeFonAndNonFonSpots(JSONArray result,
                                                 JSONArray fonSpots, JSONArray nonFonSpots) throws JSONException {
            // Example: fon [A,B,C] and non-fon [x] give A at 0 and x at 1. The loop stops when
            // non-fon runs out, and B and C are appended, giving [A,x,B,C]. If both lists are null
            // or empty, the result passed in is returned unchanged.
            if ((fonSpots != null && fonSpots.length() > 0)
                    || (nonFonSpots != null && nonFonSpots.length() > 0)) {
                result = new JSONArray();
                int fonCount = (fonSpots != null) ? fonSpots.length() : 0;
                int nonFonCount = (nonFonSpots != null) ? nonFonSpots.length()
                        : 0;
                int fa = 0;
                int nfa = 0;
                int j = 0;
                while (fa < fonCount && nfa < nonFonCount) {
                    if (j % 2 == 0) {
                        result.put(j, fonSpots.get(fa++));
                    } else {
                        result.put(j, nonFonSpots.get(nfa++));
                    }
                    j++;
                }
                // At most one list has items left after the alternating loop, so only one of the
                // tails runs.
                if (fa < fonCount) {
                    while (fa < fonCount) {
                        result.put(j, fonSpots.get(fa++));
                        j++;
                    }
                } else if (nfa < nonFonCount) {
                    while (nfa < nonFonCount) {
                        result.put(j, nonFonSpots.get(nfa++));
                        j++;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
        }
    }


    class RequestPlaceTask extends AsyncTask<String, Void, LatLng> {

        @Override
        protected LatLng doInBackground(String... reference) {
            // Resolves the Places reference off the UI thread. A JSON error yields null, and then
            // onPostExecute does nothing.
            try {
                return PlacesManager.getPositionForPlace(reference[0]);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(LatLng latlng) {
            // Location following is switched off so later location updates do not pull the camera
            // back from the chosen place. The cancel-search button turns it on again.
            if (map != null && latlng != null) {
                CameraUpdate cu = CameraUpdateFactory.newLatLng(latlng);
                map.animateCamera(cu);
                fonMapManager.setUpdateLocation(false);
                offlineMapText1.setText(placeName);
                search.setText("");
            }
        }
    }


    class TestSpeedTask extends AsyncTask<Void, Void, Float> {

        @Override
        protected void onPreExecute() {
            // clear the previous result image before running the test
            testBackground.setImageDrawable(null);
        }

        @Override
        protected Float doInBackground(Void... params) {
            Float result = null;
            // The test URL comes from Utils.getKey. Any failure yields null, which onPostExecute
            // shows as a retry message.
            try {
                SpeedTester speedTester = new SpeedTester();
                result = speedTester.calculate(Utils.getKey(ctx,"test_speed_url"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Float result) {
            testRunning.clearAnimation();
            testRunning.setVisibility(View.INVISIBLE);
            // "#0.00" always prints two decimals and at least one integer digit. For example,
            // 12.3456 becomes "12.35" and 0.5 becomes "0.50".
            DecimalFormat df = new DecimalFormat("#0.00");

            if (result != null) {
                // Html.fromHtml treats newlines as plain whitespace, so the test-again text's
                // newlines are turned into <br /> tags to keep its line breaks.
                testResultText.setText(Html.fromHtml("<b>" + df.format(result) + "\nMbps</b><br>" +
                        getResources().getString(R.string.test_again).replace("\n", "<br />")));
                testResultText.setBackgroundResource(R.drawable.bar_button_test_down_running);
                // The threshold picks the background image and, on large screens, the description
                // and icon resources named by suffix.
                int threshold = SpeedTester.getThreshold(result);
                Drawable back = getTestBackground(threshold);
                testBackground.setImageDrawable(back);


                if (largeScreen) {
                    testResultDesc.setText(getString("t est_result_desc" + threshold));
                    testResultDesc.setCompoundDrawables(getDrawable("test_icon_" + threshold), null, null, null);
                }
            } else {
                String testRunError = getResources().getString(R.string.connection_error) + "\n" + getResources().getString (R.string.test_retry);
                testResultText.setText(testRunError);
            }
        }

    }

    private void setStats() {
        // Adds TrafficStats' counters since boot to totals stored in preferences. Wi-Fi bytes are
        // derived as total minus mobile.
        totalTraffic = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        totalTraffic += Utils.getLongPreference(getApplicationContext(), "totalTraffic", 0);

        mobileTraffic = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        mobileTraffic += Utils.getLongPreference(getApplicationContext(), "mobileTraffic", 0);
        Log.d(TAG, "totalTraffic: " + totalTraffic + "mobileTraffic: " + mobileTraffic);
        wifiTraffic = totalTraffic - mobileTraffic;

        statsMobile.setText(Utils.parseBytesToReadableValue(mobileTraffic));
        statsWifi.setText(Utils.parseBytesToReadableValue(wifiTraffic));

        // Integer percentages, truncated. With 1000 MB total and 250 MB mobile, Wi-Fi is 750 MB,
        // giving 75 and 25. A zero total gives 0 for both instead of dividing by zero.
        wifiTraffic = totalTraffic == 0 ? 0 : (wifiTraffic * 100) / (totalTraffic);
        mobileTraffic = totalTraffic == 0 ? 0 : (mobileTraffic * 100) / (totalTraffic);

        PieChart wifiPie = new PieChart(MapActivity.this);
        ImageView wifiPieImage = (ImageView) findViewById(R.id.pie1);

        PieChart threeGPie = new PieChart(MapActivity.this);
        ImageView threeGPieImage = (ImageView) findViewById(R.id.pie2);

        // The bitmaps are sized from pie1's and pie2's layout params, so those must hold fixed
        // positive pixel sizes. createBitmap rejects zero or negative sizes such as MATCH_PARENT.
        Bitmap bitmap1 = Bitmap.createBitmap(wifiPieImage.getLayoutParams().width, wifiPieImage.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        wifiPie.setGeometry(wifiPieImage.getLayoutParams().width, wifiPieImage.getLayoutParams().height, 2, 2, 2, 2, R.array.cast_expanded_controller_default_control_buttons);
        wifiPie.setData(new int[]{(int) wifiTraffic}, new int[]{getResources().getColor(R.color.orange)});
        wifiPie.invalidate();

        wifiPie.draw(new Canvas(bitmap1));
        wifiPieImage.setImageBitmap(bitmap1);

        Bitmap bitmap2 = Bitmap.createBitmap(threeGPieImage.getLayoutParams().width, threeGPieImage.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        threeGPie.setGeometry(threeGPieImage.getLayoutParams().width, threeGPieImage.getLayoutParams().height, 2, 2, 2, 2, R.array.cast_expanded_controller_default_control_buttons);
        threeGPie.setData(new int[]{(int) mobileTraffic}, new int[]{getResources().getColor(R.color.dark_gray)});
        threeGPie.invalidate();

        threeGPie.draw(new Canvas(bitmap2));
        threeGPieImage.setImageBitmap(bitmap2);
    }

    class InfoPanelGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Turns panel touches into toggles: a confirmed single tap toggles, and a fling toggles
         * only in the direction that makes sense for the current state.
         */
        protected MotionEvent mLastOnDownEvent = null;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            doInfoPanelClick(infoPanel);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // The down event is kept for flings whose start event comes in as null. Returning true
            // lets the detector keep tracking the gesture.
            mLastOnDownEvent = e;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            Log.d(TAG, "entra dofling...");
            // Falls back to the stored down event. If both events are still missing, the fling is
            // ignored.
            if (e1 == null) {
                e1 = mLastOnDownEvent;
            }
            if (e1 == null || e2 == null) {
                return false;
            }
            float deltaY = e2.getY() - e1.getY();

            // Upward flings open a closed panel and downward flings close an open one. Example:
            // down at y=900 and up at y=700 gives deltaY -200, which opens the panel if it is
            // closed.
            if (deltaY < 0 && !infoAbierto || (deltaY > 0 && infoAbierto)) {
                Log.d(TAG, "dofling...");
                doInfoPanelClick(infoPanel);
            }

            return true;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // All infoPanel touches go to the detector and are consumed, so the panel's children get
        // no touch of their own through this listener.
        flingDetector.onTouchEvent(event);
        return true;
    }

    private Dialog showGpsAlert() {
        // Builds the dialog without showing it, and callers call show. The flag is set as soon as
        // the dialog is built, and only the positive button clears it.
        isShowAlert = true;
        return new AlertDialogWrapper.Builder(this)
                .setTitle(R.string.enable_gps)
                .setMessage(R.string.enable_gps_dialog)
                .setNegativeButton(R.string.negative_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                )
                .setPositiveButton(R.string.enable_gps,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                isShowAlert = false;
                                enableLocationSettings();
                            }
                        }
                )
                .create();
    }


    private Dialog showLoginErrorAlert(int title, String message) {
        // Builds an error dialog whose single button only dismisses it. Callers show it.
        return new AlertDialogWrapper.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok_login_error,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {

                        }
                    }
                )
                .create();
    }

    private Dialog showWifiAlert() {
        // Built like showGpsAlert, but it guards with isShowWifiAlert and its positive button
        // opens the Wi-Fi settings.
        isShowWifiAlert = true;
        return new AlertDialogWrapper.Builder(this)
                .setTitle(R.string.enable_wifi)
                .setMessage(R.string.enable_wifi_dialog)
                .setNegativeButton(R.string.negative_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                )
                .setPositiveButton(R.string.enable_wifi,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                isShowWifiAlert = false;
                                enableWifiSettings();
                            }
                        }
                )
                .create();
    }

    private void enableLocationSettings() {
        // Clears the pending flag before opening the system location settings, so showGpsDialog
        // can offer the dialog again after the user returns.
        isShowAlert = false;
        Intent settingsIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }
    private void enableWifiSettings() {
        isShowWifiAlert = false;
        Intent settingsIntent = new Intent(
                Settings.ACTION_WIFI_SETTINGS);
        startActivity(settingsIntent);
    }

    private boolean isTutorServiceRunning() {
        // Scans running services for a class name containing "TutorService". From API 26
        // getRunningServices reports only the caller's own services.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().indexOf("TutorService") > -1) {
                Log.w(TAG, "service:::   " + service.service.getClassName());
                return true;
            }
        }
        return false;
    }

    protected void setInfoHeight(InfoHeights infoHeight){
        // Ignored while the panel is open, so a new height applies from the next openInfo. With a
        // view height of 1500 px, the three values give 900, 750 and 600 px.
        if(!infoAbierto){
            switch (infoHeight){
                case MAXIMUM_INFO_HEIGHT:
                    slidingPanel.setModifierY((int)(slidingPanel.getViewHeight()*0.60));
                    break;
                case NO_SPEED_TEST_INFO_HEIGHT:
                    slidingPanel.setModifierY((int)(slidingPanel.getViewHeight()*0.50));
                    break;
                case DISCONNECTED_INFO_HEIGHT:
                    slidingPanel.setModifierY((int)(slidingPanel.getViewHeight()*0.40));
                    break;
                default:
                    break;
            }
        }
    }

    private void showBurnCreditModalScreen(){

        // Reached from FonConnectReceiver when the stored notification error is the
        // not-enough-credit message.
        Intent i = new Intent(IntentActionsFactory.getBurnCreditActivityAction());
        startActivity(i);

    }
}
