package com.torsarix.wifi.util;

import org.json.JSONObject;

/**
 * Gets the JSON object that a URL answers.
 */
public interface JSONGetter {

    /**
     * @return the parsed body, or null when it cannot be fetched or parsed.
     */
    JSONObject getJSONFromURL(String url);
}
