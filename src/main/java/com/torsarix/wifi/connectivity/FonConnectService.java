/*
 * Handles Wi-Fi connect and disconnect events delivered as intents and drives the login to managed
 * hotspots. onHandleIntent reads the action from ACTION_EXTRA; for a managed open network that is
 * not yet connected it records the SSID and BSSID and calls tryToLogin, whose WISPr callback
 * updates FONStatus, marks or clears failed BSSIDs, may disconnect or reconnect once, and reports
 * the outcome through trackStatusChanged. connectionRetry is shared between passes: the retry path
 * raises it, and a disconnect intent is only reported while it is zero. After handling, the action
 * is rebroadcast under ACTION_FON_CONNECT_SERVICE_BROADCAST unless the auto-connect check returned
 * early.
 */
package com.torsarix.wifi.connectivity;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.exceptions.ManagedNetworkException;
import com.torsarix.cm.lib.core.exceptions.WisprCredentialsNotAvailableException;
import com.torsarix.cm.lib.core.exceptions.WisprException;
import com.torsarix.cm.lib.core.managers.AvailableNetwork;
import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.connectivity.android.util.api.DeviceUtils;
import com.torsarix.wifi.AppSingleton;
import com.torsarix.wifi.FONStatus;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.notification.FONNotificationManager;
import com.torsarix.wifi.util.DLog;
import com.torsarix.wifi.util.FONPreferences;
import com.torsarix.wifi.util.FONUtils;
import com.torsarix.wifi.util.IntentActionsFactory;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Being abstract, only a concrete subclass can be instantiated and registered; IntentService
 * passes intents to onHandleIntent one at a time.
 */
public abstract class FonConnectService extends IntentService {

    private static final String TAG = FonConnectService.class.getCanonicalName();

    public static final String ACTION_EXTRA = "ACTION_EXTRA";
    public static final String ACTION_CONNECT_TO_ROUTER = "com.wifi.fon.ACTION_CONNECT_TO_ROUTER";
    public static final String ACTION_FON_CONNECT_SERVICE_BROADCAST = "com.wifi.fon.ACTION_FON_CONNECT_SERVICE_BROADCAST";
    public static final String ACTION_DISCONNECT_FROM_ROUTER = "com.wifi.fon.ACTION_DISCONNECT_FROM_ROUTER";

    public static final String FORCE_DISCONNECT = "FORCE_DISCONNECT";
    public static final String SEND_BROADCAST = "SEND_BROADCAST";
    public static final String FORCE_OVER_PREFERRED_NETWORK = "FORCE_OVER_PREFERRED_NETWORK";


    /**
     * Assigned in onHandleIntent just before tryToLogin, which uses it; a subclass calling
     * tryToLogin must assign it first.
     */
    protected ConnectionManager connectionManager;
    /**
     * Counts reconnect attempts after an internal login error; with maxConnectionRetries at 1, at
     * most one reconnect happens before it is reset.
     */
    protected int connectionRetry = 0;
    protected static final int maxConnectionRetries = 1;

    private static final CharSequence PURCHASE_MARKER_URL = "purchase";
    private static final CharSequence PURCHASE_MARKER_URL2 = "getaccess";


    public FonConnectService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        DLog.d(TAG, "Fon connect service: " + intent.getStringExtra(ACTION_EXTRA));
        DLog.d(TAG, "connectionRetry : " + connectionRetry);
        DLog.d(TAG, "status  : " + FONStatus.getStatus(this));

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        String action = intent.getStringExtra(ACTION_EXTRA);

