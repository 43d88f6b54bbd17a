/*
 * Wraps Android's WifiManager and ConnectivityManager, both looked up from the held Application,
 * so callers can manage saved Wi-Fi entries and read connection state through the app's own model
 * types. Open, WPA-PSK and EAP networks are built as WifiConfiguration objects and passed to
 * addNetwork; Passpoint profiles, from API 26, are built as PasspointConfiguration objects and
 * passed to addOrUpdatePasspointConfiguration. Most edits to saved networks end with
 * saveConfiguration, and the boolean or count returned usually reflects that save or the final
 * enableNetwork call rather than every intermediate step. Removal, enabling and disabling find
 * stored entries by SSID, and Passpoint profiles are keyed by FQDN. API-level checks through
 * DeviceUtils make unsupported versions return false, -1 or an empty list instead of calling newer
 * platform methods.
 */
package com.torsarix.connectivity.android.wifi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.hotspot2.PasspointConfiguration;
import android.net.wifi.hotspot2.pps.Credential;
import android.net.wifi.hotspot2.pps.HomeSp;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.torsarix.connectivity.android.model.AppNetworkInfo;
import com.torsarix.connectivity.android.model.AppScanResult;
import com.torsarix.connectivity.android.model.AppWifiConfiguration;
import com.torsarix.connectivity.android.model.AppWifiInfo;
import com.torsarix.connectivity.android.model.EapMethod;
import com.torsarix.connectivity.android.model.EapNetwork;
import com.torsarix.connectivity.android.model.EapNetworkPEAP;
import com.torsarix.connectivity.android.model.EapNetworkTTLS;
import com.torsarix.connectivity.android.model.WifiNetwork;
import com.torsarix.connectivity.android.model.WifiNetworkPasspoint;
import com.torsarix.connectivity.android.model.WifiNetworkPasspointAKACredential;
import com.torsarix.connectivity.android.model.WifiNetworkPasspointSimCredential;
import com.torsarix.connectivity.android.model.WifiNetworkPasspointUserCredential;
import com.torsarix.connectivity.android.util.api.DeviceUtils;
import com.torsarix.connectivity.android.util.log.FonLog;
import com.torsarix.connectivity.android.wifi.api.WifiUtils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the Application reference; the Wi-Fi and connectivity services are fetched again on
 * every call rather than cached in fields.
 */
public class NetworkManagerImpl implements NetworkManager {

    /**
     * Tag and class passed with every FonLog message from this class.
     */
    private static final String LOG_TAG = "ANDROID_NET";
    private static final Class LOG_CLASS = NetworkManagerImpl.class;

    /**
     * Used both to reach system services and as the Context for runtime permission checks in
     * getScanNetworks.
     */
    private Application application;

    public NetworkManagerImpl(Application application) {
        this.application = application;
    }

    @Override
    public boolean startScan() {
        // Returns only whether the scan request was accepted; the results are read afterwards
        // through getScanNetworks.
        return getWifiManager().startScan();
    }

    @Override
    public boolean disconnectFromRouter() {
        // Disconnects from the current access point but leaves saved configurations untouched.
        return getWifiManager().disconnect();
    }

    @Override
    public boolean enableNetwork(@NonNull WifiNetwork network) {
        WifiManager wifiManager = getWifiManager();
        // getNetworkId returns the first stored entry with a matching SSID, or -1 when there is
        // none or the platform gives no list.
        int networkId = getNetworkId(network.getSsid());

        if (networkId != -1) {
            // Passing false enables the entry without asking the system to connect to it now; the
            // enable result is ignored and the method reports only whether saving succeeded.
            wifiManager.enableNetwork(networkId, false);
            return wifiManager.saveConfiguration();
        }

        return false;
    }

    @Override
    public boolean removeWifiNetwork(@NonNull WifiNetwork network) {
        // Wraps the single network in a list and reuses the batch path; the result is true only
        // when at least one entry was removed and the save succeeded, since failure returns -1 and
        // nothing matched returns 0.
        List<WifiNetwork> wifiNetworks = new ArrayList<>();
        wifiNetworks.add(network);
        return removeWifiNetworks(wifiNetworks) > 0;
    }

