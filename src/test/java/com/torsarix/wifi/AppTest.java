package com.torsarix.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.managers.StandInTest;
import com.torsarix.cm.lib.core.utils.CMConfiguration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Runs the app as the manifest declares it (FonApp), against a fresh stand-in server.
 */
@Config(application = FonApp.class)
public abstract class AppTest extends StandInTest {

    protected static final String BSSID = "00:11:22:33:44:55";

    @Before
    public void resetApp() {
        AppSingleton.getInstance((FonApp) RuntimeEnvironment.getApplication()).resetFailedBSSIDS();
    }

    protected void storeCredential(String user, String password) throws Exception {
        CMConfiguration config = CoreLibrary.sharedInstance().loadConfiguration(context);
        config.setUsername(user);
        config.setPassword(password);
        CoreLibrary.sharedInstance().saveConfiguration(context, config);
    }

    /** The phone's Wi-Fi is connected to that network. */
    protected NetworkInfo joinWifi(String ssid) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(BSSID);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return wifi;
    }

    /** Runs an intent service of the app as the system would for a started intent. */
    protected static void runService(Class<? extends android.app.IntentService> service, Intent intent) {
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    /** @return the next service started, whose class must be the one named. */
    protected Intent nextStartedService(Class<?> service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        org.junit.Assert.assertEquals(service.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }
}
