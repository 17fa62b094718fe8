package com.jalvonia.figureskatinganimals2;

import com.jalvonia.util.GameCalls;

import jp.tjkapp.adfurikun.banner.cocos2dx.AdfurikunBannerActivityBridge;
import jp.tjkapp.adfurikun.interstitial.cocos2dx.AdfurikunInterstitialActivityBridge;
import jp.tjkapp.adfurikunsdk.moviereward.AdTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric with the ad server stand-in serving src/test/resources/mediation,
 * makes the calls the native game makes at its start, and prints what reached the native game.
 * Run it with: mvn -q test -Dtest=AppRun (plain test runs leave it out)
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        String server = AdTestSupport.startServer("mediation");
        GameCalls calls = GameCalls.start();

        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        System.out.println("AppActivity created and resumed: " + activity.isResumed()
                + ", task root " + activity.isTaskRoot() + ", ad settings from " + server);

        AppActivity.setupInAppPurchase();
        AdfurikunInterstitialActivityBridge.prepareAd("ADCOLONY");
        AdfurikunBannerActivityBridge.loadBanner("ADCOLONY", 0, 0, 320, 50);
        AppActivity.requestPurchase("com.jalvonia.fsa2_01");
        // until the interstitial and the banner have answered
        AdTestSupport.await(() -> calls.lines().stream().filter(l -> l.contains(".onPrepare") || l.contains(".onBannerLoad")).count() >= 2);
        System.out.println("Reached the native game:");
        calls.lines().forEach(line -> System.out.println("  " + line));
        controller.pause().stop().destroy();
    }
}
