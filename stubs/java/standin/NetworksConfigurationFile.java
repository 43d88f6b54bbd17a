/*
 * STAND-IN for the file server of the networks configuration, part of StandInServer: serves the JSON
 * that FonApp.NETWORKS_CONFIGURATION_FILE_URL names (GET /android/networks_configuration.json): a version
 * number and the open networks to save on the device.
 */
package standin;

final class NetworksConfigurationFile {

    static final String PATH = "/android/networks_configuration.json";

    /** The configuration served; newer than the one the app ships with (version 1). */
    static final String JSON = "{\"version\": 2, \"wifi_networks\": [{\"ssid\": \"WiFiNet Free\"}, {\"ssid\": \"WiFiNet Hotel\"}]}";

    private NetworksConfigurationFile() {
    }

    static void register(StandInServer server) {
        server.on(PATH, exchange -> StandInServer.send(exchange, 200, "application/json", JSON));
    }
}
