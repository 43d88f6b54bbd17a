/*
 * Builds a WifiConfiguration for an enterprise (EAP) network from an SSID, username, password,
 * priority, hidden flag and two integer codes that pick the outer EAP method and the inner phase 2
 * method. On JELLY_BEAN_MR2 and later, the public WifiEnterpriseConfig API fills in the enterprise
 * values. On older platforms they are found and set by reflection on WifiConfiguration. Both paths
 * first set the same key management, cipher and protocol bits, and both turn an unknown EAP code
 * into TTLS and an unknown phase 2 code into MSCHAPV2.
 */
package com.torsarix.cm.lib.core.managers;

import android.annotation.TargetApi;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Manager for Extensible Authentication Protocol configuration.
 */
public class EapConfigurationManager {
    /**
     * Both builders use this as the anonymous identity; the caller's username goes into the
     * identity field instead.
     */
    private static final String ENTERPRISE_ANON_IDENT = "anonymous";

    // EAP method for enterprise connection
    public static final int ENTERPRISE_EAP_SIM = 18;
    public static final int ENTERPRISE_EAP_TTLS = 21;
    /**
     * These codes are matched only by the switches below. ENTERPRISE_EAP_AKA2 reaches the platform
     * as the string "AKA2" on the reflection path but as Eap.AKA on the WifiEnterpriseConfig path.
     */
    public static final int ENTERPRISE_EAP_AKA = 23;
    public static final int ENTERPRISE_EAP_AKA2 = 50;

    // Phase2 authentication
    public static final int ENTERPRISE_PHASE2_PAP = 1;
    /**
     * Phase 2 codes: any value other than these three, for example 0, falls to MSCHAPV2 in both
     * builders.
     */
    public static final int ENTERPRISE_PHASE2_MSCHAP = 2;
    public static final int ENTERPRISE_PHASE2_MSCHAPV2 = 3;

