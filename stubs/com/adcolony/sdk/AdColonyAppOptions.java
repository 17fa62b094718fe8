/*
 * Stand-in for the AdColony SDK's app options (obfuscated names as called): privacy frameworks,
 * consent strings, the families-policy flag and test mode.
 */
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    public static final String COPPA = "COPPA";
    public static final String GDPR = "GDPR";

    final Map<String, Boolean> privacyFrameworkRequired = new HashMap<>();
    final Map<String, String> privacyConsentString = new HashMap<>();
    boolean familiesPolicy;
    boolean testMode;

    /** setPrivacyFrameworkRequired */
    public AdColonyAppOptions s(String framework, boolean required) {
        privacyFrameworkRequired.put(framework, required);
        return this;
    }

    /** setPrivacyConsentString */
    public AdColonyAppOptions r(String framework, String consent) {
        privacyConsentString.put(framework, consent);
        return this;
    }

    /** the families-policy (child-directed app) flag */
    public AdColonyAppOptions n(boolean value) {
        familiesPolicy = value;
        return this;
    }

    /** setTestModeEnabled */
    public AdColonyAppOptions t(boolean value) {
        testMode = value;
        return this;
    }
}
