package jp.tjkapp.adfurikunsdk.moviereward;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServerStandIn;

/** Serves src/test/resources/mediation through the ad server stand-in; runs the main looper. */
final class MediationTestSupport {
    private MediationTestSupport() {
    }

    private static String base;

    /** One server for all tests, since the SDK keeps the settings of an appId (and their URLs). */
    static synchronized String startServer() throws Exception {
        if (base == null) {
            File folder = new File(MediationTestSupport.class.getResource("/mediation/ADCOLONY.json").toURI()).getParentFile();
            base = AdServerStandIn.start(folder);
        }
        AdfurikunSdk.init(org.robolectric.RuntimeEnvironment.getApplication());
        AdfurikunSdk.setSettingsUrl(base);
        return base;
    }

    /** Runs the main looper until the list holds the event; fails after 10 s. */
    static void await(List<String> events, String event) throws InterruptedException {
        await(() -> events.contains(event));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Advances the main looper's clock. */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
