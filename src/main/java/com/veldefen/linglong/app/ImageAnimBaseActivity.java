package com.veldefen.linglong.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.veldefen.linglong.image.ImageBDInfo;
import com.veldefen.linglong.image.ImageInfo;
import com.veldefen.linglong.utils.ImageDisplayHelper;

/**
 * Screen that opens an image by growing it from its thumbnail (startRect) to the whole screen,
 * and closes by shrinking it back to the thumbnail, moved by targetX/targetY when another image
 * of the grid is showing by then. Subclasses set imageInfo and startRect, call initRootView after
 * setContentView, then startEnterAnimation; onSpringEnd follows the opening, onExitEnd the
 * closing.
 */
public class ImageAnimBaseActivity extends Activity {

    private static final long ANIM_DURATION = 300;

    protected ImageInfo imageInfo;
    protected ImageBDInfo startRect;
    protected ImageView animImageView;
    protected float targetX;
    protected float targetY;

    private FrameLayout animLayer;
    private ColorDrawable animBackground;
    private boolean opened;

    /**
     * Lays the animation layer (a background and the moving image) over the content.
     */
    public void initRootView() {
        animBackground = new ColorDrawable(0xFFFFFFFF);
        animLayer = new FrameLayout(this);
        animLayer.setBackgroundDrawable(animBackground);
        animImageView = new ImageView(this);
        animImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        animLayer.addView(animImageView, new FrameLayout.LayoutParams(0, 0));
        addContentView(animLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void onPrepare() {
    }

    public void initTitleBar() {
    }

    protected void startEnterAnimation() {
        ImageDisplayHelper.displayImage(imageInfo.url, animImageView);
        // Waits for the first layout, which gives the screen size.
        animLayer.post(new Runnable() {
            @Override
            public void run() {
                animateOpenOrClose();
            }
        });
    }

    /**
     * Opens the image when it is closed, closes it when it is open.
     */
    protected void animateOpenOrClose() {
        final boolean opening = !opened;
        opened = opening;
        RectF thumb = new RectF(startRect.x + targetX, startRect.y + targetY,
                startRect.x + targetX + startRect.width, startRect.y + targetY + startRect.height);
        final RectF from = opening ? thumb : getFullRect();
        final RectF to = opening ? getFullRect() : thumb;
        animLayer.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIM_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) animImageView.getLayoutParams();
                lp.leftMargin = Math.round(from.left + (to.left - from.left) * t);
                lp.topMargin = Math.round(from.top + (to.top - from.top) * t);
                lp.width = Math.round(from.width() + (to.width() - from.width()) * t);
                lp.height = Math.round(from.height() + (to.height() - from.height()) * t);
                animImageView.setLayoutParams(lp);
                animBackground.setAlpha(Math.round(255 * (opening ? t : 1 - t)));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (opening)
                    onSpringEnd();
                else
                    onExitEnd();
            }
        });
        animator.start();
    }

    /**
     * The whole screen, narrowed to the image's proportions once the image has loaded.
     */
    private RectF getFullRect() {
        float width = animLayer.getWidth();
        float height = animLayer.getHeight();
        Drawable drawable = animImageView.getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return new RectF(0, 0, width, height);
        float scale = Math.min(width / drawable.getIntrinsicWidth(), height / drawable.getIntrinsicHeight());
        float w = drawable.getIntrinsicWidth() * scale;
        float h = drawable.getIntrinsicHeight() * scale;
        return new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
    }

    protected void onSpringEnd() {
        animLayer.setVisibility(View.GONE);
    }

    protected void onExitEnd() {
    }
}
