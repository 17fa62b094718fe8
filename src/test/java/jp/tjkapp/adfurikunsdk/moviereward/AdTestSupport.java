package jp.tjkapp.adfurikunsdk.moviereward;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServerStandIn;
import adserver.AdServerStandIn.Post;

/** Starts the ad server stand-in on src/test/resources/adserver and waits on background work. */
final class AdTestSupport {
    private AdTestSupport() {
    }

    /** A new stand-in server; the SDK reads its settings from it. */
    static String startServer() throws Exception {
        String base = AdServerStandIn.start(new File(AdTestSupport.class.getResource("/adserver/APP1.json").toURI()).getParentFile());
        AdfurikunSdk.init(org.robolectric.RuntimeEnvironment.getApplication());
        AdfurikunSdk.setSettingsUrl(base);
        resetTracker();
        return base;
    }

    /**
     * The tracker is an object that outlives each test: it gets a new handler thread and starts
     * from an empty queue.
     */
    private static void resetTracker() throws Exception {
        GlossomAdsEventTracker tracker = GlossomAdsEventTracker.INSTANCE;
        java.lang.reflect.Field handler = GlossomAdsEventTracker.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        handler.set(null, null);
        tracker.clearEventData();
        tracker.setCurrentEvent(null);
        tracker.clear();
    }

    /**
     * Runs the main looper, moving the clock on 50 ms each 10 ms, until the condition holds; fails
     * after about 10 s.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The posts of the server once there are at least count. */
    static List<Post> awaitPosts(String base, int count) throws InterruptedException {
        await(() -> AdServerStandIn.posts(base).size() >= count);
        return AdServerStandIn.posts(base);
    }

    /** A GetInfo holding the settings of APP1 as fetched from the server. */
    static GetInfo fetch(String appId) throws InterruptedException {
        GetInfo getInfo = new GetInfo(appId, null, 27, "session");
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        getInfo.setGetInfoListener(new GetInfo.GetInfoListener() {
            @Override
            public void updateSuccess(AdInfo adInfo) {
                done.set(true);
            }

            @Override
            public void updateFail(int playerError, String appId, Exception e) {
            }
        });
        getInfo.forceUpdate();
        await(done::get);
        return getInfo;
    }
}
