/*
 * Turns single taps on RecyclerView items into onItemClick calls, which subclasses override, and
 * consumes no touch. onInterceptTouchEvent feeds each event to a gesture detector that it builds
 * for the current RecyclerView. The detector's onDown records the child under the finger, and
 * onSingleTapConfirmed clicks that child.
 */
package cc.selvozo.linkactive.view;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.referral.PrefHelper;

public abstract class SimpleClickListener implements RecyclerView.OnItemTouchListener{

    private RecyclerView recyclerView;
    private View pressedView = null;
    private GestureDetectorCompat gestureDetector;
    public static String TAG = "LMSimpleClickListener";

    public void onItemClick(View view) {}

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private RecyclerView recyclerView;
        GestureListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            PrefHelper.DebugInner("onDown");
            // This is null when the touch lands outside every child, and a null view produces no
            // click.
            pressedView = recyclerView.findChildViewUnder(e.getX(), e.getY());
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            PrefHelper.DebugInner("onSingleTapConfirmed");
            if(pressedView != null) {
                // A tap confirmed while the list is still scrolling or settling is dropped, so a
                // touch that stops a moving list clicks nothing.
                if(recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    return false;
                }
                onItemClick(pressedView);
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The detector is rebuilt whenever events come from a different RecyclerView, so
        // findChildViewUnder searches the list that is being touched.
        if(recyclerView == null) {
            recyclerView = rv;
            gestureDetector = new GestureDetectorCompat(LinkedME.getLinkActiveInstance().getApplicationContext(), new GestureListener(recyclerView));
        } else if (recyclerView != rv) {
            // recyclerView变化时重新创建手势检测器
            recyclerView = rv;
            gestureDetector = new GestureDetectorCompat(LinkedME.getLinkActiveInstance().getApplicationContext(), new GestureListener(recyclerView));
        }
        gestureDetector.onTouchEvent(e);
        // Returning false means the listener never intercepts, so children and scrolling still get
        // every event and onTouchEvent here is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
}
