package com.veldefen.linglong.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing for a grid: edgeSpacing on the outer sides, horizontalSpacing between columns (all
 * items keep the same width) and verticalSpacing above every row, with a lineWidth-thick line in
 * lineColor drawn in the middle of the gaps between items. The first skipCount items (headers)
 * are left alone.
 */
public class GridDividerDecoration2 extends RecyclerView.ItemDecoration {

    private final int lineWidth;
    private final int horizontalSpacing;
    private final int verticalSpacing;
    private final int edgeSpacing;
    private final Paint linePaint = new Paint();
    private int skipCount;

    public GridDividerDecoration2(int lineWidth, String lineColor, int horizontalSpacing,
                                  int verticalSpacing, int edgeSpacing) {
        this.lineWidth = lineWidth;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.edgeSpacing = edgeSpacing;
        linePaint.setColor(Color.parseColor(lineColor));
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }

    private int getSpanCount(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        return layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int index = parent.getChildAdapterPosition(view) - skipCount;
        if (index < 0) return;
        int spanCount = getSpanCount(parent);
        int column = index % spanCount;
        // Each item gets an equal share of the horizontal space taken by edges and gaps.
        int share = (2 * edgeSpacing + (spanCount - 1) * horizontalSpacing) / spanCount;
        int left = edgeSpacing + column * (horizontalSpacing - share);
        outRect.set(left, verticalSpacing, share - left, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int spanCount = getSpanCount(parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int index = parent.getChildAdapterPosition(child) - skipCount;
            if (index < 0) continue;
            if (index % spanCount > 0) {
                float x = child.getLeft() - horizontalSpacing / 2f;
                c.drawRect(x - lineWidth / 2f, child.getTop(), x + lineWidth / 2f, child.getBottom(), linePaint);
            }
            if (index >= spanCount) {
                float y = child.getTop() - verticalSpacing / 2f;
                c.drawRect(child.getLeft(), y - lineWidth / 2f, child.getRight(), y + lineWidth / 2f, linePaint);
            }
        }
    }
}
