/*
 * Tests ADUtils's event reports. Each call posts record_status with the ad's adid, its cid and the
 * app key, and requests the track URLs tied to its code. trackedAd gives every track list one URL
 * under /track/ followed by the list's name, so the requested paths show which list each code
 * uses.
 */
package cc.selvozo.linkactive.utils;

import static org.junit.Assert.assertEquals;

import cc.selvozo.linkactive.AdServerTest;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.data.TrackUrls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stub.AdServer;

public class ReportTest extends AdServerTest {
    /**
     * Listed in code order, so codes 11 to 18 map to these lists: 11 to imp through 18 to
     * openstore.
     */
    private static final String[] TRACK_NAMES =
            {"imp", "deeplink", "active", "h5", "download", "downloaded", "installed", "openstore"};

    private AdInfo trackedAd() throws Exception {
        JSONObject track = new JSONObject();
        for (String name : TRACK_NAMES) {
            track.put(name + "_urls", new JSONArray().put(server.baseUrl() + "/track/" + name));
        }
        AdInfo adInfo = new AdInfo();
        adInfo.setAdid("ad-1");
        adInfo.setCid("cid-1");
        adInfo.setTrack(TrackUrls.fromJson(track));
        return adInfo;
    }

    @Test
    public void reportAdEventRequestsTheTrackUrlsOfItsCodeAndPostsRecordStatus() throws Exception {
        // Code 15 requests only the download list, and exactly one /track/ request is made.
        ADUtils.reportAdEvent(app, trackedAd(), "15");
        awaitReport("15", "ad-1");
        assertEquals("cid-1", reports("15").get(0).body.getString("cid"));
        assertEquals(KEY, reports("15").get(0).body.getJSONObject("app").getString("linkedme_key"));
        assertEquals(1, received("/track/download").size());
        assertEquals(1, server.received().stream().filter(r -> r.path.startsWith("/track/")).count());
    }

    @Test
    public void reportExposureSendsTheSizes() throws Exception {
        // Reports code 11 with the ad's full size and its visible part, here 640x100 with 640x40
        // visible, and requests the imp list.
        ADUtils.reportExposure(app, trackedAd(), 640, 100, 640, 40);
        awaitReport("11", "ad-1");
        JSONObject body = reports("11").get(0).body;
        assertEquals(640, body.getInt("width"));
        assertEquals(100, body.getInt("height"));
        assertEquals(640, body.getInt("visible_width"));
        assertEquals(40, body.getInt("visible_height"));
        assertEquals(1, received("/track/imp").size());
    }

    @Test
    public void eachCodeHasItsOwnTrackList() throws Exception {
        AdInfo adInfo = trackedAd();
        for (int code = 11; code <= 18; code++) {
            ADUtils.reportAdEvent(app, adInfo, String.valueOf(code));
        }
        // Waits for all eight posts; the assertion then expects the track requests to have arrived
        // in the same order as the codes were reported.
        waitFor("eight reports", () -> received("/ad/sdk/record_status").size() == 8);
        StringBuilder order = new StringBuilder();
        for (AdServer.Request request : server.received()) {
            if (request.path.startsWith("/track/")) {
                order.append(request.path.substring(7)).append(' ');
            }
        }
        assertEquals(String.join(" ", TRACK_NAMES) + " ", order.toString());
    }
}
