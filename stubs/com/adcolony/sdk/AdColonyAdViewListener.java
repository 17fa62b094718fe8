/*
 * Stand-in for AdColony's banner listener.
 */
package com.adcolony.sdk;

public abstract class AdColonyAdViewListener {
    public abstract void onRequestFilled(AdColonyAdView view);

    public void onRequestNotFilled(AdColonyZone zone) {}

    public void onOpened(AdColonyAdView view) {}

    public void onClosed(AdColonyAdView view) {}

    public void onClicked(AdColonyAdView view) {}

    public void onLeftApplication(AdColonyAdView view) {}
}
