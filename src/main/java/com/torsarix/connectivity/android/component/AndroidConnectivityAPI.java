/*
 * Exposes the connectivity SDK as one static facade: initialize builds the dependency graph, and
 * each later call fetches a manager from AndroidConnectivityDependencyGraph and forwards its
 * arguments to it. Every public method other than initialize and addNewWifiStateSubscriber first
 * checks the isInitialized flag and then that the fetched manager is non-null. If either check
 * fails it logs the same error and returns a neutral value (null, false, -1 or nothing).
 * HttpRequestManager serves HTTP calls, NetworkManager saved networks and connections,
 * NetworkInformationManager configured-network lists, and ReceiversManager alarms and broadcast
 * subscribers. So initialize must run before any other call does real work.
 */
package com.torsarix.connectivity.android.component;

import android.app.Application;
import android.app.PendingIntent;
import android.support.annotation.NonNull;

import com.torsarix.connectivity.android.httprequest.HttpRequestManager;
import com.torsarix.connectivity.android.httprequest.HttpResponse;
import com.torsarix.connectivity.android.managers.NetworkInformationManager;
import com.torsarix.connectivity.android.model.AppNetworkInfo;
import com.torsarix.connectivity.android.model.EapNetwork;
import com.torsarix.connectivity.android.model.NetworkInfo;
import com.torsarix.connectivity.android.model.WifiNetwork;
import com.torsarix.connectivity.android.model.WifiNetworkPasspoint;
import com.torsarix.connectivity.android.receivers.ReceiversManager;
import com.torsarix.connectivity.android.receivers.model.Alarm;
import com.torsarix.connectivity.android.util.HttpUtils;
import com.torsarix.connectivity.android.util.SubscriberManager.Subscriber;
import com.torsarix.connectivity.android.util.log.FonLog;
import com.torsarix.connectivity.android.wifi.NetworkManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has only static members and a private constructor, so it is never instantiated; the one
 * isInitialized flag is shared by every call in the process.
 */
public class AndroidConnectivityAPI {

    public static final String INTENT_QOE_ADVICE_AVAILABLE = "fon.sdk.QOE_ADVICE_AVAILABLE";

    //region ATRIBUTOS
    private static final String LOG_TAG = "API-INPUT";
    /**
     * LOG_TAG and LOG_CLASS are passed together to every FonLog.printError call here, so all
     * facade errors carry one tag and one source class.
     */
    private static final Class LOG_CLASS = AndroidConnectivityAPI.class;
    /**
     * Starts false and is set true only by initialize, never reset; until then every method takes
     * its early-return path.
     */
    private static boolean isInitialized = false;
    //endregion
    private AndroidConnectivityAPI() {
    }

    //region INICIALIZADORES
    public static void initialize(@NonNull Application application, @NonNull String checkUrl) {
        // Builds the managers that every other method fetches; checkUrl is handed to the graph as
        // given. A second initialize call runs this graph setup again with the new arguments.
        AndroidConnectivityDependencyGraph.initialize(application, checkUrl);
        // Set only after the graph call returns, so an exception from the graph leaves the flag
        // false and the facade still refusing calls.
        isInitialized = true;
    }
    //endregion

