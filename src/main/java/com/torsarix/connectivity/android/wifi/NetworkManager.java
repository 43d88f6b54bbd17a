/*
 * Contract for Wi-Fi control: connecting to and disconnecting from a router, querying Wi-Fi,
 * mobile and active network state, scanning, and saving, enabling, disabling and removing open,
 * WPA, EAP and Passpoint configurations. Results use the app's own model types rather than
 * platform ones.
 */
package com.torsarix.connectivity.android.wifi;

import android.support.annotation.NonNull;

import com.torsarix.connectivity.android.model.AppNetworkInfo;
import com.torsarix.connectivity.android.model.AppScanResult;
import com.torsarix.connectivity.android.model.AppWifiConfiguration;
import com.torsarix.connectivity.android.model.AppWifiInfo;
import com.torsarix.connectivity.android.model.EapNetwork;
import com.torsarix.connectivity.android.model.WifiNetwork;
import com.torsarix.connectivity.android.model.WifiNetworkPasspoint;

import java.util.List;

public interface NetworkManager {

    boolean connectToRouter(@NonNull WifiNetwork wifiNetwork);

    boolean disconnectFromRouter();

    AppNetworkInfo getWifiNetworkInfo();

    AppNetworkInfo getMobileNetworkInfo();

    AppNetworkInfo getActiveNetworkInfo();

    AppWifiInfo getWifiConnectionInfo();

    List<AppScanResult> getScanNetworks();

    List<AppWifiConfiguration> getConfiguredNetworks();

    List<String> getConfiguredPasspoints();

    void enableDisabledNetworks();

    boolean isWifiEnabled();

    boolean setWifiEnabled(boolean enabled);

    boolean saveWifiPasspoint(@NonNull WifiNetworkPasspoint wifiNetworkPasspoint);

    boolean saveWifiOpenNetwork(@NonNull WifiNetwork wifiNetwork);

    /**
     * The bulk variants return an int rather than a boolean, unlike their single-network
     * counterparts.
     */
    int saveWifiOpenNetworks(@NonNull List<WifiNetwork> wifiNetworks);

    boolean enableNetwork(@NonNull WifiNetwork wifiNetwork);

    boolean disableNetwork(@NonNull WifiNetwork wifiNetwork);

    boolean saveWifiEapNetwork(EapNetwork eapNetwork, boolean forceConnectToRouter);

    boolean saveWifiWpaNetwork(@NonNull WifiNetwork wifiNetwork);

    boolean removeWifiNetwork(@NonNull WifiNetwork wifiNetwork);

    int removeWifiNetworks(@NonNull List<WifiNetwork> wifiNetworks);

    /**
     * Passpoint entries are removed by FQDN string, matching getConfiguredPasspoints, which
     * returns strings.
     */
    boolean removeWifiPasspoint(@NonNull String fqdn);

    int removeWifiPasspoints(@NonNull List<String> fqdnList);

    void notifyLastWifiNetworkHasConnectivity();

    boolean startScan();
}