        if (ACTION_CONNECT_TO_ROUTER.equals(action)) {

            // The auto-connect preference is only consulted from Marshmallow on; returning here
            // also skips the rebroadcast at the end.
            if (DeviceUtils.isPostMarshmallow()) {
                if (!FONPreferences.isAutoConnectEnabled(this)) {
                    DLog.d(TAG, "Is Post Android M and Auto Connect is disabled, do nothing");
                    return;
                }
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo == null || wifiInfo.getSSID() == null) {
                DLog.d(TAG, "Wifi info equals to null");
            } else {
                // Removing quotation marks from the network SSID
                String ssid = wifiInfo.getSSID();
                // The system reports the SSID in quotes, e.g. "\"Hotspot\"", while the
                // managed-network check expects Hotspot.
                ssid = ssid.replace("\"", "");

                String bssid = wifiInfo.getBSSID();

                connectionManager = new ConnectionManager();
                AvailableNetwork availableNetwork = new AvailableNetwork(ssid, bssid);
                boolean isManagedNetwork = connectionManager.isManagedNetwork(availableNetwork);

                DLog.d(TAG, "isManaged: " + isManagedNetwork + " (SSID: " + ssid + ", BSSID: " + bssid + ")");

                if (!isManagedNetwork) {
                    DLog.d(TAG, "NON FON WIFI ROUTER ALREADY CONNECTED");

                    // A non-managed network is only recorded as an ordinary Wi-Fi connection; no
                    // login is attempted.
                    FONStatus.connectToWifi(this, ssid, bssid);
                } else {
                    boolean credentialsConfigured = FONPreferences.areCredentialsConfigured(this);
                    DLog.d(TAG, "Credentials configured: " + credentialsConfigured);

                    if (!credentialsConfigured) {
                        // Existing notifications are cleared first so the invalid-credentials
                        // notice is the only one left.
                        FONNotificationManager.clearNotifications(this);
                        FONNotificationManager.notifyFONInvalidCredentials(this);
                    } else {
                        boolean isConnectedWifi = FONUtils.isConnectedWifi(this);
                        DLog.d(TAG, "isConnectedWifi: " + isConnectedWifi);

                        if (!isConnectedWifi) {
                            WifiConfiguration wifiConfiguration = ConnectivityUtils.getWifiConfiguration(this, wifiInfo.getNetworkId());
                            // A missing configuration counts as open here; secured networks, EAP
                            // included, get no WISPr login on this path.
                            boolean isOpenNetwork = !ConnectivityUtils.isNetworkSecured(wifiConfiguration);
                            DLog.d(TAG, "isOpenNetwork: " + isOpenNetwork);

                            if (isOpenNetwork) {

                                FONStatus.connectToFon(this, ssid, bssid);

                                try {
                                    // Waits 100 ms between the status update and the login
                                    // attempt; an interruption is only logged and the login still
                                    // proceeds.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    DLog.e(TAG, "Thread.sleep(100) in perform wispr login", e);
                                }

                                DLog.d(TAG, "FON WIFI - TRY TO LOGIN");
                                // Stored before tryToLogin so trackStatusChanged can report which
                                // network the attempt was for.
                                lastSsid = ssid;
                                lastBssid = bssid;

                                tryToLogin(wifiManager);
                            }
                        } else {
                            // Being connected ends any retry cycle, so a later disconnect intent
                            // is reported again.
                            connectionRetry = 0;

                            // For open or EAP networks not yet logged in, the status is set to
                            // connected and logged in without a WISPr login.
                            if (FONStatus.getStatus(this) != FONStatus.LOGGED_IN &&
                                    ConnectivityUtils.isNetworkOpenOrEAP(ConnectivityUtils.getWifiConfiguration(this, wifiInfo.getNetworkId()))) {

                                DLog.d(TAG, "FON WIFI ROUTER ALREADY CONNECTED");

                                FONStatus.connectToFon(this, ssid, bssid);
                                FONStatus.logIn(this, ssid);

                            } else {
                                DLog.d(TAG, "FON Status: FON_LOGGED_IN");
                            }
                        }
                    }
                }
            }
        } else if (ACTION_DISCONNECT_FROM_ROUTER.equals(action)) {
            // While a reconnect retry is in progress the counter is above zero, so the drop caused
            // by that retry is not reported as a disconnection.
            if (connectionRetry == 0) {
                DLog.d(TAG, "ROUTER DISCONNECTED");
                FONStatus.disconnected(this);
            }
        }

