/*
 * Checks, for each ad form that picks among bids itself, that an installed app's bid wins over the
 * web fallback and that a position without a fallback gives nothing. chosen sends one request
 * through a form, waits for the readiness callback and extracts the ad ids the form settled on.
 * assertInstalledThenFallback runs every form before and after installApp. The banner web ad test
 * also checks that type-two bids appear only with both the WebView feature and the PrefHelper
 * flag.
 */
package cc.selvozo.linkactive.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;

import cc.selvozo.linkactive.AdServerTest;
import cc.selvozo.linkactive.ad.FloatingAd;
import cc.selvozo.linkactive.callback.OnAdStatusListener;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.referral.PrefHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The bid choice of the forms that each hold their own copy of it (LMADContainer, LMAdObject,
 * LMInterstitialAd and LMSplashAd have theirs tested with the form).
 */
public class BidChoiceTest extends AdServerTest {

    /**
     * got is set by the one-argument callback and adInfo by the two-argument one; got stays null
     * until the form answers.
     */
    private static class Result extends OnAdStatusListener {
        Boolean got;
        AdInfo adInfo;

        @Override
        public void onGetAd(boolean isReady) {
            got = isReady;
        }

        @Override
        public void onGetAd(boolean isReady, AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    /**
     * The ads a form chose for a position, after it has answered.
     */
    private List<String> chosen(String position, BiConsumer<String, Result> request, Function<Result, List<String>> ads) {
        Result result = new Result();
        request.accept(position, result);
        waitFor("the answer for " + position, () -> result.got != null);
        // A not-ready answer skips extraction and gives an empty list, meaning no ad was chosen.
        return result.got ? ads.apply(result) : Collections.emptyList();
    }

    private List<String> single(Result result) {
        return Collections.singletonList(result.adInfo.getAdid());
    }

    /**
     * Every form is checked on both positions before the package is installed, because installApp
     * changes the choice for every later request.
     */
    private void assertInstalledThenFallback(List<Function<String, List<String>>> forms, List<String> installed) {
        for (Function<String, List<String>> form : forms) {
            assertEquals(Arrays.asList("fallback-ad"), form.apply("choice"));
            assertEquals(Collections.emptyList(), form.apply("no_fallback"));
        }
        installApp("com.example.advertiser");
        for (Function<String, List<String>> form : forms) {
            // After the install, "choice" must give the expected list; for the banner that is both
            // bids, with the fallback page first.
            assertEquals(installed, form.apply("choice"));
        }
    }

    @Test
    public void imageViewFloatingViewAndFloatingAdTakeTheInstalledBidElseTheFallback() {
        List<Function<String, List<String>>> forms = new ArrayList<>();
        for (BiConsumer<String, Result> form : Arrays.<BiConsumer<String, Result>>asList(
                (position, result) -> new LMImageView(app).getAdWithFrame(position, result),
                (position, result) -> new LMFloatingView(app).getAdWithFrame(position, result),
                (position, result) -> new FloatingAd(app).getAdWithFrame(position, result))) {
            forms.add(position -> chosen(position, form, this::single));
        }
        assertInstalledThenFallback(forms, Arrays.asList("installed-ad"));
    }

    @Test
    public void theBannerShowsInstalledAndFallbackBids() {
        List<LMBannerView> banners = new ArrayList<>();
        // Each banner built is kept so the extractor can reach the latest one and all of them can
        // be paused at the end.
        assertInstalledThenFallback(Collections.singletonList(position -> chosen(position, (pos, result) -> {
            LMBannerView banner = new LMBannerView(app, null);
            banners.add(banner);
            banner.getAdWithFrame(pos, result);
        }, result -> {
            // The banner's first child is the pager; each page is an LMImageView whose optimal
            // AdInfo gives the id, in page order.
            ViewGroup pager = (ViewGroup) banners.get(banners.size() - 1).getChildAt(0);
            List<String> pages = new ArrayList<>();
            for (int i = 0; i < pager.getChildCount(); i++) {
                pages.add(((LMImageView) pager.getChildAt(i)).getOptimalAdInfo().getAdid());
            }
            return pages;
        })), Arrays.asList("fallback-ad", "installed-ad"));
        for (LMBannerView banner : banners) {
            banner.lmAdOnPause();
        }
    }

    @Test
    public void theBannerWebAdKeepsInstalledBidsAndTypeTwoOnlyWhenEnabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LMBannerAdView[] banner = new LMBannerAdView[1];
        Function<String, List<String>> form = position -> chosen(position, (pos, result) -> {
            // This form needs an activity and takes the position in its constructor; the listener
            // is set before loadAd starts the request.
            banner[0] = new LMBannerAdView(activity, pos);
            banner[0].setOnAdStatusListener(result);
            banner[0].loadAd();
        }, result -> {
            // The web view may be added after the answer arrives, so it is awaited on its own.
            waitFor("the web view", () -> banner[0].getChildCount() > 0);
            AdWebView webView = (AdWebView) banner[0].getChildAt(0);
            List<String> ads = new ArrayList<>();
            try {
                // The chosen ads are passed as a JSON array in the ad_data query parameter of the
                // page the web view loads, and their adid fields are read in array order.
                JSONArray data = new JSONArray(Uri.parse(webView.getLoadUrl()).getQueryParameter("ad_data"));
                for (int i = 0; i < data.length(); i++) {
                    ads.add(data.getJSONObject(i).getString("adid"));
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return ads;
        });
        // Without the feature and the flag only the type-zero bid is kept; once both are enabled,
        // the type-two bid is listed first.
        assertEquals(Arrays.asList("type-zero-ad"), form.apply("type_two"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        PrefHelper.getInstance(app).setTypeTwoAdEnabled(true);
        assertEquals(Arrays.asList("type-two-ad", "type-zero-ad"), form.apply("type_two"));
        // Before the install, "choice" and "fallback_images" give nothing in this form, so it
        // takes no web fallback; after the install it shows only the installed bid.
        assertEquals(Collections.emptyList(), form.apply("choice"));
        assertEquals(Collections.emptyList(), form.apply("fallback_images"));
        installApp("com.example.advertiser");
        assertEquals(Arrays.asList("installed-ad"), form.apply("choice"));
    }
}
