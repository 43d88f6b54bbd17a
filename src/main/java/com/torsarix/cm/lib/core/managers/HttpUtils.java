/*
 * Sends GET and form-encoded POST requests, returning the body read as UTF-8 with the host that
 * answered; every request runs through the one private request method, with getUrl adding retries.
 * The Wi-Fi calls only hand over to the connectivity library.
 */
package com.torsarix.cm.lib.core.managers;

import android.app.Application;
import android.content.Context;
import android.net.Network;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.connectivity.android.wifi.NetworkManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain HTTP GET and form POST for the library, following redirects. Every address passes through
 * {@link CoreLibrary#serverURL(String)}, so the server setting also reaches the addresses that
 * servers hand out (login and logoff URLs). Binding to Wi-Fi and reporting its connectivity are
 * done by the connectivity library.
 */
public class HttpUtils {

    /**
     * Milliseconds, used for connecting and, separately, for each read.
     */
    private static final int DEFAULT_TIMEOUT = 15000;

    public static HttpResult getUrl(String url) throws IOException {
        return getUrl(url, 0, DEFAULT_TIMEOUT);
    }

    /**
     * Tries once plus {@code retries} more times; the last failure is thrown.
     */
    public static HttpResult getUrl(String url, int retries, int timeout) throws IOException {
        IOException failure = null;
        // retries counts extra attempts: 0 makes one attempt, 2 makes three; a negative count
        // makes none before the throw.
        for (int attempt = 0; attempt <= retries; attempt++) {
            try {
                return request(url, null, timeout);
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    public static HttpResult getUrlByPost(String url, Map<String, String> form) throws IOException {
        // The form is copied into a new HashMap and encoded by the connectivity library; POST gets
        // a single attempt.
        String body = com.torsarix.connectivity.android.util.HttpUtils.getPostDataString(new HashMap<String, String>(form));
        return request(url, body, DEFAULT_TIMEOUT);
    }

    public static Network bindProcessToWifiNetwork(Context context) {
        return com.torsarix.connectivity.android.util.HttpUtils.bindProcessToWifiNetwork(context);
    }

    public static void unbindProcessToWifiNetwork(Context context) {
        com.torsarix.connectivity.android.util.HttpUtils.unbindProcessToWifiNetwork(context);
    }

    public static void notifyLastWifiNetworkHasConnectivity(Context context) {
        // The cast needs the application context to be an Application; a new manager is built per
        // call.
        new NetworkManagerImpl((Application) context.getApplicationContext()).notifyLastWifiNetworkHasConnectivity();
    }

    private static HttpResult request(String url, String form, int timeout) throws IOException {
        // Only the starting address is rewritten; redirects are followed as the server sends them.
        HttpURLConnection connection = (HttpURLConnection) new URL(CoreLibrary.serverURL(url)).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setInstanceFollowRedirects(true);
            // A null form means GET; otherwise the body goes out as UTF-8 before the answer is
            // read.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // getInputStream throws for error statuses, so those reach the caller as an
            // IOException without their body.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    content.write(buffer, 0, n);
                }
            }
            // getURL gives the address after redirects, so this is the host that actually
            // answered.
            return new HttpResult(content.toString("UTF-8"), connection.getURL().getHost());
        } finally {
            connection.disconnect();
        }
    }
}
