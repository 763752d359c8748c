/*
 * Checks LMBannerView's image carousel. getAdWithFrame fills the pager child with one LMImageView
 * per page, and these turn on a timer run by scheduledExecutorService; each turn posts an "11"
 * exposure for the page shown. The @Before waits until three pages exist and the last one has its
 * image. The @After pauses the banner so its executor stops with the test. The tests follow the
 * turning through shownPage(), the reports, pause and resume, and the page dropped by a click.
 */
package cc.selvozo.linkactive.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import cc.selvozo.linkactive.AdServerTest;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LMBannerViewTest extends AdServerTest {
    private LMBannerView banner;
    private ViewGroup pager;

    @Before
    public void loadBanner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new LMBannerView(activity, null);
        activity.setContentView(banner, new ViewGroup.LayoutParams(640, 100));
        banner.getAdWithFrame("banner", recorder);
        pager = (ViewGroup) banner.getChildAt(0);
        // Page 2's drawable is the signal that loading reached the last page before any test
        // starts.
        waitFor("the pages", () -> pager.getChildCount() == 3 && page(2).getDrawable() != null);
    }

    @After
    public void stopTurning() {
        banner.lmAdOnPause();
    }

    private LMImageView page(int index) {
        return (LMImageView) pager.getChildAt(index);
    }

    private int shownPage() {
        // Drawing the banner runs any pending scroll computation, so scrollX reflects the latest
        // turn; dividing by the 640 px page width gives the page index.
        banner.draw(new Canvas(Bitmap.createBitmap(640, 100, Bitmap.Config.ARGB_8888)));
        return pager.getScrollX() / 640;
    }

    private String adOf(int index) {
        return page(index).getOptimalAdInfo().getAdid();
    }

    @Test
    public void showsOnePagePerImageAndTurnsThemUntilPaused() {
        assertEquals("[getAd true]", events.toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("banner-ad-1", adOf(0));
        assertEquals("banner-ad-1", adOf(1));
        assertEquals("banner-ad-2", adOf(2));

        awaitReport("11", "banner-ad-1");
        waitFor("page 2 shown", () -> shownPage() == 1);

        int shown = reports("11").size();
        // Pausing shuts the executor down. 3.5 s of real time, more than one turn, then adds no
        // report and leaves page 1 showing.
        banner.lmAdOnPause();
        assertTrue(banner.scheduledExecutorService.isShutdown());
        runFor(3500);
        assertEquals(shown, reports("11").size());
        assertEquals(1, shownPage());

        // Resuming continues from page 1 to page 2, which carries banner-ad-2.
        banner.lmAdOnResume();
        awaitReport("11", "banner-ad-2");
        waitFor("page 3 shown", () -> shownPage() == 2);

        // A click on the last page leaves two, and the turning goes on.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (adOf(i).equals("banner-ad-2")) {
                page(i).performClick();
            }
        }
        waitFor("page 1 shown after the click", () -> shownPage() == 0);
    }

    @Test
    public void clickDropsThatPageAndCloseHidesTheBanner() {
        String clicked = page(0).getOptimalAdInfo().getImg_url();
        // The clicked page is dropped, leaving two pages, and neither carries the clicked image.
        page(0).performClick();
        assertEquals("click banner-ad-1", events.get(1));
        assertEquals(2, pager.getChildCount());
        assertFalse(Arrays.asList(page(0).getOptimalAdInfo().getImg_url(),
                page(1).getOptimalAdInfo().getImg_url()).contains(clicked));

        awaitReport("11", "banner-ad-2");
        // Waiting 500 ms after banner-ad-2's report still finds only one "11" report, so the
        // turning keeps its 3 s spacing after the click.
        runFor(500);
        assertEquals("one turn per 3 s after the click", 1, reports("11").size());

        // Child 1 is the close view, which is hidden until enableCloseAd(true) is called.
        View close = banner.getChildAt(1);
        assertTrue(close instanceof CloseView);
        assertEquals(View.GONE, close.getVisibility());
        banner.enableCloseAd(true);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals("close", events.get(events.size() - 1));
        assertEquals(View.GONE, banner.getVisibility());
    }
}
