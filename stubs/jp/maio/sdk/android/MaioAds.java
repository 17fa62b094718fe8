/*
 * Stand-in for the maio SDK's test mode switch.
 */
package jp.maio.sdk.android;

public class MaioAds {
    static boolean adTestMode;

    public static void setAdTestMode(boolean value) {
        adTestMode = value;
    }
}
