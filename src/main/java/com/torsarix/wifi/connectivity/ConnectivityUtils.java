/*
 * Inspects and changes the device's Wi-Fi state through Android's WifiManager and
 * ConnectivityManager, mostly on saved network configurations. The instance methods share one
 * ConnectionManager, created in the constructor, to decide whether a network is managed; the
 * static helpers read system services from the Context passed in and build their own
 * ConnectionManager when they need one. Security is judged two ways: from a scan result's
 * capabilities string, and from a saved configuration through getSecurity, which isNetworkOpen,
 * isNetworkSecured and isNetworkOpenOrEAP all rely on. Methods that read scan results first
 * require some location permission and return false or null without it.
 */
package com.torsarix.wifi.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.torsarix.cm.lib.core.managers.AvailableNetwork;
import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.connectivity.android.util.api.DeviceUtils;
import com.torsarix.util.permissions.PermissionsManagerImpl;
import com.torsarix.wifi.blacklist.FonBlackListManager;
import com.torsarix.wifi.util.DLog;
import com.torsarix.wifi.util.FONUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectivityUtils {
    /**
     * Used as the log tag in every Log and DLog call of this class.
     */
    private static String TAG = ConnectivityUtils.class.getCanonicalName();

	private Context context;
    private ConnectionManager networkManager;

	/**
	 * Creates an instance for the ConnectivityUtils
	 */
	public ConnectivityUtils(Context context) {
        this.context = context;
        // Shared by isAnyPreferedNetworkAvailable, getFonNetworkSSID and getConnStatus for their
        // managed-network checks.
        networkManager = new ConnectionManager();
    }

    public static boolean isAlreadyConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network type is consulted, so a device online over mobile data alone
        // gives false here.
        NetworkInfo connection = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return connection.isConnected();
    }

	/**
	 * @return true if a configured, non managed network appears in the scan results
	 */
	public boolean isAnyPreferedNetworkAvailable(WifiManager wifiManager) {
        // Stays false when the permission is missing, the manager is null, or there are no saved
        // configurations or no scan results.
        boolean anyPreferedNetworkAvailable = false;

        // Scan results require a location permission.
        PermissionsManagerImpl permissionsManager = new PermissionsManagerImpl(this.context);
        boolean anyPermissionOk = permissionsManager.someLocationGranted();

        if (anyPermissionOk) {
            // Query SSIDs scanned near the user geolocation
            Set<String> scanSsids = new HashSet<String>();

            if (wifiManager != null) {
                List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
                if (configurations != null && !configurations.isEmpty()) {
                    // Obtain all scanned SSIDs
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    if (scanResults != null && !scanResults.isEmpty()) {
                        for (ScanResult scanResult : scanResults) {
                            // Collecting cleaned SSIDs into a set makes each later lookup direct
                            // and merges several access points that share one SSID into one entry.
                            scanSsids.add(FONUtils.cleanSSID(scanResult.SSID));
                        }

                        // Check if any Prefered SSID is in the scan list
                        for (WifiConfiguration configuration : configurations) {
                            if (configuration != null && configuration.SSID != null) {
                                // Check if it's a managed network, if yes, ignore
                                String ssid = configuration.SSID.replaceAll("\"", "");
                                String bssid = configuration.BSSID;
                                AvailableNetwork network = new AvailableNetwork(ssid, bssid);

                                boolean isManagedNetwork = networkManager.isManagedNetwork(network);

                                // Managed networks are skipped, so only the user's own saved
                                // networks can make the result true.
                                if (!isManagedNetwork) {

                                    if (configuration.SSID == null) {
                                        wifiManager.removeNetwork(configuration.networkId);
                                        continue;
                                    }

                                    // Both sides pass through FONUtils.cleanSSID before comparing;
                                    // once a match sets the flag, the first condition is false for
                                    // every later configuration, so the flag stays true and each
                                    // later unmanaged configuration is logged as preferred too.
                                    if (!anyPreferedNetworkAvailable && !scanSsids.contains(FONUtils.cleanSSID(configuration.SSID))) {
                                        anyPreferedNetworkAvailable = false;
                                    } else {
                                        anyPreferedNetworkAvailable = true;
                                    }

                                    if (anyPreferedNetworkAvailable) {
                                        String message = "PREFERRED NETWORK: SSID:" + configuration.SSID + " BSSID:" + configuration.BSSID;
                                        Log.d(TAG, message);
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs whenever a WifiManager was given and the permission check passed, whether
                // or not any configuration was changed.
                wifiManager.saveConfiguration();
            }
        } else {
            String message = "Locations permissions are disabled [ACCESS_COARSE_LOCATION && ACCESS_FINE_LOCATION]";
            Log.d(TAG, message);
        }

        return anyPreferedNetworkAvailable;
    }

    public String[] getFonNetworkSSID(Context context) {

        // Stays null when no scan result qualifies or the location permission is missing; callers
        // must handle null.
        String[] fonNetwork = null;

        // Scan results require a location permission.
        PermissionsManagerImpl permissionsManager = new PermissionsManagerImpl(context);
        boolean anyPermissionOk = permissionsManager.someLocationGranted();

        if (anyPermissionOk) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                List<ScanResult> scanResults = wifiManager.getScanResults();

                if (scanResults != null) {
                    for (ScanResult scanResult : scanResults) {
                        AvailableNetwork network = new AvailableNetwork(scanResult.SSID.replaceAll("\"", ""), scanResult.BSSID);

                        DLog.d(TAG, "Check network - SSID: " + scanResult.SSID + ", BSSID: " + scanResult.BSSID);
                        // The quote-stripped SSID is used for the managed check, while the
                        // blacklist check and the returned pair use the raw scan SSID.
                        boolean isManagedFonNetwork = networkManager.isManagedNetwork(network);
                        boolean isBlackListed = FonBlackListManager.isBlackListed(context, scanResult.SSID, scanResult.BSSID);

                        // Only the first scan result that is managed, not blacklisted and open is
                        // taken, returned as {SSID, BSSID}; the break stops the search there.
                        if (isManagedFonNetwork && !isBlackListed && !isNetworkSecured(scanResult)) {
                            fonNetwork = new String[]{scanResult.SSID, scanResult.BSSID};
                            break;
                        } else {
                            if (isBlackListed) {
                                String message = "BLACK LISTED: " + scanResult.SSID + "-" + scanResult.BSSID;
                                Log.d(TAG, message);
                            }
                        }
                    }
                }
            }
        } else {
            String message = "Locations permissions are disabled [ACCESS_COARSE_LOCATION && ACCESS_FINE_LOCATION]";
            Log.d(TAG, message);
        }

        return fonNetwork;
    }

    public static void connectToRouter(final Context context, String ssid){
        // Any old open managed entry with this SSID is dropped first, so the configuration added
        // below does not sit beside a duplicate.
        removeFONRouter(context, ssid);
    	WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	WifiConfiguration conf = new WifiConfiguration();
    	// WifiConfiguration expects a plain-text SSID inside double quotes, e.g. MyNet becomes
    	// "\"MyNet\"".
    	conf.SSID = "\"" + ssid + "\"";
    	// KeyMgmt.NONE makes this an open network with no key.
    	conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		conf.status = WifiConfiguration.Status.ENABLED;
        conf.networkId = wifi.addNetwork(conf);

        wifi.saveConfiguration();

        // Passing true asks the system to disable the other saved networks and connect to this
        // one.
        wifi.enableNetwork(conf.networkId, true);

    }

    public static boolean addSavedNetwork(Context context, List<String> ssids) {
        // Returns the result of saveConfiguration, not whether each network was added.
        DLog.d(TAG, "addSavedNetwork - ssids.size(): " + ssids.size());

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        for (String ssid : ssids) {
            DLog.d(TAG, "addSavedNetwork - ssid: " + ssid);

            WifiConfiguration conf = new WifiConfiguration();
            // getSSIDAndroid adds the surrounding quotes only when they are missing, so both
            // quoted and unquoted input are accepted.
            conf.SSID = getSSIDAndroid(ssid);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.status = WifiConfiguration.Status.ENABLED;
            conf.networkId = wifi.addNetwork(conf);

            // addNetwork returns -1 on failure; such entries are skipped rather than enabled.
            if (conf.networkId != -1) {
                // With disableOthers set to true, each call disables the others, so the last SSID
                // added successfully is the one the system tries to join.
                wifi.enableNetwork(conf.networkId, true);
            }
        }

        return wifi.saveConfiguration();
    }

    /**
     * Wraps an SSID in double quotes as WifiConfiguration needs: "cafe" gives "\"cafe\"", an
     * already quoted "\"cafe\"" is returned unchanged, and "\"cafe" (quote at one end only) gives
     * "\"\"cafe\"".
     */
    static public String getSSIDAndroid(String ssidProtocol) {
        if (ssidProtocol == null) {
            return null;
        }

        if (!ssidProtocol.startsWith("\"") || !ssidProtocol.endsWith("\"")) {
            return "\"" + ssidProtocol + "\"";
        }

        return ssidProtocol;
    }

    public static boolean removeFONRouter(Context context, String ssid) {

        // From Marshmallow on this returns true at once without touching any configuration, so
        // true does not prove that anything was removed.
        if (DeviceUtils.isPostMarshmallow()) {
            Log.d(TAG, "removeFONRouter(" + ssid + ") - Android version is equals or post Marshmallow, do nothing.");
            return true;
        }

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifi.getConfiguredNetworks();
        if (list != null && !list.isEmpty()) {
            for (WifiConfiguration conf : list) {
                // An entry is removed only if it has an SSID, is open per getSecurity, and is
                // managed according to a freshly built ConnectionManager.
                if (conf.SSID != null && isNetworkOpen(conf) && new ConnectionManager().isManagedNetwork(new AvailableNetwork(FONUtils.cleanSSID(conf.SSID), conf.BSSID))) {
                    // Both SSIDs are cleaned before comparing, so a quoted saved SSID still
                    // matches an unquoted argument.
                    if (FONUtils.cleanSSID(conf.SSID).equals(FONUtils.cleanSSID(ssid))) {
                        // The configuration is only saved when the removal succeeded
                        if (wifi.removeNetwork(conf.networkId) && wifi.saveConfiguration()) {
                            Log.d(TAG, "FON ROUTER REMOVED " + ssid);
                            // Returns after the first entry removed and saved; if a removal fails,
                            // the loop goes on with the remaining entries.
                            return true;
                        } else {
                            Log.d(TAG, "FON ROUTER NOT REMOVED " + ssid);
                        }
                    }
                }
            }
        }

        // Reached when no matching open managed entry was removed, including when the list is null
        // or empty.
        return false;

    }

    public static boolean isNetworkSecured(ScanResult network) {
        boolean secured = false;

        String capabilities = network.capabilities;

        Log.d(TAG, "NETWORK CAPABILITIES: " + capabilities);

        // Substring test on the scan capabilities text: "[WPA2-PSK-CCMP][ESS]" contains PSK and
        // counts as secured, while "[ESS]" alone counts as open.
        if (capabilities.contains("PSK") || capabilities.contains("WEP") || capabilities.contains("EAP")) {
            secured = true;
        }

        return secured;
    }

    public static void enableDisabledNetworks(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifi.getConfiguredNetworks();

        if (list != null && !list.isEmpty()) {
            for (WifiConfiguration conf : list) {
                if (conf.SSID != null) {
                    // Only entries marked DISABLED are changed; enabled ones and entries without
                    // an SSID are left alone.
                    if (conf.status == WifiConfiguration.Status.DISABLED) {
                        conf.status = WifiConfiguration.Status.ENABLED;
                        Log.d(TAG, "enabling..." + conf.SSID);
                        // false keeps the other networks enabled, so this only re-enables the
                        // entry and does not force a switch to it.
                        wifi.enableNetwork(conf.networkId, false);
                        try {
                            wifi.updateNetwork(conf); // apply the setting
                        } catch (IllegalArgumentException e) { // invalid configuration
                        }

                        // Saved once per re-enabled entry, inside the loop.
                        wifi.saveConfiguration();
                    }
                }
            }
        }
    }

    public int getConnStatus(Context context) {
        // Result codes: 7 when mobile data is connected, 3 for a connected managed Wi-Fi that is
        // open or EAP, 1 for any other connected Wi-Fi, and 0 otherwise.
        int status = 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);


        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) { // connected to the internet

            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Mobile is checked before Wi-Fi, so if both report connected the result is 7.
            if (mobile != null && mobile.isConnected()) {
                // connected to mobile
                status = 7;
            } else {
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi != null && wifi.isConnected()) {
                    // connected to wifi, get the SSID
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // If connection info or its SSID is null, status keeps its initial 0 even
                    // though Wi-Fi is connected.
                    if (wifiInfo != null && wifiInfo.getSSID() != null) {

                        String ssid = wifiInfo.getSSID().replaceAll("\"", "");
                        String bssid = wifiInfo.getBSSID();

                        AvailableNetwork network = new AvailableNetwork(ssid, bssid);
                        boolean isManaged = networkManager.isManagedNetwork(network);
                        // The saved configuration is looked up by the current network id; if none
                        // is found, getSecurity treats null as NONE, so the open-or-EAP test
                        // passes.
                        if (isManaged && isNetworkOpenOrEAP(getWifiConfiguration(context, wifiInfo.getNetworkId()))) {
                            // managed network that is open or EAP
                            status = 3;
                        } else {
                            // any other wifi
                            status = 1;
                        }
                    }
                } else {
                    // connected, but neither over wifi nor mobile data
                    status = 0;
                }
            }
        } else {
            status = 0;
        }

        return status;
    }

    public enum SECURITY {PSK, WEP, EAP, NONE}

    public static boolean isNetworkOpen(WifiConfiguration conf) {
        // A null configuration counts as open, since getSecurity returns NONE for it.
        return !isNetworkSecured(conf);
    }

    public static boolean isNetworkSecured(WifiConfiguration conf) {
        switch (getSecurity(conf)) {
            case PSK:
            case WEP:
            case EAP:
                return true;
            default:
                return false;
        }
    }

    /**
     * Unlike isNetworkOpen, EAP counts as acceptable here; only PSK and WEP return false, and null
     * or NONE returns true.
     */
    public static boolean isNetworkOpenOrEAP(WifiConfiguration conf) {
        switch (getSecurity(conf)) {
            case PSK:
            case WEP:
                return false;
            default:
                return true;
        }
    }


    /**
     * Derives the security type from the allowed key management and the WEP keys.
     */
    public static SECURITY getSecurity(WifiConfiguration conf) {
        if (conf == null || conf.allowedKeyManagement == null) {
            return SECURITY.NONE;
        }

        // PSK is tested before EAP, so a configuration allowing both key types is reported as PSK.
        if (conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return SECURITY.PSK;
        } else if (conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY.EAP;
        } else if (conf.wepKeys != null && conf.wepKeys.length > 0 && conf.wepKeys[0] != null) {
            return SECURITY.WEP;
        } else {
            return SECURITY.NONE;
        }
    }

    public static WifiConfiguration getWifiConfiguration(Context context, int networkId) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifi.getConfiguredNetworks();
        if (list != null && !list.isEmpty()) {
            for (final WifiConfiguration config : list) {
                // Linear search by network id; the first match is returned and null means no saved
                // entry has that id or the list is null or empty.
                if (config.networkId == networkId) {
                    return config;
                }
            }
        }

        return null;
    }

}
