/*
 * Wraps a Properties object with named access to five string settings stored under fixed keys; the
 * same object is what CoreLibrary loads and stores.
 */
package com.torsarix.cm.lib.core.utils;

import java.util.Properties;

/**
 * The user's library configuration as stored on the device by
 * {@link com.torsarix.cm.lib.core.CoreLibrary#saveConfiguration}. A value set to null is removed.
 */
public class CMConfiguration {

    private final Properties mProperties;

    public CMConfiguration(Properties properties) {
        // The object is kept, not copied, so the setters change the caller's Properties and
        // getProperties returns it with those changes.
        mProperties = properties;
    }

    public Properties getProperties() {
        return mProperties;
    }

    /**
     * Properties rejects null values, so removal is how a setting is cleared.
     */
    private void set(String key, String value) {
        if (value == null) {
            mProperties.remove(key);
        } else {
            mProperties.setProperty(key, value);
        }
    }

    public String getUsername() {
        // Null when the key is absent; keys are case-sensitive, so "Username" must match the
        // stored file exactly.
        return mProperties.getProperty("Username");
    }

    public void setUsername(String username) {
        set("Username", username);
    }

    public String getPassword() {
        return mProperties.getProperty("Password");
    }

    public void setPassword(String password) {
        set("Password", password);
    }

    /** The managed-network rules XML itself, kept from the last update. */
    public String getManagedNetworksXMLURL() {
        return mProperties.getProperty("ManagedNetworksXMLURL");
    }

    public void setManagedNetworksXMLURL(String xml) {
        set("ManagedNetworksXMLURL", xml);
    }

    public String getTimestamp() {
        return mProperties.getProperty("Timestamp");
    }

    public void setTimestamp(String timestamp) {
        set("Timestamp", timestamp);
    }

    public String getLogoffURL() {
        return mProperties.getProperty("LogoffURL");
    }

    public void setLogoffURL(String logoffURL) {
        set("LogoffURL", logoffURL);
    }
}
