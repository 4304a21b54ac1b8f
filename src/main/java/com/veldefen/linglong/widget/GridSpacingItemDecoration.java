/*
 * Sets the per-item offsets of a grid-style RecyclerView, so columns share the screen width with
 * outer edge margins, plus gaps of dividerSize between and below items. getItemOffsets renumbers
 * positions relative to startPosition and asks the layout manager for the span count. It then
 * picks one of four offset shapes through isLastRow, isLastColumn and isFirstColumn, checked in
 * that order. The divider color, size and start position are set through setters after
 * construction; dividerSize stays 0 until setDividerSize is called.
 */
package com.veldefen.linglong.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.veldefen.linglong.utils.AppUtils2;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private Paint dividerPaint;
    private final Activity activity;
    private int dividerSize;
    private int dividerColor;
    private int edgeMargin;
    private int screenWidth;
    private int screenHeight;
    /**
     * Adapter positions below this value get no offsets, and later positions are counted from it,
     * so leading items can sit above the grid.
     */
    private int startPosition;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    private int orientation;

    public GridSpacingItemDecoration(Activity activity) {
        this(activity, VERTICAL);
    }

    public GridSpacingItemDecoration(Activity activity, int orientation) {
        this.orientation = orientation;
        this.activity = activity;
        dividerPaint = new Paint();
        // The screen width is captured once here. getItemOffsets divides this width among the
        // columns, not the RecyclerView's own width.
        float[] size = AppUtils2.getScreenSize(this.activity);
        screenWidth = (int) size[0];
        screenHeight = (int) size[1];
        edgeMargin = AppUtils2.dpToPx(this.activity, 16);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
    }

    /**
     * Also applies the color to the paint used by drawVertical and drawHorizontal.
     */
    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        dividerPaint.setColor(dividerColor);
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public void setDividerSize(int dividerSize) {
        this.dividerSize = dividerSize;
    }

    protected void drawVertical(Canvas c, RecyclerView parent) {
        int position = ((RecyclerView.LayoutParams) parent.getLayoutParams()).getViewLayoutPosition();
        if (position < startPosition) return;
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        // Paints a dividerSize-wide strip to the right of each attached child, spanning the padded
        // height of the list.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerSize;
            c.drawRect(left, top, right, bottom, dividerPaint);
        }
    }

    protected void drawHorizontal(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        // Paints a dividerSize-tall strip below each attached child, spanning the padded width of
        // the list.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerSize;
            c.drawRect(left, top, right, bottom, dividerPaint);
        }
    }

    /**
     * Returns the span count of a GridLayoutManager or StaggeredGridLayoutManager, and -1 for any
     * other layout manager.
     */
    private int getSpanCount(RecyclerView parent) {
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager)
                    .getSpanCount();
        }
        return spanCount;
    }

    /**
     * Worked example: a 1080 px screen, 3 spans, edgeMargin 48 px and dividerSize 48 px.
     * childFullWidth is 360 and childWidth is (1080 - 96 - 96) / 3 = 296. A first-column item gets
     * left 48 and right 16, a middle one 32 on each side, and a last-column one left 16 and right
     * 48. Each column's two offsets add to 64, which is 360 - 296.
     */
    @Override
    @Deprecated
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        if (position < startPosition) return;
        position = position - startPosition;
        int spanCount = getSpanCount(parent);
        // Counts only the items from startPosition on, to match the renumbered position.
        int childCount = parent.getAdapter().getItemCount() - startPosition;
        int childFullWidth = screenWidth / spanCount;
        int childWidth = (screenWidth - 2 * edgeMargin - (spanCount - 1) * dividerSize) / spanCount;
        // The last-row test wins over the column tests, so items in that row get only a right
        // offset of dividerSize, with no edge margin and no bottom gap.
        if (isLastRow(parent, position, spanCount, childCount))
            outRect.set(0, 0, dividerSize, 0);
        else if (isLastColumn(parent, position, spanCount, childCount))
            outRect.set(childFullWidth - edgeMargin - childWidth, 0, edgeMargin, dividerSize);
        else if (isFirstColumn(parent, position, spanCount, childCount))
            outRect.set(edgeMargin, 0, childFullWidth - edgeMargin - childWidth, dividerSize);
        else
            outRect.set((childFullWidth - childWidth) / 2, 0, (childFullWidth - childWidth) / 2, dividerSize);
    }


    /**
     * In vertical grids, a position ends a row when position + 1 is a multiple of spanCount, e.g.
     * positions 2, 5 and 8 with 3 spans. A horizontal staggered grid instead treats the trailing
     * partial group as its last column.
     */
    private boolean isLastColumn(RecyclerView parent, int pos, int spanCount,
                                 int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            if ((pos + 1) % spanCount == 0) {
                return true;
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager)
                    .getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                if ((pos + 1) % spanCount == 0) {
                    return true;
                }
            } else {
                childCount = childCount - childCount % spanCount;
                if (pos >= childCount)
                    return true;
            }
        }
        return false;
    }

    /**
     * Rounds childCount down to a multiple of spanCount and treats positions at or past that value
     * as the last row. With 7 items and 3 spans the value is 7 - 1 = 6, so only position 6
     * qualifies. A horizontal staggered grid uses the column-style test instead, since its axes
     * are swapped.
     */
    private boolean isLastRow(RecyclerView parent, int pos, int spanCount,
                              int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            childCount = childCount - childCount % spanCount;
            if (pos >= childCount)
                return true;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager)
                    .getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                childCount = childCount - childCount % spanCount;
                if (pos >= childCount)
                    return true;
            } else {
                if ((pos + 1) % spanCount == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks GridLayoutManager only: position + 1 leaving remainder 1 marks a row start, e.g.
     * positions 0, 3 and 6 with 3 spans. Any other layout manager gets false.
     */
    public boolean isFirstColumn(RecyclerView parent, int pos, int spanCount,
                                 int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            if ((pos + 1) % spanCount == 1) {
                    return true;


            }
        }
        return false;
    }
}
