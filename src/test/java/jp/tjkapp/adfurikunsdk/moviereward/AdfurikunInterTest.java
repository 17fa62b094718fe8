/*
 * Tests of the interstitial. The ad is built with its listener set, and nothing calls load, yet
 * outcomes are still reported. A null app id is reported as an API_REQUEST_FAILURE. When onDestroy
 * comes straight after construction, nothing is reported even after five seconds of main-looper
 * time.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static jp.tjkapp.adfurikunsdk.moviereward.AdTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdfurikunInterTest {
    private final List<String> events = new ArrayList<>();

    /**
     * Each line begins with the app id as a string, so a null id is written as "null".
     */
    private AdfurikunInter inter(String appId, Activity activity) {
        AdfurikunInter inter = new AdfurikunInter(appId, activity, true);
        inter.setAdfurikunInterListener(new AdfurikunInterListener() {
            public void onPrepareSuccess(boolean success) { events.add(appId + " prepared " + success); }
            public void onPrepareFailure(AdfurikunMovieError e) { events.add(appId + " failed " + e.getErrorType()); }
        });
        return inter;
    }

    @Test
    public void aNullAppIdFailsAndADestroyedInterIsSilent() throws Exception {
        AdTestSupport.startServer("mediation");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A null appId has no settings.
        inter(null, activity);
        await(events, "null failed API_REQUEST_FAILURE");

        // Destroyed before its load ran: nothing is reported.
        inter("ADCOLONY", activity).onDestroy();
        // Five seconds of main-looper time pass, and the list still holds only the null id's
        // failure.
        AdTestSupport.idleFor(5000);
        assertEquals(1, events.size());
    }
}
