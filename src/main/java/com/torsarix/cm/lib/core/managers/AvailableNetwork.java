/*
 * Holds what is known about one scanned network: SSID and BSSID from the constructor, plus
 * security, type, signal strength and login URL, which stay null, or 0 for the strength, until
 * their setters run. Rules such as BSSIDManagedNetworkRule read it through the getters.
 */
package com.torsarix.cm.lib.core.managers;

public class AvailableNetwork {
    
    private String mSSID;
    private String mBSSID;
    private String mSecurity;
    private String mType;
    /**
     * Plain int with no range check; it reads 0 until setStrength is called.
     */
    private int mStrength;
    private String mLoginURL;
    
    public AvailableNetwork(String ssid, String bssid) {
        mSSID = ssid;
        mBSSID = bssid;
    }
    
    public String getSSID() {
        return mSSID;
    }
    
    public String getBSSID() {
        return mBSSID;
    }
    
    public String getSecurity() {
        return mSecurity;
    }
    
    public String getType() {
        return mType;
    }
    
    public int getStrength() {
        return mStrength;
    }
    
    public String getLoginURL() {
        return mLoginURL;
    }
    
    public void setLoginURL(String loginURL) {
        mLoginURL = loginURL;
    }
    
    public void setSSID(String ssid) {
    	mSSID = ssid;
    }
    
    public void setBSSID(String bssid) {
    	mBSSID = bssid;
    }
    
    public void setSecurity(String security) {
    	mSecurity = security;
    }
    
    public void setType(String type) {
    	mType = type;
    }
    
    public void setStrength(int strength) {
    	mStrength = strength;
    }
    
}
