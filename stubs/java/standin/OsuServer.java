/*
 * STAND-IN for the HS2.0 online sign-up (OSU) server and its SOAP SPP exchange. POST /osu/spp:
 * sppPostDevData "Subscription provisioning" opens a session and sends the device to the
 * registration page (/osu/reg?session=S); there the device posts the user's RegistrationProtocol,
 * checked against the user store (StatusCode 0 when right). sppPostDevData "User input completed"
 * in that session answers "Provisioning complete, request sppUpdateResponse" with an addMO holding
 * the PerProviderSubscription MO: the subscriber's user name and password (EAP-TTLS, MS-CHAP-V2)
 * for the SSIDs below. sppUpdateResponse closes the session with sppExchangeComplete.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * spp picks its reply from the sessionID and requestReason attributes, which it finds by regex. A
 * session's entry in mSessions holds an empty name from provisioning until registration accepts a
 * right login, and a later sppUpdateResponse removes it. Session ids are S plus an instance
 * counter, so each new OsuServer starts again at S1.
 */
class OsuServer {

    static final String[] SSIDS = {"FON_HS20", "FON_HS20_5G"};

    private static final String SPP = "http://www.wi-fi.org/specifications/hotspot2dot0/v1.0/spp";

    private final StandInServer mServer;
    private final AtomicInteger mSessionCount = new AtomicInteger();
    /** Session id -> the name of the user registered in it ("" until then). */
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();

    private OsuServer(StandInServer server) {
        mServer = server;
    }

    static void register(StandInServer server) {
        OsuServer osu = new OsuServer(server);
        server.on("/osu/spp", osu::spp);
        server.on("/osu/reg", osu::registration);
    }

    private static String attribute(String xml, String name) {
        Matcher m = Pattern.compile("[\\s:]" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void spp(HttpExchange exchange) throws IOException {
        String request = StandInServer.body(exchange);
        String session = attribute(request, "sessionID");
        String reason = attribute(request, "requestReason");
        String reply;
        if (request.contains("sppUpdateResponse") && session != null && mSessions.remove(session) != null) {
            reply = "<spp:sppExchangeComplete spp:sppVersion=\"1.0\" spp:sppStatus=\"Exchange complete, release TLS connection\" spp:sessionID=\""
                    + session + "\"/>";
        } else if ("Subscription provisioning".equals(reason) && session == null) {
            session = "S" + mSessionCount.incrementAndGet();
            mSessions.put(session, "");
            reply = response(session, "OK", "<spp:exec><spp:launchBrowserToURI>" + mServer.url() + "/osu/reg?session=" + session
                    + "</spp:launchBrowserToURI></spp:exec>");
        } else if ("User input completed".equals(reason) && session != null && mServer.accounts.get(mSessions.getOrDefault(session, "")) != null) {
            Accounts.Account account = mServer.accounts.get(mSessions.get(session));
            reply = response(session, "Provisioning complete, request sppUpdateResponse",
                    "<spp:addMO spp:managementTreeURI=\"./Wi-Fi/wifinet.example/PerProviderSubscription\" spp:moURN=\"urn:wfa:mo:hotspot2dot0-perprovidersubscription:1.0\">"
                    + escape(subscription(account)) + "</spp:addMO>");
        } else {
            reply = response(session == null ? "" : session, "Error occurred", "<spp:sppError errorCode=\"Permission denied\"/>");
        }
        StandInServer.send(exchange, 200, "application/soap+xml", "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:spp=\""
                + SPP + "\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>");
    }

    private static String response(String session, String status, String content) {
        return "<spp:sppPostDevDataResponse spp:sppVersion=\"1.0\" spp:sppStatus=\"" + status + "\" spp:sessionID=\"" + session + "\">"
                + content + "</spp:sppPostDevDataResponse>";
    }

    private void registration(HttpExchange exchange) throws IOException {
        String session = StandInServer.params(exchange.getRequestURI().getRawQuery()).get("session");
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 200, "text/html", "<html><body>Sign up for HS2.0 access.</body></html>");
            return;
        }
        String request = StandInServer.body(exchange);
        String name = element(request, "Username");
        Accounts.Account account = name == null ? null : mServer.accounts.get(name);
        boolean registered = session != null && mSessions.containsKey(session) && account != null
                && account.password.equals(element(request, "Password"));
        if (registered) {
            mSessions.put(session, name);
        }
        StandInServer.send(exchange, 200, "text/xml", "<RegistrationProtocol xmlns=\"http://www.wi-fi.org/specifications/hotspot2dot0/v1.0/rep\">"
                + "<StatusCode>" + (registered ? 0 : 1) + "</StatusCode></RegistrationProtocol>");
    }

    /** The PerProviderSubscription MO, without whitespace: the device reads it by child position. */
    private static String subscription(Accounts.Account account) {
        StringBuilder networks = new StringBuilder();
        for (int i = 0; i < SSIDS.length; i++) {
            networks.append(node("n" + (i + 1), node("SSID", value(SSIDS[i]))));
        }
        // AAAServerTrustRoot stays empty here, while the Hotspot 2.0 PerProviderSubscription MO
        // carries a certificate URL and its SHA-256 fingerprint under this node.
        String instance = node("Credential1",
                node("CredentialPriority", value("1"))
                + node("AAAServerTrustRoot", "")
                + node("SubscriptionUpdate", node("UpdateMethod", value("SPP-ClientInitiated")))
                + node("HomeSP", node("NetworkID", networks.toString()) + node("FQDN", value("wifinet.example")))
                + node("Credential", node("Realm", value("wifinet.example"))
                        + node("UsernamePassword", node("Username", value(account.name)) + node("Password", value(account.password))
                                + node("EAPMethod", node("EAPType", value("21")) + node("InnerMethod", value("MS-CHAP-V2"))))));
        return "<MgmtTree><VerDTD>1.2</VerDTD>"
                + "<Node><NodeName>PerProviderSubscription</NodeName><RTProperties><Type><DDFName>urn:wfa:mo:hotspot2dot0-perprovidersubscription:1.0</DDFName></Type></RTProperties>"
                + node("UpdateIdentifier", value("1")) + node("Policy", "") + instance + "</Node></MgmtTree>";
    }

    private static String node(String name, String content) {
        return "<Node><NodeName>" + name + "</NodeName>" + content + "</Node>";
    }

    private static String value(String value) {
        return "<Value>" + escape(value) + "</Value>";
    }
}
