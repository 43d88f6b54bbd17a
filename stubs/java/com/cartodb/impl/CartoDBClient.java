/*
 * STAND-IN for the CartoDB Java client (served by no registry here): sends the SQL to the account's
 * SQL API, GET https://{user}.carto.com/api/v{version}/sql?q=..., and returns its JSON. The system
 * property fon.server (like CoreLibrary.serverURL) replaces the scheme, host and port of that address.
 */
package com.cartodb.impl;

import com.cartodb.CartoDBClientIF;
import com.cartodb.CartoDBException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CartoDBClient implements CartoDBClientIF {

    private final String mUser;
    private final String mApiVersion;

    public CartoDBClient(String user, String apiVersion) {
        mUser = user;
        mApiVersion = apiVersion;
    }

    @Override
    public String executeQuery(String sql) throws CartoDBException {
        // Unlike the public CARTO client, this stub reads the system property fon.server. When
        // that property is set and not empty, the query goes to that address, with trailing
        // slashes stripped, instead of the account's carto.com host.
        String server = System.getProperty("fon.server");
        String base = server == null || server.isEmpty() ? "https://" + mUser + ".carto.com" : server.replaceAll("/+$", "");
        try {
            URL url = new URL(base + "/api/v" + mApiVersion + "/sql?q=" + URLEncoder.encode(sql, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String body = read(in);
                if (status >= 400) {
                    throw new CartoDBException("SQL API error " + status + ": " + body);
                }
                return body;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new CartoDBException(e.getMessage(), e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream input = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return out.toString("UTF-8");
    }
}
