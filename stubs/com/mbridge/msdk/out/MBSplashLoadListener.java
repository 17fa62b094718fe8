/*
 * Stand-in for Mintegral's splash load listener.
 */
package com.mbridge.msdk.out;

public interface MBSplashLoadListener {
    void onLoadSuccessed(MBridgeIds ids, int reqType);

    void onLoadFailed(MBridgeIds ids, String message, int code);

    void isSupportZoomOut(MBridgeIds ids, boolean isSupport);
}
