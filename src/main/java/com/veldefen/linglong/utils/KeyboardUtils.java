/*
 * Watches an activity's decor view through a global layout listener and reports the estimated soft
 * keyboard height, plus a visibility flag, to a callback each time that height changes. The height
 * is the decor view height minus the height of the visible display frame.
 */
package com.veldefen.linglong.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardUtils {

    public static void observeKeyboard(Activity activity,
                                final KeyboardChangeListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        ViewTreeObserver.OnGlobalLayoutListener listener1 = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at -1, so the first layout pass reports unless the computed height is itself
            // -1. Later passes report only when the height changes.
            int previousHeight = -1;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.bottom - r.top;
                int screenHeight = decorView.getHeight();
                int keyboardHeight = screenHeight - visibleHeight;
                if (previousHeight != keyboardHeight) {
                    // Example: a decor height of 1920 and a visible frame of 1100 give
                    // keyboardHeight 820 and a ratio of 0.57, so visible is true. A visible frame
                    // of 1800 gives a ratio of 0.94, so visible is false.
                    double percentage = visibleHeight / ((double) screenHeight);
                    boolean visible = !(percentage > 0.8);
                    listener.onKeyboardChanged(keyboardHeight, visible);
                }
                previousHeight = keyboardHeight;
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(listener1);
    }

    public interface KeyboardChangeListener {
        void onKeyboardChanged(int keyboardHeight, boolean visible);
    }

}
