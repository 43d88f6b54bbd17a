/*
 * The base library's JSON parser under this package, with no changes.
 */
package com.syvezo.fon;

public class JSONParser extends com.torsarix.wifi.util.JSONParser {
 
}
