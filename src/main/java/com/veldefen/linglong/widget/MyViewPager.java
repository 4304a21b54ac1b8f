package com.veldefen.linglong.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * ViewPager that reports a swipe toward the next page made on its last page.
 */
public class MyViewPager extends ViewPager {

    private OverScrollListener callback;
    private float downX;
    private final int touchSlop;

    public MyViewPager(Context context) {
        this(context, null);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallback(OverScrollListener callback) {
        this.callback = callback;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                // Checked before the pager handles the release, so the page is still the one
                // the gesture started on.
                if (callback != null && getAdapter() != null
                        && getCurrentItem() == getAdapter().getCount() - 1
                        && downX - ev.getX() > touchSlop) {
                    callback.onSwipePastEnd();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface OverScrollListener {
        void onSwipePastEnd();
    }
}