    @Override
    public int removeWifiNetworks(@NonNull List<WifiNetwork> networks) {
        WifiManager wifiManager = getWifiManager();
        // Uses the public wrapper below, which logs any exception and returns an empty list
        // instead of throwing.
        List<AppWifiConfiguration> currentConfiguredNetworks = getConfiguredNetworks();

        if (currentConfiguredNetworks == null) {
            return -1;
        }

        int affectedRows = 0;

        // Every stored entry whose SSID equals the requested one is removed, so duplicates are all
        // deleted and each adds to the count. For example, two stored entries with the same SSID
        // give 2. The requested SSID is compared to config.SSID as given, without WifiUtils
        // conversion.
        for (WifiNetwork wifiNetwork : networks) {

            for (AppWifiConfiguration config : currentConfiguredNetworks) {

                // Null requests, null entries and entries without an SSID are skipped rather than
                // allowed to throw.
                if (wifiNetwork != null && config != null && config.SSID != null) {
                    if (wifiNetwork.getSsid().equals(config.SSID) &&
                            wifiManager.removeNetwork(config.networkId)) {
                        affectedRows++;
                        FonLog.printInform(LOG_CLASS, LOG_TAG, wifiNetwork.toString("Network removed"));
                    }
                }
            }
        }

        // Saved once after all removals; if the save fails the method returns -1 even though some
        // entries may already have been removed.
        boolean saved = wifiManager.saveConfiguration();

        if (saved) {
            return affectedRows;
        }

        return -1;
    }

    @Override
    public boolean removeWifiPasspoint(@NonNull String fqdn) {
        // Delegates to the batch method; true when the FQDN was removed, false when the call threw
        // or the device is below API 26 (-1).
        List<String> passpointsFqdn = new ArrayList<>();
        passpointsFqdn.add(fqdn);
        return removeWifiPasspoints(passpointsFqdn) > 0;
    }

    @Override
    public int removeWifiPasspoints(@NonNull List<String> passpointsFqdn) {

        // Passpoint management calls exist only from API 26.
        if (DeviceUtils.isOreoOrUp()) {

            int affectedRows = 0;

            for (String fqdn : passpointsFqdn) {

                // Each FQDN is tried on its own so that one failure, for example an FQDN with no
                // installed profile, is logged and the loop continues with the rest.
                try {
                    getWifiManager().removePasspointConfiguration(fqdn);
                    // Counted only after the removal call returns without throwing.
                    affectedRows++;
                } catch (Exception e) {
                    FonLog.printError(LOG_CLASS, LOG_TAG, "Cannot remove Fqdn (" + fqdn + ")" + e.toString());
                }
            }

            return affectedRows;

        }

        // Below API 26 nothing is attempted and -1 is returned.
        FonLog.printError(LOG_CLASS, LOG_TAG, "Device version not supported. < API 26");

        return -1;
    }

    @Override
    public boolean disableNetwork(@NonNull WifiNetwork network) {
        WifiManager wifiManager = getWifiManager();
        // Same SSID lookup as enableNetwork; an unknown SSID gives false without touching the
        // configuration.
        int networkId = getNetworkId(network.getSsid());

        if (networkId != -1) {
            // The disable result is ignored; the boolean returned is the outcome of
            // saveConfiguration.
            wifiManager.disableNetwork(networkId);
            return wifiManager.saveConfiguration();
        }

        return false;
    }

    @Override
    public boolean saveWifiOpenNetwork(@NonNull WifiNetwork network) {

        WifiManager wifiManager = getWifiManager();

        WifiConfiguration wifiConfig = new WifiConfiguration();

        // With overwriting forced, every existing entry with this SSID is removed first so the new
        // one does not sit beside an old copy; the removal result is ignored.
        if (network.isForceOverwriting()) {
            removeWifiNetwork(network);
        }

        // Converts to the SSID form that stored configurations use, the same form getNetworkId
        // compares against.
        wifiConfig.SSID = WifiUtils.convertSsidToAndroidSsid(network.getSsid());

        // A BSSID ties the entry to one access point; without one, any access point with this SSID
        // matches.
        if (network.getBssid() != null) {
            wifiConfig.BSSID = network.getBssid();
        }

        // Key management NONE is what makes this an open network.
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiConfig.status = WifiConfiguration.Status.ENABLED;

        // addNetwork gives -1 when the platform rejects the configuration, which falls through to
        // false.
        int networkId = wifiManager.addNetwork(wifiConfig);

        if (networkId != -1) {
            FonLog.printInform(LOG_CLASS, LOG_TAG,
                    "Network added - SSID: " + wifiConfig.SSID + ", " + wifiConfig.BSSID
                            + ", NetworkId: " + networkId);

            // When the entry should be enabled, the save result is ignored and the caller gets the
            // result of enableNetwork with true, which also asks the system to connect to it.
            if (network.isEnable()) {
                wifiManager.saveConfiguration();  //Fail silently, no problem if can't
                return wifiManager.enableNetwork(networkId, true);
            } else {
                return wifiManager.saveConfiguration();
            }
        }

        return false;
    }

