/*
 * Hosts an adapter's pages as children of a horizontal ViewGroup and creates every page up front.
 * Page p sits at p times the pager width, so showing a page is just a horizontal scroll to it.
 * setAdapter and setCurrentItemInternal call populate, which fills in any missing ItemInfo. The
 * adapter's internal observer routes notifyDataSetChanged into dataSetChanged, which renumbers or
 * drops pages. Touches pass through onInterceptTouchEvent and onTouchEvent into handleTouch, which
 * starts a drag past the touch slop and hands the release to settle; settle picks a target page,
 * and the Scroller animates there frame by frame in computeScroll. Listeners hear scroll offsets,
 * selection changes, and idle, dragging and settling states.
 */
package cc.selvozo.linkactive.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal pager for LMBannerView. Every page of the adapter is created at once and laid out
 * side by side, one pager width apart; the current page is shown by scrolling to it.
 */
public class LMViewPager extends ViewGroup {

    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;
    /**
     * Upper bound in milliseconds on a settle animation; scrollToItem applies it.
     */
    private static final int MAX_SETTLE_DURATION = 600;

    /** A live page: the object returned by instantiateItem and its adapter position. */
    private static class ItemInfo {
        Object object;
        int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    /**
     * One entry per page the adapter has instantiated. Positions stay unique, because populate
     * only adds a position that has no entry yet.
     */
    private final List<ItemInfo> items = new ArrayList<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Installed as the adapter's internal observer, so pages here are renumbered before the
     * adapter's registered observers run.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    private LMPagerAdapter adapter;
    private int currentItem;
    /**
     * False by default, so touch dragging stays off until setCanScroll(true) is called.
     */
    private boolean canScroll;
    private int scrollState = SCROLL_STATE_IDLE;

    private boolean isDragging;
    /**
     * -1 means no pointer is tracked; trackPointer sets it and endDrag resets it.
     */
    private int activePointerId = -1;
    private float initialMotionX;
    private float initialMotionY;
    /**
     * dragStartX pairs a finger x with dragStartScrollX, the scroll x at that moment. During a
     * drag the scroll moves by the finger's travel from dragStartX.
     */
    private float dragStartX;
    private int dragStartScrollX;
    /**
     * Obtained lazily on the first touch event and recycled in endDrag. settle reads it before
     * endDrag releases it.
     */
    private VelocityTracker velocityTracker;

    public LMViewPager(Context context) {
        super(context);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Replaces the adapter: the old one's pages are destroyed and its observer cleared, the new
     * one's pages are all created and page 0 becomes current (without onPageSelected).
     */
    public void setAdapter(LMPagerAdapter newAdapter) {
        // The observer is cleared first so the old adapter's later notifications no longer reach
        // this pager. The old pages are then destroyed inside one startUpdate/finishUpdate pair.
        if (adapter != null) {
            adapter.setInternalObserver(null);
            adapter.startUpdate(this);
            for (ItemInfo ii : items) {
                adapter.destroyItem(this, ii.position, ii.object);
            }
            adapter.finishUpdate(this);
            items.clear();
        }
        adapter = newAdapter;
        currentItem = 0;
        scroller.forceFinished(true);
        // The new page set starts at page 0, so the scroll jumps back to x 0 at once;
        // forceFinished above cancels any settle in flight.
        scrollTo(0, 0);
        setScrollState(SCROLL_STATE_IDLE);
        if (adapter != null) {
            adapter.setInternalObserver(observer);
            populate();
        }
        requestLayout();
    }

    /**
     * Moves to page item (clamped into range). onPageSelected fires only when the page really
     * changes; with always true the scroll is redone even for the current page.
     */
    public void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        if (count <= 0) {
            return;
        }
        // Clamp into range: with 5 pages, item 7 becomes 4 and -2 becomes 0.
        item = Math.max(0, Math.min(item, count - 1));
        if (item == currentItem && !always) {
            return;
        }
        // changed is computed before currentItem is overwritten. settle passes always true, so a
        // drag released short of a new page still snaps back to the current one without a
        // selection event.
        boolean changed = item != currentItem;
        currentItem = item;
        // populate runs first so the target page exists and is marked primary before the scroll
        // reaches it.
        populate();
        scrollToItem(item, smoothScroll);
        if (changed) {
            dispatchSelected(item);
        }
    }

