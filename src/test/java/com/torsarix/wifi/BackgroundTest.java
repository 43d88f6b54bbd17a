/*
 * Drives the app's broadcast receivers and background services under Robolectric, and checks which
 * service each event starts and what state that leaves behind. Broadcasts go through the inherited
 * context, and the main looper is idled so that receivers have run before any assertion. Started
 * services are taken in order from the application's queue with nextStartedService. Where a test
 * needs a service's effect, that service is then run by hand with runService, because Robolectric
 * only records the start. The foreground-service test instead pushes network states through the
 * connectivity library's subscriber manager and polls for the started service.
 */
package com.torsarix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.syvezo.fon.FonCheckConnectService;
import com.syvezo.fon.FonConnectService;
import com.syvezo.fon.ResetStatusService;
import com.syvezo.fon.RouterConnectService;
import com.syvezo.fon.TutorService;
import com.torsarix.connectivity.android.component.AndroidConnectivityDependencyGraph;
import com.torsarix.connectivity.android.model.AppNetworkInfo;
import com.torsarix.wifi.services.FonWifiManagementService;
import com.torsarix.wifi.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Collections;

/** B2, B3, B10, B11: the receivers and services that start the hotspot login; the traffic counters. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppTest {

    /**
     * Idling the main looper after sending makes the receivers run before the caller reads started
     * services or preferences; without it, the queue would still be empty when checked.
     */
    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WifiManager wifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Boot must schedule a repeating alarm every fifteen minutes. Firing it with Wi-Fi off must
     * start nothing. Firing it while joined to the hotspot must start the check service, which
     * must in turn ask the connect service to connect to the router.
     */
    @Test
    public void bootArmsTheInternetCheckThatStartsTheLogin() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());

        wifiManager().setWifiEnabled(false);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // peekNextStartedService leaves the queue as it is, so a null here means no service at all
        // was started by the alarm while Wi-Fi was off.
        assertNull(shadowOf((Application) context).peekNextStartedService());

        wifiManager().setWifiEnabled(true);
        joinWifi("FON_ZON_FREE_INTERNET");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Running the check service by hand is what makes it start the connect service; that start
        // is then read from the same queue.
        runService(FonCheckConnectService.class, nextStartedService(FonCheckConnectService.class));
        assertEquals("com.wifi.fon.ACTION_CONNECT_TO_ROUTER",
                nextStartedService(FonConnectService.class).getStringExtra("ACTION_EXTRA"));
    }

    /**
     * Each Wi-Fi broadcast maps to one service: scan results start the router connect service, a
     * disconnected network state starts the connect service with the disconnect action, and a
     * Wi-Fi state change starts the reset service only when the state is disabled.
     */
    @Test
    public void wifiReceiversStartTheConnectServicesAndResetTheStatus() {
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        nextStartedService(RouterConnectService.class);

        // The NetworkInfo is built as a Wi-Fi network in the DISCONNECTED state, because the
        // receiver reads the disconnection from EXTRA_NETWORK_INFO.
        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, disconnected));
        assertEquals("com.wifi.fon.ACTION_DISCONNECT_FROM_ROUTER",
                nextStartedService(FonConnectService.class).getStringExtra("ACTION_EXTRA"));

        // Logging in and then pausing leaves a status that is neither disconnected nor unpaused,
        // so the final checks show that the reset service cleared both.
        FONStatus.logIn(context, "FON_ZON_FREE_INTERNET");
        FONStatus.pause(context);
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertNull(shadowOf((Application) context).peekNextStartedService());
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        runService(ResetStatusService.class, nextStartedService(ResetStatusService.class));
        assertFalse(FONStatus.isPaused(context));
        assertEquals(FONStatus.DISCONNECTED, FONStatus.getStatus(context));
    }

    /**
     * Scan results hold one open hotspot ([ESS]) and a credential is stored. Even so, an
     * autoconnect run must add no configured network and must leave FON marked as unavailable
     * under the SDK that this test runs on.
     */
    @Test
    public void routerConnectDoesNothingOnAndroid6AndLater() throws Exception {
        storeCredential("bob", "secret");
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = "FON_ZON_FREE_INTERNET";
        hotspot.BSSID = BSSID;
        hotspot.capabilities = "[ESS]";
        shadowOf(wifiManager()).setScanResults(Collections.singletonList(hotspot));

        runService(RouterConnectService.class, new Intent().putExtra("EXTRA_AUTOCONNECT", true));

        assertTrue(wifiManager().getConfiguredNetworks().isEmpty());
        assertFalse(FONStatus.isFonAvailable(context));
    }

    @Test
    public void foregroundServiceStartsTheLoginOnConnectAndDisconnect() throws Exception {
        ServiceController<FonWifiManagementService> service = Robolectric.buildService(FonWifiManagementService.class,
                new Intent(FonWifiManagementService.ACTION_START_SERVICE)).create().startCommand(0, 1);
        // Starting the service must put it in the foreground, which shows as a foreground
        // notification recorded on its shadow.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        notifyNetworkState(NetworkInfo.State.CONNECTED, NetworkInfo.DetailedState.CONNECTED, "\"FON_ZON_FREE_INTERNET\"");
        assertEquals("com.wifi.fon.ACTION_CONNECT_TO_ROUTER", awaitStartedService().getStringExtra("ACTION_EXTRA"));
        notifyNetworkState(NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED, "<unknown ssid>");
        assertEquals("com.wifi.fon.ACTION_DISCONNECT_FROM_ROUTER", awaitStartedService().getStringExtra("ACTION_EXTRA"));
        // Android 9 and later send the network state without the network's name
        notifyNetworkState(NetworkInfo.State.CONNECTED, NetworkInfo.DetailedState.CONNECTED, null);
        assertEquals("com.wifi.fon.ACTION_CONNECT_TO_ROUTER", awaitStartedService().getStringExtra("ACTION_EXTRA"));
    }

    /** The library tells its network state subscribers, as on a broadcast from the system. */
    private void notifyNetworkState(NetworkInfo.State state, NetworkInfo.DetailedState detailed, String ssid) {
        // The SSID goes into AppNetworkInfo unchanged, so a null name reaches the subscribers as
        // null.
        AndroidConnectivityDependencyGraph.getReceiversManager().getNetworkStateSubscriberManager()
                .notifySubscribers(new AppNetworkInfo(state, detailed, ssid));
    }

    /**
     * Polls with the inherited await until a service start is queued, then requires that start to
     * be the connect service. The one-slot array lets the lambda store the intent, since a lambda
     * can capture only effectively final locals.
     */
    private Intent awaitStartedService() throws Exception {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf((Application) context).getNextStartedService()) != null);
        assertEquals(FonConnectService.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /**
     * Receive counters first read 1000 total and 300 mobile, and the first run of the tutor
     * service records them. They then drop to 200 and 50, as after a restart. The next run must
     * still report 1000 and 300, so no traffic is lost. Shutdown must add the new counts:
     * 1000+200=1200 and 300+50=350. Transmit counters stay at 0 so that only the receive side
     * counts.
     */
    @Test
    public void trafficCountersOutliveRestarts() {
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setMobileRxBytes(300);
        broadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        runService(TutorService.class, nextStartedService(TutorService.class));

        // The device restarted without telling: its counters began again.
        ShadowTrafficStats.setTotalRxBytes(200);
        ShadowTrafficStats.setMobileRxBytes(50);
        runService(TutorService.class, new Intent());
        assertEquals(1000, Utils.getLongPreference(context, "totalTraffic", 0));
        assertEquals(300, Utils.getLongPreference(context, "mobileTraffic", 0));

        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(1200, Utils.getLongPreference(context, "totalTraffic", 0));
        assertEquals(350, Utils.getLongPreference(context, "mobileTraffic", 0));
        // The counters are static and shared across tests, so they are reset here; this line is
        // reached only when every assertion before it passes.
        ShadowTrafficStats.restoreDefaults();
    }
}
