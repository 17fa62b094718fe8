/*
 * Stand-in for the Mintegral SDK instance, as far as AdNetworkSetting sets it (COPPA and consent)
 * and the workers init it: init answers on the main looper, failing for a blank app id or key.
 */
package com.mbridge.msdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {
    Boolean coppa;
    Integer consent;

    public void setCoppaStatus(Context context, boolean value) {
        coppa = value;
    }

    public void setConsentStatus(Context context, int value) {
        consent = value;
    }

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> config, Context context, SDKInitStatusListener listener) {
        boolean ok = config != null && !isBlank(config.get("appId")) && !isBlank(config.get("appKey"));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) listener.onInitSuccess();
            else listener.onInitFail("app id or app key is empty");
        });
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
