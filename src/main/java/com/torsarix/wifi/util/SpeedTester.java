package com.torsarix.wifi.util;

import com.torsarix.cm.lib.core.CoreLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Measures the speed of the connection by timing the download of a file.
 */
public class SpeedTester {

    /** @return the speed in Mbps: the bits of the file over the time from the request to its last byte. */
    public Float calculate(String url) throws IOException {
        long start = System.nanoTime();
        long bytes = 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(CoreLibrary.serverURL(url)).openConnection();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes += n;
            }
        } finally {
            connection.disconnect();
        }
        double seconds = Math.max(System.nanoTime() - start, 1) / 1e9;
        return (float) (bytes * 8 / 1e6 / seconds);
    }

    /** @return the speed's level: 1 under 1 Mbps, 2 under 5, 3 under 20, else 4. */
    public static int getThreshold(float mbps) {
        if (mbps < 1) {
            return 1;
        } else if (mbps < 5) {
            return 2;
        } else if (mbps < 20) {
            return 3;
        }
        return 4;
    }
}
