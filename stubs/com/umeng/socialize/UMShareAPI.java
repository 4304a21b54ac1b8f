// Stand-in for the Umeng social SDK: no platform app is installed and sign-in is not rebuilt; it reports
// cancel unless a test has set the identity to return.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UMShareAPI {
    public static final int ACTION_AUTH = 0;
    public static final int ACTION_DELETE = 1;
    public static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;
    private static volatile Map<String, String> testIdentity;
    private static final Set<SHARE_MEDIA> testInstalled = EnumSet.noneOf(SHARE_MEDIA.class);

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** For tests only: the profile sign-in returns from now on (null: sign-in reports cancel). */
    public static void setTestIdentity(Map<String, String> identity) {
        testIdentity = identity == null ? null : new HashMap<String, String>(identity);
    }

    /** For tests only: marks a platform's app as installed or not. */
    public static void setTestInstalled(SHARE_MEDIA platform, boolean installed) {
        synchronized (testInstalled) {
            if (installed) {
                testInstalled.add(platform);
            } else {
                testInstalled.remove(platform);
            }
        }
    }

    /**
     * Reads only the test set, so every platform counts as missing until setTestInstalled marks
     * it, whereas the Umeng SDK checks the device for the app.
     */
    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        synchronized (testInstalled) {
            return testInstalled.contains(platform);
        }
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        report(platform, ACTION_AUTH, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        report(platform, ACTION_GET_PROFILE, listener);
    }

    /**
     * Always reports success with an empty map and clears nothing.
     */
    public void deleteOauth(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_DELETE, new HashMap<String, String>());
            }
        });
    }

    /**
     * Ignored here; with the Umeng SDK an activity must forward this call for sign-in and share
     * results to arrive.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static void report(final SHARE_MEDIA platform, final int action, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        final Map<String, String> identity = testIdentity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (identity == null) {
                    listener.onCancel(platform, action);
                } else {
                    listener.onComplete(platform, action, new HashMap<String, String>(identity));
                }
            }
        });
    }
}
