/*
 * STAND-IN for the managed-network rules host: GET /networks/timestamp answers the rules' version (a
 * decimal long) and GET /networks/managed_networks_info.xml the rules XML. This version also manages
 * the partner networks (Partner...), which the app's built-in rules leave out.
 */
package standin;

class ManagedNetworkRules {

    static final long VERSION = 1700000000L;

    static final String RULES = "<networksInfo><managedNetworks>"
            + network("FON", "(?i).*FON.*") + network("PARTNER", "Partner.*")
            + "</managedNetworks><authenticationUsernames><authenticationUsername><prefix>FON_ROAM/</prefix>"
            + "<authenticationUsernameRules>" + rule("SSID", "Partner.*") + "</authenticationUsernameRules>"
            + "</authenticationUsername></authenticationUsernames></networksInfo>";

    static void register(StandInServer server) {
        server.on("/networks/timestamp", exchange -> StandInServer.send(exchange, 200, "text/plain", String.valueOf(VERSION)));
        server.on("/networks/managed_networks_info.xml", exchange -> StandInServer.send(exchange, 200, "text/xml", RULES));
    }

    private static String network(String type, String ssid) {
        return "<managedNetwork><type>" + type + "</type><associationRules>" + rule("SSID", ssid) + "</associationRules>"
                + "<authenticationRules>" + rule("DOMAIN", "https://[^/]*\\.wifinet\\.example(:\\d+)?/.*") + "</authenticationRules></managedNetwork>";
    }

    private static String rule(String type, String value) {
        return "<managedNetworkRule><type>" + type + "</type><value>" + value + "</value></managedNetworkRule>";
    }
}
