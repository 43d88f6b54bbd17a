package com.torsarix.connectivity.android.httprequest;

import java.util.Map;

/**
 * Builds an {@link AppUrlConnection}: no retries, no timeouts, no caches, and GET unless a body is
 * set (then POST).
 */
public class AppUrlConnectionBuilder {

    private final String url;
    private int maxRetries;
    private String body;
    private Map<String, String> requestProperties;

    public AppUrlConnectionBuilder(String url) {
        this.url = url;
    }

    public AppUrlConnectionBuilder setRequestProperties(Map<String, String> requestProperties) {
        this.requestProperties = requestProperties;
        return this;
    }

    public AppUrlConnectionBuilder setBody(String body) {
        this.body = body;
        return this;
    }

    public AppUrlConnectionBuilder setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public AppUrlConnection create() {
        return new AppUrlConnection(url, maxRetries, 0, 0, false, null, body, requestProperties);
    }
}