    /**
     * Check version and calls indicated method to generate EAP configuration.
     *
     * @return EAP WifiConfiguration
     */
    public static WifiConfiguration getWifiConfiguration(String ssid, final String username, final String password, int priority, boolean hidden,
                                                         int eapMethod, int phase2Method) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // Check device API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return postEAPConfig(ssid, username, password, priority, hidden, eapMethod, phase2Method);
        else
            return preEAPConfig(ssid, username, password, priority, hidden, eapMethod, phase2Method);
    }

    /**
     * Generates EAP WifiConfiguration by reflection. Only for apis less than Jelly Bean MR2.
     *
     * @return EAP WifiConfiguration
     */
    private static WifiConfiguration preEAPConfig(String ssid, final String username, final String
            password, int priority, boolean hidden, int eapMethod, int phase2Method)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        // The SSID is stored exactly as passed, so the caller must supply it in the form
        // WifiConfiguration expects, with double quotes around a plain-text name.
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = ssid;
        wc.priority = priority;
        wc.hiddenSSID = hidden;
        // Each bitset is cleared before its bits are set, so the result holds only the listed
        // values: WPA_EAP and IEEE8021X key management, four group ciphers, CCMP and TKIP pairwise
        // ciphers, and the RSN and WPA protocols.
        wc.allowedKeyManagement.clear();
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        wc.allowedGroupCiphers.clear();
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wc.allowedPairwiseCiphers.clear();
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wc.allowedProtocols.clear();
        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        // Get inner WifiConfiguration's enterprise class
        Class[] wcClasses = WifiConfiguration.class.getClasses();
        // null if the platform has no EnterpriseField class
        Class wcEnterpriseField = null;
        // Searches the public member classes for EnterpriseField by its binary name, in which $
        // separates the nested class; the first match ends the loop.
        for (Class wcClass : wcClasses)
            if (wcClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
                wcEnterpriseField = wcClass;
                break;
            }

        // Check if class exists
        boolean noEnterpriseFieldType = false;
        // Every enterprise step below is guarded by this flag. When the class is absent, the
        // method returns a configuration that carries only the SSID, priority, hidden flag and
        // bitsets.
        if (wcEnterpriseField == null)
            noEnterpriseFieldType = true;

        // Get inner WifiConfiguration's enterprise fields
        Field wcAnonymousId = null;
        Field wcCaCert = null;
        Field wcEap = null;
        Field wcIdentity = null;
        Field wcPassword = null;
        Field wcPhase2 = null;

        // The enterprise values are public fields of WifiConfiguration itself, and each holds an
        // EnterpriseField object. A value is therefore written by calling setValue on the object
        // got from field.get(wc), not by assigning the field.
        Field[] wcefFields = WifiConfiguration.class.getFields();
        for (Field wcefField : wcefFields) {
            if (wcefField.getName().equals("anonymous_identity"))
                wcAnonymousId = wcefField;
            else if (wcefField.getName().equals("ca_cert"))
                wcCaCert = wcefField;
            else if (wcefField.getName().equals("eap"))
                wcEap = wcefField;
            else if (wcefField.getName().equals("identity"))
                wcIdentity = wcefField;
            else if (wcefField.getName().equals("password"))
                wcPassword = wcefField;
            else if (wcefField.getName().equals("phase2"))
                wcPhase2 = wcefField;
        }

        // If enterprise field type exists
        Method wcefSetValue = null;
        // Takes setValue from EnterpriseField's public methods; if several methods carry that
        // name, the last one listed is kept.
        if (!noEnterpriseFieldType)
            for (Method wcefMethod : wcEnterpriseField
                    .getMethods()) {
                if (wcefMethod.getName().trim().equals("setValue")) {
                    wcefSetValue = wcefMethod;
                }
            }

        // For each enterprise fields
        if (!noEnterpriseFieldType) {
            // The EAP method is written as its plain name: for example, ENTERPRISE_EAP_SIM (18)
            // gives "SIM", and an unknown code such as 99 gives "TTLS".
            switch (eapMethod) {
                case ENTERPRISE_EAP_TTLS:
                    wcefSetValue.invoke(wcEap.get(wc), "TTLS");
                    break;
                case ENTERPRISE_EAP_SIM:
                    wcefSetValue.invoke(wcEap.get(wc), "SIM");
                    break;
                case ENTERPRISE_EAP_AKA:
                    wcefSetValue.invoke(wcEap.get(wc), "AKA");
                    break;
                case ENTERPRISE_EAP_AKA2:
                    wcefSetValue.invoke(wcEap.get(wc), "AKA2");
                    break;
                default:
                    wcefSetValue.invoke(wcEap.get(wc), "TTLS");
                    break;
            }
        }

        if (!noEnterpriseFieldType) {
            // Phase 2 is written in the "auth=" string form: for example, ENTERPRISE_PHASE2_PAP
            // (1) gives "auth=PAP".
            switch (phase2Method) {
                case ENTERPRISE_PHASE2_PAP:
                    wcefSetValue.invoke(wcPhase2.get(wc), "auth=PAP");
                    break;
                case ENTERPRISE_PHASE2_MSCHAP:
                    wcefSetValue.invoke(wcPhase2.get(wc), "auth=MSCHAP");
                    break;
                case ENTERPRISE_PHASE2_MSCHAPV2:
                    wcefSetValue.invoke(wcPhase2.get(wc), "auth=MSCHAPV2");
                    break;
                default:
                    wcefSetValue.invoke(wcPhase2.get(wc), "auth=MSCHAPV2");
                    break;
            }
        }

        if (!noEnterpriseFieldType)
            wcefSetValue.invoke(wcAnonymousId.get(wc), ENTERPRISE_ANON_IDENT);

        // The CA certificate field is given an empty string; the WifiEnterpriseConfig path sets no
        // CA certificate at all.
        if (!noEnterpriseFieldType)
            wcefSetValue.invoke(wcCaCert.get(wc), "");

        if (!noEnterpriseFieldType)
            wcefSetValue.invoke(wcIdentity.get(wc), username);

        if (!noEnterpriseFieldType)
            wcefSetValue.invoke(wcPassword.get(wc), password);

        return wc;
    }

    /**
     * Generates EAP WifiConfiguration object using WifiEnterpriseConfig method.
     *
     * @return  EAP WifiConfiguration
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static WifiConfiguration postEAPConfig(String ssid, final String username, final String password
            , int priority, boolean hidden, int eapMethod, int phase2Method) {

        // Same base settings as the reflection path, applied in the same order.
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = ssid;
        wc.priority = priority;
        wc.hiddenSSID = hidden;
        wc.allowedKeyManagement.clear();
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        wc.allowedGroupCiphers.clear();
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wc.allowedPairwiseCiphers.clear();
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wc.allowedProtocols.clear();
        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        // A fresh WifiEnterpriseConfig takes the enum values directly, so this path needs no
        // string forms and no reflection.
        WifiEnterpriseConfig wec = new WifiEnterpriseConfig();
        // Fields
        switch (eapMethod) {
            case ENTERPRISE_EAP_TTLS:
                wec.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
                break;
            case ENTERPRISE_EAP_SIM:
                wec.setEapMethod(WifiEnterpriseConfig.Eap.SIM);
                break;
            case ENTERPRISE_EAP_AKA:
                wec.setEapMethod(WifiEnterpriseConfig.Eap.AKA);
                break;
            case ENTERPRISE_EAP_AKA2:
                wec.setEapMethod(WifiEnterpriseConfig.Eap.AKA);
                break;
            default:
                wec.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
                break;
        }
        switch (phase2Method) {
            case ENTERPRISE_PHASE2_PAP:
                wec.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
                break;
            case ENTERPRISE_PHASE2_MSCHAP:
                wec.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
                break;
            case ENTERPRISE_PHASE2_MSCHAPV2:
                wec.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                break;
            default:
                wec.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                break;
        }
        // Identity and password carry the caller's credentials, while the anonymous identity is
        // always the fixed ENTERPRISE_ANON_IDENT.
        wec.setIdentity(username);
        wec.setPassword(password);
        wec.setAnonymousIdentity(ENTERPRISE_ANON_IDENT);
        // The enterprise settings take effect only once they are attached to the configuration
        // here.
        wc.enterpriseConfig = wec;

        return wc;
    }

}
