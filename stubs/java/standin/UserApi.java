/*
 * STAND-IN for the network's user API (SOAP web service), part of StandInServer: creates users
 * (/userManagement), logs them in and hands out session ids (/myUserAuthentication), and reads and updates
 * the logged-in user's profile (/myUserManagement). The users live in the server's Accounts. The app's
 * user-API address is the bare host (no path) that the server setting points here.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class UserApi {

    static final int MAX_NAME_LENGTH = 64;

    private static final String NS = "http://service.ws.eamuser.example/schema/definitions";

    /** Profile lists: item element, then its fields in the order the app reads them. */
    private static final String[][] LISTS = {
            {"accountAttributes", "attribute", "name", "value"},
            {"taxIdentifiers", "taxIdentifier", "taxNumberTypeName", "taxNumber"},
            {"paymentDetails", "paymentDetail", "paymentSystemName", "value", "comments", "isDefault"},
            {"contacts", "contactAssignment", "contactTypeName"}};
    private static final String[] CONTACT = {"contactId", "fullName", "email", "fax", "phone1", "phone2",
            "timeZone", "title", "language"};
    private static final String[] ADDRESS = {"addressLine1", "addressLine2", "addressLine3", "city", "postalCode",
            "countryId"};

    private UserApi() {
    }

    static void register(StandInServer server) {
        Accounts accounts = server.accounts;
        Soap.on(server, "/userManagement", request -> createUser(accounts, request));
        Soap.on(server, "/myUserAuthentication", request -> login(accounts, request));
        Soap.on(server, "/myUserManagement", request -> myUser(accounts, request));
    }

    private static String createUser(Accounts accounts, String request) throws Soap.Fault {
        String name = Soap.text(request, "userName");
        String password = Soap.text(request, "password");
        if (name == null || password == null) {
            throw new Soap.Fault("ns1:Client.INVALID_INPUT.MISSING_CREDENTIAL", "user name and password are required");
        }
        if (name.length() > MAX_NAME_LENGTH) {
            throw new Soap.Fault("ns1:Client.INVALID_INPUT.USER_NAME_LENGTH_TOO_LONG",
                    "user names have at most " + MAX_NAME_LENGTH + " characters");
        }
        Accounts.Account account;
        synchronized (accounts) {
            if (accounts.get(name) != null) {
                throw new Soap.Fault("ns1:Client.CONFLICT.USER_ALREADY_EXISTS", "user " + name + " already exists");
            }
            account = accounts.add(name, password);
        }
        account.profile.put("accountStatus", "ACTIVE");
        account.profile.put("profileName", "default");
        account.profile.put("rsCycleName", "monthly");
        account.profile.put("currency", "EUR");
        update(account, request);
        return "<ns2:CreateUserResponse xmlns:ns2=\"" + NS + "UserManagement\">" + Soap.el("ns2:uuid", account.uuid)
                + "</ns2:CreateUserResponse>";
    }

    private static String login(Accounts accounts, String request) throws Soap.Fault {
        String name = Soap.text(request, "userName");
        Accounts.Account account = name == null ? null : accounts.get(name);
        if (account == null) {
            throw new Soap.Fault("ns1:Client.USER_NOT_FOUND", "no user " + name);
        }
        if (!account.password.equals(Soap.text(request, "password"))) {
            throw new Soap.Fault("ns1:Client.INCORRECT_PASSWORD", "incorrect password");
        }
        return "<ns2:LoginResponse xmlns:ns2=\"" + NS + "MyUserAuthentication\">"
                + Soap.el("ns2:sessionId", accounts.newSession(account)) + "</ns2:LoginResponse>";
    }

    private static String myUser(Accounts accounts, String request) throws Soap.Fault {
        Accounts.Account account = accounts.session(Soap.text(request, "sessionId"));
        if (account == null) {
            throw new Soap.Fault("ns1:Client.INVALID_INPUT.INVALID_SESSION", "not logged in");
        }
        String operation = Soap.operation(request);
        if (operation.equals("GetMyUserRequest")) {
            return "<GetMyUserResponse xmlns=\"" + NS + "MyUserManagement\">" + user(account) + "</GetMyUserResponse>";
        }
        if (!operation.startsWith("UpdateMyUser")) {
            throw new Soap.Fault("ns1:Client.INVALID_INPUT.UNKNOWN_OPERATION", operation);
        }
        String status = Soap.text(request, "newAccountStatus");
        if (status != null) {
            account.profile.put("accountStatus", status);
        }
        update(account, request);
        return "<" + operation.replace("Request", "Response") + " xmlns=\"" + NS + "MyUserManagement\"/>";
    }

    /** Takes the profile values and lists that a create or update request carries. */
    private static void update(Accounts.Account account, String request) {
        for (String name : new String[]{"externalId", "profileName", "rsCycleName", "currency", "acceptCommunication"}) {
            String value = Soap.text(request, name);
            if (value != null) {
                account.profile.put(name, value);
            }
        }
        for (String[] list : LISTS) {
            List<String> items = Soap.all(request, list[1]);
            if (!items.isEmpty()) {
                List<Map<String, String>> values = new ArrayList<>();
                for (String item : items) {
                    Map<String, String> leaves = Soap.leaves(item);
                    if (list[1].equals("contactAssignment") && leaves.get("contactId") == null) {
                        leaves.put("contactId", "C-" + values.size());
                    }
                    values.add(leaves);
                }
                account.lists.put(list[1], values);
            }
        }
    }

    private static String user(Accounts.Account account) {
        Map<String, String> p = account.profile;
        StringBuilder user = new StringBuilder("<user><identifiers>").append(Soap.el("uuid", account.uuid));
        if (p.get("externalId") != null) {
            user.append(Soap.el("externalId", p.get("externalId")));
        }
        user.append("<credentials><credential>").append(Soap.el("credentialType", "USER_NAME"))
                .append(Soap.el("userName", account.name)).append("</credential></credentials></identifiers>")
                .append("<userDetails>").append(Soap.el("accountStatus", p.get("accountStatus")))
                .append("<billingDetails>").append(Soap.el("profileName", p.get("profileName")))
                .append(Soap.el("rsCycleName", p.get("rsCycleName"))).append(Soap.el("currency", p.get("currency")))
                .append("</billingDetails>")
                .append(Soap.el("acceptCommunication", "true".equals(p.get("acceptCommunication"))))
                .append("</userDetails>");
        for (String[] list : LISTS) {
            List<Map<String, String>> items = account.lists.get(list[1]);
            if (items == null) {
                continue;
            }
            user.append('<').append(list[0]).append('>');
            for (Map<String, String> item : items) {
                user.append('<').append(list[1]).append('>');
                fields(user, item, list, 2);
                if (list[1].equals("contactAssignment")) {
                    user.append("<contact>");
                    fields(user, item, CONTACT, 0);
                    user.append("</contact><address>");
                    fields(user, item, ADDRESS, 0);
                    user.append("</address>");
                }
                user.append("</").append(list[1]).append('>');
            }
            user.append("</").append(list[0]).append('>');
        }
        return user.append("</user>").toString();
    }

    private static void fields(StringBuilder out, Map<String, String> item, String[] names, int from) {
        for (int i = from; i < names.length; i++) {
            out.append(Soap.el(names[i], item.get(names[i])));
        }
    }
}
