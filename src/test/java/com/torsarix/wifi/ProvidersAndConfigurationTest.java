/*
 * Checks the blacklist and network-list content providers through the ContentResolver, the
 * managed-network rules restored when the app starts, and the networks configuration downloaded
 * from the inherited server. Tests that download run asynchronously and poll with the inherited
 * await. The last test stops the server to show that a failed download keeps the configuration
 * already saved.
 */
package com.torsarix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.managers.AvailableNetwork;
import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.wifi.blacklist.FonBlackListManager;
import com.torsarix.wifi.blacklist.FonBlackListProvider;
import com.torsarix.wifi.connectivity.FonNetworkListProvider;
import com.torsarix.wifi.network.configuration.ConfigurationManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** B6 rules at the app's start, B7 networks configuration, B9 content providers. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersAndConfigurationTest extends AppTest {

    @Test
    public void blacklistHoldsANetworkForFiveMinutes() {
        FonBlackListManager.addToBlackList(context, "FON_ZON_FREE_INTERNET", BSSID);
        assertTrue(FonBlackListManager.isBlackListed(context, "FON_ZON_FREE_INTERNET", BSSID));

        // With no selection, the update sets the time of every row to 300001 ms ago, one
        // millisecond past five minutes. isBlackListed must then be false, and the provider must
        // return no rows at all.
        ContentValues old = new ContentValues();
        old.put("time", System.currentTimeMillis() - 300001);
        context.getContentResolver().update(FonBlackListProvider.getBlackListUri(), old, null, null);
        assertFalse(FonBlackListManager.isBlackListed(context, "FON_ZON_FREE_INTERNET", BSSID));
        try (Cursor stale = context.getContentResolver().query(FonBlackListProvider.getBlackListUri(), null, null, null, null)) {
            assertEquals(0, stale.getCount());
        }
    }

    @Test
    public void networkListProviderKeepsSsids() {
        ContentValues row = new ContentValues();
        row.put(FonNetworkListProvider.NetworkListTable.COLUMN_SSID, "Home");
        context.getContentResolver().insert(FonNetworkListProvider.getNetworkListUri(), row);
        // The row is stored as "Home" but queried as "HOME". The match must still succeed and
        // return the stored spelling, so the ssid lookup ignores case.
        try (Cursor cursor = context.getContentResolver().query(FonNetworkListProvider.getNetworkListUri(), null,
                "ssid=?", new String[]{"HOME"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Home", cursor.getString(FonNetworkListProvider.NetworkListTable.INDEX_SSID));
        }
    }

    @Test
    public void theAppStartsWithTheLastRulesDownloaded() throws Exception {
        AvailableNetwork partner = new AvailableNetwork("PartnerX", BSSID);
        CoreLibrary.sharedInstance().setManagedNetworksFileURLs("https://cm.wifinet.example/networks/managed_networks_info.xml",
                "https://cm.wifinet.example/networks/timestamp");
        // The rules are downloaded, then replaced in memory by an empty list. Only the app's own
        // start can restore them, which is what the assertion checks.
        new ConnectionManager().updateManagedNetworks(context);
        new ConnectionManager().setCompatibleNetworkRules(new ArrayList<>());

        // The anonymous subclass can call the protected attachBaseContext, so onCreate runs with
        // the test context as it would at a real start.
        new FonApp() {{ attachBaseContext(context); onCreate(); }};

        assertTrue(new ConnectionManager().isManagedNetwork(partner));
    }

    @Test
    public void networksConfigurationIsSavedFromTheAppThenFromTheServer() throws Exception {
        ConfigurationManagerImpl manager = new ConfigurationManagerImpl(context);
        manager.downloadAndApplyAsync();
        // Waits for the local configuration to reach version 2 before checking saved networks;
        // SSIDs are compared with their quotes, as WifiConfiguration stores them.
        await(() -> manager.getLocalNetworksConfiguration() != null && manager.getLocalNetworksConfiguration().getVersion() == 2);

        await(() -> savedSsids().contains("\"WiFiNet Hotel\""));
        assertTrue(savedSsids().contains("\"WiFiNet Free\""));

        server.stop();
        manager.downloadAndApplyAsync();
        // The download runs asynchronously, and nothing signals its failure, so a 500 ms sleep
        // gives it time to fail. Version 2 must then still be in place.
        Thread.sleep(500);
        assertEquals(2, manager.getLocalNetworksConfiguration().getVersion());
    }

    private List<String> savedSsids() {
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration configuration : ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            ssids.add(configuration.SSID);
        }
        return ssids;
    }
}