    /** Creates every missing page and marks the current one as primary. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        adapter.startUpdate(this);
        for (int p = 0; p < count; p++) {
            // Positions that already have an entry are skipped, so repeated calls create each page
            // only once.
            if (infoForPosition(p) == null) {
                items.add(new ItemInfo(adapter.instantiateItem(this, p), p));
            }
        }
        // With an empty adapter there is no entry for currentItem, and no primary item is set.
        ItemInfo current = infoForPosition(currentItem);
        if (current != null) {
            adapter.setPrimaryItem(this, currentItem, current.object);
        }
        adapter.finishUpdate(this);
    }

    /**
     * Asks the adapter where each existing page now belongs. POSITION_UNCHANGED keeps the page's
     * position, a position outside 0..count-1 (including POSITION_NONE) destroys the page, and any
     * other value moves it. Whatever position the old current page moves to becomes the new
     * current item.
     */
    private void dataSetChanged() {
        int count = adapter.getCount();
        int newCurrent = currentItem;
        boolean updating = false;
        // Iterating backward lets items.remove(i) run without skipping the next entry.
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            int pos = adapter.getItemPosition(ii.object);
            if (pos == LMPagerAdapter.POSITION_UNCHANGED) {
                pos = ii.position;
            }
            if (pos < 0 || pos >= count) {
                // The startUpdate bracket opens only on the first removal, and finishUpdate closes
                // it after the loop.
                if (!updating) {
                    adapter.startUpdate(this);
                    updating = true;
                }
                adapter.destroyItem(this, ii.position, ii.object);
                items.remove(i);
                continue;
            }
            if (ii.position == currentItem) {
                newCurrent = pos;
            }
            ii.position = pos;
        }
        if (updating) {
            adapter.finishUpdate(this);
        }
        // If the current page was destroyed, newCurrent keeps the old index and is clamped: an old
        // current of 4 with count now 3 gives 2, and a count of 0 gives 0.
        newCurrent = count == 0 ? 0 : Math.max(0, Math.min(newCurrent, count - 1));
        boolean changed = newCurrent != currentItem;
        currentItem = newCurrent;
        populate();
        // Pages may have moved under a drag: snap to the current page; a finger still moving
        // simply starts a new drag from there.
        isDragging = false;
        scrollToItem(currentItem, false);
        requestLayout();
        // No selection is dispatched for an empty adapter, even when currentItem dropped to 0.
        if (changed && count > 0) {
            dispatchSelected(currentItem);
        }
    }

