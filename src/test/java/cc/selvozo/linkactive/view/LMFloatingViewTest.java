/*
 * Tests LMFloatingView. After getAdWithFrame it shows an LMImageView, with a CloseView as child 1.
 * A click on the close view and a click on the image both hide the whole floating view, and the
 * listener records close or click in turn. The @Before waits for the image's drawable, so each
 * test starts with the ad loaded and the close button in place.
 */
package cc.selvozo.linkactive.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cc.selvozo.linkactive.AdServerTest;

import org.junit.Before;
import org.junit.Test;

public class LMFloatingViewTest extends AdServerTest {
    private LMFloatingView floatingView;
    private View closeButton;

    @Before
    public void loadAd() {
        floatingView = new LMFloatingView(app);
        show(floatingView, 600, 500);
        floatingView.getAdWithFrame("demo", recorder);
        waitFor("the image", () -> floatingView.getLmImageView().getDrawable() != null);
        closeButton = floatingView.getChildAt(1);
        assertTrue(closeButton instanceof CloseView);
    }

    @Test
    public void showsTheImageWithACloseButtonThatHidesIt() {
        assertEquals("[getAd true]", events.toString());
        assertTrue(floatingView.isReady());
        assertEquals(View.VISIBLE, floatingView.getLmImageView().getVisibility());
        assertEquals(View.VISIBLE, closeButton.getVisibility());

        closeButton.performClick();
        assertEquals("[getAd true, close]", events.toString());
        assertEquals(View.GONE, floatingView.getVisibility());
    }

    @Test
    public void clickOnTheImageHidesTheViewByDefault() {
        // No setting is changed here, so hiding on an image click is what the view does by
        // default.
        floatingView.getLmImageView().performClick();
        assertEquals("[getAd true, click demo-ad-1]", events.toString());
        assertEquals(View.GONE, floatingView.getVisibility());
    }
}
