/*
 * Robolectric tests of AppActivity as the game host: window and audio setup, the back-key dialog,
 * in-app purchases against a static BillingClient catalogue, LINE and Twitter sharing, and the
 * Adfurikun interstitial, banner and rectangle bridges. Each test starts the mediation ad server
 * through AdTestSupport and a GameCalls recorder, then builds a live activity. Results reach the
 * game as recorded call lines, and calls.await waits for them; for the same line, its number goes
 * from 1 to 2 after a repeat, so it counts occurrences. Bridge calls go through game, which runs
 * them on the GL thread before draining the UI thread.
 */
package com.jalvonia.figureskatinganimals2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.jalvonia.util.GameCalls;

import jp.tjkapp.adfurikun.banner.cocos2dx.AdfurikunBannerActivityBridge;
import jp.tjkapp.adfurikun.interstitial.cocos2dx.AdfurikunInterstitialActivityBridge;
import jp.tjkapp.adfurikun.rectangle.cocos2dx.AdfurikunRectangleActivityBridge;
import jp.tjkapp.adfurikunsdk.moviereward.AdTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * The four product ids the purchase tests put into the catalogue and expect back in
     * AddProductInfo lines.
     */
    private static final String[] PRODUCTS = {"com.jalvonia.fsa2_01", "com.jalvonia.fsa2_02",
            "com.jalvonia.fsa2_03", "com.jalvonia.fsa2_04"};

    private GameCalls calls;
    /**
     * Both controller and activity are replaced by recreate, so a test must read them again after
     * recreating.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    /**
     * The server and recorder are started before the activity is built, so calls made while it is
     * created can reach them.
     */
    @Before
    public void setUp() throws Exception {
        AdTestSupport.startServer("mediation");
        calls = GameCalls.start();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The catalogue is static, so it is cleared to keep one test's products out of the next.
     */
    @After
    public void tearDown() {
        BillingClient.setCatalogue(new ArrayList<>());
    }

    /**
     * Runs the tasks due on the main looper; work posted there does not run in these tests until
     * this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the call on the game thread, as the game does, then runs what it posted to the UI thread. */
    private void game(Runnable call) throws Exception {
        // The FutureTask lets the test block in get until the GL thread has run the call; if the
        // call threw, get rethrows it wrapped in an ExecutionException.
        FutureTask<Void> task = new FutureTask<>(call, null);
        activity.runOnGLThread(task);
        task.get();
        idle();
    }

    @Test
    public void startsAsTheGameHost() {
        // FLAG_KEEP_SCREEN_ON is one bit of flags, so it is masked rather than compared.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        // All four bridge fields are expected to be set once setup has run the lifecycle.
        assertNotNull(activity.mAdfurikunRewardBridge);
        assertNotNull(activity.mAdfurikunInterstitialBridge);
        assertNotNull(activity.mAdfurikunBannerActivityBridge);
        assertNotNull(activity.mAdfurikunRectangleActivityBridge);
        // Runs a further pause, resume and full teardown, expecting none of them to throw.
        controller.pause().resume().pause().stop().destroy();
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        // Only ACTION_DOWN is dispatched; the dialog is expected without a matching ACTION_UP.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.finish_dialog_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.finish_dialog_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.finish_dialog_button_yes),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button is expected to dismiss the dialog and leave the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void inAppPurchase() throws Exception {
        List<ProductDetails> catalogue = new ArrayList<>();
        for (String id : PRODUCTS) {
            // Each product gets title "T" + id, description "D" + id and one fixed price, so the
            // expected line can be rebuilt from the id alone.
            catalogue.add(new ProductDetails(id, "inapp", "T" + id, "D" + id, "¥120"));
        }
        BillingClient.setCatalogue(catalogue);
        AppActivity.setupInAppPurchase();
        idle();
        for (String id : PRODUCTS) {
            // The expected line orders the values as id, price, title, description, not in
            // constructor order.
            assertTrue(calls.lines().contains("AppActivity.AddProductInfo(" + id + ", ¥120, T" + id + ", D" + id + ")"));
        }

        // The primed OK gives status 0 for PRODUCTS[1]; PRODUCTS[2], requested with nothing
        // primed, is expected to report 2.
        BillingClient.setNextPurchaseResponse(BillingClient.OK);
        AppActivity.requestPurchase(PRODUCTS[1]);
        idle();
        calls.await("AppActivity.DoPurchaseCallback(0, " + PRODUCTS[1] + ")", 1);

        AppActivity.requestPurchase(PRODUCTS[2]);
        idle();
        calls.await("AppActivity.DoPurchaseCallback(2, " + PRODUCTS[2] + ")", 1);

        // An id that is not in the catalogue reports status 1, and the test awaits it without
        // idling the looper first.
        AppActivity.requestPurchase("com.jalvonia.unknown");
        calls.await("AppActivity.DoPurchaseCallback(1, com.jalvonia.unknown)", 1);
    }

    @Test
    public void lineAndTwitter() {
        // With no LINE app resolvable, postLINEText is expected to show the not-installed dialog.
        SNSUtil.postLINEText("a b");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.line_not_installed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Registers a browser for this exact share URL, and checkActivities makes any start that
        // resolves to no activity throw, so the share intent must match it.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/share?text=x%20%23t"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, info);
        shadowOf(activity.getApplication()).checkActivities(true);
        SNSUtil.postTwitter("x #t", "", 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // The text "x #t" arrives percent-encoded: the space as %20 and # as %23.
        assertEquals("http://twitter.com/share?text=x%20%23t", sent.getDataString());
    }

    @Test
    public void twitterTextOnlyPostIsTypedAsText() {
        // A text-only post with empty second argument and zero third argument is expected to start
        // an intent typed text/plain.
        SNSUtil.postTwitter("x", "", 0);
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void secondInstanceOverTheGameNeitherCrashesNorTakesItsPurchases() throws Exception {
        // A second instance that is not the task root runs its whole lifecycle before any purchase
        // is made, and must not throw.
        ActivityController<AppActivity> second = Robolectric.buildActivity(AppActivity.class);
        shadowOf(second.get()).setIsTaskRoot(false);
        second.setup().pause().resume().pause().stop().destroy();

        BillingClient.setCatalogue(Arrays.asList(new ProductDetails(PRODUCTS[0], "inapp", "T", "D", "¥120")));
        AppActivity.setupInAppPurchase();
        idle();
        AppActivity.requestPurchase(PRODUCTS[0]);
        idle();
        // Unprimed, the purchase reports status 2 as in inAppPurchase, so the callback still
        // reaches the game after the extra instance is gone.
        calls.await("AppActivity.DoPurchaseCallback(2, " + PRODUCTS[0] + ")", 1);
    }

    /**
     * Destroys the current activity and builds a fresh one; bridge state held in static fields,
     * such as bannerContainer, has to be read again afterwards.
     */
    private void recreate() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void interstitialPreparesAndPreparesAgainAfterRecreation() throws Exception {
        // The ad server answers NO_NETWORK with failure code 1 and ADCOLONY with a prepared ad.
        game(() -> AdfurikunInterstitialActivityBridge.prepareAd("NO_NETWORK"));
        calls.await("AdfurikunInterstitialActivityBridge.onPrepareFailure(NO_NETWORK, 1)", 1);
        game(() -> AdfurikunInterstitialActivityBridge.prepareAd("ADCOLONY"));
        calls.await("AdfurikunInterstitialActivityBridge.onPrepareSuccess(ADCOLONY, true)", 1);
        recreate();
        // Recreation alone brings a second success, so the prepared interstitial is loaded again
        // for the new activity.
        calls.await("AdfurikunInterstitialActivityBridge.onPrepareSuccess(ADCOLONY, true)", 2);
    }

    @Test
    public void bannerLoadsInItsShownContainerAndAgainAfterRecreationAndIsDisabled() throws Exception {
        // The first two numbers, 10 and 20, come back as the container's left and top margins.
        game(() -> AdfurikunBannerActivityBridge.loadBanner("ADCOLONY", 10, 20, 320, 50));
        calls.await("AdfurikunBannerActivityBridge.onBannerLoadFinish(ADCOLONY)", 1);
        FrameLayout container = AdfurikunBannerActivityBridge.bannerContainer;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(container.isAttachedToWindow());

        // Hidden before recreation, the banner is still expected to load again for the new
        // activity.
        game(() -> AdfurikunBannerActivityBridge.hideBanner("ADCOLONY"));
        recreate();
        calls.await("AdfurikunBannerActivityBridge.onBannerLoadFinish(ADCOLONY)", 2);
        container = AdfurikunBannerActivityBridge.bannerContainer;
        game(() -> AdfurikunBannerActivityBridge.disableBanner("ADCOLONY"));
        // disableBanner is expected to hide the container and empty it; the second call checks
        // that a repeat does not throw.
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        game(() -> AdfurikunBannerActivityBridge.disableBanner("ADCOLONY"));
        game(() -> AdfurikunBannerActivityBridge.loadBanner("NO_NETWORK", 0, 0, 320, 50));
        calls.await("AdfurikunBannerActivityBridge.onBannerLoadError(NO_NETWORK, 1)", 1);
        // Counts every recorded line with ADCOLONY as first argument, which pins the total number
        // of callbacks the whole sequence makes.
        assertEquals(4, calls.lines().stream().filter(line -> line.contains("(ADCOLONY")).count());
    }

    /**
     * At w360dp and xxhdpi, density 3 gives a decor 1080 px wide, the basis of the frame numbers
     * below.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void rectangleLoadsShowsFollowsItsFramesAndIsRemoved() throws Exception {
        game(() -> AdfurikunRectangleActivityBridge.initializeWithAppID("ADCOLONY"));
        game(() -> AdfurikunRectangleActivityBridge.load("ADCOLONY"));
        calls.await("AdfurikunRectangleActivityBridge.onRectangleLoadFinish(ADCOLONY)", 1);
        View decor = activity.getWindow().getDecorView();
        assertEquals(1080, decor.getWidth());
        FrameLayout frame = AdfurikunRectangleActivityBridge.mFrameLayout;

        // The game space is 640 by 1136, scaled to 1080 px by 1080 / 640 = 1.6875: x 160 becomes
        // 270 px and width 320 becomes 540 px; the top margin is 1136 - 852 = 284 game units
        // scaled by decor height / 1136.
        game(() -> AdfurikunRectangleActivityBridge.setConvertFrame("ADCOLONY", 640, 1136, 160, 852, 320, 240));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(270, params.leftMargin);
        assertEquals((int) (decor.getHeight() * (284f / 1136)), params.topMargin);
        assertEquals(540, frame.getChildAt(0).getLayoutParams().width);

        // With gravity values 1 and 2, the frame is expected at x (640 - 320) / 2 = 160 game
        // units, again 270 px, with its top at height - height * 240 / 1136, so it ends at the
        // screen's bottom.
        game(() -> AdfurikunRectangleActivityBridge.setFrameGravity("ADCOLONY", 640, 1136, 320, 240, 1, 2));
        assertEquals(270, params.leftMargin);
        assertEquals(decor.getHeight() - (int) (decor.getHeight() * (240f / 1136)), params.topMargin);

        // A fit-width frame is expected to sit at the top-left corner, with both margins 0.
        game(() -> AdfurikunRectangleActivityBridge.setFitWidthFrame("ADCOLONY", 1136, 240, 0));
        assertEquals(0, params.leftMargin);
        assertEquals(0, params.topMargin);

        game(() -> AdfurikunRectangleActivityBridge.showAd("ADCOLONY"));
        calls.await("AdfurikunRectangleActivityBridge.onRectanglePlayStart(ADCOLONY)", 1);
        assertEquals(View.VISIBLE, frame.getVisibility());
        // The frame is expected to be its parent's last child, which draws above the views before
        // it.
        assertSame(frame, ((android.view.ViewGroup) frame.getParent()).getChildAt(((android.view.ViewGroup) frame.getParent()).getChildCount() - 1));
        calls.await("AdfurikunRectangleActivityBridge.onRectanglePlayFinish(ADCOLONY, true)", 1);

        // Initialised again, the shown rectangle gives way to the new one.
        game(() -> AdfurikunRectangleActivityBridge.initializeWithAppID("ADCOLONY"));
        game(() -> AdfurikunRectangleActivityBridge.load("ADCOLONY"));
        calls.await("AdfurikunRectangleActivityBridge.onRectangleLoadFinish(ADCOLONY)", 2);
        game(() -> AdfurikunRectangleActivityBridge.setFitWidthFrame("ADCOLONY", 1136, 240, 0));
        // A single child after re-initialising shows that the earlier view was taken out rather
        // than stacked under the new one.
        assertEquals(1, frame.getChildCount());

        game(() -> AdfurikunRectangleActivityBridge.removeAd("ADCOLONY"));
        assertEquals(View.INVISIBLE, frame.getVisibility());
        assertEquals(0, frame.getChildCount());
        // After removeAd, a new load and show are expected to leave the frame hidden within 500 ms
        // and raise no third load finish.
        game(() -> AdfurikunRectangleActivityBridge.load("ADCOLONY"));
        game(() -> AdfurikunRectangleActivityBridge.showAd("ADCOLONY"));
        AdTestSupport.idleFor(500);
        assertEquals(View.INVISIBLE, frame.getVisibility());
        calls.await("AdfurikunRectangleActivityBridge.onRectangleLoadFinish(ADCOLONY)", 2);
    }

    @Test
    public void bannerShowsPausesAndResumesWithTheActivityAndMovesToTheNewOne() throws Exception {
        game(() -> AdfurikunBannerActivityBridge.loadBanner("ADCOLONY", 0, 0, 320, 50));
        calls.await("AdfurikunBannerActivityBridge.onBannerPlayStart(ADCOLONY)", 1);
        FrameLayout container = AdfurikunBannerActivityBridge.bannerContainer;
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());

        // While the activity is paused, 2 s of idle time must bring no play finish; it is expected
        // only after resume.
        controller.pause();
        AdTestSupport.idleFor(2000);
        assertFalse(calls.lines().contains("AdfurikunBannerActivityBridge.onBannerPlayFinish(ADCOLONY, true)"));
        controller.resume();
        calls.await("AdfurikunBannerActivityBridge.onBannerPlayFinish(ADCOLONY, true)", 1);

        recreate();
        calls.await("AdfurikunBannerActivityBridge.onBannerPlayStart(ADCOLONY)", 2);
        // After recreation, the container must belong to the new activity rather than the
        // destroyed one.
        assertSame(activity, AdfurikunBannerActivityBridge.bannerContainer.getContext());
    }

    @Test
    public void rectangleInitialisedWithItsFrameShowsItsAd() throws Exception {
        // The frame is given at initialisation, so no frame call comes before showAd, yet its view
        // is still expected to be added.
        game(() -> AdfurikunRectangleActivityBridge.initializeWithAppID("ADCOLONY", 0, 0, 300, 250));
        game(() -> AdfurikunRectangleActivityBridge.load("ADCOLONY"));
        calls.await("AdfurikunRectangleActivityBridge.onRectangleLoadFinish(ADCOLONY)", 1);
        game(() -> AdfurikunRectangleActivityBridge.showAd("ADCOLONY"));
        assertEquals(1, AdfurikunRectangleActivityBridge.mFrameLayout.getChildCount());
        calls.await("AdfurikunRectangleActivityBridge.onRectanglePlayStart(ADCOLONY)", 1);
    }

    @Test
    public void everyPreparedInterstitialGoesWithTheActivity() throws Exception {
        game(() -> AdfurikunInterstitialActivityBridge.prepareAd("MINTEGRAL"));
        calls.await("AdfurikunInterstitialActivityBridge.onPrepareFailure(MINTEGRAL, 1)", 1);
        // The NO_SETTINGS prepare is not awaited before recreate; the new activity must still take
        // a fresh MINTEGRAL prepare to its second failure.
        game(() -> AdfurikunInterstitialActivityBridge.prepareAd("NO_SETTINGS"));
        recreate();
        game(() -> AdfurikunInterstitialActivityBridge.prepareAd("MINTEGRAL"));
        calls.await("AdfurikunInterstitialActivityBridge.onPrepareFailure(MINTEGRAL, 1)", 2);
    }
}
