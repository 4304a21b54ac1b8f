/*
 * Runs a zoom transition from a list image to a full-width view. captureViews snapshots the window
 * above and below a host's image view, plus the image itself. The enter animation lays those
 * snapshots over the listener's three views, slides the top strip up and the bottom strip down,
 * and grows the image until it is as tall as the screen is wide, at the top. Calls go bindHost,
 * then a listener setter, then captureViews, then startEnterAnimation; startExitAnimation plays
 * the same motion backwards and reset clears the shared state.
 */
package com.veldefen.linglong.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veldefen.linglong.R;
import com.veldefen.linglong.listener.ZoomTargetHost;

import java.io.Serializable;

public class ZoomAnimator implements Serializable {

    private static final long ANIM_DURATION = 400;

    private ObjectAnimator animator;
    /**
     * Each SnapshotInfo holds a bitmap plus the margins and height used to place it: topInfo for
     * the strip above the image, bottomInfo for the strip below, itemInfo for the image itself.
     * captureViews fills them, both animations read them, and reset clears them.
     */
    private SnapshotInfo topInfo = new SnapshotInfo();
    private SnapshotInfo bottomInfo = new SnapshotInfo();
    private SnapshotInfo itemInfo = new SnapshotInfo();
    private Host host;
    /**
     * Reused buffer for getLocationOnScreen: index 0 is x, index 1 is y of the host image.
     */
    private int[] location = new int[2];

    private ZoomTargetHost listener;
    private Activity activity;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * Set by startEnterAnimation to screenWidth minus the image height and reused by the exit
     * animation; it is the height the item view gains between animated values 0 and 1.
     */
    private int heightDelta;

    public ZoomAnimator(Activity activity) {
        this.activity = activity;

        float[] screenSize = AppUtils2.getScreenSize(activity);
        this.screenWidth = (int) screenSize[0];
        this.screenHeight = (int) screenSize[1];
    }

    public ZoomTargetHost getListener() {
        return listener;
    }

    public void setTargetListener(ZoomTargetHost listener) {
        this.listener = listener;
    }

    public void setListener(ZoomTargetHost listener) {
        this.listener = listener;
    }

    /**
     * Needs a host from bindHost, since its image view is read unconditionally; does nothing while
     * the activity is not alive. The decor view is rendered into its drawing cache once, and all
     * three snapshots are cut from that one bitmap, so they show the same frame.
     */
    public void captureViews() {
        if (!AppUtils2.isActivityAlive(activity)) {
            return;
        }
        int statusBarHeight = AppUtils2.getStatusBarHeight(activity);

        ImageView imageView = host.getView();
        imageView.getLocationOnScreen(location);

        int left = location[0];
        int top = location[1];
        int bottomBarTop = top + imageView.getHeight();
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        decorView.setDrawingCacheEnabled(true);
        decorView.buildDrawingCache();
        Bitmap drawingCache = decorView.getDrawingCache();
        // 顶部
        int height = -1;
        TypedValue typedValue = new TypedValue();
        // The action bar height is read through the style found via textAppearanceLarge; if that
        // style lacks actionBarSize, the result stays -1.
        activity.getTheme().resolveAttribute(
                android.R.attr.textAppearanceLarge, typedValue, true);
        int[] textSizeAttr = new int[]{android.R.attr.actionBarSize};
        int indexOfAttrTextSize = 0;
        TypedArray a = activity.obtainStyledAttributes(typedValue.resourceId, textSizeAttr);
        height = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        a.recycle();

        Bitmap bitmapTop = null;
        // Crops from the status bar down to the image top when there is more than two bar heights
        // of room above the image, otherwise a strip one bar high. Example: status bar 60, bar 168
        // and image top 500 give 396 < 500, so the strip is 440 px tall.
        if (statusBarHeight + height * 2 < top) {
            bitmapTop = Bitmap.createBitmap(drawingCache, left - left, statusBarHeight, screenWidth, top - statusBarHeight);
        } else {
            bitmapTop = Bitmap.createBitmap(drawingCache, left - left, statusBarHeight, screenWidth, height);
        }
        int tabHeight = (int) activity.getResources().getDimension(R.dimen.tab_height);
        // 底部
        Bitmap bitmapBottom = null;
        // Crops from the image bottom to the screen bottom when more than a tab height remains,
        // otherwise only the last tabHeight pixels. Example: screen 1920, image bottom 1100 and
        // tab 150 give 1250 < 1920, so the strip is 820 px.
        if (bottomBarTop + tabHeight < screenHeight) {
            bitmapBottom = Bitmap.createBitmap(drawingCache, left - left, bottomBarTop, screenWidth, screenHeight - bottomBarTop);
        } else {
            bitmapBottom = Bitmap.createBitmap(drawingCache, left - left, screenHeight - tabHeight, screenWidth, tabHeight);
        }

        topInfo.top = 0;
        topInfo.left = 0;
        topInfo.height = bitmapTop.getHeight();
        topInfo.bitmap = bitmapTop;

        // This margin puts the strip's bottom edge at screenHeight - statusBarHeight, the same
        // status-bar shift that is subtracted from itemInfo.top.
        bottomInfo.top = screenHeight - bitmapBottom.getHeight() - statusBarHeight;
        bottomInfo.left = 0;
        bottomInfo.height = bitmapBottom.getHeight();
        bottomInfo.bitmap = bitmapBottom;

        String tag = (String) imageView.getTag(R.id.salon_adapter_item_icon_tag);
        itemInfo.top = top - statusBarHeight;
        itemInfo.left = left;
        itemInfo.height = imageView.getHeight();

        imageView.setDrawingCacheEnabled(true);
        Bitmap itemBitmap = imageView.getDrawingCache();
        // The copy keeps the pixels after the image view's drawing cache is switched off on the
        // next line.
        itemInfo.bitmap = itemBitmap.copy(itemBitmap.getConfig(), true);
        imageView.setDrawingCacheEnabled(false);
        decorView.setDrawingCacheEnabled(false);
    }

