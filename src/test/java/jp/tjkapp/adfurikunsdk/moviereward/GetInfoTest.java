/*
 * Checks that GetInfo fetches an appId's settings from the local server and reports the outcome to
 * its listener. Each GetInfo made by getInfo adds to the shared results list, either the AdInfo or
 * an "appId:statusCode" string. A result may arrive after forceUpdate returns, so tests poll the
 * list's size, and later checks read later indexes.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetInfoTest {
    private final List<Object> results = new ArrayList<>();

    private GetInfo getInfo(String appId) {
        GetInfo getInfo = new GetInfo(appId, null, 27, "session");
        getInfo.setGetInfoListener(new GetInfo.GetInfoListener() {
            @Override
            public void updateSuccess(AdInfo adInfo) {
                // The AdInfo object itself is stored, so the test can check identity against
                // getAdInfo.
                results.add(adInfo);
            }

            @Override
            public void updateFail(int statusCode, String appId, Exception e) {
                // A failure becomes one string, e.g. appId NOPE with status 404 gives "NOPE:404",
                // so both outcomes fit in one list.
                results.add(appId + ":" + statusCode);
            }
        });
        return getInfo;
    }

    @Test
    public void fetchesTheSettingsOfAnAppIdFromTheServer() throws Exception {
        String base = AdTestSupport.startServer("adserver");
        GetInfo getInfo = getInfo("APP1");
        getInfo.forceUpdate();
        AdTestSupport.await(() -> results.size() == 1);

        AdInfo adInfo = (AdInfo) results.get(0);
        assertSame(adInfo, getInfo.getAdInfo());
        assertEquals(DeliveryWeightMode.WATERFALL, adInfo.getDeliveryWeightMode());
        AdInfoDetail first = adInfo.getAdInfoDetailArray().get(0);
        assertEquals("6019", first.getAdNetworkKey());
        assertEquals(Integer.valueOf(100), first.getWeight().get("JP"));
        Bundle params = first.convertParamToBundle();
        assertEquals("unit-1", params.getString("ad_unit_id"));
        assertEquals("6120", adInfo.getAdInfoDetailArray().get(1).getAdNetworkKey());
        assertEquals(5, adInfo.getAdInfoConfig().getAdnwTimeout());
        // The expected URL is built from this run's base URL, whose port differs from run to run.
        assertEquals(base + "events/debug", adInfo.getAdInfoEventMap().get("debug").getUrl());
        assertEquals(1, adInfo.getAdInfoEventMap().get("debug").isValid());
        assertEquals(base + "events/severe", FileUtil.getSevereEventUrl("APP1"));
        // A fresh GetInfo for the same appId is expected to find the settings saved by the fetch
        // above.
        assertNotNull(getInfo("APP1").getAdInfoCache());
    }

    @Test
    public void anUnknownAppIdOrNoSettingsUrlFails() throws Exception {
        AdTestSupport.startServer("adserver");
        getInfo("NOPE").forceUpdate();
        AdTestSupport.await(() -> results.size() == 1);
        assertEquals("NOPE:404", results.get(0));

        // With an empty settings URL, the failure is expected to carry -1 rather than an HTTP
        // code.
        AdfurikunSdk.setSettingsUrl("");
        getInfo("APP1").forceUpdate();
        AdTestSupport.await(() -> results.size() == 2);
        assertEquals("APP1:-1", results.get(1));
    }
}
