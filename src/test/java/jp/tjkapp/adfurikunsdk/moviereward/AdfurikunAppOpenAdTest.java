package jp.tjkapp.adfurikunsdk.moviereward;

import static jp.tjkapp.adfurikunsdk.moviereward.AdTestSupport.await;
import static jp.tjkapp.adfurikunsdk.moviereward.AdTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdfurikunAppOpenAdTest {
    /**
     * Filled on whatever thread the SDK calls back on. The tests read it only after await has seen
     * the entry they wait for.
     */
    private final List<String> events = new ArrayList<>();

    private AdfurikunAppOpenAd ad(String appId, Activity activity) {
        AdfurikunAppOpenAd ad = new AdfurikunAppOpenAd(appId, activity);
        ad.setAdfurikunAppOpenAdListener(new AdfurikunAppOpenAdListener() {
            public void onPrepareSuccess(String id) { events.add(id + " prepared"); }
            public void onPrepareFailure(String id, AdfurikunMovieError e) { events.add(id + " failed " + e.getErrorType()); }
            public void onStartPlaying(AppOpenAdData data) { events.add("start " + data.getAdnetworkKey()); }
            public void onFailedPlaying(AppOpenAdData data, AdfurikunMovieError e) { events.add("play failed"); }
            public void onAdClose(AppOpenAdData data) { events.add("close " + data.getAdnetworkKey()); }
        });
        return ad;
    }

    @Test
    public void mintegralSplashPlaysInItsActivityOnce() throws Exception {
        AdTestSupport.startServer("mediation");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdfurikunAppOpenAd ad = ad("MINTEGRAL", activity);
        // The second load comes while the first is still running. It is turned away with a LOADING
        // failure, which comes before the first load's success.
        ad.load(3000);
        ad.load(3000);
        await(events, "MINTEGRAL prepared");
        assertEquals("MINTEGRAL failed LOADING", events.get(0));

        ad.play(activity);
        // Lets the main looper run so that play has started its activity before the intent is
        // read.
        idleFor(10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdfurikunAppOpenAdActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so the splash activity is built from the
        // captured intent.
        AdfurikunAppOpenAdActivity shown = Robolectric.buildActivity(AdfurikunAppOpenAdActivity.class, intent).setup().get();
        await(events, "start 6120");
        // During play, back is not handled and does not finish the activity. The close comes only
        // once the ad has run for about 5 s.
        assertFalse(shown.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(shown.isFinishing());
        idleFor(5000);
        await(events, "close 6120");
        assertTrue(shown.isFinishing());

        // The settings allow one play a day.
        ad.load(3000);
        await(events, "MINTEGRAL failed PLAYBACK_FREQUENCY_FAILURE");
        // An app id with no ad in the server's settings fails with NO_AD.
        ad("NO_NETWORK", activity).load(3000);
        await(events, "NO_NETWORK failed NO_AD");
    }

    /**
     * Counts live threads with the app-open worker's name.
     */
    private static long appOpenThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("adfurikun_app_open_ads")).count();
    }

    @Test
    public void destroyAfterPlayEndsTheSplashActivityAndTheThread() throws Exception {
        AdTestSupport.startServer("mediation");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The count is taken before this ad exists, so the final check compares against the
        // threads already present.
        long threads = appOpenThreads();
        AdfurikunAppOpenAd ad = ad("MINTEGRAL", activity);
        ad.load(3000);
        await(events, "MINTEGRAL prepared");
        ad.play(activity);
        idleFor(10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // destroy comes after play but before the activity is created. The activity then finishes
        // at once, and the thread count drops back to the baseline.
        ad.destroy();
        AdfurikunAppOpenAdActivity shown = Robolectric.buildActivity(AdfurikunAppOpenAdActivity.class, intent).setup().get();
        assertTrue(shown.isFinishing());
        await(() -> appOpenThreads() == threads);
    }
}
