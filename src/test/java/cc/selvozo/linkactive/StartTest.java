/*
 * Checks what init does with the installed-app check list. It fetches /ad/sdk/chklst, reports
 * which listed packages are installed to /ad/sdk/chkrslt, and stores the returned version and time
 * in PrefHelper. beforeInit installs one listed package so the report has a match. The second test
 * rewinds the stored time to show that a new fetch happens only after the interval.
 */
package cc.selvozo.linkactive;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import cc.selvozo.linkactive.referral.PrefHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stub.AdServer;

public class StartTest extends AdServerTest {

    @Override
    protected void beforeInit() {
        installApp("com.example.checked.one");
    }

    private static Uri query(AdServer.Request request) {
        return Uri.parse("http://host/?" + request.query);
    }

    @Test
    public void initReportsTheInstalledAppsOfTheCheckList() throws Exception {
        waitFor("the check result", () -> received("/ad/sdk/chkrslt").size() == 1);
        Uri checkList = query(received("/ad/sdk/chklst").get(0));
        assertEquals(KEY, checkList.getQueryParameter("linkedme_key"));
        // Nothing is stored before the first fetch, so that request sends no version.
        assertEquals("", checkList.getQueryParameter("p_chklst_version"));

        JSONObject result = received("/ad/sdk/chkrslt").get(0).body;
        assertEquals(KEY, result.getString("linkedme_key"));
        // The reported version is the one the server's check list returned, and the test later
        // expects it stored in PrefHelper.
        assertEquals("3", result.getString("p_chklst_version"));
        assertEquals(new JSONArray().put("com.example.checked.one").toString(),
                result.getJSONArray("p_chklst_result").toString());
        waitFor("the stored version", () -> "3".equals(PrefHelper.getInstance(app).getCheckListVersion()));
    }

    @Test
    public void theCheckListIsFetchedAgainOnlyOnceItsIntervalHasPassed() {
        waitFor("the check result", () -> received("/ad/sdk/chkrslt").size() == 1);
        waitFor("the stored time", () -> PrefHelper.getInstance(app).getCheckListTime() > 0);
        LinkedME.init(app, KEY);
        // 300 ms gives time for an unwanted fetch to reach the server; the server must still have
        // seen just one.
        runFor(300);
        assertEquals(1, received("/ad/sdk/chklst").size());

        PrefHelper prefs = PrefHelper.getInstance(app);
        // A fetch time 3601 seconds ago against an interval of 3600 seconds makes the list just
        // past due.
        prefs.setCheckList(prefs.getCheckListVersion(), 3600, System.currentTimeMillis() - 3601 * 1000L);
        LinkedME.init(app, KEY);
        waitFor("a second check list", () -> received("/ad/sdk/chkrslt").size() == 2);
        // The second fetch sends the version stored from the first.
        assertEquals("3", query(received("/ad/sdk/chklst").get(1)).getQueryParameter("p_chklst_version"));
    }
}
