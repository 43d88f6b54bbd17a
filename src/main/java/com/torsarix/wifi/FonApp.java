package com.torsarix.wifi;

import android.app.Application;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.wifi.blacklist.FonBlackListProvider;
import com.torsarix.wifi.connectivity.FonNetworkListProvider;
import com.torsarix.wifi.network.configuration.ConfigurationManagerImpl;

import analytics.Analytics;

/**
 * The application. It sets up the network's client library with the server addresses, the content
 * providers' authorities and the managed-network rules, so that every process, also one that a
 * receiver starts, finds them in place.
 */
public class FonApp extends Application {

    /** The Google Play receipt check; the receipt's parameters are appended to it. */
    public static final String PAYMENT_URL = "https://payments.wifinet.example/googleplay/receipt?channel=Android";
    public static final String NETWORKS_CONFIGURATION_FILE_URL = "https://config.wifinet.example/android/networks_configuration.json";

    private static FonApp instance;
    private static Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        CoreLibrary coreLibrary = CoreLibrary.sharedInstance();
        coreLibrary.setUserAPI("https://users.wifinet.example", "android-app", "api-secret");
        coreLibrary.setBillingAPI("https://billing.wifinet.example", "android-app", "api-secret");
        coreLibrary.setRecoveryPasswordURL("https://www.wifinet.example/account/recover-password");
        coreLibrary.setCartoDBMaps("stagingfonmaps", "1");
        coreLibrary.setManagedNetworksFileURLs("https://cm.wifinet.example/networks/managed_networks_info.xml",
                "https://cm.wifinet.example/networks/timestamp");
        coreLibrary.setOsuBackendURI("https://osu.wifinet.example/osu/spp");

        FonNetworkListProvider.init(getPackageName());
        FonBlackListProvider.init(getPackageName());

        loadManagedNetworkRules();
    }

    /**
     * Puts the last rules downloaded, or else the default ones, in force at once; updating them from
     * the server is left to the map screen.
     */
    private void loadManagedNetworkRules() {
        String rules = CoreLibrary.sharedInstance().loadConfiguration(this).getManagedNetworksXMLURL();
        if (rules == null) {
            rules = ConfigurationManagerImpl.readRawTextFile(this, R.raw.managed_networks_info);
        }
        new ConnectionManager().updateManagedNetworks(rules);
    }

    public static synchronized Analytics getFonAnalytics() {
        if (analytics == null) {
            analytics = new Analytics();
        }
        return analytics;
    }

    public static String getGooglePlacesApiKeyStatic() {
        return instance.getString(R.string.google_places_api_key);
    }
}
