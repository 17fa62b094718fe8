/*
 * Tests of AdNetworkSetting. One test checks, network by network, which parameter bundles
 * isCheckParams accepts. The other checks how the static AdfurikunMovieOptions privacy switches
 * end up in the AdMob request configuration once setAdMob runs. The second test resets the options
 * to null at its end, so later tests in the same process do not inherit them.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAdNetwork.AdNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdNetworkSettingTest {
    /**
     * Takes key, value pairs in turn. An odd count throws ArrayIndexOutOfBoundsException on
     * keyValues[i + 1].
     */
    private static Bundle bundle(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        return bundle;
    }

    private static boolean check(Bundle bundle, AdNetwork network) {
        return AdNetworkSetting.INSTANCE.isCheckParams(bundle, network);
    }

    @Test
    public void paramsAreCheckedPerNetwork() {
        // A null bundle, a blank value and the literal string "null" all fail. The nend adspot_id
        // must be numeric ("123" passes, "abc" fails). Mintegral needs all four keys, so leaving
        // out unit_id fails. AdMob's ad_unit_id does not satisfy maio.
        assertTrue(check(bundle("ad_unit_id", "u"), AdNetwork.ADMOB));
        assertFalse(check(bundle("ad_unit_id", "null"), AdNetwork.ADMOB));
        assertFalse(check(null, AdNetwork.ADMOB));
        assertTrue(check(bundle("app_id", "a", "zone_id", "z"), AdNetwork.ADCOLONY));
        assertFalse(check(bundle("app_id", "a", "zone_id", " "), AdNetwork.ADCOLONY));
        assertTrue(check(bundle("api_key", "k", "adspot_id", "123"), AdNetwork.NEND));
        assertFalse(check(bundle("api_key", "k", "adspot_id", "abc"), AdNetwork.NEND));
        assertTrue(check(bundle("app_key", "k", "app_id", "a", "placement_id", "p", "unit_id", "u"), AdNetwork.MINTEGRAL));
        assertFalse(check(bundle("app_key", "k", "app_id", "a", "placement_id", "p"), AdNetwork.MINTEGRAL));
        assertFalse(check(bundle("ad_unit_id", "u"), AdNetwork.MAIO));
    }

    @Test
    public void privacyOptionsReachTheAdMobRequestConfiguration() {
        // Child-directed alone tags the request as child-directed and leaves the content rating
        // unspecified.
        AdfurikunMovieOptions.setChildDirected(true);
        AdNetworkSetting.setAdMob();
        RequestConfiguration configuration = MobileAds.getRequestConfiguration();
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, configuration.getTagForChildDirectedTreatment());
        assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_UNSPECIFIED, configuration.getMaxAdContentRating());

        // With child-directed off but the families policy on, the request is still tagged
        // child-directed, and the rating is capped at G.
        AdfurikunMovieOptions.setChildDirected(false);
        AdfurikunMovieOptions.setGoogleFamiliesPolicy(true);
        AdNetworkSetting.setAdMob();
        configuration = MobileAds.getRequestConfiguration();
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, configuration.getTagForChildDirectedTreatment());
        assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_G, configuration.getMaxAdContentRating());
        // Both switches go back to null so the next test starts without them.
        AdfurikunMovieOptions.setChildDirected(null);
        AdfurikunMovieOptions.setGoogleFamiliesPolicy(null);
    }
}
