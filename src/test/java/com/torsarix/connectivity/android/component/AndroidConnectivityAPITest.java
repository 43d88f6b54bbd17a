/*
 * Tests AndroidConnectivityAPI and the classes behind it against a JDK HttpServer on a free
 * loopback port. The server answers redirects, a meta refresh, 204s and dropped connections, and
 * records request bodies. The nested shadows give Network.openConnection a plain URL connection,
 * and give WifiManager an in-memory Passpoint store and no configured-network list while Wi-Fi is
 * off. setUp clears the library's cached static state by reflection and then initializes the API
 * with this server's /get204 address, so setUp must finish before any test call. The tests play
 * the system's part by calling network callbacks, sending broadcasts, firing alarms and running
 * the started service by hand.
 */
package com.torsarix.connectivity.android.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.hotspot2.PasspointConfiguration;
import android.os.Looper;
import android.os.Parcelable;

import com.sun.net.httpserver.HttpServer;
import com.torsarix.connectivity.android.httprequest.AppUrlConnection;
import com.torsarix.connectivity.android.httprequest.HttpResponse;
import com.torsarix.connectivity.android.httprequest.NetworkRequestHelper;
import com.torsarix.connectivity.android.managers.NetworkInformationManager;
import com.torsarix.connectivity.android.model.AppNetworkInfo;
import com.torsarix.connectivity.android.model.AppSupplicantChange;
import com.torsarix.connectivity.android.model.EapNetworkPEAP;
import com.torsarix.connectivity.android.model.EapNetworkTLS;
import com.torsarix.connectivity.android.model.EapMethod;
import com.torsarix.connectivity.android.model.InnerMethodPasspoint;
import com.torsarix.connectivity.android.model.WifiNetwork;
import com.torsarix.connectivity.android.model.WifiNetworkBuilder;
import com.torsarix.connectivity.android.model.WifiNetworkPasspointUserCredential;
import com.torsarix.connectivity.android.receivers.NetworkIntentService;
import com.torsarix.connectivity.android.receivers.model.Alarm;
import com.torsarix.connectivity.android.util.SubscriberManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidConnectivityAPITest.DeviceNetwork.class, AndroidConnectivityAPITest.DeviceWifiManager.class})
public class AndroidConnectivityAPITest {

