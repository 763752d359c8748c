/*
 * Drives a floating ad from preload to result. The ad loads for a host activity, and showing it
 * starts LMFloatingAdActivity for a result. Each way of leaving that activity must hand back a
 * result that lmOnActivityResult turns into exactly one recorder event. assertResult builds a
 * fresh activity from the same started intent for each case and feeds that activity's result
 * intent back to floatingAd.
 */
package cc.selvozo.linkactive.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cc.selvozo.linkactive.AdServerTest;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.view.CloseView;
import cc.selvozo.linkactive.view.LMFloatingAdActivity;
import cc.selvozo.linkactive.view.LMFloatingView;

import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class FloatingAdTest extends AdServerTest {
    private FloatingAd floatingAd;
    private Intent started;

    @Test
    public void showsThePreloadedAdAndReportsClickCloseAndBack() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        floatingAd = new FloatingAd(host);
        floatingAd.getAdWithFrame("demo", recorder);
        waitFor("the preloaded image", () -> floatingAd.isReady());
        assertEquals("[getAd true]", events.toString());

        floatingAd.showFloatingAd();
        // awaitReport blocks until the server holds a report with code 11 for demo-ad-1.
        awaitReport("11", "demo-ad-1");
        ShadowActivity.IntentForResult forResult = shadowOf(host).getNextStartedActivityForResult();
        // This request code must match the one assertResult passes to lmOnActivityResult.
        assertEquals(50055, forResult.requestCode);
        started = forResult.intent;
        assertEquals(LMFloatingAdActivity.class.getName(), started.getComponent().getClassName());
        AdInfo passed = started.getParcelableExtra("floating_ad_info");
        assertEquals("demo-ad-1", passed.getAdid());

        assertResult(Activity::onBackPressed, "close");
        // Clicking the image must finish the activity and come back as a click event for the shown
        // adid.
        assertResult(ad -> adView(ad).getLmImageView().performClick(), "click demo-ad-1");
        assertResult(ad -> {
            View close = adView(ad).getChildAt(1);
            assertTrue(close instanceof CloseView);
            assertEquals(View.VISIBLE, close.getVisibility());
            close.performClick();
        }, "close");
    }

    private LMFloatingView adView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The LMFloatingView is the first child of the content view's first child; this lookup
        // depends on that nesting.
        return (LMFloatingView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private void assertResult(Consumer<LMFloatingAdActivity> action, String event) {
        LMFloatingAdActivity activity = Robolectric.buildActivity(LMFloatingAdActivity.class, started).setup().get();
        // Each action waits for the image, so it acts on a loaded ad.
        waitFor("the ad image", () -> adView(activity).getLmImageView().getDrawable() != null);
        action.accept(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Events are cleared so only the event from this result is compared, for example
        // "[close]".
        events.clear();
        floatingAd.lmOnActivityResult(50055, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals("[" + event + "]", events.toString());
    }
}
