/*
 * A FrameLayout whose one- and two-argument constructors chain into the three-argument one, which
 * passes context, attributes and style to FrameLayout and then calls init.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RefreshLayout extends FrameLayout {


    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(0);
    }


    private void init(int i) {


    }



}
