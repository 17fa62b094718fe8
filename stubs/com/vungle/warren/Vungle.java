/*
 * Stand-in for the Vungle SDK's privacy settings: COPPA status and consent.
 */
package com.vungle.warren;

public class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    static Boolean coppa;
    static Consent consent;
    static String consentMessageVersion;

    public static void updateUserCoppaStatus(boolean value) {
        coppa = value;
    }

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consent = status;
        consentMessageVersion = messageVersion;
    }
}
