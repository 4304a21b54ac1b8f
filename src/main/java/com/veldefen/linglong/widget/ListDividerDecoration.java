/*
 * Reserves a gap after each RecyclerView child and paints it in one colour. getItemOffsets makes
 * room by adding dividerSize to the bottom or right offset, and onDraw paints a strip of the same
 * thickness just past each child's margin, so both read the same dividerSize and orientation.
 * dividerSize starts at zero, which leaves no gap, until setDividerSize is called.
 */
package com.veldefen.linglong.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider for a linear list: a gap of dividerSize after every item (below it in a vertical list,
 * right of it in a horizontal one), filled with dividerColor.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    /**
     * One paint serves every strip; until setDividerColor runs it keeps Paint's default colour.
     */
    private final Paint dividerPaint = new Paint();
    private int dividerSize;

    public ListDividerDecoration(int orientation) {
        this.orientation = orientation;
    }

    public void setDividerSize(int dividerSize) {
        this.dividerSize = dividerSize;
    }

    public void setDividerColor(int dividerColor) {
        dividerPaint.setColor(dividerColor);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any value other than VERTICAL, HORIZONTAL included, takes the horizontal branch.
        if (orientation == VERTICAL)
            outRect.set(0, 0, 0, dividerSize);
        else
            outRect.set(0, 0, dividerSize, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == VERTICAL) {
                // The strip starts after the bottom margin: a child ending at 300 with margin 8
                // and size 2 fills 308 to 310.
                int top = child.getBottom() + params.bottomMargin;
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                        top + dividerSize, dividerPaint);
            } else {
                int left = child.getRight() + params.rightMargin;
                c.drawRect(left, parent.getPaddingTop(), left + dividerSize,
                        parent.getHeight() - parent.getPaddingBottom(), dividerPaint);
            }
        }
    }
}
