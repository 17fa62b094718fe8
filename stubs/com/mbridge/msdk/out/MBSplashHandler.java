/*
 * Stand-in for Mintegral's splash ad: preLoad answers on the main looper (a blank placement or
 * unit id fails); show puts the splash and the logo into the container, reports it shown, counts
 * down five seconds (one tick a second) and then dismisses it.
 */
package com.mbridge.msdk.out;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * Loads nothing and shows an empty View, ignores the orientation and the logo size, and always
 * reports request type 1. Shown splashes tick from 4000 down to 0 milliseconds, then dismiss, and
 * onAdClicked and the zoom-out callbacks are never called.
 */
public class MBSplashHandler {
    public static final int DISMISS_TYPE_COUNTDOWN = 2;
    private static final long SHOW_MS = 5000;
    private static final long TICK_MS = 1000;

    private final MBridgeIds ids;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private View logoView;
    private boolean ready;

    public MBSplashHandler(String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setOrientation(int orientation) {}

    public void setSplashLoadListener(MBSplashLoadListener listener) {
        loadListener = listener;
    }

    public void setSplashShowListener(MBSplashShowListener listener) {
        showListener = listener;
    }

    public void setLogoView(View view, int width, int height) {
        logoView = view;
    }

    public void preLoad() {
        boolean ok = !isBlank(ids.getPlacementId()) && !isBlank(ids.getUnitId());
        handler.post(() -> {
            ready = ok;
            if (loadListener == null) return;
            if (ok) loadListener.onLoadSuccessed(ids, 1);
            else loadListener.onLoadFailed(ids, "placement id or unit id is empty", -1);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(ViewGroup container) {
        if (!ready || container == null) {
            handler.post(() -> {
                if (showListener != null) showListener.onShowFailed(ids, "not ready");
            });
            return;
        }
        ready = false;
        View splash = new View(container.getContext());
        container.addView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (logoView != null && logoView.getParent() == null) container.addView(logoView);
        handler.post(() -> {
            if (showListener != null) showListener.onShowSuccessed(ids);
        });
        for (long left = SHOW_MS - TICK_MS; left >= 0; left -= TICK_MS) {
            final long remaining = left;
            handler.postDelayed(() -> {
                if (showListener == null) return;
                showListener.onAdTick(ids, remaining);
                if (remaining == 0) {
                    container.removeView(splash);
                    showListener.onDismiss(ids, DISMISS_TYPE_COUNTDOWN);
                }
            }, SHOW_MS - left);
        }
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        loadListener = null;
        showListener = null;
        logoView = null;
        ready = false;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