    @Override
    public int saveWifiOpenNetworks(@NonNull List<WifiNetwork> networks) {
        // Unlike the single-network version, this batch path neither removes existing copies nor
        // enables the added entries.
        FonLog.printInform(LOG_CLASS, LOG_TAG, "saveWifiOpenNetworks");

        WifiManager wifiManager = getWifiManager();
        int affectedRows = 0;

        for (WifiNetwork network : networks) {

            WifiConfiguration wifiConfig = new WifiConfiguration();

            wifiConfig.SSID = WifiUtils.convertSsidToAndroidSsid(network.getSsid());

            if (network.getBssid() != null) {
                wifiConfig.BSSID = network.getBssid();
            }

            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;

            // Only additions that produce a network id are counted.
            if (wifiManager.addNetwork(wifiConfig) != -1) {
                FonLog.printInform(LOG_CLASS, LOG_TAG, "Network added - SSID: " + wifiConfig.SSID);
                affectedRows++;
            }
        }

        // One save covers the whole batch; a failed save turns the count into -1.
        boolean saved = wifiManager.saveConfiguration();

        if (saved) {
            return affectedRows;
        }

        return -1;
    }

    @Override
    public boolean saveWifiWpaNetwork(@NonNull WifiNetwork network) {

        WifiManager wifiManager = getWifiManager();

        WifiConfiguration wifiConfig = new WifiConfiguration();

        if (network.isForceOverwriting()) {
            removeWifiNetwork(network);
        }

        wifiConfig.SSID = WifiUtils.convertSsidToAndroidSsid(network.getSsid());

        if (network.getBssid() != null) {
            wifiConfig.BSSID = network.getBssid();
        }

        // The passphrase is wrapped in double quotes because WifiConfiguration reads a quoted
        // preSharedKey as an ASCII passphrase; a passphrase abc123 is stored as "abc123" including
        // the quotes.
        wifiConfig.preSharedKey = String.format("\"%s\"", network.getSecurity());
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.status = WifiConfiguration.Status.ENABLED;

        int networkId = wifiManager.addNetwork(wifiConfig);

        if (networkId != -1) {
            FonLog.printInform(LOG_CLASS, LOG_TAG,
                    "Network added - SSID: " + wifiConfig.SSID
                            + ", NetworkId: " + networkId);

            if (network.isEnable()) {
                wifiManager.saveConfiguration();  //Fail silently, no problem if can't
                return wifiManager.enableNetwork(networkId, true);
            } else {
                return wifiManager.saveConfiguration();
            }
        }

        // If addNetwork rejected the entry, it retries through a placeholder entry that is then
        // updated. That path drops the BSSID and does not enable the network, and it succeeds when
        // the update returns an id other than -1.
        return addWpaNetworkMarshmallow(network.getSsid(), network.getSecurity()) != -1;
    }

