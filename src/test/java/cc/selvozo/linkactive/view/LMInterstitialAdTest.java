/*
 * Covers LMInterstitialAd shown two ways: as a dimmed dialog through show(), and as an undimmed
 * pop window through showAsPopWindow(). load() clears the shared event list and waits for the
 * first listener event. The base class's loadPage makes the web view ready. shown() runs a show
 * method, idles the main looper, and returns the latest dialog once it is showing. Dismissal
 * differs by mode: closePopupWindow closes only the pop window, the bridge's onClose closes the
 * dialog, and a click in the pop window dismisses it.
 */
package cc.selvozo.linkactive.view;

import static android.os.Looper.getMainLooper;
import static android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import cc.selvozo.linkactive.AdServerTest;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LMInterstitialAdTest extends AdServerTest {
    private Activity activity;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private LMInterstitialAd load(String position) {
        // Clearing makes each load's events start at index 0, so the waitFor sees only this load's
        // answer.
        events.clear();
        LMInterstitialAd ad = new LMInterstitialAd(activity, position);
        ad.setOnAdStatusListener(recorder);
        ad.loadAd();
        waitFor("the ad of " + position, () -> !events.isEmpty());
        return ad;
    }

    private Dialog shown(Runnable show) {
        show.run();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static AdJsBridge bridge(WebView webView) {
        return (AdJsBridge) shadowOf(webView).getJavascriptInterface("LinkedME");
    }

    @Test
    public void showsADimmedDialogThatTheAdClosesAndReportsItsExposure() throws Exception {
        LMInterstitialAd ad = load("demo");
        WebView webView = loadPage(ad);
        Dialog dialog = shown(ad::show);
        assertTrue((dialog.getWindow().getAttributes().flags & FLAG_DIM_BEHIND) != 0);
        assertEquals(Arrays.asList("getAd true", "ready", "exposure demo-ad-1"), events);
        awaitReport("11", "demo-ad-1");

        ad.closePopupWindow();
        // closePopupWindow leaves a dialog opened with show() on screen; only the ad's own close
        // dismisses it.
        assertTrue(dialog.isShowing());
        bridge(webView).onClose();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("getAd true", "ready", "exposure demo-ad-1", "close"), events);
    }

    @Test
    public void showsAPopWindowThatClosePopupWindowAndTheAdsClickDismiss() throws Exception {
        LMInterstitialAd ad = load("demo");
        loadPage(ad);
        Dialog dialog = shown(ad::showAsPopWindow);
        assertEquals(0, dialog.getWindow().getAttributes().flags & FLAG_DIM_BEHIND);
        assertEquals(Arrays.asList("getAd true", "ready", "exposure demo-ad-1"), events);
        ad.closePopupWindow();
        assertFalse(dialog.isShowing());

        ad = load("demo");
        WebView webView = loadPage(ad);
        dialog = shown(ad::showAsPopWindow);
        bridge(webView).onClick("demo-ad-1");
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("getAd true", "ready", "exposure demo-ad-1", "click demo-ad-1"), events);
        // Each of the two loads in this test was shown once, so two "11" reports are expected.
        waitFor("two exposure reports", () -> reports("11").size() == 2);
    }

    @Test
    public void choosesTheBidToShow() {
        assertChoosesOneBid(this::shownAdid);
    }

    /**
     * Returns null when no bid could be shown. No page is loaded here, so no "ready" event comes
     * between getAd and the exposure, and index 1 holds the exposure's adid.
     */
    private String shownAdid(String position) {
        LMInterstitialAd ad = load(position);
        if (events.contains("getAd false")) {
            return null;
        }
        shown(ad::show);
        return events.get(1).substring("exposure ".length());
    }
}
