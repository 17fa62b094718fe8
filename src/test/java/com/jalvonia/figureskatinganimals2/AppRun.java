package com.jalvonia.figureskatinganimals2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServerStandIn;

import com.jalvonia.util.GameCalls;

import jp.tjkapp.adfurikun.banner.cocos2dx.AdfurikunBannerActivityBridge;
import jp.tjkapp.adfurikun.interstitial.cocos2dx.AdfurikunInterstitialActivityBridge;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app under Robolectric with the ad server stand-in serving src/test/resources/mediation,
 * makes the calls the native game makes at its start, and prints what reached the native game.
 * Run it with: mvn -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        String server = AdServerStandIn.start(new File(getClass().getResource("/mediation/ADCOLONY.json").toURI()).getParentFile());
        AdfurikunSdk.setSettingsUrl(server);
        GameCalls calls = GameCalls.start();

        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        System.out.println("AppActivity created and resumed: " + activity.isResumed()
                + ", task root " + activity.isTaskRoot() + ", ad settings from " + server);

        AppActivity.setupInAppPurchase();
        AdfurikunInterstitialActivityBridge.prepareAd("ADCOLONY");
        AdfurikunBannerActivityBridge.loadBanner("ADCOLONY", 0, 0, 320, 50);
        AppActivity.requestPurchase("com.jalvonia.fsa2_01");
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        System.out.println("Reached the native game:");
        calls.lines().forEach(line -> System.out.println("  " + line));
        controller.pause().stop().destroy();
    }
}