        Intent broadCastIntent = new Intent(ACTION_FON_CONNECT_SERVICE_BROADCAST);
        // Receivers get the same action value that this intent carried.
        broadCastIntent.putExtra(ACTION_EXTRA, intent.getStringExtra(ACTION_EXTRA));
        sendBroadcast(broadCastIntent);

    }

    private String lastSsid;
    private String lastBssid;

    protected void tryToLogin(final WifiManager wifiManager) {

        DLog.d(TAG, "FON LOGIN");
        String message;

        try {
            connectionManager.wisprLogin(FonConnectService.this, new ConnectionManager.WISPrLoginCallback() {

                @Override
                public void onWISPrLogin(int status, int wisprResponseCode) {
                    // The network is fetched from connectionManager three times, once for each of
                    // SSID, BSSID and signal strength.
                    String ssid = connectionManager.getAvailableNetwork(getApplicationContext()).getSSID();
                    String bssid = connectionManager.getAvailableNetwork(getApplicationContext()).getBSSID();
                    int networkRssi = connectionManager.getAvailableNetwork(getApplicationContext()).getStrength();

                    if (status == ConnectionManager.WISPR_LOGIN_SUCCESS) {

                        DLog.d(TAG, "WISPR_LOGIN_SUCCESS");

                        FonApp fonApplication = (FonApp) getApplication();
                        // A successful login clears any earlier failure mark for this BSSID.
                        AppSingleton.getInstance(fonApplication).removeFailedBSSID(bssid);

                        FONStatus.logIn(FonConnectService.this, ssid);
                        connectionRetry = 0;

                    } else if (resultIsNotEnoughCredit(wisprResponseCode)) {
                        DLog.d(TAG, "Not enough credit received as WISPr response");
                        FONStatus.errorFONNotEnoughCredit(getApplicationContext(), ssid);

                        Intent intent = new Intent(IntentActionsFactory.getNotEnoughCreditAction());
                        intent.putExtra("SSID", ssid);
                        // Since Android 8 an implicit broadcast no longer reaches the app's manifest receiver.
                        intent.setPackage(getPackageName());
                        // setPackage keeps the ordered broadcast inside this app.
                        sendOrderedBroadcast(intent, null);

                    } else if (status == ConnectionManager.WISPR_LOGIN_ERROR ||
                            wisprResponseCode == ConnectionManager.WISPR_INTERNAL_ERROR) {

                        DLog.d(TAG, "WISPR_LOGIN_ERROR || WISPR_INTERNAL_ERROR");

                        if (wisprResponseCode == ConnectionManager.WISPR_BAD_CREDENTIALS) {
                            DLog.d(TAG, "Bad credentials, clear stored password and show notification");
                            FonApp fonApplication = (FonApp) getApplication();
                            // Marking the BSSID as failed lets other code that reads
                            // AppSingleton's failed list know this access point rejected the
                            // credentials.
                            AppSingleton.getInstance(fonApplication).setFailedBSSID(bssid);

                            FONStatus.errorFONInvalidUserOrPassword(FonConnectService.this, ssid);

                            try {
                                // The stored password is cleared by loading the configuration,
                                // setting it to null and saving it back; an IOException leaves it
                                // stored and is only printed.
                                CMConfiguration config = CoreLibrary.sharedInstance().loadConfiguration(FonConnectService.this);
                                config.setPassword(null);
                                CoreLibrary.sharedInstance().saveConfiguration(FonConnectService.this, config);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            wifiManager.disconnect();
                        }

                        // Example: the first internal error with connectionRetry 0 raises it to 1
                        // and reconnects; a second one finds 1 not below 1 and only disconnects.
                        if (status == ConnectionManager.WISPR_LOGIN_INTERNAL_ERROR && connectionRetry < maxConnectionRetries) {
                            // Trying a full disconnection / reconnection
                            DLog.d(TAG, "WISPR_RESPONSE_CODE_INTERNAL_ERROR, reconnect to router again");

                            connectionRetry++;
                            DLog.d(TAG, "START SCAN");
                            // A scan is requested before disconnecting; connectToRouter then adds
                            // an open configuration for the same SSID and enables it.
                            wifiManager.startScan();
                            wifiManager.disconnect();
                            ConnectivityUtils.connectToRouter(getApplicationContext(), ssid);

                            DLog.d(TAG, "Reconnected to router, login should be triggered automatically");
                        } else {
                            wifiManager.disconnect();
                        }
                    } else {
                        // Any other outcome ends the retry cycle.
                        connectionRetry = 0;

                        // Fall back to the status code when no WISPr response code was received
                        int errorCode = wisprResponseCode;
                        // -1 means no WISPr response code arrived, so the login status code is
                        // reported instead.
                        if (wisprResponseCode == -1) {
                            errorCode = status;
                        }
                        FonApp fonApplication = (FonApp) getApplication();
                        AppSingleton.getInstance(fonApplication).setFailedBSSID(bssid);
                        FONStatus.error(getApplicationContext(), errorCode, ssid, bssid);

                        wifiManager.disconnect();

                        String message = "DISCONNECTED FROM NETWORK, SSID:" + ssid + " BSSID:" + bssid + " rssi:" + networkRssi + " ERROR CODE:" + errorCode;
                        DLog.d(TAG, message);


                    }
                    // Runs after every branch above, so each WISPr result is tracked once.
                    trackStatusChanged(status, wisprResponseCode, null);
                }

                @Override
                public void onAlreadyConnected() {

                    DLog.d(TAG, "Already connected");
                    // -1 for both codes marks a tracked event that carries no WISPr result.
                    trackStatusChanged(-1, -1, new Exception("Already connected"));
                }
            });
        } catch (WisprException e) {
            message = e.getMessage();
            DLog.d(TAG, message);

            wifiManager.disconnect();
            trackStatusChanged(-1, -1, e);

        } catch (WisprCredentialsNotAvailableException e) {
            message = e.getMessage();
            DLog.d(TAG, message);

            // Sets the missing-credentials status for the current network before disconnecting.
            FONStatus.errorFONMissingCredentials(getApplicationContext(), connectionManager.getAvailableNetwork(getApplicationContext()).getSSID());
            wifiManager.disconnect();
            trackStatusChanged(-1, -1, e);

        } catch (ManagedNetworkException e) {

            DLog.d(TAG, "ManagedNetworkException", e);

            // Only the NO_SECURE type marks the BSSID as failed and disconnects; other types are
            // only tracked.
            switch (e.getType()) {
                case NO_SECURE:
                    FonApp fonApplication = (FonApp) getApplication();
                    AppSingleton.getInstance(fonApplication).setFailedBSSID(e.getBssid());
                    wifiManager.disconnect();
                    break;
                default:
                    break;
            }

            trackStatusChanged(-1, -1, e);
        }
    }

    protected boolean resultIsNotEnoughCredit(int wisprResponseCode) {
        // Six response codes count as a credit or pass problem that the user can act on, as
        // opposed to a login failure.
        return wisprResponseCode == ConnectionManager.WISPR_NOT_ENOUGH_CREDIT
                || wisprResponseCode == ConnectionManager.WISPR_USER_HAS_PASSES
                || wisprResponseCode == ConnectionManager.WISPR_INSERT_PROMO_CODE
                || wisprResponseCode == ConnectionManager.WISPR_VIEW_PROMO_CODE
                || wisprResponseCode == ConnectionManager.WISPR_NOT_PASS_PURCHASE_AVAILABLE
                || wisprResponseCode == ConnectionManager.WISPR_NOT_ENOUGH_CREDIT_2;
    }

    protected void trackStatusChanged(int status, int wisprResponseCode, Exception exception) {
        try {
            JSONObject object = new JSONObject();
            // A JSONException is only printed, so the event is still sent with the fields that
            // were added before it.
            try {
                object.put("ssid", lastSsid);
                object.put("bssid", lastBssid);
                object.put("status", status);
                object.put("status_error", wisprResponseCode);
                object.put("exception", exception != null ? exception.getMessage() : "");
                object.put("app_partner", getPackageName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Any exception from building or sending the event is swallowed, so analytics can
            // never break the login callback or exception handling.
            FonApp.getFonAnalytics().track("Status Changed", object);
        } catch (Exception e) {
            // Ignore
        }
    }
}