    /** The device's per-network connections, which the JVM has no DNS for: plain connections here. */
    @Implements(Network.class)
    public static class DeviceNetwork extends ShadowNetwork {
        @Implementation
        protected URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }
    }

    /** The device's Passpoint store, which Robolectric's Wi-Fi service does not keep. */
    @Implements(WifiManager.class)
    public static class DeviceWifiManager extends ShadowWifiManager {
        /**
         * Keyed by the home SP's FQDN, so saving a profile whose FQDN is already stored replaces
         * it. LinkedHashMap keeps the listing in insertion order.
         */
        private final Map<String, PasspointConfiguration> passpoints = new LinkedHashMap<>();

        @Implementation
        protected void addOrUpdatePasspointConfiguration(PasspointConfiguration config) {
            passpoints.put(config.getHomeSp().getFqdn(), config);
        }

        @Implementation
        protected void removePasspointConfiguration(String fqdn) {
            // Removing an FQDN that is not stored throws IllegalArgumentException naming it.
            if (passpoints.remove(fqdn) == null) {
                throw new IllegalArgumentException(fqdn);
            }
        }

        @Implementation
        protected List<PasspointConfiguration> getPasspointConfigurations() {
            // A new list is returned, so a caller changing it leaves the store unchanged.
            return new ArrayList<>(passpoints.values());
        }

        /** The device gives no configured-network list while Wi-Fi is off. */
        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            return isWifiEnabled() ? super.getConfiguredNetworks() : null;
        }
    }

    private HttpServer server;
    private String base;
    // Bodies of answered requests, in arrival order. It holds at most 10, and add throws
    // IllegalStateException if more arrive within one test.
    private final BlockingQueue<String> bodies = new ArrayBlockingQueue<>(10);
    // How many /flaky requests are still to be dropped. A test sets it, and every /flaky request
    // counts it down.
    private final AtomicInteger dropped = new AtomicInteger();
    private Application app;
    private WifiManager wifiManager;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, and a backlog of 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] in = exchange.getRequestBody().readAllBytes();
            // getAndDecrement tests the old value. With dropped at 2, the first two /flaky
            // requests see 2 and 1 and are closed, and the third sees 0 and is answered. Later
            // requests see negative values and are also answered.
            if (path.equals("/flaky") && dropped.getAndDecrement() > 0) {
                exchange.close();   // the connection drops without an answer
                return;
            }
            // Only answered requests get here, so dropped attempts leave no body in the queue.
            bodies.add(new String(in, StandardCharsets.UTF_8));
            String body = "";
            int status = 200;
            // /get204 gives an empty 204, /start a 302 to /refresh, and /refresh a page whose meta
            // refresh points to /end?x=1. Any other path gets 200 with "reached " and the path.
            if (path.equals("/get204")) {
                status = 204;
            } else if (path.equals("/start")) {
                status = 302;
                exchange.getResponseHeaders().set("Location", "/refresh");
            } else if (path.equals("/refresh")) {
                body = "<html><head><meta http-equiv=\"refresh\" content=\"0; url=/end?x=1\"></head></html>";
            } else {
                body = "reached " + path;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For sendResponseHeaders, -1 means no body and 0 would mean chunked. An empty body is
            // therefore sent as -1, and no response stream is written.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The library builds its managers once per process; each test has a new Application.
        for (String field : new String[]{"receiversManager", "networkManager", "httpRequestManager", "networkInformationManager"}) {
            // Nulling these static fields of AndroidConnectivityDependencyGraph lets initialize
            // below build them again from this test's app and URL. A renamed field makes
            // getDeclaredField throw NoSuchFieldException.
            java.lang.reflect.Field f = AndroidConnectivityDependencyGraph.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        // NetworkRequestHelper's static mNetwork is cleared too, so no Network from an earlier
        // test remains.
        java.lang.reflect.Field cached = NetworkRequestHelper.class.getDeclaredField("mNetwork");
        cached.setAccessible(true);
        cached.set(null, null);
        // This must follow the resets above so the rebuilt state takes this server's base URL.
        AndroidConnectivityAPI.initialize(app, base + "/get204");
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void performRequestFollowsRedirectAndMetaRefreshAndChecksInternet() throws Exception {
        // /start answers 302 to /refresh, whose meta refresh leads to /end?x=1. Both steps must be
        // followed for the final 200 with "reached /end".
        HttpResponse response = AndroidConnectivityAPI.performRequest(base + "/start");
        assertEquals(200, response.getStatusCode());
        assertTrue(response.getContent().startsWith("reached /end"));

        // The 204 from /get204 counts as valid and the 200 above does not.
        assertTrue(AndroidConnectivityAPI.isStatusCodeValid(AndroidConnectivityAPI.performRequest(base + "/get204").getStatusCode()));
        assertFalse(AndroidConnectivityAPI.isStatusCodeValid(response.getStatusCode()));
    }

    @Test
    public void retriesAfterADroppedConnection() throws Exception {
        // With dropped at 2, the request must get through two closed connections before reading
        // "reached /flaky". The first run leaves the counter at -1, so it is set to 2 again before
        // the run without "a=1".
        dropped.set(2);
        assertEquals("reached /flaky", new AppUrlConnection(base + "/flaky", 3, 0, 0, false, null, "a=1", null).performRequest(false).getContent());
        dropped.set(2);
        assertEquals("reached /flaky", new AppUrlConnection(base + "/flaky", 3, 0, 0, false, null, null, null).performRequest(false).getContent());
    }

    @Test
    public void requestOnWifiSendsPostParamsAsFormBody() throws Exception {
        // The current Wi-Fi connection gets network id 3, the same id as the Network passed to
        // onAvailable below.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(3);
        shadowOf(wifiManager).setConnectionInfo(info);
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(1);
        Map<String, String> params = new HashMap<>();
        params.put("UserName", "ana");

        // The test plays the system's part: it waits for the NetworkCallback that the request
        // registered, then calls onAvailable with a Network of id 3. The result then arrives
        // through queueing.
        AndroidConnectivityAPI.performWisprRequestOnWifi(base + "/login", params, true, queueing(results));
        awaitWifiCallback(results).onAvailable(ShadowNetwork.newInstance(3));

        Object result = results.poll(10, TimeUnit.SECONDS);
        assertTrue(String.valueOf(result), result instanceof HttpResponse);
        assertEquals("reached /login", ((HttpResponse) result).getContent());
        // The params map must reach the server as the form body UserName=ana.
        assertTrue(bodies.contains("UserName=ana"));
    }

    @Test
    public void aWifiRequestReleasesItsNetworkCallbackWhenTheNetworkIsLost() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(3);
        shadowOf(wifiManager).setConnectionInfo(info);
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(1);
        Network network = ShadowNetwork.newInstance(3);

        AndroidConnectivityAPI.performRequestOnWifi(base + "/page", queueing(results));
        ConnectivityManager.NetworkCallback callback = awaitWifiCallback(results);
        callback.onAvailable(network);
        assertTrue(String.valueOf(results.peek()), results.poll(10, TimeUnit.SECONDS) instanceof HttpResponse);
        // After the response, onLost on the same callback must leave no callback registered with
        // ConnectivityManager.
        callback.onLost(network);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    // Puts either the response or the exception into the queue, so a test can poll for one result
    // and print an error through its assertion message.
    private static HttpResponse.Callback queueing(BlockingQueue<Object> results) {
        return new HttpResponse.Callback() {
            @Override
            public void onSuccess(HttpResponse response) {
                results.add(response);
            }

            @Override
            public void onError(Exception e) {
                results.add(e);
            }
        };
    }

    private ConnectivityManager.NetworkCallback awaitWifiCallback(BlockingQueue<Object> results) throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = null;
        // Polls every 20 ms for up to 5 s because the callback may be registered after the call
        // returns. If none appears, the assertion message shows the queue's head, which is any
        // error that came back early.
        for (long end = System.currentTimeMillis() + 5000; callback == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            callback = shadowOf(cm).getNetworkCallbacks().stream().findFirst().orElse(null);
        }
        assertNotNull(String.valueOf(results.peek()), callback);
        return callback;
    }

    @Test
    public void savesConnectsListsAndRemovesWifiNetworks() {
        WifiNetwork open = new WifiNetworkBuilder("OpenNet").build();
        assertTrue(AndroidConnectivityAPI.saveWifiOpenNetwork(open));
        assertTrue(AndroidConnectivityAPI.saveWifiWpaNetwork(new WifiNetworkBuilder("HomeNet").setSecurity("secret").build()));
        assertTrue(AndroidConnectivityAPI.saveWifiEapNetwork(new EapNetworkPEAP("EapNet", "ana", "pw", null, 0, null), false));
        // A TLS network built with these null values is refused, so only four SSIDs are listed
        // below.
        assertFalse(AndroidConnectivityAPI.saveWifiEapNetwork(new EapNetworkTLS("TlsNet", null, "ana", null, null, null), false));
        assertTrue(new NetworkInformationManager(base, app).saveWifiNetwork(new com.torsarix.connectivity.android.model.NetworkInfo("PlainNet", null)));
        // SSIDs come back wrapped in double quotes, as WifiConfiguration stores them, and in the
        // order they were saved.
        assertEquals(Arrays.asList("\"OpenNet\"", "\"HomeNet\"", "\"EapNet\"", "\"PlainNet\""), ssids());

        assertTrue(AndroidConnectivityAPI.connectToRouter(new WifiNetworkBuilder("Router").build()));
        // The shadow records the id that connectToRouter enabled, and the configuration under that
        // id must hold the quoted "Router" SSID.
        int routerId = shadowOf(wifiManager).getLastEnabledNetwork().first;
        assertEquals("\"Router\"", shadowOf(wifiManager).getWifiConfiguration(routerId).SSID);

        // The result is the count removed: 1 for the single network passed.
        assertEquals(1, AndroidConnectivityAPI.removeWifiNetwork(Collections.singletonList(open)));
        assertFalse(ssids().contains("\"OpenNet\""));
    }

    @Test
    public void enablingOrDisablingANetworkWithWifiOffGivesFalse() {
        assertTrue(AndroidConnectivityAPI.saveWifiWpaNetwork(new WifiNetworkBuilder("HomeNet").setSecurity("secret").build()));
        // With Wi-Fi off, DeviceWifiManager returns null for the configured-network list. All
        // three calls must still return false rather than throw.
        wifiManager.setWifiEnabled(false);

        assertFalse(AndroidConnectivityAPI.enableNetwork(new WifiNetworkBuilder("HomeNet").build()));
        NetworkInformationManager manager = new NetworkInformationManager(base, app);
        assertFalse(manager.enableWifiNetwork(new com.torsarix.connectivity.android.model.NetworkInfo("HomeNet", null)));
        assertFalse(manager.disableWifiNetwork(new com.torsarix.connectivity.android.model.NetworkInfo("HomeNet", null)));
    }

    private List<String> ssids() {
        List<String> ssids = new ArrayList<>();
        for (com.torsarix.connectivity.android.model.NetworkInfo info : AndroidConnectivityAPI.getConfiguredNetworks()) {
            ssids.add(info.getSSID());
        }
        return ssids;
    }

    @Test
    public void savesListsAndRemovesPasspointProfiles() {
        WifiNetworkPasspointUserCredential passpoint = new WifiNetworkPasspointUserCredential("ana", "pw", EapMethod.TTLS, InnerMethodPasspoint.PAP);
        passpoint.setFriendlyName("Net");
        passpoint.setFqdn("hotspot.example");
        passpoint.setRealm("example");
        // The profile is stored in DeviceWifiManager's map under hotspot.example.
        // getConfiguredPasspoints lists FQDNs, and removing by that FQDN must leave the list
        // empty.
        assertTrue(AndroidConnectivityAPI.saveWifiPasspoint(passpoint));
        assertEquals(Collections.singletonList("hotspot.example"), AndroidConnectivityAPI.getConfiguredPasspoints());
        assertTrue(AndroidConnectivityAPI.removeWifiPasspoint("hotspot.example"));
        assertTrue(AndroidConnectivityAPI.getConfiguredPasspoints().isEmpty());
    }

    @Test
    public void networkStateSupplicantAndAlarmReachSubscribers() throws Exception {
        // Each queue holds one item, so a second delivery of the same kind before its poll would
        // make add throw inside the subscriber.
        BlockingQueue<AppNetworkInfo> states = new ArrayBlockingQueue<>(1);
        BlockingQueue<AppSupplicantChange> supplicant = new ArrayBlockingQueue<>(1);
        SubscriberManager.Subscriber<AppSupplicantChange> supplicantSubscriber = supplicant::add;
        AndroidConnectivityAPI.addWifiSupplicantStateChangeSubscriber(supplicantSubscriber);
        BlockingQueue<Alarm> alarms = new ArrayBlockingQueue<>(1);
        SubscriberManager.Subscriber<AppNetworkInfo> stateSubscriber = states::add;
        SubscriberManager.Subscriber<Alarm> alarmSubscriber = alarms::add;
        AndroidConnectivityAPI.addNetworkStateSubscriber(stateSubscriber);
        AndroidConnectivityAPI.addAlarmScanSubscriber(alarmSubscriber);

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Each broadcast takes the same steps: idle the main looper so the receivers run, run the
        // NetworkIntentService they started, then poll the subscriber's queue.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        AppNetworkInfo state = states.poll(5, TimeUnit.SECONDS);
        assertNotNull(state);
        assertTrue(state.isConnected());

        // An error extra alone must yield an error change carrying ERROR_AUTHENTICATING.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        AppSupplicantChange error = supplicant.poll(5, TimeUnit.SECONDS);
        assertTrue(error.isError());
        assertEquals(WifiManager.ERROR_AUTHENTICATING, error.getErrorCode());
        // The Parcelable cast picks the putExtra overload that stores SupplicantState as a
        // Parcelable. A COMPLETED state without an error must yield a non-error change.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        AppSupplicantChange completed = supplicant.poll(5, TimeUnit.SECONDS);
        assertFalse(completed.isError());
        assertEquals(SupplicantState.COMPLETED, completed.getState());

        // Schedules the alarm 60000 ms out with the data "check". The test fires the next
        // scheduled alarm at once instead of waiting, and the subscriber must get an Alarm with
        // that data.
        AndroidConnectivityAPI.startAlarmPendingIntent(60000, new Alarm("check"));
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        assertEquals("check", alarms.poll(5, TimeUnit.SECONDS).getExtraData());
    }

    private void runStartedService() {
        // The app's own receivers start their services for the same broadcasts.
        Intent intent;
        do {
            // Started services are taken in order and skipped until the NetworkIntentService one.
            // assertNotNull fails if the list runs out first.
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(intent);
        } while (!NetworkIntentService.class.getName().equals(intent.getComponent().getClassName()));
        // Robolectric only records started services, so the service is built with that intent and
        // its start command is run here.
        Robolectric.buildService(NetworkIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void reportsTheWifiNetworkAsValidated() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a connected Wi-Fi network with id 7. notifyLastWifiNetworkHasConnectivity must
        // report it, and the shadow records TRUE for that Network.
        Network network = ShadowNetwork.newInstance(7);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        AndroidConnectivityAPI.notifyLastWifiNetworkHasConnectivity();

        assertEquals(Boolean.TRUE, shadowOf(cm).getReportedNetworkConnectivity().get(network));
    }
}
