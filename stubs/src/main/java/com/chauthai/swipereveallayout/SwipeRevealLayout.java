// Working replacement for SwipeRevealLayout (com.chauthai.swipereveallayout, not served): a row
// whose main view (child 1) slides right, by drag (close() slides it back), to show the secondary view
// (child 0) lying behind it at the left edge, the library's default drag edge.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Keeps the row's state in opened and mainLeft; onLayout puts the main view at mainLeft,
 * recomputed from opened whenever no drag or settle is running. ViewDragHelper moves the main view
 * between 0 and the secondary view's width, and settleTask reposts itself each frame until
 * settling ends.
 */
public class SwipeRevealLayout extends ViewGroup {
    private static final int MIN_FLING_VELOCITY = 300; // dp per second

    private final ViewDragHelper dragHelper;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging = false;
    private View mainView;
    private View secondaryView;
    /** Left edge of the main view: 0 when closed, the secondary view's width when open. */
    private int mainLeft = 0;
    private boolean opened = false;
    private boolean lockDrag = false;

    private final Runnable settleTask = new Runnable() {
        @Override
        public void run() {
            if (dragHelper.continueSettling(false)) {
                ViewCompat.postOnAnimation(SwipeRevealLayout.this, this);
            }
        }
    };

    /**
     * Reads none of the library's XML attributes, such as drag edge, mode or fling velocity, so
     * every row uses the left edge and fixed defaults.
     */
    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Only close and setLockDrag are offered; the library also has open, isOpened and a swipe
     * listener.
     */
    public void close(boolean animation) {
        opened = false;
        moveMainViewTo(0, animation);
    }

    public void setLockDrag(boolean lock) {
        this.lockDrag = lock;
    }

    private int openLeft() {
        return secondaryView == null ? 0 : secondaryView.getWidth();
    }

    private void moveMainViewTo(int left, boolean animation) {
        if (mainView == null) {
            return;
        }
        removeCallbacks(settleTask);
        if (animation && isLaidOut() && isAttachedToWindow()) {
            if (dragHelper.smoothSlideViewTo(mainView, left, mainView.getTop())) {
                ViewCompat.postOnAnimation(this, settleTask);
            }
        } else {
            dragHelper.abort();
            mainView.offsetLeftAndRight(left - mainView.getLeft());
            mainLeft = left;
            invalidate();
        }
    }

    private void findChildren() {
        secondaryView = getChildCount() >= 2 ? getChildAt(0) : null;
        mainView = getChildCount() >= 2 ? getChildAt(1) : getChildAt(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findChildren();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mainView == null || mainView.getParent() != this) {
            findChildren();
        }
        int width = 0;
        int height = 0;
        if (mainView != null) {
            measureChild(mainView, widthMeasureSpec, heightMeasureSpec);
            width = mainView.getMeasuredWidth();
            height = mainView.getMeasuredHeight();
        }
        width = resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec);
        height = resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec);
        if (secondaryView != null) {
            // The secondary view takes the row's height when it asks for match_parent.
            LayoutParams lp = secondaryView.getLayoutParams();
            int childHeightSpec = lp.height == LayoutParams.MATCH_PARENT
                    ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    : getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST), 0, lp.height);
            int childWidthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0, lp.width);
            secondaryView.measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        if (secondaryView != null) {
            secondaryView.layout(0, 0, secondaryView.getMeasuredWidth(), Math.min(height, secondaryView.getMeasuredHeight()));
        }
        if (mainView != null) {
            if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
                mainLeft = opened ? openLeft() : 0;
            }
            mainView.layout(mainLeft, 0, mainLeft + mainView.getMeasuredWidth(), mainView.getMeasuredHeight());
        }
    }

    private boolean canDrag() {
        return !lockDrag && mainView != null && secondaryView != null;
    }

    /** Marks a horizontal move past the touch slop as a drag, which the parent list may not take. */
    private void trackDrag(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(ev.getX() - downX);
            if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                dragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canDrag()) {
            return super.onInterceptTouchEvent(ev);
        }
        trackDrag(ev);
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canDrag()) {
            return super.onTouchEvent(event);
        }
        boolean wasDragging = dragging;
        trackDrag(event);
        dragHelper.processTouchEvent(event);
        if (!dragging) {
            // A tap stays a tap: this row's own click listener still runs.
            super.onTouchEvent(event);
        } else if (!wasDragging) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        return true;
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return !lockDrag && child == mainView && secondaryView != null;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(0, Math.min(left, openLeft()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return openLeft();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mainLeft = left;
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            if (!dragging) {
                // A tap or a vertical move leaves the row where it was.
                dragHelper.settleCapturedViewAt(opened ? openLeft() : 0, mainView.getTop());
                ViewCompat.postOnAnimation(SwipeRevealLayout.this, settleTask);
                return;
            }
            float minVelocity = MIN_FLING_VELOCITY * getResources().getDisplayMetrics().density;
            boolean open;
            if (xvel >= minVelocity) {
                open = true;
            } else if (xvel <= -minVelocity) {
                open = false;
            } else {
                open = mainView.getLeft() >= openLeft() / 2;
            }
            opened = open;
            if (dragHelper.settleCapturedViewAt(open ? openLeft() : 0, mainView.getTop())) {
                ViewCompat.postOnAnimation(SwipeRevealLayout.this, settleTask);
            }
        }
    }
}
