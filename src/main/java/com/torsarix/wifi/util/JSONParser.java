package com.torsarix.wifi.util;

/**
 * Fetches a URL and parses its body as a JSON object, as the library does.
 */
public class JSONParser extends com.torsarix.cm.lib.core.managers.JSONParser {
}
