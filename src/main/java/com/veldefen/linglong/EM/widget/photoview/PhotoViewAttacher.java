/*
 * Makes an ImageView zoomable through two matrices: baseMatrix fits the drawable into the view,
 * and suppMatrix holds the user's zoom and drag on top of it. The constructor switches the view to
 * matrix scaling and registers this object for touches and layout changes. Each touch goes first
 * to the scale detector, then to the gesture detector. Pinch, double tap and drag only edit
 * suppMatrix and then call apply, which pulls the picture back within the view and draws base
 * followed by supp. Scale is read from suppMatrix alone, so 1 means the plain fit.
 */
package com.veldefen.linglong.EM.widget.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: the picture is fitted to the view, pinch or double tap zooms it
 * (up to MAX_SCALE times), a drag moves a zoomed picture within its edges, and a single tap goes
 * to the OnViewTapListener.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    /**
     * Upper bound on suppMatrix's scale; zoomBy keeps that scale between 1 and this value.
     */
    private static final float MAX_SCALE = 3f;
    /**
     * A double tap below this scale zooms to it, and at or above it returns to 1.
     */
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final ImageView imageView;
    /** Fits the picture into the view. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and drag on top of the fit. */
    private final Matrix suppMatrix = new Matrix();
    /**
     * Scratch matrix rebuilt from base then supp on each apply and handed to the view.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch array filled by getScale on each call.
     */
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private OnViewTapListener viewTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // ImageView uses its image matrix only in MATRIX scale type, so setImageMatrix in apply
        // would otherwise have no effect.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The factor is relative to the previous scale event, so successive calls
                        // compound through postScale on suppMatrix.
                        zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll events during a pinch are ignored, so a two-finger zoom does not also
                // pan.
                if (!scaleDetector.isInProgress()) {
                    // The distances are the previous position minus the current one, so they are
                    // negated to move the picture with the finger.
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    apply();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Example: at scale 1.5 the target is 2 and the factor is 2/1.5≈1.33; at scale 3
                // the target is 1 and the factor is 1/3.
                float target = getScale() < DOUBLE_TAP_SCALE ? DOUBLE_TAP_SCALE : 1f;
                zoomBy(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(PhotoViewAttacher.this.imageView, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    /** Fits the current picture to the view again and drops the zoom. */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        // Space left for content once padding is removed; update and apply both measure it this
        // way.
        int width = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int height = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        // Both matrices are cleared first, so any refit drops the zoom; with no drawable or a zero
        // size, baseMatrix stays the identity.
        baseMatrix.reset();
        suppMatrix.reset();
        if (drawable != null && width > 0 && height > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // CENTER scales uniformly so the whole picture fits, then centres it; a 1000×500
            // picture in 500×500 becomes 500×250 at y 125.
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Decided only when a gesture starts, from the scale at that moment.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
            // A zoomed picture keeps the drag; otherwise a pager around it may take the swipe.
            v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        }
        // Feeding the scale detector first means isInProgress already reflects this event when
        // onScroll checks it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change of size refits, so moving the view without resizing keeps the zoom.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    private float getScale() {
        // Only MSCALE_X is read; every postScale here uses the same factor for x and y, and
        // translations leave it unchanged.
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // Clamps so that scale × factor stays in 1..MAX_SCALE: at scale 2.5 a factor of 1.5
        // becomes min(1.5, 1.2) = 1.2, giving 3; at scale 1 a factor of 0.8 becomes 1.
        factor = Math.max(1f / scale, Math.min(factor, MAX_SCALE / scale));
        // Scaling about the focus point keeps that point fixed on screen.
        suppMatrix.postScale(factor, factor, focusX, focusY);
        apply();
    }

    /** Keeps the picture on screen (centred where it is smaller than the view) and draws it. */
    private void apply() {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Gives the picture's current bounds on screen under base followed by supp.
            drawMatrix.mapRect(rect);
            int width = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
            int height = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
            // The correction goes into suppMatrix, so it persists into the next drag or zoom.
            suppMatrix.postTranslate(shift(rect.left, rect.right, width), shift(rect.top, rect.bottom, height));
        }
        // Rebuilt after the correction; with no drawable, the matrices are drawn without
        // correction.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    /** How far to move the span start..end so that it covers 0..size, or is centred in it. */
    private static float shift(float start, float end, int size) {
        // Example: span 100..300 in size 500 gives (500 − 200) / 2 − 100 = 50, moving it to
        // 150..350.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        // A span larger than the view with a gap at the start: start 20, end 800, size 500 gives
        // −20.
        if (start > 0) {
            return -start;
        }
        // Gap at the end: start −400, end 400, size 500 gives 100, moving the span to −300..500.
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
