/*
 * A WebView whose three touch entry points catch any exception thrown by the base implementation,
 * log it, and report the event as not handled.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.veldefen.linglong.utils.AppUtils;

public class ValidXWalkView extends WebView {

    private static final String TAG = ValidXWalkView.class.getSimpleName();

    public ValidXWalkView(Context context) {
        super(context);
    }

    public ValidXWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean isValid = false;
        try {
            isValid = super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            AppUtils.logDebug(TAG, "onInterceptTouchEvent  崩溃了。。。");
            e.printStackTrace();
        }
        // On failure, false means this view does not intercept, so the event continues on to its
        // children.
        return isValid;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean isValid = false;
        try {
            isValid = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logDebug(TAG, "dispatchTouchEvent  崩溃了。。。");
        }
        // On failure, false tells the parent the event was not consumed. For a down event, that
        // means the rest of the gesture is not delivered to this view.
        return isValid;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isValid = false;
        try {
            isValid = super.onTouchEvent(event);
        } catch (Exception e) {
            AppUtils.logDebug(TAG, "onTouchEvent  崩溃了。。。");
            e.printStackTrace();
        }
        return isValid;
    }
}
