/*
 * Reports the estimated soft keyboard height and visibility for an activity through a global
 * layout listener on its decor view, measuring from the bottom edge of the visible display frame.
 * register keeps the decor view and the listener in fields so that unregister can remove that same
 * listener. unregister before any register does nothing. A second register overwrites both fields,
 * so only the latest listener can then be removed.
 */
package com.veldefen.linglong.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityHelper {

    private View decorView;
    private ViewTreeObserver.OnGlobalLayoutListener listener;


    public interface KeyboardVisibilityListener {
        void onKeyboardChanged(int keyboardHeight, boolean visible);
    }

    public void register(final Activity activity,
                                final KeyboardVisibilityListener visibilityListener) {
        decorView = activity.getWindow().getDecorView();
        listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // -1 makes the first layout pass report unless the computed height equals -1. Later
            // passes report only on a change.
            int previousHeight = -1;
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                int bottom = r.bottom;
                int screenBottom = decorView.getHeight();
                // Uses the frame's bottom rather than its height, so a top inset is not counted as
                // keyboard. Example: a decor height of 1920 and a bottom of 1100 give 820 and a
                // ratio of 0.57, so visible is true.
                int keyboardHeight = screenBottom - bottom;
                if (previousHeight != keyboardHeight) {
                    double percentage = bottom / ((double) screenBottom);
                    boolean visible = !(percentage > 0.8);
                    visibilityListener.onKeyboardChanged(keyboardHeight, visible);
                }
                previousHeight = keyboardHeight;
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public void unregister() {
        if (decorView != null) {
            decorView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }
}
