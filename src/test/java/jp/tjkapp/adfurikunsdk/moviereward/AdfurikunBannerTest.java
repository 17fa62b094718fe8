package jp.tjkapp.adfurikunsdk.moviereward;

import static jp.tjkapp.adfurikunsdk.moviereward.AdTestSupport.await;
import static jp.tjkapp.adfurikunsdk.moviereward.AdTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AdfurikunBannerTest {
    /**
     * Each line records one callback. Checks read it by index, so its order is part of what is
     * tested.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Load lines hold the app id, the network key and the ad id, for example "ADCOLONY loaded 6002
     * zone".
     */
    private final AdfurikunBannerLoadListener bannerLoad = new AdfurikunBannerLoadListener() {
        public void onBannerLoadFinish(AdfurikunBannerAdInfo info, String appId) { events.add(appId + " loaded " + info.getAdNetworkKey() + " " + info.getId()); }
        public void onBannerLoadError(AdfurikunMovieError e, String appId) { events.add(appId + " failed " + e.getErrorType()); }
    };
    private final AdfurikunBannerVideoListener bannerVideo = new AdfurikunBannerVideoListener() {
        public void onBannerViewPlayStart(String appId) { events.add("start"); }
        public void onBannerViewPlayFinish(String appId, boolean complete) { events.add("finish " + complete); }
        public void onBannerViewPlayFail(String appId, AdfurikunMovieError e) { events.add("fail " + e.getErrorType()); }
        public void onBannerViewClicked(String appId) { events.add("click"); }
    };

    /**
     * Counts the server posts that went to one event path, such as /events/click.
     */
    private static long posts(String server, String path) {
        return AdServerStandIn.posts(server).stream().filter(p -> p.path.equals(path)).count();
    }

    @Test
    public void bannerLoadsAndPlaysOnceAttached() throws Exception {
        String server = AdTestSupport.startServer("mediation");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The banner loads on construction; load is never called.
        AdfurikunBanner banner = new AdfurikunBanner(activity, "ADCOLONY", 320, 50);
        banner.setAdfurikunBannerLoadListener(bannerLoad);
        banner.setAdfurikunBannerVideoListener(bannerVideo);
        await(events, "ADCOLONY loaded 6002 zone");
        View view = banner.getBannerView();
        // The view's layout params keep the width and height given to the constructor.
        assertEquals(320, view.getLayoutParams().width);
        assertEquals(50, view.getLayoutParams().height);

        // Two seconds pass while the view is detached, and the only event is still the load, so
        // playback waits for attachment.
        idleFor(2000);
        assertEquals(1, events.size());
        // Once attached, play starts within 500 ms and finishes complete within another 1000 ms.
        activity.addContentView(view, view.getLayoutParams());
        idleFor(500);
        assertEquals("start", events.get(1));
        idleFor(1000);
        assertEquals("finish true", events.get(2));
        view.performClick();
        await(events, "click");
        // The impression and the click reach this test's event server (the tracker sends in order).
        await(() -> posts(server, "/events/click") == 1);
        // The click post was awaited first, and only one impression has been sent by then.
        assertEquals(1, posts(server, "/events/impression"));

        // After release the banner no longer hands out a view.
        banner.releaseBannerView();
        assertNull(banner.getBannerView());
    }

    @Test
    public void rectangleLoadsPlaysPausesAndResumes() throws Exception {
        AdTestSupport.startServer("mediation");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdfurikunRectangle rectangle = new AdfurikunRectangle(activity, "ADCOLONY", 300, 250);
        rectangle.setAdfurikunRectangleLoadListener(new AdfurikunRectangleLoadListener() {
            public void onRectangleLoadFinish(AdfurikunRectangleAdInfo info, String appId) { events.add("loaded " + info.getAdNetworkKey()); }
            public void onRectangleLoadError(AdfurikunMovieError e, String appId) { events.add("failed " + e.getErrorType()); }
        });
        rectangle.setAdfurikunRectangleVideoListener(new AdfurikunRectangleVideoListener() {
            public void onRectangleViewPlayStart(String appId) { events.add("start"); }
            public void onRectangleViewPlayFinish(String appId, boolean finish) { events.add("finish " + finish); }
            public void onRectangleViewPlayFail(String appId, AdfurikunMovieError e) { events.add("fail " + e.getErrorType()); }
            public void onRectangleViewClicked(String appId) { events.add("click"); }
        });
        // play before any load fails with PLAYER_ITEM_PLAY_FAILURE. The second load, made while
        // the first is still running, fails with LOADING. The list must then hold exactly these
        // three entries in order.
        rectangle.play();
        rectangle.load();
        rectangle.load();
        await(events, "loaded 6002");
        assertEquals(List.of("fail PLAYER_ITEM_PLAY_FAILURE", "failed LOADING", "loaded 6002"), events);

        // changeAdSize resizes the view's layout params, here to a width of 200.
        rectangle.changeAdSize(200, 160);
        View view = rectangle.getRectangleView();
        assertEquals(200, view.getLayoutParams().width);
        activity.addContentView(view, view.getLayoutParams());
        rectangle.play();
        idleFor(500);
        assertEquals("start", events.get(3));
        // Three seconds pass while paused with no new event. After resume, finish true comes
        // within 1200 ms.
        rectangle.pause();
        idleFor(3000);
        assertEquals(4, events.size());
        rectangle.resume();
        idleFor(1200);
        assertEquals("finish true", events.get(4));

        // After remove, the view is gone, and a click on the detached view adds no event, so the
        // count stays 5.
        rectangle.remove();
        assertNull(rectangle.getRectangleView());
        view.performClick();
        idleFor(100);
        assertEquals(5, events.size());
    }
}