    @Override
    public boolean saveWifiEapNetwork(EapNetwork network, boolean forceConnectToRouter) {
        FonLog.printInform(LOG_CLASS, LOG_TAG, "saveWifiEnterpriseEAP");

        // A null network is rejected before any system call.
        if (network == null) {
            return false;
        }

        WifiManager wifiManager = getWifiManager();
        WifiEnterpriseConfig entStdConfig = null;

        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = WifiUtils.convertSsidToAndroidSsid(network.getSsid());

        // PEAP and TTLS need API 18, SIM and AKA need API 21, and AKA_PRIME needs API 23. TLS and
        // unlisted methods return false without adding anything.
        switch (network.getEapMethod()) {
            case PEAP:
                FonLog.printInform(LOG_CLASS, LOG_TAG, "EAP - PEAP");

                if (DeviceUtils.isJellyBeanMR2OrUp()) {
                    // The PEAP method requires the object to be an EapNetworkPEAP; any other type
                    // makes this cast throw ClassCastException.
                    EapNetworkPEAP peap = (EapNetworkPEAP) network;

                    entStdConfig = new WifiEnterpriseConfig();

                    // Each bit set is cleared before use so only the listed values apply: 802.1X
                    // and WPA-EAP key management, TKIP, CCMP and both WEP group ciphers, CCMP and
                    // TKIP pairwise ciphers, and RSN and WPA protocols.
                    wifiConfig.allowedKeyManagement.clear();
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

                    wifiConfig.allowedGroupCiphers.clear();
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

                    wifiConfig.allowedPairwiseCiphers.clear();
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                    wifiConfig.allowedProtocols.clear();
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    entStdConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
                    // Phase 2 method, password and identity are always copied, while anonymous
                    // identity and CA certificate are set only when present so the platform
                    // defaults remain otherwise.
                    entStdConfig.setPhase2Method(peap.getPhase2Method());
                    entStdConfig.setPassword(peap.getPassword());
                    entStdConfig.setIdentity(peap.getIdentity());

                    String anonymousIdentity = peap.getAnonymousIdentity();

                    if (anonymousIdentity != null) {
                        entStdConfig.setAnonymousIdentity(anonymousIdentity);
                    }

                    X509Certificate caCertificate = peap.getCaCertificate();

                    if (caCertificate != null) {
                        entStdConfig.setCaCertificate(caCertificate);
                    }

                    wifiConfig.enterpriseConfig = entStdConfig;

                    // The enterprise settings are attached before addNetwork because the platform
                    // reads them from the configuration at add time.
                    int networkId = wifiManager.addNetwork(wifiConfig);

                    if (networkId != -1) {
                        FonLog.printInform(LOG_CLASS, LOG_TAG,
                                "Network added - SSID: " + wifiConfig.SSID
                                        + ", NetworkId: " + networkId);

                        // Here forceConnectToRouter decides between connecting and only saving,
                        // not network.isEnable() as in the open and WPA paths.
                        if (forceConnectToRouter) {
                            wifiManager.saveConfiguration();  //Fail silently, no problem if can't
                            return wifiManager.enableNetwork(networkId, true);
                        } else {
                            return wifiManager.saveConfiguration();
                        }
                    } else {
                        return false;
                    }
                }

                // Reached only when the API check fails, because both branches inside the check
                // return.
                FonLog.printError(LOG_CLASS, LOG_TAG, "Device version not supported. < API 18");

                return false;

            case TTLS:
                FonLog.printInform(LOG_CLASS, LOG_TAG, "EAP - TTLS");

                if (DeviceUtils.isJellyBeanMR2OrUp()) {
                    // Same build as PEAP, except that the EAP method is TTLS and the object must
                    // be an EapNetworkTTLS.
                    EapNetworkTTLS ttls = (EapNetworkTTLS) network;

                    entStdConfig = new WifiEnterpriseConfig();

                    wifiConfig.allowedKeyManagement.clear();
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                    wifiConfig.allowedGroupCiphers.clear();
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wifiConfig.allowedPairwiseCiphers.clear();
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wifiConfig.allowedProtocols.clear();
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    entStdConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
                    entStdConfig.setPhase2Method(ttls.getPhase2Method());
                    entStdConfig.setPassword(ttls.getPassword());
                    entStdConfig.setIdentity(ttls.getIdentity());

                    String anonymousIdentity = ttls.getAnonymousIdentity();

                    if (anonymousIdentity != null) {
                        entStdConfig.setAnonymousIdentity(anonymousIdentity);
                    }

                    X509Certificate caCertificate = ttls.getCaCertificate();

                    if (caCertificate != null) {
                        entStdConfig.setCaCertificate(caCertificate);
                    }

                    wifiConfig.enterpriseConfig = entStdConfig;

                    int networkId = wifiManager.addNetwork(wifiConfig);

                    if (networkId != -1) {
                        FonLog.printInform(LOG_CLASS, LOG_TAG,
                                "Network added - SSID: " + wifiConfig.SSID
                                        + ", NetworkId: " + networkId);

                        if (forceConnectToRouter) {
                            wifiManager.saveConfiguration();    //Fail silently, no problem if you can't
                            return wifiManager.enableNetwork(networkId, true);
                        } else {
                            return wifiManager.saveConfiguration();
                        }
                    } else {
                        return false;
                    }
                }

                FonLog.printError(LOG_CLASS, LOG_TAG, "Device version not supported. < API 18");

                return false;

            case TLS:
                FonLog.printInform(LOG_CLASS, LOG_TAG, "EAP - TLS");

                // TLS is recognised and logged, but no configuration is built and false is
                // returned.
                return false;

            case SIM:
                FonLog.printInform(LOG_CLASS, LOG_TAG, "EAP - SIM");

                if (DeviceUtils.isLollipopOrUp()) {

                    // For SIM the bit sets are not cleared and no ciphers or protocols are set;
                    // only the key management and the EAP method are given, with no identity or
                    // password.
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

                    entStdConfig = new WifiEnterpriseConfig();
                    entStdConfig.setEapMethod(WifiEnterpriseConfig.Eap.SIM);

                    wifiConfig.enterpriseConfig = entStdConfig;

                    int networkId = wifiManager.addNetwork(wifiConfig);

                    if (networkId != -1) {
                        FonLog.printInform(LOG_CLASS, LOG_TAG,
                                "Network added - SSID: " + wifiConfig.SSID
                                        + ", NetworkId: " + networkId);

                        if (forceConnectToRouter) {
                            wifiManager.saveConfiguration();  //Fail silently, no problem if can't
                            return wifiManager.enableNetwork(networkId, true);
                        } else {
                            return wifiManager.saveConfiguration();
                        }
                    } else {
                        return false;
                    }
                }

                FonLog.printError(LOG_CLASS, LOG_TAG, "Device version not supported. < API 21");

                return false;

            case AKA:
                FonLog.printInform(LOG_CLASS, LOG_TAG, "EAP - AKA");

                if (DeviceUtils.isLollipopOrUp()) {

                    // AKA is built the same way as SIM and differs only in the EAP method.
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

                    entStdConfig = new WifiEnterpriseConfig();
                    entStdConfig.setEapMethod(WifiEnterpriseConfig.Eap.AKA);

                    wifiConfig.enterpriseConfig = entStdConfig;

                    int networkId = wifiManager.addNetwork(wifiConfig);

                    if (networkId != -1) {
                        FonLog.printInform(LOG_CLASS, LOG_TAG, "Network added - SSID: " + wifiConfig.SSID
                                + ", NetworkId: " + networkId);

                        if (forceConnectToRouter) {
                            wifiManager.saveConfiguration();  //Fail silently, no problem if can't
                            return wifiManager.enableNetwork(networkId, true);
                        } else {
                            return wifiManager.saveConfiguration();
                        }
                    } else {
                        return false;
                    }
                }

                FonLog.printError(LOG_CLASS, LOG_TAG, "Device version not supported. < API 21");

                return false;

            case AKA_PRIME:
                FonLog.printInform(LOG_CLASS, LOG_TAG, "EAP - AKA PRIME");

                // AKA_PRIME requires API 23, a higher level than SIM and AKA.
                if (DeviceUtils.isMarshmallowOrUp()) {

                    //Configuring the rest of the data
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

                    entStdConfig = new WifiEnterpriseConfig();
                    entStdConfig.setEapMethod(WifiEnterpriseConfig.Eap.AKA_PRIME);

                    wifiConfig.enterpriseConfig = entStdConfig;

                    int networkId = wifiManager.addNetwork(wifiConfig);

                    if (networkId != -1) {
                        FonLog.printInform(LOG_CLASS, LOG_TAG, "Network added - SSID: " + wifiConfig.SSID
                                + ", NetworkId: " + networkId);

                        if (forceConnectToRouter) {
                            wifiManager.saveConfiguration();  //Fail silently, no problem if can't
                            return wifiManager.enableNetwork(networkId, true);
                        } else {
                            return wifiManager.saveConfiguration();
                        }
                    } else {
                        return false;
                    }
                }

                FonLog.printError(LOG_CLASS, LOG_TAG, "Device version not supported. < API 23");

                return false;

            default:
                // Any other method is unsupported and returns false.
                return false;
        }
    }

