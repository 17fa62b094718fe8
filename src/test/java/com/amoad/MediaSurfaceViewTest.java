/*
 * Robolectric tests of how MediaSurfaceView sizes itself and mutes its player. The measure helper
 * forces an exact 1000 by 1000 spec, so any other measured size comes from the view's own aspect
 * handling.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaSurfaceViewTest {

    private static int[] measure(MediaSurfaceView view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void sizeFitsOrFillsKeepingTheVideosAspect() {
        MediaSurfaceView view = new MediaSurfaceView(RuntimeEnvironment.getApplication());
        assertEquals(1000, measure(view, 1000, 1000)[0]);
        view.setVideoSize(1920, 1080);
        int[] size = measure(view, 1000, 1000);
        assertEquals(1000, size[0]);
        // Fit: 1000 * 1080 / 1920 = 562.5, truncated to 562, so the video is letterboxed inside
        // the square.
        assertEquals(562, size[1]);
        view.cropToFill = true;
        size = measure(view, 1000, 1000);
        // Fill: the height stays 1000 and the width grows to 1000 * 1920 / 1080 = 1777.7,
        // truncated, overflowing the spec.
        assertEquals(1777, size[0]);
        assertEquals(1000, size[1]);
    }

    @Test
    public void muteSilencesAndKeepsTheVolume() {
        MediaSurfaceView view = new MediaSurfaceView(RuntimeEnvironment.getApplication());
        MediaPlayer player = new MediaPlayer();
        view.setMediaPlayer(player);
        view.volume = 0.5f;
        view.setMuted(true);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        view.setMuted(false);
        // Unmuting is expected to restore the stored 0.5 rather than full volume; each channel is
        // checked once.
        assertEquals(0.5f, shadowOf(player).getRightVolume(), 0f);
    }
}
