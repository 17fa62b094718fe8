package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import adserver.AdServerStandIn.Post;

@RunWith(RobolectricTestRunner.class)
public class AdfurikunDebugTest {
    /**
     * Collects the live threads named like the debug log sender. Comparing two such sets shows
     * whether a new sender thread started.
     */
    private static Set<Thread> debugThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("AdfurikunDebugLogEventManager")).collect(Collectors.toSet());
    }

    /**
     * Reads the ext object inside the event object of a post's JSON body.
     */
    private static JSONObject ext(Post post) throws Exception {
        return new JSONObject(post.body).getJSONObject("event").getJSONObject("ext");
    }

    @Test
    public void debugLinesAreSentInChunksWhileTheDebugEventIsOn() throws Exception {
        String base = AdTestSupport.startServer("adserver");
        AdfurikunDebugLogEventManager manager = AdfurikunDebugLogEventManager.INSTANCE;
        AdTestSupport.fetch("APP1"); // debug on, chunks of at most 40 bytes, any network
        for (String line : new String[] {"line0-abcd", "line1-abcd", "line2-abcd"}) {
            manager.addDebugLogEvent("APP1", line); // 24 bytes of time before each line
        }
        // Sends what has been added so far. The lines arrive as two posts: line0 alone in the
        // first chunk, and line1 and line2 in the second.
        manager.sendDebugLogEvent();
        List<Post> posts = AdTestSupport.awaitPosts(base, 2);
        assertEquals("/events/debug", posts.get(0).path);
        String first = ext(posts.get(0)).getString("log");
        String second = ext(posts.get(1)).getString("log");
        assertTrue(first.trim().endsWith("line0-abcd") && !first.contains("line1"));
        assertTrue(second.contains("line1-abcd") && second.endsWith("line2-abcd"));

        // The static handler field is read by reflection, so the test can reach the thread its
        // looper runs on.
        Field handler = AdfurikunDebugLogEventManager.class.getDeclaredField("handler");
        handler.setAccessible(true);
        Thread sender = ((Handler) handler.get(null)).getLooper().getThread();
        // Snapshot taken before switching off. After that, no debug thread outside this set may
        // exist.
        Set<Thread> before = debugThreads();
        GetInfo off = new GetInfo("APP2", null, 27, "s");
        // These settings turn the debug event off (valid 0) for APP2.
        off.setAdInfo(AdInfo.parse("{\"events\": {\"debug\": {\"valid\": 0, \"url\": \"" + base + "events/debug\"}}}", null));
        manager.setDebugLogEventInfo(off); // off again: no new sender thread either
        // Waits up to 10 s for the sender to end. It must then be dead.
        sender.join(10000);
        assertFalse(sender.isAlive());
        assertTrue(before.containsAll(debugThreads()));
        // Switched off, this line is not sent, so the only new post is the marker.
        manager.addDebugLogEvent("APP2", "dropped");
        manager.sendDebugLogEvent();
        // A marker sent after it through the same tracker comes right after the two chunks.
        GlossomAdsEventTracker.INSTANCE.sendEvent(base + "events/marker", new JSONObject("{\"id\":\"m\",\"event\":{}}"));
        posts = AdTestSupport.awaitPosts(base, 3);
        assertEquals("/events/marker", posts.get(2).path);
        assertEquals(3, posts.size());
    }

    @Test
    public void debugSwitchesSendSevereErrorsOnceTheSettingsAreKnown() throws Exception {
        String base = AdTestSupport.startServer("adserver");
        // Starts from force-send stopped, whatever the shared utility held before.
        AdfurikunDebugUtility.forceStop();
        HashMap<String, String> info = new HashMap<>();
        info.put("AdMob", "1");
        AdfurikunDebugUtility.setAdNetworkInformationToPlugin("APP1", info);
        info.put("Maio", "x");
        AdfurikunDebugUtility.setAdNetworkInformationToPlugin("APP1", info); // not a number: dropped
        // Without settings, nothing is posted yet.
        AdfurikunDebugUtility.forceSendEvent(); // no settings yet: held back

        // Fetching APP1's settings releases the held events. The force-send notice is posted
        // first, then the network information, both to /events/severe.
        GetInfo getInfo = AdTestSupport.fetch("APP1");
        List<Post> posts = AdTestSupport.awaitPosts(base, 2);
        assertEquals("/events/severe", posts.get(0).path);
        assertEquals("force send event is on.", ext(posts.get(0)).getString("message"));
        assertEquals("adnetwork information is set.", ext(posts.get(1)).getString("message"));
        // Only AdMob is kept, as the number 1. maio's non-numeric value was dropped.
        assertEquals("{\"AdMob\":1}", ext(posts.get(1)).getJSONObject("adnetwork_information").toString());

        // With a mediator holding fetched settings set as the latest, forceSendEvent posts at once
        // as the third post.
        BaseMediatorCommon mediator = new BaseMediatorCommon();
        mediator.setAppId("APP1");
        mediator.setMGetInfo(getInfo);
        AdfurikunEventSender.setMLatestMediator(mediator);
        AdfurikunDebugUtility.forceSendEvent();
        assertEquals("force send event is on.", ext(AdTestSupport.awaitPosts(base, 3).get(2)).getString("message"));
        // Stops force sending and clears the latest mediator, so the next test does not see them.
        AdfurikunDebugUtility.forceStop();
        AdfurikunEventSender.setMLatestMediator(null);
    }

    @Test
    public void networkMonitoringStartsWithoutTheMonitoringLibrary() throws Exception {
        // initialized is a static Boolean, where null means undecided. It is cleared by reflection
        // so this test starts undecided.
        Field initialized = AdfurikunNetworkMonitoringUtil.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, null);
        AdfurikunNetworkMonitoringUtil monitoring = AdfurikunNetworkMonitoringUtil.INSTANCE;
        monitoring.start(RuntimeEnvironment.getApplication(), "A", "k", "s", 0, "", 100);
        // A switch of 0 leaves the flag null.
        assertNull(initialized.get(null)); // switched off: left for a later call
        monitoring.start(RuntimeEnvironment.getApplication(), "A", "k", "s", 1, "3.21.0", 100);
        assertEquals(Boolean.FALSE, initialized.get(null)); // needs a newer SDK than 3.20.0
        // The flag is cleared again, so the next call decides afresh.
        initialized.set(null, null);
        // Switched on with version 3.9.0, start records TRUE.
        monitoring.start(RuntimeEnvironment.getApplication(), "A", "k", "s", 1, "3.9.0", 100);
        assertEquals(Boolean.TRUE, initialized.get(null));
    }
}