    public void startEnterAnimation() {
        listener.onEnterAnimationStart();
        // The animated value runs from 0 to 1; the update listener below turns it into margins and
        // heights for the three views.
        animator = ObjectAnimator.ofFloat(listener.getTopView(), "xq", 0.0F, 1.0F);
        animator.setDuration(ANIM_DURATION);

        final ImageView topView = (ImageView) listener.getTopView();
        RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams) topView.getLayoutParams();
        topLayoutParams.height = topInfo.height;
        topLayoutParams.width = screenWidth;
        topLayoutParams.topMargin = topInfo.top;
        topLayoutParams.leftMargin = topInfo.left;
        topView.setLayoutParams(topLayoutParams);
        topView.setImageBitmap(topInfo.bitmap);

        final ImageView bottomView = (ImageView) listener.getBottomView();
        RelativeLayout.LayoutParams bottomLayoutParams = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
        bottomLayoutParams.height = bottomInfo.height;
        bottomLayoutParams.width = screenWidth;
        bottomLayoutParams.topMargin = bottomInfo.top;
        bottomLayoutParams.leftMargin = bottomInfo.left;
        bottomView.setLayoutParams(bottomLayoutParams);
        bottomView.setImageBitmap(bottomInfo.bitmap);

        final ImageView itemView = listener.getItemView();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) itemView.getLayoutParams();
        layoutParams.height = itemInfo.height;
        layoutParams.width = screenWidth;
        layoutParams.topMargin = itemInfo.top;
        layoutParams.leftMargin = itemInfo.left;
        itemView.setLayoutParams(layoutParams);
        // Width is screenWidth, so the delta is how much taller the image must get to become
        // square at full width; for example, screen width 1080 and image height 600 give 480.
        heightDelta = layoutParams.width - layoutParams.height;
        final int initHeight = itemInfo.height;
        itemView.setImageBitmap(itemInfo.bitmap);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!AppUtils2.isActivityAlive(activity)) {
                    animator.cancel();
                    return;
                }
                float animateValue = (float) animation.getAnimatedValue();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topView.getLayoutParams();
                // The top strip moves up by its own height times the value; with height 440 the
                // top margin is -220 at 0.5 and -440 at 1.
                layoutParams.setMargins(0, (int)-(topInfo.height * animateValue), 0, 0);
                topView.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
                layoutParams.setMargins(0, (int)(bottomInfo.top + bottomInfo.height * animateValue), 0,
                        (int)-(bottomInfo.height * animateValue));
                bottomView.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams) itemView.getLayoutParams();
                // The image rises from itemInfo.top to 0 while its height goes from initHeight to
                // initHeight + heightDelta. Example: top 500, height 600 and delta 480 give top
                // 250 and height 840 at 0.5, and 0 and 1080 at 1.
                int top = (int) (itemInfo.top - itemInfo.top * animateValue);
                int height = (int)(initHeight + heightDelta * animateValue);
                layoutParams.setMargins(0, top, 0, 0);
                layoutParams.height = height;
                itemView.setLayoutParams(layoutParams);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!AppUtils2.isActivityAlive(activity)) {
                    return;
                }
                if (listener != null) {
                    listener.onEnterAnimationEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (!AppUtils2.isActivityAlive(activity)) {
                    return;
                }
                if (listener != null) {
                    listener.onEnterAnimationCancel();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        
        animator.start();
    }

    public void startExitAnimation() {
        if (topInfo == null || bottomInfo == null || itemInfo == null) {
            throw new NullPointerException("anim info is null");
        }

        // Cancels an enter animation that is still running, so two animators do not write the same
        // layout params; the enter listener's cancel callback then fires.
        if (animator != null) {
            animator.cancel();
        }

        // Without a listener there are no target views, so nothing is animated after the enter
        // animator is cancelled.
        if (listener != null) {
            listener.onExitAnimationStart();
        } else {
            return;
        }

        // the exit animation runs on its own animator; the field keeps the enter animator
        final ObjectAnimator exitAnimator = ObjectAnimator.ofFloat(listener.getTopView(), "xq", 1.0F, 0.0F);
        exitAnimator.setDuration(ANIM_DURATION);

        final ImageView topView = (ImageView) listener.getTopView();

        final ImageView bottomView = (ImageView) listener.getBottomView();

        final ImageView itemView = listener.getItemView();
        // initHeight is the captured image height and heightDelta is the value left by
        // startEnterAnimation, so the exit path repeats the enter frames in reverse, from 1 to 0.
        final int initHeight = itemInfo.height;
        exitAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!AppUtils2.isActivityAlive(activity)) {
                    animator.cancel();
                    return;
                }
                float animateValue = (float) animation.getAnimatedValue();

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topView.getLayoutParams();
                layoutParams.setMargins(0, (int)-(topInfo.height * animateValue), 0, 0);
                topView.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
                layoutParams.setMargins(0, (int)(bottomInfo.top + bottomInfo.height * animateValue), 0,
                        (int)-(bottomInfo.height * animateValue));
                bottomView.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams) itemView.getLayoutParams();
                int top = (int) (itemInfo.top - itemInfo.top * animateValue);
                int height = (int)(initHeight + heightDelta * animateValue);
                layoutParams.setMargins(0, top, 0, 0);
                layoutParams.height = height;
                itemView.setLayoutParams(layoutParams);
            }
        });
        exitAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!AppUtils2.isActivityAlive(activity)) {
                    return;
                }
                if (listener != null) {
                    listener.onExitAnimationEnd();
                }
                // reset clears the listener and host after notifying, so another run needs
                // bindHost and a new listener before captureViews.
                reset();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (!AppUtils2.isActivityAlive(activity)) {
                    return;
                }
                reset();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        exitAnimator.start();
    }
    
    /**
     * Returns the live itemInfo object, so a later reset clears what the caller holds.
     */
    public SnapshotInfo getItemInfo() {
        return itemInfo;
    }

    private void reset() {
        location[0] = 0;
        location[1] = 0;
        topInfo.clear();
        bottomInfo.clear();
        itemInfo.clear();
        host = null;
        listener = null;
    }

    /**
     * top and left are layout margins in pixels for the listener's view, height is its pixel
     * height, and bitmap is its snapshot.
     */
    public class SnapshotInfo implements Serializable {
        public int top;
        public int left;
        public int height;
        public Bitmap bitmap;

        public void clear() {
            bitmap = null;
            top = 0;
            left = 0;
            height = 0;
        }
    }

    public interface Host {
        ImageView getView();
    }


    /**
     * Clears the previous run's snapshots and listener before storing the host, so the listener
     * must be set after this call, not before.
     */
    public void bindHost(Host host) {
        reset();
        this.host = host;
    }
}
