/*
 * Stand-in for a loaded AdColony interstitial (obfuscated names as called): a show opens it,
 * plays it to the end and closes it, each step on the main looper.
 */
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean shown;
    private boolean destroyed;
    private boolean completed;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    /** The zone id. */
    public String B() {
        return zoneId;
    }

    /** Expired: shown or destroyed already. */
    public boolean E() {
        return shown || destroyed;
    }

    /** Shows the ad. */
    public boolean R() {
        if (E()) return false;
        shown = true;
        AdColony.post(() -> listener.onOpened(this));
        AdColony.post(() -> {
            completed = true;
            listener.onClosed(this);
        });
        return true;
    }

    /** Destroys the ad. */
    public boolean u() {
        destroyed = true;
        return true;
    }

    /** Whether the ad played to the end. */
    public boolean r() {
        return completed;
    }
}
