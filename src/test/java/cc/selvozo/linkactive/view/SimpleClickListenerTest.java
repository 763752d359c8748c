/*
 * Checks SimpleClickListener as an item touch listener on a RecyclerView of ten 100x50 rows shown
 * in a 300x200 window. The test feeds it raw down and up events and records the views passed to
 * onItemClick. A tap maps to the row under it, a tap to the right of the 100 px rows hits no
 * child, and a tap whose confirmation comes while the list is scrolling gives no click.
 */
package cc.selvozo.linkactive.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.selvozo.linkactive.AdServerTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SimpleClickListenerTest extends AdServerTest {
    private final List<View> clicked = new ArrayList<>();
    private RecyclerView recycler;

    @Before
    public void showAList() {
        recycler = new RecyclerView(app);
        recycler.setLayoutManager(new LinearLayoutManager(app));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(app);
                row.setLayoutParams(new ViewGroup.LayoutParams(100, 50));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        });
        recycler.addOnItemTouchListener(new SimpleClickListener() {
            @Override
            public void onItemClick(View view) {
                clicked.add(view);
            }
        });
        show(recycler, 300, 200);
    }

    @Test
    public void aTapOnARowIsAnItemClick() {
        // y 75 falls in the second 50 px row, which spans 50 to 100, so child 1 is clicked.
        tap(50, 75);
        assertEquals(Arrays.asList(recycler.getChildAt(1)), clicked);
    }

    @Test
    public void aTapBesideTheRowsOrConfirmedWhileTheListScrollsIsNoClick() {
        // x 200 is past the 100 px row width, so no child lies under the tap.
        tap(200, 75);
        // The scroll starts after the up event but before the looper runs, so it is under way when
        // the single tap would be confirmed.
        tapThen(50, 75, () -> recycler.smoothScrollBy(0, 200));
        assertEquals(0, clicked.size());
    }

    private void tap(float x, float y) {
        tapThen(x, y, () -> {
        });
    }

    /**
     * Taps, runs the action, then waits past the double-tap timeout that confirms a single tap.
     */
    private void tapThen(float x, float y, Runnable action) {
        long down = SystemClock.uptimeMillis();
        // Both events share the down time, and the up follows 50 ms later, which makes a short tap
        // at one point.
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        action.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