    @Override
    public boolean saveWifiPasspoint(@NonNull WifiNetworkPasspoint passpoint) {

        if (DeviceUtils.isOreoOrUp()) {
            PasspointConfiguration passpointConfig = new PasspointConfiguration();

            HomeSp homeSp = new HomeSp();
            // The FQDN set here is the key that removeWifiPasspoints and getConfiguredPasspoints
            // later use.
            homeSp.setFriendlyName(passpoint.getFriendlyName());
            homeSp.setFqdn(passpoint.getFqdn());
            passpointConfig.setHomeSp(homeSp);

            // Roaming consortium OIs are optional; a null or empty list leaves the home SP without
            // any.
            if (passpoint.getRoamingConsortiumOis() != null && !passpoint.getRoamingConsortiumOis().isEmpty()) {

                // Each OI string is parsed as hexadecimal, so "1A2B" becomes 6699. A non-hex
                // string throws NumberFormatException, which is not caught here. The array is
                // sized to the list, so index i stays in range.
                long[] roamingConsortiumOis = new long[passpoint.getRoamingConsortiumOis().size()];

                int i = 0;

                for (String roamingConsortiumOi : passpoint.getRoamingConsortiumOis()) {

                    roamingConsortiumOis[i] = Long.parseLong(roamingConsortiumOi, 16);
                    i++;
                }

                homeSp.setRoamingConsortiumOis(roamingConsortiumOis);
            }

            Credential credential = new Credential();
            // The realm is always set; the credential type then depends on which subclass the
            // passpoint is, and if no subclass matches only the realm is set.
            credential.setRealm(passpoint.getRealm());


            if (passpoint instanceof WifiNetworkPasspointUserCredential) {
                WifiNetworkPasspointUserCredential userPasspoint = (WifiNetworkPasspointUserCredential) passpoint;

                // The CA certificate is set only for username and password credentials.
                credential.setCaCertificate(userPasspoint.getX509Certificate());

                Credential.UserCredential userCredential = new Credential.UserCredential();
                userCredential.setUsername(userPasspoint.getCredentialUsername());
                // The password is Base64-encoded without padding before it is handed over, so "ab"
                // is stored as YWI.
                userCredential.setPassword(new String(Base64.encode(userPasspoint.getCredentialPassword().getBytes(), Base64.NO_PADDING)));
                userCredential.setEapType(passpoint.getEapMethod().getEapNetworkType());
                userCredential.setNonEapInnerMethod(userPasspoint.getNonEapInnerMethod().getInnerMethodPasspoint());

                credential.setUserCredential(userCredential);
            }


            // SIM credentials carry only the EAP type and the IMSI.
            if (passpoint instanceof WifiNetworkPasspointSimCredential) {

                Credential.SimCredential simCredential = new Credential.SimCredential();
                simCredential.setEapType(passpoint.getEapMethod().getEapNetworkType());
                simCredential.setImsi(((WifiNetworkPasspointSimCredential) passpoint).getImsi());

                credential.setSimCredential(simCredential);
            }


            // AKA credentials are also stored as a SimCredential, again with the EAP type and
            // IMSI.
            if (passpoint instanceof WifiNetworkPasspointAKACredential) {
                Credential.SimCredential simCredential = new Credential.SimCredential();
                simCredential.setEapType(passpoint.getEapMethod().getEapNetworkType());
                simCredential.setImsi(((WifiNetworkPasspointAKACredential) passpoint).getImsi());

                credential.setSimCredential(simCredential);
            }


            passpointConfig.setCredential(credential);

            // The call's outcome is not checked. The method returns true once it returns, and any
            // exception it throws for an invalid profile propagates to the caller.
            getWifiManager().addOrUpdatePasspointConfiguration(passpointConfig);

            return true;
        }

        // Below API 26 the profile is not installed and false is returned.
        FonLog.printError(LOG_CLASS, LOG_TAG, "Device version not supported. < API 26");

        return false;
    }

