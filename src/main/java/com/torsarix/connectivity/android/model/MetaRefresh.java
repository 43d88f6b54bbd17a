/*
 * Immutable holder for a source string together with a seconds count and a URL taken from it.
 * Nothing here parses or checks these values; the constructor stores them as given.
 */
package com.torsarix.connectivity.android.model;

public class MetaRefresh {
    private final String original;
    private final int parsedContentSeconds;
    private final String parsedContentUrl;
    public MetaRefresh(String original, int parsedContentSeconds,
                String parsedContentUrl) {
        this.original = original;
        this.parsedContentSeconds = parsedContentSeconds;
        this.parsedContentUrl = parsedContentUrl;
    }
    public String getOriginal() {
        return original;
    }
    public int getParsedContentSeconds() {
        return parsedContentSeconds;
    }
    public String getParsedContentUrl() {
        return parsedContentUrl;
    }
}
