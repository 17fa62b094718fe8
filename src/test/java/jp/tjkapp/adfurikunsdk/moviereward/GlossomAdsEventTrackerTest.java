package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServerStandIn;
import adserver.AdServerStandIn.Post;

@RunWith(RobolectricTestRunner.class)
public class GlossomAdsEventTrackerTest {
    private static final GlossomAdsEventTracker tracker = GlossomAdsEventTracker.INSTANCE;

    @Test
    public void sendsAnEventWithItsPlaceholdersReplaced() throws Exception {
        String base = AdTestSupport.startServer("adserver");
        tracker.sendEvent(base + "events/e?os=__OS__&t=__SDK_TIME__", new JSONObject("{\"id\":\"e1\",\"event\":{}}"));

        Post post = AdTestSupport.awaitPosts(base, 1).get(0);
        assertEquals("/events/e", post.path);
        assertTrue(post.query, post.query.matches("os=Android&t=\\d+"));
        JSONObject event = new JSONObject(post.body).getJSONObject("event");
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
        tracker.setRetrySleepTime(1);
        tracker.sendEvent(base + "events/r", new JSONObject("{\"id\":\"r1\",\"event\":{}}"));

        // the first try and the first retry (at once) fail; the next waits 1 s
        AdTestSupport.awaitPosts(base, 2);
        assertEquals("retry 1 500", reports.get(0));
        File queueFile = new File(GlossomAdsFileBasedQueue.getInstance("event", null, null).getFilePath());
        Files.copy(queueFile.toPath(), new File(RuntimeEnvironment.getApplication().getCacheDir(), "event_copy.q").toPath());
        GlossomAdsFileBasedQueue restored = GlossomAdsFileBasedQueue.getInstance("event_copy", RuntimeEnvironment.getApplication(), tracker.getEventHandler());
        AdTestSupport.await(() -> restored.size() == 1);
        assertTrue(restored.peek().getString("pramString").contains("\"r1\""));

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
        tracker.addDiscardedEvent("{\"id\":\"d1\",\"sdk_time_ms\":1000,\"application_log\":[{\"a\":1}]}");
        tracker.sendDiscardedEvent(getInfo);

        Post post = AdTestSupport.awaitPosts(base, 1).get(0);
        assertEquals("/events/log", post.path);
        JSONObject body = new JSONObject(post.body);
        assertEquals("d1", body.getString("id"));
        assertEquals(1000, body.getLong("sdk_time_ms"));
        assertEquals(1, body.getJSONArray("application_log").getJSONObject(0).getInt("a"));
    }
}
