/*
 * A FrameLayout that, when its width is exact, sets its height from a width-to-height ratio taken
 * from the RatioLayout styleable or from setRatio.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.veldefen.linglong.R;

/**
 * 用于保持特定宽高比的FrameLayout，宽度确定时按比例计算高度
 */
public class RatioLayout extends FrameLayout {
    private float ratio = 0.0f;

    public RatioLayout(Context context) {
        this(context, null);
    }

    public RatioLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.RatioLayout);
        // Index 0 of the styleable supplies the ratio; it is 0 when missing, which leaves
        // measuring untouched.
        ratio = tArray.getFloat(0, 0f);
        tArray.recycle();
    }

    /**
     * The new ratio is used at the next measure pass.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        // Only an exact width with a non-zero ratio fixes the height, padding excluded. A 300 px
        // content width with ratio 1.5 gives 300 / 1.5 + 0.5 = 200.5, truncated to 200; vertical
        // padding is then added back and the height spec becomes EXACTLY.
        if (widthMode == MeasureSpec.EXACTLY && ratio != 0) {
            int realWidth = (int) (width / ratio + 0.5f);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(realWidth + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
