/*
 * Drives LMADContainer through Robolectric against the stub ad server inherited from AdServerTest.
 * Each test builds a view tree, shows it in a window, asks a container for the ad of a position,
 * and then checks several things: the container's visibility, the exposure reports it posts under
 * code "11", the click path to the landing page with its "14" report, and how it picks among bids.
 * The helpers build fixed-size containers, rows of 50 px with a container at index 3, and list,
 * recycler and pager adapters that return those exact views, so screen positions follow from the
 * layout. Reports are read only after getAd() and settle() have let the asynchronous work finish.
 */
package cc.selvozo.linkactive.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cc.selvozo.linkactive.AdServerTest;
import cc.selvozo.linkactive.callback.OnAdStatusListener;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.referral.PrefHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stub.AdServer;

public class LMADContainerTest extends AdServerTest {
    /**
     * Keeps the last onGetAd and onClick arguments. ready stays null until onGetAd runs, and
     * getAd() polls for that to know the answer has arrived.
     */
    private static class Status extends OnAdStatusListener {
        Boolean ready;
        AdInfo ad;
        AdInfo clicked;

        @Override
        public void onGetAd(boolean isReady, AdInfo adInfo) {
            ready = isReady;
            ad = adInfo;
        }

        @Override
        public void onClick(AdInfo adInfo) {
            clicked = adInfo;
        }
    }

    /**
     * Touch mode keeps the clickable container from taking focus and scrolling its list.
     */
    @Before
    public void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void showsTheChosenAdReportsItsExposureAndOpensItOnClick() {
        FrameLayout root = new FrameLayout(app);
        // The 50 px top padding moves the container down, but the 400 px window still holds all
        // 100 px, so the exposure reports it fully visible.
        root.setPadding(0, 50, 0, 0);
        LMADContainer container = container(100);
        root.addView(container);
        show(root, 320, 400);
        // A shown container stays invisible until setAdVisibility(true) is called.
        assertEquals(View.INVISIBLE, container.getVisibility());

        Status status = getAd(container, "demo");
        assertTrue(status.ready);
        assertEquals("demo-ad-1", status.ad.getAdid());
        container.setAdVisibility(true);
        assertEquals(View.VISIBLE, container.getVisibility());
        // Making the container visible is what leads to the "11" exposure report for the ad chosen
        // above.
        awaitReport("11", "demo-ad-1");
        assertEquals(Arrays.asList("300x100 visible 300x100"), exposures());

        List<View> hostClicks = new ArrayList<>();
        // The host's own click listener still fires alongside the ad's onClick, so a listener set
        // on the container does not replace the ad's click handling.
        container.setOnClickListener(hostClicks::add);
        container.performClick();
        assertSame(status.ad, status.clicked);
        assertEquals(Arrays.asList(container), hostClicks);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(server.baseUrl() + "/landing/demo.html", opened.getDataString());
        awaitReport("14", "demo-ad-1");

        container.setAdVisibility(false);
        assertEquals(View.INVISIBLE, container.getVisibility());
    }

