/*
 * Replays its own text as an animation: start takes the text out of the field, and onDraw paints
 * it character by character, each new character fading in, then repeats from empty. The field is
 * disabled and unfocusable. reset stops the animator and puts the text back, and visibility
 * changes pause and resume it while running.
 */
package com.veldefen.linglong.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;

public class GraduallyTextView extends EditText {
    /**
     * Animated value from 0 to 100; each character owns a slice of charStep units.
     */
    private float progress;
    private int duration = 2000;
    private boolean idle = true;
    private boolean running;

    private Paint paint;
    private ValueAnimator animator;
    private CharSequence text;
    private int textLength;
    private float startX;
    private float charStep;
    /**
     * Used by onDraw as the baseline y coordinate of the drawn text; start sets it to 0x58.
     */
    private int color = 0;

    public GraduallyTextView(Context context) {
        super(context);
        init();
    }

    public GraduallyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraduallyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        setBackground(null);
        setCursorVisible(false);
        setFocusable(false);
        setEnabled(false);
        setFocusableInTouchMode(false);

        animator = ValueAnimator.ofFloat(0, 100).setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progress = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void start() {
        if (idle) {
            textLength = getText().length();
            // Only non-empty text starts the animation; the text is saved in text before setText
            // clears the field.
            if (!TextUtils.isEmpty(getText().toString())) {
                running = true;
                idle = false;
                text = getText();
                startX = getTextScaleX() * 10;
                color = 0x58;
                paint.setColor(getCurrentTextColor());
                paint.setTextSize(getTextSize());
                // Fixes the minimum width at the current width so clearing the text does not
                // shrink the view.
                setMinWidth(getWidth());
                setText("");
                setHint("");
                animator.start();

                // Example: four characters give charStep 25.
                charStep = 100f / textLength;
            }
        }
    }

    /**
     * 状态复位
     */
    public void reset() {
        running = false;
        animator.end();
        animator.cancel();
        idle = true;
        // Restores the text that start saved.
        setText(text);
    }

    public void setDuration(int duration) {
        this.duration = duration;
        animator.setDuration(duration);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (running) {
            if (visibility == VISIBLE) {
                animator.resume();
            } else {
                animator.pause();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!idle) {
            paint.setAlpha(255);

            // Example: abcd at progress 60 draws ab at full alpha, then c at alpha 255 times
            // 10/25, about 102, placed after the measured width of ab.
            if (progress / charStep >= 1) {
                canvas.drawText(String.valueOf(text), 0, (int) (progress / charStep),
                        startX, color, paint);
            }

            paint.setAlpha((int) (255 * ((progress % charStep) / charStep)));
            int charPos = (int) (progress / charStep);
            // At progress 100, charPos equals textLength, so only the full text is drawn.
            if (charPos < textLength) {
                canvas.drawText(String.valueOf(text.charAt(charPos)), 0, 1,
                        startX + getPaint().measureText(text.subSequence(0, charPos).toString()),
                        color, paint);
            }
        }
    }
}
