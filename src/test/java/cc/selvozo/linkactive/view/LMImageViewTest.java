/*
 * Loads an ad into a bare LMImageView shown at 640x100. It checks that exactly one image is
 * fetched from a path naming those dimensions, and that a click opens the landing page and sends
 * the "14" report.
 */
package cc.selvozo.linkactive.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import cc.selvozo.linkactive.AdServerTest;
import cc.selvozo.linkactive.callback.OnAdStatusListener;
import cc.selvozo.linkactive.data.AdInfo;

import org.junit.Test;

public class LMImageViewTest extends AdServerTest {

    @Test
    public void showsTheAdImageAndOpensTheAdOnClick() {
        // An array holds the callback's result because the anonymous listener can capture only
        // effectively final locals.
        final AdInfo[] got = new AdInfo[1];
        LMImageView imageView = new LMImageView(app);
        android.app.Activity activity = show(imageView, 640, 100);
        imageView.getAdWithFrame("demo", new OnAdStatusListener() {
            @Override
            public void onGetAd(boolean isReady, AdInfo adInfo) {
                got[0] = adInfo;
            }
        });
        waitFor("the image", () -> imageView.getVisibility() == View.VISIBLE && imageView.getDrawable() != null);
        assertEquals("demo-ad-1", got[0].getAdid());
        assertEquals(1, received("/img/640X100.png").size());

        imageView.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(server.baseUrl() + "/landing/demo.html", opened.getDataString());
        awaitReport("14", "demo-ad-1");
    }
}
