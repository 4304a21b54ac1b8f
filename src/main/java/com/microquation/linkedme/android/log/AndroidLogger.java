package com.microquation.linkedme.android.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.microquation.linkedme.android.LinkedMe;
import com.microquation.linkedme.android.referral.ReferralConfig;

/**
 * Writes to android.util.Log, filtered by a level threshold and the config's logging switch.
 */
public class AndroidLogger implements Logger {
    private static final String TAG = LinkedMe.TAG;
    private int level;
    private ReferralConfig config;

    public AndroidLogger(Context context) {
        // Starts at INFO, so verbose and debug messages are dropped until setLevel lowers the
        // threshold.
        this(INFO);
        config = ReferralConfig.getInstance(context);
    }

    public AndroidLogger(int level) {
        this.level = level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }


    @Override
    public boolean isLoggable(int level) {
        // A message passes when its level is at or above the threshold and config, when present,
        // enables logging; WARN (5) passes under threshold INFO (4).
        return this.level <= level && (config == null || config.isLoggingEnabled());
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void verbose(String msg) {
        verbose(TAG, msg);
    }

    @Override
    public void verbose(String msg, Throwable throwable) {
        verbose(TAG, msg, throwable);
    }

    @Override
    public void verbose(String tag, String msg) {
        // The three-argument overloads pass a null throwable, so only the message is logged.
        verbose(tag, msg, null);
    }

    @SuppressLint("LogTagMismatch")
    @Override
    public void verbose(String tag, String msg, Throwable throwable) {
        if (isLoggable(VERBOSE)) {
            Log.v(tag, msg, throwable);
        }
    }

    @Override
    public void debug(String msg) {
        debug(TAG, msg);
    }

    @Override
    public void debug(String msg, Throwable throwable) {
        debug(TAG, msg, throwable);
    }

    @Override
    public void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    @SuppressLint("LogTagMismatch")
    @Override
    public void debug(String tag, String msg, Throwable throwable) {
        if (isLoggable(DEBUG)) {
            Log.d(tag, msg, throwable);
        }
    }

    @Override
    public void info(String msg) {
        info(TAG, msg);
    }

    @Override
    public void info(String msg, Throwable throwable) {
        info(TAG, msg, throwable);
    }

    @Override
    public void info(String tag, String msg) {
        info(tag, msg, null);
    }

    @SuppressLint("LogTagMismatch")
    @Override
    public void info(String tag, String msg, Throwable throwable) {
        if (isLoggable(INFO)) {
            Log.i(tag, msg, throwable);
        }
    }

    @Override
    public void warn(String msg) {
        warn(TAG, msg);
    }

    @Override
    public void warn(String msg, Throwable throwable) {
        warn(TAG, msg, throwable);
    }

    @Override
    public void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    @SuppressLint("LogTagMismatch")
    @Override
    public void warn(String tag, String msg, Throwable throwable) {
        if (isLoggable(WARN)) {
            Log.w(tag, msg, throwable);
        }
    }

    @Override
    public void error(String msg) {
        error(TAG, msg);
    }

    @Override
    public void error(String msg, Throwable throwable) {
        error(TAG, msg, throwable);
    }

    @Override
    public void error(String tag, String msg) {
        error(tag, msg, null);
    }

    @SuppressLint("LogTagMismatch")
    @Override
    public void error(String tag, String msg, Throwable throwable) {
        if (isLoggable(ERROR)) {
            Log.e(tag, msg, throwable);
        }
    }

    @Override
    public void log(int level, String tag, String msg, Throwable throwable) {
        log(level, tag, msg, throwable, false);
    }

    @Override
    public void log(int level, String tag, String msg, Throwable throwable, boolean force) {
        // force skips both the level check and the config switch; the level goes straight to
        // Log.println as the priority and the throwable is not written.
        if (force || isLoggable(level)) {
            Log.println(level, tag, msg);
        }
    }
}
