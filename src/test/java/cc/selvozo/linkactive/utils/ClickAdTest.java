/*
 * Tests how ADUtils.clickAd picks an action from an AdInfo's fields: opening a deeplink, launching
 * an installed app, fetching the app, or opening the H5 page. Each case also checks which
 * record_status code is reported. ad builds an ad whose track lists all point at the test server,
 * and the shadow package manager is changed to make a deeplink or package resolvable. Dialog cases
 * need an Activity context. confirm presses the positive button and drains the main looper.
 */
package cc.selvozo.linkactive.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import cc.selvozo.linkactive.AdServerTest;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.data.TrackUrls;
import cc.selvozo.linkactive.network.LMDownloadService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ClickAdTest extends AdServerTest {
    private static final String PACKAGE = "com.example.advertiser";

    /**
     * The flags are strings stored as given, and PACKAGE is always the ad's package name.
     */
    private AdInfo ad(String deeplink, String h5Url, String hasWebView, String downloadUrl, String downloadWay)
            throws Exception {
        JSONObject track = new JSONObject();
        // Only the five lists that a click can report on are filled, each with one URL under
        // /track/ followed by its name.
        for (String name : new String[]{"deeplink", "active", "h5", "download", "openstore"}) {
            track.put(name + "_urls", new JSONArray().put(server.baseUrl() + "/track/" + name));
        }
        AdInfo adInfo = new AdInfo();
        adInfo.setAdid("click-ad");
        adInfo.setTrack(TrackUrls.fromJson(track));
        adInfo.setDeeplink(deeplink);
        adInfo.setH5_url(h5Url);
        adInfo.setHas_web_view(hasWebView);
        adInfo.setDownload_url(downloadUrl);
        adInfo.setDownload_way(downloadWay);
        adInfo.setPkg_name(PACKAGE);
        return adInfo;
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * A launchable app needs the package, an activity and a MAIN/LAUNCHER filter on it; without
     * the filter the package manager finds no launch intent for the package.
     */
    private void installLaunchableApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aClickOpensTheAdsPageAndReportsIt() throws Exception {
        // With has_web_view 1 and only an H5 URL, the page is started, code 14 is reported and the
        // h5 track URL is requested once.
        ADUtils.clickAd(app, ad("", "https://landing.example/a", "1", "", "1"));
        assertEquals("https://landing.example/a", nextStarted().getDataString());
        awaitReport("14", "click-ad");
        assertEquals(1, received("/track/h5").size());
    }

    @Test
    public void aDeeplinkOpensOnlyWhenAnInstalledAppResolvesIt() throws Exception {
        // Nothing resolves the deeplink yet, so the click falls back to the H5 page.
        ADUtils.clickAd(app, ad("advertiser://open", "https://landing.example/a", "0", "", "1"));
        assertEquals("https://landing.example/a", nextStarted().getDataString());

        Intent deeplink = new Intent(Intent.ACTION_VIEW, Uri.parse("advertiser://open"));
        ResolveInfo resolver = new ResolveInfo();
        resolver.activityInfo = new ActivityInfo();
        resolver.activityInfo.packageName = PACKAGE;
        resolver.activityInfo.name = PACKAGE + ".Open";
        // Once an installed activity resolves the scheme, the deeplink itself is started and code
        // 12 is reported.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(deeplink, resolver);
        ADUtils.clickAd(app, ad("advertiser://open", "https://landing.example/a", "1", "", "1"));
        assertEquals("advertiser://open", nextStarted().getDataString());
        awaitReport("12", "click-ad");
    }

    @Test
    public void anInstalledAppIsOpenedInsteadOfItsDownloadAfterAsking() throws Exception {
        installLaunchableApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdInfo adInfo = ad("", "", "0", "https://download.example/a.apk", "1");
        // With apk_exist_open 1 and the package installed, the click only shows a dialog; after
        // confirming, the app's launcher activity starts and code 13 is reported.
        adInfo.setApk_exist_open("1");
        ADUtils.clickAd(activity, adInfo);
        assertNull(shadowOf(activity).getNextStartedActivity());

        confirm();
        assertEquals(PACKAGE, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        awaitReport("13", "click-ad");
    }

    @Test
    public void theDownloadWayDecidesHowAnUninstalledAppIsFetched() throws Exception {
        String apk = "https://download.example/a.apk";
        ADUtils.clickAd(app, ad("", "", "0", apk, "2"));
        // download_way 2 opens the market details page for the package and reports code 18.
        assertEquals("market://details?id=" + PACKAGE, nextStarted().getDataString());
        awaitReport("18", "click-ad");

        ADUtils.clickAd(app, ad("", "", "0", apk, "1"));
        // download_way 1 starts an activity with the APK URL itself.
        assertEquals(apk, nextStarted().getDataString());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdInfo direct = ad("", "", "0", apk, "0");
        // download_way 0 with alert_download_apk 1 shows the alert text and starts
        // LMDownloadService only after the user confirms; the test then waits for two code 15
        // reports.
        direct.setAlert_download_apk("1");
        direct.setAlert_download_info("Download it?");
        ADUtils.clickAd(activity, direct);
        assertNull(shadowOf(activity).getNextStartedService());
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("Download it?", dialog.getMessage().toString());
        confirm();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(LMDownloadService.class.getName(), service.getComponent().getClassName());
        waitFor("two download reports", () -> reports("15").size() == 2);
    }
}