    //region WIFI SCANNER MODULE
    public static HttpResponse performRequest(@NonNull String url) throws IOException {
        // Before initialize this returns null instead of throwing, so a caller has to handle both
        // a null result and an IOException from the manager call.
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return null;
        }
        // The manager can still be null after initialize if the graph holds none; that case logs
        // the same not-initialized message, so the log alone cannot tell the two cases apart.
        HttpRequestManager httpRequestManager = AndroidConnectivityDependencyGraph.getHttpRequestManager();
        if (httpRequestManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return null;
        }
        // Any IOException thrown here passes straight through to the caller; the facade adds no
        // retry and no logging of its own.
        return httpRequestManager.performRequest(url);
    }

    /**
     * Asynchronous variant: the result reaches the caller only through callback, and when either
     * readiness check fails the callback is never invoked.
     */
    public static void performRequestOnWifi(@NonNull String urlString, @NonNull HttpResponse.Callback callback) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        HttpRequestManager httpRequestManager = AndroidConnectivityDependencyGraph.getHttpRequestManager();
        if (httpRequestManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        // Forwards the URL with no body or headers; the two-argument manager overload decides the
        // rest of the request.
        httpRequestManager.performRequestOnWifi(urlString, callback);
    }

    /**
     * Differs from the three-argument Map overload only by the connectionTimeout parameter.
     */
    public static void performRequestOnWifi(@NonNull String urlString, int connectionTimeout, @NonNull Map<String, String> postParams, @NonNull HttpResponse.Callback callback) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        HttpRequestManager httpRequestManager = AndroidConnectivityDependencyGraph.getHttpRequestManager();
        if (httpRequestManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        // The post parameters are sent as a form body. The manager has no connection-timeout
        // setting, so connectionTimeout is not applied.
        httpRequestManager.performRequestOnWifi(urlString, HttpUtils.getPostDataString(new HashMap<>(postParams)), callback);
    }

    /**
     * The only overload that carries caller headers; postParams here is an already encoded body
     * string, passed on without going through HttpUtils.
     */
    public static void performRequestOnWifi(@NonNull String urlString, @NonNull Map<String, String> headersList, @NonNull String postParams, @NonNull HttpResponse.Callback callback) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        HttpRequestManager httpRequestManager = AndroidConnectivityDependencyGraph.getHttpRequestManager();
        if (httpRequestManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        // Argument order matches the manager's four-argument overload: URL, headers, body,
        // callback.
        httpRequestManager.performRequestOnWifi(urlString, headersList, postParams, callback);
    }

    /**
     * The map entries are copied into a new HashMap and turned into one body string by
     * HttpUtils.getPostDataString, so the encoding step works on a copy and not on the caller's
     * map.
     */
    public static void performRequestOnWifi(@NonNull String urlString, @NonNull Map<String, String> postParams, @NonNull HttpResponse.Callback callback) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        HttpRequestManager httpRequestManager = AndroidConnectivityDependencyGraph.getHttpRequestManager();
        if (httpRequestManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        // Same call as the timeout overload makes, so the two overloads send identical requests
        // for the same URL and map.
        httpRequestManager.performRequestOnWifi(urlString, HttpUtils.getPostDataString(new HashMap<>(postParams)), callback);
    }

    /**
     * The only path in this facade that reaches the six-argument manager overload; it passes no
     * headers and 0 as the fourth argument along with the isWisprTest flag.
     */
    public static void performWisprRequestOnWifi(@NonNull String urlString, @NonNull Map<String, String> postParams, boolean isWisprTest, @NonNull HttpResponse.Callback callback) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        HttpRequestManager httpRequestManager = AndroidConnectivityDependencyGraph.getHttpRequestManager();
        if (httpRequestManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        // The post parameters are sent as a form body; isWisprTest returns a WISPr 3xx as it is.
        httpRequestManager.performRequestOnWifi(urlString, null, HttpUtils.getPostDataString(new HashMap<>(postParams)), 0, isWisprTest, callback);
    }

    /**
     * Returns false before initialize, the same value a rejected code gives, so false alone does
     * not show that the check ran.
     */
    public static boolean isStatusCodeValid(int statusCode) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        HttpRequestManager httpRequestManager = AndroidConnectivityDependencyGraph.getHttpRequestManager();
        if (httpRequestManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        // Accepts any int and applies no range of its own; which codes pass is decided entirely by
        // the manager's isStatusCode204.
        return httpRequestManager.isStatusCode204(statusCode);
    }

    /**
     * Returns nothing, so if a readiness check skips the call the caller's only sign is the error
     * log.
     */
    public static void notifyLastWifiNetworkHasConnectivity() {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        NetworkManager networkManager = AndroidConnectivityDependencyGraph.getNetworkManager();
        if (networkManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        networkManager.notifyLastWifiNetworkHasConnectivity();
    }
    //endregion

    //region NETWORK MANAGER MODULE
    // Wifi Connection
    public static boolean connectToRouter(@NonNull WifiNetwork wifiNetwork) {
        // Returns false before initialize, the same value the manager gives when the connection
        // attempt fails.
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        NetworkManager networkManager = AndroidConnectivityDependencyGraph.getNetworkManager();
        if (networkManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        return networkManager.connectToRouter(wifiNetwork);
    }

    /**
     * Takes no network argument; which connection is dropped is left to NetworkManager.
     */
    public static boolean disconnectFromRouter() {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        NetworkManager networkManager = AndroidConnectivityDependencyGraph.getNetworkManager();
        if (networkManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        return networkManager.disconnectFromRouter();
    }

    /**
     * False here covers both a failed readiness check and any false the manager returns for the
     * given network.
     */
    public static boolean enableNetwork(@NonNull WifiNetwork wifiNetwork) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        NetworkManager networkManager = AndroidConnectivityDependencyGraph.getNetworkManager();
        if (networkManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        return networkManager.enableNetwork(wifiNetwork);
    }

    // Network State
    public static AppNetworkInfo getActiveNetworkInfo() {
        // Returns null before initialize, and the manager's own result is passed back unchanged,
        // so callers reading the AppNetworkInfo should check for null.
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return null;
        }
        NetworkManager networkManager = AndroidConnectivityDependencyGraph.getNetworkManager();
        if (networkManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return null;
        }
        return networkManager.getActiveNetworkInfo();
    }
    //endregion

    //region CONNECTIVITY MODULE
    // Connectivity
    public static boolean saveWifiOpenNetwork(@NonNull WifiNetwork wifiOpenNetwork) {
        // Like the other single save calls, the boolean comes straight from NetworkManager once
        // both checks pass.
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        NetworkManager networkManager = AndroidConnectivityDependencyGraph.getNetworkManager();
        if (networkManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        return networkManager.saveWifiOpenNetwork(wifiOpenNetwork);
    }

    /**
     * Before initialize this returns -1 rather than throwing; afterwards the manager's int result
     * is returned unchanged, and an empty list is passed along as is.
     */
    public static int saveWifiOpenNetworks(@NonNull List<WifiNetwork> wifiOpenNetworks) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return -1;
        }
        NetworkManager networkManager = AndroidConnectivityDependencyGraph.getNetworkManager();
        if (networkManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return -1;
        }
        return networkManager.saveWifiOpenNetworks(wifiOpenNetworks);
    }

    public static boolean saveWifiEapNetwork(@NonNull EapNetwork eapNetwork, boolean forceConnectToRouter) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        NetworkManager networkManager = AndroidConnectivityDependencyGraph.getNetworkManager();
        if (networkManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        // forceConnectToRouter is passed to the manager unchanged. This facade branches on nothing
        // but the two readiness checks.
        return networkManager.saveWifiEapNetwork(eapNetwork, forceConnectToRouter);
    }

    /**
     * Takes the same WifiNetwork type as saveWifiOpenNetwork; the method called, not the object,
     * decides that the WPA save path is used.
     */
    public static boolean saveWifiWpaNetwork(@NonNull WifiNetwork fonNetwork) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        NetworkManager networkManager = AndroidConnectivityDependencyGraph.getNetworkManager();
        if (networkManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        return networkManager.saveWifiWpaNetwork(fonNetwork);
    }

    /**
     * Passpoint profiles are saved through their own manager call and are listed and removed by
     * String ID, not through this object.
     */
    public static boolean saveWifiPasspoint(@NonNull WifiNetworkPasspoint passpoint) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        NetworkManager networkManager = AndroidConnectivityDependencyGraph.getNetworkManager();
        if (networkManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        return networkManager.saveWifiPasspoint(passpoint);
    }

    /**
     * Despite the singular name this removes a whole list of WifiNetwork items via
     * NetworkManager.removeWifiNetworks; removeWifiNetworks below takes NetworkInfo items instead.
     */
    public static int removeWifiNetwork(@NonNull List<WifiNetwork> wifiNetworks) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return -1;
        }
        NetworkManager networkManager = AndroidConnectivityDependencyGraph.getNetworkManager();
        if (networkManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return -1;
        }
        return networkManager.removeWifiNetworks(wifiNetworks);
    }
    //endregion

    //region NETWORKINFORMATION MANAGER
    //Network Information
    public static int removeWifiNetworks(List<NetworkInfo> networkInfo) {
        // Takes NetworkInfo items, the element type getConfiguredNetworks returns, and is the only
        // remove call here routed to NetworkInformationManager rather than NetworkManager.
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return -1;
        }
        NetworkInformationManager networkInformationManager = AndroidConnectivityDependencyGraph.getNetworkInformationManager();
        if (networkInformationManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return -1;
        }
        return networkInformationManager.removeWifiNetworks(networkInfo);
    }

    /**
     * Takes a String ID, the same element type getConfiguredPasspoints returns, and gives back the
     * manager's boolean once both checks pass.
     */
    public static boolean removeWifiPasspoint(@NonNull String passpointId) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        NetworkManager networkManager = AndroidConnectivityDependencyGraph.getNetworkManager();
        if (networkManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return false;
        }
        return networkManager.removeWifiPasspoint(passpointId);
    }

    /**
     * Batch form of removeWifiPasspoint: -1 before initialize, otherwise the manager's int result
     * for the whole list.
     */
    public static int removeWifiPasspoints(@NonNull List<String> passpointIds) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return -1;
        }
        NetworkManager networkManager = AndroidConnectivityDependencyGraph.getNetworkManager();
        if (networkManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return -1;
        }
        return networkManager.removeWifiPasspoints(passpointIds);
    }

    /**
     * Returns null, not an empty list, before initialize; iterating the result without a null
     * check throws NullPointerException on that path.
     */
    public static List<NetworkInfo> getConfiguredNetworks() {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return null;
        }
        NetworkInformationManager networkInformationManager = AndroidConnectivityDependencyGraph.getNetworkInformationManager();
        if (networkInformationManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return null;
        }
        return networkInformationManager.getConfiguredNetworks();
    }

    /**
     * Passpoint entries come from NetworkManager while getConfiguredNetworks reads
     * NetworkInformationManager, so the two lists are produced by different managers.
     */
    public static List<String> getConfiguredPasspoints() {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return null;
        }
        NetworkManager networkManager = AndroidConnectivityDependencyGraph.getNetworkManager();
        if (networkManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return null;
        }
        return networkManager.getConfiguredPasspoints();
    }
    //endregion

    //region RECEIVERS MANAGER MODULE
    // Alarm Scan
    public static void addAlarmScanSubscriber(@NonNull Subscriber subscriber) {
        // Registers the subscriber on ReceiversManager's alarm subscriber manager; nothing is
        // stored in the facade itself.
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
        if (receiversManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        // The subscriber manager is fetched on each call rather than kept in a field, so the
        // facade always reaches the one the current ReceiversManager holds.
        receiversManager.getAlarmSubscriberManager().addSubscriber(subscriber);
    }

    /**
     * step and alarm go to ReceiversManager unchanged, and no PendingIntent comes back from this
     * call for a later stopAlarm.
     */
    public static void startAlarm(long step, @NonNull Alarm alarm) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
        if (receiversManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        receiversManager.startAlarm(step, alarm);
    }

    /**
     * Same as startAlarm, but hands back the PendingIntent so it can later be passed to stopAlarm.
     * step goes to the ReceiversManager unchanged. Before initialization this returns null,
     * and there is nothing to stop.
     */
    public static PendingIntent startAlarmPendingIntent(long step, @NonNull Alarm alarm) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return null;
        }
        ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
        if (receiversManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return null;
        }
        return receiversManager.startAlarmPending(step, alarm);
    }

    /**
     * Takes the PendingIntent from startAlarmPendingIntent; it is not null-checked here, so a null
     * from a start made before initialize is passed to ReceiversManager.stopAlarm.
     */
    public static void stopAlarm(PendingIntent pendingIntent) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
        if (receiversManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        receiversManager.stopAlarm(pendingIntent);
    }


    //@DEPRECATED
	@Deprecated
    // Network Scan
    public static void addNetworkScanSubscriber(@NonNull Subscriber subscriber) {
        // Marked deprecated yet fully working: the subscriber is still added to the network scan
        // subscriber manager.
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
        if (receiversManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        receiversManager.getNetworkScanSubscriberManager().addSubscriber(subscriber);
    }

    @Deprecated
    public static void removeNetworkScanSubscriber(@NonNull Subscriber subscriber) {
        // Pairs with addNetworkScanSubscriber; both reach the manager returned by
        // getNetworkScanSubscriberManager.
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
        if (receiversManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        receiversManager.getNetworkScanSubscriberManager().removeSubscriber(subscriber);
    }
    // Wifi State Change
    public static void addNewWifiStateSubscriber(@NonNull Subscriber subscriber) {
        // Only calls the deprecated addWifiStateSubscriber, so both names have the same effect,
        // including the readiness checks and error logging.
        addWifiStateSubscriber(subscriber);
    }

    @Deprecated
    public static void addWifiStateSubscriber(@NonNull Subscriber subscriber){
        // Registers on the wifi state subscriber manager; removeWifiStateSubscriber works on that
        // same manager.
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
        if (receiversManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        receiversManager.getWifiStateSubscriberManager().addSubscriber(subscriber);
    }

    public static void removeWifiStateSubscriber(@NonNull Subscriber subscriber) {
        // Before initialize this does nothing beyond the error log, so a later removal has to be
        // repeated once the facade is ready.
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
        if (receiversManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        receiversManager.getWifiStateSubscriberManager().removeSubscriber(subscriber);
    }

    // Network State Change
    public static void addNetworkStateSubscriber(@NonNull Subscriber subscriber) {
        // Network state subscribers are held by a manager separate from the wifi state one, so
        // adding a Subscriber here does not add it to the wifi state manager.
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
        if (receiversManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        receiversManager.getNetworkStateSubscriberManager().addSubscriber(subscriber);
    }

    /**
     * Removes from the network state manager only; a Subscriber that was also added for wifi state
     * has to be removed there separately.
     */
    public static void removeNetworkStateSubscriber(@NonNull Subscriber subscriber) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
        if (receiversManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        receiversManager.getNetworkStateSubscriberManager().removeSubscriber(subscriber);
    }

    // Supplicant State Change
    public static void addWifiSupplicantStateChangeSubscriber(@NonNull Subscriber subscriber) {
        // Supplicant state subscribers live on yet another ReceiversManager subscriber manager,
        // reached through getWifiSupplicantStateChangeReceiverSubscriberManager.
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
        if (receiversManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        receiversManager.getWifiSupplicantStateChangeReceiverSubscriberManager().addSubscriber(subscriber);
    }

    /**
     * Mirrors the add call on the same supplicant manager; like every remove here, it changes
     * nothing before initialize and leaves only the error log.
     */
    public static void removeWifiSupplicantStateChangeSubscriber(@NonNull Subscriber subscriber) {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
        if (receiversManager == null) {
            FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
            return;
        }
        receiversManager.getWifiSupplicantStateChangeReceiverSubscriberManager().removeSubscriber(subscriber);
    }
    //endregion
}
