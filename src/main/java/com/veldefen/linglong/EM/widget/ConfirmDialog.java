/*
 * A yes/no question built around an AlertDialog.Builder. The constructor sets up an OK button and,
 * if asked, a cancel button. Each button passes true or false together with the caller's bundle,
 * so one callback can tell which request was answered. show displays the dialog.
 */
package com.veldefen.linglong.EM.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.veldefen.linglong.R;

/**
 * A yes/no question; the answer goes to the callback with the caller's bundle.
 */
public class ConfirmDialog {

    public interface ConfirmDialogCallback {
        void onResult(boolean confirmed, Bundle bundle);
    }

    private final AlertDialog.Builder builder;

    public ConfirmDialog(Context context, int titleRes, int msgRes, Bundle userData,
                         ConfirmDialogCallback callback, boolean showCancel) {
        // Resolves both resource ids to strings and uses the string constructor.
        this(context, context.getString(titleRes), context.getString(msgRes), userData, callback, showCancel);
    }

    public ConfirmDialog(Context context, String title, String msg, final Bundle userData,
                         final ConfirmDialogCallback callback, boolean showCancel) {
        builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback is called without a null check, so it must not be null when
                        // a button is pressed.
                        callback.onResult(true, userData);
                    }
                });
        // Without a cancel button, the only answer is true. Closing the dialog any other way, such
        // as with back, calls nothing.
        if (showCancel) {
            builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onResult(false, userData);
                }
            });
        }
    }

    public void show() {
        // Each call builds and shows a new dialog from the same builder.
        builder.show();
    }
}
