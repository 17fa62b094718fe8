/*
 * Checks that StopWatch totals only its running spans and that a parcelled copy keeps its running
 * state. Time moves only through ShadowSystemClock.
 */
package net.nend.android.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StopWatchTest {

    @Test
    public void stopWatchAddsUpRunsAndSurvivesParcelling() {
        StopWatch watch = new StopWatch();
        watch.start();
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        watch.stop();
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        // The second stop and the 500 ms while stopped add nothing.
        watch.stop();
        watch.start();
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));

        Parcel parcel = Parcel.obtain();
        watch.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        StopWatch copy = StopWatch.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isRunning());
        copy.stop();
        assertFalse(copy.isRunning());
        // The copy, stopped at the same clock time, gives 3000 + 200 = 3200. The original, still
        // running, is expected to report only its finished 3000.
        assertEquals(3200, copy.getElapsedTime());
        assertEquals(3000, watch.getElapsedTime());
        assertEquals(4, StopWatch.CREATOR.newArray(4).length);
    }
}
