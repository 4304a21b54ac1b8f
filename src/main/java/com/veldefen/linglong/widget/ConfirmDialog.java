/*
 * Wraps an AlertDialog built from fixed settings: a message, a confirm button and an optional
 * cancel button. The static helpers are the usual entry points: showMessage gives a single
 * closable notice, and showConfirm gives a two-button dialog whose cancel callback is set on the
 * instance before showDialog runs. Each button calls its callback when one is given, and
 * AlertDialog closes the dialog after the click.
 */
package com.veldefen.linglong.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message dialog with a confirm button and, optionally, a cancel button; each button reports to
 * its callback and closes the dialog.
 */
public class ConfirmDialog {

    private final Context context;
    private final boolean cancelable;
    private final boolean showCancel;
    private final String message;
    private final String okText;
    private final String cancelText;
    private final ConfirmCallback confirmCallback;
    /**
     * Not final because showConfirm assigns it after construction; the cancel listener reads it at
     * click time.
     */
    private CancelCallback cancelCallback;

    public ConfirmDialog(Context context, boolean cancelable, boolean showCancel, String message,
                         String okText, String cancelText, ConfirmCallback confirmCallback) {
        this.context = context;
        this.cancelable = cancelable;
        this.showCancel = showCancel;
        this.message = message;
        this.okText = okText;
        this.cancelText = cancelText;
        this.confirmCallback = confirmCallback;
    }

    public void showDialog() {
        // With cancelable true, back or a tap outside closes the dialog without calling either
        // callback, since no cancel listener is set.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (confirmCallback != null)
                            confirmCallback.onConfirm();
                    }
                });
        // Without showCancel, cancelText and cancelCallback are ignored.
        if (showCancel) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelCallback != null)
                        cancelCallback.onCancel();
                }
            });
        }
        builder.show();
    }

    /**
     * A notice with a single button that only closes it.
     */
    public static void showMessage(Context context, String message) {
        new ConfirmDialog(context, true, false, message, "知道了", null, null).showDialog();
    }

    /**
     * Mind the argument order: cancelText comes before okText here, while the constructor takes
     * okText first.
     */
    public static void showConfirm(Context context, String message, String cancelText, String okText,
                                   ConfirmCallback confirmCallback) {
        showConfirm(context, message, cancelText, okText, confirmCallback, null);
    }

    public static void showConfirm(Context context, String message, String cancelText, String okText,
                                   ConfirmCallback confirmCallback, CancelCallback cancelCallback) {
        ConfirmDialog dialog = new ConfirmDialog(context, true, true, message, okText, cancelText, confirmCallback);
        dialog.cancelCallback = cancelCallback;
        dialog.showDialog();
    }

    public interface ConfirmCallback {
        void onConfirm();
    }

    public interface CancelCallback {
        void onCancel();
    }
}
