/*
 * Builds Hotspot objects from a position and two string codes, turning each code into an integer
 * through a fixed lookup table built once when the class loads. A code missing from its table
 * becomes 0, so any string, null included, yields a hotspot rather than an error.
 */
package com.torsarix.cm.lib.core.beans;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HotspotFactory {
    private static String TAG = HotspotFactory.class.getName();

    private static final String FON_NETWORK_ID = "Fon:TO";

    private static final String KPN_NETWORK_ID = "FonKPN:NL";

    private static final String RESIDENTIAL_AP = "residential_AP";

    private static final String HOTEL = "hotel";

    private static final String OFFICE = "office";

    private static final String PARK = "park";

    private static final String TRAIN_STATION = "train_station";

    private static final String NO_FON = "noFon";

    /**
     * Maps network strings to the integer passed to setTid; wrapped as unmodifiable so the table
     * cannot change after static setup.
     */
    private static final Map<String, Integer> mNetworkIDMap;

    /**
     * Maps category strings to the integer passed to setBid, built and wrapped the same way.
     */
    private static final Map<String, Integer> mBidMap;

    static {
        Map<String, Integer> networkIDMap = new HashMap<>();
        networkIDMap.put(FON_NETWORK_ID, 4);
        networkIDMap.put(KPN_NETWORK_ID, 18);
        mNetworkIDMap = Collections.unmodifiableMap(networkIDMap);

        Map<String, Integer> bidMap = new HashMap<>();
        bidMap.put(RESIDENTIAL_AP, 1001);
        bidMap.put(HOTEL, 601);
        bidMap.put(OFFICE, 402);
        bidMap.put(PARK, 1101);
        bidMap.put(TRAIN_STATION, 103);
        bidMap.put(NO_FON, 1002);
        mBidMap = Collections.unmodifiableMap(bidMap);
    }

    public static Hotspot createHotspot(String tid, String bid, double latitude, double longitude) {
        Hotspot hotspot = new Hotspot(latitude, longitude);

        // A tid outside the two keys takes the else branch and gets 0; null lands there too, since
        // the backing HashMap returns null for an absent null key.
        if(mNetworkIDMap.get(tid) != null) {
            hotspot.setTid(mNetworkIDMap.get(tid));
        } else {
            hotspot.setTid(0);
        }

        // Same rule for bid: the HOTEL string gives 601, and any unlisted string gives 0.
        if(mBidMap.get(bid) != null) {
            hotspot.setBid(mBidMap.get(bid));
        } else {
            hotspot.setBid(0);
        }

        return hotspot;
    }


}
