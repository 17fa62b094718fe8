/*
 * Stand-in for AdColony's zone of a request that was not filled.
 */
package com.adcolony.sdk;

public class AdColonyZone {
    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    /** The zone id. */
    public String l() {
        return zoneId;
    }
}
