/*
 * A conversation list that never scrolls itself and measures to its full content height, so it can
 * sit inside an outer scrolling container.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.veldefen.linglong.EM.widget.EaseConversationList;

/**
 * 不可滑动、高度完全展开的会话列表
 */
public class NotScrollConversationListView extends EaseConversationList {
    public NotScrollConversationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Move events are swallowed before reaching the list, so it can't scroll, while down and
        // up still pass through for item taps.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size the measure spec's size bits can hold;
        // AT_MOST with it lets the list measure every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
