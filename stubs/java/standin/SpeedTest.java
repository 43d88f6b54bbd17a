/*
 * STAND-IN for the speed-test file server: GET /speedtest/<n>MB.bin answers n megabytes (10^6 bytes)
 * of pseudo-random data, for the app to time its download.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SpeedTest {

    private static final Pattern FILE = Pattern.compile("/speedtest/(\\d+)MB\\.bin");

    static void register(StandInServer server) {
        server.on("/speedtest/", SpeedTest::download);
    }

    private static void download(HttpExchange exchange) throws IOException {
        Matcher file = FILE.matcher(exchange.getRequestURI().getPath());
        if (!file.matches()) {
            StandInServer.send(exchange, 404, "text/plain", "no such file");
            return;
        }
        long size = Long.parseLong(file.group(1)) * 1000000;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, size);
        byte[] block = new byte[64 * 1024];
        Random random = new Random(size);
        try (OutputStream out = exchange.getResponseBody()) {
            for (long left = size; left > 0; left -= block.length) {
                random.nextBytes(block);
                out.write(block, 0, (int) Math.min(block.length, left));
            }
        }
    }
}
