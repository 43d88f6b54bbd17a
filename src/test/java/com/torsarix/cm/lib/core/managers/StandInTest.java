/*
 * Base for Robolectric tests of the core managers, giving each test its own StandInServer on a
 * free port. Before each test its URL goes into the CoreLibrary.SERVER_SETTING system property,
 * and after each test the property is cleared and the server stopped. Subclasses use the protected
 * helpers to save a login in the library's configuration, build credentials, fake a connected
 * Wi-Fi network, answer the server's payment page over HTTP, and pump the main looper until
 * asynchronous results arrive.
 */
package com.torsarix.cm.lib.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.User;
import com.torsarix.cm.lib.core.utils.CMConfiguration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Runs each test against a fresh stand-in server, with the server setting pointing at it. The
 * library calls need no more than a plain application.
 */
@Config(application = Application.class, shadows = ShadowXml.class)
public abstract class StandInTest {

    /**
     * Access point address that joinWifi puts on the faked connection info; it is protected so
     * subclasses can compare against it.
     */
    protected static final String BSSID = "00:11:22:33:44:55";

    protected StandInServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick any free port, so the URL can only be known from url() after
        // start returns.
        server = StandInServer.start(0);
        System.setProperty(CoreLibrary.SERVER_SETTING, server.url());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // A system property is process-wide, so it is cleared after every test rather than left
        // for the next one.
        System.clearProperty(CoreLibrary.SERVER_SETTING);
        server.stop();
    }

    /**
     * Loads the configuration from the shared CoreLibrary, sets only the username and password on
     * it, and saves the same object back.
     */
    protected void storeCredential(String user, String password) throws Exception {
        CMConfiguration config = CoreLibrary.sharedInstance().loadConfiguration(context);
        config.setUsername(user);
        config.setPassword(password);
        CoreLibrary.sharedInstance().saveConfiguration(context, config);
    }

    /**
     * The tests below sign up and log in with credentials of type "USER_NAME" built here.
     */
    protected static User.Credential credential(String name, String password) {
        User.Credential credential = new User.Credential();
        credential.setType("USER_NAME");
        credential.setUserName(name);
        credential.setPassword(password);
        return credential;
    }

    /** The phone's Wi-Fi is connected to that network. */
    protected NetworkInfo joinWifi(String ssid) {
        // The same connected NetworkInfo fills both the active-network slot and the TYPE_WIFI
        // slot, so a caller asking either way sees Wi-Fi up. The returned object lets a test reuse
        // it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // SSID and BSSID are set on the WifiManager's connection info, which is kept apart from
        // the ConnectivityManager state set above.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(BSSID);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return wifi;
    }

    /**
     * Answers the stand-in's payment page (GET /pay?purchaseId=P) as its user would: "pay" or "decline".
     * @return where the page redirects.
     */
    protected static String answerPaymentPage(String pageURL, String action) throws Exception {
        // The page must first answer a GET with 200. The form is then posted to /pay on the same
        // host with the page's own query plus the action, and redirects are turned off so the 302
        // and its Location header can be read. Example: page .../pay?purchaseId=7 with action
        // "pay" posts purchaseId=7&action=pay.
        URL page = new URL(pageURL);
        assertEquals(200, ((HttpURLConnection) page.openConnection()).getResponseCode());
        HttpURLConnection form = (HttpURLConnection) new URL(page, "/pay").openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write((page.getQuery() + "&action=" + action).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        return form.getHeaderField("Location");
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results there). The
     * payment screens' requests may take long on a slow machine.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s from the first check. Each round tests the condition, fails with
        // "timed out" once past the deadline, runs the queued main-looper tasks, then sleeps 10 ms
        // so background threads can move on.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
