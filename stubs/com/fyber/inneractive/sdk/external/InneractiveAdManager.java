/*
 * Stand-in for the Fyber (Inneractive) SDK's privacy settings: COPPA audience, child audience and
 * GDPR consent.
 */
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    static boolean appliesToCoppa;
    static boolean isAChild;
    static Boolean gdprConsent;

    public static void currentAudienceAppliesToCoppa() {
        appliesToCoppa = true;
    }

    public static void currentAudienceIsAChild() {
        isAChild = true;
    }

    public static void setGdprConsent(boolean value) {
        gdprConsent = value;
    }

    public static void clearGdprConsentData() {
        gdprConsent = null;
    }
}
