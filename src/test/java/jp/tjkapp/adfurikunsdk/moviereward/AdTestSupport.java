package jp.tjkapp.adfurikunsdk.moviereward;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServerStandIn;
import adserver.AdServerStandIn.Post;

/**
 * For the tests of every package: a new ad server stand-in on a folder of src/test/resources, an
 * emptied event tracker, and the one wait on background work.
 */
public final class AdTestSupport {
    private AdTestSupport() {
    }

    /**
     * Starts a new stand-in server on the resources folder (e.g. "mediation") and points the SDK at
     * it. The SDK drops the settings it kept for the folder's app ids and its latest settings and
     * mediator, so they come from this server, and the tracker (an object that outlives each test),
     * once the last test's work on it has ended, gets a new handler thread and empty queues.
     */
    public static String startServer(String folder) throws Exception {
        File dir = new File(AdTestSupport.class.getResource("/" + folder).toURI());
        String base = AdServerStandIn.start(dir);
        AdfurikunSdk.init(org.robolectric.RuntimeEnvironment.getApplication());
        AdfurikunSdk.setSettingsUrl(base);
        for (String name : dir.list()) AdfurikunSdk.removeAppId(name.replace(".json", ""));
        AdfurikunEventSender.setMLatestMediator(null);
        AdfurikunEventSender.setMLatestGetInfo(null);
        GlossomAdsEventTracker tracker = GlossomAdsEventTracker.INSTANCE;
        java.lang.reflect.Field handler = GlossomAdsEventTracker.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        // The last test's requests finish and its tracker thread ends first, so none of its work
        // runs into this test's events.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("glossomAdsLoader")
                && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED)));
        android.os.Handler last = (android.os.Handler) handler.get(null);
        if (last != null) {
            last.getLooper().quitSafely();
            last.getLooper().getThread().join();
        }
        handler.set(null, null);
        tracker.clearEventData();
        tracker.setCurrentEvent(null);
        tracker.clear();
        return base;
    }

    /**
     * Runs the main looper, its clock moving on about as fast as real time, until the condition
     * holds; fails after 10 s.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idleFor(10);
            Thread.sleep(10);
        }
    }

    static void await(List<String> events, String event) throws InterruptedException {
        await(() -> events.contains(event));
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The posts of the server once there are at least count. */
    static List<Post> awaitPosts(String base, int count) throws InterruptedException {
        await(() -> AdServerStandIn.posts(base).size() >= count);
        return AdServerStandIn.posts(base);
    }

    /** A GetInfo holding the settings of the appId as fetched from the server. */
    static GetInfo fetch(String appId) throws InterruptedException {
        GetInfo getInfo = new GetInfo(appId, null, 27, "session");
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        getInfo.setGetInfoListener(new GetInfo.GetInfoListener() {
            @Override
            public void updateSuccess(AdInfo adInfo) {
                done.set(true);
            }

            @Override
            public void updateFail(int statusCode, String appId, Exception e) {
            }
        });
        getInfo.forceUpdate();
        await(done::get);
        return getInfo;
    }
}
