/*
 * Stand-in for the AppLovin SDK's privacy settings: age restriction and user consent.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    static Boolean ageRestrictedUser;
    static Boolean hasUserConsent;

    public static void setIsAgeRestrictedUser(boolean value, Context context) {
        ageRestrictedUser = value;
    }

    public static void setHasUserConsent(boolean value, Context context) {
        hasUserConsent = value;
    }
}
