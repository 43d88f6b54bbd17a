package com.torsarix.wifi.network.configuration;

/**
 * Keeps the networks configuration of the device up to date.
 */
public interface ConfigurationManager {

    /**
     * Gets the newest configuration and applies it, in the background.
     */
    void downloadAndApplyAsync();
}