    /**
     * Adds a WPA network by first adding a placeholder network and then updating it
     * with the real SSID and pre-shared key.
     *
     * @return the network id returned by the update
     */
    private int addWpaNetworkMarshmallow(String ssid, String security) {

        WifiManager wifiManager = getWifiManager();

        // Clears any stored entries with this SSID so the update below does not leave a duplicate.
        removePreviouslyConfiguredNetworkMarshmallow(ssid);

        WifiConfiguration wifiConfig = new WifiConfiguration();

        // The placeholder SSID is added only to obtain a network id.
        wifiConfig.SSID = WifiUtils.convertSsidToAndroidSsid("temp_ssid");

        int networkId = wifiManager.addNetwork(wifiConfig);
        // Copying the id into the same configuration makes updateNetwork rewrite that entry
        // instead of adding a new one.
        wifiConfig.networkId = networkId;

        // Enforce ssid form
        wifiConfig.SSID = WifiUtils.convertSsidToAndroidSsid(ssid);

        wifiConfig.preSharedKey = String.format("\"%s\"", security);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.status = WifiConfiguration.Status.ENABLED;

        // updateNetwork gives the entry's id, or -1 on failure, which becomes the method's return
        // value.
        wifiConfig.networkId = wifiManager.updateNetwork(wifiConfig);

        wifiManager.saveConfiguration();  //Fail silently, no problem if can't

        FonLog.printInform(LOG_CLASS, LOG_TAG, "Wpa (Marshmallow) Network added - SSID: " + wifiConfig.SSID
                + ", NetworkId: " + wifiConfig.networkId);

        return wifiConfig.networkId;
    }

    private void removePreviouslyConfiguredNetworkMarshmallow(String ssid) {

        WifiManager wifiManager = getWifiManager();
        List<WifiConfiguration> configuredNetworks = getConfiguredWiFiNetworks();

        if (configuredNetworks != null) {
            for (WifiConfiguration network : configuredNetworks) {

                // Stored SSIDs are converted back to plain form before comparison, so the ssid
                // argument is expected in plain form. Entries whose conversion gives null are
                // skipped.
                String networkSsid = WifiUtils.convertAndroidSsidToSsid(network.SSID);

                if (networkSsid != null) {
                    if (networkSsid.equals(ssid)) {
                        wifiManager.removeNetwork(network.networkId);
                        // Saved after each removal rather than once at the end; the result is
                        // ignored.
                        wifiManager.saveConfiguration();  //Fail silently, no problem if can't
                    }
                }
            }
        }
    }

    private List<WifiConfiguration> getConfiguredWiFiNetworks() {
        WifiManager wifiManager = getWifiManager();
        // The platform may return null here, for example while Wi-Fi is off, so callers check for
        // it.
        return wifiManager.getConfiguredNetworks();
    }

    @Override
    public void enableDisabledNetworks() {
        FonLog.printInform(LOG_CLASS, LOG_TAG, "enableDisabledNetworks");

        WifiManager wifiManager = getWifiManager();

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        // A null or empty list does nothing.
        if (configuredNetworks != null && !configuredNetworks.isEmpty()) {
            for (WifiConfiguration conf : configuredNetworks) {
                if (conf.SSID != null) {
                    // Only entries whose status is DISABLED are touched, and entries without an
                    // SSID are skipped.
                    if (conf.status == WifiConfiguration.Status.DISABLED) {

                        // Status is changed on the returned copy, then pushed back with
                        // updateNetwork after enableNetwork. Each entry is saved on its own, and
                        // all results are ignored.
                        conf.status = WifiConfiguration.Status.ENABLED;

                        FonLog.printInform(LOG_CLASS, LOG_TAG, "enabling..." + conf.SSID);

                        wifiManager.enableNetwork(conf.networkId, false); //Fail silently
                        wifiManager.updateNetwork(conf);
                        wifiManager.saveConfiguration();
                    }
                }
            }
        }
    }

