/*
 * Stand-in for the Mintegral SDK instance, as far as AdNetworkSetting sets it: COPPA and consent.
 */
package com.mbridge.msdk;

import android.content.Context;

public class MBridgeSDK {
    Boolean coppa;
    Integer consent;

    public void setCoppaStatus(Context context, boolean value) {
        coppa = value;
    }

    public void setConsentStatus(Context context, int value) {
        consent = value;
    }
}
