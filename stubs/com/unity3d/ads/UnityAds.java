/*
 * Stand-in for the Unity Ads SDK's debug mode switch.
 */
package com.unity3d.ads;

public class UnityAds {
    static boolean debugMode;

    public static void setDebugMode(boolean value) {
        debugMode = value;
    }
}
