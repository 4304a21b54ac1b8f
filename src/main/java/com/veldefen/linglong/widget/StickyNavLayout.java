package com.veldefen.linglong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Vertical container whose scroll position NestedScrollSwipeRefreshLayout reads: a pull only
 * refreshes while it is scrolled to the top.
 */
public class StickyNavLayout extends LinearLayout {

    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
