/*
 * Tests LMSplashAd, which starts loading as soon as it is constructed with an activity, a
 * position, a host container and a listener, plus an optional host skip view. Once its page is
 * loaded, it adds one ViewGroup to the container. That group holds the AdWebView and, unless a
 * skip view was given, an LMJumpView. A countdown then calls onTick and ends in close. The
 * listener extends the base Recorder, so the usual events are kept while ticks are collected
 * separately. shown() resets both lists and the container, so one test can show several splashes.
 */
package cc.selvozo.linkactive.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cc.selvozo.linkactive.AdServerTest;
import cc.selvozo.linkactive.callback.OnSplashAdListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class LMSplashAdTest extends AdServerTest {
    private final List<Long> ticks = new ArrayList<>();
    private final OnSplashAdListener listener = new Recorder() {
        @Override
        public void onTick(long millisUntilFinished) {
            ticks.add(millisUntilFinished);
        }
    };
    private FrameLayout container;
    private Activity activity;

    @Before
    public void showContainer() {
        container = new FrameLayout(app);
        activity = show(container, 720, 1280);
    }

    private ViewGroup shown(String position, View skipView) throws Exception {
        events.clear();
        ticks.clear();
        container.removeAllViews();
        // A null skip view selects the constructor without one, which makes the splash add its own
        // LMJumpView.
        LMSplashAd splash = skipView == null ? new LMSplashAd(activity, position, container, listener)
                : new LMSplashAd(activity, position, container, skipView, listener);
        waitFor("the ad of " + position, () -> !events.isEmpty());
        if (events.contains("getAd false")) {
            return null;
        }
        loadPage(splash);
        shadowOf(getMainLooper()).idle();
        return (ViewGroup) container.getChildAt(0);
    }

    @Test
    public void showsTheAdWithASkipViewAndClosesAfterTheCountdown() throws Exception {
        ViewGroup shown = shown("demo", null);
        // The countdown is timed from the moment the ad is on screen.
        long readyAt = System.currentTimeMillis();
        assertTrue(shown.getChildAt(0) instanceof AdWebView);
        assertTrue(shown.getChildAt(1) instanceof LMJumpView);
        assertEquals(Arrays.asList("getAd true", "ready", "exposure demo-ad-1"), events);
        awaitReport("11", "demo-ad-1");
        JSONObject sizes = reports("11").get(0).body;
        // The splash fills the 720x1280 container, so its frame and visible size both match it.
        assertEquals("720 1280 720 1280", sizes.optInt("width") + " " + sizes.optInt("height") + " "
                + sizes.optInt("visible_width") + " " + sizes.optInt("visible_height"));

        waitFor("the close", () -> events.contains("close"));
        long closedAfter = System.currentTimeMillis() - readyAt;
        // A first tick just above 5000 ms and a close 4.9 to 6.5 s after showing bound the
        // countdown at about five seconds. The ticks must fall strictly, stay positive, and number
        // from 6 to 12.
        assertTrue("closed after " + closedAfter, closedAfter >= 4900 && closedAfter < 6500);
        assertTrue("first tick " + ticks.get(0), ticks.get(0) > 5000 && ticks.get(0) <= 5100);
        assertTrue("ticks " + ticks, ticks.size() >= 6 && ticks.size() <= 12);
        for (int i = 1; i < ticks.size(); i++) {
            assertTrue("ticks " + ticks, ticks.get(i) < ticks.get(i - 1) && ticks.get(i) > 0);
        }
        assertEquals(Arrays.asList("getAd true", "ready", "exposure demo-ad-1", "close"), events);
    }

    @Test
    public void skipViewsCloseAtOnce() throws Exception {
        ViewGroup shown = shown("demo", null);
        // Two clicks on the built-in skip view give a single close, and only the first tick is
        // recorded, so skipping stops the countdown. runFor(700) leaves time for any late tick or
        // second close to appear.
        shown.getChildAt(1).performClick();
        shown.getChildAt(1).performClick();
        runFor(700);
        assertEquals(Arrays.asList("getAd true", "ready", "exposure demo-ad-1", "close"), events);
        assertEquals(1, ticks.size());

        View skipView = new View(activity);
        shown = shown("demo", skipView);
        // With a host skip view, the group holds only the web view, and clicking the host's view
        // closes the splash the same way.
        assertEquals(1, shown.getChildCount());
        skipView.performClick();
        runFor(700);
        assertEquals(Arrays.asList("getAd true", "ready", "exposure demo-ad-1", "close"), events);
        assertEquals(1, ticks.size());
    }

    @Test
    public void choosesTheBidToShow() {
        assertChoosesOneBid(this::shownAdid);
    }

    private String shownAdid(String position) {
        try {
            // Index 2 holds the exposure here because loadPage adds "ready" at index 1. The
            // checked exceptions from shown() are wrapped because this method is passed on as a
            // function.
            return shown(position, null) == null ? null : events.get(2).substring("exposure ".length());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