    @Test
    public void containersAttachedAgainInOneListKeepOneChainOfScrollListeners() {
        // Two containers go in one list, at rows 3 and 5, so both hook into the same ListView's
        // scrolling.
        LMADContainer first = container(50);
        List<View> rows = rows(first);
        rows.set(5, container(50));
        ListView list = new ListView(app);
        list.setVerticalScrollBarEnabled(false);
        int[] hostScrolls = {0};
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                hostScrolls[0]++;
            }
        });
        list.setAdapter(listAdapter(rows));
        FrameLayout root = new FrameLayout(app);
        root.addView(list, 300, 400);
        show(root, 320, 400);

        // Detaching and attaching the list again attaches both containers again. The host listener
        // must still get onScroll after that.
        root.removeView(list);
        root.addView(list, 300, 400);
        // Reset so that only scrolls after the reattach count.
        hostScrolls[0] = 0;
        settle(() -> list.smoothScrollBy(50, 100));
        assertTrue(hostScrolls[0] > 0);
    }

    @Test
    public void reportsExposureOnceShownInAListARecyclerViewAndAPager() {
        LMADContainer inList = container(50);
        ListView list = new ListView(app);
        // Robolectric redraws a fading scroll bar of a shown window without end.
        list.setVerticalScrollBarEnabled(false);
        list.setAdapter(listAdapter(rows(inList)));
        LMADContainer inRecycler = container(40);
        RecyclerView recycler = recycler(rows(inRecycler));
        LMADContainer inPager = container(30);
        ViewPager pager = new ViewPager(app);
        pager.setAdapter(pagerAdapter(Arrays.asList(new TextView(app), inPager)));
        LinearLayout root = new LinearLayout(app);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, 20, 0, 0);
        // Before any scroll, each container shows only part of itself. The list's container sits
        // at 150 in a 170 px list, so 20 of 50 px show. The recycler's sits at 150 of 170, so 20
        // of 40 px show. The pager starts on a TextView. The expected set holds only full-size
        // reports, so these partial starts report nothing.
        root.addView(list, 300, 170);
        root.addView(recycler, 300, 170);
        root.addView(pager, 300, 30);
        show(root, 320, 400);
        for (LMADContainer container : Arrays.asList(inList, inRecycler, inPager)) {
            assertTrue(getAd(container, "demo").ready);
        }

        settle(() -> {
            inList.setAdVisibility(true);
            inRecycler.setAdVisibility(true);
            inPager.setAdVisibility(true);
        });
        settle(() -> {
            // Scrolling 50 px moves each list's container to 100, fully inside 170 px, and
            // switching to page 1 brings in the pager's container.
            list.smoothScrollBy(50, 100);
            recycler.smoothScrollBy(0, 50);
            pager.setCurrentItem(1);
        });
        // The set comparison is used because the three containers' reports can arrive in any
        // order.
        waitFor("three exposures", () -> reports("11").size() >= 3);
        assertEquals(new HashSet<>(Arrays.asList("300x50 visible 300x50", "300x40 visible 300x40",
                "300x30 visible 300x30")), new HashSet<>(exposures()));
    }

    @Test
    public void reportsAFullViewOnceAndAPartViewWithItsVisibleHeight() {
        LMADContainer container = container(50);
        RecyclerView recycler = recycler(rows(container));
        FrameLayout root = new FrameLayout(app);
        root.setPadding(0, 20, 0, 0);
        root.addView(recycler, 300, 180);
        show(root, 320, 400);
        assertTrue(getAd(container, "demo").ready);

        settle(() -> container.setAdVisibility(true));
        // The container starts at 150 in a 180 px recycler with 30 px showing. Scrolling 40 moves
        // it to 110–160, fully in view, which gives the first report.
        settle(() -> recycler.smoothScrollBy(0, 40));
        // Another 10 px keeps it fully in view at 100–150 and adds no report, because a full view
        // is reported once.
        settle(() -> recycler.smoothScrollBy(0, 10));
        // Another 130 puts it at -30 to 20, so 20 px show and the report carries a visible height
        // of 20.
        settle(() -> recycler.smoothScrollBy(0, 130));
        // Scrolling back 170 puts it at 140–190, cut off at 180, so 40 px show.
        settle(() -> recycler.smoothScrollBy(0, -170));
        waitFor("three exposures", () -> reports("11").size() >= 3);
        assertEquals(Arrays.asList("300x50 visible 300x50", "300x50 visible 300x20", "300x50 visible 300x40"),
                exposures());
    }

    @Test
    public void choosesAnInstalledBidElseAWebFallbackAndTypeTwoOnlyWhenEnabledAndSupported() {
        // With no advertiser app installed, "choice" yields the fallback bid with web view flag
        // "1". "no_fallback" has nothing to fall back to, so onGetAd reports not ready with a null
        // ad.
        AdInfo fallback = getAd(new LMADContainer(app), "choice").ad;
        assertEquals("fallback-ad", fallback.getAdid());
        assertEquals("1", fallback.getHas_web_view());
        Status none = getAd(new LMADContainer(app), "no_fallback");
        assertFalse(none.ready);
        assertNull(none.ad);
        // Once the advertiser's package is installed, its bid wins over the fallback.
        installApp("com.example.advertiser");
        assertEquals("installed-ad", getAd(new LMADContainer(app), "choice").ad.getAdid());

        // The type_two bid is chosen only when both the type-two preference is on and the platform
        // reports the WebView feature. If either is missing, the type-zero bid is chosen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        assertEquals("type-zero-ad", getAd(new LMADContainer(app), "type_two").ad.getAdid());
        PrefHelper.getInstance(app).setTypeTwoAdEnabled(true);
        assertEquals("type-two-ad", getAd(new LMADContainer(app), "type_two").ad.getAdid());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, false);
        assertEquals("type-zero-ad", getAd(new LMADContainer(app), "type_two").ad.getAdid());
    }

    private Status getAd(LMADContainer container, String position) {
        Status status = new Status();
        // getAd answers asynchronously, so this waits until onGetAd has run before callers read
        // ready and ad.
        container.getAd(position, status);
        waitFor("the ad of " + position, () -> status.ready != null);
        return status;
    }

    /**
     * Runs the action and the checks it starts, then lets the container's 500 ms real-time gate pass.
     */
    private void settle(Runnable action) {
        action.run();
        // Idling the looper for 1 s runs the posted checks and scroll animations. runFor(500) then
        // lets the real-time gate pass, which looper time alone does not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runFor(500);
    }

    private List<String> exposures() {
        // Each "11" body becomes "WxH visible VWxVH", in report order. optInt gives 0 for a
        // missing field.
        List<String> sizes = new ArrayList<>();
        for (AdServer.Request report : reports("11")) {
            JSONObject body = report.body;
            sizes.add(body.optInt("width") + "x" + body.optInt("height") + " visible "
                    + body.optInt("visible_width") + "x" + body.optInt("visible_height"));
        }
        return sizes;
    }

    private LMADContainer container(int height) {
        LMADContainer container = new LMADContainer(app);
        // The width is fixed at 300, so every report's width is 300 and only the height varies by
        // test.
        container.setLayoutParams(new ViewGroup.LayoutParams(300, height));
        return container;
    }

    /**
     * Rows of 50 px with the container fourth, so that it starts at 150 px.
     */
    private List<View> rows(LMADContainer container) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            TextView row = new TextView(app);
            row.setLayoutParams(new ViewGroup.LayoutParams(300, 50));
            rows.add(row);
        }
        // Index 3 follows three 50 px rows, which gives the 150 px start that the tests' scroll
        // amounts are worked out from.
        rows.set(3, container);
        return rows;
    }

    private BaseAdapter listAdapter(List<View> rows) {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The adapter ignores convertView and returns the same row views, so each
                // container remains one instance for the list's whole life.
                return rows.get(position);
            }
        };
    }

    private RecyclerView recycler(List<View> rows) {
        RecyclerView recycler = new RecyclerView(app);
        recycler.setLayoutManager(new LinearLayoutManager(app));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                // Each position is its own view type, so onCreateViewHolder receives the position
                // as viewType and wraps that exact row. A holder is therefore never bound to
                // another row, which is why onBindViewHolder does nothing.
                return position;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(rows.get(viewType)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        });
        return recycler;
    }

    private PagerAdapter pagerAdapter(List<View> pages) {
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page view itself is returned as the key, so isViewFromObject can compare by
                // identity.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        };
    }
}
