/*
 * Checks GlossomAdsDataLoader, which sends one GET or POST and hands a GlossomAdsResponse to its
 * callback. It also checks GlossomAdsFileBasedQueue, which keeps JSON entries in
 * <cacheDir>/<name>.q. The load helper requires load() to accept the request and then waits for
 * one more response than before, so calls can follow one another on the same list.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class GlossomAdsDataLoaderTest {
    private final List<GlossomAdsResponse> responses = new ArrayList<>();

    private void load(String url, GlossomAdsLoader.HttpMethod method, String body) throws InterruptedException {
        int before = responses.size();
        assertTrue(new GlossomAdsDataLoader(responses::add, url, method, body, 15000, 15000, 1).load());
        AdTestSupport.await(() -> responses.size() > before);
    }

    @Test
    public void onlyA200WithItsBodyIsASuccess() throws Exception {
        String base = AdTestSupport.startServer("adserver");
        load(base + "events/x", GlossomAdsLoader.HttpMethod.POST, "{\"a\":1}");
        GlossomAdsResponse ok = responses.get(0);
        assertTrue(ok.isSuccess());
        assertEquals(200, ok.getResponseCode());
        assertEquals("ok", ok.getData());
        // AdServerStandIn records the body it got, un-gzipped if sent compressed, so this checks
        // that the POST body arrives unchanged.
        assertEquals("{\"a\":1}", AdServerStandIn.posts(base).get(0).body);

        // AdServerStandIn answers 404 for a path with no file, which must count as no success.
        load(base + "NOPE.json", GlossomAdsLoader.HttpMethod.GET, null);
        assertFalse(responses.get(1).isSuccess());
        assertEquals(404, responses.get(1).getResponseCode());

        // An empty URL is rejected by load() itself, so no response is awaited.
        assertFalse(new GlossomAdsDataLoader(responses::add, "", GlossomAdsLoader.HttpMethod.GET, 15000, 15000, 0).load());
    }

    @Test
    public void theFileBasedQueueSurvivesANewInstance() throws Exception {
        HandlerThread thread = new HandlerThread("queue");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        GlossomAdsFileBasedQueue queue = GlossomAdsFileBasedQueue.getInstance("q1", RuntimeEnvironment.getApplication(), handler);
        queue.add(new JSONObject("{\"a\":1}"));
        queue.add(new JSONObject("{\"b\":2}"));
        // Each entry is written as its JSON text followed by the separator, in the order added.
        assertEquals("{\"a\":1}#ADFURIKUN_EVENT_QUEUE{\"b\":2}#ADFURIKUN_EVENT_QUEUE",
                new String(Files.readAllBytes(new File(cache, "q1.q").toPath())));

        // another process would find the file under the same name
        Files.copy(new File(cache, "q1.q").toPath(), new File(cache, "q2.q").toPath());
        // Opening a queue under the copied name reloads the file's entries on the handler thread,
        // so the test waits for the size.
        GlossomAdsFileBasedQueue reread = GlossomAdsFileBasedQueue.getInstance("q2", RuntimeEnvironment.getApplication(), handler);
        AdTestSupport.await(() -> reread.size() == 2);
        // poll gives the oldest entry first.
        assertEquals(1, reread.poll().getInt("a"));
        assertEquals(2, reread.poll().getInt("b"));
        thread.quit();
    }
}
