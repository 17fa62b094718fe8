/*
 * Stand-in for the AppLovin SDK settings: the creative debugger and verbose logging switches.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings {
    boolean creativeDebuggerEnabled;
    boolean verboseLogging;

    public void setCreativeDebuggerEnabled(boolean value) {
        creativeDebuggerEnabled = value;
    }

    public void setVerboseLogging(boolean value) {
        verboseLogging = value;
    }
}
