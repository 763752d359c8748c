/*
 * Tests the download-ad path end to end. A click starts LMDownloadService, which fetches the APK,
 * reports code 16, opens the installer and stores the package's installed URLs in PrefHelper. A
 * later PACKAGE_ADDED for that package reports code 17 and requests those URLs. packageAdded calls
 * the manifest's receivers directly, so each receiver runs on the test thread, while the reports
 * it triggers are awaited.
 */
package cc.selvozo.linkactive.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.util.ArrayMap;

import cc.selvozo.linkactive.AdServerTest;
import cc.selvozo.linkactive.ad.LMAdObject;
import cc.selvozo.linkactive.callback.OnAdStatusListener;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.ADUtils;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DownloadInstallTest extends AdServerTest {

    /**
     * Waits only for a non-null AdInfo; the readiness flag is ignored here.
     */
    private AdInfo downloadAd() {
        final AdInfo[] got = new AdInfo[1];
        new LMAdObject().getAdWithFrame("download", new OnAdStatusListener() {
            @Override
            public void onGetAd(boolean isReady, AdInfo adInfo) {
                got[0] = adInfo;
            }
        });
        waitFor("the download ad", () -> got[0] != null);
        return got[0];
    }

    /**
     * Delivers the broadcast to the receivers the manifest declares for it, as the system does
     * (Robolectric registers them without their data scheme, so its sendBroadcast misses them).
     */
    private void packageAdded(String packageName) throws Exception {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        // Each matching receiver is created by class name, which needs a public no-argument
        // constructor, and is handed the intent.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, added);
        }
    }

    @Test
    public void aDownloadedAppIsReportedWhenDownloadedAndWhenInstalled() throws Exception {
        ADUtils.clickAd(app, downloadAd());
        // The shadow only records the service start, so the test builds the service from that
        // intent and runs one start command itself.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LMDownloadService.class, service).create().startCommand(0, 1);

        // Code 16 is the downloaded report, and the APK is fetched exactly once.
        awaitReport("16", "download-ad");
        assertEquals(1, received("/apk/advertiser.apk").size());
        // The installer is started after the download finishes, so it is awaited; its intent uses
        // the APK MIME type and a content URI.
        waitFor("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // The stored entry keeps the package name and its installed track URLs, which the install
        // receiver matches later.
        ArrayList<ArrayMap<String, String>> stored = PrefHelper.getInstance(app).getDownloadAppInfo();
        assertEquals("com.example.downloaded", stored.get(0).get("pkg_name"));
        assertEquals(server.baseUrl() + "/track/installed?pos=download", stored.get(0).get("installed_urls"));

        packageAdded("com.example.downloaded");
        awaitReport("17", "download-ad");
        assertEquals(1, received("/track/installed").size());
    }

    @Test
    public void onlyTheInstallOfADownloadedAppIsReported() throws Exception {
        // A broadcast before anything is stored, and one for an unrelated package afterwards, must
        // send no code 17 report; runFor gives any stray report time to arrive before the check.
        packageAdded("com.example.downloaded");
        runFor(300);
        ArrayMap<String, String> info = new ArrayMap<>();
        info.put("pkg_name", "com.example.downloaded");
        // Several installed URLs are stored in one comma-joined string, and each must be requested
        // once.
        info.put("installed_urls", server.baseUrl() + "/track/one," + server.baseUrl() + "/track/two");
        info.put("adid", "stored-ad");
        info.put("cid", "stored-cid");
        PrefHelper.getInstance(app).addDownloadAppInfo(info);
        packageAdded("com.example.other");
        runFor(300);
        assertTrue(reports("17").isEmpty());

        packageAdded("com.example.downloaded");
        awaitReport("17", "stored-ad");
        // The report takes its adid and cid from the stored entry.
        assertEquals("stored-cid", reports("17").get(0).body.getString("cid"));
        waitFor("both installed URLs", () -> received("/track/one").size() == 1 && received("/track/two").size() == 1);
    }
}
