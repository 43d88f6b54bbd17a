/*
 * Wraps the system ConnectivityManager and WifiManager, fetched from the Application on each call,
 * for several jobs: reporting the active network, testing internet access, reading scan results,
 * and adding, removing, enabling or disabling saved open Wi-Fi configurations. SSIDs move between
 * their plain form and the stored Android form through the WifiUtils converters. Internet testing
 * is delegated to a new CheckInternetManager built with the URL given at construction. The bulk
 * save and remove calls persist with saveConfiguration and return -1 when the input list is null
 * or persisting fails. The single-network variants wrap one item in a list and turn the resulting
 * count into a boolean.
 */
package com.torsarix.connectivity.android.managers;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;

import com.torsarix.connectivity.android.listeners.NetworkInformationManagerListener;
import com.torsarix.connectivity.android.model.AppNetworkInfo;
import com.torsarix.connectivity.android.model.AppScanResult;
import com.torsarix.connectivity.android.model.AppWifiConfiguration;
import com.torsarix.connectivity.android.model.NetworkInfo;
import com.torsarix.connectivity.android.model.TypeNetworkInterface;
import com.torsarix.connectivity.android.util.log.FonLog;
import com.torsarix.connectivity.android.wifi.api.WifiUtils;

import java.util.ArrayList;
import java.util.List;

public class NetworkInformationManager {

    private static final Class LOG_CLASS = NetworkInformationManager.class;
    private static final String LOG_TAG = NetworkInformationManager.class.getCanonicalName();

    private NetworkInformationManagerListener networkInformationManagerListener;
    private Application application;

    /**
     * Handed to a new CheckInternetManager on every isInternetAvailable call.
     */
    private String checkInternetUrl;

    /**
     * Both arguments are required. A null for either throws IllegalArgumentException before any
     * field is set.
     */
    public NetworkInformationManager(String checkInternetUrl, Application application) {

        if (checkInternetUrl == null) {
            throw new IllegalArgumentException(
                    "checkInternetUrl parameter cannot be null");
        }

        if (application == null) {
            throw new IllegalArgumentException(
                    Application.class.getSimpleName() + " parameter cannot be null");
        }

        this.checkInternetUrl = checkInternetUrl;
        this.application = application;
    }

