/*
 * STAND-IN for a hotspot's captive portal with WISPr 1.0 smart-client login. GET /android.txt answers
 * CONNECTED to a client that has logged in, else the portal page with a WISPr Redirect to the login
 * URL. POST /wispr/login (UserName, Password) checks the user store: 50 with a logoff URL; 100 with
 * FON code 902 for an unknown user or a bad password, 901 for a user without credit. GET /wispr/logoff
 * takes the client offline again. Clients are told apart by their address. The URLs it hands out
 * name the portal's public host; the app's server setting points them back here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class CaptivePortal {

    static final String PORTAL = "https://portal.wifinet.example";

    private final Accounts mAccounts;
    private final Set<String> mOnline = Collections.synchronizedSet(new HashSet<String>());

    private CaptivePortal(Accounts accounts) {
        mAccounts = accounts;
    }

    static void register(StandInServer server) {
        CaptivePortal portal = new CaptivePortal(server.accounts);
        server.on("/android.txt", portal::status);
        server.on("/wispr/login", portal::login);
        server.on("/wispr/logoff", portal::logoff);
    }

    private static String client(HttpExchange exchange) {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    private void status(HttpExchange exchange) throws IOException {
        if (mOnline.contains(client(exchange))) {
            StandInServer.send(exchange, 200, "text/plain", "CONNECTED");
            return;
        }
        StandInServer.send(exchange, 200, "text/html", "<html><head><title>Hotspot</title></head><body>Log in to go online.\n<!--"
                + "<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><Redirect>"
                + "<AccessProcedure>1.0</AccessProcedure><LoginURL>" + PORTAL + "/wispr/login?res=smartclient&amp;nasid=standin</LoginURL>"
                + "<MessageType>100</MessageType><ResponseCode>0</ResponseCode></Redirect></WISPAccessGatewayParam>-->\n</body></html>");
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandInServer.params(StandInServer.body(exchange));
        String name = form.get("UserName") == null ? "" : form.get("UserName").replaceFirst("^.*/", "");
        Accounts.Account account = mAccounts.get(name);
        String reply;
        if (account == null || !account.password.equals(form.get("Password"))) {
            reply = "<ResponseCode>100</ResponseCode><FONResponseCode>902</FONResponseCode><ReplyMessage>Invalid credentials</ReplyMessage>";
        } else if (!account.hasCredit()) {
            reply = "<ResponseCode>100</ResponseCode><FONResponseCode>901</FONResponseCode><ReplyMessage>Not enough credit</ReplyMessage>";
        } else {
            mOnline.add(client(exchange));
            reply = "<ResponseCode>50</ResponseCode><FONResponseCode>0</FONResponseCode><ReplyMessage>Welcome</ReplyMessage>"
                    + "<LogoffURL>" + PORTAL + "/wispr/logoff</LogoffURL>";
        }
        StandInServer.send(exchange, 200, "text/html", "<html><body><!--<WISPAccessGatewayParam><AuthenticationReply>"
                + "<MessageType>120</MessageType>" + reply + "</AuthenticationReply></WISPAccessGatewayParam>--></body></html>");
    }

    private void logoff(HttpExchange exchange) throws IOException {
        mOnline.remove(client(exchange));
        StandInServer.send(exchange, 200, "text/html", "<html><body><!--<WISPAccessGatewayParam><LogoffReply>"
                + "<MessageType>130</MessageType><ResponseCode>150</ResponseCode></LogoffReply></WISPAccessGatewayParam>--></body></html>");
    }
}
