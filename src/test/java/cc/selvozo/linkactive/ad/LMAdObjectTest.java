/*
 * Tests that LMAdObject fetches an ad from the test server and reports it to its listener. getAd
 * sends one getAdWithFrame request, waits for the callback and checks the readiness flag. Each
 * test then inspects the returned AdInfo and the JSON body the server recorded. The second test
 * depends on the server choosing between an installed app's bid and a web fallback, so installApp
 * must come after the checks made with nothing installed.
 */
package cc.selvozo.linkactive.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cc.selvozo.linkactive.AdServerTest;
import cc.selvozo.linkactive.callback.OnAdStatusListener;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.data.LMSite;
import cc.selvozo.linkactive.data.LMUser;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class LMAdObjectTest extends AdServerTest {

    private AdInfo getAd(String position, LMUser user, LMSite site, boolean test, boolean expected) {
        // Slot 0 holds the Boolean readiness flag and slot 1 the AdInfo; the array lets the
        // anonymous listener store results that the test thread reads after waitFor.
        final Object[] got = new Object[2];
        new LMAdObject().getAdWithFrame(position, "", user, site, null, test, new OnAdStatusListener() {
            @Override
            public void onGetAd(boolean isReady, AdInfo adInfo) {
                got[0] = isReady;
                got[1] = adInfo;
            }
        });
        // getAdWithFrame answers asynchronously, so this polls until slot 0 is set; a not-ready
        // answer also sets it and ends the wait.
        waitFor("onGetAd of " + position, () -> got[0] != null);
        assertEquals(expected, got[0]);
        return (AdInfo) got[1];
    }

    @Test
    public void returnsTheAdInfoOfTheRequestedPosition() throws JSONException {
        LMUser user = new LMUser();
        user.setId("user-7");
        LMSite site = new LMSite();
        site.setPage("home");
        AdInfo ad = getAd("demo", user, site, true, true);
        assertEquals("demo-ad-1", ad.getAdid());
        assertEquals(server.baseUrl() + "/img/640X100.png", ad.getImg_url());
        assertEquals(server.baseUrl() + "/track/imp?pos=demo", ad.getTrack().getImpUrls().get(0));
        assertEquals(server.baseUrl() + "/track/h5?pos=demo", ad.getTrack().getH5Urls().get(0));

        // The first recorded get_ad request puts the position and key inside the app object, sends
        // test as 1, and carries the given user and site objects.
        JSONObject body = received("/ad/sdk/get_ad").get(0).body;
        assertEquals("demo", body.getJSONObject("app").getString("ad_position_id"));
        assertEquals(KEY, body.getJSONObject("app").getString("linkedme_key"));
        assertEquals(1, body.getInt("test"));
        assertEquals("user-7", body.getJSONObject("user").getString("id"));
        assertEquals("home", body.getJSONObject("site").getString("page"));
    }

    @Test
    public void prefersTheInstalledAppsBidThenTheWebFallback() {
        assertEquals("fallback-ad", getAd("choice", null, null, false, true).getAdid());
        // With nothing installed, "choice" falls back to its web bid, while "no_fallback" has
        // none, so the listener reports not ready and passes a null AdInfo.
        assertNull(getAd("no_fallback", null, null, false, false));
        // Installing the advertiser's package switches the same "choice" position to the installed
        // app's bid.
        installApp("com.example.advertiser");
        assertEquals("installed-ad", getAd("choice", null, null, false, true).getAdid());
    }
}
