/*
 * Tests the connection manager's portal login and logoff, its managed-network rules and its
 * hotspot 2.0 provisioning against the test server, with the device joined to a managed Wi-Fi and
 * a stored credential for a known account. The login callback records each result as text into one
 * list, so a test checks a whole sequence of logins and their outcomes with a single string. Login
 * needs both a correct password and credit on the account, and credit is given only by setting its
 * expiry directly. Parser tests feed hand-built XML to the rule parser, the provisioning response
 * parser and the portal reply handler without any network.
 */
package com.torsarix.cm.lib.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.exceptions.ManagedNetworkException;
import com.torsarix.cm.lib.core.hs20.NetworkConfig;
import com.torsarix.cm.lib.core.hs20.SppPostDevDataResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/** C3, B6, B8: captive-portal login and logoff, managed-network rules, HS2.0 provisioning. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest extends StandInTest {

    /**
     * One manager per test: the rules it loaded and its login state stay on this instance across
     * the calls in a test.
     */
    private final ConnectionManager manager = new ConnectionManager();
    /**
     * Each entry is "code/fonCode" from a login answer, or "online" when the user was already
     * connected, in call order.
     */
    private final List<String> events = new ArrayList<>();
    private final ConnectionManager.WISPrLoginCallback callback = new ConnectionManager.WISPrLoginCallback() {
        @Override
        public void onWISPrLogin(int code, int fonCode) {
            events.add(code + "/" + fonCode);
        }

        @Override
        public void onAlreadyConnected() {
            events.add("online");
        }
    };

    @Before
    public void setUp() throws Exception {
        // Both rules URLs and the provisioning backend are cleared before the first update, so
        // each test starts without downloaded rules or provisioning and sets its own when it needs
        // them.
        CoreLibrary.sharedInstance().setManagedNetworksFileURLs(null, null);
        CoreLibrary.sharedInstance().setOsuBackendURI(null);
        manager.updateManagedNetworks(context);
        server.accounts.add("bob", "secret");
        // The account is added without credit and the stored credential is what login sends; the
        // joined SSID is one the built-in rules treat as managed.
        storeCredential("bob", "secret");
        joinWifi("FON_ZON_FREE_INTERNET");
    }

    /** Stands for a bought and burnt pass: the stand-in never bills, so only a test gives one. */
    private void givePassInUse() {
        // Credit lasts one hour from now: 3,600,000 ms is 60 minutes, well past any test's run.
        server.accounts.get("bob").creditUntil = System.currentTimeMillis() + 3600000;
    }

    @Test
    public void wisprLoginTakesTheUserOnlineUntilLogoff() throws Exception {
        givePassInUse();

        // The first login records 50/0 and the second, while still connected, only records online;
        // after logoff a third login records 50/0 again.
        manager.wisprLogin(context, callback);
        manager.wisprLogin(context, callback);
        final AtomicReference<Boolean> loggedOff = new AtomicReference<>();
        manager.wisprLogoff(context, loggedOff::set);
        // Logoff answers through its callback, so the test waits for it before logging in again.
        await(() -> loggedOff.get() != null);
        manager.wisprLogin(context, callback);

        assertEquals("[50/0, online, 50/0]", events.toString());
        assertTrue(loggedOff.get());
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // After login the manager has reported to the connectivity service that the network has
        // internet.
        assertTrue(shadowOf(connectivity).getReportedNetworkConnectivity().containsValue(true));
    }

    @Test
    public void wisprLoginIsRefusedForABadPasswordAndForNoCredit() throws Exception {
        // The wrong password fails first with 100/902; the right password still fails, with
        // 100/901, because this test gives no credit.
        storeCredential("bob", "wrong");
        manager.wisprLogin(context, callback);
        storeCredential("bob", "secret");
        manager.wisprLogin(context, callback);

        assertEquals("[100/902, 100/901]", events.toString());
    }

    @Test
    public void credentialsAreNotSentOnAnUnmanagedNetwork() throws Exception {
        joinWifi("CoffeeShop");
        try {
            // On a network that no rule manages, login throws NO_MANAGED, so the callback never
            // runs and no credentials are sent.
            manager.wisprLogin(context, callback);
            fail();
        } catch (ManagedNetworkException e) {
            assertEquals(ManagedNetworkException.TYPE.NO_MANAGED, e.getType());
        }
        assertTrue(events.isEmpty());
    }

    @Test
    public void mobileDataIsReportedWhileWifiIsOff() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is connected mobile data while Wi-Fi is registered as disconnected,
        // and the status must then report cellular.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        assertEquals(InternetFetcher.STATUS_CONNECTED_TO_CELLULAR, manager.getInternetStatus(context));
    }

    @Test
    public void rulesAreUpdatedFromTheServerAndKept() throws Exception {
        AvailableNetwork partner = new AvailableNetwork("PartnerX", "00:11:22:33:44:66");
        // Without downloaded rules the partner SSID is not managed.
        assertFalse(manager.isManagedNetwork(partner));

        CoreLibrary.sharedInstance().setManagedNetworksFileURLs("https://rules.wifinet.example/networks/managed_networks_info.xml",
                "https://rules.wifinet.example/networks/timestamp");
        // With the rules file and its timestamp file set, the update makes the partner managed and
        // stores the rules timestamp in the configuration.
        manager.updateManagedNetworks(context);
        assertTrue(manager.isManagedNetwork(partner));
        assertEquals("1700000000", CoreLibrary.sharedInstance().loadConfiguration(context).getTimestamp());

        // With the in-memory rules emptied and the server setting pointed at a local port, the
        // update still ends with the partner managed, so the rules come back from what the first
        // update kept.
        manager.setCompatibleNetworkRules(new ArrayList<>());
        System.setProperty(CoreLibrary.SERVER_SETTING, "http://127.0.0.1:1");
        manager.updateManagedNetworks(context);
        assertTrue(manager.isManagedNetwork(partner));
    }

    @Test
    public void hs20ProvisioningAfterLoginAddsTheEapNetworks() throws Exception {
        givePassInUse();
        CoreLibrary.sharedInstance().setOsuBackendURI("https://osu.wifinet.example/osu/spp");
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The saved-credentials flag is set first; provisioning clears it when it finishes, which
        // is what the test waits on after login.
        preferences.edit().putBoolean(HS20ProvManager.HS20ProvManagerCredentialsSavedFlag, true).apply();

        manager.wisprLogin(context, callback);
        await(() -> !preferences.getBoolean(HS20ProvManager.HS20ProvManagerCredentialsSavedFlag, true));

        TreeSet<String> ssids = new TreeSet<>();
        // Every configured network must carry the account name as identity, with TTLS outside and
        // MSCHAPv2 inside; SSIDs are compared with the quotes WifiConfiguration keeps around them.
        for (WifiConfiguration configuration : ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            ssids.add(configuration.SSID);
            assertEquals("bob", configuration.enterpriseConfig.getIdentity());
            assertEquals(WifiEnterpriseConfig.Eap.TTLS, configuration.enterpriseConfig.getEapMethod());
            assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, configuration.enterpriseConfig.getPhase2Method());
        }
        assertEquals("[\"FON_HS20\", \"FON_HS20_5G\"]", ssids.toString());
    }

    @Test
    public void provisioningGivesANetworkOfAnotherCredentialTypeNoCredential() throws Exception {
        // The first subscription has a username and password credential with its own EAP type and
        // inner method PAP.
        String password = node("UsernamePassword", node("Username", "<Value>bob</Value>") + node("Password", "<Value>secret</Value>")
                + node("EAPMethod", node("EAPType", "<Value>21</Value>") + node("InnerMethod", "<Value>PAP</Value>")));
        // The management tree holds two subscriptions: Home with that credential and Office with
        // only a certificate node.
        String mo = "<MgmtTree><VerDTD>1.2</VerDTD>" + node("PerProviderSubscription", "<RTProperties/>" + node("UpdateIdentifier", "")
                + node("Policy", "") + subscription("Home", password) + subscription("Office", node("DigitalCertificate", ""))) + "</MgmtTree>";
        // The tree is escaped so it travels as text inside addMO, and the parser must unescape it
        // before it can read the networks.
        String reply = "<spp:sppPostDevDataResponse spp:sppStatus=\"Provisioning complete, request sppUpdateResponse\" spp:sessionID=\"S1\">"
                + "<spp:addMO>" + mo.replace("<", "&lt;") + "</spp:addMO></spp:sppPostDevDataResponse>";

        // Only the username-password network gets a credential and an inner method; the
        // certificate one keeps its SSID but both values are null.
        List<NetworkConfig> networks = new ArrayList<>(SppPostDevDataResponse.parseResponse(reply).getNetworksConfig());
        assertEquals("bob", networks.get(0).getCredential().getUsername());
        assertEquals("PAP", networks.get(0).getInnerMethod());
        assertEquals("[Office]", networks.get(1).getSSIDs().toString());
        assertNull(networks.get(1).getCredential());
        assertNull(networks.get(1).getInnerMethod());
    }

    private static String node(String name, String content) {
        // Wraps content in the Node and NodeName layout that the management tree uses at every
        // level.
        return "<Node><NodeName>" + name + "</NodeName>" + content + "</Node>";
    }

    private static String subscription(String ssid, String credential) {
        // The SSID sits under HomeSP, NetworkID and n1, with empty sibling nodes filling the rest
        // of the subscription.
        return node("Credential1", node("CredentialPriority", "") + node("AAAServerTrustRoot", "") + node("SubscriptionUpdate", "")
                + node("HomeSP", node("NetworkID", node("n1", node("SSID", "<Value>" + ssid + "</Value>"))))
                + node("Credential", node("Realm", "") + credential));
    }

    @Test
    public void ruleSuffixIsAppendedToTheUsername() throws Exception {
        List<AuthenticationUserName> names = new ManagedNetworksParser().parseAuthenticationUserNames("<networksInfo><authenticationUsernames>"
                + "<authenticationUsername><prefix>ROAM/</prefix><suffix>@partner</suffix><authenticationUsernameRules><managedNetworkRule>"
                + "<type>SSID</type><value>Partner.*</value></managedNetworkRule></authenticationUsernameRules></authenticationUsername>"
                + "</authenticationUsernames></networksInfo>");

        // The matching rule joins prefix, user and suffix: ROAM/ + bob + @partner gives
        // ROAM/bob@partner for an SSID matching Partner.*.
        assertEquals("ROAM/bob@partner", names.get(0).authenticationUsername(new AvailableNetwork("PartnerX", BSSID), "bob"));
    }

    @Test
    public void pollReplyWithOtherElementsGivesItsCodeAndURLs() throws Exception {
        Phase2WISPrResponseHandler handler = new Phase2WISPrResponseHandler();
        // Other elements such as MessageType and Delay sit between the ones read, and the handler
        // still picks out the code and both URLs.
        Xml.parse("<WISPAccessGatewayParam><AuthenticationPollReply><MessageType>140</MessageType><ResponseCode>201</ResponseCode>"
                + "<Delay>5</Delay><LoginResultsURL>https://portal.wifinet.example/results</LoginResultsURL>"
                + "<LogoffURL>https://portal.wifinet.example/logoff</LogoffURL></AuthenticationPollReply></WISPAccessGatewayParam>", handler);

        assertEquals(201, handler.getResponseCode());
        assertEquals("https://portal.wifinet.example/results", handler.getLoginResults());
        assertEquals("https://portal.wifinet.example/logoff", handler.getLogoffURL());
    }

    @Test
    public void noBodyOrAPlainHttpLoginURLGivesNoWisprData() {
        // A null body gives no XML, and a login-URL comment carrying a plain http address gives no
        // URL.
        assertNull(WISPrFetcher.getWISPrXML(null));
        assertNull(WISPrFetcher.getSFRWISPrURL("<!-- SFRLoginURL_JIL=http://portal.wifinet.example/login?res=notyet -->"));
    }
}
