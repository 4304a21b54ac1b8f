/*
 * Configures an AlertDialog.Builder once in the constructor. Each show() call builds and shows a
 * new dialog from it. The confirm button calls onConfirm, and the second button, when showOther is
 * set, calls onCancel.
 */
package com.veldefen.linglong.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Notice shown when an action is not allowed: a confirm button, and optionally a second button
 * that leads on (its text defaults to "了解更多" when none is given).
 */
public class PermissionDialog {

    private final AlertDialog.Builder builder;

    public PermissionDialog(Context context, boolean cancelable, boolean showOther, String message,
                            String otherText, String buttonText, final PermissionCallback callback) {
        builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                });
        if (showOther) {
            // Only a null otherText falls back to the default label.
            builder.setNegativeButton(otherText != null ? otherText : "了解更多",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This is the second button's action, not a dismissal. Backing out of
                            // a cancelable dialog calls neither callback, since no cancel listener
                            // is set.
                            callback.onCancel();
                        }
                    });
        }
    }

    public void show() {
        builder.show();
    }

    public interface PermissionCallback {
        void onConfirm();

        void onCancel();
    }
}
