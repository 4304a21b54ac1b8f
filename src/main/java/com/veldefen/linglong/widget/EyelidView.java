/*
 * Draws a filled rectangle from the top edge whose height follows a looping animation, like a lid
 * closing and opening. start and stop switch between the idle and running states. The attach,
 * detach and visibility callbacks pause and resume the animator only while running, and onDraw
 * paints nothing while idle.
 */
package com.veldefen.linglong.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class EyelidView extends View {

    /**
     * Animated value from 0 to 1, written by the update listener and read in onDraw.
     */
    private float progress;
    private int duration = 1000;
    /**
     * idle gates drawing; running gates pausing and resuming on attach, detach and visibility
     * changes.
     */
    private boolean idle = true;
    private boolean running;
    /**
     * When true the lid starts full and shrinks, drawing the height times one minus progress.
     */
    private boolean fromFull;

    private Paint paint;
    private ValueAnimator animator;

    public EyelidView(Context context) {
        super(context);
        init();
    }

    public EyelidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EyelidView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);

        setBackground(null);
        setFocusable(false);
        setEnabled(false);
        setFocusableInTouchMode(false);

        // Runs 0 to 1, then back again, forever. The duration is set here and again by setDuration.
        animator = ValueAnimator.ofFloat(0, 1).setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progress = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * Does nothing unless idle, so repeated calls do not restart the animation.
     */
    public void start() {
        if (idle) {
            running = true;
            idle = false;
            animator.start();
        }
    }

    /**
     * 就是start
     */
    public void resume() {
        // Starts the animator again without changing idle or running, so a rectangle appears only
        // if start ran and stop has not.
        animator.start();
    }

    public void stop() {
        running = false;
        // end followed by cancel leaves the animator stopped, and idle then hides the rectangle on
        // the next draw.
        animator.end();
        animator.cancel();
        idle = true;
    }

    public void setDuration(int duration) {
        this.duration = duration;
        animator.setDuration(duration);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Continues from the point where onDetachedFromWindow paused it.
        if (running) {
            animator.resume();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (running) {
            animator.pause();
        }
        super.onDetachedFromWindow();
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

    public void setFromFull(boolean fromFull) {
        this.fromFull = fromFull;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!idle) {
            float bottom;
            if (!fromFull) {
                bottom = getHeight() * progress;
            } else {
                bottom = getHeight() * (1 - progress);
            }

            // The lid never covers more than half the view. Example: height 200 and progress 0.7
            // give 140, capped to 100; with fromFull they give 60.
            if (bottom >= getHeight() / 2) {
                bottom = getHeight() / 2;
            }

            canvas.drawRect(0, 0, getWidth(), bottom, paint);
        }
    }

    private boolean isFinished() {
        return !running && progress <= 0.001f;
    }
}
