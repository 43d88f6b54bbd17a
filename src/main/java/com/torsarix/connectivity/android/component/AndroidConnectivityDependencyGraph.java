/*
 * Holds the library's shared managers behind static getters. initialize stores the Application and
 * check URL and sets the initialized flag; after that, each getter builds its manager on the first
 * call and returns that same instance on later calls. Until initialize has run, every getter logs
 * the needs-initialization message and returns null instead of throwing, so callers must check for
 * null. The HTTP request manager is built from the network manager getter, so asking for it also
 * creates the network manager. Both the HTTP and network-information managers receive the same
 * stored check URL.
 */
package com.torsarix.connectivity.android.component;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsarix.connectivity.android.exceptions.ExceptionErrors;
import com.torsarix.connectivity.android.httprequest.HttpRequestManager;
import com.torsarix.connectivity.android.httprequest.HttpRequestManagerImpl;
import com.torsarix.connectivity.android.managers.NetworkInformationManager;
import com.torsarix.connectivity.android.receivers.ReceiversManager;
import com.torsarix.connectivity.android.receivers.ReceiversManagerImpl;
import com.torsarix.connectivity.android.util.SubscriberManager;
import com.torsarix.connectivity.android.util.log.FonLog;
import com.torsarix.connectivity.android.wifi.NetworkManager;
import com.torsarix.connectivity.android.wifi.NetworkManagerImpl;

public class AndroidConnectivityDependencyGraph {

    /**
     * Log entries from this graph are attributed to the public API class rather than to this one.
     */
    private static final Class LOG_CLASS = AndroidConnectivityAPI.class;
    private static final String LOG_TAG = "API-INPUT-GRAPH";

    /**
     * Set only by initialize and never reset here; every getter checks it before anything else.
     */
    private static boolean isInitialized = false;

    private static Application mApplicationInstance;
    private static String mCheckUrl;
    private static ReceiversManager receiversManager;
    private static NetworkManager networkManager;
    private static HttpRequestManager httpRequestManager;
    private static NetworkInformationManager networkInformationManager;

    /**
     * Package-private, so only code in this package can initialize. Calling it again replaces the
     * stored Application and URL, but managers already built are not rebuilt and keep the earlier
     * values.
     */
    static void initialize(@NonNull final Application application,
                           @NonNull final String checkUrl) {
        AndroidConnectivityDependencyGraph.mApplicationInstance = application;
        AndroidConnectivityDependencyGraph.mCheckUrl = checkUrl;
        AndroidConnectivityDependencyGraph.isInitialized = true;
    }

    @Nullable
    public static ReceiversManager getReceiversManager() {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, ExceptionErrors.NEEDS_INITIALIZATION);
            return null;
        }

        // Each of the seven constructor slots gets its own new SubscriberManager instance, so no
        // two slots share one.
        if (receiversManager == null) {
            receiversManager = new ReceiversManagerImpl(
                    mApplicationInstance,
                    new SubscriberManager<>(),
                    new SubscriberManager<>(),
                    new SubscriberManager<>(),
                    new SubscriberManager<>(),
                    new SubscriberManager<>(),
                    new SubscriberManager<>(),
                    new SubscriberManager<>()
            );
        }

        return receiversManager;
    }

    @Nullable
    static NetworkManager getNetworkManager() {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, ExceptionErrors.NEEDS_INITIALIZATION);
            return null;
        }

        if (networkManager == null) {
            networkManager = new NetworkManagerImpl(
                    mApplicationInstance
            );
        }

        return networkManager;
    }

    @Nullable
    static HttpRequestManager getHttpRequestManager() {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, ExceptionErrors.NEEDS_INITIALIZATION);
            return null;
        }

        // getNetworkManager cannot return null at this point because the initialized check above
        // has passed, so the request manager always receives the shared network manager.
        if (httpRequestManager == null) {
            httpRequestManager = new HttpRequestManagerImpl(
                    mApplicationInstance,
                    getNetworkManager(),
                    mCheckUrl
            );
        }

        return httpRequestManager;
    }

    @Nullable
    static NetworkInformationManager getNetworkInformationManager() {
        if (!isInitialized) {
            FonLog.printError(LOG_CLASS, LOG_TAG, ExceptionErrors.NEEDS_INITIALIZATION);
            return null;
        }

        // The check URL comes first and the Application second here, the reverse of the argument
        // order used for the HTTP request manager.
        if (networkInformationManager == null) {
            networkInformationManager = new NetworkInformationManager(
                    mCheckUrl,
                    mApplicationInstance
            );
        }

        return networkInformationManager;
    }
}
