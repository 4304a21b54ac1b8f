// Stand-in for the Youzan shop SDK: init and the registered shop user are kept in memory; registration succeeds.
package com.youzan.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.youzan.sdk.http.engine.OnRegister;

public class YouzanSDK {
    private static volatile boolean initialized;
    private static volatile YouzanUser currentUser;

    private YouzanSDK() {
    }

    public static void init(Context context, String userAgent) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Keeps the user and reports success on the main thread. */
    public static void asyncRegisterUser(YouzanUser user, final OnRegister callback) {
        currentUser = user;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public static void userLogout(Context context) {
        currentUser = null;
    }

    /** The user last registered and not logged out, or null. */
    public static YouzanUser getCurrentUser() {
        return currentUser;
    }
}
