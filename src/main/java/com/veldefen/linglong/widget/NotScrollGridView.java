/*
 * A GridView that lays out all its cells at full height and ignores drags, for use inside a
 * scrolling parent.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * 可以在scrollview中完全展开的GridView
 */

public class NotScrollGridView extends GridView {
    public NotScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 不拦截点击事件，往里面传
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Reporting the move as handled without calling super stops the grid from scrolling.
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size the spec can hold makes the grid measure every row instead
        // of only its visible part.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