    private void dispatchSelected(int position) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPageSelected(position);
        }
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    /**
     * A linear search that asks the adapter which page object owns the child. A child with no
     * match is laid out at position 0 by onLayout.
     */
    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) {
            if (adapter != null && adapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    private void scrollToItem(int item, boolean smoothScroll) {
        int width = getWidth();
        int destX = item * width;
        int dx = destX - getScrollX();
        scroller.forceFinished(true);
        // A zero width (before layout) or zero distance takes the else branch, which jumps
        // straight there and goes idle.
        if (smoothScroll && width > 0 && dx != 0) {
            // Duration grows with distance: 200 ms plus 200 ms per page of dx. Half a page takes
            // 300 ms, one page 400 ms, and two or more pages hit the 600 ms cap.
            int duration = Math.min(MAX_SETTLE_DURATION, 200 + 200 * Math.abs(dx) / width);
            setScrollState(SCROLL_STATE_SETTLING);
            scroller.startScroll(getScrollX(), 0, dx, 0, duration);
            postInvalidateOnAnimation();
        } else {
            scrollTo(destX, 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    private void setScrollState(int state) {
        // Listeners hear only real transitions, so repeated idle requests from setAdapter,
        // scrollToItem and computeScroll stay silent.
        if (scrollState == state) {
            return;
        }
        scrollState = state;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPageScrollStateChanged(state);
        }
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the Scroller's current x and posts another frame until the scroll
        // finishes, then reports idle. forceFinished elsewhere ends this loop at once.
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            if (scroller.isFinished()) {
                setScrollState(SCROLL_STATE_IDLE);
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if (width <= 0) {
            return;
        }
        // floor keeps position as the page at the left edge. With width 1000 and l 2500, position
        // is 2, offset 0.5 and pixels 500.
        int position = (int) Math.floor(l / (float) width);
        int offsetPixels = l - position * width;
        float offset = offsetPixels / (float) width;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPageScrolled(position, offset, offsetPixels);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        // Every visible child is measured to exactly the padded content size, so each page fills
        // one pager.
        int childWidth = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int childHeight = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            ItemInfo ii = infoForChild(child);
            // Pages are spaced by the full pager width, matching scrollToItem's item * width. With
            // width 1000, page 3 starts at paddingLeft + 3000.
            int left = getPaddingLeft() + (ii != null ? ii.position : 0) * width;
            int top = getPaddingTop();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A width change moves every page, so the scroll is reset to the current page's new
        // offset. This is skipped mid-drag so the finger keeps control.
        if (w != oldw && !isDragging) {
            scroller.forceFinished(true);
            scrollTo(currentItem * w, 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    private boolean canDrag() {
        // Dragging needs setCanScroll(true), at least one page and a laid-out width, since settle
        // divides by the width.
        return canScroll && adapter != null && adapter.getCount() > 0 && getWidth() > 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canDrag()) {
            // A drag in progress is dropped when dragging is not allowed, and the velocity tracker
            // is released.
            endDrag();
            return false;
        }
        // Returning true once a drag starts lets this view take the gesture from its children. The
        // rest of the gesture then arrives at onTouchEvent.
        return handleTouch(ev, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canDrag()) {
            return false;
        }
        handleTouch(ev, true);
        // Always true while dragging is allowed, so this view keeps receiving the rest of the
        // gesture.
        return true;
    }

    /** Shared by both touch entry points; only onTouchEvent (follow true) moves the pages. */
    private boolean handleTouch(MotionEvent ev, boolean follow) {
        int action = ev.getActionMasked();
        // A new tracker is created when none exists. A fresh DOWN clears leftover movement from a
        // tracker that was not recycled.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else if (action == MotionEvent.ACTION_DOWN) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isDragging = false;
                trackPointer(ev, 0);
                // A scroll that differs from currentItem * width means the pages sit between
                // positions, for example after a settle was cut short.
                if (!scroller.isFinished() || getScrollX() != currentItem * getWidth()) {
                    // Catch a settling (or not yet settled) page and drag it from where it is.
                    scroller.forceFinished(true);
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = ev.getX(index);
                float dx = Math.abs(x - initialMotionX);
                // A drag begins only once horizontal travel passes the touch slop and exceeds
                // vertical travel, which leaves vertical gestures to the parent. dragStartX is
                // reset here so the page does not jump by the slop distance.
                if (!isDragging && dx > touchSlop && dx > Math.abs(ev.getY(index) - initialMotionY)) {
                    dragStartX = x;
                    startDrag();
                }
                if (isDragging && follow) {
                    // Scroll is clamped between page 0 and the last page, so there is no
                    // overscroll at either end.
                    int maxScroll = (adapter.getCount() - 1) * getWidth();
                    int scrollX = dragStartScrollX + (int) (dragStartX - x);
                    scrollTo(Math.max(0, Math.min(scrollX, maxScroll)), 0);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                trackPointer(ev, ev.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When the tracked finger lifts, tracking moves to another finger (index 1 if the
                // lifted one was 0, else 0). Both drag origins reset to that finger, so the page
                // does not jump.
                if (ev.getPointerId(ev.getActionIndex()) == activePointerId) {
                    trackPointer(ev, ev.getActionIndex() == 0 ? 1 : 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    // CANCEL settles to the nearest page only, ignoring velocity and the
                    // third-of-a-width rule.
                    settle(action == MotionEvent.ACTION_UP);
                }
                endDrag();
                break;
            default:
                break;
        }
        // When called from onInterceptTouchEvent, this value decides whether the gesture is taken
        // from the children.
        return isDragging;
    }

    /** Follows the pointer at index from now on, measuring slop and drag distance from here. */
    private void trackPointer(MotionEvent ev, int index) {
        activePointerId = ev.getPointerId(index);
        initialMotionX = ev.getX(index);
        initialMotionY = ev.getY(index);
        dragStartX = initialMotionX;
        dragStartScrollX = getScrollX();
    }

    private void startDrag() {
        isDragging = true;
        dragStartScrollX = getScrollX();
        ViewParent parent = getParent();
        if (parent != null) {
            // Stops ancestors from intercepting this gesture while the drag lasts.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    /**
     * Picks the page to settle on after a drag: the nearest one, or one page further in the drag
     * direction when the drag passed a third of the width, or the page the fling points to.
     */
    private void settle(boolean released) {
        int width = getWidth();
        int scrollX = getScrollX();
        // Example with width 1000 and current page 1: scrollX 1400 rounds to 1, but delta 400
        // exceeds 333, so the target is 2. A leftward fling (negative velocity) at scrollX 1100
        // gives floor(1.1)+1 = 2, and a rightward fling gives ceil(1.1)-1 = 1.
        float pos = scrollX / (float) width;
        int target = Math.round(pos);
        if (released) {
            // Units of 1000 give pixels per second, capped at the system's maximum fling velocity.
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            float velocity = velocityTracker.getXVelocity(activePointerId);
            int delta = scrollX - currentItem * width;
            if (Math.abs(velocity) > minFlingVelocity) {
                target = velocity < 0 ? (int) Math.floor(pos) + 1 : (int) Math.ceil(pos) - 1;
            } else if (target == currentItem && Math.abs(delta) > width / 3) {
                target = currentItem + (delta > 0 ? 1 : -1);
            }
        }
        // Out-of-range targets such as -1 or count are clamped by setCurrentItemInternal. always
        // true animates back to the current page when the target is unchanged.
        setCurrentItemInternal(target, true, true);
    }

    /**
     * Called for every UP or CANCEL, after settle has read the velocity.
     */
    private void endDrag() {
        isDragging = false;
        activePointerId = -1;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** Receives page scroll, selection and scroll state changes. */
    public interface OnPageChangeListener {
        /** Called while the pages scroll; position is the page at the left edge. */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        /** Called when a different page becomes the current one. */
        void onPageSelected(int position);

        /** 0 idle, 1 dragging, 2 settling. */
        void onPageScrollStateChanged(int state);
    }
}
