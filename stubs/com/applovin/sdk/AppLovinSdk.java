/*
 * Stand-in for the AppLovin SDK instance, as far as AdNetworkSetting reaches it: its settings.
 */
package com.applovin.sdk;

public class AppLovinSdk {
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    public AppLovinSdkSettings getSettings() {
        return settings;
    }
}
