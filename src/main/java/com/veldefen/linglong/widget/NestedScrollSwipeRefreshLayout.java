/*
 * A SwipeRefreshLayout that also acts as a nested-scrolling child. While it intercepts touches, it
 * offers each vertical drag to a nested-scrolling parent before its own pull-to-refresh sees it,
 * and it holds refresh back while a StickyNavLayout child is scrolled. All NestedScrollingChild
 * methods hand off to one NestedScrollingChildHelper. onFinishInflate finds the StickyNavLayout.
 * onInterceptTouchEvent starts a nested scroll on ACTION_DOWN, dispatches pre-scroll and scroll on
 * each move once the drag passes the touch slop, and stops on ACTION_UP or ACTION_CANCEL, keeping
 * pointer id, last Y and the drag flag between calls.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class NestedScrollSwipeRefreshLayout extends SwipeRefreshLayout implements NestedScrollingChild {
    private static final String TAG = NestedScrollSwipeRefreshLayout.class.getSimpleName();
    /**
     * Y of the active pointer at the last intercepted event, shifted by any window offset the
     * nested parent reports, so the next delta is measured in this view's moved frame.
     */
    private float lastMotionY;
    /**
     * Marks that no gesture is tracked; getActivePointerY also returns it, as a float, when the
     * pointer id is missing from an event.
     */
    private static final int INVALID_POINTER = -1;
    private int activePointerId = INVALID_POINTER;
    /**
     * Output arrays reused on every dispatch so moves allocate nothing; the helper fills them, and
     * index 1 holds the vertical value for both this and consumed.
     */
    private final int[] offsetInWindow = new int[2];
    private final int[] consumed = new int[2];
    /**
     * Set once a single move's delta reaches touchSlop and cleared on down, up and cancel; the
     * test is per event, not cumulative, so with a slop of 8 three moves of 3 px each never set
     * it.
     */
    private boolean isDragging = false;
    private int touchSlop;    // 滑动临界值
    /**
     * First StickyNavLayout child found after inflation; it stays null when there is none, which
     * turns the refresh hold-back check off.
     */
    private StickyNavLayout stickyNavLayout;
    private NestedScrollingChildHelper nestedHelper = new NestedScrollingChildHelper(this);

    public NestedScrollSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public NestedScrollSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The field initialisers have run by now, so nestedHelper exists here.
        setNestedScrollingEnabled(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // SwipeRefreshLayout's constructor calls this before the field initialisers have run.
        if (nestedHelper == null) {
            return;
        }
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (getChildAt(i) instanceof StickyNavLayout) {
                stickyNavLayout = (StickyNavLayout) getChildAt(i);
                break;
            }
        }
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN: {
                // Tracks the gesture's first pointer; if its Y can't be read, the down is not
                // intercepted.
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                float initialY = getActivePointerY(ev, activePointerId);
                if (initialY == INVALID_POINTER) {
                    return false;
                }
                lastMotionY = initialY;
                // The nested scroll starts here so the parent is ready for the pre-scroll calls of
                // later moves; super still sees the down so SwipeRefreshLayout can set up its own
                // drag state.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                super.onInterceptTouchEvent(ev);
                isDragging = false;
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == INVALID_POINTER) {
                    return false;
                }
                float activePointerY = getActivePointerY(ev, activePointerId);
                if (activePointerY == INVALID_POINTER) {
                    return false;
                }

                // Positive when the finger moves up: with lastMotionY at 500 and the pointer now
                // at 480, deltaY is 20.
                int deltaY = (int) (lastMotionY - activePointerY);
                lastMotionY = activePointerY;

                if (Math.abs(deltaY) >= touchSlop) {
                    isDragging = true;

                }
                //往下滑的时候StickyNavLayout处于完全展开状态，才分发给刷新事件
                if (deltaY < 0 && stickyNavLayout != null && stickyNavLayout.getScrollY() != 0) {
                    // Returning here also skips the nested pre-scroll, so the parent is not
                    // offered this downward move either.
                    return false;
                }

                // The parent gets first claim on the delta, and the helper reports true only when
                // it consumed some. For example, with deltaY 20 and the parent taking 12, the
                // remaining 8 is offered back below as unconsumed scroll.
                if (isDragging && dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow)) {
                    // Subtracting the window offset keeps the next delta relative to where this
                    // view now sits after the parent moved it.
                    lastMotionY -= offsetInWindow[1];
                    deltaY -= consumed[1];
                    ev.offsetLocation(0, consumed[1]);  //将内部滑动的距离补回来
                    if (dispatchNestedScroll(0, 0, 0, deltaY, offsetInWindow)) {
                        lastMotionY -= offsetInWindow[1];
                        ev.offsetLocation(0, offsetInWindow[1]);
                    }
                    // The move is left to the child, so neither super nor the refresh gesture acts
                    // on it.
                    return false;
                }

                // Nothing was consumed by a parent, so SwipeRefreshLayout decides as usual whether
                // to start pulling.
                return super.onInterceptTouchEvent(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the nested scroll on both up and cancel, and clearing the pointer and
                // flag, keeps this gesture's state out of the next one.
                stopNestedScroll();
                activePointerId = INVALID_POINTER;
                isDragging = false;
                return super.onInterceptTouchEvent(ev);

        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Returns the Y of pointerId in this event, or INVALID_POINTER when the id is not present, as
     * after that pointer has lifted.
     */
    private float getActivePointerY(MotionEvent event, int pointerId) {
        int pointerIndex = MotionEventCompat.findPointerIndex(event, pointerId);
        if (pointerIndex < 0) {
            return INVALID_POINTER;
        }
        return MotionEventCompat.getY(event, pointerIndex);
    }
}