    /**
     * Looked up from the Application on every call instead of being kept in a field.
     */
    private WifiManager getWifiManager() {
        return (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns the networkId of the first configuration whose stored SSID equals the Android form
     * of ssid, or -1 when none matches or the system gives no list (Wi-Fi off).
     */
    private int getNetworkId(String ssid) {
        WifiManager wifiManager = getWifiManager();
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        if (existingConfigs == null) {
            return -1;
        }
        for (WifiConfiguration existingConfig : existingConfigs) {
            // The first match wins. If two saved configurations share an SSID, the one that comes
            // earlier in the system's list supplies the id.
            if (existingConfig.SSID.equals(WifiUtils.convertSsidToAndroidSsid(ssid))) {
                return existingConfig.networkId;
            }
        }
        return -1;
    }

    private boolean checkPermissionGranted(Context context, String permission) {

        FonLog.printInform(LOG_CLASS, LOG_TAG, "checkPermissionGranted: " + permission);

        // Any result other than PERMISSION_GRANTED, including a denial, gives false.
        int result = ContextCompat.checkSelfPermission(context, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Converts a network object of the type {@link AppNetworkInfo} to
     * an object of type {@link NetworkInfo}
     *
     * @param appNetworkInfo
     * @return A network of the type {@link NetworkInfo}
     */
    private NetworkInfo convertAppNetworkInfoToNetworkInfo(AppNetworkInfo appNetworkInfo) {

        // A null input gives a null result, which getNetworkInterface reports as NONE.
        if (appNetworkInfo == null) {
            return null;
        }

        NetworkInfo networkInfo;

        // The system's extra info is run through the Android-to-plain SSID converter, so the
        // stored Android form comes back as the plain name.
        if (appNetworkInfo.getNetworkType().equals(AppNetworkInfo.NETWORK_TYPE.WIFI) &&
                appNetworkInfo.getExtraInfo() != null) {

            String ssid = WifiUtils.convertAndroidSsidToSsid(appNetworkInfo.getExtraInfo());
            networkInfo = new NetworkInfo(ssid, null);
            networkInfo.setType("WIFI");

        } else if (appNetworkInfo.getNetworkType().equals(AppNetworkInfo.NETWORK_TYPE.MOBILE) &&
                appNetworkInfo.getExtraInfo() != null) {

            // Mobile networks use the same converter, so whatever extra info the system reports
            // ends up in the SSID slot even though it is not a Wi-Fi name.
            String ssid = WifiUtils.convertAndroidSsidToSsid(appNetworkInfo.getExtraInfo());
            networkInfo = new NetworkInfo(ssid, null);
            networkInfo.setType("MOBILE");

        } else {
            // Any other type, or a null extra info, gives an unnamed record of type UNKNOWN. For
            // example, a Wi-Fi network with no extra info reports UNKNOWN, not WIFI.
            networkInfo = new NetworkInfo(null, null);
            networkInfo.setType("UNKNOWN");
        }

        return networkInfo;
    }

    /**
     * Check if there are a connectivity and returns details about the current available network
     */
    public NetworkInfo getAvailableNetwork() {

        ConnectivityManager connectivityManager = getConnectivityManager();

        // getActiveNetworkInfo returns null when there is no default network. That null is passed
        // as is to AppNetworkInfo.from.
        android.net.NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        FonLog.printInform(LOG_CLASS, LOG_TAG, "getActiveNetworkInfo: " + networkInfo);

        return convertAppNetworkInfoToNetworkInfo(AppNetworkInfo.from(networkInfo));
    }

    /**
     * @return boolean If Wi-Fi is up or down
     */
    public boolean isWifiConnected() {
        WifiManager wm = getWifiManager();
        // Only DISABLING, DISABLED and UNKNOWN give false, so ENABLED and ENABLING both give true.
        // This reports the radio state, not whether an access point is joined.
        switch (wm.getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLING:
                return false;
            case WifiManager.WIFI_STATE_DISABLED:
                return false;
            case WifiManager.WIFI_STATE_UNKNOWN:
                return false;
        }
        return true;
    }

    /**
     * @return boolean True if there are internet access or false otherwise
     */
    public boolean isInternetAvailable() {

        // The probe returns its answer directly, so the caller waits for the whole HTTP request to
        // finish.
        CheckInternetManager checkInternetManager = new CheckInternetManager(checkInternetUrl);
        return checkInternetManager.isInternetAvailable();
    }

    public TypeNetworkInterface getNetworkInterface() {

        NetworkInfo networkInfo = getAvailableNetwork();

        // Mapping: a null record gives NONE, a "WIFI" or "MOBILE" type gives the matching value,
        // and a null or "UNKNOWN" type gives UNKNOWN. Any other string falls through to NONE.
        if (networkInfo == null) {
            return TypeNetworkInterface.NONE;
        } else if (networkInfo.getType() == null) {
            return TypeNetworkInterface.UNKNOWN;
        } else if (networkInfo.getType().equals("WIFI")) {
            return TypeNetworkInterface.WIFI;
        } else if (networkInfo.getType().equals("MOBILE")) {
            return TypeNetworkInterface.MOBILE;
        } else if (networkInfo.getType().equals("UNKNOWN")) {
            return TypeNetworkInterface.UNKNOWN;
        }

        return TypeNetworkInterface.NONE;
    }

    /**
     * @return boolean If Data Mobile is up or down
     */
    public boolean isMobileConnected() {

        ConnectivityManager cm = getConnectivityManager();

        android.net.NetworkInfo info = cm.getActiveNetworkInfo();

        // Only the default network is checked. If Wi-Fi is the active network while mobile data is
        // also up, the result is false.
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        }

        return false;
    }

    public void setListener(NetworkInformationManagerListener networkInformationManagerListener) {
        this.networkInformationManagerListener = networkInformationManagerListener;
    }

    /***********************************************************/
    /******************** WIFI MANAGER UTILS *******************/
    /***********************************************************/

    /**
     * Check Wi-Fi is enabled or not
     */
    public boolean isWifiEnabled() {
        return getWifiManager().isWifiEnabled();
    }

    /**
     * Enables Wi-Fi, or disables wifi
     *
     * @param enabled True if Wi-Fi needs to be enabled
     */
    public boolean setWifiEnabled(boolean enabled) {
        return getWifiManager().setWifiEnabled(enabled);
    }

    /**
     * Request a scan for access points.
     * The scan will be performed asynchronously and the caller will be notified on completion.
     *
     * @return true if the operation succeeded (i.e., the scan was initiated)
     */
    public boolean startScanNetworks() {
        // The system signals completion, not this class. The results are then read with
        // getLatestScanNetworks.
        return getWifiManager().startScan();
    }

    /**
     *
     * Return the results of the latest access point scan
     * Note that scan results may contain multiple entries for a single access point.
     * This occurs for an access point advertising multiple BSSIDs or advertising on multiple frequencies.
     */
    public List<NetworkInfo> getLatestScanNetworks(){

        // Either coarse or fine location is enough. The fine check runs only when coarse is not
        // granted.
        boolean granted = checkPermissionGranted(application,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                || checkPermissionGranted(application,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (granted) {
            List<NetworkInfo> networkInfoList = new ArrayList<NetworkInfo>();

            List<ScanResult> scanResultList = getWifiManager().getScanResults();

            // A null scan list becomes empty, so an empty list is returned and not null.
            if (scanResultList == null) {
                scanResultList = new ArrayList<>();
            }

            List<AppScanResult> list = AppScanResult.newAppScanResults(scanResultList);

            // Transform AppScanResult into NetworkInfo
            for (AppScanResult appScanResult : list) {
                // One record per scan entry. Duplicate entries for the same access point are kept,
                // not merged.
                networkInfoList.add(new NetworkInfo(appScanResult.SSID, appScanResult.BSSID, appScanResult.RSSI, appScanResult.capabilities, appScanResult.frequency));
            }

            return networkInfoList;
        } else {
            FonLog.printInform(
                    LOG_CLASS,
                    LOG_TAG,
                    "getScanNetworks() return null -> Locations permissions are disabled [ACCESS_COARSE_LOCATION && ACCESS_FINE_LOCATION]");
            // A null result means a location permission is missing. A scan that found nothing
            // gives an empty list instead.
            return null;
        }
    }

    /**
     *
     * Connect to a router network
     *
     * @param networkInfo Network object to connect
     */
    public boolean connectToRouter(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            FonLog.printInform(LOG_CLASS, LOG_TAG, "Cannot connect to router. Network is null");
            return false;
        }

        FonLog.printInform(LOG_CLASS, LOG_TAG, "connectToRouter - ssid: " + networkInfo.getSSID() +
                ", bssid: "+networkInfo.getBSSID());
        WifiManager wifiManager = getWifiManager();

        // Builds an open configuration with no key management, so no key or password is set on the
        // network.
        WifiConfiguration wifiConfig = new WifiConfiguration();

        wifiConfig.SSID = WifiUtils.convertSsidToAndroidSsid(networkInfo.getSSID());
        // The BSSID is set only when known, which ties the configuration to that access point.
        // Otherwise any access point with the SSID can match.
        if(networkInfo.getBSSID() != null) {
            wifiConfig.BSSID = networkInfo.getBSSID();
        }

        //setup the security type
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        // The id returned by addNetwork is stored, -1 included, and then passed to enableNetwork.
        wifiConfig.networkId = wifiManager.addNetwork(wifiConfig);
        wifiManager.saveConfiguration();

        // Enable network
        return wifiManager.enableNetwork(wifiConfig.networkId, true);    // Connect to network
    }

    /**
     *
     * Disconnect current router
     *
     */
    public boolean disconnectRouter() {
        WifiManager wifiManager = getWifiManager();
        return wifiManager.disconnect();
    }

    /**
     * Saves a list of networks of the type {@link NetworkInfo} in the system
     *
     * @param networks
     *
     * @return Number of networks saved, -1 if there was a error trying to save the networks in the system
     */
    public int saveWifiNetworks(List<NetworkInfo> networks) {

        FonLog.printInform(LOG_CLASS, LOG_TAG, "Start saveWifiOpenNetworks");

        int networksSaved = 0;
        int netId;
        String ssid;

        if (networks == null) {
            return -1;
        }

        WifiManager wifiManager = getWifiManager();

        // Each entry becomes an open configuration. Entries that addNetwork rejects with -1 are
        // skipped and not counted. An SSID that appears twice in the list is added twice.
        for (int i=0; i < networks.size(); i++) {
            ssid = networks.get(i).getSSID();
            WifiConfiguration wifiConf = new WifiConfiguration();
            wifiConf.SSID = WifiUtils.convertSsidToAndroidSsid(ssid);
            wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConf.status = WifiConfiguration.Status.ENABLED;

            netId = wifiManager.addNetwork(wifiConf);
            if (netId != -1) {
                wifiConf.networkId = netId;
                networksSaved++;
                FonLog.printInform(LOG_CLASS, LOG_TAG, "Network added - SSID: " + wifiConf.SSID + ", NetworkId: " + wifiConf.networkId);
            }
        }

        FonLog.printInform(LOG_CLASS, LOG_TAG, "End saveWifiOpenNetworks");

        // The count is returned only if persisting succeeds. For example, with three inputs and
        // one rejected, the result is 2, or -1 if saveConfiguration fails.
        if (wifiManager.saveConfiguration()) {
            return networksSaved;
        }

        return -1;
    }

    public int removeWifiNetworks(List<NetworkInfo> networks) {

        FonLog.printInform(LOG_CLASS, LOG_TAG, "Start removeWifiNetworks");

        if (networks == null) {
            return -1;
        }

        WifiManager wifiManager = getWifiManager();
        // Read once before the loop, so every comparison uses the configurations as they were
        // before any removal. A null list counts as failure.
        List<AppWifiConfiguration> configurationList = getConfiguredNetworksFullInformation();

        if (configurationList == null) {
            return -1;
        }

        String networkSSID;
        int networksRemoved = 0;

        for (int i=0; i < networks.size(); i++) {
            // Each input SSID is converted to its plain form before it is compared with each
            // configuration's SSID.
            networkSSID = WifiUtils.convertAndroidSsidToSsid(networks.get(i).getSSID());
            // The loop does not stop at the first match. Every configuration with that SSID is
            // removed and counted, so one input can add 2 when two saved entries share its name.
            for (AppWifiConfiguration item : configurationList) {
                if (networkSSID != null && item != null && item.SSID != null &&
                        networkSSID.equals(item.SSID)) {
                    if (wifiManager.removeNetwork(item.networkId)) {
                        networksRemoved++;
                        FonLog.printInform(LOG_CLASS, LOG_TAG, "Network removed - SSID: " + networkSSID +
                                ", BSSID: " + item.BSSID + ", NetworkId: " + item.networkId);
                    }
                }
            }
        }

        FonLog.printInform(LOG_CLASS, LOG_TAG, "End removeWifiNetworks");

        if (wifiManager.saveConfiguration()) {
            return networksRemoved;
        }

        return -1;
    }

    /**
     * Saves a network object of type {@link NetworkInfo}
     *
     * @param network
     */
    public boolean saveWifiNetwork(NetworkInfo network) {

        FonLog.printInform(LOG_CLASS, LOG_TAG, "Start saveWifiOpenNetworks");

        // A null network or null SSID returns false without touching the system.
        if (network == null || network.getSSID() == null) {
            FonLog.printInform(LOG_CLASS, LOG_TAG, "End saveWifiOpenNetworks");
            return false;
        }

        List<NetworkInfo> list = new ArrayList<NetworkInfo>();
        list.add(network);

        FonLog.printInform(LOG_CLASS, LOG_TAG, "End saveWifiOpenNetworks");
        // True only when at least one configuration was added and persisted. Both 0 and -1 give
        // false.
        if (saveWifiNetworks(list) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean removeWifiNetwork(NetworkInfo network) {

        FonLog.printInform(LOG_CLASS, LOG_TAG, "Start removeWifiNetwork");

        if (network == null || network.getSSID() == null) {
            FonLog.printInform(LOG_CLASS, LOG_TAG, "End removeWifiNetwork");
            return false;
        }

        List<NetworkInfo> list = new ArrayList<NetworkInfo>();
        list.add(network);

        FonLog.printInform(LOG_CLASS, LOG_TAG, "End removeWifiNetwork");
        // True when at least one configuration was removed and persisted. One input may have
        // removed several entries.
        if (removeWifiNetworks(list) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean enableWifiNetwork(NetworkInfo network) {

        FonLog.printInform(LOG_CLASS, LOG_TAG, "Start enableWifiNetwork");

        WifiManager wifiManager = getWifiManager();

        // Finds the id of the first saved configuration with this SSID. -1 means there is no match
        // or the system gave no list.
        int netId = getNetworkId(network.getSSID());

        if (netId != -1) {
            // With false, other networks stay enabled, so this only makes the network eligible
            // again. The enableNetwork result is not checked, and the return value comes from
            // saveConfiguration alone.
            wifiManager.enableNetwork(netId, false);
            FonLog.printInform(LOG_CLASS, LOG_TAG, "End enableWifiNetwork");
            return wifiManager.saveConfiguration();
        }

        FonLog.printInform(LOG_CLASS, LOG_TAG, "End enableWifiNetwork");
        return false;
    }

    public boolean disableWifiNetwork(NetworkInfo network) {

        FonLog.printInform(LOG_CLASS, LOG_TAG, "Start disableWifiNetwork");

        WifiManager wifiManager = getWifiManager();

        int netId = getNetworkId(network.getSSID());

        if (netId != -1) {
            // The disableNetwork result is not checked either. The return value reflects only
            // whether the configuration was persisted.
            wifiManager.disableNetwork(netId);
            FonLog.printInform(LOG_CLASS, LOG_TAG, "End disableWifiNetwork");
            return wifiManager.saveConfiguration();
        }

        FonLog.printInform(LOG_CLASS, LOG_TAG, "End disableWifiNetwork");
        return false;
    }

    /**
     * Returns a list of networks configured in the system
     */
    public List<NetworkInfo> getConfiguredNetworks() {

        FonLog.printInform(LOG_CLASS, LOG_TAG, "Start getConfiguredNetworks");

        List<NetworkInfo> networks = new ArrayList<NetworkInfo>();

        WifiManager wifiManager = getWifiManager();

        List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();

        // A null list from the system is returned as null, which is different from an empty list
        // when no networks are saved.
        if (wifiConfigs == null) {
            FonLog.printInform(LOG_CLASS, LOG_TAG, "End getConfiguredNetworks");
            return null;
        }

        for (WifiConfiguration wc : wifiConfigs) {
            // SSID and BSSID are copied as stored by the system, without the Android-to-plain
            // conversion used elsewhere.
            networks.add(new NetworkInfo(wc.SSID, wc.BSSID));
        }

        FonLog.printInform(LOG_CLASS, LOG_TAG, "End getConfiguredNetworks");
        return networks;
    }

    /**
     * Return a list of {@link AppWifiConfiguration} containing the current configured networks.
     *
     * @return The list of configured networks
     */
    private List<AppWifiConfiguration> getConfiguredNetworksFullInformation() {

        FonLog.printInform(LOG_CLASS, LOG_TAG, "Start getConfiguredNetworksFullInformation");

        WifiManager wifiManager = getWifiManager();

        List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();

        FonLog.printInform(LOG_CLASS, LOG_TAG, "End getConfiguredNetworksFullInformation");

        // The system list goes to AppWifiConfiguration.from unchanged, even when it is null.
        return AppWifiConfiguration.from(wifiConfigs);
    }
}
