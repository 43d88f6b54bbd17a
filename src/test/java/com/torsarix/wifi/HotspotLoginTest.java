/*
 * Exercises the captive-portal login that the connect service performs when Wi-Fi joins the
 * hotspot, against the inherited server, where setUp creates account bob with password secret and
 * stores the same credential in the app. Each test changes one thing on the server or the device,
 * calls wifiConnected, and then reads the status, error code, posted notifications and saved error
 * text. As these tests expect them, notification id 1 follows a login, 2 an error and 3 a lack of
 * credit.
 */
package com.torsarix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.syvezo.fon.FonConnectService;
import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.wifi.notification.FONNotificationManager;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** B1 hotspot auto-login at the captive portal; B5 not enough credit. */
@RunWith(RobolectricTestRunner.class)
public class HotspotLoginTest extends AppTest {

    /**
     * The server account and the app's stored credential match here, so each test alters only the
     * one thing it checks.
     */
    @Before
    public void setUp() throws Exception {
        server.accounts.add("bob", "secret");
        storeCredential("bob", "secret");
        joinWifi("FON_ZON_FREE_INTERNET");
    }

    /** Wi-Fi has connected: the connect service runs as the network subscriber starts it. */
    private void wifiConnected() {
        Intent intent = IntentActionsFactory.getIntentFonConnectServiceAction(context)
                .putExtra("ACTION_EXTRA", "com.wifi.fon.ACTION_CONNECT_TO_ROUTER");
        runService(FonConnectService.class, intent);
        // Idling lets the broadcasts and notifications that the service posts to the main looper
        // take effect before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean notified(int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id) != null;
    }

    @Test
    public void logsInAtThePortalAndTellsTheMap() {
        // Credit is set to end one hour (3600000 ms) from now, so the portal accepts the login.
        server.accounts.get("bob").creditUntil = System.currentTimeMillis() + 3600000;

        wifiConnected();

        assertEquals(FONStatus.LOGGED_IN, FONStatus.getStatus(context));
        // Index 0 is taken, so the status-change broadcast must be the first broadcast the login
        // sends.
        Intent broadcast = shadowOf((android.app.Application) context).getBroadcastIntents().get(0);
        assertEquals("com.wifi.fon.ACTION_FON_CONNECT_SERVICE_BROADCAST", broadcast.getAction());
        assertEquals("Status Changed", FonApp.getFonAnalytics().getEvents().get(FonApp.getFonAnalytics().getEvents().size() - 1).name);
        assertTrue(notified(1));
    }

    @Test
    public void badCredentialsClearThePasswordAndLockTheAccessPoint() {
        // Only the server's password changes, so the stored one is now wrong. The app must then
        // drop its saved password, record error 902, lock this BSSID and post notification 2 with
        // the invalid-credentials text.
        server.accounts.get("bob").password = "changed";

        wifiConnected();

        assertNull(CoreLibrary.sharedInstance().loadConfiguration(context).getPassword());
        assertEquals(902, FONStatus.getError(context));
        assertTrue(AppSingleton.getInstance((FonApp) context).isLockedBSSID(BSSID));
        assertTrue(notified(2));
        assertEquals(context.getString(R.string.notif_invalid_credentials_message),
                Utils.getStringPreference(context, FONNotificationManager.NOTIFICATION_ERROR, null));
    }

    @Test
    public void noCreditNotifiesUnlessTheMapTakesTheBroadcast() {
        // creditUntil is left unset for bob, so the login ends in NOT_ENOUGH_CREDIT.
        wifiConnected();

        assertEquals(FONStatus.NOT_ENOUGH_CREDIT, FONStatus.getStatus(context));
        assertTrue(notified(3));
        assertEquals(context.getString(R.string.notif_not_enough_credit_message),
                Utils.getStringPreference(context, FONNotificationManager.NOTIFICATION_ERROR, null));

        // The map, while it shows, takes the broadcast first and ends it.
        FONNotificationManager.clearNecNotifications(context);
        // A receiver at SYSTEM_HIGH_PRIORITY gets the not-enough-credit broadcast first and aborts
        // it. Notification 3 must then stay absent, so the app posts it only when its broadcast is
        // not aborted.
        IntentFilter filter = new IntentFilter(IntentActionsFactory.getNotEnoughCreditAction());
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                abortBroadcast();
            }
        }, filter);
        wifiConnected();
        assertTrue(!notified(3));
    }

    /**
     * Marks the active network as validated Wi-Fi. The connect service must then report LOGGED_IN
     * without a portal login, which is checked by the analytics event count staying the same.
     */
    @Test
    public void noLoginWhenTheWifiAlreadyReachesTheInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);

        int events = FonApp.getFonAnalytics().getEvents().size();

        wifiConnected();

        assertEquals(FONStatus.LOGGED_IN, FONStatus.getStatus(context));
        assertEquals("no login tried", events, FonApp.getFonAnalytics().getEvents().size());
    }
}
