/*
 * Stand-in for the ironSource SDK's privacy settings: meta data and consent.
 */
package com.ironsource.mediationsdk;

import java.util.HashMap;
import java.util.Map;

public class IronSource {
    static final Map<String, String> metaData = new HashMap<>();
    static Boolean consent;

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setConsent(boolean value) {
        consent = value;
    }
}
