package com.torsarix.cm.lib.core;

import android.content.Context;

import com.torsarix.cm.lib.core.utils.CMConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

/**
 * The library's configuration: server addresses and API credentials, set up once by the application, the
 * debug flag, and the user's {@link CMConfiguration}, persisted on the device.
 * <p/>
 * The system property {@link #SERVER_SETTING} (for example {@code http://127.0.0.1:8080}) points every
 * server address at one host: {@link #serverURL(String)} replaces the scheme, host and port of an address
 * with it. Unset, the addresses stay as they are given.
 */
public class CoreLibrary {

    public static final String SERVER_SETTING = "fon.server";

    private static final String CONFIGURATION_FILE = "cm_configuration.properties";

    private static CoreLibrary sInstance;

    private boolean mDebugLog;
    private String mUserAPIURL;
    private String mUserAPIUser;
    private String mUserAPIPassword;
    private String mBillingAPIURL;
    private String mBillingAPIUser;
    private String mBillingAPIPassword;
    private String mRecoveryPasswordURL;
    private String mCartoDBMapsUser;
    private String mCartoDBMapsApiVersion;
    private String mManagedNetworksFileURL;
    private String mTimestampFileURL;
    private String mOsuBackendURI;

    public static synchronized CoreLibrary sharedInstance() {
        if (sInstance == null) {
            sInstance = new CoreLibrary();
        }
        return sInstance;
    }

    /**
     * @return the address with its scheme, host and port taken from the {@link #SERVER_SETTING} property
     * when that is set; else the address itself.
     */
    public static String serverURL(String url) {
        String server = System.getProperty(SERVER_SETTING);
        if (url == null || server == null || server.isEmpty()) {
            return url;
        }
        URI uri = URI.create(url);
        String rest = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            rest += "?" + uri.getRawQuery();
        }
        return server.replaceAll("/+$", "") + rest;
    }

    private static URL toURL(String url) {
        try {
            return url == null ? null : new URL(serverURL(url));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public boolean getDebugLog() {
        return mDebugLog;
    }

    public URL getUserAPIURL() {
        return toURL(mUserAPIURL);
    }

    public void setUserAPI(String url, String user, String password) {
        mUserAPIURL = url;
        mUserAPIUser = user;
        mUserAPIPassword = password;
    }

    public String getUserAPIUser() {
        return mUserAPIUser;
    }

    public String getUserAPIPassword() {
        return mUserAPIPassword;
    }

    public URL getBillingAPIURL() {
        return toURL(mBillingAPIURL);
    }

    public void setBillingAPI(String url, String user, String password) {
        mBillingAPIURL = url;
        mBillingAPIUser = user;
        mBillingAPIPassword = password;
    }

    public String getBillingAPIUser() {
        return mBillingAPIUser;
    }

    public String getBillingAPIPassword() {
        return mBillingAPIPassword;
    }

    public URL getRecoveryPasswordURL() {
        return toURL(mRecoveryPasswordURL);
    }

    public void setRecoveryPasswordURL(String url) {
        mRecoveryPasswordURL = url;
    }

    public String getCartoDBMapsUser() {
        return mCartoDBMapsUser;
    }

    public String getCartoDBMapsApiVersion() {
        return mCartoDBMapsApiVersion;
    }

    public void setCartoDBMaps(String user, String apiVersion) {
        mCartoDBMapsUser = user;
        mCartoDBMapsApiVersion = apiVersion;
    }

    public URL getManagedNetworksFileURL() {
        return toURL(mManagedNetworksFileURL);
    }

    public URL getTimestampFileURL() {
        return toURL(mTimestampFileURL);
    }

    public void setManagedNetworksFileURLs(String managedNetworksFileURL, String timestampFileURL) {
        mManagedNetworksFileURL = managedNetworksFileURL;
        mTimestampFileURL = timestampFileURL;
    }

    public URI getOsuBackendURI() {
        return mOsuBackendURI == null ? null : URI.create(serverURL(mOsuBackendURI));
    }

    public void setOsuBackendURI(String uri) {
        mOsuBackendURI = uri;
    }

    /**
     * @return the configuration stored on the device; an empty one when nothing is stored yet.
     */
    public CMConfiguration loadConfiguration(Context context) {
        Properties properties = new Properties();
        File file = new File(context.getFilesDir(), CONFIGURATION_FILE);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                properties.clear();
            }
        }
        return new CMConfiguration(properties);
    }

    public void saveConfiguration(Context context, CMConfiguration configuration) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), CONFIGURATION_FILE))) {
            configuration.getProperties().store(out, null);
        }
    }
}
