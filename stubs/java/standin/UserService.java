/*
 * STAND-IN for the network's user SOAP service that the app's LoginServicesManager calls, part of
 * StandInServer (POST /appuser/userService/userService): log in (a session shared with the stand-in APIs),
 * log out, the user's profile, create a user and check credentials, on the server's Accounts. The answers
 * are in the service's namespace and compact, as the app reads them.
 */
package standin;

final class UserService {

    static final String PATH = "/appuser/userService/userService";

    private static final String NS = "http://service.ws.user.api.example/";

    private UserService() {
    }

    static void register(StandInServer server) {
        Accounts accounts = server.accounts;
        Soap.on(server, PATH, request -> answer(accounts, request));
    }

    private static String answer(Accounts accounts, String request) throws Soap.Fault {
        String operation = Soap.operation(request);
        String response = operation.replace("Request", "Response");
        String body;
        if (operation.equals("LoginUserRequest")) {
            Accounts.Account account = accounts.get(String.valueOf(Soap.text(request, "username")));
            if (account == null) {
                body = failure("USER_NOT_FOUND");
            } else if (!account.password.equals(Soap.text(request, "password"))) {
                body = failure("INCORRECT_PASSWORD");
            } else {
                body = el("code", "SUCCESS") + el("sessionToken", accounts.newSession(account));
            }
        } else if (operation.equals("LogoutUserRequest")) {
            body = el("description", accounts.endSession(Soap.text(request, "sessionToken")) ? "SUCCESS" : "INVALID_SESSION");
        } else if (operation.equals("GetUserProfileRequest")) {
            // The stand-in has no routers, so no user shares one: every user is a guest ("Alien").
            body = accounts.session(Soap.text(request, "sessionToken")) == null ? el("code", "USER_NOT_FOUND")
                    : el("code", "SUCCESS") + el("resultObject", "Alien");
        } else if (operation.equals("CreateUserRequest")) {
            String email = String.valueOf(Soap.text(request, "email"));
            synchronized (accounts) {
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    body = el("code", "INVALID_DOMAIN");
                } else if (accounts.get(email) != null) {
                    body = el("code", "USER_ALREADY_EXISTS");
                } else {
                    accounts.add(email, String.valueOf(Soap.text(request, "password")));
                    body = el("code", "SUCCESS");
                }
            }
        } else if (operation.equals("CheckCredentialsRequest")) {
            Accounts.Account account = accounts.get(String.valueOf(Soap.text(request, "user")));
            body = el("code", account == null ? "USER_NOT_FOUND"
                    : account.password.equals(Soap.text(request, "password")) ? "SUCCESS" : "INCORRECT_PASSWORD");
        } else {
            throw new Soap.Fault("ns1:Client.INVALID_INPUT.UNKNOWN_OPERATION", operation);
        }
        return "<ns1:" + response + " xmlns:ns1=\"" + NS + "\">" + body + "</ns1:" + response + ">";
    }

    private static String failure(String description) {
        return el("code", "ERROR") + el("description", description);
    }

    private static String el(String name, String text) {
        return Soap.el("ns1:" + name, text);
    }
}
