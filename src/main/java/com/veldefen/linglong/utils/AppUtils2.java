package com.veldefen.linglong.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.veldefen.linglong.LinglongApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers for screen sizes, activity state, times and strings.
 */
public class AppUtils2 {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * {width, height} of the screen in pixels.
     */
    public static float[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new float[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * False once the activity is finishing; a context that is no activity counts as alive.
     */
    public static boolean isActivityAlive(Context context) {
        if (context instanceof Activity) {
            return !((Activity) context).isFinishing();
        }
        return context != null;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static String getAppString(int resId) {
        return LinglongApplication.getInstance().getString(resId);
    }

    /**
     * A time in milliseconds (as text) shown relative to now: 刚刚, N分钟前, N小时前, N天前, then the date.
     */
    public static String formatTime(String millis) {
        long time = Long.parseLong(millis);
        long minutes = (System.currentTimeMillis() - time) / 60000;
        if (minutes < 1) {
            return "刚刚";
        } else if (minutes < 60) {
            return minutes + "分钟前";
        } else if (minutes < 24 * 60) {
            return minutes / 60 + "小时前";
        } else if (minutes < 7 * 24 * 60) {
            return minutes / (24 * 60) + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }
}
