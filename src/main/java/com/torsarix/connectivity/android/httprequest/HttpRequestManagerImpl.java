/*
 * Implements the request manager by building an AppUrlConnection for each call and choosing how it
 * runs. Synchronous calls run on the caller's thread, while asynchronous calls start a new thread
 * for each request and report through the callback. Wi-Fi calls first require the NetworkManager's
 * Wi-Fi info to report the network as available. On post-Lollipop devices they then bind the
 * request to a Wi-Fi Network; on older devices they run it only if the active network type is
 * WIFI. The Internet check requests the check URL through the public API and succeeds only on
 * status 204.
 */
package com.torsarix.connectivity.android.httprequest;

import android.app.Application;

import com.torsarix.connectivity.android.component.AndroidConnectivityAPI;
import com.torsarix.connectivity.android.exceptions.ManagedNetworkException;
import com.torsarix.connectivity.android.model.AppNetworkInfo;
import com.torsarix.connectivity.android.model.AppWifiInfo;
import com.torsarix.connectivity.android.util.api.DeviceUtils;
import com.torsarix.connectivity.android.util.log.FonLog;
import com.torsarix.connectivity.android.wifi.NetworkManager;

import java.io.IOException;
import java.util.Map;

public class HttpRequestManagerImpl implements HttpRequestManager {

    private static final String LOG_TAG = "HTTP_REQUEST";
    private static final Class LOG_CLASS = HttpRequestManagerImpl.class;

    /**
     * Zero extra retries: Wi-Fi overloads without a maxRetries argument make a single attempt for
     * each URL.
     */
    private static final int DEFAULT_MAX_RETRIES = 0;
    private static final int CODE_204 = 204;

    private final Application application;
    private final NetworkManager networkManager;
    private final String checkUrl;

    public HttpRequestManagerImpl(final Application application, final NetworkManager networkManager, final String checkUrl) {
        this.application = application;
        this.networkManager = networkManager;
        this.checkUrl = checkUrl;
    }

    @Override
    public String getCheckUrl() {
        return checkUrl;
    }

    @Override
    public HttpResponse performRequest(String url) throws IOException {
        // Every synchronous overload leads into the three-argument form, passing null for whatever
        // it omits.
        return performRequest(url, null, null);
    }

    @Override
    public HttpResponse performRequest(String url, Map<String, String> requestProperties) throws IOException {
        return performRequest(url, requestProperties, null);
    }

    @Override
    public HttpResponse performRequest(String url, String body) throws IOException {
        return performRequest(url, null, body);
    }

    @Override
    public HttpResponse performRequest(String url, Map<String, String> requestProperties, String body) throws IOException {
        // Retries and timeouts come from the builder's defaults, and redirects are followed
        // without the WISPr stop.
        AppUrlConnectionBuilder builder = new AppUrlConnectionBuilder(url);
        builder.setRequestProperties(requestProperties);
        // A null body goes straight to setBody here, whereas the asynchronous and Wi-Fi paths skip
        // setBody when the body is null.
        return builder.setBody(body).create().performRequest(false);
    }

    @Override
    public void performRequestAsync(String url, HttpResponse.Callback callback) {
        performRequestAsync(url, null, null, callback);
    }

    @Override
    public void performRequestAsync(String url, Map<String, String> requestProperties, HttpResponse.Callback callback) {
        performRequestAsync(url, requestProperties, null, callback);
    }

    @Override
    public void performRequestAsync(String url, String body, HttpResponse.Callback callback) {
        performRequestAsync(url, null, body, callback);
    }

