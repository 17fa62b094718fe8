/*
 * Stand-in for the AdColony SDK's entry point: configure, interstitial and banner requests. A
 * request answers on the main looper: filled for a zone id that is not blank once configure has
 * succeeded, otherwise not filled.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    private static Context context;

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId) {
        if (activity == null || isBlank(appId)) return false;
        context = activity.getApplicationContext();
        return true;
    }

    public static String getSDKVersion() {
        return "4.8.0";
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        boolean ok = context != null && !isBlank(zoneId);
        post(() -> {
            if (ok) listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
            else listener.onRequestNotFilled(new AdColonyZone(zoneId));
        });
        return ok;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        boolean ok = context != null && !isBlank(zoneId);
        post(() -> {
            if (ok) listener.onRequestFilled(new AdColonyAdView(context, zoneId, listener, size));
            else listener.onRequestNotFilled(new AdColonyZone(zoneId));
        });
        return ok;
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
