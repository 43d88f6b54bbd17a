package com.torsarix.wifi.util;

import org.json.JSONObject;

/**
 * Gets the JSON through {@link JSONParser}.
 */
public class StandardJSONGetter implements JSONGetter {

    @Override
    public JSONObject getJSONFromURL(String url) {
        return JSONParser.getJSONFromUrl(url);
    }
}
