/*
 * Checks the GlossomAdsEventTracker singleton against the local server: placeholder substitution,
 * retries of failed posts, the "event" queue file that keeps unsent events, resending discarded
 * events, and a retry that falls due offline. The tracker works on its event handler. drain posts
 * a latch there, and because a handler runs its messages in order, everything posted earlier has
 * run once the latch opens. failTwice reads the private retryEventRunnable so tests can see
 * whether a retry waits on that handler. Tests that change the tracker's listener or retry sleep
 * time set them back at the end, because the instance is shared.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import adserver.AdServerStandIn;
import adserver.AdServerStandIn.Post;

@RunWith(RobolectricTestRunner.class)
public class GlossomAdsEventTrackerTest {
    private static final GlossomAdsEventTracker tracker = GlossomAdsEventTracker.INSTANCE;

    /** Records "finish <success> <uniqueId>" for each finished event. */
    private static List<String> listen() {
        // The list is copy-on-write because the listener may be called from another thread while
        // the test reads it.
        List<String> reports = new CopyOnWriteArrayList<>();
        tracker.setGlossomAdsEventListener(new GlossomAdsEventTracker.GlossomAdsEventListener() {
            public void onStartEvent(String url, String uniqueId) {
            }

            public void onFinishEvent(String url, boolean isSuccess, String uniqueId) {
                reports.add("finish " + isSuccess + " " + uniqueId);
            }

            public void onRetryEvent(String url, int retryCount, int code, boolean isTimeout, String uniqueId) {
            }
        });
        return reports;
    }

    /** Waits until the tracker thread has run what was posted to it before. */
    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        tracker.getEventHandler().post(done::countDown);
        // The 10 s limit makes a stuck handler fail the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Sends q1, which fails twice (the try and the first retry); then the second retry waits. */
    private static Runnable failTwice(String base) throws Exception {
        java.lang.reflect.Field field = GlossomAdsEventTracker.class.getDeclaredField("retryEventRunnable");
        field.setAccessible(true);
        Runnable retry = (Runnable) field.get(null);
        // Every request now answers 500, but AdServerStandIn still records the posts, so the post
        // count counts the tries.
        AdServerStandIn.setStatus(base, 500);
        tracker.sendEvent(base + "events/q", new JSONObject("{\"id\":\"q1\",\"event\":{}}"), false, "q1", 0, 0L);
        AdTestSupport.awaitPosts(base, 2);
        // Once the retry runnable is queued, the second retry is scheduled but has not run.
        AdTestSupport.await(() -> tracker.getEventHandler().hasCallbacks(retry));
        return retry;
    }

    @Test
    public void sendsAnEventWithItsPlaceholdersReplaced() throws Exception {
        String base = AdTestSupport.startServer("adserver");
        tracker.sendEvent(base + "events/e?os=__OS__&t=__SDK_TIME__", new JSONObject("{\"id\":\"e1\",\"event\":{}}"));

        Post post = AdTestSupport.awaitPosts(base, 1).get(0);
        assertEquals("/events/e", post.path);
        assertTrue(post.query, post.query.matches("os=Android&t=\\d+"));
        JSONObject event = new JSONObject(post.body).getJSONObject("event");
        // The tracker is expected to add status.retry_count, 0 on a first try, and
        // statistics.queuing_event_count to the event.
        assertEquals(0, event.getJSONObject("status").getInt("retry_count"));
        assertTrue(event.getJSONObject("statistics").has("queuing_event_count"));
    }

    @Test
    public void aFailedEventIsRetriedAndKeptInTheQueueFile() throws Exception {
        String base = AdTestSupport.startServer("adserver");
        List<String> reports = new CopyOnWriteArrayList<>();
        tracker.setGlossomAdsEventListener(new GlossomAdsEventTracker.GlossomAdsEventListener() {
            public void onStartEvent(String url, String uniqueId) {
            }

            public void onFinishEvent(String url, boolean isSuccess, String uniqueId) {
                reports.add("finish " + isSuccess);
            }

            public void onRetryEvent(String url, int retryCount, int code, boolean isTimeout, String uniqueId) {
                reports.add("retry " + retryCount + " " + code);
            }
        });
        AdServerStandIn.setStatus(base, 500);
        // A sleep time of 1 brings the delayed retry within the test; 30 is put back at the end.
        tracker.setRetrySleepTime(1);
        tracker.sendEvent(base + "events/r", new JSONObject("{\"id\":\"r1\",\"event\":{}}"));

        // the first try and the first retry (at once) fail; the next waits 1 s
        AdTestSupport.awaitPosts(base, 2);
        assertEquals("retry 1 500", reports.get(0));
        // Null context and handler are passed, relying on the tracker having created the "event"
        // queue already.
        File queueFile = new File(GlossomAdsFileBasedQueue.getInstance("event", null, null).getFilePath());
        // The live queue file is copied and opened under another name, so its content can be read
        // without touching the tracker's queue.
        Files.copy(queueFile.toPath(), new File(RuntimeEnvironment.getApplication().getCacheDir(), "event_copy.q").toPath());
        GlossomAdsFileBasedQueue restored = GlossomAdsFileBasedQueue.getInstance("event_copy", RuntimeEnvironment.getApplication(), tracker.getEventHandler());
        AdTestSupport.await(() -> restored.size() == 1);
        // The saved entry holds the request in its "pramString" field, whose text includes the id
        // r1.
        assertTrue(restored.peek().getString("pramString").contains("\"r1\""));

        // With normal answers again, the retry due after 1 s succeeds and the entry leaves the
        // queue.
        AdServerStandIn.setStatus(base, 0);
        AdTestSupport.await(() -> reports.contains("finish true"));
        assertTrue(GlossomAdsFileBasedQueue.getInstance("event", null, null).isEmpty());
        tracker.setGlossomAdsEventListener(null);
        tracker.setRetrySleepTime(30);
    }

    @Test
    public void anEventWithARetryIntervalGoesThroughTheRetryQueueAndReportsTheResend() throws Exception {
        String base = AdTestSupport.startServer("adserver");
        AdTestSupport.fetch("APP1");
        AdServerStandIn.setStatus(base, 500);
        // Only the first post fails. Once the server is normal, the test expects a resend carrying
        // status.failed_time, then a third post whose ext.information_type is "resend_event".
        tracker.sendEvent(base + "events/q", new JSONObject("{\"id\":\"q1\",\"event\":{}}"), false, null, 0, 300L);
        AdTestSupport.awaitPosts(base, 1);
        AdServerStandIn.setStatus(base, 0);

        List<Post> posts = AdTestSupport.awaitPosts(base, 3);
        JSONObject resent = new JSONObject(posts.get(1).body).getJSONObject("event");
        assertTrue(resent.getJSONObject("status").getLong("failed_time") > 0);
        JSONObject info = new JSONObject(posts.get(2).body).getJSONObject("event");
        assertEquals("resend_event", info.getJSONObject("ext").getString("information_type"));
    }

    @Test
    public void discardedEventsAreSentAgain() throws Exception {
        String base = AdTestSupport.startServer("adserver");
        GetInfo getInfo = AdTestSupport.fetch("APP1");
        // The discarded event is expected to reach /events/log with its id, sdk_time_ms and
        // application_log unchanged.
        tracker.addDiscardedEvent("{\"id\":\"d1\",\"sdk_time_ms\":1000,\"application_log\":[{\"a\":1}]}");
        tracker.sendDiscardedEvent(getInfo);

        Post post = AdTestSupport.awaitPosts(base, 1).get(0);
        assertEquals("/events/log", post.path);
        JSONObject body = new JSONObject(post.body);
        assertEquals("d1", body.getString("id"));
        assertEquals(1000, body.getLong("sdk_time_ms"));
        assertEquals(1, body.getJSONArray("application_log").getJSONObject(0).getInt("a"));
    }

    @Test
    public void anImmediateSendReportsItsOwnIdAndLeavesTheQueuedEvent() throws Exception {
        String base = AdTestSupport.startServer("adserver");
        List<String> reports = listen();
        // q1 stays queued with its second retry pending, so it cannot finish during this test.
        failTwice(base); // the second retry waits 30 s
        AdServerStandIn.setStatus(base, 0);
        // The immediate send is expected to report only its own id u1 and to leave q1 as the one
        // queued entry.
        tracker.sendEvent(base + "events/i", new JSONObject("{\"id\":\"i1\"}"), true, "u1", 0, 0L);
        AdTestSupport.await(() -> !reports.isEmpty());
        assertEquals("[finish true u1]", reports.toString());
        assertEquals(1, GlossomAdsFileBasedQueue.getInstance("event", null, null).size());
        tracker.setGlossomAdsEventListener(null);
    }

    @Test
    public void aRetryDueWhileOfflineLeavesTheQueueToTheNextEvent() throws Exception {
        String base = AdTestSupport.startServer("adserver");
        // With sleep time 1, the pending second retry of q1 falls due about 1 s later, while the
        // network is off.
        tracker.setRetrySleepTime(1);
        Runnable retry = failTwice(base);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Once the runnable has left the handler it has started; drain then waits for it to end.
        AdTestSupport.await(() -> !tracker.getEventHandler().hasCallbacks(retry));
        drain(); // the retry has run

        shadowOf(cm).setActiveNetworkInfo(online);
        AdServerStandIn.setStatus(base, 0);
        tracker.sendEvent(base + "events/e", new JSONObject("{\"id\":\"e1\",\"event\":{}}"));
        drain();
        AdTestSupport.idleFor(3000); // q1, sent again within 3 s of its last try, is held back 3 s
        List<Post> posts = AdTestSupport.awaitPosts(base, 4);
        // Posts 0 and 1 are q1's failed try and first retry. The test expects no post from the
        // offline retry, so q1 comes back as post 2, ahead of e1.
        assertEquals("/events/q", posts.get(2).path);
        assertEquals("/events/e", posts.get(3).path);
        tracker.setRetrySleepTime(30);
    }

    @Test
    public void anEntryAddedBeforeTheSavedQueueIsLoadedKeepsTheSavedOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "saved.q");
        Files.write(file.toPath(), "{\"n\":1}#ADFURIKUN_EVENT_QUEUE".getBytes());
        // The queue's handler is on the main looper, so loading saved.q does not run until the
        // looper is idled, which happens after the add.
        GlossomAdsFileBasedQueue queue = GlossomAdsFileBasedQueue.getInstance("saved", app, new Handler(Looper.getMainLooper()));
        queue.add(new JSONObject("{\"n\":2}"));
        shadowOf(Looper.getMainLooper()).idle(); // the posted load
        // The saved entry n:1 is kept and written after n:2, which was added before the load.
        assertEquals("{\"n\":2}#ADFURIKUN_EVENT_QUEUE{\"n\":1}#ADFURIKUN_EVENT_QUEUE", new String(Files.readAllBytes(file.toPath())));
    }
}