    @Override
    public void performRequestAsync(final String url, final Map<String, String> requestProperties, final String body, final HttpResponse.Callback callback) {
        // Each call starts a new thread. The callback runs on that thread, not on the caller's
        // thread, and only IOExceptions reach onError.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //Conform request
                    AppUrlConnectionBuilder builder = new AppUrlConnectionBuilder(url);
                    builder.setRequestProperties(requestProperties);
                    if (body != null) {
                        builder.setBody(body);
                    }

                    callback.onSuccess(builder.create().performRequest(false));
                } catch (IOException e) {
                    FonLog.printInform(LOG_CLASS, LOG_TAG, "", e);
                    callback.onError(e);
                }
            }
        });

        thread.start();
    }

    /**
     * Every Wi-Fi overload ends in the six-argument form: those without the flag pass
     * findWisprOn302 as false, and those without maxRetries pass zero.
     */
    @Override
    public void performRequestOnWifi(final String url, final HttpResponse.Callback callback) {
        performRequestOnWifi(url, null, null, DEFAULT_MAX_RETRIES, callback);
    }

    @Override
    public void performRequestOnWifi(String url, int maxRetries, HttpResponse.Callback callback) {
        performRequestOnWifi(url, null, null, maxRetries, callback);
    }

    @Override
    public void performRequestOnWifi(String url, int maxRetries, Map<String, String> requestProperties, HttpResponse.Callback callback) {
        performRequestOnWifi(url, requestProperties, null, maxRetries, callback);
    }

    @Override
    public void performRequestOnWifi(final String url, final Map<String, String> requestProperties, final HttpResponse.Callback callback) {
        performRequestOnWifi(url, requestProperties, null, DEFAULT_MAX_RETRIES, callback);
    }

    @Override
    public void performRequestOnWifi(final String url, final Map<String, String> requestProperties, final boolean findWisprOn302, final HttpResponse.Callback callback) {
        performRequestOnWifi(url, requestProperties, null, DEFAULT_MAX_RETRIES, findWisprOn302, callback);
    }

    @Override
    public void performRequestOnWifi(final String url, final String body, final HttpResponse.Callback callback) {
        performRequestOnWifi(url, null, body, DEFAULT_MAX_RETRIES, callback);
    }

    @Override
    public void performRequestOnWifi(final String url, final Map<String, String> requestProperties, final String body, final HttpResponse.Callback callback) {
        performRequestOnWifi(url, requestProperties, body, DEFAULT_MAX_RETRIES, callback);
    }

    @Override
    public void performRequestOnWifi(final String url, final Map<String, String> requestProperties, final String body, final int maxRetries, final HttpResponse.Callback callback) {
        performRequestOnWifi(url, requestProperties, body, maxRetries, false, callback);
    }


    @Override
    public void performRequestOnWifi(final String url, final Map<String, String> requestProperties, final String body, final int maxRetries, final boolean findWisprOn302, final HttpResponse.Callback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Any other exception, including runtime exceptions from the network checks, is
                // logged and wrapped in a WifiNetworkRequestException passed to onError.
                try {
                    // If the Wifi network is not available, report an exception to the callback
                    if (AppWifiInfo.isAvailable(networkManager.getWifiConnectionInfo())) {

                        //Create the request
                        AppUrlConnectionBuilder builder = new AppUrlConnectionBuilder(url);
                        // Only the Wi-Fi path sets the retry count; the synchronous and
                        // asynchronous paths keep the builder's value.
                        builder.setMaxRetries(maxRetries);
                        builder.setRequestProperties(requestProperties);
                        if (body != null) {
                            builder.setBody(body);
                        }
                        
                        final AppUrlConnection appUrlConnection = builder.create();

                        // On post-Lollipop devices the work is handed to AppUrlConnection, which
                        // requests a Wi-Fi Network and replies from its listener, so this thread
                        // can end before the response arrives. The wrapper callback forwards both
                        // outcomes unchanged.
                        if (DeviceUtils.isPostLollipop()) {
                            appUrlConnection.performRequestOnWifi(findWisprOn302, application, new HttpResponse.Callback() {
                                @Override
                                public void onSuccess(HttpResponse response) {
                                    callback.onSuccess(response);
                                }

                                @Override
                                public void onError(Exception e) {
                                    callback.onError(e);
                                }
                            });
                        } else {
                            try {
                                // On pre-Lollipop devices the request is not bound to a Network,
                                // so it runs on the default route and only when the active network
                                // type is WIFI.
                                boolean wifiConnected = networkManager.getActiveNetworkInfo().getNetworkType() == AppNetworkInfo.NETWORK_TYPE.WIFI;
                                if (wifiConnected) {
                                    callback.onSuccess(appUrlConnection.performRequest(findWisprOn302));
                                } else {
                                    // Thrown only to reach the catch below, which hands it to the
                                    // callback with a null SSID and BSSID.
                                    throw new ManagedNetworkException("Not in wifi network", ManagedNetworkException.TYPE.NO_WIFI, null, null);
                                }

                            } catch (final IOException | ManagedNetworkException e) {
                                FonLog.printInform(LOG_CLASS, LOG_TAG, "", e);
                                // There was an exception happened in the request, hence return the exception thrown
                                // during the request to the app side.
                                callback.onError(e);
                            }
                        }
                    } else {
                        // The Wi-Fi availability check happens before any request is built, so
                        // nothing is sent when the Wi-Fi info reports the network as unavailable.
                        callback.onError(new WifiNetworkRequestException("Wifi network is not available"));
                    }
                } catch (Exception e) {
                    FonLog.printError(LOG_CLASS, LOG_TAG, "Exception in Request Network On Wifi", e);
                    callback.onError(new WifiNetworkRequestException("Exception in Request Network On Wifi", e));
                }
            }
        });
        thread.start();
    }

    @Override
    public boolean isInternetAvailable() {
        try {

            // Goes through the public API rather than this instance. A null response or any code
            // other than 204, including 200, counts as no Internet.
            HttpResponse httpResponse = AndroidConnectivityAPI.performRequest(checkUrl);
            if (httpResponse != null && isStatusCode204(httpResponse.getStatusCode())) {
                return true;
            } else {
                FonLog.printDebug(LOG_CLASS, LOG_TAG, "HttpResponseCode is not 204 --> " + (httpResponse != null ? httpResponse.toString() : "null"));
            }

        } catch (Exception e) {
            // Exceptions are swallowed here, so a failed request returns false, the same as a
            // wrong status code.
            FonLog.printError(LOG_CLASS, LOG_TAG, "Exception in method: isInternetAvailable(): " + e.getMessage(), e);
        }

        return false;
    }

    @Override
    public boolean isStatusCode204(int httpResponseCode) {
        return httpResponseCode == CODE_204;
    }

}