    @Override
    public boolean connectToRouter(@NonNull WifiNetwork network) {
        FonLog.printInform(LOG_CLASS, LOG_TAG, network.toString("Connecting to"));

        WifiManager wifiManager = getWifiManager();

        // A new entry is added on every call and always as an open network, whatever security the
        // WifiNetwork describes.
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = WifiUtils.convertSsidToAndroidSsid(network.getSsid());

        if (network.getBssid() != null) {
            wifiConfig.BSSID = network.getBssid();
        }

        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiConfig.networkId = wifiManager.addNetwork(wifiConfig);
        wifiManager.saveConfiguration(); //Fail silently, no problem if can't

        // The result is that of enableNetwork with true, which asks the system to connect; the
        // save result just above is ignored.
        return wifiManager.enableNetwork(wifiConfig.networkId, true);
    }

    @Override
    public AppNetworkInfo getWifiNetworkInfo() {
        // Only the active network is examined, so a Wi-Fi connection that is not the active
        // network is reported as disconnected.
        NetworkInfo netInfo = getConnectivityManager().getActiveNetworkInfo();

        if (netInfo != null) {
            boolean isWiFi = (netInfo.getType() == ConnectivityManager.TYPE_WIFI);

            if (isWiFi) {
                return AppNetworkInfo.from(netInfo);
            }

            // A non-Wi-Fi active network and no active network both give the same DISCONNECTED
            // placeholder with null extra data.
            return new AppNetworkInfo(NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED, null);

        }

        return new AppNetworkInfo(NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED, null);
    }

    @Override
    public AppNetworkInfo getMobileNetworkInfo() {
        NetworkInfo netInfo = getConnectivityManager().getActiveNetworkInfo();

        if (netInfo != null) {
            // Mirrors getWifiNetworkInfo, with mobile data as the accepted type.
            boolean isMobileData = netInfo.getType() == ConnectivityManager.TYPE_MOBILE;

            if (isMobileData) {
                return AppNetworkInfo.from(netInfo);
            }

            return new AppNetworkInfo(NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED, null);
        }

        return new AppNetworkInfo(NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED, null);
    }

    @Override
    public AppNetworkInfo getActiveNetworkInfo() {
        NetworkInfo activeNetworkInfo = getConnectivityManager().getActiveNetworkInfo();
        FonLog.printInform(LOG_CLASS, LOG_TAG, "getActiveNetworkInfo: " + activeNetworkInfo);
        // activeNetworkInfo may be null when nothing is connected; it is passed to
        // AppNetworkInfo.from as is.
        return AppNetworkInfo.from(activeNetworkInfo);
    }

    @Override
    public AppWifiInfo getWifiConnectionInfo() {
        FonLog.printInform(LOG_CLASS, LOG_TAG, "getWifiConnectionInfo");

        // Asks WifiManager for details of the current Wi-Fi connection and converts them to the
        // app model.
        WifiInfo connectionInfo = getWifiManager().getConnectionInfo();

        return AppWifiInfo.from(connectionInfo);
    }

    @Override
    public boolean isWifiEnabled() {
        WifiManager wifiManager = getWifiManager();
        // Returns the Wi-Fi on/off state as reported by WifiManager.
        return wifiManager.isWifiEnabled();
    }

    @Override
    public boolean setWifiEnabled(boolean enable) {
        WifiManager wifiManager = getWifiManager();
        // Returns WifiManager's result for the request to turn Wi-Fi on or off.
        return wifiManager.setWifiEnabled(enable);
    }

