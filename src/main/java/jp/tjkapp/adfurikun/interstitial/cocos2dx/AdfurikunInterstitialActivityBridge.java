/*
 * Bridges Adfurikun interstitial ads to a cocos2d-x game. prepareAd builds one AdfurikunInter per
 * ad id on the UI thread, caches it in a static map and records the id as current.
 * ForwardingListener turns each SDK callback into a call on a native method, tagged with that ad
 * id and the network key. All state is static, so every bridge instance shares the activity, the
 * cache and the lifecycle state. pause and resume only change the state, destroy also tears down
 * the cached ads, and a later constructor then prepares the last ad id again.
 */
package jp.tjkapp.adfurikun.interstitial.cocos2dx;

import android.app.Activity;

import java.util.HashMap;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunInter;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunInterListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;
import jp.tjkapp.adfurikunsdk.moviereward.InterData;

/**
 * Class for accessing Adfurikun Interstitial api.
 */
public class AdfurikunInterstitialActivityBridge {
    /**
     * Lifecycle values for state; state starts at 0, which matches none of them until a lifecycle
     * method runs.
     */
    private static int STATE_RESUMED = 1;
    private static int STATE_PAUSED = 2;
    private static int STATE_DESTROYED = 3;
    private static int state;
    /**
     * Activity from the latest constructor call; prepareAd schedules its work on this activity's
     * UI thread and does nothing while it is null.
     */
    private static Activity activity;
    /**
     * Keyed by ad id, so repeated prepareAd calls with the same id reuse one AdfurikunInter and
     * its listener.
     */
    private static HashMap<String, AdfurikunInter> interstitials = new HashMap<>();
    /**
     * Last id given to prepareAd; destroy leaves it set so the next constructor can rebuild that
     * ad.
     */
    private static String currentAdId = null;

    /**
     * Used to forward events to native code.
     */
    private static class ForwardingListener implements AdfurikunInterListener {
        /**
         * Sent with every forwarded event so native code can tell ads apart.
         */
        private String adId;

        public ForwardingListener(String adId) {
            this.adId = adId;
        }

        public void onAdClose(InterData interData) {
            AdfurikunInterstitialActivityBridge.onAdClose(adId, interData.getAdnetworkKey());
        }

        public void onClick(InterData interData) {
            AdfurikunInterstitialActivityBridge.onClick(adId, interData.getAdnetworkKey());
        }

        /**
         * The movie error is dropped; only the ad id and network key reach native code.
         */
        public void onFailedPlaying(InterData interData, AdfurikunMovieError adfurikunMovieError) {
            AdfurikunInterstitialActivityBridge.onFailedPlaying(adId, interData.getAdnetworkKey());
        }

        public void onFinishedPlaying(InterData interData) {
            AdfurikunInterstitialActivityBridge.onFinishedPlaying(adId, interData.getAdnetworkKey());
        }

        public void onStartPlaying(InterData interData) {
            AdfurikunInterstitialActivityBridge.onStartPlaying(adId, interData.getAdnetworkKey());
        }

        public void onStartShowing(InterData interData) {
            /* NO OP */
        }

        public void onPrepareFailure(AdfurikunMovieError adfurikunMovieError) {
            // -1 is sent when the SDK passes a null error, so native code always receives an int
            // code.
            int errorCode = -1;
            if (adfurikunMovieError != null) {
                errorCode = adfurikunMovieError.getErrorCode();
            }

            AdfurikunInterstitialActivityBridge.onPrepareFailure(adId, errorCode);
        }

        public void onPrepareSuccess(boolean success) {
            AdfurikunInterstitialActivityBridge.onPrepareSuccess(adId, success);
        }
    }

    /**
     * Constructor taking the main cocos2dx activity in parameter.
     * If the bridge was destroyed before, the last ad is prepared again.
     * @param activity The main cocos2d-x activity.
     */
    public AdfurikunInterstitialActivityBridge(Activity activity) {
        AdfurikunInterstitialActivityBridge.activity = activity;

        // Re-prepares only after destroy; on a first launch (state 0), or when paused or resumed,
        // preparation is left to the caller. activity was assigned just above, so the new instance
        // uses the new activity.
        if (AdfurikunInterstitialActivityBridge.state == STATE_DESTROYED && AdfurikunInterstitialActivityBridge.currentAdId != null)
            prepareAd(AdfurikunInterstitialActivityBridge.currentAdId);
    }

    /**
     * Prepare a new interstitial ad.
     * @param adId The generated Adfurikun id.
     */
    public static void prepareAd(final String adId) {
        // Activity.runOnUiThread runs the work at once if already on the UI thread, otherwise
        // posts it, so the cache and currentAdId may change only after prepareAd returns.
        runOnMainThread(AdfurikunInterstitialActivityBridge.activity, new Runnable() {
            public void run() {
                if (!AdfurikunInterstitialActivityBridge.interstitials.containsKey(adId)){
                    // A cached instance keeps the activity it was built with; it is rebuilt only
                    // after destroy clears the map.
                    AdfurikunInter movieInterstitial = new AdfurikunInter(adId, AdfurikunInterstitialActivityBridge.activity, true);
                    movieInterstitial.setAdfurikunInterListener(new AdfurikunInterstitialActivityBridge.ForwardingListener(adId));
                    AdfurikunInterstitialActivityBridge.interstitials.put(adId, movieInterstitial);
                }
                // Platform info is set on every prepare, including cache hits.
                AdfurikunSdk.setPlatformInfo("cocos", "1.2.0");
                AdfurikunInterstitialActivityBridge.currentAdId = adId;
            }
        });
    }

    /**
     * With a null activity the runnable is skipped without any error, for example if prepareAd is
     * called before any constructor.
     */
    private static void runOnMainThread(Activity activity, Runnable r) {
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    /**
     * Informs the library of the application being closed, in case any cleanup is required.
     */
    public void destroy() {
        // Every prepared instance is destroyed and removed. currentAdId is kept so the next
        // constructor can prepare it again.
        AdfurikunInterstitialActivityBridge.state = STATE_DESTROYED;

        for (AdfurikunInter interstitial : interstitials.values()) {
            interstitial.onDestroy();
        }
        // Emptying the map makes the next prepareAd for any id build a fresh AdfurikunInter,
        // because the containsKey check then fails.
        interstitials.clear();
    }

    /**
     * Informs the library of the application being paused.
     */
    public void pause() {
        AdfurikunInterstitialActivityBridge.state = STATE_PAUSED;
    }

    /**
     * Informs the library of the application being resumed.
     */
    public void resume() {
        AdfurikunInterstitialActivityBridge.state = STATE_RESUMED;
    }

    /**
     * Implemented in native code; ForwardingListener calls these with the ad id first, and they
     * are the only route from SDK events to the game.
     */
    public static native void onAdClose(String adId, String adnetworkKey);
    public static native void onClick(String adId, String adnetworkKey);
    public static native void onFailedPlaying(String adId, String adnetworkKey);
    public static native void onFinishedPlaying(String adId, String adnetworkKey);
    public static native void onStartPlaying(String adId, String adnetworkKey);
    public static native void onPrepareFailure(String adId, int errorCode);
    public static native void onPrepareSuccess(String adId, boolean isSuccess);
}
