package com.norroto.antivirus.booster.cleaner.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Display names of the network types that NetworkUtil.getNetWorkType returns. NONE has no entry,
 * so callers show their "disconnected" text for it.
 */
public class NetworkTypeNames {

    public static final Map<Integer, String> names;

    static {
        Map<Integer, String> map = new HashMap<Integer, String>();
        map.put(NetworkUtil.TYPE_WIFI, "Wi-Fi");
        map.put(NetworkUtil.TYPE_2G, "2G");
        map.put(NetworkUtil.TYPE_3G, "3G");
        map.put(NetworkUtil.TYPE_4G, "4G");
        map.put(NetworkUtil.TYPE_5G, "5G");
        map.put(NetworkUtil.TYPE_ETHERNET, "Ethernet");
        map.put(NetworkUtil.TYPE_MOBILE, "Mobile");
        names = Collections.unmodifiableMap(map);
    }
}
