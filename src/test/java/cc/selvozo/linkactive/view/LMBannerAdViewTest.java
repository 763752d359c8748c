/*
 * Exercises LMBannerAdView's web-view path. loadAd adds one AdWebView child that stays gone until
 * its page finishes. The test then calls the JavaScript bridge registered on that web view
 * directly to raise exposure, click and close. It checks the "11" and "14" reports, the opened
 * landing page, the listener's event list, and that the web view is removed on click, close and
 * destroy. Each loadAd after a removal builds a new web view, so the bridge must be fetched again
 * from the new child.
 */
package cc.selvozo.linkactive.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import cc.selvozo.linkactive.AdServerTest;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class LMBannerAdViewTest extends AdServerTest {

    @Test
    public void showsTheAdPageAndFollowsItsBridge() {
        FrameLayout host = new FrameLayout(app);
        Activity activity = show(host, 640, 100);
        LMBannerAdView banner = new LMBannerAdView(activity, "demo");
        host.addView(banner);
        banner.setOnAdStatusListener(recorder);
        banner.loadAd();
        waitFor("the web view", () -> banner.getChildCount() == 1);
        AdWebView webView = (AdWebView) banner.getChildAt(0);
        assertEquals("banner", webView.getAdType());
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://"));

        // Robolectric loads no page, so the test calls onPageFinished itself. Idling the main
        // looper then lets the web view become visible.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        AdJsBridge bridge = (AdJsBridge) shadowOf(webView).getJavascriptInterface("LinkedME");
        bridge.onExposure("demo-ad-1");
        awaitReport("11", "demo-ad-1");
        // A WebView has no frame under Robolectric, so the sizes are there but 0.
        JSONObject sizes = reports("11").get(0).body;
        for (String size : new String[] {"width", "height", "visible_width", "visible_height"}) {
            assertTrue(size, sizes.has(size));
        }

        // A click on the only ad removes the web view; the page still reports its exposure.
        bridge.onClick("demo-ad-1");
        bridge.onExposure("demo-ad-1");
        assertEquals(server.baseUrl() + "/landing/demo.html", shadowOf(activity).getNextStartedActivity().getDataString());
        awaitReport("14", "demo-ad-1");
        assertEquals(0, banner.getChildCount());

        // Loading again after the click's removal builds a fresh web view, whose own bridge raises
        // the close.
        banner.loadAd();
        waitFor("a new web view", () -> banner.getChildCount() == 1);
        webView = (AdWebView) banner.getChildAt(0);
        ((AdJsBridge) shadowOf(webView).getJavascriptInterface("LinkedME")).onClose();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, banner.getChildCount());
        assertEquals(Arrays.asList("getAd true", "ready", "exposure demo-ad-1", "click demo-ad-1", "getAd true", "close"),
                events);

        banner.loadAd();
        waitFor("a new web view", () -> banner.getChildCount() == 1);
        // destroy also removes the child once the main looper has run.
        banner.destroy();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, banner.getChildCount());
    }
}