    @Override
    public List<AppScanResult> getScanNetworks() {

        // Coarse location is checked first. Because of the short-circuit, fine location is queried
        // only when coarse is denied, and either one allows scan results to be read.
        boolean coarseEnabled = checkPermissionGranted(application, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean fineEnabled = !coarseEnabled && checkPermissionGranted(application, Manifest.permission.ACCESS_FINE_LOCATION);

        if (coarseEnabled || fineEnabled) {
            List<ScanResult> scanResult = getWifiManager().getScanResults();

            // A null result from the platform becomes an empty list, so callers get null only when
            // permission is missing.
            return AppScanResult.newAppScanResults(scanResult != null ? scanResult : new ArrayList<ScanResult>());
        }

        FonLog.printInform(LOG_CLASS, LOG_TAG, "getScanNetworks() return null -> Locations permissions are disabled [ACCESS_COARSE_LOCATION && ACCESS_FINE_LOCATION]");

        return null;
    }

    private boolean checkPermissionGranted(Context context, String permission) {
        FonLog.printInform(LOG_CLASS, LOG_TAG, "checkPermissionGranted: " + permission);

        // Compares against PERMISSION_GRANTED using the app's own runtime permission state.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public List<AppWifiConfiguration> getConfiguredNetworks() {

        try {
            // Any exception while fetching or converting is logged and turned into an empty list,
            // so callers never see it.
            return AppWifiConfiguration.from(getWifiManager().getConfiguredNetworks());
        } catch (Exception e) {
            FonLog.printError(LOG_CLASS, LOG_TAG, e.toString(), e);
            return new ArrayList<>();
        }
    }

    @Override
    public List<String> getConfiguredPasspoints() {

        if (DeviceUtils.isOreoOrUp()) {

            List<String> configuredPasspoints = new ArrayList<>();

            // Each installed profile contributes its home SP FQDN, which is the key
            // removeWifiPasspoint takes.
            List<PasspointConfiguration> passpointConfigList = getWifiManager().getPasspointConfigurations();

            for (PasspointConfiguration passpointConfiguration : passpointConfigList) {

                configuredPasspoints.add(passpointConfiguration.getHomeSp().getFqdn());
            }

            return configuredPasspoints;
        }

        FonLog.printError(LOG_CLASS, LOG_TAG, "Device version not supported. < API 26");

        // Below API 26 an empty list is returned, so callers cannot tell this apart from having no
        // profiles.
        return new ArrayList<>();
    }

    //Private

    private WifiManager getWifiManager() {
        // The Object returned by getSystemService is cast to the manager type that WIFI_SERVICE
        // names.
        return (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Compares against the quoted form used by stored configurations. The first match wins, and -1
     * means no entry has this SSID or the system gives no list (Wi-Fi off).
     */
    private int getNetworkId(String ssid) {
        WifiManager wifiManager = getWifiManager();
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();

        if (networks == null) {
            return -1;
        }

        for (WifiConfiguration wifiConfiguration : networks) {
            // The requested SSID is converted on every iteration, and entries are compared in
            // stored form, so a plain SSID given by the caller can match.
            if (wifiConfiguration.SSID.equals(WifiUtils.convertSsidToAndroidSsid(ssid))) {
                return wifiConfiguration.networkId;
            }
        }

        return -1;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void notifyLastWifiNetworkHasConnectivity() {

        FonLog.printInform(LOG_CLASS, LOG_TAG, "notifyLastWifiNetworkHasConnectivity - SDK_INT: " + Build.VERSION.SDK_INT);

        // getAllNetworks and Network need API 21, so older devices return early.
        if (!DeviceUtils.isLollipopOrUp()) {
            FonLog.printInform(LOG_CLASS, LOG_TAG, "notifyLastWifiNetworkHasConnectivity - Is pre lollipop, do nothing");
            return;
        }

        ConnectivityManager manager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager != null) {

            Network[] networks = manager.getAllNetworks();

            Network wifiNetwork = null;

            // Walks every network and keeps the last one of Wi-Fi type, so with several Wi-Fi
            // networks the one latest in the getAllNetworks order is reported.
            for (Network network : networks) {

                if (network != null) {

                    NetworkInfo networkInfo = manager.getNetworkInfo(network);

                    if (networkInfo != null) {

                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                            FonLog.printInform(LOG_CLASS, LOG_TAG, "notifyLastWifiNetworkHasConnectivity - Wifi network found: " + networkInfo.toString());

                            wifiNetwork = network;
                        }
                    }
                }
            }

            // With no Wi-Fi network present, nothing is reported.
            if (wifiNetwork == null) {
                FonLog.printInform(LOG_CLASS, LOG_TAG, "notifyLastWifiNetworkHasConnectivity - Wifi network not found");
                return;
            }

            notifyWifiNetworkHasConnectivity(application, wifiNetwork);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void notifyWifiNetworkHasConnectivity(Context context, Network network) {

        FonLog.printInform(LOG_CLASS, LOG_TAG, "notifyWifiNetworkHasConnectivity - SDK_INT: " + Build.VERSION.SDK_INT);

        if (!DeviceUtils.isLollipopOrUp()) {
            FonLog.printInform(LOG_CLASS, LOG_TAG, "notifyWifiNetworkHasConnectivity - Is pre lollipop, do nothing");
            return;
        }

        if (network != null) {
            // Uses the application context of the given context to fetch ConnectivityManager.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                // From API 23 the network is reported as having working connectivity. On API 21
                // and 22, reportBadNetwork is the only call available, and the platform treats it
                // as a hint to re-evaluate the network's connectivity.
                if (DeviceUtils.isMarshmallowOrUp()) {
                    connectivityManager.reportNetworkConnectivity(network, true);
                    FonLog.printInform(LOG_CLASS, LOG_TAG, "notifyWifiNetworkHasConnectivity - connectivityManager.reportNetworkConnectivity");
                } else {
                    connectivityManager.reportBadNetwork(network);
                    FonLog.printInform(LOG_CLASS, LOG_TAG, "notifyWifiNetworkHasConnectivity - connectivityManager.reportBadNetwork");
                }
            }

        } else {
            FonLog.printInform(LOG_CLASS, LOG_TAG, "notifyWifiNetworkHasConnectivity - Network is null, do nothing");
        }
    }
}
